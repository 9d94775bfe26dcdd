/*
 * Moves the server's stored player and world data in both directions between the SQL tables
 * reached through DatabaseContext and per-record JSON and compressed NBT files under the world's
 * solvenor folder. exportToJson and importFromJson are the only public entry points. Each checks
 * that the database is available, resolves the same base folder, runs one private step per data
 * kind in a fixed order, and gathers the counts into a MigrationReport. Export steps read a whole
 * table into memory, delete the matching files in the target subfolder, then write one file per
 * player, kit or singleton. Import steps delete the table's rows first and then insert whatever
 * files are found, so the files replace the table contents rather than merge with them. Private
 * records define the JSON shapes, and shared helpers handle UUID parsing, key normalisation,
 * nullable JDBC binding and NBT compression.
 */
package com.solvenor.storage;

import com.solvenor.Constants;
import com.solvenor.data.HomeData;
import com.solvenor.data.WarpData;
import com.solvenor.storage.database.DatabaseContext;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Stateless apart from the shared Gson instance and the map type token; every method is static and
 * each step opens its own connection.
 */
public final class StorageMigration {
    /**
     * Pretty printing makes exported JSON indented and multi-line; the same instance parses it
     * back on import, where formatting doesn't matter.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Captures the full generic type of a name-to-location map, because the erased Map alone would
     * make Gson deserialize the values as generic JSON objects instead of LocationSnapshot
     * records. Home and warp files use this shape on both export and import.
     */
    private static final Type LOCATION_MAP_TYPE = new TypeToken<Map<String, SolvenorDataStorage.LocationSnapshot>>() {}.getType();

    /**
     * Private so the class is only used through its static methods.
     */
    private StorageMigration() {
    }

    /**
     * Writes each supported table to files under the world's solvenor folder and returns how many
     * files each step produced. Steps run in sequence on separate connections, so a failure in one
     * leaves earlier subfolders already rewritten and later ones untouched.
     */
    public static MigrationReport exportToJson(MinecraftServer server, SolvenorDataStorage storage) throws StorageMigrationException {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(storage, "storage");
        DatabaseContext context = storage.getDatabaseContext();
        // A missing context and an unavailable one map to the same reason code, thrown before any
        // file is touched.
        if (context == null || !context.isAvailable()) {
            throw new StorageMigrationException("database_unavailable");
        }
        // LevelResource.ROOT gives the world's root folder; importFromJson resolves the same
        // folder, so a round trip reads exactly what export wrote.
        Path base = server.getWorldPath(LevelResource.ROOT).resolve("solvenor");
        try {
            // Each step returns a file count, not a row count: homes, for instance, counts players
            // with at least one home.
            int users = exportUsers(context, base.resolve("userdata"));
            int homes = exportHomes(context, base.resolve("homes"));
            int warps = exportWarps(context, base.resolve("warps"));
            int mail = exportMail(context, base.resolve("mail"));
            int backs = exportBackData(context, base.resolve("back"));
            int deaths = exportDeathData(context, base.resolve("deaths"));
            // Spawn and jail are single-row tables, so they produce at most one file each and
            // report no count.
            exportSpawn(context, base.resolve("spawn"));
            exportJail(context, base.resolve("jail"));
            int enderChests = exportEnderChests(context, base.resolve("enderchests"));
            int kits = exportKits(context, base.resolve("kits"));
            // Argument order follows the record's component order, which puts kits before
            // enderChests even though the steps run the other way round.
            return new MigrationReport(users, homes, warps, mail, backs, deaths, kits, enderChests);
        } catch (IOException exception) {
            throw new StorageMigrationException("io_error", exception);
        } catch (SQLException exception) {
            throw new StorageMigrationException("sql_error", exception);
        }
    }

    /**
     * Replaces the contents of each supported table with what is found in the files under the
     * world's solvenor folder. Steps run one after another, so if one fails, tables handled
     * earlier already hold the imported data while later ones keep their old rows.
     */
    public static MigrationReport importFromJson(MinecraftServer server, SolvenorDataStorage storage) throws StorageMigrationException {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(storage, "storage");
        DatabaseContext context = storage.getDatabaseContext();
        if (context == null || !context.isAvailable()) {
            throw new StorageMigrationException("database_unavailable");
        }
        Path base = server.getWorldPath(LevelResource.ROOT).resolve("solvenor");
        try {
            // Each import step clears its table before reading files, so a missing subfolder
            // leaves that table empty rather than unchanged.
            int users = importUsers(context, base.resolve("userdata"));
            int homes = importHomes(context, base.resolve("homes"));
            int warps = importWarps(context, base.resolve("warps"));
            int mail = importMail(context, base.resolve("mail"));
            int backs = importBackData(context, base.resolve("back"));
            int deaths = importDeathData(context, base.resolve("deaths"));
            importSpawn(context, base.resolve("spawn"));
            importJail(context, base.resolve("jail"));
            int enderChests = importEnderChests(context, base.resolve("enderchests"));
            int kits = importKits(context, base.resolve("kits"));
            return new MigrationReport(users, homes, warps, mail, backs, deaths, kits, enderChests);
        } catch (IOException exception) {
            throw new StorageMigrationException("io_error", exception);
        } catch (SQLException | JsonParseException exception) {
            throw new StorageMigrationException("sql_error", exception);
        }
    }

    /**
     * Carries a short machine-readable reason code alongside the usual message and cause; the
     * message is set to that same code.
     */
    public static final class StorageMigrationException extends Exception {
        private final String reason;

        public StorageMigrationException(String reason) {
            super(reason);
            this.reason = reason;
        }

        public StorageMigrationException(String reason, Throwable cause) {
            super(reason, cause);
            this.reason = reason;
        }

        /**
         * The entry points in this class pass database_unavailable, io_error or sql_error here.
         */
        public String reason() {
            return this.reason;
        }
    }

    /**
     * Per-category counts returned by both directions: files written on export, files read and
     * inserted on import. Spawn and jail aren't counted.
     */
    public record MigrationReport(int users, int homes, int warps, int mail, int backs, int deaths, int kits, int enderChests) {
    }

    /**
     * Builds one UserData per player from two tables: first the main user row, then kit cooldown
     * timestamps from solvenor_kit_usage merged into the same map. A player with kit usage but no
     * user row still gets an entry. Returns the number of JSON files written.
     */
    private static int exportUsers(DatabaseContext context, Path directory) throws SQLException, IOException {
        Map<UUID, UserData> players = new HashMap<>();
        try (Connection connection = context.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT player_uuid, nickname, last_known_name, last_login, last_seen, play_time, god_mode, frozen, " +
                             "mute_expiry, mute_reason, last_ip, balance, last_health, food_level, saturation, operator, can_fly, " +
                             "game_mode, jail_origin_dimension, jail_origin_x, jail_origin_y, jail_origin_z, jail_origin_yaw, jail_origin_pitch, " +
                             "jail_location_dimension, jail_location_x, jail_location_y, jail_location_z, jail_location_yaw, jail_location_pitch, " +
                             "jail_release FROM solvenor_user_data");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                // Rows whose UUID is blank or unparseable are skipped rather than failing the
                // export.
                UUID uuid = parseUuid(rs.getString("player_uuid"));
                if (uuid == null) {
                    continue;
                }
                UserData data = new UserData();
                // Blank nicknames become null so they are left out of the JSON.
                data.nickname = normalizeNickname(rs.getString("nickname"));
                data.lastKnownName = rs.getString("last_known_name");
                // getNullableLong keeps SQL NULL as null instead of the 0 that getLong alone would
                // return.
                data.lastLogin = getNullableLong(rs, "last_login");
                data.lastSeen = getNullableLong(rs, "last_seen");
                data.playTime = getNullableLong(rs, "play_time");
                // Plain getBoolean maps NULL to false, so these two flags are never absent from
                // the output.
                data.godMode = rs.getBoolean("god_mode");
                data.frozen = rs.getBoolean("frozen");
                data.muteExpiry = getNullableLong(rs, "mute_expiry");
                data.muteReason = rs.getString("mute_reason");
                data.lastIp = sanitizeIp(rs.getString("last_ip"));
                Double balance = getNullableDouble(rs, "balance");
                if (balance != null) {
                    // Negative balances are clamped here: -5.0 in the table becomes 0.0 and is
                    // then dropped from the file as a zero balance.
                    data.balance = Math.max(0.0D, balance);
                }
                data.lastHealth = getNullableDouble(rs, "last_health");
                data.foodLevel = getNullableInteger(rs, "food_level");
                data.saturation = getNullableFloat(rs, "saturation");
                // Assigned only for a non-NULL column, so on NULL the field keeps whatever value a
                // new UserData starts with.
                Boolean operator = getNullableBoolean(rs, "operator");
                if (operator != null) {
                    data.operator = operator;
                }
                Boolean canFly = getNullableBoolean(rs, "can_fly");
                if (canFly != null) {
                    data.canFly = canFly;
                }
                data.gameMode = getNullableInteger(rs, "game_mode");
                // Each prefix maps six columns into a snapshot, or to null when that prefix's
                // dimension is blank or NULL.
                SolvenorDataStorage.LocationSnapshot origin = buildSnapshotFromRow(rs, "jail_origin");
                SolvenorDataStorage.LocationSnapshot jail = buildSnapshotFromRow(rs, "jail_location");
                Long release = getNullableLong(rs, "jail_release");
                // A jail record is kept if any of its three parts is present; a release time with
                // no locations still yields a record with two null snapshots.
                if (origin != null || jail != null || release != null) {
                    data.jailRecord = new SolvenorDataStorage.JailRecord(origin, jail, release);
                }
                players.put(uuid, data);
            }
        }

        // Second pass on a fresh connection, run after the first so that kit usage attaches to
        // users already collected.
        try (Connection connection = context.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT player_uuid, kit_name, last_used_at FROM solvenor_kit_usage");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                UUID uuid = parseUuid(rs.getString("player_uuid"));
                if (uuid == null) {
                    continue;
                }
                // Creates an empty UserData for players who appear only in the kit usage table.
                UserData data = players.computeIfAbsent(uuid, key -> new UserData());
                // Kit names are trimmed and lower-cased, so ' Starter ' and 'starter' share one
                // key and the later row wins.
                String name = normalizeKey(rs.getString("kit_name"));
                Long lastUsed = getNullableLong(rs, "last_used_at");
                // Rows with a blank name or a NULL timestamp are dropped.
                if (name != null && lastUsed != null) {
                    data.kitUsage.put(name, lastUsed);
                }
            }
        }

        // Old JSON files are removed before writing, so players no longer in the table lose their
        // file; other file types in the folder are left alone.
        clearDirectory(directory, "*.json");
        int written = 0;
        for (Map.Entry<UUID, UserData> entry : players.entrySet()) {
            UUID uuid = entry.getKey();
            UserData data = entry.getValue();
            Path file = directory.resolve(uuid.toString() + ".json");
            // Players whose data is empty produce no file and aren't counted.
            if (data == null || data.isEmpty()) {
                Files.deleteIfExists(file);
                continue;
            }
            // Created inside the loop, so an export with nothing to write doesn't create the
            // folder.
            Files.createDirectories(directory);
            // Kit usage is copied into an immutable map. A zero balance is stored as null so it is
            // omitted from the JSON, and import then writes NULL for it.
            PersistedUserData persisted = new PersistedUserData(data.jailRecord, data.muteExpiry, data.kitUsage.isEmpty() ? Map.of() : Map.copyOf(data.kitUsage),
                    data.godMode, data.frozen, data.nickname, data.lastKnownName, data.lastHealth, data.foodLevel, data.saturation, data.operator, data.canFly,
                    data.gameMode, data.lastIp, data.lastLogin, data.lastSeen, data.playTime, data.muteReason, UserData.isZero(data.balance) ? null : data.balance);
            // CREATE with TRUNCATE_EXISTING fully overwrites any file of the same name.
            try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                GSON.toJson(persisted, writer);
            }
            written++;
        }
        return written;
    }

    /**
     * Groups home rows by owner into HomeData and writes one JSON object per player that maps home
     * names to locations.
     */
    private static int exportHomes(DatabaseContext context, Path directory) throws SQLException, IOException {
        Map<UUID, HomeData> homes = new HashMap<>();
        try (Connection connection = context.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT player_uuid, home_name, dimension, x, y, z, yaw, pitch FROM solvenor_home_data");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                UUID uuid = parseUuid(rs.getString("player_uuid"));
                if (uuid == null) {
                    continue;
                }
                String home = rs.getString("home_name");
                // A NULL dimension yields no snapshot, so such rows are skipped along with rows
                // lacking a name.
                SolvenorDataStorage.LocationSnapshot snapshot = mapSnapshot(rs);
                if (home == null || snapshot == null) {
                    continue;
                }
                // Home names aren't normalised at this point; HomeData.set receives them as
                // stored.
                homes.computeIfAbsent(uuid, key -> new HomeData()).set(home, snapshot);
            }
        }
        clearDirectory(directory, "*.json");
        int written = 0;
        for (Map.Entry<UUID, HomeData> entry : homes.entrySet()) {
            HomeData data = entry.getValue();
            if (data == null || data.isEmpty()) {
                continue;
            }
            Path file = directory.resolve(entry.getKey().toString() + ".json");
            Files.createDirectories(directory);
            try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                // Serialized with LOCATION_MAP_TYPE so the file is a plain name-to-location object
                // that importHomes reads back with the same type.
                GSON.toJson(data.asMap(), LOCATION_MAP_TYPE, writer);
            }
            written++;
        }
        return written;
    }

    /**
     * Same flow as exportHomes, keyed by warp owner; one file per owner holds all of that owner's
     * warps.
     */
    private static int exportWarps(DatabaseContext context, Path directory) throws SQLException, IOException {
        Map<UUID, WarpData> warps = new HashMap<>();
        try (Connection connection = context.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT owner_uuid, warp_name, dimension, x, y, z, yaw, pitch FROM solvenor_warps");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                UUID uuid = parseUuid(rs.getString("owner_uuid"));
                if (uuid == null) {
                    continue;
                }
                String warp = rs.getString("warp_name");
                SolvenorDataStorage.LocationSnapshot snapshot = mapSnapshot(rs);
                if (warp == null || snapshot == null) {
                    continue;
                }
                warps.computeIfAbsent(uuid, key -> new WarpData()).set(warp, snapshot);
            }
        }
        clearDirectory(directory, "*.json");
        int written = 0;
        for (Map.Entry<UUID, WarpData> entry : warps.entrySet()) {
            WarpData data = entry.getValue();
            if (data == null || data.isEmpty()) {
                continue;
            }
            Path file = directory.resolve(entry.getKey().toString() + ".json");
            Files.createDirectories(directory);
            try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                GSON.toJson(data.asMap(), LOCATION_MAP_TYPE, writer);
            }
            written++;
        }
        return written;
    }

    /**
     * Reads only the row with id 1, the same id importSpawn writes back to.
     */
    private static void exportSpawn(DatabaseContext context, Path directory) throws SQLException, IOException {
        SolvenorDataStorage.LocationSnapshot snapshot = null;
        try (Connection connection = context.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT dimension, x, y, z, yaw, pitch FROM solvenor_spawn_points WHERE id=1");
             ResultSet rs = statement.executeQuery()) {
            if (rs.next()) {
                snapshot = mapSnapshot(rs);
            }
        }
        Path file = directory.resolve("spawn.json");
        // With no row or a NULL dimension the file is removed, and a later importSpawn then leaves
        // the table empty.
        if (snapshot == null) {
            Files.deleteIfExists(file);
            return;
        }
        Files.createDirectories(directory);
        // Wrapped so the JSON has a location field, which is what importSpawn reads.
        SpawnDataContainer data = new SpawnDataContainer(snapshot);
        try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            GSON.toJson(data, writer);
        }
    }

    /**
     * Exports the single jail region row with integer block bounds; per-player jail records travel
     * with user data instead.
     */
    private static void exportJail(DatabaseContext context, Path directory) throws SQLException, IOException {
        SolvenorDataStorage.JailRegion region = null;
        try (Connection connection = context.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT dimension, min_x, min_y, min_z, max_x, max_y, max_z, yaw, pitch FROM solvenor_jail_data WHERE id=1");
             ResultSet rs = statement.executeQuery()) {
            if (rs.next()) {
                region = mapRegion(rs);
            }
        }
        Path file = directory.resolve("region.json");
        if (region == null) {
            Files.deleteIfExists(file);
            return;
        }
        Files.createDirectories(directory);
        try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            // The JailRegion record is serialized directly, so its component names become the JSON
            // keys that importJail reads back.
            GSON.toJson(region, writer);
        }
    }

    /**
     * Collects one back location per player; a later row for the same UUID replaces an earlier one
     * in the map.
     */
    private static int exportBackData(DatabaseContext context, Path directory) throws SQLException, IOException {
        Map<UUID, PersistedBackData> backs = new HashMap<>();
        try (Connection connection = context.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT player_uuid, dimension, x, y, z, yaw, pitch, recorded_at FROM solvenor_back_data");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                UUID uuid = parseUuid(rs.getString("player_uuid"));
                SolvenorDataStorage.LocationSnapshot location = mapSnapshot(rs);
                // A NULL recorded_at stays null, and Gson omits null fields by default, so the key
                // is then absent from the file.
                Long recordedAt = getNullableLong(rs, "recorded_at");
                if (uuid == null || location == null) {
                    continue;
                }
                backs.put(uuid, new PersistedBackData(location, recordedAt));
            }
        }
        clearDirectory(directory, "*.json");
        int written = 0;
        for (Map.Entry<UUID, PersistedBackData> entry : backs.entrySet()) {
            PersistedBackData data = entry.getValue();
            if (data == null || data.location() == null) {
                continue;
            }
            Path file = directory.resolve(entry.getKey().toString() + ".json");
            Files.createDirectories(directory);
            try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                GSON.toJson(data, writer);
            }
            written++;
        }
        return written;
    }

    /**
     * Same shape as back data plus cause and death time; one entry per player, with later rows
     * replacing earlier ones.
     */
    private static int exportDeathData(DatabaseContext context, Path directory) throws SQLException, IOException {
        Map<UUID, PersistedDeathData> deaths = new HashMap<>();
        try (Connection connection = context.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT player_uuid, dimension, x, y, z, yaw, pitch, cause, death_time FROM solvenor_death_data");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                UUID uuid = parseUuid(rs.getString("player_uuid"));
                SolvenorDataStorage.LocationSnapshot location = mapSnapshot(rs);
                Long timestamp = getNullableLong(rs, "death_time");
                String cause = rs.getString("cause");
                if (uuid == null || location == null) {
                    continue;
                }
                deaths.put(uuid, new PersistedDeathData(location, timestamp, cause));
            }
        }
        clearDirectory(directory, "*.json");
        int written = 0;
        for (Map.Entry<UUID, PersistedDeathData> entry : deaths.entrySet()) {
            PersistedDeathData data = entry.getValue();
            if (data == null || data.location() == null) {
                continue;
            }
            Path file = directory.resolve(entry.getKey().toString() + ".json");
            Files.createDirectories(directory);
            try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                GSON.toJson(data, writer);
            }
            written++;
        }
        return written;
    }

    /**
     * Exports each player's mailbox as an ordered list. The ORDER BY groups rows by player and
     * sorts by sent_at, so each list runs oldest first.
     */
    private static int exportMail(DatabaseContext context, Path directory) throws SQLException, IOException {
        Map<UUID, List<StoredMail>> mailbox = new HashMap<>();
        try (Connection connection = context.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT player_uuid, sender_uuid, sent_at, message FROM solvenor_mail ORDER BY player_uuid, sent_at");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                UUID uuid = parseUuid(rs.getString("player_uuid"));
                if (uuid == null) {
                    continue;
                }
                // An unparseable sender becomes null rather than causing the message to be
                // skipped.
                UUID sender = parseUuid(rs.getString("sender_uuid"));
                // getLong returns 0 for a NULL sent_at, so such mail exports with timestamp 0.
                long sentAt = rs.getLong("sent_at");
                String message = rs.getString("message");
                // Mail with no message text is dropped.
                if (message == null) {
                    continue;
                }
                mailbox.computeIfAbsent(uuid, key -> new ArrayList<>()).add(new StoredMail(sender == null ? null : sender.toString(), sentAt, message));
            }
        }
        clearDirectory(directory, "*.json");
        int written = 0;
        for (Map.Entry<UUID, List<StoredMail>> entry : mailbox.entrySet()) {
            List<StoredMail> mail = entry.getValue();
            if (mail.isEmpty()) {
                continue;
            }
            Path file = directory.resolve(entry.getKey().toString() + ".json");
            Files.createDirectories(directory);
            try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                GSON.toJson(new StoredMailData(mail), writer);
            }
            written++;
        }
        return written;
    }

    /**
     * The table stores each ender chest as Base64 text of a compressed NBT compound. Export
     * decodes it, tags it with the player's last known name, and writes raw compressed NBT to a
     * file named by UUID with a .nbt extension.
     */
    private static int exportEnderChests(DatabaseContext context, Path directory) throws SQLException, IOException {
        Map<UUID, EnderChestPayload> payloads = new HashMap<>();
        try (Connection connection = context.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT player_uuid, last_known_name, nbt_payload FROM solvenor_ender_chests");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                UUID uuid = parseUuid(rs.getString("player_uuid"));
                if (uuid == null) {
                    continue;
                }
                String encoded = rs.getString("nbt_payload");
                // Trimmed, with blank names becoming null.
                String lastKnown = sanitize(rs.getString("last_known_name"));
                payloads.put(uuid, new EnderChestPayload(encoded, lastKnown));
            }
        }
        // Only .nbt files are cleared, matching what this step writes.
        clearDirectory(directory, "*.nbt");
        int written = 0;
        for (Map.Entry<UUID, EnderChestPayload> entry : payloads.entrySet()) {
            EnderChestPayload payload = entry.getValue();
            // Blank or NULL payloads produce no file; a last known name alone isn't enough.
            if (payload == null || payload.encoded() == null || payload.encoded().isBlank()) {
                continue;
            }
            // Throws IllegalArgumentException on malformed Base64, which is not among the
            // exceptions the entry point converts.
            byte[] decoded = Base64.getDecoder().decode(payload.encoded());
            CompoundTag tag = readCompressedTag(decoded);
            // If the payload can't be parsed, an empty compound is used instead, so the file is
            // still written and counted.
            if (tag == null) {
                tag = new CompoundTag();
            }
            if (payload.lastKnown() != null && !payload.lastKnown().isBlank()) {
                // The name goes inside the tag because the .nbt file has no other place to hold
                // it; importEnderChests reads it back from the same key.
                tag.putString("LastKnownName", payload.lastKnown());
            }
            // On a write failure this yields an empty array, written as a zero-length file that
            // import later skips.
            byte[] bytes = writeCompressedTag(tag);
            Path file = directory.resolve(entry.getKey().toString() + ".nbt");
            Files.createDirectories(directory);
            Files.write(file, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            written++;
        }
        return written;
    }

    /**
     * Exports kit definitions keyed by normalised name. Each file holds the kit's NBT plus Name
     * and Cooldown entries, so the kit can be rebuilt from the file alone.
     */
    private static int exportKits(DatabaseContext context, Path directory) throws SQLException, IOException {
        Map<String, KitPayload> kits = new HashMap<>();
        try (Connection connection = context.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT kit_name, cooldown_seconds, nbt_payload FROM solvenor_kits");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                String name = normalizeKey(rs.getString("kit_name"));
                if (name == null) {
                    continue;
                }
                Long cooldown = getNullableLong(rs, "cooldown_seconds");
                String encoded = rs.getString("nbt_payload");
                // A NULL cooldown becomes 0, which importKits turns back into NULL.
                kits.put(name, new KitPayload(encoded, cooldown == null ? 0L : cooldown));
            }
        }
        clearDirectory(directory, "*.nbt");
        int written = 0;
        for (Map.Entry<String, KitPayload> entry : kits.entrySet()) {
            KitPayload payload = entry.getValue();
            if (payload == null || payload.encoded() == null || payload.encoded().isBlank()) {
                continue;
            }
            byte[] decoded = Base64.getDecoder().decode(payload.encoded());
            CompoundTag tag = readCompressedTag(decoded);
            if (tag == null) {
                tag = new CompoundTag();
            }
            // Name and Cooldown are put into the same compound as the kit contents and overwrite
            // any existing keys of those names.
            tag.putString("Name", entry.getKey());
            tag.putLong("Cooldown", payload.cooldown());
            byte[] bytes = writeCompressedTag(tag);
            // The file name is the normalised key, so kit 'Starter' becomes starter.nbt.
            Path file = directory.resolve(entry.getKey() + ".nbt");
            Files.createDirectories(directory);
            Files.write(file, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            written++;
        }
        return written;
    }

    /**
     * Rebuilds solvenor_user_data and solvenor_kit_usage from per-player JSON files in one
     * transaction; the explicit rollback keeps the old rows if any file or batch fails.
     */
    private static int importUsers(DatabaseContext context, Path directory) throws SQLException, IOException {
        int imported = 0;
        try (Connection connection = context.getConnection()) {
            // Autocommit is turned off so the deletes and inserts commit together.
            connection.setAutoCommit(false);
            try (PreparedStatement insertUser = connection.prepareStatement(
                    "INSERT INTO solvenor_user_data (player_uuid, nickname, last_known_name, last_login, last_seen, play_time, god_mode, frozen, mute_expiry, mute_reason, last_ip, balance, last_health, food_level, saturation, operator, can_fly, game_mode, jail_origin_dimension, jail_origin_x, jail_origin_y, jail_origin_z, jail_origin_yaw, jail_origin_pitch, jail_location_dimension, jail_location_x, jail_location_y, jail_location_z, jail_location_yaw, jail_location_pitch, jail_release) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                 PreparedStatement insertKit = connection.prepareStatement("INSERT INTO solvenor_kit_usage (player_uuid, kit_name, last_used_at) VALUES (?,?,?)")) {
                // The deletes run inside the try, so a later failure rolls them back too.
                clearTable(connection, "solvenor_user_data");
                clearTable(connection, "solvenor_kit_usage");
                // A missing folder commits the now-empty tables and returns 0.
                if (!Files.isDirectory(directory)) {
                    connection.commit();
                    return 0;
                }
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.json")) {
                    for (Path file : stream) {
                        // The UUID comes from the file name, not the file content; files not named
                        // as a UUID are ignored.
                        UUID uuid = parseUuid(filenameWithoutExtension(file.getFileName().toString()));
                        if (uuid == null) {
                            continue;
                        }
                        PersistedUserData data;
                        try (Reader reader = Files.newBufferedReader(file)) {
                            // An empty file parses to null here and is skipped.
                            data = GSON.fromJson(reader, PersistedUserData.class);
                        }
                        if (data == null) {
                            continue;
                        }
                        // User rows and their kit rows are only queued; nothing reaches the
                        // database until the batches execute after the whole folder has been read.
                        bindUser(insertUser, uuid, data);
                        insertUser.addBatch();
                        imported++;
                        if (data.kitUsage() != null && !data.kitUsage().isEmpty()) {
                            for (Map.Entry<String, Long> entry : data.kitUsage().entrySet()) {
                                if (entry.getKey() == null || entry.getValue() == null) {
                                    continue;
                                }
                                insertKit.setString(1, uuid.toString());
                                // Keys are normalised again, so hand-edited files with mixed case
                                // still match the exported form.
                                insertKit.setString(2, normalizeKey(entry.getKey()));
                                insertKit.setLong(3, entry.getValue());
                                insertKit.addBatch();
                            }
                        }
                    }
                }
                // User rows go first, so kit rows are inserted after the users they belong to.
                insertUser.executeBatch();
                insertKit.executeBatch();
                connection.commit();
            } catch (SQLException | IOException | JsonParseException exception) {
                // Undoes every delete and insert from this step before rethrowing the original
                // exception.
                connection.rollback();
                throw exception;
            } finally {
                // Restores autocommit whether the import succeeded or failed, before the
                // connection is closed.
                connection.setAutoCommit(true);
            }
        }
        return imported;
    }

    /**
     * Replaces all homes with those in the JSON files, one file per player named by UUID; rows are
     * batched and committed once at the end.
     */
    private static int importHomes(DatabaseContext context, Path directory) throws SQLException, IOException {
        int imported = 0;
        try (Connection connection = context.getConnection();
             PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO solvenor_home_data (player_uuid, home_name, dimension, x, y, z, yaw, pitch) VALUES (?,?,?,?,?,?,?,?)")) {
            connection.setAutoCommit(false);
            clearTable(connection, "solvenor_home_data");
            if (!Files.isDirectory(directory)) {
                connection.commit();
                return 0;
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.json")) {
                for (Path file : stream) {
                    UUID uuid = parseUuid(filenameWithoutExtension(file.getFileName().toString()));
                    if (uuid == null) {
                        continue;
                    }
                    Map<String, SolvenorDataStorage.LocationSnapshot> map;
                    try (Reader reader = Files.newBufferedReader(file)) {
                        map = GSON.fromJson(reader, LOCATION_MAP_TYPE);
                    }
                    if (map == null || map.isEmpty()) {
                        continue;
                    }
                    for (Map.Entry<String, SolvenorDataStorage.LocationSnapshot> entry : map.entrySet()) {
                        if (entry.getKey() == null || entry.getValue() == null) {
                            continue;
                        }
                        insert.setString(1, uuid.toString());
                        // Names are trimmed and lower-cased here, so the table receives normalised
                        // names even though export wrote them as stored.
                        insert.setString(2, normalizeKey(entry.getKey()));
                        bindSnapshot(insert, 3, entry.getValue());
                        insert.addBatch();
                    }
                    // Counted per file, even if some of its entries were skipped.
                    imported++;
                }
            }
            insert.executeBatch();
            connection.commit();
            connection.setAutoCommit(true);
        }
        return imported;
    }

    /**
     * Same flow as importHomes, except the column order puts warp_name first and the owner second.
     */
    private static int importWarps(DatabaseContext context, Path directory) throws SQLException, IOException {
        int imported = 0;
        try (Connection connection = context.getConnection();
             PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO solvenor_warps (warp_name, owner_uuid, dimension, x, y, z, yaw, pitch) VALUES (?,?,?,?,?,?,?,?)")) {
            connection.setAutoCommit(false);
            clearTable(connection, "solvenor_warps");
            if (!Files.isDirectory(directory)) {
                connection.commit();
                return 0;
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.json")) {
                for (Path file : stream) {
                    UUID owner = parseUuid(filenameWithoutExtension(file.getFileName().toString()));
                    if (owner == null) {
                        continue;
                    }
                    Map<String, SolvenorDataStorage.LocationSnapshot> map;
                    try (Reader reader = Files.newBufferedReader(file)) {
                        map = GSON.fromJson(reader, LOCATION_MAP_TYPE);
                    }
                    if (map == null || map.isEmpty()) {
                        continue;
                    }
                    for (Map.Entry<String, SolvenorDataStorage.LocationSnapshot> entry : map.entrySet()) {
                        if (entry.getKey() == null || entry.getValue() == null) {
                            continue;
                        }
                        insert.setString(1, normalizeKey(entry.getKey()));
                        insert.setString(2, owner.toString());
                        bindSnapshot(insert, 3, entry.getValue());
                        insert.addBatch();
                    }
                    imported++;
                }
            }
            insert.executeBatch();
            connection.commit();
            connection.setAutoCommit(true);
        }
        return imported;
    }

    /**
     * Reads spawn.json before opening the connection, then clears the table and inserts at most
     * one row with id 1.
     */
    private static void importSpawn(DatabaseContext context, Path directory) throws SQLException, IOException {
        Path file = directory.resolve("spawn.json");
        SpawnDataContainer data = null;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                data = GSON.fromJson(reader, SpawnDataContainer.class);
            }
        }
        try (Connection connection = context.getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO solvenor_spawn_points (id, dimension, x, y, z, yaw, pitch) VALUES (?,?,?,?,?,?,?)")) {
            // Cleared even when the file is absent or has no location, so a missing spawn.json
            // removes the stored spawn.
            clearTable(connection, "solvenor_spawn_points");
            if (data == null || data.location == null) {
                return;
            }
            insert.setInt(1, 1);
            bindSnapshot(insert, 2, data.location);
            insert.executeUpdate();
        }
    }

    /**
     * Mirrors importSpawn for the jail region, writing block bounds as integers and the facing as
     * floats.
     */
    private static void importJail(DatabaseContext context, Path directory) throws SQLException, IOException {
        Path file = directory.resolve("region.json");
        SolvenorDataStorage.JailRegion region = null;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                region = GSON.fromJson(reader, SolvenorDataStorage.JailRegion.class);
            }
        }
        try (Connection connection = context.getConnection();
             PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO solvenor_jail_data (id, dimension, min_x, min_y, min_z, max_x, max_y, max_z, yaw, pitch) VALUES (?,?,?,?,?,?,?,?,?,?)")) {
            clearTable(connection, "solvenor_jail_data");
            if (region == null) {
                return;
            }
            // Parameters follow the column list: id, dimension, the three minimum coordinates, the
            // three maximum coordinates, then yaw and pitch.
            insert.setInt(1, 1);
            insert.setString(2, region.dimension());
            insert.setInt(3, region.minimum().x());
            insert.setInt(4, region.minimum().y());
            insert.setInt(5, region.minimum().z());
            insert.setInt(6, region.maximum().x());
            insert.setInt(7, region.maximum().y());
            insert.setInt(8, region.maximum().z());
            insert.setFloat(9, region.yaw());
            insert.setFloat(10, region.pitch());
            insert.executeUpdate();
        }
    }

    /**
     * Replaces back locations from one JSON file per player, storing NULL when the recorded time
     * is missing.
     */
    private static int importBackData(DatabaseContext context, Path directory) throws SQLException, IOException {
        int imported = 0;
        try (Connection connection = context.getConnection();
             PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO solvenor_back_data (player_uuid, dimension, x, y, z, yaw, pitch, recorded_at) VALUES (?,?,?,?,?,?,?,?)")) {
            connection.setAutoCommit(false);
            clearTable(connection, "solvenor_back_data");
            if (!Files.isDirectory(directory)) {
                connection.commit();
                return 0;
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.json")) {
                for (Path file : stream) {
                    UUID uuid = parseUuid(filenameWithoutExtension(file.getFileName().toString()));
                    if (uuid == null) {
                        continue;
                    }
                    PersistedBackData data;
                    try (Reader reader = Files.newBufferedReader(file)) {
                        data = GSON.fromJson(reader, PersistedBackData.class);
                    }
                    if (data == null || data.location() == null) {
                        continue;
                    }
                    insert.setString(1, uuid.toString());
                    // Fills parameters 2 to 7 with the location; recorded_at is parameter 8.
                    bindSnapshot(insert, 2, data.location());
                    if (data.recordedAt() == null) {
                        insert.setNull(8, Types.BIGINT);
                    } else {
                        insert.setLong(8, data.recordedAt());
                    }
                    insert.addBatch();
                    imported++;
                }
            }
            insert.executeBatch();
            connection.commit();
            connection.setAutoCommit(true);
        }
        return imported;
    }

    /**
     * Same flow as importBackData with two extra columns; a blank cause is stored as NULL.
     */
    private static int importDeathData(DatabaseContext context, Path directory) throws SQLException, IOException {
        int imported = 0;
        try (Connection connection = context.getConnection();
             PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO solvenor_death_data (player_uuid, dimension, x, y, z, yaw, pitch, cause, death_time) VALUES (?,?,?,?,?,?,?,?,?)")) {
            connection.setAutoCommit(false);
            clearTable(connection, "solvenor_death_data");
            if (!Files.isDirectory(directory)) {
                connection.commit();
                return 0;
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.json")) {
                for (Path file : stream) {
                    UUID uuid = parseUuid(filenameWithoutExtension(file.getFileName().toString()));
                    if (uuid == null) {
                        continue;
                    }
                    PersistedDeathData data;
                    try (Reader reader = Files.newBufferedReader(file)) {
                        data = GSON.fromJson(reader, PersistedDeathData.class);
                    }
                    if (data == null || data.location() == null) {
                        continue;
                    }
                    insert.setString(1, uuid.toString());
                    bindSnapshot(insert, 2, data.location());
                    if (data.cause() == null || data.cause().isBlank()) {
                        insert.setNull(8, Types.VARCHAR);
                    } else {
                        insert.setString(8, data.cause());
                    }
                    if (data.deathTime() == null) {
                        insert.setNull(9, Types.BIGINT);
                    } else {
                        insert.setLong(9, data.deathTime());
                    }
                    insert.addBatch();
                    imported++;
                }
            }
            insert.executeBatch();
            connection.commit();
            connection.setAutoCommit(true);
        }
        return imported;
    }

    /**
     * Replaces all mail from per-player JSON lists, inserting one row per message.
     */
    private static int importMail(DatabaseContext context, Path directory) throws SQLException, IOException {
        int imported = 0;
        try (Connection connection = context.getConnection();
             PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO solvenor_mail (mail_id, player_uuid, sender_uuid, sent_at, message) VALUES (?,?,?,?,?)")) {
            connection.setAutoCommit(false);
            clearTable(connection, "solvenor_mail");
            if (!Files.isDirectory(directory)) {
                connection.commit();
                return 0;
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.json")) {
                for (Path file : stream) {
                    UUID uuid = parseUuid(filenameWithoutExtension(file.getFileName().toString()));
                    if (uuid == null) {
                        continue;
                    }
                    StoredMailData data;
                    try (Reader reader = Files.newBufferedReader(file)) {
                        data = GSON.fromJson(reader, StoredMailData.class);
                    }
                    if (data == null || data.mail() == null || data.mail().isEmpty()) {
                        continue;
                    }
                    for (StoredMail mail : data.mail()) {
                        if (mail == null || mail.message() == null) {
                            continue;
                        }
                        // Export doesn't carry mail IDs, so each imported message gets a fresh
                        // random ID, and importing the same files twice yields different IDs.
                        insert.setString(1, UUID.randomUUID().toString());
                        insert.setString(2, uuid.toString());
                        if (mail.sender() == null || mail.sender().isBlank()) {
                            insert.setNull(3, Types.VARCHAR);
                        } else {
                            insert.setString(3, mail.sender());
                        }
                        // The timestamp is a primitive, so it is bound as a number even when it is
                        // 0.
                        insert.setLong(4, mail.timestamp());
                        insert.setString(5, mail.message());
                        insert.addBatch();
                    }
                    // Counts mailbox files, not individual messages.
                    imported++;
                }
            }
            insert.executeBatch();
            connection.commit();
            connection.setAutoCommit(true);
        }
        return imported;
    }

    /**
     * Reads each UUID-named .nbt file, copies LastKnownName into its own column, and stores the
     * recompressed tag as Base64 text.
     */
    private static int importEnderChests(DatabaseContext context, Path directory) throws SQLException, IOException {
        int imported = 0;
        try (Connection connection = context.getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO solvenor_ender_chests (player_uuid, last_known_name, nbt_payload) VALUES (?,?,?)")) {
            connection.setAutoCommit(false);
            clearTable(connection, "solvenor_ender_chests");
            if (!Files.isDirectory(directory)) {
                connection.commit();
                return 0;
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.nbt")) {
                for (Path file : stream) {
                    UUID uuid = parseUuid(filenameWithoutExtension(file.getFileName().toString()));
                    if (uuid == null) {
                        continue;
                    }
                    byte[] bytes = Files.readAllBytes(file);
                    // Zero-length files, such as one left by a failed compression on export, are
                    // skipped.
                    if (bytes.length == 0) {
                        continue;
                    }
                    CompoundTag tag = readCompressedTag(bytes);
                    // Unreadable NBT has already been logged inside readCompressedTag and is
                    // skipped here.
                    if (tag == null) {
                        continue;
                    }
                    // The LastKnownName entry also stays inside the re-encoded payload.
                    String lastKnown = tag.getString("LastKnownName").orElse(null);
                    // The stored payload is a freshly compressed copy of the parsed tag rather
                    // than the file's bytes.
                    byte[] payload = writeCompressedTag(tag);
                    insert.setString(1, uuid.toString());
                    if (lastKnown == null || lastKnown.isBlank()) {
                        insert.setNull(2, Types.VARCHAR);
                    } else {
                        insert.setString(2, lastKnown);
                    }
                    insert.setString(3, Base64.getEncoder().encodeToString(payload));
                    insert.addBatch();
                    imported++;
                }
            }
            insert.executeBatch();
            connection.commit();
            connection.setAutoCommit(true);
        }
        return imported;
    }

    /**
     * Rebuilds solvenor_kits from .nbt files named by kit; the key comes from the file name, not
     * from the Name entry inside.
     */
    private static int importKits(DatabaseContext context, Path directory) throws SQLException, IOException {
        int imported = 0;
        try (Connection connection = context.getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO solvenor_kits (kit_name, cooldown_seconds, nbt_payload) VALUES (?,?,?)")) {
            connection.setAutoCommit(false);
            clearTable(connection, "solvenor_kits");
            if (!Files.isDirectory(directory)) {
                connection.commit();
                return 0;
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.nbt")) {
                for (Path file : stream) {
                    // 'Starter.nbt' gives key 'starter'; a blank name gives null and the file is
                    // skipped.
                    String key = normalizeKey(filenameWithoutExtension(file.getFileName().toString()));
                    if (key == null) {
                        continue;
                    }
                    byte[] bytes = Files.readAllBytes(file);
                    if (bytes.length == 0) {
                        continue;
                    }
                    CompoundTag tag = readCompressedTag(bytes);
                    if (tag == null) {
                        continue;
                    }
                    // A missing Cooldown reads as 0.
                    long cooldown = tag.getLong("Cooldown").orElse(0L);
                    byte[] payload = writeCompressedTag(tag);
                    insert.setString(1, key);
                    // Zero or negative cooldowns are stored as NULL: -3 in a file becomes NULL and
                    // exports back as 0.
                    if (cooldown <= 0L) {
                        insert.setNull(2, Types.BIGINT);
                    } else {
                        insert.setLong(2, cooldown);
                    }
                    insert.setString(3, Base64.getEncoder().encodeToString(payload));
                    insert.addBatch();
                    imported++;
                }
            }
            insert.executeBatch();
            connection.commit();
            connection.setAutoCommit(true);
        }
        return imported;
    }

    /**
     * Deletes every row with a plain DELETE. The table name is concatenated into the SQL, and
     * every call site here passes a fixed literal.
     */
    private static void clearTable(Connection connection, String table) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("DELETE FROM " + table);
        }
    }

    /**
     * Binds all 31 placeholders of the user insert in column order: 1 to 18 for scalar fields, 19
     * to 24 for the jail origin, 25 to 30 for the jail location and 31 for the release time.
     */
    private static void bindUser(PreparedStatement statement, UUID uuid, PersistedUserData data) throws SQLException {
        statement.setString(1, uuid.toString());
        setNullableString(statement, 2, normalizeNickname(data.nickname()));
        setNullableString(statement, 3, data.lastKnownName());
        setNullableLong(statement, 4, data.lastLogin());
        setNullableLong(statement, 5, data.lastSeen());
        setNullableLong(statement, 6, data.playTime());
        // Missing flags are written as false, matching how export reads NULL flags as false.
        statement.setBoolean(7, data.godMode() != null && data.godMode());
        statement.setBoolean(8, data.frozen() != null && data.frozen());
        setNullableLong(statement, 9, data.muteExpiry());
        setNullableString(statement, 10, data.muteReason());
        setNullableString(statement, 11, sanitizeIp(data.lastIp()));
        // A balance omitted from the file, including a zero one dropped on export, becomes NULL.
        setNullableDouble(statement, 12, data.balance());
        setNullableDouble(statement, 13, data.lastHealth());
        setNullableInteger(statement, 14, data.foodLevel());
        setNullableFloat(statement, 15, data.saturation());
        setNullableBoolean(statement, 16, data.operator());
        setNullableBoolean(statement, 17, data.canFly());
        setNullableInteger(statement, 18, data.gameMode());
        SolvenorDataStorage.LocationSnapshot origin = data.jail() == null ? null : data.jail().originalLocation();
        SolvenorDataStorage.LocationSnapshot jail = data.jail() == null ? null : data.jail().jailLocation();
        bindSnapshot(statement, 19, origin);
        bindSnapshot(statement, 25, jail);
        setNullableLong(statement, 31, data.jail() == null ? null : data.jail().releaseAtMillis());
    }

    /**
     * Binds a location into six consecutive placeholders starting at offset: dimension, x, y, z,
     * yaw, pitch; offset 19 covers parameters 19 through 24. A null snapshot sets all six to NULL
     * with matching SQL types.
     */
    private static void bindSnapshot(PreparedStatement statement, int offset, SolvenorDataStorage.LocationSnapshot snapshot) throws SQLException {
        if (snapshot == null) {
            statement.setNull(offset, Types.VARCHAR);
            statement.setNull(offset + 1, Types.DOUBLE);
            statement.setNull(offset + 2, Types.DOUBLE);
            statement.setNull(offset + 3, Types.DOUBLE);
            statement.setNull(offset + 4, Types.REAL);
            statement.setNull(offset + 5, Types.REAL);
            return;
        }
        statement.setString(offset, snapshot.dimension());
        statement.setDouble(offset + 1, snapshot.x());
        statement.setDouble(offset + 2, snapshot.y());
        statement.setDouble(offset + 3, snapshot.z());
        statement.setFloat(offset + 4, snapshot.yaw());
        statement.setFloat(offset + 5, snapshot.pitch());
    }

    /**
     * Reads the unprefixed location columns of the current row. Only a NULL dimension means no
     * location; NULL coordinates read as 0.
     */
    private static SolvenorDataStorage.LocationSnapshot mapSnapshot(ResultSet rs) throws SQLException {
        String dimension = rs.getString("dimension");
        if (dimension == null) {
            return null;
        }
        double x = rs.getDouble("x");
        double y = rs.getDouble("y");
        double z = rs.getDouble("z");
        float yaw = rs.getFloat("yaw");
        float pitch = rs.getFloat("pitch");
        return new SolvenorDataStorage.LocationSnapshot(dimension, x, y, z, yaw, pitch);
    }

    /**
     * Builds the jail region from the current row; NULL bounds read as 0 through getInt.
     */
    private static SolvenorDataStorage.JailRegion mapRegion(ResultSet rs) throws SQLException {
        String dimension = rs.getString("dimension");
        if (dimension == null) {
            return null;
        }
        SolvenorDataStorage.BlockPosition min = new SolvenorDataStorage.BlockPosition(rs.getInt("min_x"), rs.getInt("min_y"), rs.getInt("min_z"));
        SolvenorDataStorage.BlockPosition max = new SolvenorDataStorage.BlockPosition(rs.getInt("max_x"), rs.getInt("max_y"), rs.getInt("max_z"));
        float yaw = rs.getFloat("yaw");
        float pitch = rs.getFloat("pitch");
        return new SolvenorDataStorage.JailRegion(dimension, min, max, yaw, pitch);
    }

    /**
     * Like mapSnapshot but for prefixed columns such as jail_origin_x, and it also treats a blank
     * dimension as absent.
     */
    private static SolvenorDataStorage.LocationSnapshot buildSnapshotFromRow(ResultSet rs, String prefix) throws SQLException {
        String dimension = rs.getString(prefix + "_dimension");
        if (dimension == null || dimension.isBlank()) {
            return null;
        }
        double x = rs.getDouble(prefix + "_x");
        double y = rs.getDouble(prefix + "_y");
        double z = rs.getDouble(prefix + "_z");
        float yaw = rs.getFloat(prefix + "_yaw");
        float pitch = rs.getFloat(prefix + "_pitch");
        return new SolvenorDataStorage.LocationSnapshot(dimension, x, y, z, yaw, pitch);
    }

    /**
     * Deletes files in the directory that match glob, such as '*.json'; subfolders and other
     * extensions remain, and a missing directory is a no-op.
     */
    private static void clearDirectory(Path directory, String glob) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, glob)) {
            for (Path file : stream) {
                Files.deleteIfExists(file);
            }
        }
    }

    /**
     * Cuts at the last dot: 'a.b.json' gives 'a.b', and a name with no dot is returned whole.
     */
    private static String filenameWithoutExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(0, dot) : name;
    }

    /**
     * Trims surrounding whitespace, then returns null for blank or malformed text instead of
     * throwing, so callers can skip bad rows and file names.
     */
    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Trims and lower-cases with Locale.ROOT so the result doesn't depend on the server's default
     * locale; blank input gives null.
     */
    private static String normalizeKey(String key) {
        if (key == null) {
            return null;
        }
        String trimmed = key.trim();
        return trimmed.isEmpty() ? null : trimmed.toLowerCase(Locale.ROOT);
    }

    /**
     * Trims but keeps case; blank input gives null.
     */
    private static String normalizeNickname(String nickname) {
        if (nickname == null) {
            return null;
        }
        String trimmed = nickname.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Same trimming as normalizeNickname, used for last known names and addresses.
     */
    private static String sanitize(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Trims the stored address; blank input becomes null.
     */
    private static String sanitizeIp(String ip) {
        String value = sanitize(ip);
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * JDBC primitive getters return 0 for SQL NULL, so wasNull has to be checked right after the
     * read to tell a real 0 from NULL; the four getters below use the same pattern.
     */
    private static Long getNullableLong(ResultSet rs, String column) throws SQLException {
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    private static Double getNullableDouble(ResultSet rs, String column) throws SQLException {
        double value = rs.getDouble(column);
        return rs.wasNull() ? null : value;
    }

    private static Integer getNullableInteger(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    private static Float getNullableFloat(ResultSet rs, String column) throws SQLException {
        float value = rs.getFloat(column);
        return rs.wasNull() ? null : value;
    }

    private static Boolean getNullableBoolean(ResultSet rs, String column) throws SQLException {
        boolean value = rs.getBoolean(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * Blank strings are written as NULL as well as null ones.
     */
    private static void setNullableString(PreparedStatement statement, int index, String value) throws SQLException {
        if (value == null || value.isBlank()) {
            statement.setNull(index, Types.VARCHAR);
        } else {
            statement.setString(index, value);
        }
    }

    /**
     * Null is bound as a typed NULL because setLong can't take a missing value.
     */
    private static void setNullableLong(PreparedStatement statement, int index, Long value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.BIGINT);
        } else {
            statement.setLong(index, value);
        }
    }

    private static void setNullableInteger(PreparedStatement statement, int index, Integer value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.INTEGER);
        } else {
            statement.setInt(index, value);
        }
    }

    private static void setNullableDouble(PreparedStatement statement, int index, Double value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.DOUBLE);
        } else {
            statement.setDouble(index, value);
        }
    }

    private static void setNullableFloat(PreparedStatement statement, int index, Float value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.REAL);
        } else {
            statement.setFloat(index, value);
        }
    }

    /**
     * NULL is typed as BOOLEAN so the three states of operator and can_fly survive the round trip.
     */
    private static void setNullableBoolean(PreparedStatement statement, int index, Boolean value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.BOOLEAN);
        } else {
            statement.setBoolean(index, value);
        }
    }

    /**
     * Parses compressed NBT with no size limit, as unlimitedHeap sets. IOExceptions are logged and
     * turned into null, so callers skip the item or substitute an empty tag instead of aborting.
     */
    private static CompoundTag readCompressedTag(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try (ByteArrayInputStream stream = new ByteArrayInputStream(data)) {
            return NbtIo.readCompressed(stream, NbtAccounter.unlimitedHeap());
        } catch (IOException exception) {
            Constants.LOG.error("Failed to read compressed NBT payload", exception);
            return null;
        }
    }

    /**
     * Returns an empty array on null input or a write failure rather than throwing.
     */
    private static byte[] writeCompressedTag(CompoundTag tag) {
        if (tag == null) {
            return new byte[0];
        }
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            NbtIo.writeCompressed(tag, stream);
            return stream.toByteArray();
        } catch (IOException exception) {
            Constants.LOG.error("Failed to write compressed NBT payload", exception);
            return new byte[0];
        }
    }

    /**
     * JSON shape of a user file. The boxed types let absent fields come back as null, which
     * bindUser turns into NULL or false.
     */
    private record PersistedUserData(SolvenorDataStorage.JailRecord jail, Long muteExpiry, Map<String, Long> kitUsage,
                                     Boolean godMode, Boolean frozen, String nickname, String lastKnownName,
                                     Double lastHealth, Integer foodLevel, Float saturation, Boolean operator,
                                     Boolean canFly, Integer gameMode, String lastIp, Long lastLogin, Long lastSeen,
                                     Long playTime, String muteReason, Double balance) {
    }

    /**
     * JSON shape of a back file; a null recordedAt is omitted on export and stored as NULL on
     * import.
     */
    private record PersistedBackData(SolvenorDataStorage.LocationSnapshot location, Long recordedAt) {
    }

    /**
     * JSON shape of a death file; both the time and the cause may be absent.
     */
    private record PersistedDeathData(SolvenorDataStorage.LocationSnapshot location, Long deathTime, String cause) {
    }

    /**
     * Wraps the list so a mail file is an object with a mail array.
     */
    private record StoredMailData(List<StoredMail> mail) {
    }

    /**
     * The timestamp is a primitive, so it is written to the file even when it is 0.
     */
    private record StoredMail(String sender, long timestamp, String message) {
    }

    /**
     * Carries the Base64 text and the last known name from the query loop to the file loop.
     */
    private record EnderChestPayload(String encoded, String lastKnown) {
    }

    /**
     * The cooldown has already been defaulted to 0 when the column was NULL.
     */
    private record KitPayload(String encoded, long cooldown) {
    }

    /**
     * Gives spawn.json a single location field.
     */
    private record SpawnDataContainer(SolvenorDataStorage.LocationSnapshot location) {
    }
}
