/*
 * Registers /realname <text>, which finds the online player whose account name or a nickname form
 * matches the text. Suggestions and lookup both gather each online player's scoreboard name plus
 * sanitized, formatted, display and tab-list names. Matching compares normalized strings: & and §
 * codes removed, lowercased, trimmed. A match on a real account name takes precedence over any
 * display-form match.
 */
package com.solvenor.command.player;

import com.solvenor.chat.ChatFormatter;
import com.solvenor.localization.Localization;
import com.solvenor.managers.TabManager;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class RealNameCommand {

    private RealNameCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("realname")
            .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_REALNAME))
            .then(Commands.argument("target", StringArgumentType.greedyString())
                .suggests(RealNameCommand::suggestTargets)
                .executes(context -> execute(context, StringArgumentType.getString(context, "target")))));
    }

    /**
     * The case-insensitive TreeSet keeps one of any values that differ only in case, and returns
     * them alphabetically.
     */
    private static CompletableFuture<Suggestions> suggestTargets(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        MinecraftServer server = context.getSource().getServer();
        if (server == null) {
            return builder.buildFuture();
        }

        Set<String> suggestions = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            suggestions.add(player.getScoreboardName());

            Component sanitized = ChatFormatter.sanitizeDisplayName(player);
            suggestions.add(sanitized.getString());

            Component formatted = ChatFormatter.formatDisplayName(player);
            suggestions.add(formatted.getString());

            Component tabDisplay = TabManager.getDisplay(player);
            suggestions.add(tabDisplay.getString());
        }

        // Blank entries are dropped, so a player whose display form renders empty adds no empty
        // suggestion.
        suggestions.removeIf(value -> value == null || value.isBlank());
        suggestions.forEach(builder::suggest);
        return builder.buildFuture();
    }

    private static int execute(CommandContext<CommandSourceStack> context, String rawInput) {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        if (server == null) {
            return 0;
        }

        // "&aSteve " normalizes to "steve". Input made only of codes, such as "&a", normalizes to
        // empty and is rejected.
        String normalizedInput = normalize(rawInput);
        if (normalizedInput.isEmpty()) {
            source.sendFailure(Localization.formatted("commands.solvenor.realname.invalid"));
            return 0;
        }

        // Precomputed so that, when any online player's real name matches, display-form matches
        // are ignored for everyone. Otherwise a player earlier in the list whose nickname equals
        // that name would be reported instead.
        boolean realNameOnline = server.getPlayerList().getPlayers().stream()
            .anyMatch(player -> normalize(player.getScoreboardName()).equals(normalizedInput));
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            String realName = player.getScoreboardName();
            String normalizedReal = normalize(realName);

            // An exact real-name match reports that the text is already an account name. With
            // broadcast true, the feedback also reaches operators.
            if (normalizedReal.equals(normalizedInput)) {
                source.sendSuccess(() -> Localization.formatted("commands.solvenor.realname.no_nickname", player.getName()), true);
                return 1;
            }

            MutableComponent sanitizedDisplay = ChatFormatter.sanitizeDisplayName(player);
            String sanitizedString = sanitizedDisplay.getString();

            String displayName = player.getDisplayName().getString();
            String formattedDisplay = ChatFormatter.formatDisplayName(player).getString();
            Component tabDisplay = TabManager.getDisplay(player);
            String tabString = tabDisplay.getString();

            // When display forms are allowed, the first player in list order with any matching
            // form wins.
            if (!realNameOnline && (matches(sanitizedString, normalizedInput) || matches(displayName, normalizedInput)
                || matches(formattedDisplay, normalizedInput) || matches(tabString, normalizedInput))) {
                source.sendSuccess(() -> Localization.formatted("commands.solvenor.realname.result", sanitizedDisplay.copy(), player.getName()), true);
                return 1;
            }
        }

        // The failure message echoes the raw input, not the normalized form.
        source.sendFailure(Localization.formatted("commands.solvenor.realname.not_found", rawInput));
        return 0;
    }

    private static boolean matches(String candidate, String normalizedInput) {
        if (candidate == null) {
            return false;
        }

        String normalized = normalize(candidate);
        // An empty normalized candidate never counts as a match.
        return !normalized.isEmpty() && normalized.equals(normalizedInput);
    }

    private static String normalize(String value) {
        if (value == null) {
            return "";
        }

        return stripFormatting(value).toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Broader than a legacy-code filter: after & or §, the next character is dropped whatever it
     * is, so "&zBob" becomes "Bob". A marker as the last character is kept.
     */
    private static String stripFormatting(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if ((character == '§' || character == '&') && i + 1 < value.length()) {
                char next = value.charAt(i + 1);
                if (next == '#') {
                    // Hoppa över # RRGGBB efter formateringstecknet
                    int remaining = Math.min(7, value.length() - (i + 1));
                    i += remaining;
                } else {
                    i++; // Hoppa över normala formateringskoder
                }
            } else {
                builder.append(character);
            }
        }

        return builder.toString();
    }
}
