/*
 * Stores each player's most recent death: its location, cause and time. It is kept either as a
 * pretty-printed JSON file per player in the given directory, or as one row per player in
 * solvenor_death_data. The mode is chosen once in the constructor, from the config and from
 * whether a non-null, available database context was supplied. recordDeath overwrites the previous
 * record, while get and getTeleportTarget only read, so the record remains until it is replaced.
 * File mode caches records in memory and writes each change through at once, which leaves flush
 * with no work.
 */
package com.solvenor.managers;

import com.solvenor.Constants;
import com.solvenor.config.ModConfig;
import com.solvenor.data.DeathData;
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

public final class DeathDataManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path directory;
    /**
     * Filled lazily from disk by load; save drops an entry once its location is empty.
     */
    private final Map<UUID, DeathData> cache = new HashMap<>();
    private final boolean useDatabase;
    private final DatabaseContext database;

    public DeathDataManager(Path directory) {
        this(directory, null);
    }

    public DeathDataManager(Path directory, DatabaseContext database) {
        this.directory = directory;
        this.database = database;
        boolean databaseEnabled = ModConfig.get().storage().useDatabase();
        // For example, the config enabled with a null context gives file mode, and so does a
        // context whose isAvailable() returns false.
        this.useDatabase = databaseEnabled && database != null && database.isAvailable();
    }

    /**
     * The caller supplies the timestamp, and cause may be null.
     */
    public void recordDeath(UUID player, LocationSnapshot snapshot, String cause, long timestamp) {
        if (player == null || snapshot == null) {
            // A missing player or location is ignored without error.
            return;
        }

        if (useDatabase) {
            recordDeathDatabase(player, snapshot, cause, timestamp);
            return;
        }

        // Read-modify-write on the cached record, which is then written straight to its file.
        DeathData data = load(player);
        data.record(snapshot, timestamp, cause);
        save(player, data);
    }

    public Optional<DeathData> get(UUID player) {
        if (player == null) {
            return Optional.empty();
        }

        if (useDatabase) {
            // Each database read builds a new DeathData from the row, because nothing is cached in
            // this mode.
            return loadFromDatabase(player);
        }

        DeathData data = load(player);
        // A record without a location counts as no death, as for a player who has no file.
        if (data.location().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(data);
    }

    public Optional<TeleportTarget> getTeleportTarget(UUID player) {
        // Empty if there is no record, no location, or the snapshot cannot be turned into a
        // teleport target.
        return get(player)
                .flatMap(DeathData::location)
                .flatMap(LocationSnapshot::toTeleportTarget);
    }

    private DeathData load(UUID player) {
        if (useDatabase) {
            return new DeathData();
        }
        // The file is read at most once per player while the entry is cached, and callers share
        // and mutate the same object.
        return cache.computeIfAbsent(player, this::readData);
    }

    /**
     * Always returns a record: an absent, unreadable or malformed file gives an empty one, and any
     * errors are logged.
     */
    private DeathData readData(UUID player) {
        Path file = filePath(player);
        DeathData data = new DeathData();
        if (!Files.exists(file)) {
            return data;
        }

        try (Reader reader = Files.newBufferedReader(file)) {
            PersistedDeathData persisted = GSON.fromJson(reader, PersistedDeathData.class);
            if (persisted != null && persisted.location() != null) {
                // A missing deathTime is replaced by the time of reading, so the location is still
                // kept.
                long timestamp = persisted.deathTime() == null ? System.currentTimeMillis() : persisted.deathTime();
                data.record(persisted.location(), timestamp, persisted.cause());
            }
        } catch (IOException | JsonParseException exception) {
            Constants.LOG.error("Failed to read death data for {}", player, exception);
        }
        return data;
    }

    private void save(UUID player, DeathData data) {
        if (useDatabase) {
            return;
        }
        Path file = filePath(player);
        try {
            // An empty record is stored as no file at all.
            if (data.location().isEmpty()) {
                cache.remove(player);
                Files.deleteIfExists(file);
                return;
            }

            Files.createDirectories(directory);
            PersistedDeathData persisted = new PersistedDeathData(
                    data.location().orElse(null),
                    data.deathTime().orElse(null),
                    data.cause().orElse(null));

            // TRUNCATE_EXISTING discards the old content, so a shorter body leaves no stale tail.
            try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                GSON.toJson(persisted, writer);
            }
        } catch (IOException exception) {
            Constants.LOG.error("Failed to write death data for {}", player, exception);
        }
    }

    private Path filePath(UUID player) {
        // One file per player, named by the UUID string plus .json.
        return directory.resolve(player.toString() + ".json");
    }

    /**
     * deathTime is a boxed Long, so an absent JSON field reads as null rather than 0.
     */
    private record PersistedDeathData(LocationSnapshot location, Long deathTime, String cause) { }

    private void recordDeathDatabase(UUID player, LocationSnapshot snapshot, String cause, long timestamp) {
        try (Connection connection = database.getConnection()) {
            // The update and the possible insert run in one transaction and are committed
            // together.
            connection.setAutoCommit(false);
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE solvenor_death_data SET dimension=?, x=?, y=?, z=?, yaw=?, pitch=?, cause=?, death_time=? WHERE player_uuid=?")) {
                bindSnapshot(update, snapshot);
                // A null cause is bound explicitly as SQL NULL with the VARCHAR type.
                if (cause == null) {
                    update.setNull(7, java.sql.Types.VARCHAR);
                } else {
                    update.setString(7, cause);
                }
                update.setLong(8, timestamp);
                update.setString(9, player.toString());
                // Zero updated rows means no row exists yet, so the same values are inserted
                // instead.
                int updated = update.executeUpdate();
                if (updated == 0) {
                    try (PreparedStatement insert = connection.prepareStatement(
                            "INSERT INTO solvenor_death_data (dimension, x, y, z, yaw, pitch, cause, death_time, player_uuid) VALUES (?,?,?,?,?,?,?,?,?)")) {
                        bindSnapshot(insert, snapshot);
                        if (cause == null) {
                            insert.setNull(7, java.sql.Types.VARCHAR);
                        } else {
                            insert.setString(7, cause);
                        }
                        insert.setLong(8, timestamp);
                        insert.setString(9, player.toString());
                        insert.executeUpdate();
                    }
                }
                connection.commit();
            } catch (SQLException exception) {
                // Rolls back, then rethrows to the outer catch, which only logs; the caller is not
                // told.
                connection.rollback();
                throw exception;
            } finally {
                // Auto-commit is restored before the connection closes, on both success and
                // failure.
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to record death data for {}", player, exception);
        }
    }

    private Optional<DeathData> loadFromDatabase(UUID player) {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT dimension, x, y, z, yaw, pitch, cause, death_time FROM solvenor_death_data WHERE player_uuid=?")) {
            statement.setString(1, player.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                LocationSnapshot snapshot = mapSnapshot(resultSet);
                // getLong returns 0 for SQL NULL, so wasNull is checked to tell a stored 0 from a
                // missing time.
                Long time = resultSet.getLong("death_time");
                if (resultSet.wasNull()) {
                    time = null;
                }
                String cause = resultSet.getString("cause");
                DeathData data = new DeathData();
                // A missing time becomes the current time, matching how the file path handles it.
                data.record(snapshot, time == null ? System.currentTimeMillis() : time, cause);
                return Optional.of(data);
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to read death data for {}", player, exception);
            // SQL errors are logged and reported as having no record.
            return Optional.empty();
        }
    }

    /**
     * Binds only parameters 1 to 6; callers then bind cause at 7, death_time at 8 and player_uuid
     * at 9.
     */
    private void bindSnapshot(PreparedStatement statement, LocationSnapshot snapshot) throws SQLException {
        statement.setString(1, snapshot.dimension());
        statement.setDouble(2, snapshot.x());
        statement.setDouble(3, snapshot.y());
        statement.setDouble(4, snapshot.z());
        statement.setFloat(5, snapshot.yaw());
        statement.setFloat(6, snapshot.pitch());
    }

    /**
     * Reads columns by name, so the order of the SELECT list does not matter here.
     */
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
        // write-through cache
    }
}
