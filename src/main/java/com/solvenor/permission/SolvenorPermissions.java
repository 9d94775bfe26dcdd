/*
 * Decides whether a command source or player may use a node by combining the active
 * PermissionHandler with a vanilla operator level. With LuckPerms active, a LuckPerms grant
 * returns true at once, and a denial still lets the vanilla level decide when the flag allows it
 * or the level is 0. Without LuckPerms, only the vanilla level counts.
 */
package com.solvenor.permission;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class SolvenorPermissions {
    private SolvenorPermissions() {
    }

    public static boolean check(CommandSourceStack source, SolvenorPermission permission) {
        return check(source, permission.node(), permission.fallbackLevel(), permission.allowFallbackWithLuckPerms());
    }

    public static boolean check(ServerPlayer player, SolvenorPermission permission) {
        return check(player, permission.node(), permission.fallbackLevel(), permission.allowFallbackWithLuckPerms());
    }

    /**
     * Shorthand overloads default the flag to true, so the vanilla level can still grant access
     * with LuckPerms active.
     */
    public static boolean check(CommandSourceStack source, String permission, int fallbackLevel) {
        return check(source, permission, fallbackLevel, true);
    }

    public static boolean check(CommandSourceStack source, String permission, int fallbackLevel, boolean allowFallbackWithLuckPerms) {
        // A negative fallbackLevel makes fallback false, so only LuckPerms can grant; without
        // LuckPerms that node is then denied to everyone.
        boolean fallback = fallbackLevel >= 0 && source.hasPermission(fallbackLevel);
        // Level 0 allows the fallback whatever the flag says. Example: with level 2 and the flag
        // false, an operator at level 4 whom LuckPerms denies gets false; with the flag true the
        // same operator gets true.
        boolean allowFallback = allowFallbackWithLuckPerms || fallbackLevel == 0;
        if (source.getEntity() instanceof ServerPlayer player) {
            if (PermissionHandlers.isLuckPermsActive()) {
                if (PermissionHandlers.get().hasPermission(player, permission)) {
                    return true;
                }
                return allowFallback && fallback;
            }
            return fallback;
        }

        // Console and command blocks should inherit the fallback levels.
        return fallback;
    }

    public static boolean check(ServerPlayer player, String permission, int fallbackLevel) {
        return check(player, permission, fallbackLevel, true);
    }

    public static boolean check(ServerPlayer player, String permission, int fallbackLevel, boolean allowFallbackWithLuckPerms) {
        // Same rule as the source overload, using the player's own operator level; there is no
        // console case here.
        boolean fallback = fallbackLevel >= 0 && player.hasPermissions(fallbackLevel);
        boolean allowFallback = allowFallbackWithLuckPerms || fallbackLevel == 0;
        if (PermissionHandlers.isLuckPermsActive()) {
            if (PermissionHandlers.get().hasPermission(player, permission)) {
                return true;
            }
            return allowFallback && fallback;
        }
        return fallback;
    }
}
