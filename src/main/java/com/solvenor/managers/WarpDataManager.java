/*
 * Keeps a server-wide index from warp name to owner and location, and stores each owner's warps
 * either in the solvenor_warps table or in one JSON file per owner UUID. The constructor picks the
 * backend once and fills the index from it. setWarp and deleteWarp change the index and write
 * through to storage, while getWarp and getWarpNames read the index alone. In file mode, load
 * caches each owner's WarpData and save rewrites that owner's whole file; in database mode each
 * change is one row statement and save does nothing.
 */
package com.solvenor.managers;

import com.solvenor.Constants;
import com.solvenor.data.WarpData;
import com.solvenor.storage.SolvenorDataStorage;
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
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;

/**
 * Manages persistent warp data with support for a database backend and a JSON
 * file fallback when no database context is available.
 */
public final class WarpDataManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The TypeToken keeps the generic Map<String, LocationSnapshot> type that erasure would drop,
     * so Gson builds LocationSnapshot values rather than plain maps.
     */
    private static final Type LOCATION_MAP_TYPE = new TypeToken<Map<String, SolvenorDataStorage.LocationSnapshot>>() {
    }.getType();

    private final Path directory;
    /**
     * Per-owner warp sets, filled only in file mode; in database mode load queries each time
     * instead.
     */
    private final Map<UUID, WarpData> cache = new HashMap<>();
    /**
     * Serves every lookup; one entry per name, so a name has a single owner across all players.
     */
    private final Map<String, WarpEntry> warpsByName = new HashMap<>();
    /**
     * Fixed at construction: true only when a context was given and reported itself available.
     */
    private final boolean useDatabase;
    private final DatabaseContext database;

    public WarpDataManager(Path directory) {
        this(directory, null);
    }

    public WarpDataManager(Path directory, DatabaseContext database) {
        this.directory = directory;
        this.database = database;
        this.useDatabase = database != null && database.isAvailable();
        if (useDatabase) {
            loadAllFromDatabase();
        } else {
            loadAll();
        }
    }

    /**
     * Returns false only when the database write fails; file write errors are logged inside save
     * and still give true.
     */
    public boolean setWarp(String name, ServerPlayer creator) {
        UUID owner = creator.getUUID();
        String key = normalise(name);

        WarpEntry existing = warpsByName.get(key);
        // A name held by another owner is taken from them first. In database mode the row actually
        // moves in upsertWarp, whose UPDATE matches warp_name alone and rewrites owner_uuid.
        if (existing != null && !existing.owner().equals(owner)) {
            WarpData otherWarps = load(existing.owner());
            if (otherWarps.remove(key)) {
                save(existing.owner(), otherWarps);
            }
        }

        SolvenorDataStorage.LocationSnapshot snapshot = SolvenorDataStorage.LocationSnapshot.from(creator);
        if (useDatabase) {
            // The index changes only after the row is stored, so a failed write keeps the previous
            // owner and location.
            if (!upsertWarp(owner, key, snapshot)) {
                return false;
            }
            warpsByName.put(key, new WarpEntry(owner, snapshot));
            return true;
        }

        WarpData warps = load(owner);
        warps.set(name, snapshot);
        save(owner, warps);
        warpsByName.put(key, new WarpEntry(owner, warps.get(name).orElseThrow()));
        return true;
    }

    /**
     * Answers from memory; an empty result from toTeleportTarget is passed through unchanged.
     */
    public Optional<SolvenorDataStorage.TeleportTarget> getWarp(String name) {
        WarpEntry entry = warpsByName.get(normalise(name));
        if (entry == null) {
            return Optional.empty();
        }
        return entry.location().toTeleportTarget();
    }

    /**
     * Returns false when no warp has this name or storage does not remove it.
     */
    public boolean deleteWarp(String name) {
        String key = normalise(name);
        WarpEntry entry = warpsByName.get(key);
        if (entry == null) {
            return false;
        }

        // The index keeps the entry when the delete fails or matches no row, so memory and table
        // still agree.
        if (useDatabase) {
            if (deleteWarpDatabase(entry.owner(), key)) {
                warpsByName.remove(key);
                return true;
            }
            return false;
        }

        // The index entry is dropped before the owner's data is read, so it is gone even when this
        // returns false.
        warpsByName.remove(key);
        WarpData warps = load(entry.owner());
        if (!warps.remove(key)) {
            return false;
        }
        save(entry.owner(), warps);
        return true;
    }

    /**
     * Returns a new sorted list, or an immutable empty one, so callers never hold a view of the
     * index.
     */
    public Collection<String> getWarpNames() {
        if (warpsByName.isEmpty()) {
            return List.of();
        }
        List<String> names = new ArrayList<>(warpsByName.keySet());
        names.sort(String::compareToIgnoreCase);
        return names;
    }

    private WarpData load(UUID owner) {
        if (useDatabase) {
            return readWarpsFromDatabase(owner);
        }
        // Each owner's file is read at most once; later calls return the same cached object, which
        // save then writes back.
        return cache.computeIfAbsent(owner, this::readWarps);
    }

    private WarpData readWarps(UUID owner) {
        return readWarps(owner, filePath(owner));
    }

    /**
     * A missing file means no warps. Unreadable or malformed JSON is logged and also treated as
     * empty, so one bad file does not stop loading.
     */
    private WarpData readWarps(UUID owner, Path file) {
        if (!Files.exists(file)) {
            return new WarpData();
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            Map<String, SolvenorDataStorage.LocationSnapshot> loaded = GSON.fromJson(reader, LOCATION_MAP_TYPE);
            return new WarpData(loaded);
        } catch (IOException | JsonParseException exception) {
            Constants.LOG.error("Failed to read warp data for {}", owner, exception);
            return new WarpData();
        }
    }

    /**
     * IO errors are logged, not thrown, so callers keep their in-memory changes even when the file
     * is not written.
     */
    private void save(UUID owner, WarpData warps) {
        if (useDatabase) {
            return;
        }
        Path file = filePath(owner);
        try {
            // An owner with no warps left keeps neither a cache entry nor a file.
            if (warps.isEmpty()) {
                cache.remove(owner);
                Files.deleteIfExists(file);
                return;
            }
            Files.createDirectories(directory);
            // TRUNCATE_EXISTING makes each write replace the whole file with the current map.
            try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                GSON.toJson(warps.asMap(), LOCATION_MAP_TYPE, writer);
            }
        } catch (IOException exception) {
            Constants.LOG.error("Failed to write warp data for {}", owner, exception);
        }
    }

    /**
     * Scans only the top level of the directory; a missing directory just means no warps yet.
     */
    private void loadAll() {
        if (useDatabase) {
            return;
        }
        if (!Files.exists(directory)) {
            return;
        }
        try (Stream<Path> paths = Files.list(directory)) {
            paths.filter(Files::isRegularFile).forEach(this::loadFile);
        } catch (IOException exception) {
            Constants.LOG.error("Failed to list warp data", exception);
        }
    }

    /**
     * Owners whose files are empty or unreadable are not cached, so their first load reads the
     * file again. Names go into the index as the file stores them.
     */
    private void loadFile(Path file) {
        UUID owner = parseOwner(file);
        if (owner == null) {
            return;
        }
        WarpData warps = readWarps(owner, file);
        if (warps.isEmpty()) {
            return;
        }
        cache.put(owner, warps);
        warps.asMap().forEach((name, snapshot) -> warpsByName.put(name, new WarpEntry(owner, snapshot)));
    }

    /**
     * The owner is the text before the first dot: "X.json" and "X.backup.json" both give X. A name
     * with no dot returns null silently, a non-UUID prefix is logged and skipped.
     */
    private UUID parseOwner(Path file) {
        String name = file.getFileName().toString();
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String uuid = name.substring(0, dot);
        try {
            return UUID.fromString(uuid);
        } catch (IllegalArgumentException exception) {
            Constants.LOG.warn("Skipping warp file with invalid UUID: {}", file);
            return null;
        }
    }

    private Path filePath(UUID owner) {
        return directory.resolve(owner.toString() + ".json");
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the server's default locale, so a name always
     * maps to the same key.
     */
    private static String normalise(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private record WarpEntry(UUID owner, SolvenorDataStorage.LocationSnapshot location) {
    }

    public void flush() {
    }

    /**
     * Rebuilds the index from every row. Rows with a null owner or name, an unparseable owner or a
     * null dimension are skipped; a failure is logged and keeps the rows read before it.
     */
    private void loadAllFromDatabase() {
        warpsByName.clear();
        cache.clear();
        try (Connection connection = database.getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT owner_uuid, warp_name, dimension, x, y, z, yaw, pitch FROM solvenor_warps");
                ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                String ownerId = resultSet.getString("owner_uuid");
                String name = resultSet.getString("warp_name");
                if (ownerId == null || name == null) {
                    continue;
                }
                UUID owner = parseUuid(ownerId);
                SolvenorDataStorage.LocationSnapshot snapshot = mapSnapshot(resultSet);
                if (owner != null && snapshot != null) {
                    warpsByName.put(normalise(name), new WarpEntry(owner, snapshot));
                }
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to load warp data from database", exception);
        }
    }

    /**
     * Runs in one transaction: the UPDATE by warp_name changes an existing row, and only when it
     * touches none, as for a new name, the INSERT adds one. Any failure rolls back and is rethrown
     * to the outer handler, which logs it and returns false.
     */
    private boolean upsertWarp(UUID owner, String key, SolvenorDataStorage.LocationSnapshot snapshot) {
        try (Connection connection = database.getConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE solvenor_warps SET owner_uuid=?, dimension=?, x=?, y=?, z=?, yaw=?, pitch=? WHERE warp_name=?")) {
                update.setString(1, owner.toString());
                bindLocation(update, 2, snapshot);
                update.setString(8, key);
                int updated = update.executeUpdate();
                if (updated == 0) {
                    try (PreparedStatement insert = connection.prepareStatement(
                            "INSERT INTO solvenor_warps (warp_name, owner_uuid, dimension, x, y, z, yaw, pitch) VALUES (?,?,?,?,?,?,?,?)")) {
                        insert.setString(1, key);
                        insert.setString(2, owner.toString());
                        bindLocation(insert, 3, snapshot);
                        insert.executeUpdate();
                    }
                }
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            } finally {
                // Restores auto-commit before try-with-resources closes the connection, so it does
                // not stay in manual-commit mode.
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to persist warp '{}' for {}", key, owner, exception);
            return false;
        }
        return true;
    }

    /**
     * Deletes by warp_name alone; owner appears only in the log. True when at least one row went.
     */
    private boolean deleteWarpDatabase(UUID owner, String key) {
        try (Connection connection = database.getConnection();
                PreparedStatement statement = connection.prepareStatement("DELETE FROM solvenor_warps WHERE warp_name=?")) {
            statement.setString(1, key);
            return statement.executeUpdate() > 0;
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to delete warp '{}' for {}", key, owner, exception);
            return false;
        }
    }

    /**
     * A null owner gives an empty result without a query; on failure the rows read so far are
     * returned.
     */
    private WarpData readWarpsFromDatabase(UUID owner) {
        WarpData warps = new WarpData();
        if (owner == null) {
            return warps;
        }

        try (Connection connection = database.getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT warp_name, dimension, x, y, z, yaw, pitch FROM solvenor_warps WHERE owner_uuid=?")) {
            statement.setString(1, owner.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String name = resultSet.getString("warp_name");
                    SolvenorDataStorage.LocationSnapshot snapshot = mapSnapshot(resultSet);
                    if (name != null && snapshot != null) {
                        warps.set(name, snapshot);
                    }
                }
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to load warps for {}", owner, exception);
        }
        return warps;
    }

    /**
     * Binds six consecutive parameters from offset; UPDATE passes 2 (parameters 2–7) and INSERT 3
     * (parameters 3–8), matching their column lists.
     */
    private void bindLocation(PreparedStatement statement, int offset,
            SolvenorDataStorage.LocationSnapshot snapshot) throws SQLException {
        statement.setString(offset, snapshot.dimension());
        statement.setDouble(offset + 1, snapshot.x());
        statement.setDouble(offset + 2, snapshot.y());
        statement.setDouble(offset + 3, snapshot.z());
        statement.setFloat(offset + 4, snapshot.yaw());
        statement.setFloat(offset + 5, snapshot.pitch());
    }

    /**
     * Only a null dimension rejects a row; JDBC getDouble and getFloat return 0 for SQL NULL.
     */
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

    private UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
