/*
 * Registers the argument-free /homes command, which needs the list-homes permission and runs
 * HomeCommandUtil.listHomes to show the caller's saved home names and return how many there are.
 */
package com.solvenor.command.home;

import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class ListHomesCommand {

    private ListHomesCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("homes")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_LIST_HOMES))
                .executes(HomeCommandUtil::listHomes));
    }
}
