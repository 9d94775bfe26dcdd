/*
 * Registers a private-message command under three aliases and delivers the messages it receives.
 * register builds one identical tree for each alias through registerLiteral, and every tree ends
 * in send. send needs a player as the sender. It checks the sender's mute state in the shared data
 * storage, then sends a localized line to the target and a confirmation back to the sender.
 */
package com.solvenor.command.server;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.MessageArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class MessageCommands {
    private MessageCommands() {
    }

    /**
     * Each alias gets its own full tree, so "msg", "tell" and "m" take the same arguments and
     * reach the same handler.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        registerLiteral(dispatcher, "msg");
        registerLiteral(dispatcher, "tell");
        registerLiteral(dispatcher, "m");
    }

    /**
     * The tree runs literal, then exactly one online player, then the rest of the input as the
     * message text, so it only executes once both arguments are given. The requires predicate
     * hides the whole alias from sources without the permission.
     */
    private static void registerLiteral(CommandDispatcher<CommandSourceStack> dispatcher, String literal) {
        dispatcher.register(
                Commands.literal(literal)
                        .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_MESSAGE))
                        .then(Commands.argument("target", EntityArgument.player())
                                .then(Commands.argument("message", MessageArgument.message())
                                        .executes(MessageCommands::send)))
        );
    }

    private static int send(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // getPlayerOrException throws for non-player sources such as the console, so those fail
        // here before the mute check or any delivery.
        ServerPlayer sender = context.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        Component message = MessageArgument.getMessage(context, "message");
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        // Mute state is looked up by the sender's UUID. A muted sender gets a failure and a result
        // of 0, and the target receives nothing.
        if (storage.isMuted(sender.getUUID())) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.msg.muted"));
            return 0;
        }
        // The target sees the sender's name with the text, and the sender sees the target's name
        // with the same text; 1 counts the single delivered message.
        target.sendSystemMessage(Localization.formatted("commands.solvenor.msg.received", sender.getName(), message));
        sender.sendSystemMessage(Localization.formatted("commands.solvenor.msg.sent", target.getName(), message));
        return 1;
    }
}
