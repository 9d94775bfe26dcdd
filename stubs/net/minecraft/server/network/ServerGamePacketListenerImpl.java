// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (not the real class).
package net.minecraft.server.network;

import net.minecraft.ChatFormatting;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** An in-game player's connection (ServerPlayer.connection). */
public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
            CommonListenerCookie cookie) {
        super(server, connection);
        this.player = player;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    protected void onDisconnect(Component reason) {
        server.sendSystemMessage(Component.literal(player.getScoreboardName() + " lost connection: "
                + reason.getString()));
        // Minecraft broadcasts a translatable left-game message built from the display name; this
        // stub sends fixed English text with the plain scoreboard name.
        server.getPlayerList().broadcastSystemMessage(Component.literal(player.getScoreboardName() + " left the game")
                .withStyle(ChatFormatting.YELLOW), false);
        server.getPlayerList().remove(player);
    }
}
