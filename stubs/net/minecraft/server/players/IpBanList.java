// Stand-in for Minecraft's net.minecraft.server.players.IpBanList (not the real class): banned IPs, in memory.
package net.minecraft.server.players;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class IpBanList {
    private final Map<String, IpBanListEntry> entries = new LinkedHashMap<>();

    public synchronized void add(IpBanListEntry entry) {
        entries.put(entry.getUser(), entry);
    }

    public synchronized IpBanListEntry get(String ip) {
        entries.values().removeIf(BanListEntry::hasExpired);
        return entries.get(ip);
    }

    public IpBanListEntry get(SocketAddress address) {
        return get(ipOf(address));
    }

    public boolean isBanned(String ip) {
        return get(ip) != null;
    }

    public synchronized void remove(String ip) {
        entries.remove(ip);
    }

    private static String ipOf(SocketAddress address) {
        return address instanceof InetSocketAddress inet ? inet.getHostString() : String.valueOf(address);
    }
}
