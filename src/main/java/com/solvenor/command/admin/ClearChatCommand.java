/*
 * Registers "clearchat" and its alias "cc" with the same permission and handler. The handler sends
 * a run of blank lines to every online player, then a broadcast naming who cleared the chat (or a
 * console variant), confirms to the sender, and echoes the broadcast to the server console.
 */
package com.solvenor.command.admin;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Clears the chat of every player by pushing blank lines. */
public final class ClearChatCommand {

    /**
     * The number of single-space lines each player receives before the broadcast.
     */
    private static final int CLEAR_LINES = 100;

    private ClearChatCommand() {
    }

    /** Registers the clearchat command and alias. */
    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(buildLiteral("clearchat"));
        dispatcher.register(buildLiteral("cc"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildLiteral(final String literal) {
        return Commands.literal(literal)
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_CLEAR_CHAT))
                .executes(ClearChatCommand::clearChat);
    }

    private static int clearChat(final CommandContext<CommandSourceStack> context) {
        final CommandSourceStack source = context.getSource();
        final MinecraftServer server = source.getServer();
        // With no server the command returns 0 and sends no messages.
        if (server == null) {
            return 0;
        }
        // Only a player executor is named. Any other source, such as the console, gets the console
        // wording.
        final MutableComponent broadcast = source.getEntity() instanceof ServerPlayer player
                ? Localization.formatted("commands.solvenor.clearchat.broadcast", player.getDisplayName())
                : Localization.formatted("commands.solvenor.clearchat.broadcast.console");
        for (final ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            for (int index = 0; index < CLEAR_LINES; index++) {
                viewer.sendSystemMessage(Component.literal(" "));
            }
            // Each recipient gets its own copy of the mutable broadcast component.
            viewer.sendSystemMessage(broadcast.copy());
        }
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.clearchat.success"), true);
        server.sendSystemMessage(broadcast.copy());
        return 1;
    }
}
