// Stand-in for Minecraft's net.minecraft.server.players.BanListEntry (not the real class): who, until, why.
package net.minecraft.server.players;

import java.util.Date;

public abstract class BanListEntry<T> {
    private final T user;
    private final Date expires;
    private final String reason;

    /** {@code expires} null: the ban never ends. */
    protected BanListEntry(T user, Date expires, String reason) {
        this.user = user;
        this.expires = expires;
        this.reason = reason;
    }

    public T getUser() {
        return user;
    }

    public Date getExpires() {
        return expires;
    }

    public String getReason() {
        return reason;
    }

    public boolean hasExpired() {
        return expires != null && !expires.after(new Date());
    }
}
