// Stand-in for Minecraft's net.minecraft.server.players.NameAndId (not the real class): a player's UUID and name.
package net.minecraft.server.players;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public record NameAndId(UUID id, String name) {
    /** The identity an offline-mode server gives the name: UUID from "OfflinePlayer:" + name. */
    public static NameAndId createOffline(String name) {
        return new NameAndId(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}
