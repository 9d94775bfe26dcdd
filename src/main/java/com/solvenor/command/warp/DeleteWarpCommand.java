/*
 * Registers /delwarp <name> for holders of the delete-warp permission, suggests stored warp names
 * and passes the single word to WarpCommandUtil.deleteWarp, which reports the removal or a missing
 * warp.
 */
package com.solvenor.command.warp;

import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class DeleteWarpCommand {

    private DeleteWarpCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("delwarp")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_DELETE_WARP))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(WarpCommandUtil.warpSuggestions())
                        .executes(context -> WarpCommandUtil.deleteWarp(context, StringArgumentType.getString(context, "name")))));
    }
}
