// Stand-in for Minecraft's net.minecraft.server.players.BanListEntry (not the real class): who, when, until, why.
package net.minecraft.server.players;

import java.util.Date;

public abstract class BanListEntry<T> {
    private final T user;
    private final Date created;
    private final String source;
    private final Date expires;
    private final String reason;

    /** {@code expires} null: the ban never ends. */
    protected BanListEntry(T user, Date created, String source, Date expires, String reason) {
        this.user = user;
        this.created = created == null ? new Date() : created;
        this.source = source;
        this.expires = expires;
        this.reason = reason;
    }

    public T getUser() {
        return user;
    }

    public Date getCreated() {
        return created;
    }

    public String getSource() {
        return source;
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
