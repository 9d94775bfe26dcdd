/*
 * Registers a feed command that fills the hunger of the executing player or, with the feed-others
 * permission, of a selected player. The source gets a confirmation, and a target other than the
 * executor also gets a notice naming who fed them.
 */
package com.solvenor.command.player;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class FeedCommand {
    private FeedCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Without an argument the executor feeds itself, which fails for non-player sources.
        // Naming yourself through the target argument still counts as self in feed.
        dispatcher.register(Commands.literal("feed")
            .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_FEED))
            .executes(context -> feed(context, context.getSource().getPlayerOrException()))
            .then(Commands.argument("target", EntityArgument.player())
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_FEED_OTHERS))
                .executes(context -> feed(context, EntityArgument.getPlayer(context, "target")))));
    }

    private static int feed(CommandContext<CommandSourceStack> context, ServerPlayer target) throws CommandSyntaxException {
        // Eating 20 points fills the food bar from any level, because food is capped at 20.
        // Saturation gains 20 × 1.0 × 2 = 40, which is capped at the new food level of 20.
        target.getFoodData().eat(20, 1.0F);
        // Compares UUIDs. A source with no entity, such as the console, never counts as self, so
        // the target always receives a notice in that case.
        boolean self = context.getSource().getEntity() instanceof ServerPlayer executor && executor.getUUID().equals(target.getUUID());

        if (self) {
            context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.feed.self"), true);
        } else {
            context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.feed.other", target.getName()), true);
            // The notice names the source by its display name, so players are told who fed them
            // even when it was not another player.
            target.sendSystemMessage(Localization.formatted("commands.solvenor.feed.notice",
                context.getSource().getDisplayName()));
        }
        // Always returns 1, because the only failures happen earlier, as exceptions while
        // resolving the player.
        return 1;
    }
}
