/*
 * Turns a player's raw chat text into a styled broadcast and builds the styled player names it
 * uses. handle checks mute state and takes colour and formatting rights from permissions. It then
 * joins a decorated name, the configured separator and the parsed message, and sends the result to
 * every online player. parseLegacy reads the text in one pass, turning '&' or '§' codes and
 * '&#RRGGBB' into styled runs and replacing '@name' tokens with name components. Names are built
 * from a stored nickname or sanitized display name, then given a default or team colour and
 * wrapped in prefix/suffix meta.
 */
package com.solvenor.chat;

import com.solvenor.Constants;
import com.solvenor.config.ModConfig;
import com.solvenor.localization.Localization;
import com.solvenor.managers.AfkManager;
import com.solvenor.managers.TabManager;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.permission.LuckPermsMetaUtil;
import com.solvenor.platform.Services;
import com.solvenor.storage.SolvenorDataStorage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.StringUtil;
import net.minecraft.world.scores.PlayerTeam;

public final class ChatFormatter {
    /**
     * Platform names, as reported by Services.PLATFORM, for which isPlatformHandlingBroadcast
     * returns true; the match is exact and case-sensitive.
     */
    private static final Set<String> PLATFORMS_WITH_CUSTOM_BROADCAST = Set.of("Fabric", "NeoForge", "Forge");

    private ChatFormatter() {
    }

    /**
     * Indicates whether the current platform already dispatches messages manually in the chat event.
     */
    public static boolean isPlatformHandlingBroadcast() {
        return PLATFORMS_WITH_CUSTOM_BROADCAST.contains(Services.PLATFORM.getPlatformName());
    }

    /**
     * Shared space inserted between meta and name; both call sites append a copy, not this
     * instance.
     */
    private static final Component SPACE = Component.literal(" ");

    /**
     * Entry for a signed chat message from a command source; a source with no player returns
     * false, otherwise the signed content is formatted like raw text.
     */
    public static boolean handle(PlayerList playerList, PlayerChatMessage message, CommandSourceStack source, ChatType.Bound chatType) {
        ServerPlayer sender = source.getPlayer();
        if (sender == null) {
            return false;
        }
        return handle(playerList, sender, message.signedContent(), chatType, message);
    }

    public static boolean handle(PlayerList playerList, ServerPlayer sender, String rawMessage, ChatType.Bound chatType) {
        return handle(playerList, sender, rawMessage, chatType, null);
    }

    private static boolean handle(PlayerList playerList,
                                  ServerPlayer sender,
                                  String rawMessage,
                                  ChatType.Bound chatType,
                                  PlayerChatMessage originalMessage) {
        if (sender == null) {
            return false;
        }

        // Activity is recorded before the mute check, so a muted player's attempt still counts for
        // AFK tracking.
        AfkManager.handleChat(sender);

        MinecraftServer server = playerList.getServer();
        SolvenorDataStorage storage = SolvenorDataStorage.get(server);
        UUID playerId = sender.getUUID();
        // A muted sender only gets the localized notice; returning true marks the message as
        // handled, and nothing is broadcast.
        if (storage.isMuted(playerId)) {
            sender.sendSystemMessage(Localization.formatted("chat.solvenor.muted"));
            return true;
        }

        // The two rights are separate: colour codes need CHAT_COLOR, style codes such as bold need
        // CHAT_FORMATTING, and a reset code passes with either.
        boolean allowColors = SolvenorPermissions.check(sender, SolvenorPermission.CHAT_COLOR);
        boolean allowFormats = SolvenorPermissions.check(sender, SolvenorPermission.CHAT_FORMATTING);

        MutableComponent baseNameComponent = sanitizeDisplayName(sender);
        // A name that already carries a colour anywhere keeps it; otherwise each uncoloured part
        // gets the configured default name colour. Both branches work on a copy.
        if (!hasExplicitColor(baseNameComponent)) {
            baseNameComponent = applyDefaultColor(baseNameComponent.copy(), defaultNameColor());
        } else {
            baseNameComponent = baseNameComponent.copy();
        }
        MutableComponent nameComponent = decorateWithLuckPermsMeta(sender, baseNameComponent);

        MutableComponent messageComponent = formatChatMessage(playerList, rawMessage, allowColors, allowFormats);

        var formatted = Component.empty()
                .append(nameComponent)
                .append(Component.literal(ModConfig.get().messageSeparator()))
                .append(messageComponent);

        Component finalMessage = formatted.copy();

        // The server log gets the plain string with all styling dropped, e.g. '[CHAT] Steve: hi'
        // when the separator is ': '.
        Constants.LOG.info("[CHAT] {}", finalMessage.getString());
        // Sent as a system message to each online player, the sender included, rather than as a
        // signed player chat message.
        for (ServerPlayer target : playerList.getPlayers()) {
            target.sendSystemMessage(finalMessage);
        }
        return true;
    }

    /**
     * Resolution order: a stored nickname wins and is parsed for colour codes. Otherwise the bare
     * name is used when TabManager reports the team as its own, and the display name in every
     * other case. Angle brackets are stripped from each text run, so '<Admin>' becomes 'Admin'.
     */
    public static MutableComponent sanitizeDisplayName(ServerPlayer player) {
        Optional<String> storedNickname = Optional.empty();
        // The nickname lookup needs the server from a ServerLevel; in any other level the stored
        // nickname is skipped.
        if (player.level() instanceof ServerLevel serverLevel) {
            storedNickname = SolvenorDataStorage.get(serverLevel.getServer()).getNickname(player.getUUID());
        }

        if (storedNickname.isPresent()) {
            return nicknameComponent(storedNickname.get());
        }

        PlayerTeam team = player.getTeam();
        Component displayName = TabManager.isTabTeam(team) ? player.getName() : player.getDisplayName();
        MutableComponent sanitized = Component.empty();
        // visit hands over each run with its style merged onto Style.EMPTY, so parent styles are
        // carried onto the literal copies. Runs left empty after stripping are dropped.
        displayName.visit((style, text) -> {
            String sanitizedText = text.replace("<", "").replace(">", "");
            if (sanitizedText.isEmpty()) {
                return Optional.empty();
            }
            var part = Component.literal(sanitizedText);
            if (style != null && !style.isEmpty()) {
                part = part.withStyle(style);
            }
            sanitized.append(part);
            return Optional.empty();
        }, Style.EMPTY);

        if (!displayName.getStyle().isEmpty()) {
            sanitized.withStyle(displayName.getStyle());
        }

        // If stripping removed everything, as with a name of '<>', the plain account name is used
        // instead.
        if (isComponentEmpty(sanitized)) {
            sanitized.append(player.getName().copy());
        }

        return sanitized;
    }

    private static Component parseMessage(String raw, boolean allowColors, boolean allowFormats, Map<String, ServerPlayer> mentionTargets) {
        if (StringUtil.isNullOrEmpty(raw)) {
            return Component.empty();
        }
        return parseLegacy(raw, allowColors, allowFormats, mentionTargets);
    }

    /**
     * Returns null for null or empty input, so callers must check. Colours and formats are both
     * enabled, and mentions are not resolved.
     */
    public static Component legacyToComponent(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        return parseLegacy(value, true, true);
    }

    private static Component parseLegacy(String value, boolean allowColors, boolean allowFormats) {
        // Helper for components that shouldn't do mention resolution.
        return parseLegacy(value, allowColors, allowFormats, Collections.emptyMap());
    }

    /**
     * Collects plain characters in buffer and flushes them as one styled literal whenever the
     * style is about to change, a mention is inserted, or the text ends. Styles do not nest: a
     * colour code clears every format flag. For example, '&aHi &lyou' gives 'Hi ' in green, then
     * 'you' in green and bold.
     */
    private static Component parseLegacy(String value, boolean allowColors, boolean allowFormats, Map<String, ServerPlayer> mentionTargets) {
        MutableComponent result = Component.empty();
        ChatFormatting currentColor = null;
        Integer customColor = null;
        boolean bold = false;
        boolean italic = false;
        boolean underlined = false;
        boolean strikethrough = false;
        boolean obfuscated = false;
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);

            // Check for legacy color codes first
            if (character == '&' || character == '§') {
                // A trailing '&' or '§' with nothing after it is kept literally.
                if (i + 1 >= value.length()) {
                    buffer.append(character);
                    continue;
                }

                char next = value.charAt(i + 1);

                // Check for RGB hex code format &#RRGGBB
                if (next == '#') {
                    // Without colour rights the marker is kept as text, and the '#' and digits
                    // follow as ordinary characters on later passes.
                    if (!allowColors) {
                        buffer.append(character);
                        continue;
                    }

                    // Six hex digits must follow the '#'. For '&#FF8800x' at index 0, index 7
                    // exists and the substring is 'FF8800', so the loop resumes at 'x'. Like a
                    // colour code, a hex colour clears the legacy colour and every format flag.
                    if (i + 7 < value.length()) {
                        String hex = value.substring(i + 2, i + 8);
                        try {
                            int color = Integer.parseInt(hex, 16);
                            if (buffer.length() > 0) {
                                result.append(applyStyle(buffer, currentColor, customColor, bold, italic, underlined, strikethrough, obfuscated));
                                buffer.setLength(0);
                            }
                            currentColor = null;
                            customColor = color;
                            bold = false;
                            italic = false;
                            underlined = false;
                            strikethrough = false;
                            obfuscated = false;
                            i += 7; // Skip '&' '#' and 6 hex digits
                            continue;
                        } catch (NumberFormatException e) {
                            // Invalid hex digits; the character is kept as plain text
                        }
                    }
                } else {
                    ChatFormatting formatting = ChatFormatting.getByCode(next);
                    if (formatting != null) {
                        boolean isColor = formatting.isColor();
                        boolean isReset = formatting == ChatFormatting.RESET;
                        // Colour codes need colour rights, format codes need format rights, and
                        // reset is allowed if either right is granted. For a disallowed code the
                        // marker is kept as text and the code letter is added on the next pass.
                        boolean allowed = isColor ? allowColors : (isReset ? (allowColors || allowFormats) : allowFormats);
                        if (!allowed) {
                            buffer.append(character);
                            continue;
                        }

                        if (buffer.length() > 0) {
                            result.append(applyStyle(buffer, currentColor, customColor, bold, italic, underlined, strikethrough, obfuscated));
                            buffer.setLength(0);
                        }

                        // Reset returns to no colour, so the default message colour applied later
                        // shows through.
                        if (formatting == ChatFormatting.RESET) {
                            currentColor = null;
                            customColor = null;
                            bold = false;
                            italic = false;
                            underlined = false;
                            strikethrough = false;
                            obfuscated = false;
                        } else if (formatting.isColor()) {
                            currentColor = formatting;
                            customColor = null;
                            bold = false;
                            italic = false;
                            underlined = false;
                            strikethrough = false;
                            obfuscated = false;
                        } else {
                            // Format codes only switch their flag on; it stays on until a colour,
                            // hex colour or reset code clears it.
                            switch (formatting) {
                                case BOLD -> bold = true;
                                case ITALIC -> italic = true;
                                case UNDERLINE -> underlined = true;
                                case STRIKETHROUGH -> strikethrough = true;
                                case OBFUSCATED -> obfuscated = true;
                                default -> {
                                }
                            }
                        }

                        i++; // Skip the formatting character
                        continue;
                    }
                }
            }

            // Mentions are tried only when a target map was supplied and the '@' does not follow a
            // name character, so 'mail@example' stays text.
            if (!mentionTargets.isEmpty() && character == '@' && isMentionStart(value, i)) {
                MentionCandidate candidate = extractMention(value, i + 1);
                if (candidate != null) {
                    // The token is normalized before lookup, so '@STEVE' matches the key 'steve';
                    // an unknown token falls through and the '@' is kept as text.
                    ServerPlayer mentioned = mentionTargets.get(normalizeMentionKey(candidate.token()));
                    if (mentioned != null) {
                        if (buffer.length() > 0) {
                            result.append(applyStyle(buffer, currentColor, customColor, bold, italic, underlined, strikethrough, obfuscated));
                            buffer.setLength(0);
                        }
                        result.append(buildMentionComponent(mentioned));
                        // endIndex is one past the token, so setting i to endIndex - 1 lets the
                        // loop increment land on the first character after the name.
                        i = candidate.endIndex() - 1;
                        continue;
                    }
                }
            }

            // Reached by ordinary characters and by markers that were not consumed: a short or
            // invalid '&#' sequence, or a letter that is not a code, as in '&z', leaves the marker
            // as text.
            buffer.append(character);
        }
        if (buffer.length() > 0) {
            result.append(applyStyle(buffer, currentColor, customColor, bold, italic, underlined, strikethrough, obfuscated));
        }
        return result;
    }

    /**
     * Builds a name for display outside chat. The team colour is used only when the sanitized name
     * has no colour of its own, the configured default is the fallback, and the team prefix and
     * suffix surround the name. The tab-list team counts as no team.
     */
    public static MutableComponent formatDisplayName(ServerPlayer player) {
        PlayerTeam team = player.getTeam();
        if (TabManager.isTabTeam(team)) {
            team = null;
        }

        MutableComponent baseName = sanitizeDisplayName(player);
        if (!hasExplicitColor(baseName)) {
            TextColor fallbackColor = defaultNameColor();
            baseName = baseName.copy();
            // The team colour is applied as a style and, when it maps to a colour, also becomes
            // the fallback, so uncoloured inner parts take the team colour instead of the default.
            if (team != null && team.getColor() != null) {
                ChatFormatting teamFormatting = team.getColor();
                baseName = baseName.withStyle(teamFormatting);
                TextColor teamColor = TextColor.fromLegacyFormat(teamFormatting);
                if (teamColor != null) {
                    fallbackColor = teamColor;
                }
            }
            baseName = applyDefaultColor(baseName, fallbackColor);
        } else {
            baseName = baseName.copy();
        }

        MutableComponent formatted = Component.empty();

        if (team != null) {
            Component prefix = team.getPlayerPrefix();
            if (!isNullOrEmpty(prefix)) {
                formatted.append(prefix.copy());
            }
        }

        formatted.append(baseName);

        if (team != null) {
            Component suffix = team.getPlayerSuffix();
            if (!isNullOrEmpty(suffix)) {
                formatted.append(suffix.copy());
            }
        }

        return formatted;
    }

    /**
     * Wraps the name in prefix and suffix meta from LuckPermsMetaUtil, parsed as legacy codes. One
     * space goes between meta and name unless a space is already there: prefix '&c[Admin]' and
     * name Steve give '[Admin] Steve', while prefix '[Admin] ' adds no extra space. Blank meta, or
     * meta that parses to nothing, is skipped.
     */
    private static MutableComponent decorateWithLuckPermsMeta(ServerPlayer player, MutableComponent baseName) {
        MutableComponent decorated = Component.empty();
        String prefix = LuckPermsMetaUtil.getPrefix(player);
        if (prefix != null && !prefix.isBlank()) {
            Component parsedPrefix = legacyToComponent(prefix);
            if (!isComponentEmpty(parsedPrefix)) {
                decorated.append(parsedPrefix.copy());
                if (!componentEndsWithWhitespace(decorated) && !hasTrailingWhitespace(prefix)) {
                    decorated.append(SPACE.copy());
                }
            }
        }

        decorated.append(baseName);

        String suffix = LuckPermsMetaUtil.getSuffix(player);
        if (suffix != null && !suffix.isBlank()) {
            Component parsedSuffix = legacyToComponent(suffix);
            if (!isComponentEmpty(parsedSuffix)) {
                // The space check looks at the text built so far and at the first character of the
                // raw suffix.
                if (!componentEndsWithWhitespace(decorated) && !hasLeadingWhitespace(suffix)) {
                    decorated.append(SPACE.copy());
                }
                decorated.append(parsedSuffix.copy());
            }
        }

        return decorated;
    }

    /**
     * The mention map is rebuilt from the current player list for every message, so logins and
     * name changes apply at once; uncoloured runs then get the configured message colour.
     */
    private static MutableComponent formatChatMessage(PlayerList playerList, String raw, boolean allowColors, boolean allowFormats) {
        Map<String, ServerPlayer> mentionTargets = buildMentionTargets(playerList);
        MutableComponent message = parseMessage(raw, allowColors, allowFormats, mentionTargets).copy();
        return applyDefaultColor(message, defaultMessageColor());
    }

    private static TextColor defaultNameColor() {
        return TextColor.fromRgb(ModConfig.get().defaultNameColor());
    }

    private static TextColor defaultMessageColor() {
        return TextColor.fromRgb(ModConfig.get().defaultMessageColor());
    }

    /**
     * Fills in the colour only where a style has none, at the root and recursively in each
     * sibling, and replaces each sibling with its coloured copy in place. A null colour returns
     * the component unchanged.
     */
    private static MutableComponent applyDefaultColor(MutableComponent component, TextColor color) {
        if (color == null) {
            return component;
        }
        component.withStyle(style -> style.getColor() == null ? style.withColor(color) : style);
        for (int i = 0; i < component.getSiblings().size(); i++) {
            Component sibling = component.getSiblings().get(i);
            MutableComponent mutableSibling = sibling.copy();
            component.getSiblings().set(i, applyDefaultColor(mutableSibling, color));
        }
        return component;
    }

    private static boolean hasExplicitColor(Component component) {
        if (component == null) {
            return false;
        }
        if (component.getStyle().getColor() != null) {
            return true;
        }
        // Stops at the first text run whose merged style has a colour; if none has one, visit
        // returns empty, which maps to false.
        return component.visit((style, text) -> {
            if (style != null && style.getColor() != null) {
                return Optional.of(Boolean.TRUE);
            }
            return Optional.empty();
        }, Style.EMPTY).orElse(Boolean.FALSE);
    }

    private static boolean isNullOrEmpty(Component component) {
        return component == null || component.getString().isEmpty() && component.getSiblings().isEmpty();
    }

    private static boolean hasLeadingWhitespace(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        return Character.isWhitespace(value.charAt(0));
    }

    private static boolean hasTrailingWhitespace(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        return Character.isWhitespace(value.charAt(value.length() - 1));
    }

    private static boolean componentEndsWithWhitespace(Component component) {
        if (component == null) {
            return false;
        }
        String value = component.getString();
        return !value.isEmpty() && Character.isWhitespace(value.charAt(value.length() - 1));
    }

    private static boolean isComponentEmpty(Component component) {
        return component == null || (component.getString().isEmpty() && component.getSiblings().isEmpty());
    }

    /**
     * legacyToComponent returns null only for an empty nickname, and that case falls back to an
     * empty literal.
     */
    private static MutableComponent nicknameComponent(String nickname) {
        Component parsed = legacyToComponent(nickname);
        if (parsed != null) {
            return parsed.copy();
        }
        return Component.literal(nickname);
    }

    /**
     * A hex colour takes precedence over a legacy colour; with neither, the run stays uncoloured
     * so default colours can fill it later.
     */
    private static MutableComponent applyStyle(StringBuilder buffer, ChatFormatting color, Integer customColor, boolean bold,
            boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated) {
        MutableComponent component = Component.literal(buffer.toString());
        return component.withStyle(style -> {
            if (customColor != null) {
                style = style.withColor(customColor.intValue());
            } else if (color != null) {
                style = style.withColor(color);
            }
            if (bold) style = style.withBold(true);
            if (italic) style = style.withItalic(true);
            if (underlined) style = style.withUnderlined(true);
            if (strikethrough) style = style.withStrikethrough(true);
            if (obfuscated) style = style.withObfuscated(true);
            return style;
        });
    }

    /**
     * Each online player is registered under up to three keys: scoreboard name, name and sanitized
     * display string. putIfAbsent keeps the first claim, so when two players normalize to the same
     * key, the one earlier in the player list wins.
     */
    private static Map<String, ServerPlayer> buildMentionTargets(PlayerList playerList) {
        if (playerList == null) {
            return Collections.emptyMap();
        }

        Map<String, ServerPlayer> mentions = new HashMap<>();
        for (ServerPlayer candidate : playerList.getPlayers()) {
            addMentionTarget(mentions, candidate.getScoreboardName(), candidate);
            addMentionTarget(mentions, candidate.getName().getString(), candidate);
            MutableComponent sanitized = sanitizeDisplayName(candidate);
            addMentionTarget(mentions, sanitized.getString(), candidate);
        }
        return mentions;
    }

    private static void addMentionTarget(Map<String, ServerPlayer> mentions, String value, ServerPlayer player) {
        String normalized = normalizeMentionKey(value);
        if (!normalized.isEmpty()) {
            mentions.putIfAbsent(normalized, player);
        }
    }

    /**
     * Keeps only letters, digits and '_', lowercased, so '[VIP] Steve_2' becomes 'vipsteve_2';
     * names made only of symbols give an empty key and are not registered.
     */
    private static String normalizeMentionKey(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (isMentionPart(character)) {
                builder.append(Character.toLowerCase(character));
            }
        }
        return builder.toString();
    }

    private static boolean isMentionStart(String value, int index) {
        if (index < 0 || index >= value.length()) {
            return false;
        }
        if (index > 0) {
            char previous = value.charAt(index - 1);
            if (isMentionPart(previous)) {
                return false;
            }
        }
        return true;
    }

    private static MentionCandidate extractMention(String value, int start) {
        int index = start;
        while (index < value.length() && isMentionPart(value.charAt(index))) {
            index++;
        }
        if (index == start) {
            return null;
        }
        int length = index - start;
        // The whole run of name characters forms the token, and runs shorter than 3 or longer than
        // 32 are rejected, so '@ab' never matches.
        if (length < 3 || length > 32) {
            return null;
        }
        String token = value.substring(start, index);
        return new MentionCandidate(token, index);
    }

    private static boolean isMentionPart(char character) {
        return Character.isLetterOrDigit(character) || character == '_';
    }

    /**
     * A mention shows '@' followed by the same decorated name used for chat senders: the nickname
     * or sanitized name, the default colour if uncoloured, and the prefix/suffix meta.
     */
    private static MutableComponent buildMentionComponent(ServerPlayer player) {
        MutableComponent baseName = sanitizeDisplayName(player);
        if (!hasExplicitColor(baseName)) {
            baseName = applyDefaultColor(baseName.copy(), defaultNameColor());
        } else {
            baseName = baseName.copy();
        }
        MutableComponent decorated = decorateWithLuckPermsMeta(player, baseName);
        MutableComponent mention = Component.empty();
        mention.append(Component.literal("@"));
        mention.append(decorated);
        return mention;
    }

    /**
     * token is the raw name text after '@'; endIndex is one past its last character.
     */
    private record MentionCandidate(String token, int endIndex) {
    }
}
