/*
 * Registers /nick <nickname> and /nick reset [target], which store or clear a per-player nickname
 * in SolvenorDataStorage. A new nickname is first sanitized: legacy & or § colour, hex and format
 * codes are kept in canonical § form only if the player holds the matching permission, and angle
 * brackets and control characters are removed. The result is then validated by its visible length
 * with codes stripped. Every successful change writes to storage, then refreshes the player's tab
 * name and reloads the tab list.
 */
package com.solvenor.command.player;

import com.solvenor.chat.ChatFormatter;
import com.solvenor.command.server.TabCommand;
import com.solvenor.localization.Localization;
import com.solvenor.managers.TabManager;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringUtil;

public final class NickCommand {

    /**
     * Used with matches(), so it accepts exactly six hex digits in either case and nothing more.
     */
    private static final Pattern HEX_COLOR_PATTERN = Pattern.compile("(?i)[0-9A-F]{6}");
    /**
     * Counted in visible code points after formatting codes are removed, not in raw stored
     * characters.
     */
    private static final int MAX_NICKNAME_LENGTH = 32;

    private NickCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The root and the reset literal accept either permission, so a holder of only the
        // reset-others permission can reach /nick reset <target>. Such a holder can reach neither
        // the nickname argument nor a successful self-reset.
        dispatcher.register(Commands.literal("nick")
            .requires(NickCommand::hasAnyNickPermission)
            .then(Commands.literal("reset")
                .requires(NickCommand::hasAnyNickPermission)
                .executes(NickCommand::resetSelf)
                .then(Commands.argument("target", EntityArgument.player())
                    .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_NICK_RESET_OTHERS))
                    .executes(context -> resetOther(context, EntityArgument.getPlayer(context, "target")))))
            .then(Commands.argument("nickname", StringArgumentType.greedyString())
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_NICK))
                .executes(NickCommand::setNickname)));
    }

    private static boolean hasAnyNickPermission(CommandSourceStack source) {
        return SolvenorPermissions.check(source, SolvenorPermission.COMMAND_NICK)
            || SolvenorPermissions.check(source, SolvenorPermission.COMMAND_NICK_RESET_OTHERS);
    }

    private static int setNickname(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        String rawNickname = StringArgumentType.getString(context, "nickname");

        boolean allowColors = SolvenorPermissions.check(player, SolvenorPermission.COMMAND_NICK_COLOR);
        boolean allowFormats = SolvenorPermissions.check(player, SolvenorPermission.COMMAND_NICK_FORMAT);
        String sanitized = sanitizeNickname(rawNickname, allowColors, allowFormats);

        // Sanitizing yields an empty string for blank input, or when every character was removed;
        // "<>" is one example.
        if (StringUtil.isNullOrEmpty(sanitized)) {
            player.sendSystemMessage(Localization.formatted("commands.solvenor.nick.invalid"));
            return 0;
        }

        // Input made only of codes is rejected here. "&c&l" with both permissions sanitizes to
        // "§c§l", which is not empty but has no visible text.
        String visible = stripFormatting(sanitized).trim();
        if (visible.isEmpty()) {
            player.sendSystemMessage(Localization.formatted("commands.solvenor.nick.invalid"));
            return 0;
        }

        // Counting code points makes a surrogate pair count as one character. Formatting codes do
        // not count toward the limit.
        if (visible.codePointCount(0, visible.length()) > MAX_NICKNAME_LENGTH) {
            player.sendSystemMessage(Localization.formatted("commands.solvenor.nick.too_long", MAX_NICKNAME_LENGTH));
            return 0;
        }

        // The sanitized string, with its § codes, is what gets stored. The tab refresh follows the
        // store.
        storage.setNickname(player.getUUID(), sanitized);
        TabManager.updateTabName(player);
        TabCommand.reload(context.getSource().getServer());

        MutableComponent preview = nicknamePreview(sanitized);
        player.sendSystemMessage(Localization.formatted("commands.solvenor.nick.set", preview));
        return 1;
    }

    private static int resetSelf(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // This re-check is needed because the route's requirement also admits players who only
        // have the reset-others permission.
        if (!SolvenorPermissions.check(player, SolvenorPermission.COMMAND_NICK)) {
            player.sendSystemMessage(Localization.formatted("commands.solvenor.nick.no_permission"));
            return 0;
        }
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        if (storage.getNickname(player.getUUID()).isEmpty()) {
            player.sendSystemMessage(Localization.formatted("commands.solvenor.nick.not_set"));
            return 0;
        }

        // Storing null clears the nickname.
        storage.setNickname(player.getUUID(), null);
        TabManager.updateTabName(player);
        TabCommand.reload(context.getSource().getServer());
        player.sendSystemMessage(Localization.formatted("commands.solvenor.nick.reset"));
        return 1;
    }

    /**
     * Also usable from the console. When there is no executing player, feedback goes through the
     * source as success or failure. The target is always notified on success.
     */
    private static int resetOther(CommandContext<CommandSourceStack> context, ServerPlayer target) {
        CommandSourceStack source = context.getSource();
        // getPlayer returns null for non-player sources, which selects the console branches below.
        ServerPlayer executor = source.getPlayer();
        SolvenorDataStorage storage = SolvenorDataStorage.get(source.getServer());
        UUID targetId = target.getUUID();

        Optional<String> current = storage.getNickname(targetId);
        if (current.isEmpty()) {
            MutableComponent message = Localization.formatted("commands.solvenor.nick.reset.other.not_set", target.getName());
            if (executor != null) {
                executor.sendSystemMessage(message);
            } else {
                source.sendFailure(message);
            }
            return 0;
        }

        storage.setNickname(targetId, null);
        TabManager.updateTabName(target);
        TabCommand.reload(context.getSource().getServer());

        MutableComponent confirmation = Localization.formatted("commands.solvenor.nick.reset.other", target.getName());
        if (executor != null) {
            executor.sendSystemMessage(confirmation);
        } else {
            source.sendSuccess(() -> confirmation, false);
        }

        // The actor shown to the target is the executing player's name, or the source's display
        // name when there is no player.
        Component actorName = executor != null ? executor.getName() : source.getDisplayName();
        target.sendSystemMessage(Localization.formatted("commands.solvenor.nick.reset.other.notify", actorName));
        return 1;
    }

    /**
     * Walks the trimmed input character by character and rewrites recognised &x or §x codes as
     * lowercase §x. A recognised code the player may not use is dropped entirely, not left as
     * literal text. An unrecognised marker is kept as an ordinary character.
     */
    private static String sanitizeNickname(String input, boolean allowColor, boolean allowFormat) {
        if (input == null) {
            return "";
        }

        String trimmed = input.trim();
        if (trimmed.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < trimmed.length(); i++) {
            char current = trimmed.charAt(i);

            // A marker needs a following character; a marker at the very end is handled as plain
            // text.
            if ((current == '&' || current == '§') && i + 1 < trimmed.length()) {
                char next = trimmed.charAt(i + 1);

                if (next == '#') {
                    // The hex form needs seven characters after the marker, so index i+7 must
                    // exist. For "&#FF00AA" (length 8) at i=0, 7 < 8 holds, the substring is
                    // "FF00AA", and the output is "§#ff00aa". If the hex does not match, the
                    // marker falls through and is appended as text.
                    if (i + 7 < trimmed.length()) {
                        String hex = trimmed.substring(i + 2, i + 8);
                        if (HEX_COLOR_PATTERN.matcher(hex).matches()) {
                            if (allowColor) {
                                builder.append('§').append('#').append(hex.toLowerCase(Locale.ROOT));
                            }
                            // Together with the loop's own increment, this skips all eight
                            // characters of the hex code.
                            i += 7; // Hoppa pa '#' och de 6 hex-teckena
                            continue;
                        }
                    }
                } else {
                    // Lowercasing makes &C and &c equivalent, and both are emitted as §c.
                    char lower = Character.toLowerCase(next);
                    if (isLegacyColor(lower)) {
                        if (allowColor) {
                            builder.append('§').append(lower);
                        }
                        i++; // Hoppa över färgkoden
                        continue;
                    }
                    if (isLegacyFormat(lower)) {
                        if (allowFormat) {
                            builder.append('§').append(lower);
                        }
                        i++; // Hoppa över formateringskoden
                        continue;
                    }
                }
            }

            // This removal also applies to characters that follow an unrecognised marker.
            if (current == '<' || current == '>' || Character.isISOControl(current)) {
                continue;
            }

            builder.append(current);
        }

        // Dropping codes can leave edge spaces: "&c hi" without colour permission becomes " hi",
        // then "hi".
        return builder.toString().trim();
    }

    /**
     * Expects sanitized output, so it recognises only § markers. It removes the marker and its
     * code to leave the visible text.
     */
    private static String stripFormatting(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);

            if (current == '§' && i + 1 < value.length()) {
                char next = value.charAt(i + 1);
                // A hex code is skipped as eight characters without re-checking the digits;
                // "§#ff00aaBob" becomes "Bob".
                if (next == '#' && i + 7 < value.length()) {
                    i += 7; // Hopp över § # + 6 hex-tecken
                    continue;
                }

                char lower = Character.toLowerCase(next);
                if (isLegacyColor(lower) || isLegacyFormat(lower)) {
                    i++;
                    continue;
                }
            }

            builder.append(current);
        }

        return builder.toString();
    }

    /**
     * Legacy colour codes are 0-9 and a-f, expected already lowercased.
     */
    private static boolean isLegacyColor(char code) {
        return (code >= '0' && code <= '9') || (code >= 'a' && code <= 'f');
    }

    /**
     * Format codes k, l, m, n, o and r, expected already lowercased.
     */
    private static boolean isLegacyFormat(char code) {
        return code == 'k' || code == 'l' || code == 'm' || code == 'n' || code == 'o' || code == 'r';
    }

    /**
     * Converts the stored legacy string into a chat component for the confirmation message. A copy
     * is returned, and a plain literal of the raw string is the fallback when the parser returns
     * null.
     */
    private static MutableComponent nicknamePreview(String nickname) {
        Component parsed = ChatFormatter.legacyToComponent(nickname);
        if (parsed instanceof MutableComponent mutable) {
            return mutable.copy();
        }

        if (parsed != null) {
            return parsed.copy();
        }

        return Component.literal(nickname);
    }
}
