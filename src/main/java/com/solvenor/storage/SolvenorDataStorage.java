/*
 * Gives the rest of the mod a single object per running server for warps, homes, spawn, jail, back
 * locations, deaths, bans, mail and per-player user data. Each manager is created once, in a set
 * order, under the world's solvenor folder, and the public methods mostly pass straight through to
 * it. At construction the config decides whether a database context is created; the file-based
 * managers receive that context either way. When the database is available, tick must be called
 * every server tick, and every 6000 calls it flushes pending changes from the managers. The nested
 * records carry locations, jail data and mail between the managers and callers.
 */
package com.solvenor.storage;

import com.solvenor.Constants;
import com.solvenor.config.ModConfig;
import com.solvenor.data.DeathData;
import com.solvenor.data.PlayerWhoisData;
import com.solvenor.managers.BackDataManager;
import com.solvenor.managers.BanDataManager;
import com.solvenor.managers.DeathDataManager;
import com.solvenor.managers.HomeDataManager;
import com.solvenor.managers.JailDataManager;
import com.solvenor.managers.SpawnManager;
import com.solvenor.managers.WarpDataManager;
import com.solvenor.storage.database.DatabaseContext;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/** Central access point for persisted Solvenor data. */
public final class SolvenorDataStorage {
    /**
     * Shared pretty-printing Gson handed to the spawn, mail and user data managers.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Weak keys let a stopped server's storage be dropped once nothing else holds the server
     * object.
     */
    private static final Map<MinecraftServer, SolvenorDataStorage> INSTANCES = new WeakHashMap<>();
    /**
     * 20 ticks per second times 60 times 5 gives 6000 ticks.
     */
    private static final long AUTO_SAVE_INTERVAL_TICKS = 20L * 60L * 5L; // 5 minutes

    private final WarpDataManager warpManager;
    private final HomeDataManager homeManager;
    private final SpawnManager spawnManager;
    private final JailDataManager jailManager;
    private final UserDataManager userDataManager;
    private final MailDataManager mailDataManager;
    private final BanDataManager banDataManager;
    private final BackDataManager backDataManager;
    private final DeathDataManager deathDataManager;
    private final DatabaseContext databaseContext;
    /**
     * True only when a context was created and reports itself available; it gates the auto-save
     * countdown in tick.
     */
    private final boolean useDatabase;
    private long ticksUntilAutoSave;

    private SolvenorDataStorage(Path rootDirectory) {
        DatabaseContext context = null;
        // A null context from create makes every manager use file storage; the warning records
        // that fallback.
        if (ModConfig.get().storage().useDatabase()) {
            context = DatabaseContext.create(ModConfig.get().storage().database(), rootDirectory);
            if (context == null) {
                Constants.LOG.warn("Falling back to file-based storage because database configuration failed to initialise");
            }
        }
        this.databaseContext = context;
        this.useDatabase = context != null && context.isAvailable();

        this.warpManager = new WarpDataManager(rootDirectory.resolve("warps"), databaseContext);
        this.homeManager = new HomeDataManager(rootDirectory.resolve("homes"), databaseContext);
        this.spawnManager = new SpawnManager(rootDirectory.resolve("spawn"), GSON, databaseContext);
        this.jailManager = new JailDataManager(rootDirectory.resolve("jail"), databaseContext);
        Path userDataPath = rootDirectory.resolve("userdata");
        // The mail manager is built before the user data manager because the user data manager
        // takes it as a constructor argument. Both share the userdata path.
        MailDataManager mailManager = new MailDataManager(rootDirectory.resolve("mail"), userDataPath, GSON, databaseContext);
        this.userDataManager = new UserDataManager(userDataPath, mailManager, GSON, databaseContext);
        this.mailDataManager = mailManager;
        // The ban manager takes only its folder and no database context.
        this.banDataManager = new BanDataManager(rootDirectory.resolve("bans"));
        this.backDataManager = new BackDataManager(rootDirectory.resolve("back"), databaseContext);
        this.deathDataManager = new DeathDataManager(rootDirectory.resolve("deaths"), databaseContext);

        this.ticksUntilAutoSave = AUTO_SAVE_INTERVAL_TICKS;
    }

    public static SolvenorDataStorage get(MinecraftServer server) {
        // The first call for a server builds its storage; later calls return that same cached
        // instance.
        return INSTANCES.computeIfAbsent(server, SolvenorDataStorage::loadFromServer);
    }

    private static SolvenorDataStorage loadFromServer(MinecraftServer server) {
        Path root = server.getWorldPath(LevelResource.ROOT);
        // All manager folders sit under <world root>/solvenor, for example <world
        // root>/solvenor/warps.
        Path dataRoot = root.resolve("solvenor");
        return new SolvenorDataStorage(dataRoot);
    }

    public DatabaseContext getDatabaseContext() {
        return databaseContext;
    }

    public void tick() {
        // With file storage the countdown never runs, so tick does nothing.
        if (!useDatabase) {
            return;
        }

        ticksUntilAutoSave--;
        // Starting from 6000, the 6000th call reaches zero, flushes the managers and restarts the
        // count.
        if (ticksUntilAutoSave <= 0) {
            autoSave();
            ticksUntilAutoSave = AUTO_SAVE_INTERVAL_TICKS;
        }
    }

    private void autoSave() {
        // Flush every manager's pending changes.
        homeManager.flush();
        warpManager.flush();
        spawnManager.flush();
        jailManager.flush();
        userDataManager.flush();
        mailDataManager.flush();
        backDataManager.flush();
        deathDataManager.flush();
    }

    public Optional<TeleportTarget> getSpawn() {
        return spawnManager.getSpawn();
    }

    public void setSpawn(ServerPlayer player) {
        // Stores the player's current dimension, position and rotation as the spawn point.
        spawnManager.setSpawn(LocationSnapshot.from(player));
    }

    public void setHome(UUID player, String name, ServerPlayer owner) {
        homeManager.setHome(player, name, owner);
    }

    public Optional<TeleportTarget> getHome(UUID player, String name) {
        return homeManager.getHome(player, name);
    }

    public boolean deleteHome(UUID player, String name) {
        return homeManager.deleteHome(player, name);
    }

    public Collection<String> getHomeNames(UUID player) {
        return homeManager.getHomeNames(player);
    }

    public boolean setWarp(String name, ServerPlayer creator) {
        return warpManager.setWarp(name, creator);
    }

    public Optional<TeleportTarget> getWarp(String name) {
        return warpManager.getWarp(name);
    }

    public boolean deleteWarp(String name) {
        return warpManager.deleteWarp(name);
    }

    public Collection<String> getWarpNames() {
        return warpManager.getWarpNames();
    }

    public void rememberBack(ServerPlayer player) {
        backDataManager.rememberBack(player.getUUID(), LocationSnapshot.from(player));
    }

    public void rememberBack(UUID player, TeleportTarget target) {
        // Null input is ignored without storing anything.
        if (player == null || target == null) {
            return;
        }
        // Converts the dimension key to its string id, for example "minecraft:overworld", so it
        // fits the same snapshot form used when a position comes from a player.
        String dimensionId = target.dimension().location().toString();
        LocationSnapshot snapshot = new LocationSnapshot(dimensionId, target.x(), target.y(), target.z(), target.yaw(), target.pitch());
        backDataManager.rememberBack(player, snapshot);
    }

    public Optional<String> getNickname(UUID player) {
        return userDataManager.getNickname(player);
    }

    public void setNickname(UUID player, String nickname) {
        userDataManager.setNickname(player, nickname);
    }

    public BanDataManager getBanDataManager() {
        return banDataManager;
    }

    /**
     * Hands over the stored back location for the player; judging by the name, the manager may
     * also remove it.
     */
    public Optional<TeleportTarget> consumeBack(UUID player) {
        return backDataManager.consumeBack(player);
    }

    public void recordDeath(ServerPlayer player, String causeDescription) {
        if (player == null) {
            return;
        }
        LocationSnapshot snapshot = LocationSnapshot.from(player);
        // The death is stamped with the current wall-clock time in epoch milliseconds.
        deathDataManager.recordDeath(player.getUUID(), snapshot, causeDescription, System.currentTimeMillis());
    }

    public Optional<DeathData> getDeathData(UUID player) {
        return deathDataManager.get(player);
    }

    public Optional<TeleportTarget> getLastDeathLocation(UUID player) {
        return deathDataManager.getTeleportTarget(player);
    }

    public boolean isJailed(UUID player) {
        return userDataManager.isJailed(player);
    }

    /**
     * releaseAtMillis is a boxed Long, so null can be passed through to the user data manager.
     */
    public void jailPlayer(UUID player, LocationSnapshot originalLocation, LocationSnapshot jailLocation, Long releaseAtMillis) {
        userDataManager.jailPlayer(player, originalLocation, jailLocation, releaseAtMillis);
    }

    public Optional<JailRecord> unjailPlayer(UUID player) {
        return userDataManager.unjailPlayer(player);
    }

    public Optional<JailRecord> getJailRecord(UUID player) {
        return userDataManager.getJailRecord(player);
    }

    public Optional<LocationSnapshot> getJailLocation(UUID player) {
        return userDataManager.getJailLocation(player);
    }

    public void setJailRegion(ResourceKey<Level> dimension, BlockPos minimum, BlockPos maximum, float yaw, float pitch) {
        jailManager.setRegion(dimension, minimum, maximum, yaw, pitch);
    }

    public Optional<JailRegion> getJailRegion() {
        return jailManager.getRegion();
    }

    public boolean deleteJailRegion() {
        return jailManager.deleteRegion();
    }

    public void setFrozen(UUID player, boolean frozen) {
        userDataManager.setFrozen(player, frozen);
    }

    public boolean isFrozen(UUID player) {
        return userDataManager.isFrozen(player);
    }

    public void setGodMode(UUID player, boolean enabled) {
        userDataManager.setGodMode(player, enabled);
    }

    public boolean hasGodMode(UUID player) {
        return userDataManager.hasGodMode(player);
    }

    public void mutePlayer(UUID player, long expiresAtMillis) {
        // Delegates with a null reason.
        mutePlayer(player, expiresAtMillis, null);
    }

    public void mutePlayer(UUID player, long expiresAtMillis, String reason) {
        userDataManager.mutePlayer(player, expiresAtMillis, reason);
    }

    public void unmutePlayer(UUID player) {
        userDataManager.unmutePlayer(player);
    }

    public Optional<Long> getMuteExpiry(UUID player) {
        return userDataManager.getMuteExpiry(player);
    }

    public Optional<String> getMuteReason(UUID player) {
        return userDataManager.getMuteReason(player);
    }

    public boolean isMuted(UUID player) {
        return userDataManager.isMuted(player);
    }

    public void updateWhoisSnapshot(ServerPlayer player) {
        userDataManager.updateWhoisSnapshot(player);
    }

    public void recordLogin(ServerPlayer player) {
        userDataManager.recordLogin(player);
    }

    public void recordLogout(ServerPlayer player) {
        userDataManager.recordLogout(player);
    }

    public Optional<PlayerWhoisData> getWhoisData(UUID player) {
        return userDataManager.getWhoisData(player);
    }

    public Optional<UUID> findPlayerUuid(String name) {
        return userDataManager.findUuidByName(name);
    }

    public void addMail(UUID target, MailMessage message) {
        mailDataManager.addMail(target, message);
    }

    public List<MailMessage> getMail(UUID player) {
        return mailDataManager.getMail(player);
    }

    public List<MailMessage> clearMail(UUID player) {
        return mailDataManager.clearMail(player);
    }

    public long getRemainingKitCooldown(UUID player, String kitName, long cooldownSeconds) {
        return userDataManager.getRemainingKitCooldown(player, kitName, cooldownSeconds);
    }

    public void recordKitUsage(UUID player, String kitName, long usedAtMillis) {
        userDataManager.recordKitUsage(player, kitName, usedAtMillis);
    }

    public static void clearKitUsageForAll(String kitName) {
        // Static, so it clears the kit's usage records in every cached server instance, not just
        // one.
        INSTANCES.values().forEach(storage -> storage.userDataManager.clearKitUsage(kitName));
    }

    public double getBalance(UUID player) {
        return userDataManager.getBalance(player);
    }

    public void setBalance(UUID player, double balance) {
        userDataManager.setBalance(player, balance);
    }

    public void addBalance(UUID player, double amount) {
        userDataManager.addBalance(player, amount);
    }

    public boolean removeBalance(UUID player, double amount) {
        return userDataManager.removeBalance(player, amount);
    }

    /**
     * Position and rotation with a resolved dimension key, ready for teleporting.
     */
    public record TeleportTarget(ResourceKey<Level> dimension, double x, double y, double z, float yaw, float pitch) {
        public BlockPos toBlockPos() {
            // containing floors each coordinate, so x = -0.5 gives block x = -1.
            return BlockPos.containing(x, y, z);
        }
    }

    /**
     * Stores the dimension as a string id so it can be saved; the constructor rejects a null
     * dimension.
     */
    public record LocationSnapshot(String dimension, double x, double y, double z, float yaw, float pitch) {

        public LocationSnapshot {
            Objects.requireNonNull(dimension, "dimension");
        }

        public static LocationSnapshot from(ServerPlayer player) {
            ResourceLocation location = player.level().dimension().location();
            return new LocationSnapshot(location.toString(), player.getX(), player.getY(), player.getZ(),
                    player.getYRot(), player.getXRot());
        }

        public Optional<TeleportTarget> toTeleportTarget() {
            // A malformed dimension string makes tryParse return null, which gives an empty
            // Optional instead of a target.
            ResourceLocation parsed = ResourceLocation.tryParse(dimension);
            if (parsed == null) {
                return Optional.empty();
            }
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, parsed);
            return Optional.of(new TeleportTarget(key, x, y, z, yaw, pitch));
        }
    }

    /**
     * releaseAtMillis may be null, as the boxed type allows.
     */
    public record JailRecord(LocationSnapshot originalLocation, LocationSnapshot jailLocation, Long releaseAtMillis) {
    }

    public record MailMessage(UUID sender, long timestamp, String message) {
        public MailMessage {
            // Sender and timestamp are not checked here; only the message text must be non-null.
            Objects.requireNonNull(message, "message");
        }
    }

    /**
     * The two corners may be given in any order; both toSnapshot and contains sort them per axis
     * first.
     */
    public record JailRegion(String dimension, BlockPosition minimum, BlockPosition maximum, float yaw, float pitch) {
        public JailRegion {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(minimum, "minimum");
            Objects.requireNonNull(maximum, "maximum");
        }

        /**
         * Returns the centre of the box. For corners (0,64,0) and (10,70,4), the centre is x =
         * (0+10)/2+0.5 = 5.5, y = (64+70)/2+0.5 = 67.5 and z = (0+4)/2+0.5 = 2.5. The extra 0.5
         * moves the point from a block corner to the middle of that block.
         */
        public LocationSnapshot toSnapshot() {
            double minX = Math.min(minimum.x(), maximum.x());
            double minY = Math.min(minimum.y(), maximum.y());
            double minZ = Math.min(minimum.z(), maximum.z());
            double maxX = Math.max(minimum.x(), maximum.x());
            double maxY = Math.max(minimum.y(), maximum.y());
            double maxZ = Math.max(minimum.z(), maximum.z());
            double centreX = (minX + maxX) / 2.0D + 0.5D;
            double centreY = (minY + maxY) / 2.0D + 0.5D;
            double centreZ = (minZ + maxZ) / 2.0D + 0.5D;
            return new LocationSnapshot(dimension, centreX, centreY, centreZ, yaw, pitch);
        }

        public boolean contains(ServerPlayer player) {
            // An unparseable dimension id means no player can be inside.
            ResourceLocation dimensionId = ResourceLocation.tryParse(dimension);
            if (dimensionId == null) {
                return false;
            }
            if (!player.level().dimension().location().equals(dimensionId)) {
                return false;
            }

            // Compares block coordinates with inclusive bounds, so for corners x = 0 and x = 10 a
            // player at block x 10 is inside and one at block x 11 is not.
            BlockPos pos = player.blockPosition();
            int minX = Math.min(minimum.x(), maximum.x());
            int minY = Math.min(minimum.y(), maximum.y());
            int minZ = Math.min(minimum.z(), maximum.z());
            int maxX = Math.max(minimum.x(), maximum.x());
            int maxY = Math.max(minimum.y(), maximum.y());
            int maxZ = Math.max(minimum.z(), maximum.z());

            return pos.getX() >= minX && pos.getX() <= maxX
                    && pos.getY() >= minY && pos.getY() <= maxY
                    && pos.getZ() >= minZ && pos.getZ() <= maxZ;
        }
    }

    /**
     * Integer block corner used by JailRegion.
     */
    public record BlockPosition(int x, int y, int z) {
    }
}
