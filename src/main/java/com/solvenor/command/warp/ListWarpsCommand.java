/*
 * Registers /warps for holders of the list-warps permission; it takes no arguments, and
 * WarpCommandUtil.listWarps prints the names and returns their count.
 */
package com.solvenor.command.warp;

import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class ListWarpsCommand {

    private ListWarpsCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("warps")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_LIST_WARPS))
                .executes(WarpCommandUtil::listWarps));
    }
}
