/*
 * Shows a multi-line message of the day to the calling player. It reads the text for a
 * localization key as a raw string and splits it into lines. Each line is trimmed, converted from
 * legacy formatting codes to a chat component and sent, and blank lines are skipped. The command
 * result is the number of lines actually sent.
 */
package com.solvenor.command.server;

import com.solvenor.chat.ChatFormatter;
import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class MotdCommand {
    private static final String MOTD_KEY = "commands.solvenor.motd";

    private MotdCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("motd")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_MOTD))
                .executes(MotdCommand::showMotd));
    }

    private static int showMotd(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // The raw string is used instead of a formatted component so it can be split into lines
        // before conversion. A null or blank value means no MOTD, and the command quietly returns
        // 0.
        String motd = Localization.raw(MOTD_KEY);
        if (motd == null || motd.isBlank()) {
            return 0;
        }
        int lines = 0;
        // The pattern accepts both "\n" and "\r\n" endings. For example, "A\r\n\r\nB" splits into
        // "A", "" and "B", and the empty middle entry is skipped.
        for (String rawLine : motd.split("\r?\n")) {
            String trimmed = rawLine.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            Component component = ChatFormatter.legacyToComponent(trimmed);
            // A line whose converted component renders as blank text is dropped too, so it neither
            // reaches the player nor counts toward the result.
            if (component == null || component.getString().isBlank()) {
                continue;
            }
            player.sendSystemMessage(component);
            lines++;
        }
        return lines;
    }
}
