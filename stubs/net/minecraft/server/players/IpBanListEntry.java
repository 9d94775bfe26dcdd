// Stand-in for Minecraft's net.minecraft.server.players.IpBanListEntry (not the real class): a banned IP address.
package net.minecraft.server.players;

import java.util.Date;

public class IpBanListEntry extends BanListEntry<String> {
    public IpBanListEntry(String ip, Date created, String source, Date expires, String reason) {
        super(ip, expires, reason);
    }
}
