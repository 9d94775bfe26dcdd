/*
 * Stores named home locations per player, either as one pretty-printed JSON file per player
 * mapping home names to location snapshots, or as one database row per home. The backend is fixed
 * at construction and each public method branches on it. File mode loads a cached HomeData,
 * changes it and rewrites the whole file, while database mode runs statements directly for each
 * call and keeps no cache. In database mode home names are lower-cased before they are stored or
 * queried, so lookups ignore case there; file mode hands names to HomeData as given. Failed reads
 * are logged and treated as no homes.
 */
package com.solvenor.managers;

import com.solvenor.Constants;
import com.solvenor.data.HomeData;
import com.solvenor.storage.SolvenorDataStorage.LocationSnapshot;
import com.solvenor.storage.SolvenorDataStorage.TeleportTarget;
import com.solvenor.storage.database.DatabaseContext;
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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class HomeDataManager {
    /**
     * Pretty printing writes each player's file as indented, multi-line JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * TypeToken keeps the generic map type so Gson builds LocationSnapshot values rather than
     * generic maps.
     */
    private static final Type LOCATION_MAP_TYPE = new TypeToken<Map<String, LocationSnapshot>>() { }.getType();

    private final Path directory;
    /**
     * Only used in file mode; an entry is dropped when a player's homes become empty.
     */
    private final Map<UUID, HomeData> cache = new HashMap<>();
    private final boolean useDatabase;
    private final DatabaseContext database;

    /**
     * Without a database context the manager always uses files.
     */
    public HomeDataManager(Path directory) {
        this(directory, null);
    }

    public HomeDataManager(Path directory, DatabaseContext database) {
        this.directory = directory;
        this.database = database;
        this.useDatabase = database != null && database.isAvailable();
    }

    /**
     * Database mode silently ignores null arguments, while file mode does not check them. Both
     * modes record the owner's location as a snapshot.
     */
    public void setHome(UUID player, String name, ServerPlayer owner) {
        if (useDatabase) {
            if (player == null || name == null || owner == null) {
                return;
            }

            setHomeDatabase(player, name, LocationSnapshot.from(owner));
            return;
        }

        HomeData homes = load(player);

        homes.set(name, LocationSnapshot.from(owner));
        save(player, homes);
    }

    /**
     * Both modes convert through toTeleportTarget, so a stored home that cannot be converted also
     * yields an empty result.
     */
    public Optional<TeleportTarget> getHome(UUID player, String name) {
        if (useDatabase) {
            return getHomeDatabase(player, name).flatMap(LocationSnapshot::toTeleportTarget);
        }

        HomeData homes = load(player);
        return homes.get(name).flatMap(LocationSnapshot::toTeleportTarget);
    }

    /**
     * Returns true only when a home was actually removed, and file mode rewrites the file only in
     * that case.
     */
    public boolean deleteHome(UUID player, String name) {
        if (useDatabase) {
            return deleteHomeDatabase(player, name);
        }

        HomeData homes = load(player);
        if (!homes.remove(name)) {
            return false;
        }

        save(player, homes);
        return true;
    }

    /**
     * Database mode returns names sorted ignoring case, while file mode returns whatever
     * HomeData.names gives.
     */
    public Collection<String> getHomeNames(UUID player) {
        if (useDatabase) {
            return getHomeNamesDatabase(player);
        }

        HomeData homes = load(player);
        return homes.names();
    }

    private HomeData load(UUID player) {
        if (useDatabase) {
            return readHomesFromDatabase(player);
        }

        // The first file read per player is cached, including the empty result for a missing or
        // unreadable file.
        return cache.computeIfAbsent(player, this::readHomes);
    }

    private HomeData readHomes(UUID player) {
        Path file = filePath(player);
        if (!Files.exists(file)) {
            return new HomeData();
        }

        try (Reader reader = Files.newBufferedReader(file)) {
            Map<String, LocationSnapshot> loaded = GSON.fromJson(reader, LOCATION_MAP_TYPE);
            return new HomeData(loaded);
        } catch (IOException | JsonParseException exception) {
            Constants.LOG.error("Failed to read homes for {}", player, exception);
            return new HomeData();
        }
    }

    private void save(UUID player, HomeData homes) {
        if (useDatabase) {
            // Database rows are written directly by the *Database methods, so there is nothing to
            // save here.
            return;
        }

        Path file = filePath(player);

        try {
            // An empty set deletes the file and the cache entry, so a missing file always means no
            // homes.
            if (homes.isEmpty()) {
                cache.remove(player);
                Files.deleteIfExists(file);
                return;
            }

            Files.createDirectories(directory);
            // CREATE with TRUNCATE_EXISTING replaces the previous file contents entirely.
            try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                GSON.toJson(homes.asMap(), LOCATION_MAP_TYPE, writer);
            }
        } catch (IOException exception) {
            Constants.LOG.error("Failed to write homes for {}", player, exception);
        }
    }

    private Path filePath(UUID player) {
        return directory.resolve(player.toString() + ".json");
    }

    /**
     * Nothing is buffered, because each change is written when it is made in both modes.
     */
    public void flush() {
    }

    /**
     * Upsert inside one transaction: an UPDATE first, then an INSERT only when no row matched the
     * lower-cased name.
     */
    private void setHomeDatabase(UUID player, String name, LocationSnapshot snapshot) {
        try (Connection connection = database.getConnection()) {
            connection.setAutoCommit(false);
            String key = normalise(name);

            try (PreparedStatement update = connection.prepareStatement("UPDATE solvenor_home_data SET dimension=?, x=?, y=?, z=?, yaw=?, pitch=? WHERE player_uuid=? AND home_name=?")) {
                // bindLocation fills parameters 1 to 6, leaving 7 and 8 for the UUID and the name
                // as the WHERE clause expects.
                bindLocation(update, snapshot);
                update.setString(7, player.toString());
                update.setString(8, key);
                int updated = update.executeUpdate();

                if (updated == 0) {
                    try (PreparedStatement insert = connection.prepareStatement("INSERT INTO solvenor_home_data (player_uuid, home_name, dimension, x, y, z, yaw, pitch) VALUES (?,?,?,?,?,?,?,?)")) {
                        insert.setString(1, player.toString());
                        insert.setString(2, key);
                        // Offset 3 puts the six location values after player_uuid and home_name.
                        bindLocation(insert, 3, snapshot);
                        insert.executeUpdate();
                    }
                }

                connection.commit();
            } catch (SQLException exception) {
                // Rolls back, then rethrows so the outer catch logs the error; finally restores
                // auto-commit.
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to persist home '{}' for {}", name, player, exception);
        }
    }

    private Optional<LocationSnapshot> getHomeDatabase(UUID player, String name) {
        if (player == null || name == null) {
            return Optional.empty();
        }

        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT dimension, x, y, z, yaw, pitch FROM solvenor_home_data WHERE player_uuid=? AND home_name=?")) {
            statement.setString(1, player.toString());
            // Lower-cased the same way as on insert, so "Base" and "base" find the same row.
            statement.setString(2, normalise(name));

            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }

                return Optional.of(mapSnapshot(resultSet));
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to read home '{}' for {}", name, player, exception);
            return Optional.empty();
        }
    }

    private boolean deleteHomeDatabase(UUID player, String name) {
        if (player == null || name == null) {
            return false;
        }

        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM solvenor_home_data WHERE player_uuid=? AND home_name=?")) {
            statement.setString(1, player.toString());
            statement.setString(2, normalise(name));
            // True only when at least one row was deleted.
            return statement.executeUpdate() > 0;
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to delete home '{}' for {}", name, player, exception);
            return false;
        }
    }

    private Collection<String> getHomeNamesDatabase(UUID player) {
        if (player == null) {
            return List.of();
        }

        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT home_name FROM solvenor_home_data WHERE player_uuid=?")) {
            statement.setString(1, player.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                // Names come back as stored, which means lower-cased when they were written
                // through setHomeDatabase.
                ArrayList<String> names = new ArrayList<>();
                while (resultSet.next()) {
                    String value = resultSet.getString("home_name");
                    if (value != null) {
                        names.add(value);
                    }
                }
                names.sort(String::compareToIgnoreCase);
                return names;
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to list homes for {}", player, exception);
            return List.of();
        }
    }

    /**
     * Rows whose dimension is null are skipped because mapSnapshot returns null for them.
     */
    private HomeData readHomesFromDatabase(UUID player) {
        HomeData data = new HomeData();

        if (player == null) {
            return data;
        }

        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT home_name, dimension, x, y, z, yaw, pitch FROM solvenor_home_data WHERE player_uuid=?")) {
            statement.setString(1, player.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String name = resultSet.getString("home_name");
                    LocationSnapshot snapshot = mapSnapshot(resultSet);
                    if (name != null && snapshot != null) {
                        data.set(name, snapshot);
                    }
                }
            }
        } catch (SQLException exception) {
            // A failure partway through returns whatever rows were read before it.
            Constants.LOG.error("Failed to read homes for {}", player, exception);
        }

        return data;
    }

    private void bindLocation(PreparedStatement statement, LocationSnapshot snapshot) throws SQLException {
        bindLocation(statement, 1, snapshot);
    }

    /**
     * The parameters run from offset in the order dimension, x, y, z, yaw, pitch; offset 3 binds
     * positions 3 to 8.
     */
    private void bindLocation(PreparedStatement statement, int offset, LocationSnapshot snapshot) throws SQLException {
        statement.setString(offset, snapshot.dimension());
        statement.setDouble(offset + 1, snapshot.x());
        statement.setDouble(offset + 2, snapshot.y());
        statement.setDouble(offset + 3, snapshot.z());
        statement.setFloat(offset + 4, snapshot.yaw());
        statement.setFloat(offset + 5, snapshot.pitch());
    }

    /**
     * getDouble and getFloat return 0 for SQL NULL, so only a missing dimension rejects the row.
     */
    private LocationSnapshot mapSnapshot(ResultSet resultSet) throws SQLException {
        String dimension = resultSet.getString("dimension");
        double x = resultSet.getDouble("x");
        double y = resultSet.getDouble("y");
        double z = resultSet.getDouble("z");
        float yaw = resultSet.getFloat("yaw");
        float pitch = resultSet.getFloat("pitch");

        if (dimension == null) {
            return null;
        }

        return new LocationSnapshot(dimension, x, y, z, yaw, pitch);
    }

    private String normalise(String name) {
        // Locale.ROOT keeps the stored key the same whatever the server's default locale is.
        return name.toLowerCase(Locale.ROOT);
    }
}
