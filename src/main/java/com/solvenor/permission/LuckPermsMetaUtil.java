/*
 * Reads a player's prefix, suffix, numeric "weight" meta value and primary group from LuckPerms
 * entirely through reflection. Every public getter goes through ensureAdapter, which lazily finds
 * the provider, the player adapter for ServerPlayer and six Method handles, caches them in static
 * volatile fields and reuses them afterwards. The lookup only runs while PermissionHandlers
 * reports LuckPerms as active, so PermissionHandlers.bootstrap has to run first. A reflective
 * failure makes the getter return null, or 0 for weight, instead of throwing.
 */
package com.solvenor.permission;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;

public final class LuckPermsMetaUtil {
    /**
     * Fully qualified names handed to Class.forName, kept as strings so this class names no
     * LuckPerms API type directly.
     */
    private static final String PROVIDER_CLASS = "net.luckperms.api.LuckPermsProvider";
    private static final String PLAYER_ADAPTER_CLASS = "net.luckperms.api.platform.PlayerAdapter";
    private static final String META_DATA_CLASS = "net.luckperms.api.cacheddata.CachedMetaData";
    private static final String USER_CLASS = "net.luckperms.api.model.user.User";

    /**
     * Cached reflective state, written together under the class lock in ensureAdapter and cleared
     * together by clearReflection; volatile so threads on the lock-free fast path see what another
     * thread published.
     */
    private static volatile Object adapter;
    private static volatile Method getMetaDataMethod;
    private static volatile Method getUserMethod;
    private static volatile Method getPrefixMethod;
    private static volatile Method getSuffixMethod;
    private static volatile Method getMetaValueMethod;
    private static volatile Method getPrimaryGroupMethod;
    /**
     * Set when a required class cannot be found; after that ensureAdapter returns false at once,
     * and nothing in this class resets it.
     */
    private static volatile boolean classesMissing;

    private LuckPermsMetaUtil() {
    }

    /**
     * Returns null when LuckPerms is inactive or unreachable, when the reflective call throws, or
     * when the result is not a String.
     */
    public static String getPrefix(ServerPlayer player) {
        Object meta = getMeta(player);
        if (meta == null || getPrefixMethod == null) {
            return null;
        }
        try {
            Object value = getPrefixMethod.invoke(meta);
            return value instanceof String prefix ? prefix : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String getSuffix(ServerPlayer player) {
        Object meta = getMeta(player);
        if (meta == null || getSuffixMethod == null) {
            return null;
        }
        try {
            Object value = getSuffixMethod.invoke(meta);
            return value instanceof String suffix ? suffix : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Falls back to 0 whenever meta data is unavailable, so a player without LuckPerms data gets
     * the same weight as one whose weight is 0.
     */
    public static int getWeight(ServerPlayer player) {
        Object meta = getMeta(player);
        if (meta == null) {
            return 0;
        }
        return extractWeight(meta);
    }

    public static String getPrimaryGroup(ServerPlayer player) {
        // Unlike the meta getters this goes through the User object, so it needs both
        // getUserMethod and getPrimaryGroupMethod.
        if (!ensureAdapter() || getUserMethod == null) {
            return null;
        }
        if (getPrimaryGroupMethod == null) {
            return null;
        }
        try {
            // The player is passed as the single Object argument, matching the getUser(Object)
            // signature found by reflection.
            Object user = getUserMethod.invoke(adapter, player);
            if (user == null) {
                return null;
            }
            Object primaryGroup = getPrimaryGroupMethod.invoke(user);
            return primaryGroup instanceof String groupName ? groupName : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads the "weight" meta key and parses it as a decimal int: "10" gives 10, while a missing
     * key, a blank value, "abc", " 10" or an out-of-range value such as "3000000000" all give 0.
     */
    private static int extractWeight(Object metaData) {
        if (getMetaValueMethod == null) {
            return 0;
        }
        try {
            Object value = getMetaValueMethod.invoke(metaData, "weight");
            if (!(value instanceof String stringValue) || stringValue.isBlank()) {
                return 0;
            }
            try {
                return Integer.parseInt(stringValue);
            } catch (NumberFormatException ignored) {
                return 0;
            }
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static Object getMeta(ServerPlayer player) {
        if (!ensureAdapter() || getMetaDataMethod == null) {
            return null;
        }
        try {
            return getMetaDataMethod.invoke(adapter, player);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Double-checked lazy initialisation: the check outside the lock avoids locking once the cache
     * is filled, and the repeat inside the lock stops two threads from both running the lookup.
     */
    private static boolean ensureAdapter() {
        if (classesMissing) {
            return false;
        }
        // Checked on every call, so nothing is looked up while PermissionHandlers reports
        // LuckPerms as inactive, even when the classes are on the class path.
        if (!PermissionHandlers.isLuckPermsActive()) {
            return false;
        }
        if (adapter != null && getMetaDataMethod != null) {
            return true;
        }

        synchronized (LuckPermsMetaUtil.class) {
            if (adapter != null && getMetaDataMethod != null) {
                return true;
            }
            try {
                ClassLoader classLoader = LuckPermsMetaUtil.class.getClassLoader();
                // Passing false loads each class without running its static initialiser; LuckPerms
                // code first runs when get() is invoked below.
                Class<?> providerClass = Class.forName(PROVIDER_CLASS, false, classLoader);
                Class<?> playerAdapterClass = Class.forName(PLAYER_ADAPTER_CLASS, false, classLoader);
                Class<?> metaDataClass = Class.forName(META_DATA_CLASS, false, classLoader);
                Class<?> userClass = Class.forName(USER_CLASS, false, classLoader);

                // get() is static, hence the null receiver; if LuckPerms has not finished loading
                // the call throws, which lands in the Throwable branch and lets a later call try
                // again.
                Object provider = providerClass.getMethod("get").invoke(null);
                Object resolvedAdapter = Class.forName("net.luckperms.api.LuckPerms", false, classLoader)
                        .getMethod("getPlayerAdapter", Class.class).invoke(provider, ServerPlayer.class);

                // PlayerAdapter is generic, so its getMetaData and getUser parameters erase to
                // Object and must be looked up with Object.class.
                Method metaDataMethod = playerAdapterClass.getMethod("getMetaData", Object.class);
                Method userMethod = playerAdapterClass.getMethod("getUser", Object.class);
                Method prefixMethod = metaDataClass.getMethod("getPrefix");
                Method suffixMethod = metaDataClass.getMethod("getSuffix");
                Method metaValueMethod = metaDataClass.getMethod("getMetaValue", String.class);
                Method primaryGroupMethod = userClass.getMethod("getPrimaryGroup");

                // The fields are assigned only after every lookup has succeeded, so a failure
                // part-way never leaves a partly filled cache.
                adapter = resolvedAdapter;
                getMetaDataMethod = metaDataMethod;
                getUserMethod = userMethod;
                getPrefixMethod = prefixMethod;
                getSuffixMethod = suffixMethod;
                getMetaValueMethod = metaValueMethod;
                getPrimaryGroupMethod = primaryGroupMethod;
            } catch (ClassNotFoundException ignored) {
                classesMissing = true;
                clearReflection();
            } catch (Throwable ignored) {
                clearReflection();
            }
        }
        // Re-read rather than returning true directly, so both failure branches report false.
        return adapter != null && getMetaDataMethod != null;
    }

    private static void clearReflection() {
        adapter = null;
        getMetaDataMethod = null;
        getUserMethod = null;
        getPrefixMethod = null;
        getSuffixMethod = null;
        getMetaValueMethod = null;
        getPrimaryGroupMethod = null;
    }
}
