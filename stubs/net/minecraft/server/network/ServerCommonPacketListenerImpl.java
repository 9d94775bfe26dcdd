// Stand-in for Minecraft's net.minecraft.server.network.ServerCommonPacketListenerImpl (not the real class).
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;

/** The server end of a client connection; records what is sent instead of writing to a socket. */
public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    private final List<Packet<?>> sentPackets = new CopyOnWriteArrayList<>();
    private volatile Component disconnectReason;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    /** Records the packet; nothing is sent after the disconnect. */
    public void send(Packet<?> packet) {
        if (disconnectReason == null) {
            sentPackets.add(packet);
        }
    }

    /** Every packet sent so far, oldest first. */
    public List<Packet<?>> getSentPackets() {
        return sentPackets;
    }

    /** Closes the connection once; the console shows the reason and the player leaves the game. */
    public void disconnect(Component reason) {
        synchronized (this) {
            if (disconnectReason != null) {
                return;
            }
            disconnectReason = reason;
        }
        onDisconnect(reason);
    }

    public boolean isDisconnected() {
        return disconnectReason != null;
    }

    protected abstract void onDisconnect(Component reason);
}
