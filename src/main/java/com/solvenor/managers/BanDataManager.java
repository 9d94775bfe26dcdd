/*
 * Holds every ban in a concurrent map keyed by a prefixed string, so player bans and IP-only bans
 * share one map without their keys clashing. The constructor loads the whole JSON list once. Each
 * add, and each remove that actually deletes something, rewrites the complete file from the map.
 * Lookups never touch disk. A ban that carries a player UUID is always keyed by that UUID, even if
 * it also records an IP address.
 */
package com.solvenor.managers;

import com.solvenor.Constants;
import com.solvenor.data.BanData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JSON-backed service responsible for managing ban records on the server.
 * Bans are stored in {@code banned_players.json} inside the given directory and are
 * persisted on every mutation.
 */
public final class BanDataManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Captures the generic List element type so Gson deserializes each element into
     * PersistedBanData rather than into raw maps.
     */
    private static final Type LIST_TYPE = new TypeToken<List<PersistedBanData>>() { }.getType();

    /**
     * The prefixes keep a player key and an IP key distinct even if the text after the prefix
     * matched.
     */
    private static final String PLAYER_PREFIX = "player:";
    private static final String IP_PREFIX = "ip:";

    private final Path directory;
    private final Path file;
    /**
     * Every key has the form "player:" plus the UUID or "ip:" plus the address string, as produced
     * by keyOf.
     */
    private final Map<String, BanData> cache = new ConcurrentHashMap<>();

    public BanDataManager(Path directory) {
        this.directory = Objects.requireNonNull(directory, "directory");
        this.file = directory.resolve("banned_players.json");
        load();
    }

    public void addOrUpdate(BanData banData) {
        Objects.requireNonNull(banData, "banData");
        // Replaces any existing ban with the same key, then persists the full set.
        cache.put(keyOf(banData), banData);
        save();
    }

    public Optional<BanData> get(UUID playerUuid) {
        Objects.requireNonNull(playerUuid, "playerUuid");
        return Optional.ofNullable(cache.get(playerKey(playerUuid)));
    }

    public Optional<BanData> getByIp(String ipAddress) {
        Objects.requireNonNull(ipAddress, "ipAddress");
        // Finds only bans stored without a UUID, since keyOf prefers the UUID when both are
        // present.
        return Optional.ofNullable(cache.get(ipKey(ipAddress)));
    }

    public boolean remove(UUID playerUuid) {
        Objects.requireNonNull(playerUuid, "playerUuid");
        // The file is rewritten only when something was actually removed.
        if (cache.remove(playerKey(playerUuid)) != null) {
            save();
            return true;
        }
        return false;
    }

    public boolean removeByIp(String ipAddress) {
        Objects.requireNonNull(ipAddress, "ipAddress");
        if (cache.remove(ipKey(ipAddress)) != null) {
            save();
            return true;
        }
        return false;
    }

    public Collection<BanData> getAll() {
        // Returns an unmodifiable copy, so later changes to the map are not reflected in it.
        return List.copyOf(cache.values());
    }

    private void load() {
        // Clearing first means that a missing file leaves no bans in memory.
        cache.clear();
        if (!Files.exists(file)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(file)) {
            List<PersistedBanData> persisted = GSON.fromJson(reader, LIST_TYPE);
            if (persisted == null) {
                return;
            }

            for (PersistedBanData entry : persisted) {
                // Entries without a ban date are dropped silently, without a log message.
                if (entry == null || entry.banDate == null) {
                    continue;
                }

                boolean missingUuid = entry.uuid == null || entry.uuid.isBlank();
                boolean missingIp = entry.ipAddress == null || entry.ipAddress.isBlank();
                // An entry needs at least one of UUID or IP to build a key; with neither, it is
                // skipped.
                if (missingUuid && missingIp) {
                    continue;
                }

                try {
                    // UUID.fromString throws IllegalArgumentException on malformed text and
                    // Instant.parse throws DateTimeParseException on bad timestamps; both are
                    // caught below, so one bad entry does not stop the rest.
                    UUID uuid = missingUuid ? null : UUID.fromString(entry.uuid);
                    Instant bannedAt = Instant.parse(entry.banDate);
                    Instant unbanAt = entry.unbanDate == null || entry.unbanDate.isBlank()
                            ? null
                            : Instant.parse(entry.unbanDate);
                    BanData banData = new BanData(uuid, entry.ipAddress, entry.nickname, entry.bannedBy, entry.reason, bannedAt, unbanAt);
                    // A later entry with the same key overwrites an earlier one.
                    cache.put(keyOf(banData), banData);
                } catch (IllegalArgumentException | DateTimeParseException exception) {
                    Constants.LOG.warn("Skipping invalid ban data entry: {}", entry, exception);
                }
            }
        } catch (IOException | JsonParseException exception) {
            // A read or parse failure keeps any entries loaded before it; the next save then
            // rewrites the file from the map alone, without the skipped entries.
            Constants.LOG.error("Failed to read ban data", exception);
        }
    }

    private void save() {
        // The file always mirrors the whole map, not just the entry that changed.
        List<PersistedBanData> entries = cache.values().stream()
                .map(PersistedBanData::from)
                .toList();

        try {
            Files.createDirectories(directory);
            try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                GSON.toJson(entries, LIST_TYPE, writer);
            }
        } catch (IOException exception) {
            Constants.LOG.error("Failed to write ban data", exception);
        }
    }

    private record PersistedBanData(String uuid,
                                    String ipAddress,
                                    String nickname,
                                    String bannedBy,
                                    String reason,
                                    String banDate,
                                    String unbanDate) {
        /**
         * Instants are written in ISO-8601 form by Instant.toString, the same form that
         * Instant.parse reads back in load.
         */
        private static PersistedBanData from(BanData data) {
            return new PersistedBanData(
                    data.getPlayerUuid().map(UUID::toString).orElse(null),
                    data.getIpAddress().orElse(null),
                    data.getNickname(),
                    data.getBannedBy(),
                    data.getReason(),
                    data.getBanDate().toString(),
                    data.getUnbanDate().map(Instant::toString).orElse(null));
        }

        @Override
        public String toString() {
            // Used by the skip warning in load; shows only the UUID and IP, leaving out the
            // nickname and reason.
            return String.format(Locale.ROOT, "PersistedBanData{uuid=%s, ip=%s}", uuid, ipAddress);
        }
    }

    private static String keyOf(BanData banData) {
        // Resolution order is UUID first, then IP; a ban with neither throws
        // IllegalArgumentException, which load catches and addOrUpdate lets propagate.
        return banData.getPlayerUuid()
                .map(BanDataManager::playerKey)
                .orElseGet(() -> ipKey(banData.getIpAddress().orElseThrow(() -> new IllegalArgumentException("BanData missing both UUID and IP address"))));
    }

    private static String playerKey(UUID uuid) {
        return PLAYER_PREFIX + uuid;
    }

    private static String ipKey(String ipAddress) {
        return IP_PREFIX + ipAddress;
    }
}
