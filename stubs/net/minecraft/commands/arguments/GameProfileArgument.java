// Stand-in for Minecraft's net.minecraft.commands.arguments.GameProfileArgument (not the real class): a name.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

/** A player name, online or not; names not online get their offline-mode identity. */
public final class GameProfileArgument implements ArgumentType<GameProfileArgument.Name> {
    private static final SimpleCommandExceptionType UNKNOWN_PLAYER =
            new SimpleCommandExceptionType(Component.literal("That player does not exist"));

    private GameProfileArgument() {
    }

    public static GameProfileArgument gameProfile() {
        return new GameProfileArgument();
    }

    /** The typed player name. */
    public record Name(String name) {
    }

    @Override
    public Name parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        String name = reader.getString().substring(start, reader.getCursor());
        if (name.isEmpty() || name.startsWith("@")) {
            reader.setCursor(start);
            throw UNKNOWN_PLAYER.createWithContext(reader);
        }
        return new Name(name);
    }

    /** The online player of that name (any case), else the offline identity of the name. */
    public static Collection<NameAndId> getGameProfiles(CommandContext<CommandSourceStack> context, String name) {
        String typed = context.getArgument(name, Name.class).name();
        ServerPlayer online = context.getSource().getServer().getPlayerList().getPlayerByName(typed);
        return List.of(online != null ? new NameAndId(online.getUUID(), online.getScoreboardName())
                : NameAndId.createOffline(typed));
    }
}
