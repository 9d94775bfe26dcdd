/*
 * Registers /kick, which takes one online player and an optional message as the reason. The root
 * node is shown only to sources with the kick permission. On execution, the target check runs
 * first. Then the target is disconnected with a localized message, the source gets a success
 * message, and a notice goes to CommandUtil.notify under the kick-notify permission. Each message
 * has a plain key and a ".reason" key, chosen by whether a reason was given.
 */
package com.solvenor.command.admin;

import com.solvenor.command.util.CommandUtil;
import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.MessageArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Kicks a player, replacing the vanilla command. */
public final class KickCommand {

    private KickCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The form without a reason passes null, and kick uses null to choose the keys without
        // ".reason".
        dispatcher.register(Commands.literal("kick")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_KICK))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(context -> kick(context, null))
                        .then(Commands.argument("reason", MessageArgument.message())
                                .executes(context -> kick(context, MessageArgument.getMessage(context, "reason"))))));
    }

    private static int kick(CommandContext<CommandSourceStack> context, Component reason) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        // Runs before the disconnect, so if it throws, the target stays connected and nothing is
        // reported.
        CommandUtil.ensureCanAffect(source, target, SolvenorPermission.COMMAND_KICK_EXEMPT, SolvenorPermission.COMMAND_KICK_FORCE);
        // Read before the disconnect, and reused in both the success message and the notice.
        Component name = target.getName();
        target.connection.disconnect(reason == null
                ? Localization.formatted("commands.solvenor.kick.disconnect")
                : Localization.formatted("commands.solvenor.kick.disconnect.reason", reason));
        Component success = reason == null
                ? Localization.formatted("commands.solvenor.kick.success", name)
                : Localization.formatted("commands.solvenor.kick.success.reason", name, reason);
        // Passing true also broadcasts the success message to other operators, as vanilla commands
        // do.
        source.sendSuccess(() -> success, true);
        CommandUtil.notify(source, reason == null
                        ? Localization.formatted("commands.solvenor.kick.notify", source.getDisplayName(), name)
                        : Localization.formatted("commands.solvenor.kick.notify.reason", source.getDisplayName(), name, reason),
                SolvenorPermission.COMMAND_KICK_NOTIFY);
        return 1;
    }
}
