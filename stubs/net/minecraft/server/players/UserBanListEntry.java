// Stand-in for Minecraft's net.minecraft.server.players.UserBanListEntry (not the real class): a banned player.
package net.minecraft.server.players;

import java.util.Date;

public class UserBanListEntry extends BanListEntry<NameAndId> {
    public UserBanListEntry(NameAndId user, Date created, String source, Date expires, String reason) {
        super(user, expires, reason);
    }
}
