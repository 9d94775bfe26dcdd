/*
 * Keeps one jail region in memory and stores it either in region.json under the given directory or
 * in row id 1 of solvenor_jail_data. The database is used only when a database context is supplied
 * and reports itself available during construction. The constructor picks the backend once and
 * loads right away, so getRegion reads only memory afterwards. setRegion and deleteRegion change
 * the in-memory data and then call save at once, while flush rewrites the database row only when a
 * region exists. Storage errors are logged and not rethrown, so the in-memory state stays as it
 * was.
 */
package com.solvenor.managers;

import com.solvenor.Constants;
import com.solvenor.data.JailData;
import com.solvenor.storage.SolvenorDataStorage;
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
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class JailDataManager {
    /**
     * One shared pretty-printing Gson both reads and writes region.json.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path directory;
    private final Path file;
    private final JailData jailData = new JailData();
    /**
     * Decided once in the constructor; if the database becomes available or unavailable later, the
     * backend does not switch.
     */
    private final boolean useDatabase;
    private final DatabaseContext database;

    public JailDataManager(Path directory) {
        this(directory, null);
    }

    public JailDataManager(Path directory, DatabaseContext database) {
        this.directory = directory;
        this.file = directory.resolve("region.json");
        this.database = database;
        this.useDatabase = database != null && database.isAvailable();
        // Loading here makes the manager usable as soon as it is built; with no file or row, the
        // region simply stays absent.
        load();
    }

    /**
     * The two corners go into minimum and maximum in the order given, with no sorting of
     * coordinates. The dimension is stored as its resource location string.
     */
    public void setRegion(ResourceKey<Level> dimension, BlockPos first, BlockPos second, float yaw, float pitch) {
        SolvenorDataStorage.BlockPosition minimum = new SolvenorDataStorage.BlockPosition(first.getX(), first.getY(), first.getZ());
        SolvenorDataStorage.BlockPosition maximum = new SolvenorDataStorage.BlockPosition(second.getX(), second.getY(), second.getZ());
        jailData.setRegion(new SolvenorDataStorage.JailRegion(dimension.location().toString(), minimum, maximum, yaw, pitch));
        save();
    }

    public Optional<SolvenorDataStorage.JailRegion> getRegion() {
        return jailData.getRegion();
    }

    public boolean deleteRegion() {
        // When clearRegion reports that nothing was removed, nothing is written and the caller
        // gets false.
        if (!jailData.clearRegion()) {
            return false;
        }
        save();
        return true;
    }

    private void load() {
        if (useDatabase) {
            loadFromDatabase();
            return;
        }
        if (!Files.exists(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            // Gson maps the JSON object's fields straight onto JailRegion; an empty file gives
            // null, which is passed to loadRegion as it is.
            SolvenorDataStorage.JailRegion region = GSON.fromJson(reader, SolvenorDataStorage.JailRegion.class);
            jailData.loadRegion(region);
        } catch (IOException | JsonParseException exception) {
            Constants.LOG.error("Failed to read jail data", exception);
        }
    }

    private void save() {
        if (useDatabase) {
            saveToDatabase();
            return;
        }
        try {
            Optional<SolvenorDataStorage.JailRegion> region = jailData.getRegion();
            // With no region the file is deleted rather than written, so on the next load a
            // missing file means no region.
            if (region.isEmpty()) {
                Files.deleteIfExists(file);
                return;
            }
            Files.createDirectories(directory);
            // TRUNCATE_EXISTING makes a shorter document fully replace the old one instead of
            // leaving trailing bytes.
            try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                GSON.toJson(region.get(), writer);
            }
        } catch (IOException exception) {
            Constants.LOG.error("Failed to write jail data", exception);
        }
    }

    public void flush() {
        // File mode needs no flush because every change is saved at once. In database mode an
        // absent region is not written here, so removing the row relies on the save inside
        // deleteRegion.
        if (useDatabase && jailData.getRegion().isPresent()) {
            saveToDatabase();
        }
    }

    private void loadFromDatabase() {
        String sql = "SELECT dimension, min_x, min_y, min_z, max_x, max_y, max_z, yaw, pitch FROM solvenor_jail_data WHERE id=1";
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
            if (resultSet.next()) {
                // A NULL dimension makes mapRegion return null, and that null is still handed to
                // loadRegion.
                SolvenorDataStorage.JailRegion region = mapRegion(resultSet);
                jailData.loadRegion(region);
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to load jail region from database", exception);
        }
    }

    private void saveToDatabase() {
        String delete = "DELETE FROM solvenor_jail_data WHERE id=1";
        String update = "UPDATE solvenor_jail_data SET dimension=?, min_x=?, min_y=?, min_z=?, max_x=?, max_y=?, max_z=?, yaw=?, pitch=? WHERE id=1";
        String insert = "INSERT INTO solvenor_jail_data (id, dimension, min_x, min_y, min_z, max_x, max_y, max_z, yaw, pitch) VALUES (1,?,?,?,?,?,?,?,?,?)";
        try (Connection connection = database.getConnection()) {
            // Auto-commit is turned off so that the delete, or the update plus the possible
            // insert, commit or roll back together.
            connection.setAutoCommit(false);
            try {
                Optional<SolvenorDataStorage.JailRegion> region = jailData.getRegion();
                if (region.isEmpty()) {
                    try (PreparedStatement statement = connection.prepareStatement(delete)) {
                        statement.executeUpdate();
                    }
                } else {
                    SolvenorDataStorage.JailRegion value = region.get();
                    // Update the single row, inserting it when it does not exist yet
                    boolean updated;
                    try (PreparedStatement statement = connection.prepareStatement(update)) {
                        bindRegion(statement, value);
                        // executeUpdate returns the number of affected rows. Zero means row 1 does
                        // not exist yet, as on the first save into an empty table, and the insert
                        // below creates it.
                        updated = statement.executeUpdate() > 0;
                    }
                    if (!updated) {
                        try (PreparedStatement statement = connection.prepareStatement(insert)) {
                            bindRegion(statement, value);
                            statement.executeUpdate();
                        }
                    }
                }
                connection.commit();
            } catch (SQLException ex) {
                // Undo the partial work, then rethrow so the outer catch logs the failure.
                connection.rollback();
                throw ex;
            } finally {
                // Auto-commit is restored after either a commit or a rollback, before the
                // connection is closed.
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to persist jail region", exception);
        }
    }

    private SolvenorDataStorage.JailRegion mapRegion(ResultSet resultSet) throws SQLException {
        String dimension = resultSet.getString("dimension");
        // A row whose dimension is NULL produces no region.
        if (dimension == null) {
            return null;
        }
        SolvenorDataStorage.BlockPosition min = new SolvenorDataStorage.BlockPosition(
                resultSet.getInt("min_x"),
                resultSet.getInt("min_y"),
                resultSet.getInt("min_z"));
        SolvenorDataStorage.BlockPosition max = new SolvenorDataStorage.BlockPosition(
                resultSet.getInt("max_x"),
                resultSet.getInt("max_y"),
                resultSet.getInt("max_z"));
        float yaw = resultSet.getFloat("yaw");
        float pitch = resultSet.getFloat("pitch");
        return new SolvenorDataStorage.JailRegion(dimension, min, max, yaw, pitch);
    }

    private void bindRegion(PreparedStatement statement, SolvenorDataStorage.JailRegion region) throws SQLException {
        // The update and the insert both use dimension as their first placeholder, because the
        // insert writes id as the literal 1, so a single binding at offset 1 serves both
        // statements.
        bindRegion(statement, 1, region);
    }

    /**
     * Fills nine consecutive placeholders from offset. With offset 1, dimension goes to 1, the
     * minimum x, y, z to 2 to 4, the maximum x, y, z to 5 to 7, yaw to 8 and pitch to 9, matching
     * the column order of both statements.
     */
    private void bindRegion(PreparedStatement statement, int offset, SolvenorDataStorage.JailRegion region) throws SQLException {
        statement.setString(offset, region.dimension());
        statement.setInt(offset + 1, region.minimum().x());
        statement.setInt(offset + 2, region.minimum().y());
        statement.setInt(offset + 3, region.minimum().z());
        statement.setInt(offset + 4, region.maximum().x());
        statement.setInt(offset + 5, region.maximum().y());
        statement.setInt(offset + 6, region.maximum().z());
        statement.setFloat(offset + 7, region.yaw());
        statement.setFloat(offset + 8, region.pitch());
    }
}
