/*
 * Registers /home, which teleports to a saved home through HomeCommandUtil.teleportHome. Without
 * an argument it uses the name "home", the same default that bare /sethome saves under, so the two
 * bare commands pair up. With a name it teleports to that home and suggests the caller's saved
 * names.
 */
package com.solvenor.command.home;

import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class HomeCommand {

    private HomeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("home")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_HOME))
                .executes(context -> HomeCommandUtil.teleportHome(context, "home"))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(HomeCommandUtil.homeSuggestions())
                        .executes(context -> HomeCommandUtil.teleportHome(context, StringArgumentType.getString(context, "name")))));
    }
}
