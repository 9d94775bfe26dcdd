/*
 * Registers /delhome <name>, which needs the delete-home permission and passes the name to
 * HomeCommandUtil.deleteHome. Unlike /home and /sethome it has no bare form, so a name must always
 * be given. The shared suggestions offer the caller's saved homes.
 */
package com.solvenor.command.home;

import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class DeleteHomeCommand {

    private DeleteHomeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("delhome")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_DELETE_HOME))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(HomeCommandUtil.homeSuggestions())
                        .executes(context -> HomeCommandUtil.deleteHome(context, StringArgumentType.getString(context, "name")))));
    }
}
