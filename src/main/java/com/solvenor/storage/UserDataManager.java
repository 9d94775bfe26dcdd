/*
 * Keeps each player's moderation state (jail, mute, freeze, god mode), nickname, whois snapshot,
 * play time, kit cooldowns and balance, storing them either as one JSON file per player or as rows
 * in two SQL tables. Every public operation goes through load, which fills an in-memory cache on
 * first access from whichever store was chosen when the manager was built. Each change goes
 * through save, which writes the whole entry back to that store. Entries that report themselves
 * empty are deleted from the store and dropped from the cache. Session start times live only in
 * memory and are folded into stored play time at logout.
 */
package com.solvenor.storage;

import com.solvenor.Constants;
import com.solvenor.data.PlayerWhoisData;
import com.solvenor.storage.database.DatabaseContext;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Handles persistence of moderation and kit usage data for players.
 */
final class UserDataManager {
    /**
     * Folder holding one "<uuid>.json" file per player; used only in file mode, and created on the
     * first non-empty save.
     */
    private final Path directory;
    /**
     * May be null; save checks for that before asking it to migrate a player's mail.
     */
    private final MailDataManager mailDataManager;
    private final Gson gson;
    /**
     * Shared by both storage modes. Entries stay here after loading until save or deleteUserData
     * removes them, so later reads do not touch disk or the database.
     */
    private final Map<UUID, UserData> cache = new HashMap<>();
    /**
     * Login time in epoch millis for each player currently online, added by recordLogin and
     * removed by recordLogout; it is never persisted.
     */
    private final Map<UUID, Long> activeSessions = new HashMap<>();
    /**
     * Fixed at construction: true only when a database context was given and reported itself
     * available, otherwise every read and write uses JSON files.
     */
    private final boolean useDatabase;
    private final DatabaseContext database;

    /**
     * Without a database context the manager always runs in file mode.
     */
    UserDataManager(Path directory, MailDataManager mailDataManager, Gson gson) {
        this(directory, mailDataManager, gson, null);
    }

    UserDataManager(Path directory, MailDataManager mailDataManager, Gson gson, DatabaseContext database) {
        this.directory = directory;
        this.mailDataManager = mailDataManager;
        this.gson = gson;
        this.database = database;
        this.useDatabase = database != null && database.isAvailable();
    }

    /**
     * Treats any value within one millionth of zero as zero, so a balance such as 0.0000004 is
     * left out of the JSON file.
     */
    private boolean isZero(double value) {
        return Math.abs(value) < 1.0E-6D;
    }

    boolean isJailed(UUID player) {
        return load(player).jailRecord != null;
    }

    /**
     * Any existing jail record is replaced; a null releaseAtMillis is stored as given.
     */
    void jailPlayer(UUID player,
                    SolvenorDataStorage.LocationSnapshot originalLocation,
                    SolvenorDataStorage.LocationSnapshot jailLocation,
                    Long releaseAtMillis) {
        UserData data = load(player);
        data.jailRecord = new SolvenorDataStorage.JailRecord(originalLocation, jailLocation, releaseAtMillis);
        save(player, data);
    }

    /**
     * Saves even when no record existed, and returns the record that was removed, or empty if the
     * player was not jailed.
     */
    Optional<SolvenorDataStorage.JailRecord> unjailPlayer(UUID player) {
        UserData data = load(player);
        SolvenorDataStorage.JailRecord record = data.jailRecord;
        data.jailRecord = null;
        save(player, data);
        return Optional.ofNullable(record);
    }

    Optional<SolvenorDataStorage.JailRecord> getJailRecord(UUID player) {
        return Optional.ofNullable(load(player).jailRecord);
    }

    Optional<SolvenorDataStorage.LocationSnapshot> getJailLocation(UUID player) {
        SolvenorDataStorage.JailRecord record = load(player).jailRecord;
        return record == null ? Optional.empty() : Optional.ofNullable(record.jailLocation());
    }

    /**
     * Saves only when the flag actually changes, so repeated calls with the same value cause no
     * write.
     */
    void setFrozen(UUID player, boolean frozen) {
        UserData data = load(player);
        if (data.frozen != frozen) {
            data.frozen = frozen;
            save(player, data);
        }
    }

    boolean isFrozen(UUID player) {
        return load(player).frozen;
    }

    void setGodMode(UUID player, boolean enabled) {
        UserData data = load(player);
        if (data.godMode != enabled) {
            data.godMode = enabled;
            save(player, data);
        }
    }

    boolean hasGodMode(UUID player) {
        return load(player).godMode;
    }

    /**
     * A null or blank reason is stored as null, which getMuteReason then reports as empty.
     */
    void mutePlayer(UUID player, long expiresAtMillis, String reason) {
        UserData data = load(player);
        data.muteExpiry = expiresAtMillis;
        data.muteReason = reason == null || reason.isBlank() ? null : reason;
        save(player, data);
    }

    void unmutePlayer(UUID player) {
        UserData data = load(player);
        if (data.muteExpiry != null) {
            data.muteExpiry = null;
            data.muteReason = null;
            save(player, data);
        }
    }

    /**
     * An expiry of zero or below is never treated as past, so it stays in force until
     * unmutePlayer. A positive expiry earlier than now is cleared together with the reason and
     * saved, and the method returns empty.
     */
    Optional<Long> getMuteExpiry(UUID player) {
        UserData data = load(player);
        Long expiry = data.muteExpiry;
        if (expiry == null) {
            return Optional.empty();
        }
        if (expiry > 0L && expiry < System.currentTimeMillis()) {
            data.muteExpiry = null;
            data.muteReason = null;
            save(player, data);
            return Optional.empty();
        }
        return Optional.of(expiry);
    }

    Optional<String> getMuteReason(UUID player) {
        String reason = load(player).muteReason;
        if (reason == null || reason.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(reason);
    }

    /**
     * Has the same side effect as getMuteExpiry: an expired mute is cleared and saved.
     */
    boolean isMuted(UUID player) {
        return getMuteExpiry(player).isPresent();
    }

    Optional<String> getNickname(UUID player) {
        String nickname = load(player).nickname;
        if (nickname == null || nickname.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(nickname);
    }

    /**
     * The nickname is trimmed first; a null, empty or whitespace-only value clears it. For example
     * "  Steve " is stored as "Steve". A save happens only when the stored value changes.
     */
    void setNickname(UUID player, String nickname) {
        UserData data = load(player);
        String normalised = normalizeNickname(nickname);
        if (normalised == null) {
            if (data.nickname != null) {
                data.nickname = null;
                save(player, data);
            }
            return;
        }
        if (!normalised.equals(data.nickname)) {
            data.nickname = normalised;
            save(player, data);
        }
    }

    /**
     * Copies the player's current name, health, food, saturation, game mode id, permission level 2
     * check, flight ability and address into the entry and saves it. A blank address is stored as
     * null.
     */
    void updateWhoisSnapshot(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID uuid = player.getUUID();
        UserData data = load(uuid);
        data.lastKnownName = player.getScoreboardName();
        data.lastHealth = (double) player.getHealth();
        data.foodLevel = player.getFoodData().getFoodLevel();
        data.saturation = player.getFoodData().getSaturationLevel();
        GameType gameType = player.gameMode.getGameModeForPlayer();
        data.gameMode = gameType == null ? null : gameType.getId();
        data.operator = player.hasPermissions(2);
        data.canFly = player.getAbilities().mayfly;
        String ipAddress = player.getIpAddress();
        data.lastIp = ipAddress == null || ipAddress.isBlank() ? null : ipAddress;
        save(uuid, data);
    }

    /**
     * Starts the in-memory session used by recordLogout and getWhoisData; a second login without a
     * logout simply overwrites the start time.
     */
    void recordLogin(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID uuid = player.getUUID();
        UserData data = load(uuid);
        long now = System.currentTimeMillis();
        activeSessions.put(uuid, now);
        data.lastLogin = now;
        data.lastKnownName = player.getScoreboardName();
        // Gives play time a starting value so recordLogout can add to it.
        if (data.playTime == null) {
            data.playTime = 0L;
        }
        save(uuid, data);
    }

    /**
     * Adds the time since the matching login to the stored play time. With no recorded session
     * only lastSeen changes.
     */
    void recordLogout(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID uuid = player.getUUID();
        UserData data = load(uuid);
        long now = System.currentTimeMillis();
        Long sessionStart = activeSessions.remove(uuid);
        if (sessionStart != null) {
            // Clamped at zero so a clock that moved backwards cannot lower the total.
            long additional = Math.max(0L, now - sessionStart);
            if (data.playTime == null) {
                data.playTime = additional;
            } else {
                long updated;
                try {
                    // An overflowing sum is capped at Long.MAX_VALUE instead of wrapping to a
                    // negative total.
                    updated = Math.addExact(data.playTime, additional);
                } catch (ArithmeticException exception) {
                    updated = Long.MAX_VALUE;
                }
                data.playTime = updated;
            }
        }
        data.lastSeen = now;
        save(uuid, data);
    }

    /**
     * Returns empty only when the entry has no whois information and the player has no open
     * session.
     */
    Optional<PlayerWhoisData> getWhoisData(UUID player) {
        UserData data = load(player);
        boolean hasSession = activeSessions.containsKey(player);
        if (!data.hasWhoisInfo() && !hasSession) {
            return Optional.empty();
        }

        // The reported total includes the current session. For example, a stored 3,600,000 ms plus
        // a session started 60,000 ms ago gives 3,660,000 ms, capped at Long.MAX_VALUE on
        // overflow.
        long total = data.playTime == null ? 0L : data.playTime;
        Long sessionStart = activeSessions.get(player);
        if (sessionStart != null) {
            long additional = Math.max(0L, System.currentTimeMillis() - sessionStart);
            try {
                total = Math.addExact(total, additional);
            } catch (ArithmeticException exception) {
                total = Long.MAX_VALUE;
            }
        }

        String lastIp = data.lastIp;
        if (lastIp != null && lastIp.isBlank()) {
            lastIp = null;
        }

        return Optional.of(new PlayerWhoisData(
            player,
            data.lastKnownName,
            data.lastHealth,
            data.foodLevel,
            data.saturation,
            data.gameMode,
            data.operator,
            data.canFly,
            lastIp,
            data.lastLogin,
            data.lastSeen,
            total
        ));
    }

    /**
     * The name is lowercased and checked against cached entries first, so a cached match wins over
     * the database or files. After that the lookup falls back to a query in database mode, or to
     * scanning the data folder in file mode.
     */
    Optional<UUID> findUuidByName(String name) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        String normalized = name.toLowerCase(Locale.ROOT);
        for (Map.Entry<UUID, UserData> entry : cache.entrySet()) {
            if (entry.getValue().matchesName(normalized)) {
                return Optional.of(entry.getKey());
            }
        }
        if (useDatabase) {
            return findUuidByNameDatabase(normalized);
        }
        if (!Files.isDirectory(directory)) {
            return Optional.empty();
        }
        try (Stream<Path> files = Files.list(directory)) {
            // Each "<uuid>.json" name has its five-character suffix removed and is parsed as a
            // UUID. Names that do not parse are skipped. Every parsed player is loaded through
            // load, which puts it in the cache. The first match in the order the directory listing
            // returns is the result.
            return files
                .filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".json"))
                .map(Path::getFileName)
                .map(Path::toString)
                .map(fileName -> fileName.substring(0, fileName.length() - 5))
                .map(candidate -> {
                    try {
                        return UUID.fromString(candidate);
                    } catch (IllegalArgumentException exception) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .map(uuid -> {
                    UserData data = load(uuid);
                    return data.matchesName(normalized) ? uuid : null;
                })
                .filter(Objects::nonNull)
                .findFirst();
        } catch (IOException exception) {
            Constants.LOG.error("Failed to resolve stored player data for '{}'.", name, exception);
            return Optional.empty();
        }
    }

    /**
     * Compares the lowercased stored name and nickname with the already-lowercased input and reads
     * at most one row. A missing, blank or malformed id gives empty.
     */
    private Optional<UUID> findUuidByNameDatabase(String normalized) {
        if (normalized == null || normalized.isBlank()) {
            return Optional.empty();
        }
        String sql = "SELECT player_uuid FROM solvenor_user_data WHERE LOWER(last_known_name)=? OR LOWER(nickname)=?";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, normalized);
            statement.setString(2, normalized);
            statement.setMaxRows(1);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                String id = resultSet.getString("player_uuid");
                if (id == null || id.isBlank()) {
                    return Optional.empty();
                }
                try {
                    return Optional.of(UUID.fromString(id));
                } catch (IllegalArgumentException exception) {
                    return Optional.empty();
                }
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to resolve stored player data for '{}'.", normalized, exception);
            return Optional.empty();
        }
    }

    /**
     * Returns the whole seconds left, rounded up. For example, last use at 1,000,000 ms with a 30
     * s cooldown gives expiry 1,030,000. At now = 1,012,500 that leaves 17,500 ms, reported as 18.
     * A null kit, a cooldown of zero or less, or no recorded use gives 0.
     */
    long getRemainingKitCooldown(UUID player, String kitName, long cooldownSeconds) {
        if (kitName == null || cooldownSeconds <= 0L) {
            return 0L;
        }
        UserData data = load(player);
        String key = normalise(kitName);
        Long lastUsed = data.kitUsage.get(key);
        if (lastUsed == null) {
            return 0L;
        }
        long cooldownMillis;
        try {
            // Both the seconds-to-millis conversion and the addition cap at Long.MAX_VALUE on
            // overflow, which keeps the kit locked instead of wrapping to an expiry in the past.
            cooldownMillis = Math.multiplyExact(cooldownSeconds, 1000L);
        } catch (ArithmeticException exception) {
            cooldownMillis = Long.MAX_VALUE;
        }
        long expiry;
        try {
            expiry = Math.addExact(lastUsed, cooldownMillis);
        } catch (ArithmeticException exception) {
            expiry = Long.MAX_VALUE;
        }
        long now = System.currentTimeMillis();
        long remainingMillis = expiry - now;
        // Once the cooldown has run out, the usage entry is removed and saved so it no longer has
        // to be stored.
        if (remainingMillis <= 0L) {
            data.kitUsage.remove(key);
            save(player, data);
            return 0L;
        }
        long seconds = remainingMillis / 1000L;
        if (remainingMillis % 1000L != 0L) {
            seconds += 1L;
        }
        return Math.max(0L, seconds);
    }

    /**
     * Kit names are lowercased, so "Starter" and "starter" share one cooldown entry.
     */
    void recordKitUsage(UUID player, String kitName, long usedAtMillis) {
        if (kitName == null) {
            return;
        }
        UserData data = load(player);
        data.kitUsage.put(normalise(kitName), usedAtMillis);
        save(player, data);
    }

    /**
     * In database mode this deletes the kit's rows for all players, then removes the key from
     * cached entries without saving them again. In file mode only cached entries are changed, and
     * only those that held the kit are saved.
     */
    void clearKitUsage(String kitName) {
        if (kitName == null) {
            return;
        }
        String key = normalise(kitName);
        if (useDatabase) {
            String sql = "DELETE FROM solvenor_kit_usage WHERE kit_name=?";
            try (Connection connection = database.getConnection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, key);
                statement.executeUpdate();
            } catch (SQLException exception) {
                Constants.LOG.error("Failed to clear kit usage for '{}'", kitName, exception);
            }
        }
        // Iterates over a copy because save can remove an entry from the cache when it becomes
        // empty.
        for (Map.Entry<UUID, UserData> entry : new HashMap<>(cache).entrySet()) {
            UserData data = entry.getValue();
            if (data.kitUsage.remove(key) != null && !useDatabase) {
                save(entry.getKey(), data);
            }
        }
    }

    double getBalance(UUID player) {
        return load(player).balance;
    }

    /**
     * Negative amounts are clamped to zero, so -5 stores 0. Nothing is saved when the value is
     * unchanged.
     */
    void setBalance(UUID player, double amount) {
        double clamped = Math.max(0.0D, amount);
        UserData data = load(player);
        if (Double.compare(data.balance, clamped) != 0) {
            data.balance = clamped;
            save(player, data);
        }
    }

    /**
     * Amounts of zero or below are ignored.
     */
    void addBalance(UUID player, double amount) {
        if (amount <= 0.0D) {
            return;
        }
        UserData data = load(player);
        data.balance = Math.max(0.0D, data.balance + amount);
        save(player, data);
    }

    /**
     * Amounts of zero or below succeed without any change. A balance lower than the amount returns
     * false and leaves the balance untouched.
     */
    boolean removeBalance(UUID player, double amount) {
        if (amount <= 0.0D) {
            return true;
        }
        UserData data = load(player);
        if (Double.compare(data.balance, amount) < 0) {
            return false;
        }
        data.balance = Math.max(0.0D, data.balance - amount);
        save(player, data);
        return true;
    }

    /**
     * If the reader throws, computeIfAbsent rethrows the exception and records no mapping, so the
     * next call tries the read again.
     */
    private UserData load(UUID player) {
        if (useDatabase) {
            return cache.computeIfAbsent(player, this::readUserDataFromDatabase);
        }
        return cache.computeIfAbsent(player, this::readUserDataFromFile);
    }

    /**
     * A missing file, or a file that Gson reads as null, yields a fresh default entry. Null
     * booleans become false, nicknames are trimmed, blank addresses become null and balances are
     * clamped to zero or above.
     */
    private UserData readUserDataFromFile(UUID player) {
        Path file = filePath(player);
        UserData data = new UserData();
        if (!Files.exists(file)) {
            return data;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            PersistedUserData persisted = gson.fromJson(reader, PersistedUserData.class);
            if (persisted != null) {
                data.jailRecord = persisted.jail();
                data.muteExpiry = persisted.muteExpiry();
                if (persisted.kitUsage() != null) {
                    // Entries with a null kit name or timestamp are dropped, and names are
                    // lowercased to match the keys used at lookup.
                    persisted.kitUsage().forEach((kit, timestamp) -> {
                        if (kit != null && timestamp != null) {
                            data.kitUsage.put(normalise(kit), timestamp);
                        }
                    });
                }
                data.godMode = persisted.godMode() != null && persisted.godMode();
                data.frozen = persisted.frozen() != null && persisted.frozen();
                data.nickname = normalizeNickname(persisted.nickname());
                data.lastKnownName = persisted.lastKnownName();
                data.lastHealth = persisted.lastHealth();
                data.foodLevel = persisted.foodLevel();
                data.saturation = persisted.saturation();
                data.operator = persisted.operator();
                data.canFly = persisted.canFly();
                data.gameMode = persisted.gameMode();
                data.lastIp = persisted.lastIp();
                if (data.lastIp != null && data.lastIp.isBlank()) {
                    data.lastIp = null;
                }
                data.lastLogin = persisted.lastLogin();
                data.lastSeen = persisted.lastSeen();
                data.playTime = persisted.playTime();
                data.muteReason = persisted.muteReason();
                if (persisted.balance() != null) {
                    data.balance = Math.max(0.0D, persisted.balance());
                }
            }
        } catch (IOException exception) {
            Constants.LOG.error("Failed to read user data for {}", player, exception);
            // The read failure is rethrown unchecked and reaches the caller through load.
            throw new UncheckedIOException(exception);
        }
        return data;
    }

    /**
     * Writes the whole entry back to the active store. Mail migration for the player is requested
     * first in both modes. Write failures in either mode are logged and not rethrown to the
     * caller.
     */
    private void save(UUID player, UserData data) {
        Path file = filePath(player);
        try {
            if (mailDataManager != null) {
                mailDataManager.ensureMailMigrated(player);
            }
            if (useDatabase) {
                // In database mode a null entry removes the player's rows and cache entry.
                if (data == null) {
                    deleteUserData(player);
                    return;
                }
                persistUserData(player, data);
                // Empty entries are dropped from the cache after persistUserData has already
                // deleted their rows.
                if (data.isEmpty()) {
                    cache.remove(player);
                } else {
                    cache.put(player, data);
                }
                return;
            }
            // An empty entry deletes its file instead of writing an empty one.
            if (data.isEmpty()) {
                cache.remove(player);
                Files.deleteIfExists(file);
                return;
            }
            Files.createDirectories(directory);
            // Balances that count as zero are written as null, and kit usage is copied into an
            // unmodifiable map.
            PersistedUserData persisted = new PersistedUserData(
                data.jailRecord,
                data.muteExpiry,
                data.kitUsage.isEmpty() ? Map.of() : Map.copyOf(data.kitUsage),
                data.godMode,
                data.frozen,
                data.nickname,
                data.lastKnownName,
                data.lastHealth,
                data.foodLevel,
                data.saturation,
                data.operator,
                data.canFly,
                data.gameMode,
                data.lastIp,
                data.lastLogin,
                data.lastSeen,
                data.playTime,
                data.muteReason,
                isZero(data.balance) ? null : data.balance
            );
            // Truncates any existing file so a shorter JSON body leaves no trailing bytes.
            try (Writer writer = Files.newBufferedWriter(
                file,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
            )) {
                gson.toJson(persisted, writer);
            }
        } catch (IOException exception) {
            Constants.LOG.error("Failed to write user data for {}", player, exception);
        }
    }

    private Path filePath(UUID player) {
        return directory.resolve(player.toString() + ".json");
    }

    /**
     * Does nothing in file mode. In database mode it writes every cached entry again, iterating
     * over a copy because persistUserData removes empty entries from the cache through
     * deleteUserData.
     */
    void flush() {
        if (!useDatabase) {
            return;
        }
        for (Map.Entry<UUID, UserData> entry : new HashMap<>(cache).entrySet()) {
            persistUserData(entry.getKey(), entry.getValue());
        }
    }

    /**
     * No matching row yields a default entry. A query failure is logged and rethrown as
     * IllegalStateException, which then reaches the caller through load.
     */
    private UserData readUserDataFromDatabase(UUID player) {
        UserData data = new UserData();
        if (player == null) {
            return data;
        }
        String sql = "SELECT nickname, last_known_name, last_login, last_seen, play_time, god_mode, frozen, mute_expiry, mute_reason, "
            + "last_ip, balance, last_health, food_level, saturation, operator, can_fly, game_mode, jail_origin_dimension, jail_origin_x, jail_origin_y, jail_origin_z, "
            + "jail_origin_yaw, jail_origin_pitch, jail_location_dimension, jail_location_x, jail_location_y, jail_location_z, jail_location_yaw, jail_location_pitch, jail_release "
            + "FROM solvenor_user_data WHERE player_uuid=?";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, player.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return data;
                }
                data.nickname = normalizeNickname(resultSet.getString("nickname"));
                data.lastKnownName = resultSet.getString("last_known_name");
                data.lastLogin = getNullableLong(resultSet, "last_login");
                data.lastSeen = getNullableLong(resultSet, "last_seen");
                data.playTime = getNullableLong(resultSet, "play_time");
                // JDBC getBoolean returns false for SQL NULL, so a missing flag reads as off.
                data.godMode = resultSet.getBoolean("god_mode");
                data.frozen = resultSet.getBoolean("frozen");
                data.muteExpiry = getNullableLong(resultSet, "mute_expiry");
                data.muteReason = resultSet.getString("mute_reason");
                data.lastIp = resultSet.getString("last_ip");
                if (data.lastIp != null && data.lastIp.isBlank()) {
                    data.lastIp = null;
                }
                Double balance = getNullableDouble(resultSet, "balance");
                if (balance != null) {
                    data.balance = Math.max(0.0D, balance);
                }
                data.lastHealth = getNullableDouble(resultSet, "last_health");
                data.foodLevel = getNullableInteger(resultSet, "food_level");
                data.saturation = getNullableFloat(resultSet, "saturation");
                // Operator and flight flags are only assigned when the column is non-null, so a
                // NULL leaves the entry's default in place.
                Boolean operator = getNullableBoolean(resultSet, "operator");
                if (operator != null) {
                    data.operator = operator;
                }
                Boolean canFly = getNullableBoolean(resultSet, "can_fly");
                if (canFly != null) {
                    data.canFly = canFly;
                }
                data.gameMode = getNullableInteger(resultSet, "game_mode");

                SolvenorDataStorage.LocationSnapshot origin = buildSnapshotFromRow(resultSet, "jail_origin");
                SolvenorDataStorage.LocationSnapshot jail = buildSnapshotFromRow(resultSet, "jail_location");
                Long release = getNullableLong(resultSet, "jail_release");
                // A jail record is rebuilt when any of its three parts is present, so a row with
                // only a release time still counts as jailed.
                if (origin != null || jail != null || release != null) {
                    data.jailRecord = new SolvenorDataStorage.JailRecord(origin, jail, release);
                }

                // Reuses the open connection so kit rows are read in the same call as the user
                // row.
                loadKitUsage(player, data, connection);
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to read user data for {}", player, exception);
            throw new IllegalStateException(exception);
        }
        return data;
    }

    /**
     * Upserts the user row and replaces all of the player's kit rows in one transaction. An empty
     * entry deletes the player's rows instead. On failure the transaction is rolled back,
     * auto-commit is restored, and the error is logged without reaching the caller.
     */
    private void persistUserData(UUID player, UserData data) {
        if (player == null) {
            return;
        }
        if (data == null || data.isEmpty()) {
            deleteUserData(player);
            return;
        }
        try (Connection connection = database.getConnection()) {
            connection.setAutoCommit(false);
            try {
                String update = "UPDATE solvenor_user_data SET nickname=?, last_known_name=?, last_login=?, last_seen=?, "
                    + "play_time=?, god_mode=?, frozen=?, mute_expiry=?, mute_reason=?, last_ip=?, balance=?, last_health=?, food_level=?, saturation=?, operator=?, can_fly=?, game_mode=?, "
                    + "jail_origin_dimension=?, jail_origin_x=?, jail_origin_y=?, jail_origin_z=?, jail_origin_yaw=?, jail_origin_pitch=?, "
                    + "jail_location_dimension=?, jail_location_x=?, jail_location_y=?, jail_location_z=?, jail_location_yaw=?, "
                    + "jail_location_pitch=?, jail_release=? WHERE player_uuid=?";
                try (PreparedStatement statement = connection.prepareStatement(update)) {
                    // The UPDATE lists player_uuid last, so the 30 data columns start at index 1
                    // and the returned index, 31, binds the id.
                    int index = bindUserDataColumns(statement, data, 1);
                    statement.setString(index, player.toString());
                    int updated = statement.executeUpdate();
                    // No row was updated, so the player has no row yet and one is inserted. Here
                    // player_uuid is the first column, so the data columns start at index 2.
                    if (updated == 0) {
                        String insert = "INSERT INTO solvenor_user_data (player_uuid, nickname, last_known_name, last_login, last_seen, play_time, "
                            + "god_mode, frozen, mute_expiry, mute_reason, last_ip, balance, last_health, food_level, saturation, operator, can_fly, game_mode, jail_origin_dimension, "
                            + "jail_origin_x, jail_origin_y, jail_origin_z, jail_origin_yaw, jail_origin_pitch, jail_location_dimension, "
                            + "jail_location_x, jail_location_y, jail_location_z, jail_location_yaw, jail_location_pitch, jail_release) "
                            + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                        try (PreparedStatement insertStatement = connection.prepareStatement(insert)) {
                            insertStatement.setString(1, player.toString());
                            bindUserDataColumns(insertStatement, data, 2);
                            insertStatement.executeUpdate();
                        }
                    }
                }
                // Runs inside the same transaction so the user row and kit rows commit or roll
                // back together.
                writeKitUsage(connection, player, data.kitUsage);
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            } finally {
                // Restores auto-commit before the connection is closed, whether the commit
                // succeeded or not.
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to persist user data for {}", player, exception);
        }
    }

    /**
     * Removes the kit rows first, then the user row, inside one transaction. The cache entry is
     * dropped even if the delete failed and was only logged.
     */
    private void deleteUserData(UUID player) {
        if (player == null) {
            return;
        }
        try (Connection connection = database.getConnection()) {
            connection.setAutoCommit(false);
            try {
                String deleteUsage = "DELETE FROM solvenor_kit_usage WHERE player_uuid=?";
                try (PreparedStatement statement = connection.prepareStatement(deleteUsage)) {
                    statement.setString(1, player.toString());
                    statement.executeUpdate();
                }
                String deleteUser = "DELETE FROM solvenor_user_data WHERE player_uuid=?";
                try (PreparedStatement statement = connection.prepareStatement(deleteUser)) {
                    statement.setString(1, player.toString());
                    statement.executeUpdate();
                }
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to delete user data for {}", player, exception);
        }
        cache.remove(player);
    }

    /**
     * Clears the map first so the rows read here fully replace it. Kit names are lowercased; null
     * names are skipped, but null timestamps are kept.
     */
    private void loadKitUsage(UUID player, UserData data, Connection connection) throws SQLException {
        data.kitUsage.clear();
        String sql = "SELECT kit_name, last_used_at FROM solvenor_kit_usage WHERE player_uuid=?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, player.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String kit = resultSet.getString("kit_name");
                    Long timestamp = getNullableLong(resultSet, "last_used_at");
                    if (kit != null) {
                        data.kitUsage.put(normalise(kit), timestamp);
                    }
                }
            }
        }
    }

    /**
     * Replaces the player's kit rows by deleting them all and batch-inserting the current map. An
     * empty map therefore leaves no rows behind.
     */
    private void writeKitUsage(Connection connection, UUID player, Map<String, Long> kitUsage) throws SQLException {
        String delete = "DELETE FROM solvenor_kit_usage WHERE player_uuid=?";
        try (PreparedStatement statement = connection.prepareStatement(delete)) {
            statement.setString(1, player.toString());
            statement.executeUpdate();
        }
        if (kitUsage.isEmpty()) {
            return;
        }
        String insert = "INSERT INTO solvenor_kit_usage (player_uuid, kit_name, last_used_at) VALUES (?,?,?)";
        try (PreparedStatement statement = connection.prepareStatement(insert)) {
            for (Map.Entry<String, Long> entry : kitUsage.entrySet()) {
                statement.setString(1, player.toString());
                statement.setString(2, normalise(entry.getKey()));
                Long timestamp = entry.getValue();
                if (timestamp == null) {
                    statement.setNull(3, java.sql.Types.BIGINT);
                } else {
                    statement.setLong(3, timestamp);
                }
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * The bind order must match the column order in both the UPDATE and INSERT statements of
     * persistUserData: 17 scalar columns, six for each of the two jail locations, then the release
     * time. Returns the next free index.
     */
    private int bindUserDataColumns(PreparedStatement statement, UserData data, int index) throws SQLException {
        setNullableString(statement, index++, data.nickname);
        setNullableString(statement, index++, data.lastKnownName);
        setNullableLong(statement, index++, data.lastLogin);
        setNullableLong(statement, index++, data.lastSeen);
        setNullableLong(statement, index++, data.playTime);
        statement.setBoolean(index++, data.godMode);
        statement.setBoolean(index++, data.frozen);
        setNullableLong(statement, index++, data.muteExpiry);
        setNullableString(statement, index++, data.muteReason);
        setNullableString(statement, index++, data.lastIp);
        // Near-zero balances are stored as NULL, matching the file format, where they are left
        // out.
        setNullableDouble(statement, index++, UserData.isZero(data.balance) ? null : data.balance);
        setNullableDouble(statement, index++, data.lastHealth);
        setNullableInteger(statement, index++, data.foodLevel);
        setNullableFloat(statement, index++, data.saturation);
        setNullableBoolean(statement, index++, data.operator);
        setNullableBoolean(statement, index++, data.canFly);
        setNullableInteger(statement, index++, data.gameMode);
        index = bindLocation(statement, index, data.jailRecord == null ? null : data.jailRecord.originalLocation());
        index = bindLocation(statement, index, data.jailRecord == null ? null : data.jailRecord.jailLocation());
        setNullableLong(statement, index++, data.jailRecord == null ? null : data.jailRecord.releaseAtMillis());
        return index;
    }

    /**
     * Always binds exactly six parameters (dimension, x, y, z, yaw, pitch) so the following
     * indexes stay aligned; a null snapshot binds six NULLs.
     */
    private int bindLocation(PreparedStatement statement, int index, SolvenorDataStorage.LocationSnapshot snapshot) throws SQLException {
        if (snapshot == null) {
            statement.setNull(index++, java.sql.Types.VARCHAR);
            statement.setNull(index++, java.sql.Types.DOUBLE);
            statement.setNull(index++, java.sql.Types.DOUBLE);
            statement.setNull(index++, java.sql.Types.DOUBLE);
            statement.setNull(index++, java.sql.Types.REAL);
            statement.setNull(index++, java.sql.Types.REAL);
        } else {
            statement.setString(index++, snapshot.dimension());
            statement.setDouble(index++, snapshot.x());
            statement.setDouble(index++, snapshot.y());
            statement.setDouble(index++, snapshot.z());
            statement.setFloat(index++, snapshot.yaw());
            statement.setFloat(index++, snapshot.pitch());
        }
        return index;
    }

    /**
     * A NULL dimension means there is no location, even if the coordinate columns hold values.
     */
    private SolvenorDataStorage.LocationSnapshot buildSnapshotFromRow(ResultSet resultSet, String prefix) throws SQLException {
        String dimension = resultSet.getString(prefix + "_dimension");
        if (dimension == null) {
            return null;
        }
        double x = resultSet.getDouble(prefix + "_x");
        double y = resultSet.getDouble(prefix + "_y");
        double z = resultSet.getDouble(prefix + "_z");
        float yaw = resultSet.getFloat(prefix + "_yaw");
        float pitch = resultSet.getFloat(prefix + "_pitch");
        return new SolvenorDataStorage.LocationSnapshot(dimension, x, y, z, yaw, pitch);
    }

    /**
     * Blank strings are stored as NULL, just like null strings.
     */
    private void setNullableString(PreparedStatement statement, int index, String value) throws SQLException {
        if (value == null || value.isBlank()) {
            statement.setNull(index, java.sql.Types.VARCHAR);
        } else {
            statement.setString(index, value);
        }
    }

    private void setNullableLong(PreparedStatement statement, int index, Long value) throws SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.BIGINT);
        } else {
            statement.setLong(index, value);
        }
    }

    private void setNullableInteger(PreparedStatement statement, int index, Integer value) throws SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.INTEGER);
        } else {
            statement.setInt(index, value);
        }
    }

    private void setNullableDouble(PreparedStatement statement, int index, Double value) throws SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.DOUBLE);
        } else {
            statement.setDouble(index, value);
        }
    }

    private void setNullableFloat(PreparedStatement statement, int index, Float value) throws SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.REAL);
        } else {
            statement.setFloat(index, value);
        }
    }

    private void setNullableBoolean(PreparedStatement statement, int index, Boolean value) throws SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.BOOLEAN);
        } else {
            statement.setBoolean(index, value);
        }
    }

    /**
     * JDBC returns 0 for NULL numeric columns; wasNull tells a real 0 apart from a missing value.
     * The same pattern is used by the other readers below.
     */
    private Long getNullableLong(ResultSet resultSet, String column) throws SQLException {
        long value = resultSet.getLong(column);
        return resultSet.wasNull() ? null : value;
    }

    private Integer getNullableInteger(ResultSet resultSet, String column) throws SQLException {
        int value = resultSet.getInt(column);
        return resultSet.wasNull() ? null : value;
    }

    private Double getNullableDouble(ResultSet resultSet, String column) throws SQLException {
        double value = resultSet.getDouble(column);
        return resultSet.wasNull() ? null : value;
    }

    private Float getNullableFloat(ResultSet resultSet, String column) throws SQLException {
        float value = resultSet.getFloat(column);
        return resultSet.wasNull() ? null : value;
    }

    private Boolean getNullableBoolean(ResultSet resultSet, String column) throws SQLException {
        boolean value = resultSet.getBoolean(column);
        return resultSet.wasNull() ? null : value;
    }

    /**
     * Trims surrounding whitespace and returns null when nothing remains.
     */
    private String normalizeNickname(String nickname) {
        if (nickname == null) {
            return null;
        }
        String trimmed = nickname.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Uses Locale.ROOT so the lowercasing does not depend on the server's default locale.
     */
    private String normalise(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * The JSON shape of one player file. Boxed types let Gson leave absent fields null. balance is
     * null whenever the stored balance counts as zero.
     */
    private record PersistedUserData(
        SolvenorDataStorage.JailRecord jail,
        Long muteExpiry,
        Map<String, Long> kitUsage,
        Boolean godMode,
        Boolean frozen,
        String nickname,
        String lastKnownName,
        Double lastHealth,
        Integer foodLevel,
        Float saturation,
        Boolean operator,
        Boolean canFly,
        Integer gameMode,
        String lastIp,
        Long lastLogin,
        Long lastSeen,
        Long playTime,
        String muteReason,
        Double balance
    ) {}
}
