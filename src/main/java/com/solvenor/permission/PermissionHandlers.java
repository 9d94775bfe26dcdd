/*
 * Chooses once which PermissionHandler the permission code uses and records whether LuckPerms is
 * active. bootstrap has to run before get and isLuckPermsActive give real answers; until then get
 * returns a handler that denies everything and isLuckPermsActive is false.
 */
package com.solvenor.permission;

import com.solvenor.Constants;
import com.solvenor.platform.Services;

public final class PermissionHandlers {
    private static PermissionHandler handler = (player, permission) -> false;
    private static boolean luckPermsActive;

    private PermissionHandlers() {
    }

    public static void bootstrap() {
        handler = discoverHandler();
    }

    public static PermissionHandler get() {
        return handler;
    }

    public static boolean isLuckPermsActive() {
        return luckPermsActive;
    }

    /**
     * When the luckperms mod is loaded, the LuckPerms handler is returned and the flag set; if
     * creating it throws, or the mod is absent, the flag stays false and a deny-all handler is
     * returned, leaving SolvenorPermissions with vanilla levels alone.
     */
    private static PermissionHandler discoverHandler() {
        if (Services.PLATFORM.isModLoaded("luckperms")) {
            try {
                PermissionHandler luckPermsHandler = LuckPermsPermissionHandler.create();
                luckPermsActive = true;
                Constants.LOG.info("LuckPerms detected - Solvenor permissions will be provided by the server configuration.");
                return luckPermsHandler;
            } catch (Throwable throwable) {
                luckPermsActive = false;
                Constants.LOG.error("Unable to initialise LuckPerms integration, falling back to vanilla permission levels.", throwable);
            }
        } else {
            luckPermsActive = false;
            Constants.LOG.info("LuckPerms not present - defaulting to vanilla operator levels for Solvenor commands.");
        }

        return (player, permission) -> false;
    }
}
