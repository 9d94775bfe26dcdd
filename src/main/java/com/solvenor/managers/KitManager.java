/*
 * Loads kit definitions from config/solvenor/kits.json into a static map keyed by lower-cased
 * name, gives them to players and tracks per-player cooldowns through SolvenorDataStorage. load
 * replaces the whole map with what readKits returns. readKits first creates an empty file when
 * none exists and drops entries whose name, items or item ids cannot be used. Every read or change
 * of the map happens under LOCK, and deleteKit rewrites the file from the remaining map before
 * clearing stored usage for the removed kit. Cooldown recording and lookup skip all storage work
 * for kits whose cooldown is zero or negative.
 */
package com.solvenor.managers;

import com.solvenor.Constants;
import com.solvenor.data.KitData;
import com.solvenor.storage.SolvenorDataStorage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class KitManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = Path.of("config", "solvenor", "kits.json");
    /**
     * Guards every read of kits and every replacement of the map, since load swaps the map
     * reference while other calls may be reading it.
     */
    private static final Object LOCK = new Object();

    /**
     * Keys are always normalise(name), so lookups ignore case; each value keeps the name as it was
     * written in the file.
     */
    private static Map<String, KitDefinition> kits = new HashMap<>();

    private KitManager() {
    }

    public static void load() {
        synchronized (LOCK) {
            // A failed read returns an empty map, so a broken file leaves no kits loaded rather
            // than keeping the previous set.
            kits = readKits();
        }
    }

    public static String permissionNode(KitData kit) {
        return permissionNode(kit.name());
    }

    public static String permissionNode(String kitName) {
        // For example, a kit named Starter maps to solvenor.kit.starter, so permission nodes do
        // not depend on the name's case.
        return String.format(Locale.ROOT, "solvenor.kit.%s", normalise(kitName));
    }

    public static Collection<KitDefinition> getKits() {
        synchronized (LOCK) {
            // Returns an unmodifiable snapshot, so callers can iterate without holding LOCK and
            // cannot change the map through it.
            return List.copyOf(kits.values());
        }
    }

    public static List<String> getKitNames() {
        // Names come from the snapshot and are sorted without regard to case, so apple sorts
        // before Banana.
        return getKits().stream()
                .map(KitDefinition::name)
                .sorted(String::compareToIgnoreCase)
                .toList();
    }

    public static KitDefinition getKit(String name) {
        if (name == null) {
            return null;
        }
        synchronized (LOCK) {
            // The lookup ignores case, and an unknown name gives null.
            return kits.get(normalise(name));
        }
    }

    public static void giveKit(ServerPlayer player, KitData kit) {
        for (ItemStack template : kit.items()) {
            // The template is copied because inventory add shrinks the stack it is given, which
            // would otherwise drain the kit's own item.
            ItemStack stack = template.copy();
            boolean inventoryAdded = player.getInventory().add(stack);
            // Whatever did not fit into the inventory is dropped at the player
            if (!inventoryAdded || !stack.isEmpty()) {
                // add can take only part of the stack, so the leftover count is checked directly
                // and only a non-empty remainder is dropped.
                if (!stack.isEmpty()) {
                    player.drop(stack, false);
                }
            }
        }
        // Sends the changed slots to the player's client once every item has been placed.
        player.inventoryMenu.broadcastChanges();
    }

    public static void recordUsage(ServerPlayer player, KitData kit) {
        // Kits without a positive cooldown record nothing.
        if (kit.cooldownSeconds() <= 0L) {
            return;
        }
        SolvenorDataStorage storage = SolvenorDataStorage.get(player.level().getServer());
        // Usage is stored as the current time in epoch milliseconds, under the kit's name.
        storage.recordKitUsage(player.getUUID(), kit.name(), Instant.now().toEpochMilli());
    }

    public static long getRemainingCooldown(ServerPlayer player, KitData kit) {
        // A negative cooldown counts as none, so 0 is returned without touching storage.
        long cooldownSeconds = Math.max(0L, kit.cooldownSeconds());
        if (cooldownSeconds <= 0L) {
            return 0L;
        }
        SolvenorDataStorage storage = SolvenorDataStorage.get(player.level().getServer());
        return storage.getRemainingKitCooldown(player.getUUID(), kit.name(), cooldownSeconds);
    }

    public static boolean deleteKit(String name) {
        if (name == null) {
            return false;
        }
        synchronized (LOCK) {
            // The removal and the rewrite below both run under LOCK, so the file matches the map
            // as it stands after this removal.
            KitDefinition removed = kits.remove(normalise(name));
            if (removed == null) {
                return false;
            }
            writeKits(List.copyOf(kits.values()));
            // Uses the removed definition's stored name, not the lower-cased key the caller
            // matched on.
            SolvenorDataStorage.clearKitUsageForAll(removed.name());
            return true;
        }
    }

    private static Map<String, KitDefinition> readKits() {
        // Creating an empty file first means a fresh setup reads an empty list instead of failing
        // on a missing file.
        ensureConfigurationExists();
        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            KitsFile file = GSON.fromJson(reader, KitsFile.class);
            // An empty document, or one without a kits array, yields no kits.
            if (file == null || file.kits == null) {
                return new HashMap<>();
            }
            Map<String, KitDefinition> loaded = new HashMap<>();
            for (StoredKit stored : file.kits) {
                KitDefinition definition = parseKit(stored);
                if (definition != null) {
                    // Two entries whose names differ only in case share one key, and the later
                    // entry in the file wins.
                    loaded.put(normalise(definition.name()), definition);
                }
            }
            return loaded;
        } catch (IOException exception) {
            Constants.LOG.error("Failed to read kit configuration from {}", CONFIG_PATH.toAbsolutePath(), exception);
        } catch (JsonParseException exception) {
            Constants.LOG.error("Failed to parse kit configuration from {}", CONFIG_PATH.toAbsolutePath(), exception);
        }
        // Reached only after a read or parse error, which has already been logged above.
        return new HashMap<>();
    }

    private static KitDefinition parseKit(StoredKit stored) {
        if (stored == null || stored.name == null || stored.name.isBlank()) {
            return null;
        }
        // Leading and trailing spaces are removed before the name becomes both the key and the
        // stored name.
        String name = stored.name.trim();
        // A missing cooldown becomes 0 and a negative one is clamped to 0, so -30 becomes 0.
        long cooldownSeconds = Math.max(0L, Optional.ofNullable(stored.cooldownSeconds).orElse(0L));
        if (stored.items == null || stored.items.isEmpty()) {
            Constants.LOG.warn("Kit '{}' has no items defined and will be ignored", name);
            return null;
        }
        List<ItemStack> items = new ArrayList<>();
        for (StoredKitItem item : stored.items) {
            ItemStack stack = parseItem(item);
            // Invalid or unknown items are skipped one by one; the kit is kept as long as at least
            // one valid item remains.
            if (stack != null && !stack.isEmpty()) {
                items.add(stack);
            }
        }
        if (items.isEmpty()) {
            Constants.LOG.warn("Kit '{}' does not contain any valid items and will be ignored", name);
            return null;
        }
        // The item list is stored as an unmodifiable copy.
        return new KitDefinition(name, cooldownSeconds, List.copyOf(items));
    }

    private static ItemStack parseItem(StoredKitItem stored) {
        if (stored == null || stored.id == null || stored.id.isBlank()) {
            return null;
        }
        // tryParse returns null for a malformed identifier instead of throwing.
        ResourceLocation identifier = ResourceLocation.tryParse(stored.id);
        if (identifier == null) {
            Constants.LOG.warn("Skipping kit item with invalid identifier '{}'", stored.id);
            return null;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(identifier).orElse(null);
        if (item == null) {
            Constants.LOG.warn("Skipping unknown kit item '{}'", identifier);
            return null;
        }
        // The count defaults to 1 when absent and is raised to at least 1, so 0 or -4 become 1
        // while 64 stays 64; no upper limit is applied here.
        int count = stored.count == null ? 1 : Math.max(1, stored.count);
        return new ItemStack(item, count);
    }

    private static void ensureConfigurationExists() {
        if (Files.exists(CONFIG_PATH)) {
            return;
        }
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            // Writes a document with an empty kits list, so readKits has a file it can parse.
            writeKits(Collections.emptyList());
        } catch (IOException exception) {
            Constants.LOG.error("Failed to create kit configuration file {}", CONFIG_PATH.toAbsolutePath(), exception);
        }
    }

    private static void writeKits(Collection<KitDefinition> definitions) {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
        } catch (IOException exception) {
            Constants.LOG.error("Failed to create kit configuration directory {}", CONFIG_PATH.getParent(), exception);
            return;
        }
        // Converts each definition back to the stored shape, so the written JSON uses the same
        // field names that readKits parses.
        List<StoredKit> stored = definitions.stream()
                .map(KitManager::toStoredKit)
                .collect(Collectors.toCollection(ArrayList::new));
        KitsFile file = new KitsFile(stored);
        try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            GSON.toJson(file, writer);
        } catch (IOException exception) {
            Constants.LOG.error("Failed to write kit configuration to {}", CONFIG_PATH.toAbsolutePath(), exception);
        }
    }

    private static StoredKit toStoredKit(KitDefinition definition) {
        List<StoredKitItem> items = new ArrayList<>();
        for (ItemStack stack : definition.items()) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // Items that have no registry key are left out of the written file.
            if (id == null) {
                continue;
            }
            items.add(new StoredKitItem(id.toString(), stack.getCount()));
        }
        return new StoredKit(definition.name(), definition.cooldownSeconds(), items);
    }

    private static String normalise(String name) {
        // Locale.ROOT keeps the lower-casing independent of the server's default locale, so keys
        // come out the same on every system.
        return name.toLowerCase(Locale.ROOT);
    }

    public record KitDefinition(String name, long cooldownSeconds, List<ItemStack> items) {
        public KitDefinition {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(items, "items");
        }
    }

    /**
     * The field names of these records become the JSON keys. The boxed Long and Integer let absent
     * fields arrive as null, which parseKit and parseItem replace with defaults.
     */
    private record KitsFile(List<StoredKit> kits) {
    }

    private record StoredKit(String name, Long cooldownSeconds, List<StoredKitItem> items) {
    }

    private record StoredKitItem(String id, Integer count) {
    }
}
