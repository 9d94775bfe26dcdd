/*
 * Registers /sethome, which saves the caller's home through HomeCommandUtil.setHome. With no
 * argument it saves under "home", the name that bare /home teleports to. Unlike /home and
 * /delhome, the named form has no suggestion provider.
 */
package com.solvenor.command.home;

import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class SetHomeCommand {

    private SetHomeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("sethome")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_SET_HOME))
                .executes(context -> HomeCommandUtil.setHome(context, "home"))
                .then(Commands.argument("name", StringArgumentType.word())
                        .executes(context -> HomeCommandUtil.setHome(context, StringArgumentType.getString(context, "name")))));
    }
}
