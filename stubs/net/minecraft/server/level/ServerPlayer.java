// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (not the real class): an online player.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    private static final double SPAWN_X = 0.5;
    private static final double SPAWN_Y = 64.0;
    private static final double SPAWN_Z = 0.5;

    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    /** Set when the player joins (PlayerList.placeNewPlayer). */
    public ServerGamePacketListenerImpl connection;
    private Consumer<Component> messageSink;
    private Component tabListDisplayName;
    private boolean hasTabListName;
    private int containerCounter;

    /** A player standing at the world spawn of the level; it joins the game through PlayerList. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        setPos(SPAWN_X, SPAWN_Y, SPAWN_Z);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** The permission (op) level, 0-4. */
    public int getPermissionLevel() {
        return server.getPlayerList().getOpLevel(getUUID());
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    public String getIpAddress() {
        return connection == null ? "" : connection.getConnection().getHostString();
    }

    public PlayerTeam getTeam() {
        return server.getScoreboard().getPlayersTeam(getScoreboardName());
    }

    /** The name in the team's colour, with the team's prefix and suffix. */
    @Override
    public MutableComponent getDisplayName() {
        PlayerTeam team = getTeam();
        return team == null ? getName().copy() : team.getFormattedName(getName());
    }

    /** The tab-list name: asked once from the TabListNameFormat event (null: the plain name). */
    public Component getTabListDisplayName() {
        if (!hasTabListName) {
            PlayerEvent.TabListNameFormat event = new PlayerEvent.TabListNameFormat(this);
            PlayerEvent.TabListNameFormat.BUS.post(event);
            tabListDisplayName = event.getDisplayName();
            hasTabListName = true;
        }
        return tabListDisplayName;
    }

    /** Sets the game mode and the abilities that come with it; false if it already was the mode. */
    public boolean setGameMode(GameType type) {
        if (gameMode.getGameModeForPlayer() == type) {
            return false;
        }
        gameMode.setGameModeForPlayer(type);
        Abilities abilities = getAbilities();
        boolean creative = type == GameType.CREATIVE;
        boolean spectator = type == GameType.SPECTATOR;
        abilities.mayfly = creative || spectator;
        abilities.flying = spectator || (creative && abilities.flying);
        abilities.invulnerable = creative || spectator;
        onUpdateAbilities();
        return true;
    }

    /** Replaces where this player's messages go (default: the server's player message sink). */
    public void setMessageSink(Consumer<Component> messageSink) {
        this.messageSink = messageSink;
    }

    /** Delivers the message to the player (nothing arrives once the player is disconnected). */
    public void sendSystemMessage(Component message) {
        if (connection != null && connection.isDisconnected()) {
            return;
        }
        if (messageSink != null) {
            messageSink.accept(message);
        } else {
            server.deliverPlayerMessage(this, message);
        }
    }

    /**
     * The player types a chat line: posts ServerChatEvent; unless a listener cancels it, {@code <name> text} goes
     * to everyone.
     */
    public void chat(String text) {
        boolean cancelled = ServerChatEvent.BUS.post(new ServerChatEvent(this, text));
        if (!cancelled) {
            server.getPlayerList().broadcastChatMessage(new PlayerChatMessage(text), createCommandSourceStack(),
                    ChatType.bind(ChatType.CHAT, this));
        }
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, level(), position(), getPermissionLevel(), getScoreboardName(),
                getDisplayName(), this::sendSystemMessage);
    }

    /** Opens the menu (closing the one open before); returns its container id. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        if (containerMenu != inventoryMenu) {
            containerMenu.removed(this);
            containerMenu = inventoryMenu;
        }
    }

    /** One server tick: effects count down, then the player tick event is posted. */
    public void tick() {
        tickEffects();
        TickEvent.PlayerTickEvent.Post.BUS.post(new TickEvent.PlayerTickEvent.Post(this));
    }

    /** After the death event the player respawns at once at the world spawn with full health and food. */
    @Override
    protected void die(DamageSource source) {
        super.die(source);
        removeAllEffects();
        setHealth(getMaxHealth());
        getFoodData().setFoodLevel(20);
        setDead(false);
        teleportTo(server.overworld(), SPAWN_X, SPAWN_Y, SPAWN_Z, Set.of(), 0.0F, 0.0F, true);
    }
}
