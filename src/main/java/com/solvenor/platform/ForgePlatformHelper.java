/*
 * Answers the platform service on Forge. It reports whether a mod is loaded through ModList,
 * treats any non-production FMLLoader run as a development environment and hands tab-list name
 * changes to TabDisplayUpdater.
 */
package com.solvenor.platform;

import com.solvenor.platform.services.IPlatformHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLLoader;

/** Forge implementation of the platform helper, registered through META-INF/services. */
public class ForgePlatformHelper implements IPlatformHelper {

    @Override
    public String getPlatformName() {
        return "Forge";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return !FMLLoader.isProduction();
    }

    @Override
    public boolean updateTabDisplay(ServerPlayer player, Component displayName) {
        return TabDisplayUpdater.sendTabDisplayUpdate(player, displayName);
    }

    @Override
    public boolean clearTabDisplay(ServerPlayer player) {
        // Clearing reuses the update path with a null display name.
        return TabDisplayUpdater.sendTabDisplayUpdate(player, null);
    }
}
