/*
 * Runs one-time startup and command registration for the mod, delegating each step to its own
 * manager.
 */
package com.solvenor;

import com.solvenor.config.ModConfig;
import com.solvenor.core.SolvenorCommands;
import com.solvenor.localization.Localization;
import com.solvenor.managers.KitManager;
import com.solvenor.permission.PermissionHandlers;
import com.solvenor.platform.Services;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class SolvenorMod {
    private SolvenorMod() {
    }

    /**
     * Order matters: ModConfig must load first because the Localization call reads the configured
     * language from it, and permission handlers are bootstrapped last, before the startup line is
     * logged.
     */
    public static void init() {
        ModConfig.load();
        KitManager.load();
        Localization.load(ModConfig.get().language().language());
        PermissionHandlers.bootstrap();
        Constants.LOG.info("Solvenor initialised on {} in {} mode",
                Services.PLATFORM.getPlatformName(),
                Services.PLATFORM.getEnvironmentName());
    }

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher,
                                        CommandBuildContext context,
                                        Commands.CommandSelection selection) {
        SolvenorCommands.register(dispatcher, context, selection);
    }
}
