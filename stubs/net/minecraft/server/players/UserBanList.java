// Stand-in for Minecraft's net.minecraft.server.players.UserBanList (not the real class): banned players, in memory.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class UserBanList {
    private final Map<UUID, UserBanListEntry> entries = new LinkedHashMap<>();

    public synchronized void add(UserBanListEntry entry) {
        entries.put(entry.getUser().id(), entry);
    }

    public synchronized UserBanListEntry get(NameAndId user) {
        entries.values().removeIf(BanListEntry::hasExpired);
        return entries.get(user.id());
    }

    public boolean isBanned(NameAndId user) {
        return get(user) != null;
    }

    public synchronized void remove(NameAndId user) {
        entries.remove(user.id());
    }
}
