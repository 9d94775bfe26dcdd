/*
 * Sets the game mode of the command sender or, with a second permission, of a named player. Both
 * forms of gm call apply. apply maps the mode word, or its short or numeric alias, to a GameType
 * and rejects anything else with a localized error. It then changes the mode and notifies both the
 * sender and the target.
 */
package com.solvenor.command.admin;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Provides gamemode adjustments for the executor or another player.
 */
public final class GamemodeCommand {

    /**
     * Suggestion provider for supported modes.
     */
    private static final SuggestionProvider<CommandSourceStack> MODES = (context, builder) -> SharedSuggestionProvider.suggest(
            new String[]{"survival", "creative", "adventure", "spectator"},
            builder
    );

    /**
     * Built once when the class loads and reused for every rejected mode.
     */
    private static final SimpleCommandExceptionType INVALID_MODE = new SimpleCommandExceptionType(
            Localization.formatted("commands.solvenor.gm.invalid")
    );

    private GamemodeCommand() {
        // Utility class
    }

    /**
     * Registers the command.
     *
     * @param dispatcher command dispatcher
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The mode argument alone acts on the sender. getPlayerOrException fails there for a
        // non-player source such as the console. The target child is hidden from sources that lack
        // the others permission.
        dispatcher.register(Commands.literal("gm")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_GAMEMODE))
                .then(Commands.argument("mode", StringArgumentType.string())
                        .suggests(MODES)
                        .executes(context -> apply(context, context.getSource().getPlayerOrException()))
                        .then(Commands.argument("target", EntityArgument.player())
                                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_GAMEMODE_OTHERS))
                                .executes(context -> apply(context, EntityArgument.getPlayer(context, "target")))
                        )
                )
        );
    }

    private static int apply(CommandContext<CommandSourceStack> context, ServerPlayer target) throws CommandSyntaxException {
        // Lowercasing with Locale.ROOT makes matching independent of the server's default locale,
        // so CREATIVE, Creative and c all match. The suggestions offer only the four full names,
        // but the short and numeric aliases are accepted too.
        String raw = StringArgumentType.getString(context, "mode").toLowerCase(Locale.ROOT);
        GameType mode = switch (raw) {
            case "s", "0", "survival" -> GameType.SURVIVAL;
            case "c", "1", "creative" -> GameType.CREATIVE;
            case "a", "2", "adventure" -> GameType.ADVENTURE;
            case "sp", "3", "spectator" -> GameType.SPECTATOR;
            default -> null;
        };

        // An unknown word such as hardcore or 4 reaches this point and is reported as a command
        // error, leaving the target's mode unchanged.
        if (mode == null) {
            throw INVALID_MODE.create();
        }

        target.setGameMode(mode);
        // The component is built once, so the feedback and the target's notice show the same name
        // taken from GameType.getName.
        Component display = Component.literal(mode.getName());
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.gm.changed", target.getName(), display), true);
        target.sendSystemMessage(Localization.formatted("commands.solvenor.gm.notice", display));
        return 1;
    }
}
