/*
 * Registers /setwarp <name> for holders of the set-warp permission and passes the name and the
 * executing player to WarpCommandUtil.setWarp. Unlike /warp and /delwarp, it offers no name
 * suggestions, since the name is usually new.
 */
package com.solvenor.command.warp;

import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class SetWarpCommand {

    private SetWarpCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setwarp")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_SET_WARP))
                .then(Commands.argument("name", StringArgumentType.word())
                        .executes(context -> WarpCommandUtil.setWarp(context, StringArgumentType.getString(context, "name")))));
    }
}
