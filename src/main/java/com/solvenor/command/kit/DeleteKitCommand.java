/*
 * Registers a delkit command that removes a stored kit by name and offers existing kit names as
 * tab completions. deleteKit uses the boolean from KitStorage.deleteKit to decide the outcome. On
 * false it sends a not-found failure and returns 0. Otherwise it announces the deletion and
 * returns 1.
 */
package com.solvenor.command.kit;

import com.solvenor.data.KitData;
import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.KitStorage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

public final class DeleteKitCommand {
    /**
     * Kit names are read from storage on each suggestion request, so kits created or deleted
     * moments earlier show up correctly.
     */
    private static final SuggestionProvider<CommandSourceStack> KIT_SUGGESTIONS = (context, builder) ->
        SharedSuggestionProvider.suggest(KitStorage.get(context.getSource().getServer()).getAllKits().stream().map(KitData::name).toList(), builder);

    private DeleteKitCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("delkit")
            .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_DELETE_KIT))
            .then(Commands.argument("name", StringArgumentType.word())
                .suggests(KIT_SUGGESTIONS)
                .executes(context -> deleteKit(context, StringArgumentType.getString(context, "name")))));
    }

    private static int deleteKit(CommandContext<CommandSourceStack> context, String name) {
        // A false result from storage is treated as "no kit by that name".
        if (!KitStorage.get(context.getSource().getServer()).deleteKit(name)) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.delkit.not_found", name));
            return 0;
        }
        // The true flag lets the success message also be relayed to other operators and the log,
        // not only to the sender.
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.delkit.deleted", name), true);
        return 1;
    }
}
