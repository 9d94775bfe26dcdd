/*
 * Answers permission checks from LuckPerms' cached permission data, through a
 * PlayerAdapter<ServerPlayer> that is created on first use and then shared by every call.
 * PermissionHandlers.discoverHandler builds it through create() when the luckperms mod is present,
 * and SolvenorPermissions calls hasPermission. A check made before LuckPerms has loaded returns
 * false and leaves the adapter unset, so the next check tries again.
 */
package com.solvenor.permission;

import com.solvenor.Constants;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.platform.PlayerAdapter;
import net.luckperms.api.util.Tristate;
import net.minecraft.server.level.ServerPlayer;

final class LuckPermsPermissionHandler implements PermissionHandler {
    /**
     * Stays null until LuckPermsProvider.get() first succeeds; a failed attempt stores nothing.
     */
    private final AtomicReference<PlayerAdapter<ServerPlayer>> adapter = new AtomicReference<>();
    /**
     * Makes the not-loaded warning appear at most once per handler, however many early checks
     * fail.
     */
    private final AtomicBoolean warnedNotLoaded = new AtomicBoolean();

    private LuckPermsPermissionHandler() {
    }

    /**
     * Factory used by PermissionHandlers; no LuckPerms lookup happens here, only on the first
     * hasPermission call.
     */
    static PermissionHandler create() {
        return new LuckPermsPermissionHandler();
    }

    private PlayerAdapter<ServerPlayer> resolveAdapter() {
        PlayerAdapter<ServerPlayer> current = adapter.get();
        if (current != null) {
            return current;
        }

        LuckPerms luckPerms = LuckPermsProvider.get();
        PlayerAdapter<ServerPlayer> created = luckPerms.getPlayerAdapter(ServerPlayer.class);
        // When two threads race, compareAndSet keeps the first stored adapter and the losing
        // thread returns that one instead of its own.
        if (adapter.compareAndSet(null, created)) {
            return created;
        }
        return adapter.get();
    }

    @Override
    public boolean hasPermission(ServerPlayer player, String permission) {
        try {
            CachedPermissionData data = resolveAdapter().getPermissionData(player);
            Tristate result = data.checkPermission(permission);
            // asBoolean maps TRUE to true and both FALSE and UNDEFINED to false, so an unset node
            // counts as denied and the caller's vanilla fallback decides.
            return result.asBoolean();
        } catch (IllegalStateException notLoaded) {
            // LuckPerms throws if queried before the provider has been initialised. Log once and
            // fall back to a denied result so that the caller can apply its vanilla fallback.
            if (warnedNotLoaded.compareAndSet(false, true)) {
                Constants.LOG.warn("LuckPerms API requested before it finished loading; Solvenor will retry on the next permission check.");
            }
            return false;
        }
    }
}
