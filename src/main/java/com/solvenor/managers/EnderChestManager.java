/*
 * Keeps one manager per MinecraftServer that caches ender chest data by player UUID. Data is
 * stored either as compressed NBT files under the world's solvenor/enderchests folder or as
 * Base64-encoded compressed NBT in a database table. Which of the two is used is decided once, at
 * construction, by whether the database context exists and reports itself available. The static
 * entry points find the manager and then read through the cache, loading a player on first access
 * and attaching a change listener that saves the object back. Players whose stored data failed to
 * read are recorded and skipped by every save, so a read error never replaces their stored chest
 * with an empty one.
 */
package com.solvenor.managers;

import com.solvenor.Constants;
import com.solvenor.data.EnderChestData;
import com.solvenor.storage.SolvenorDataStorage;
import com.solvenor.storage.database.DatabaseContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Keeps track of per-player ender chest state, stored either in files or in the database.
 */
public final class EnderChestManager {
    /**
     * Weak keys let a manager be dropped once its server is no longer strongly referenced
     * elsewhere.
     */
    private static final Map<MinecraftServer, EnderChestManager> INSTANCES = new WeakHashMap<>();

    private final MinecraftServer server;
    private final Path directory;
    /**
     * Entries are added but never removed, so the object handed out for a player stays the same
     * one for the manager's lifetime.
     */
    private final Map<UUID, EnderChestData> cache = new HashMap<>();
    /**
     * Filled when a read fails and never cleared; save checks it before writing anything.
     */
    private final Set<UUID> unreadable = new HashSet<>();
    /**
     * Fixed at construction, so a database that becomes available or unavailable later does not
     * switch the backend.
     */
    private final boolean useDatabase;
    private final DatabaseContext database;

    private EnderChestManager(MinecraftServer server) {
        this.server = server;
        Path root = server.getWorldPath(LevelResource.ROOT).resolve("solvenor");
        // Files end up as <world>/solvenor/enderchests/<uuid>.nbt, as built by filePath.
        this.directory = root.resolve("enderchests");
        SolvenorDataStorage storage = SolvenorDataStorage.get(server);
        this.database = storage.getDatabaseContext();
        this.useDatabase = database != null && database.isAvailable();
    }

    /**
     * Passes the scoreboard name so the cached last-known username is refreshed on every access by
     * an online player.
     */
    public static EnderChestData get(ServerPlayer player) {
        EnderChestManager manager = get(player.level().getServer());

        return manager.get(player.getUUID(), player.getScoreboardName());
    }

    /**
     * Case-insensitive; returns null for a blank name, for no match or after a lookup error.
     */
    public static EnderChestData getByName(MinecraftServer server, String username) {
        EnderChestManager manager = get(server);

        return manager.getByUsername(username);
    }

    public static void save(ServerPlayer player, EnderChestData data) {
        EnderChestManager manager = get(player.level().getServer());

        manager.save(player.getUUID(), data);
    }

    private static EnderChestManager get(MinecraftServer server) {
        // Builds the manager on the first request for a server and reuses it afterwards.
        return INSTANCES.computeIfAbsent(server, EnderChestManager::new);
    }

    private EnderChestData get(UUID playerId, String currentName) {
        // The first access loads through loadData, and later calls return the cached instance
        // without any I/O.
        EnderChestData data = cache.computeIfAbsent(playerId, this::loadData);

        if (currentName != null) {
            data.updateLastKnownUsername(currentName);
        }

        // Installed again on every access, so each change reported by the data triggers a full
        // save of this player's chest.
        data.setChangeListener(() -> save(playerId, data));

        return data;
    }

    private EnderChestData getByUsername(String username) {
        if (username == null || username.isBlank()) {
            return null;
        }

        // Locale.ROOT keeps case folding independent of the server's default locale, such as
        // Turkish dotted and dotless i.
        String normalised = username.toLowerCase(Locale.ROOT);

        // The cache is searched first so loaded players resolve without I/O; if two cached players
        // share a name, HashMap iteration order decides which one wins.
        for (Map.Entry<UUID, EnderChestData> entry : cache.entrySet()) {
            String cachedName = entry.getValue().getLastKnownUsername();

            if (cachedName != null && cachedName.toLowerCase(Locale.ROOT).equals(normalised)) {
                return entry.getValue();
            }
        }

        if (useDatabase) {
            return loadFromDatabaseByName(normalised);
        }

        // With no directory, nothing has been saved yet in file mode.
        if (!Files.exists(directory)) {
            return null;
        }

        // The stream is lazy and findFirst stops at the first match, so only the files read up to
        // that point are loaded and cached by loadFromFile.
        try (Stream<Path> files = Files.list(directory)) {
            return files
                .filter(Files::isRegularFile)
                .map(this::loadFromFile)
                .filter(Objects::nonNull)
                .filter(data -> {
                    String stored = data.getLastKnownUsername();
                    return stored != null && stored.toLowerCase(Locale.ROOT).equals(normalised);
                })
                .findFirst()
                .orElse(null);
        } catch (IOException exception) {
            // A listing failure looks the same to callers as no match.
            Constants.LOG.error("Failed to enumerate stored ender chests", exception);
            return null;
        }
    }

    private EnderChestData loadData(UUID playerId) {
        if (useDatabase) {
            return readDataFromDatabase(playerId);
        }
        return readDataFromFile(playerId);
    }

    private EnderChestData loadFromFile(Path path) {
        // Only files whose name without its extension parses as a UUID are considered; any other
        // file is skipped.
        UUID id = parseFileId(path.getFileName().toString());

        if (id == null) {
            return null;
        }

        // Returns the cached instance so that rereading the disk cannot replace unsaved in-memory
        // changes.
        EnderChestData existing = cache.get(id);
        if (existing != null) {
            return existing;
        }

        EnderChestData data = readDataFromFile(id);
        cache.put(id, data);

        return data;
    }

    /**
     * A missing file gives empty data, which is the normal case for a new player. A failed read
     * also gives empty data but flags the player as unreadable.
     */
    private EnderChestData readDataFromFile(UUID playerId) {
        EnderChestData data = new EnderChestData();
        Path file = filePath(playerId);

        if (Files.exists(file)) {
            try (InputStream input = Files.newInputStream(file, StandardOpenOption.READ)) {
                // unlimitedHeap places no size limit on the tag being read.
                CompoundTag tag = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());

                if (tag != null) {
                    data.load(tag, server.registryAccess());
                }
            } catch (IOException exception) {
                Constants.LOG.error("Failed to read ender chest data for {}", playerId, exception);
                unreadable.add(playerId);
            }
        }

        data.setChangeListener(() -> save(playerId, data));

        return data;
    }

    private EnderChestData readDataFromDatabase(UUID playerId) {
        EnderChestData data = new EnderChestData();

        // A null id returns empty data with no listener and no query.
        if (playerId == null) {
            return data;
        }

        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT last_known_name, nbt_payload FROM solvenor_ender_chests WHERE player_uuid=?")) {
            statement.setString(1, playerId.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                // With no row, the data is returned before the listener below is set; get installs
                // one anyway.
                if (!resultSet.next()) {
                    return data;
                }

                // Expected to be Base64 of compressed NBT, the format encodePayload writes.
                String encoded = resultSet.getString("nbt_payload");
                if (encoded != null && !encoded.isBlank()) {
                    byte[] payload = Base64.getDecoder().decode(encoded);
                    try (ByteArrayInputStream input = new ByteArrayInputStream(payload)) {
                        CompoundTag tag = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());

                        if (tag != null) {
                            data.load(tag, server.registryAccess());
                        }
                    }
                }

                String lastKnown = resultSet.getString("last_known_name");
                // Blank or null names are ignored, leaving whatever data.load set.
                if (lastKnown != null && !lastKnown.isBlank()) {
                    data.updateLastKnownUsername(lastKnown);
                }
            }
        } catch (IOException | SQLException exception) {
            // Either failure leaves the data empty or partly loaded and blocks all future saves
            // for this player.
            Constants.LOG.error("Failed to read ender chest data for {}", playerId, exception);
            unreadable.add(playerId);
        }

        data.setChangeListener(() -> save(playerId, data));

        return data;
    }

    private void save(UUID playerId, EnderChestData data) {
        // Unreadable players are never written, in either mode.
        if (unreadable.contains(playerId)) {
            return;
        }
        if (useDatabase) {
            saveToDatabase(playerId, data);
        } else {
            saveToFile(playerId, data);
        }
    }

    private void saveToFile(UUID playerId, EnderChestData data) {
        Path file = filePath(playerId);

        try {
            // Creates the folder on first save, and the whole file is rewritten each time.
            Files.createDirectories(directory);

            CompoundTag tag = data.save(server.registryAccess());
            try (OutputStream output = Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                NbtIo.writeCompressed(tag, output);
            }
        } catch (IOException exception) {
            Constants.LOG.error("Failed to write ender chest data for {}", playerId, exception);
        }
    }

    /**
     * Upsert: tries an UPDATE and only INSERTs when no row matched, with both inside one
     * transaction.
     */
    private void saveToDatabase(UUID playerId, EnderChestData data) {
        if (playerId == null) {
            return;
        }

        String encoded = encodePayload(data);
        String lastKnown = data.getLastKnownUsername();

        try (Connection connection = database.getConnection()) {
            // Turning auto-commit off makes the update and insert commit or roll back together.
            connection.setAutoCommit(false);

            try (PreparedStatement update = connection.prepareStatement("UPDATE solvenor_ender_chests SET last_known_name=?, nbt_payload=? WHERE player_uuid=?")) {
                setNullableString(update, 1, lastKnown);
                setNullableString(update, 2, encoded);
                update.setString(3, playerId.toString());

                int updated = update.executeUpdate();
                // Zero updated rows means this player has no row yet.
                if (updated == 0) {
                    try (PreparedStatement insert = connection.prepareStatement("INSERT INTO solvenor_ender_chests (player_uuid, last_known_name, nbt_payload) VALUES (?,?,?)")) {
                        insert.setString(1, playerId.toString());
                        setNullableString(insert, 2, lastKnown);
                        setNullableString(insert, 3, encoded);
                        insert.executeUpdate();
                    }
                }

                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                // Rethrown after the rollback so the outer catch logs it; finally restores
                // auto-commit before the connection closes.
                throw exception;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to persist ender chest data for {}", playerId, exception);
        }
    }

    private String encodePayload(EnderChestData data) {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            CompoundTag tag = data.save(server.registryAccess());
            NbtIo.writeCompressed(tag, output);
            byte[] payload = output.toByteArray();

            // An empty byte array is stored as null rather than an empty string.
            return payload.length == 0 ? null : Base64.getEncoder().encodeToString(payload);
        } catch (IOException exception) {
            Constants.LOG.error("Failed to encode ender chest payload", exception);
            return null;
        }
    }

    /**
     * Null and blank values both become SQL NULL, so a blank name reads back as absent.
     */
    private void setNullableString(PreparedStatement statement, int index, String value) throws SQLException {
        if (value == null || value.isBlank()) {
            statement.setNull(index, Types.VARCHAR);
        } else {
            statement.setString(index, value);
        }
    }

    /**
     * Expects an already lower-cased name, compared against LOWER(last_known_name).
     */
    private EnderChestData loadFromDatabaseByName(String normalized) {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT player_uuid FROM solvenor_ender_chests WHERE LOWER(last_known_name)=?")) {
            statement.setString(1, normalized);
            // Only one row is read; if several rows share the name, the database decides which one
            // comes back.
            statement.setMaxRows(1);

            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return null;
                }

                String id = resultSet.getString("player_uuid");
                if (id == null) {
                    return null;
                }

                try {
                    UUID playerId = UUID.fromString(id);
                    // Runs a second query by UUID while this connection is still open. The result
                    // is cached so a later get by UUID returns this same object.
                    EnderChestData loaded = readDataFromDatabase(playerId);
                    cache.put(playerId, loaded);
                    return loaded;
                } catch (IllegalArgumentException exception) {
                    // A stored id that is not a valid UUID is treated as no match.
                    return null;
                }
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to lookup ender chest by name", exception);
            return null;
        }
    }

    private Path filePath(UUID playerId) {
        return directory.resolve(playerId.toString() + ".nbt");
    }

    private static UUID parseFileId(String name) {
        // Strips only the last extension: "x.nbt" gives "x", and a name with no dot is parsed
        // whole.
        int dot = name.lastIndexOf('.');
        String idPart = dot >= 0 ? name.substring(0, dot) : name;

        try {
            return UUID.fromString(idPart);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
