/*
 * Registers /vanish and its short form /v behind the same vanish permission. Each run toggles the
 * executing player's vanished state through VanishManager and tells that player the new state.
 */
package com.solvenor.command.admin;

import com.solvenor.localization.Localization;
import com.solvenor.managers.VanishManager;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public final class VanishCommand {
    private VanishCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Two independent literal trees come from one helper, so both names share the same
        // requirement and behaviour.
        dispatcher.register(buildCommand("vanish"));
        dispatcher.register(buildCommand("v"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildCommand(String literal) {
        return Commands.literal(literal)
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_VANISH))
                .executes(context -> execute(context.getSource().getPlayerOrException()));
    }

    private static int execute(ServerPlayer player) {
        // The new state is the inverse of the state read just before the write, so repeated runs
        // alternate on and off.
        boolean enable = !VanishManager.isVanished(player);
        VanishManager.setVanished(player, enable);
        if (enable) {
            player.sendSystemMessage(Localization.formatted("commands.solvenor.vanish.enabled"));
        } else {
            player.sendSystemMessage(Localization.formatted("commands.solvenor.vanish.disabled"));
        }
        return 1;
    }
}
