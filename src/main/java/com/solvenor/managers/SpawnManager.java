/*
 * Holds the server spawn point as a SpawnData in memory and stores it either in spawn.json under
 * the given directory or in row id 1 of solvenor_spawn_points. The database is used only when the
 * supplied context is available during construction. The constructor picks the backend once and
 * loads right away, and setSpawn updates memory before saving. File loading accepts both the
 * current object with a location key and an older bare location snapshot, and rewrites a migrated
 * file in the current shape. Read failures leave an empty spawn, and write failures leave memory
 * unchanged; both are logged instead of thrown.
 */
package com.solvenor.managers;

import com.solvenor.Constants;
import com.solvenor.data.SpawnData;
import com.solvenor.storage.SolvenorDataStorage;
import com.solvenor.storage.database.DatabaseContext;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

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
import java.util.Objects;
import java.util.Optional;

public final class SpawnManager {
    private final Path directory;
    private final Path file;
    /**
     * The injected Gson both parses and writes spawn.json, so its configuration decides the file's
     * formatting and field handling.
     */
    private final Gson gson;
    /**
     * Fixed at construction; later changes in database availability do not switch the backend.
     */
    private final boolean useDatabase;
    private final DatabaseContext database;
    /**
     * Not final because load replaces the whole object; it is never null after construction.
     */
    private SpawnData spawnData = new SpawnData();

    public SpawnManager(Path directory, Gson gson) {
        this(directory, gson, null);
    }

    public SpawnManager(Path directory, Gson gson, DatabaseContext database) {
        this.directory = Objects.requireNonNull(directory, "directory");
        this.file = directory.resolve("spawn.json");
        this.gson = Objects.requireNonNull(gson, "gson");
        this.database = database;
        this.useDatabase = database != null && database.isAvailable();
        load();
    }

    public Optional<SolvenorDataStorage.TeleportTarget> getSpawn() {
        // Empty when no location is stored or when toTeleportTarget yields no target for the
        // stored snapshot.
        return spawnData.getLocation().flatMap(SolvenorDataStorage.LocationSnapshot::toTeleportTarget);
    }

    public void setSpawn(SolvenorDataStorage.LocationSnapshot snapshot) {
        spawnData.setLocation(snapshot);
        // Each change is written at once, which is why file mode has no work for flush.
        save();
    }

    private void load() {
        if (useDatabase) {
            loadFromDatabase();
            return;
        }
        if (!Files.exists(file)) {
            // A missing file means no spawn is set.
            spawnData = new SpawnData();
            return;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            LoadedSpawnData loaded = deserializeSpawnData(JsonParser.parseReader(reader));
            spawnData = loaded.data();
            // A migrated legacy file is rewritten right away, so later loads take the
            // current-format path.
            if (loaded.migrated()) {
                save();
            }
        } catch (IOException | JsonParseException exception) {
            Constants.LOG.error("Failed to read spawn data", exception);
            // Any read or parse error resets to an empty spawn instead of keeping partial data.
            spawnData = new SpawnData();
        }
    }

    private LoadedSpawnData deserializeSpawnData(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return new LoadedSpawnData(new SpawnData(), false);
        }
        if (!element.isJsonObject()) {
            Constants.LOG.warn("Unexpected spawn data format: {}", element);
            return new LoadedSpawnData(new SpawnData(), false);
        }
        JsonObject object = element.getAsJsonObject();
        // A location key marks the current container format, which Gson maps directly onto
        // SpawnData.
        if (object.has("location")) {
            SpawnData loaded = gson.fromJson(object, SpawnData.class);
            return new LoadedSpawnData(loaded != null ? loaded : new SpawnData(), false);
        }
        // Older files stored the location snapshot directly, without the container
        SolvenorDataStorage.LocationSnapshot snapshot = gson.fromJson(object, SolvenorDataStorage.LocationSnapshot.class);
        // A null snapshot yields an empty spawn and does not count as a migration.
        if (snapshot == null) {
            return new LoadedSpawnData(new SpawnData(), false);
        }
        SpawnData migrated = new SpawnData();
        migrated.setLocation(snapshot);
        Constants.LOG.info("Migrated legacy spawn data schema to SpawnData container");
        // The true flag tells load to save the data in the new shape.
        return new LoadedSpawnData(migrated, true);
    }

    private record LoadedSpawnData(SpawnData data, boolean migrated) {
        private LoadedSpawnData {
            // A null data value is replaced with an empty SpawnData, so data() never returns null.
            data = Objects.requireNonNullElse(data, new SpawnData());
        }
    }

    private void save() {
        if (useDatabase) {
            saveToDatabase();
            return;
        }
        try {
            // An empty spawn deletes the file instead of writing it.
            if (spawnData.isEmpty()) {
                Files.deleteIfExists(file);
                return;
            }
            Files.createDirectories(directory);
            // Truncation makes a shorter document fully replace the previous contents.
            try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                gson.toJson(spawnData, writer);
            }
        } catch (IOException exception) {
            Constants.LOG.error("Failed to write spawn data", exception);
        }
    }

    public void flush() {
        // Writes here only in database mode and only when a location is set.
        if (useDatabase && !spawnData.isEmpty()) {
            saveToDatabase();
        }
    }

    private void loadFromDatabase() {
        // Reset first, so a failed query or a missing row leaves no spawn rather than a stale one.
        spawnData = new SpawnData();
        String sql = "SELECT dimension, x, y, z, yaw, pitch FROM solvenor_spawn_points WHERE id=1";
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
            if (resultSet.next()) {
                SolvenorDataStorage.LocationSnapshot snapshot = mapSnapshot(resultSet);
                // A row with a NULL dimension is ignored, and the spawn stays empty.
                if (snapshot != null) {
                    spawnData.setLocation(snapshot);
                }
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to load spawn from database", exception);
        }
    }

    private void saveToDatabase() {
        String delete = "DELETE FROM solvenor_spawn_points WHERE id=1";
        String update = "UPDATE solvenor_spawn_points SET dimension=?, x=?, y=?, z=?, yaw=?, pitch=? WHERE id=1";
        String insert = "INSERT INTO solvenor_spawn_points (id, dimension, x, y, z, yaw, pitch) VALUES (1,?,?,?,?,?,?)";
        try (Connection connection = database.getConnection()) {
            // Auto-commit is turned off so that the delete, or the update plus the possible
            // insert, commit or roll back as one unit.
            connection.setAutoCommit(false);
            try {
                Optional<SolvenorDataStorage.LocationSnapshot> location = spawnData.getLocation();
                if (location.isEmpty()) {
                    try (PreparedStatement statement = connection.prepareStatement(delete)) {
                        statement.executeUpdate();
                    }
                } else {
                    SolvenorDataStorage.LocationSnapshot snapshot = location.get();
                    // Update the single row, inserting it when it does not exist yet
                    boolean updated;
                    try (PreparedStatement statement = connection.prepareStatement(update)) {
                        bindSnapshot(statement, snapshot);
                        // Zero affected rows means row 1 does not exist yet, as on the first save
                        // into an empty table, so the insert below creates it.
                        updated = statement.executeUpdate() > 0;
                    }
                    if (!updated) {
                        try (PreparedStatement statement = connection.prepareStatement(insert)) {
                            bindSnapshot(statement, snapshot);
                            statement.executeUpdate();
                        }
                    }
                }
                connection.commit();
            } catch (SQLException ex) {
                // Undo the partial changes and rethrow so the outer catch logs the failure.
                connection.rollback();
                throw ex;
            } finally {
                // Auto-commit is restored after either a commit or a rollback, before the
                // connection is closed.
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to persist spawn data", exception);
        }
    }

    private SolvenorDataStorage.LocationSnapshot mapSnapshot(ResultSet resultSet) throws SQLException {
        String dimension = resultSet.getString("dimension");
        if (dimension == null) {
            return null;
        }
        double x = resultSet.getDouble("x");
        double y = resultSet.getDouble("y");
        double z = resultSet.getDouble("z");
        float yaw = resultSet.getFloat("yaw");
        float pitch = resultSet.getFloat("pitch");
        return new SolvenorDataStorage.LocationSnapshot(dimension, x, y, z, yaw, pitch);
    }

    private void bindSnapshot(PreparedStatement statement, SolvenorDataStorage.LocationSnapshot snapshot) throws SQLException {
        // The update and the insert both start their placeholders at dimension, because the insert
        // writes id as the literal 1, so offset 1 fits both statements.
        bindSnapshot(statement, 1, snapshot);
    }

    /**
     * Fills six placeholders from offset. With offset 1, dimension goes to 1, x, y and z to 2 to
     * 4, yaw to 5 and pitch to 6.
     */
    private void bindSnapshot(PreparedStatement statement, int offset, SolvenorDataStorage.LocationSnapshot snapshot) throws SQLException {
        statement.setString(offset, snapshot.dimension());
        statement.setDouble(offset + 1, snapshot.x());
        statement.setDouble(offset + 2, snapshot.y());
        statement.setDouble(offset + 3, snapshot.z());
        statement.setFloat(offset + 4, snapshot.yaw());
        statement.setFloat(offset + 5, snapshot.pitch());
    }
}
