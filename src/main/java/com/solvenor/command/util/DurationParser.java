package com.solvenor.command.util;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.Locale;

/** Parses durations such as {@code 90}, {@code 30m} or {@code 1d12h} into seconds. */
public final class DurationParser {
    private DurationParser() {
    }

    /**
     * A bare number is read as seconds; otherwise every number needs one of the units s, m, h, d or w, and the parts
     * are summed. Blank, negative, unknown or overflowing input throws {@code invalid.create(input)}.
     */
    public static long parse(String input, DynamicCommandExceptionType invalid) throws CommandSyntaxException {
        if (input == null || input.isBlank()) {
            throw invalid.create(input == null ? "" : input);
        }
        String text = input.trim().toLowerCase(Locale.ROOT);
        try {
            if (text.chars().allMatch(DurationParser::isDigit)) {
                return Long.parseLong(text);
            }
            long total = 0L;
            int index = 0;
            while (index < text.length()) {
                int start = index;
                while (index < text.length() && isDigit(text.charAt(index))) {
                    index++;
                }
                if (start == index || index >= text.length()) {
                    throw invalid.create(input);
                }
                long amount = Long.parseLong(text.substring(start, index));
                long unit = unitSeconds(text.charAt(index));
                if (unit == 0L) {
                    throw invalid.create(input);
                }
                total = Math.addExact(total, Math.multiplyExact(amount, unit));
                index++;
            }
            return total;
        } catch (NumberFormatException | ArithmeticException exception) {
            throw invalid.create(input);
        }
    }

    private static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }

    private static long unitSeconds(char unit) {
        return switch (unit) {
            case 's' -> 1L;
            case 'm' -> 60L;
            case 'h' -> 3_600L;
            case 'd' -> 86_400L;
            case 'w' -> 604_800L;
            default -> 0L;
        };
    }
}
