package com.solvenor.command.admin;

import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class UnbanCommand {
    private UnbanCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("unban")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_UNBAN))
                .then(Commands.argument("target", StringArgumentType.word())
                        .executes(context -> forward(context.getSource(), "pardon " + StringArgumentType.getString(context, "target")))));
    }

    private static int forward(CommandSourceStack source, String command) {
        source.getServer().getCommands().performPrefixedCommand(source, command);
        return 1;
    }
}
