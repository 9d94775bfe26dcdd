/*
 * Keeps one "back" location per player. It is stored either as a pretty-printed JSON file per
 * player under the given directory, or as one row per player in the solvenor_back_data table. The
 * storage mode is fixed at construction. The database is used only when the config enables it and
 * the supplied context is non-null and reports itself available. rememberBack overwrites the
 * stored location, and consumeBack returns it once and then clears it. In file mode an in-memory
 * cache sits in front of the files and every change is written through at once, so flush has
 * nothing to do.
 */
package com.solvenor.managers;

import com.solvenor.Constants;
import com.solvenor.config.ModConfig;
import com.solvenor.data.BackData;
import com.solvenor.storage.SolvenorDataStorage.LocationSnapshot;
import com.solvenor.storage.SolvenorDataStorage.TeleportTarget;
import com.solvenor.storage.database.DatabaseContext;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class BackDataManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Folder that holds the per-player JSON files; save creates it on the first write if it is
     * absent.
     */
    private final Path directory;
    /**
     * Filled lazily by load from the player's file; save removes an entry once its location is
     * empty.
     */
    private final Map<UUID, BackData> cache = new HashMap<>();
    /**
     * Decided once in the constructor, so changing the config later does not switch an existing
     * instance.
     */
    private final boolean useDatabase;
    private final DatabaseContext database;

    public BackDataManager(Path directory) {
        // Without a database context this instance always runs in file mode, whatever the config
        // says.
        this(directory, null);
    }

    public BackDataManager(Path directory, DatabaseContext database) {
        this.directory = directory;
        this.database = database;
        boolean databaseEnabled = ModConfig.get().storage().useDatabase();
        // All three conditions must hold; for example, the config enabled with isAvailable()
        // returning false falls back to JSON files.
        this.useDatabase = databaseEnabled && database != null && database.isAvailable();
    }

    public void rememberBack(UUID player, LocationSnapshot snapshot) {
        if (player == null || snapshot == null) {
            // Null input is ignored silently rather than rejected with an exception.
            return;
        }

        if (useDatabase) {
            // The database branch bypasses the cache entirely, so each call goes straight to the
            // table.
            rememberBackDatabase(player, snapshot);
            return;
        }

        // Read-modify-write: load returns the cached record (reading the file on first use),
        // update stamps it with the current time, and save writes it straight back.
        BackData data = load(player);
        data.update(snapshot, System.currentTimeMillis());
        save(player, data);
    }

    public Optional<TeleportTarget> consumeBack(UUID player) {
        if (player == null) {
            return Optional.empty();
        }

        if (useDatabase) {
            return consumeBackDatabase(player);
        }

        BackData data = load(player);
        // The target is captured before clear() is called, so the result reflects the stored state
        // before consuming.
        Optional<TeleportTarget> result = data.location().flatMap(LocationSnapshot::toTeleportTarget);
        // The file is touched only when clear() returns true; save then deletes the file and the
        // cache entry if the location is now empty.
        if (data.clear()) {
            save(player, data);
        }
        return result;
    }

    private BackData load(UUID player) {
        if (useDatabase) {
            return new BackData();
        }
        // computeIfAbsent reads the file at most once per player while the entry stays cached, and
        // later calls get the same mutable object.
        return cache.computeIfAbsent(player, this::readData);
    }

    /**
     * Never returns null: a missing, unreadable or malformed file yields an empty record, and read
     * or parse errors are logged rather than thrown.
     */
    private BackData readData(UUID player) {
        Path file = filePath(player);
        BackData data = new BackData();
        if (!Files.exists(file)) {
            return data;
        }

        try (Reader reader = Files.newBufferedReader(file)) {
            PersistedBackData persisted = GSON.fromJson(reader, PersistedBackData.class);
            if (persisted != null && persisted.location() != null) {
                // A file without recordedAt gets the time of reading, so its location is kept
                // rather than discarded.
                long timestamp = persisted.recordedAt() == null ? System.currentTimeMillis() : persisted.recordedAt();
                data.update(persisted.location(), timestamp);
            }
        } catch (IOException | JsonParseException exception) {
            Constants.LOG.error("Failed to read back data for {}", player, exception);
        }
        return data;
    }

    private void save(UUID player, BackData data) {
        if (useDatabase) {
            return;
        }
        Path file = filePath(player);
        try {
            // An empty record is stored as the absence of a file, not as a file with null fields.
            if (data.location().isEmpty()) {
                cache.remove(player);
                Files.deleteIfExists(file);
                return;
            }

            Files.createDirectories(directory);
            PersistedBackData persisted = new PersistedBackData(
                    data.location().orElse(null),
                    data.recordedAt().orElse(null));

            // TRUNCATE_EXISTING ensures that a shorter JSON body leaves no trailing bytes from the
            // previous content.
            try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                GSON.toJson(persisted, writer);
            }
        } catch (IOException exception) {
            Constants.LOG.error("Failed to write back data for {}", player, exception);
        }
    }

    private Path filePath(UUID player) {
        // For example, player 123e4567-e89b-12d3-a456-426614174000 maps to
        // 123e4567-e89b-12d3-a456-426614174000.json inside directory.
        return directory.resolve(player.toString() + ".json");
    }

    /**
     * On-disk JSON shape; recordedAt is a boxed Long, so a missing field parses as null instead of
     * 0.
     */
    private record PersistedBackData(LocationSnapshot location, Long recordedAt) { }

    private void rememberBackDatabase(UUID player, LocationSnapshot snapshot) {
        try (Connection connection = database.getConnection()) {
            // Auto-commit is turned off so the update and the fallback insert commit together as
            // one unit.
            connection.setAutoCommit(false);
            long timestamp = System.currentTimeMillis();
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE solvenor_back_data SET dimension=?, x=?, y=?, z=?, yaw=?, pitch=?, recorded_at=? WHERE player_uuid=?")) {
                bindLocation(update, snapshot, timestamp);
                update.setString(8, player.toString());
                // Update-then-insert upsert: zero affected rows means the player has no row yet,
                // so one is inserted with the same bound values.
                int updated = update.executeUpdate();
                if (updated == 0) {
                    try (PreparedStatement insert = connection.prepareStatement(
                            "INSERT INTO solvenor_back_data (dimension, x, y, z, yaw, pitch, recorded_at, player_uuid) VALUES (?,?,?,?,?,?,?,?)")) {
                        bindLocation(insert, snapshot, timestamp);
                        insert.setString(8, player.toString());
                        insert.executeUpdate();
                    }
                }
                connection.commit();
            } catch (SQLException exception) {
                // Undoes any partial work, then rethrows so the outer catch logs it; the caller
                // never sees the exception.
                connection.rollback();
                throw exception;
            } finally {
                // Restores auto-commit before the connection closes, whether the transaction
                // succeeded or failed.
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to persist back data for {}", player, exception);
        }
    }

    /**
     * Reads the row and deletes it only if one was found; an SQL failure is logged and treated as
     * having no stored location.
     */
    private Optional<TeleportTarget> consumeBackDatabase(UUID player) {
        LocationSnapshot snapshot = null;
        try (Connection connection = database.getConnection()) {
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT dimension, x, y, z, yaw, pitch FROM solvenor_back_data WHERE player_uuid=?")) {
                select.setString(1, player.toString());
                try (ResultSet resultSet = select.executeQuery()) {
                    if (resultSet.next()) {
                        snapshot = mapSnapshot(resultSet);
                    }
                }
            }

            if (snapshot != null) {
                try (PreparedStatement delete = connection.prepareStatement(
                        "DELETE FROM solvenor_back_data WHERE player_uuid=?")) {
                    delete.setString(1, player.toString());
                    delete.executeUpdate();
                }
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to consume back data for {}", player, exception);
        }

        if (snapshot == null) {
            return Optional.empty();
        }
        return snapshot.toTeleportTarget();
    }

    /**
     * Fills parameters 1 to 7 in the column order that the UPDATE and INSERT statements share; the
     * caller binds player_uuid at index 8.
     */
    private void bindLocation(PreparedStatement statement, LocationSnapshot snapshot, long timestamp) throws SQLException {
        statement.setString(1, snapshot.dimension());
        statement.setDouble(2, snapshot.x());
        statement.setDouble(3, snapshot.y());
        statement.setDouble(4, snapshot.z());
        statement.setFloat(5, snapshot.yaw());
        statement.setFloat(6, snapshot.pitch());
        statement.setLong(7, timestamp);
    }

    private LocationSnapshot mapSnapshot(ResultSet resultSet) throws SQLException {
        String dimension = resultSet.getString("dimension");
        double x = resultSet.getDouble("x");
        double y = resultSet.getDouble("y");
        double z = resultSet.getDouble("z");
        float yaw = resultSet.getFloat("yaw");
        float pitch = resultSet.getFloat("pitch");
        return new LocationSnapshot(dimension, x, y, z, yaw, pitch);
    }

    public void flush() {
        // No-op for write-through cache.
    }
}
