// Stand-in for Minecraft's net.minecraft.server.players.PlayerList (not the real class): players, ops, bans, login.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    /**
     * Fixed here; Minecraft reads max-players from server properties.
     */
    private static final int MAX_PLAYERS = 20;
    private static final int PORT = 25565;

    private final MinecraftServer server;
    // A plain list, as in Minecraft: a disconnect removes the player from it at once.
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> opLevels = new ConcurrentHashMap<>();
    private final UserBanList bans = new UserBanList();
    private final IpBanList ipBans = new IpBanList();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Logs a player in as an offline-mode server would: UUID from the name, the given op level (0-4) and IP address.
     * Returns the new player, or null if the login was refused (banned name or IP, server full); the refusal is
     * written to the console.
     */
    public ServerPlayer join(String name, int opLevel, String ip) {
        NameAndId id = NameAndId.createOffline(name);
        Connection connection = new Connection(InetSocketAddress.createUnresolved(ip, PORT));
        Component refusal = canPlayerLogin(connection.getRemoteAddress(), id);
        if (refusal != null) {
            server.sendSystemMessage(Component.literal(name + " lost connection: " + refusal.getString()));
            return null;
        }
        ServerPlayer existing = getPlayer(id.id());
        if (existing != null) {
            existing.connection.disconnect(Component.literal("You logged in from another location"));
        }
        opLevels.put(id.id(), Math.max(0, Math.min(opLevel, 4)));
        GameProfile profile = new GameProfile(id.id(), id.name());
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        placeNewPlayer(connection, player, new CommonListenerCookie(profile));
        return player;
    }

    /** Null if the player may join, otherwise the reason shown to them. */
    public Component canPlayerLogin(SocketAddress address, NameAndId profile) {
        UserBanListEntry ban = bans.get(profile);
        if (ban != null) {
            return banMessage("You are banned from this server.", ban);
        }
        IpBanListEntry ipBan = ipBans.get(address);
        if (ipBan != null) {
            return banMessage("Your IP address is banned from this server.", ipBan);
        }
        // Any nonzero op level passes here; Minecraft lets in only ops allowed to bypass the
        // limit.
        if (players.size() >= MAX_PLAYERS && getOpLevel(profile.id()) == 0) {
            return Component.literal("The server is full!");
        }
        return null;
    }

    private static Component banMessage(String text, BanListEntry<?> entry) {
        MutableComponent message = Component.literal(text);
        if (entry.getReason() != null) {
            message.append(Component.literal("\nReason: " + entry.getReason()));
        }
        if (entry.getExpires() != null) {
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(entry.getExpires());
            message.append(Component.literal("\nYour ban will be removed on " + date));
        }
        return message;
    }

    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        player.connection = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        broadcastSystemMessage(Component.literal(player.getScoreboardName() + " joined the game")
                .withStyle(ChatFormatting.YELLOW), false);
        players.add(player);
        // Minecraft sends createPlayerInitializing here, adding game mode, listed flag and
        // latency.
        EnumSet<ClientboundPlayerInfoUpdatePacket.Action> actions = EnumSet.of(
                ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME);
        broadcastAll(new ClientboundPlayerInfoUpdatePacket(actions, List.of(player)));
        player.connection.send(new ClientboundPlayerInfoUpdatePacket(actions, players));
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Takes a disconnected player out of the game: logout event, then off the list and every tab list. */
    public void remove(ServerPlayer player) {
        PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.closeContainer();
        players.remove(player);
        player.setRemoved();
        broadcastAll(new ClientboundPlayerInfoRemovePacket(List.of(player.getUUID())));
    }

    /** The online players: the live list, which changes as players join and leave. */
    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getScoreboardName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public String[] getPlayerNamesArray() {
        return players.stream().map(ServerPlayer::getScoreboardName).toArray(String[]::new);
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return MAX_PLAYERS;
    }

    /** The op (permission) level given at the player's last join, 0 if never. */
    public int getOpLevel(UUID id) {
        return opLevels.getOrDefault(id, 0);
    }

    public UserBanList getBans() {
        return bans;
    }

    public IpBanList getIpBans() {
        return ipBans;
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : players) {
            player.connection.send(packet);
        }
    }

    /** Sends the message to every player and to the console. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        // overlay is ignored; in Minecraft true puts the text above the hotbar, not in chat.
        server.sendSystemMessage(message);
        for (ServerPlayer player : players) {
            player.sendSystemMessage(message);
        }
    }

    /** The vanilla chat line {@code <name> text}, to every player and the console. */
    public void broadcastChatMessage(PlayerChatMessage message, CommandSourceStack source, ChatType.Bound chatType) {
        // chatType is ignored; Minecraft formats by chat type and sends player chat, not a system
        // message.
        Component line = Component.literal("<").append(source.getDisplayName()).append(Component.literal("> "))
                .append(Component.literal(message.signedContent()));
        broadcastSystemMessage(line, false);
    }
}
