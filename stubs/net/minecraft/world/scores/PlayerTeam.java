// Stand-in for Minecraft's net.minecraft.world.scores.PlayerTeam (not the real class): members, colour, prefix, suffix.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private ChatFormatting color = ChatFormatting.RESET;
    private Component playerPrefix = Component.empty();
    private Component playerSuffix = Component.empty();

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Member names; changed through the {@link Scoreboard}. */
    public Collection<String> getPlayers() {
        return Collections.unmodifiableSet(players);
    }

    Set<String> members() {
        return players;
    }

    public ChatFormatting getColor() {
        return color;
    }

    public void setColor(ChatFormatting color) {
        this.color = color;
    }

    public Component getPlayerPrefix() {
        return playerPrefix;
    }

    public Component getPlayerSuffix() {
        return playerSuffix;
    }

    // Seeing invisible team mates and pushing happen on the client and in physics, neither of which exists here.
    public void setSeeFriendlyInvisibles(boolean seeFriendlyInvisibles) {
    }

    public void setCollisionRule(CollisionRule collisionRule) {
    }

    /** The member's name as shown: prefix, the name in the team colour, suffix. */
    public MutableComponent getFormattedName(Component memberName) {
        MutableComponent name = memberName.copy();
        if (color != ChatFormatting.RESET) {
            name = name.withStyle(color);
        }
        return Component.empty().append(playerPrefix).append(name).append(playerSuffix);
    }
}
