/*
 * Registers /suicide, which kills the player who runs it and then sends them a success message.
 * getPlayerOrException makes the command fail with a syntax exception for sources that are not
 * players.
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
import net.minecraft.server.level.ServerPlayer;

public final class SuicideCommand {
    private SuicideCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("suicide")
            .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_SUICIDE))
            .executes(SuicideCommand::suicide));
    }

    private static int suicide(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // Kills in the player's own level. The message is sent after the kill.
        player.kill(player.level());
        player.sendSystemMessage(Localization.formatted("commands.solvenor.suicide.success"));
        return 1;
    }
}
