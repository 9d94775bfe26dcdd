/*
 * Keeps one kit registry per server, held in memory by lower-cased name and backed either by one
 * compressed NBT file per kit or by rows in the solvenor_kits table. The backend is chosen once in
 * the constructor from the shared data storage's database context, and all loads, saves and
 * deletes follow that choice. Loading fills the map from the backend first, then adds kits known
 * to KitManager only where no stored kit has the same name. Saves and deletes change the map first
 * and then write through to the backend straight away.
 */
package com.solvenor.storage;

import com.solvenor.Constants;
import com.solvenor.data.KitData;
import com.solvenor.managers.KitManager;
import com.solvenor.storage.database.DatabaseContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Persists kit definitions either to per-kit NBT files or the relational database (when configured).
 */
public final class KitStorage {
    /**
     * One instance per server, created on first get; weak keys let an entry go once its server
     * object is no longer strongly reachable.
     */
    private static final Map<MinecraftServer, KitStorage> INSTANCES = new WeakHashMap<>();

    private final MinecraftServer server;
    private final Path directory;
    /**
     * Keys are normalise(name), so "Starter" and "STARTER" share the key "starter"; values keep
     * the name's original casing.
     */
    private final Map<String, KitData> kits = new HashMap<>();
    /**
     * Fixed at construction: a database that becomes available later is not picked up by an
     * existing instance.
     */
    private final boolean useDatabase;
    private final DatabaseContext database;

    private KitStorage(MinecraftServer server) {
        this.server = server;
        Path root = server.getWorldPath(LevelResource.ROOT).resolve("solvenor");
        this.directory = root.resolve("kits");
        SolvenorDataStorage storage = SolvenorDataStorage.get(server);
        this.database = storage.getDatabaseContext();
        this.useDatabase = database != null && database.isAvailable();
        if (useDatabase) {
            loadAllFromDatabase();
        } else {
            loadAllFromFiles();
        }
        // putIfAbsent means a stored kit wins over a KitManager kit of the same name; KitManager
        // only fills gaps.
        KitManager.getKits().forEach(kit -> kits.putIfAbsent(normalise(kit.name()),
                new KitData(kit.name(), kit.items(), kit.cooldownSeconds())));
    }

    /**
     * Construction loads every kit, so the first call per server does the I/O and later calls
     * return the cached instance.
     */
    public static KitStorage get(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        return INSTANCES.computeIfAbsent(server, KitStorage::new);
    }

    /**
     * The map is updated before the backend write, and write failures are only logged, so the
     * returned kit stays live in memory even if it was not persisted.
     */
    public KitData saveKit(String name, List<ItemStack> items, long cooldownSeconds) {
        Objects.requireNonNull(name, "name");
        // Trimming happens before normalising, so " Starter " and "starter" map to the same key.
        KitData data = new KitData(name.trim(), items, cooldownSeconds);
        String key = normalise(data.name());
        kits.put(key, data);
        if (useDatabase) {
            saveToDatabase(key, data);
        } else {
            writeToFile(key, data);
        }
        return data;
    }

    public Optional<KitData> getKit(String name) {
        if (name == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(kits.get(normalise(name)));
    }

    /**
     * Returns an immutable snapshot in HashMap order, so callers see no later changes and get no
     * stable ordering.
     */
    public List<KitData> getAllKits() {
        if (kits.isEmpty()) {
            return List.of();
        }
        return List.copyOf(kits.values());
    }

    /**
     * Returns false for null or unknown names; otherwise removes from the map, tells KitManager,
     * and clears usage records under the stored name before touching the backend.
     */
    public boolean deleteKit(String name) {
        KitData removed = name == null ? null : kits.remove(normalise(name));
        if (removed == null) {
            return false;
        }
        KitManager.deleteKit(name);
        SolvenorDataStorage.clearKitUsageForAll(removed.name());
        // In file mode a failed delete is only logged and the method still reports success.
        if (!useDatabase) {
            try {
                Files.deleteIfExists(directory.resolve(normalise(name) + ".nbt"));
            } catch (IOException exception) {
                Constants.LOG.error("Failed to delete kit '{}'", removed.name(), exception);
            }
            return true;
        }
        // The delete matches on the normalised key, the same value saveToDatabase writes into
        // kit_name.
        try (var connection = database.getConnection();
                PreparedStatement delete = connection.prepareStatement("DELETE FROM solvenor_kits WHERE kit_name=?")) {
            delete.setString(1, normalise(name));
            delete.executeUpdate();
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to delete kit '{}'", removed.name(), exception);
            // Puts the kit back into the map so memory matches the row still in the table.
            kits.put(normalise(name), removed);
            return false;
        }
        return true;
    }

    /**
     * A missing directory just means no kits have been saved yet, so the map stays empty without
     * an error.
     */
    private void loadAllFromFiles() {
        if (!Files.exists(directory)) {
            return;
        }
        try (Stream<Path> files = Files.list(directory)) {
            // Every regular file is tried whatever its extension; the key comes from the name
            // stored inside the tag, not from the file name.
            files.filter(Files::isRegularFile)
                    .forEach(this::loadFromFile);
        } catch (IOException exception) {
            Constants.LOG.error("Failed to list kit data", exception);
        }
    }

    private void loadAllFromDatabase() {
        // Clears the map so that only database rows fill it before the KitManager defaults are
        // merged in.
        kits.clear();
        try (var connection = database.getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT kit_name, cooldown_seconds, nbt_payload FROM solvenor_kits");
                ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                String name = resultSet.getString("kit_name");
                // Rows without a name are skipped, since the map key is built from this column.
                if (name == null) {
                    continue;
                }
                KitData data = readKitFromDatabase(resultSet);
                if (data != null) {
                    // A null from readKitFromDatabase marks a payload that could not be decoded,
                    // so that row is left out of the map.
                    kits.put(normalise(name), data);
                }
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to load kits from database", exception);
        }
    }

    /**
     * Builds a kit from the current row. The name and cooldown columns are fallbacks for when the
     * payload is missing or yields no kit.
     */
    private KitData readKitFromDatabase(ResultSet resultSet) throws SQLException {
        String name = resultSet.getString("kit_name");
        long cooldown = resultSet.getLong("cooldown_seconds");
        // getLong returns 0 for SQL NULL; wasNull makes that explicit. Saving stores cooldowns of
        // zero or less as NULL.
        if (resultSet.wasNull()) {
            cooldown = 0L;
        }
        String payload = resultSet.getString("nbt_payload");
        // A NULL or blank payload (encodeKit yields null for empty output) becomes an empty kit
        // with the row's cooldown.
        if (payload == null || payload.isBlank()) {
            return new KitData(name, List.of(), cooldown);
        }
        byte[] bytes = Base64.getDecoder().decode(payload);
        try (var input = new ByteArrayInputStream(bytes)) {
            CompoundTag tag = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
            KitData loaded = KitData.load(tag, server.registryAccess());
            if (loaded == null) {
                return new KitData(name, List.of(), cooldown);
            }
            // A positive column value wins. A NULL column read as 0 falls back to the payload, so
            // a saved cooldown of 30 stored as 30 comes back as 30, while 0 stored as NULL comes
            // back as whatever the payload holds.
            long effectiveCooldown = cooldown > 0 ? cooldown : loaded.cooldownSeconds();
            // Uses the payload's name, which keeps its original casing, rather than the
            // lower-cased kit_name column.
            return new KitData(loaded.name(), loaded.items(), effectiveCooldown);
        } catch (IOException exception) {
            Constants.LOG.error("Failed to decode kit '{}' from database", name, exception);
            return null;
        }
    }

    /**
     * Read errors are logged per file, so one bad file does not stop the others from loading.
     */
    private void loadFromFile(Path path) {
        try (InputStream input = Files.newInputStream(path, StandardOpenOption.READ)) {
            CompoundTag tag = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
            KitData data = KitData.load(tag, server.registryAccess());
            if (data != null) {
                kits.put(normalise(data.name()), data);
            }
        } catch (IOException exception) {
            Constants.LOG.error("Failed to read kit data from {}", path, exception);
        }
    }

    /**
     * The file name is the normalised key, e.g. "starter.nbt", so saving a differently-cased name
     * overwrites the same file.
     */
    private void writeToFile(String key, KitData data) {
        Path file = directory.resolve(key + ".nbt");
        try {
            // Creates the kits directory on first save, since loading does not create it.
            Files.createDirectories(directory);
            CompoundTag tag = data.save(server.registryAccess());
            // TRUNCATE_EXISTING lets a smaller kit fully replace a larger earlier file.
            try (OutputStream output = Files.newOutputStream(file, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                NbtIo.writeCompressed(tag, output);
            }
        } catch (IOException exception) {
            Constants.LOG.error("Failed to write kit '{}'", data.name(), exception);
        }
    }

    /**
     * Upsert by hand: UPDATE first and INSERT only when no row matched, both in one transaction so
     * a failure leaves the table unchanged.
     */
    private void saveToDatabase(String key, KitData data) {
        String payload = encodeKit(data);
        try (var connection = database.getConnection()) {
            connection.setAutoCommit(false);
            try {
                boolean updated = false;
                try (PreparedStatement update = connection.prepareStatement(
                        "UPDATE solvenor_kits SET cooldown_seconds=?, nbt_payload=? WHERE kit_name=?")) {
                    setNullableLong(update, 1, data.cooldownSeconds());
                    setNullableString(update, 2, payload);
                    update.setString(3, key);
                    // An update count of zero means no row has this key yet.
                    updated = update.executeUpdate() > 0;
                }
                if (!updated) {
                    try (PreparedStatement insert = connection.prepareStatement(
                            "INSERT INTO solvenor_kits (kit_name, cooldown_seconds, nbt_payload) VALUES (?,?,?)")) {
                        insert.setString(1, key);
                        setNullableLong(insert, 2, data.cooldownSeconds());
                        setNullableString(insert, 3, payload);
                        insert.executeUpdate();
                    }
                }
                connection.commit();
            } catch (SQLException exception) {
                // Rolls back a partial write, then rethrows so the outer catch logs it.
                connection.rollback();
                throw exception;
            } finally {
                // Restores auto-commit before the connection is closed by try-with-resources.
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to persist kit '{}'", data.name(), exception);
        }
    }

    /**
     * Compresses the kit's NBT and Base64-encodes it into a text column. Returns null when
     * encoding fails or yields no bytes.
     */
    private String encodeKit(KitData data) {
        try (var output = new ByteArrayOutputStream()) {
            CompoundTag tag = data.save(server.registryAccess());
            NbtIo.writeCompressed(tag, output);
            byte[] bytes = output.toByteArray();
            return bytes.length == 0 ? null : Base64.getEncoder().encodeToString(bytes);
        } catch (IOException exception) {
            Constants.LOG.error("Failed to encode kit '{}'", data.name(), exception);
            return null;
        }
    }

    /**
     * Blank strings are stored as NULL too, so an empty payload always reads back as NULL.
     */
    private void setNullableString(PreparedStatement statement, int index, String value) throws SQLException {
        if (value == null || value.isBlank()) {
            statement.setNull(index, java.sql.Types.LONGVARCHAR);
        } else {
            statement.setString(index, value);
        }
    }

    /**
     * Cooldowns of zero or less are stored as NULL. readKitFromDatabase reads NULL as 0 and then
     * falls back to the payload's cooldown.
     */
    private void setNullableLong(PreparedStatement statement, int index, long value) throws SQLException {
        if (value <= 0L) {
            statement.setNull(index, java.sql.Types.BIGINT);
        } else {
            statement.setLong(index, value);
        }
    }

    /**
     * Locale.ROOT keeps keys the same under every default locale; a Turkish locale would otherwise
     * lower-case "I" to a dotless i.
     */
    private static String normalise(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
