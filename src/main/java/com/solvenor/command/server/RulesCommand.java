/*
 * Prints the server rules to whoever runs the command, as a header followed by a fixed list of
 * localized lines. A player is not required, so the console can use it too. The result is the
 * number of lines sent.
 */
package com.solvenor.command.server;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class RulesCommand {
    /**
     * List order is display order. Adding a key here adds a line and raises the command result
     * with no other change.
     */
    private static final List<String> RULE_LINE_KEYS = List.of(
            "commands.solvenor.rules.line1",
            "commands.solvenor.rules.line2",
            "commands.solvenor.rules.line3",
            "commands.solvenor.rules.line4",
            "commands.solvenor.rules.line5"
    );

    private RulesCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("rules")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_RULES))
                .executes(RulesCommand::showRules));
    }

    private static int showRules(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Passing false keeps the feedback to the caller only, so operators are not notified each
        // time someone reads the rules.
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.rules.header"), false);
        RULE_LINE_KEYS.forEach(key -> source.sendSuccess(() -> Localization.formatted(key), false));
        // The five rule lines plus the header give a result of 6.
        return RULE_LINE_KEYS.size() + 1;
    }
}
