package com.solvenor.platform.services;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Utility methods for platform specific functionality.
 */
public interface IPlatformHelper {

    /**
     * Get the name of the current platform.
     *
     * @return The readable platform name.
     */
    String getPlatformName();

    /**
     * Check if a mod with the modid is present.
     *
     * @param modId the id of the mod to check
     * @return If the mod is present
     */
    boolean isModLoaded(String modId);

    /**
     * Whether the current environment is a development environment.
     *
     * @return {@code true} if the mod has been loaded in a development environment
     */
    boolean isDevelopmentEnvironment();

    /**
     * Returns "development" or "production", depending only on isDevelopmentEnvironment.
     */
    default String getEnvironmentName(){
        return isDevelopmentEnvironment() ? "development" : "production";
    }

    /**
     * Update the vanilla tab list display name of the supplied player.
     *
     * @param player the player whose display name should change
     * @param displayName the formatted name to show in the tab list
     * @return {@code true} if the update was sent successfully, otherwise {@code false}
     */
    default boolean updateTabDisplay(ServerPlayer player, Component displayName) {
        return false;
    }

    /**
     * Clears any custom tab list display name for the supplied {@link ServerPlayer}.
     *
     * @param player the player whose display name should be cleared
     * @return {@code true} if the clear was sent successfully, otherwise {@code false}
     */
    default boolean clearTabDisplay(ServerPlayer player) {
        return false;
    }
}
