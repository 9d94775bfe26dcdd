/*
 * Registers /helpop, which takes the rest of the input as a message. It sends a notice with the
 * source's name and the message through CommandUtil.notify to holders of the helpop-reply
 * permission. The sender gets a confirmation that is not broadcast.
 */
package com.solvenor.command.server;

import com.solvenor.command.util.CommandUtil;
import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class HelpopCommand {
    private HelpopCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("helpop")
            .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_HELPOP))
            .then(Commands.argument("message", StringArgumentType.greedyString())
                .executes(HelpopCommand::send)));
    }

    private static int send(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String message = StringArgumentType.getString(context, "message");
        // The notice goes out before the sender's confirmation, and both use the same message
        // text.
        CommandUtil.notify(source, Localization.formatted("commands.solvenor.helpop.staff", source.getDisplayName(), message),
            SolvenorPermission.COMMAND_HELPOP_REPLY);
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.helpop.sent", message), false);
        return 1;
    }
}
