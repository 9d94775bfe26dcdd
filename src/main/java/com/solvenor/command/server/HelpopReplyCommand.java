/*
 * Registers a /helpopreply command that lets a permitted sender answer one online player. The
 * reply goes to the target as a system message. A staff copy goes through CommandUtil.notify to
 * the other online holders of the same permission and to the server console, and the sender gets a
 * confirmation. The target is resolved before the message is read, so an unknown or offline name
 * fails with the argument's error and nothing is sent.
 */
package com.solvenor.command.server;

import com.solvenor.command.util.CommandUtil;
import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class HelpopReplyCommand {
    private HelpopReplyCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("helpopreply")
            .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_HELPOP_REPLY))
            .then(Commands.argument("target", EntityArgument.player())
                .then(Commands.argument("message", StringArgumentType.greedyString())
                    .executes(HelpopReplyCommand::reply))));
    }

    private static int reply(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        String message = StringArgumentType.getString(context, "message");
        target.sendSystemMessage(Localization.formatted("commands.solvenor.helpopreply.received", source.getDisplayName(), message));
        CommandUtil.notify(source, Localization.formatted("commands.solvenor.helpopreply.staff",
            source.getDisplayName(), target.getName(), message), SolvenorPermission.COMMAND_HELPOP_REPLY);
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.helpopreply.sent", target.getName(), message), false);
        return 1;
    }
}
