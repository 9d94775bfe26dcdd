/*
 * Registers /help, which lists only the root commands the source can use, sorted by name and
 * prefixed with "/". "/help <command>" prints the usage lines for one of those commands, with tab
 * suggestions drawn from the same list. A command the source cannot use gets the same "unknown"
 * failure as a name that does not exist.
 */
package com.solvenor.command.server;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

public final class HelpCommand {
    private HelpCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The dispatcher is captured here, so list and usage see every command registered in it at
        // run time, not just the ones present at registration.
        dispatcher.register(Commands.literal("help")
            .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_HELP))
            .executes(context -> list(context, dispatcher))
            .then(Commands.argument("command", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(usableNames(dispatcher, context.getSource()), builder))
                .executes(context -> usage(context, dispatcher))));
    }

    private static int list(CommandContext<CommandSourceStack> context, CommandDispatcher<CommandSourceStack> dispatcher) {
        List<String> names = usableNames(dispatcher, context.getSource());
        // For example, names [back, home] become "/back, /home".
        String joined = String.join(", ", names.stream().map(name -> "/" + name).toList());
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.help.header", names.size()), false);
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.help.list", joined), false);
        // Returns how many commands are listed.
        return names.size();
    }

    private static int usage(CommandContext<CommandSourceStack> context, CommandDispatcher<CommandSourceStack> dispatcher) {
        CommandSourceStack source = context.getSource();
        String name = StringArgumentType.getString(context, "command");
        // Matches the name exactly against the root's children only.
        CommandNode<CommandSourceStack> node = dispatcher.getRoot().getChild(name);
        if (node == null || !node.canUse(source)) {
            source.sendFailure(Localization.formatted("commands.solvenor.help.unknown", name));
            return 0;
        }
        // Gets one usage string per child branch the source can use. A command with no children
        // gives an empty collection and is shown as just "/name".
        Collection<String> usages = dispatcher.getSmartUsage(node, source).values();
        if (usages.isEmpty()) {
            source.sendSuccess(() -> Localization.formatted("commands.solvenor.help.usage", "/" + name), false);
            return 1;
        }
        // For example, /repair prints lines such as "/repair all" and "/repair armor", and the
        // count of these lines is returned.
        for (String usage : usages) {
            source.sendSuccess(() -> Localization.formatted("commands.solvenor.help.usage", "/" + name + " " + usage), false);
        }
        return usages.size();
    }

    /**
     * Sorted in plain String order.
     */
    private static List<String> usableNames(CommandDispatcher<CommandSourceStack> dispatcher, CommandSourceStack source) {
        return dispatcher.getRoot().getChildren().stream()
            .filter(node -> node.canUse(source))
            .map(CommandNode::getName)
            .sorted()
            .toList();
    }
}
