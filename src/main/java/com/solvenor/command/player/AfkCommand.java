/*
 * Registers an afk command that switches the executing player's AFK state through AfkManager,
 * flagging the change as manual.
 */
package com.solvenor.command.player;

import com.solvenor.managers.AfkManager;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public final class AfkCommand {
    private AfkCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("afk")
            .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_AFK))
            .executes(AfkCommand::toggleAfk));
    }

    private static int toggleAfk(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // The toggle is based on whatever isAfk reports, so a player who is already AFK is taken
        // out of AFK.
        boolean enable = !AfkManager.isAfk(player);
        AfkManager.setManualAfk(player, enable);
        // Returns 1 when AFK is switched on and 0 when it is switched off, so the command result
        // reflects the new state.
        return enable ? 1 : 0;
    }
}
