/*
 * Forwards server and player lifecycle callbacks to the storage, teleport-delay, AFK, vanish, tab
 * and jail handlers in a fixed order. Calls that need a MinecraftServer run only when the player's
 * level reports one. Handlers that take only the player still run when it does not. The class
 * keeps no state of its own and cannot be instantiated.
 */
package com.solvenor.event;

import com.solvenor.command.admin.JailHooks;
import com.solvenor.command.admin.JailRestrictions;
import com.solvenor.managers.AfkManager;
import com.solvenor.managers.TabManager;
import com.solvenor.managers.VanishManager;
import com.solvenor.storage.SolvenorDataStorage;
import com.solvenor.teleport.TeleportDelayManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Collection of glue methods that forward server and player events to the mod's managers.
 */
public final class SolvenorCommonEvents {

    private SolvenorCommonEvents() {
    }

    /**
     * Once per server tick, AFK timeouts and kicks run first, then storage ticking, then pending
     * teleport delays, and the tab update runs last.
     */
    public static void onServerTick(MinecraftServer server) {
        AfkManager.handleServerTick(server);
        SolvenorDataStorage.get(server).tick();
        TeleportDelayManager.get(server).tick(server);
        TabManager.handleServerTick(server);
    }

    public static void onPlayerJoin(ServerPlayer player) {
        // With no server, storage and login bookkeeping are skipped, but the jail, AFK, vanish and
        // tab join handlers still run.
        MinecraftServer server = player.level().getServer();
        if (server != null) {
            SolvenorDataStorage storage = SolvenorDataStorage.get(server);
            // The whois snapshot is refreshed before the login is recorded, so the recorded login
            // sits alongside current player data.
            storage.updateWhoisSnapshot(player);
            storage.recordLogin(player);
        }
        JailHooks.handlePlayerJoin(player);
        AfkManager.handlePlayerJoin(player);
        VanishManager.handlePlayerJoin(player);
        TabManager.handlePlayerJoin(player);
    }

    /**
     * The quit path updates the snapshot and records the logout before teleport, vanish, tab, AFK
     * and jail-notice state for the player is dropped.
     */
    public static void onPlayerQuit(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server != null) {
            SolvenorDataStorage storage = SolvenorDataStorage.get(server);
            storage.updateWhoisSnapshot(player);
            storage.recordLogout(player);
            TeleportDelayManager.get(server).handlePlayerQuit(player);
        }
        VanishManager.handlePlayerQuit(player);
        TabManager.handlePlayerQuit(player);
        AfkManager.handlePlayerQuit(player);
        JailRestrictions.clearNotice(player);
    }

    /**
     * The per-tick AFK handler compares the player's position with the last recorded one, so this
     * runs on every player tick and not only when the player moves.
     */
    public static void onPlayerTick(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server != null) {
            TeleportDelayManager.get(server).handlePlayerTick(player);
        }
        AfkManager.handlePlayerTick(player);
        VanishManager.handlePlayerTick(player);
    }

    /**
     * Damage counts as AFK activity before the teleport-delay manager is told about it. The AFK
     * part runs even when no server is available.
     */
    public static void onPlayerDamaged(ServerPlayer player) {
        AfkManager.handleDamage(player);
        MinecraftServer server = player.level().getServer();
        if (server != null) {
            TeleportDelayManager.get(server).handlePlayerDamage(player);
        }
    }

    /**
     * Without a server nothing is recorded. Otherwise the death cause is stored first, then
     * rememberBack is called for the same player.
     */
    public static void onPlayerDeath(ServerPlayer player, String cause) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        SolvenorDataStorage storage = SolvenorDataStorage.get(server);
        storage.recordDeath(player, cause);
        storage.rememberBack(player);
    }
}
