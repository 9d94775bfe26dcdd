// Stand-in for Minecraft's net.minecraft.network.Connection (not the real class): a client's address, no socket.
package net.minecraft.network;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class Connection {
    private final SocketAddress address;

    public Connection(SocketAddress address) {
        this.address = address;
    }

    public SocketAddress getRemoteAddress() {
        return address;
    }

    /** The IP address text, e.g. "127.0.0.1". */
    public String getHostString() {
        return address instanceof InetSocketAddress inet ? inet.getHostString() : String.valueOf(address);
    }
}
