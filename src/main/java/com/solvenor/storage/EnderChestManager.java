/*
 * Keeps each player's ender chest contents in memory and persists them as compressed NBT files,
 * one per player UUID, under "solvenor/enderchests" in the world folder. The public static entry
 * points resolve one manager per server through a weak map, then load data lazily into a
 * UUID-keyed cache. Each loaded data object gets a change listener that writes it back to disk. A
 * lookup by username checks cached names first and then scans the stored files, caching every file
 * it reads along the way.
 */
package com.solvenor.storage;

import com.solvenor.Constants;
import com.solvenor.data.EnderChestData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class EnderChestManager {
    /**
     * Weak keys let a manager be dropped once its server object is no longer strongly reachable,
     * so managers do not outlive their server.
     */
    private static final Map<MinecraftServer, EnderChestManager> INSTANCES = new WeakHashMap<>();

    private final MinecraftServer server;
    private final Path directory;
    /**
     * Holds one data object per player, so every caller for that UUID shares and edits the same
     * instance.
     */
    private final Map<UUID, EnderChestData> cache = new HashMap<>();

    private EnderChestManager(MinecraftServer server) {
        this.server = server;
        Path root = server.getWorldPath(LevelResource.ROOT).resolve("solvenor");
        this.directory = root.resolve("enderchests");
    }

    public static EnderChestData get(ServerPlayer player) {
        EnderChestManager manager = get(player.level().getServer());
        // Passes the live scoreboard name so that later offline lookups by username can find this
        // player's file.
        return manager.get(player.getUUID(), player.getScoreboardName());
    }

    public static EnderChestData getByName(MinecraftServer server, String username) {
        EnderChestManager manager = get(server);
        return manager.getByUsername(username);
    }

    public static void save(ServerPlayer player, EnderChestData data) {
        EnderChestManager manager = get(player.level().getServer());
        manager.save(player.getUUID(), data);
    }

    private static EnderChestManager get(MinecraftServer server) {
        return INSTANCES.computeIfAbsent(server, EnderChestManager::new);
    }

    private EnderChestData get(UUID playerId, String currentName) {
        // If the read throws, nothing is cached and the exception reaches the caller, so the next
        // call tries the file again.
        EnderChestData data = cache.computeIfAbsent(playerId, this::readData);
        if (currentName != null) {
            data.updateLastKnownUsername(currentName);
        }
        // The listener is set again on each call, so whichever data object is returned writes to
        // this UUID's file.
        data.setChangeListener(() -> save(playerId, data));
        return data;
    }

    private EnderChestData getByUsername(String username) {
        if (username == null || username.isBlank()) {
            return null;
        }

        // Names are compared in lower case with Locale.ROOT, so "Steve" matches "steve" whatever
        // the server's default locale is.
        String normalised = username.toLowerCase(Locale.ROOT);
        for (Map.Entry<UUID, EnderChestData> entry : cache.entrySet()) {
            String cachedName = entry.getValue().getLastKnownUsername();
            if (cachedName != null && cachedName.toLowerCase(Locale.ROOT).equals(normalised)) {
                return entry.getValue();
            }
        }

        if (!Files.exists(directory)) {
            return null;
        }

        // Files.list gives no set order, so with duplicate stored names the first match found is
        // returned; findFirst stops loading further files once one matches.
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
            Constants.LOG.error("Failed to enumerate stored ender chests", exception);
            return null;
        }
    }

    private EnderChestData loadFromFile(Path path) {
        // Files whose names do not parse as a UUID are skipped by returning null, which the
        // caller's nonNull filter removes.
        UUID id = parseFileId(path.getFileName().toString());
        if (id == null) {
            return null;
        }
        // Reusing the cached instance keeps in-memory edits from being replaced by older contents
        // from disk.
        EnderChestData existing = cache.get(id);
        if (existing != null) {
            return existing;
        }
        EnderChestData data = readData(id);
        cache.put(id, data);
        return data;
    }

    private EnderChestData readData(UUID playerId) {
        // A missing file gives an empty data object rather than null, so a new player starts with
        // an empty chest.
        EnderChestData data = new EnderChestData();
        Path file = filePath(playerId);
        if (Files.exists(file)) {
            try (InputStream input = Files.newInputStream(file, StandardOpenOption.READ)) {
                CompoundTag tag = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
                if (tag != null) {
                    data.load(tag, server.registryAccess());
                }
            } catch (IOException exception) {
                Constants.LOG.error("Failed to read ender chest data for {}", playerId, exception);
                throw new UncheckedIOException(exception);
            }
        }
        data.setChangeListener(() -> save(playerId, data));
        return data;
    }

    private void save(UUID playerId, EnderChestData data) {
        Path file = filePath(playerId);
        try {
            // The directory is created on the first write, so reads must tolerate its absence.
            Files.createDirectories(directory);
            CompoundTag tag = data.save(server.registryAccess());
            try (OutputStream output = Files.newOutputStream(file,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE)) {
                NbtIo.writeCompressed(tag, output);
            }
        } catch (IOException exception) {
            // Write errors are only logged; the in-memory data stays current, but the file keeps
            // its previous state.
            Constants.LOG.error("Failed to write ender chest data for {}", playerId, exception);
        }
    }

    private Path filePath(UUID playerId) {
        return directory.resolve(playerId.toString() + ".nbt");
    }

    private static UUID parseFileId(String name) {
        int dot = name.lastIndexOf('.');
        // Only the last extension is removed: "….nbt" leaves the UUID text, "notes.txt" leaves
        // "notes", which fails to parse and gives null.
        String idPart = dot >= 0 ? name.substring(0, dot) : name;
        try {
            return UUID.fromString(idPart);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
