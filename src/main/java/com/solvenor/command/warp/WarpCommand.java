/*
 * Registers /warp <name> for holders of the warp permission, suggests stored warp names and sends
 * the player there through WarpCommandUtil.teleportWarp, either at once or after the configured
 * delay.
 */
package com.solvenor.command.warp;

import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class WarpCommand {

    private WarpCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("warp")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_WARP))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(WarpCommandUtil.warpSuggestions())
                        .executes(context -> WarpCommandUtil.teleportWarp(context, StringArgumentType.getString(context, "name")))));
    }
}
