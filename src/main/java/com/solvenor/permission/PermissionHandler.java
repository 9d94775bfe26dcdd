package com.solvenor.permission;

import net.minecraft.server.level.ServerPlayer;

/**
 * A single method, so a lambda can act as a handler, as the deny-all defaults do.
 */
@FunctionalInterface
public interface PermissionHandler {
    /**
     * Evaluates the player for the requested permission node.
     *
     * @param player player to evaluate
     * @param permission permission node
     * @return {@code true} if the player should be treated as granted
     */
    boolean hasPermission(ServerPlayer player, String permission);
}
