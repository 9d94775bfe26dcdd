/*
 * Sets the weather of the caller's level to clear, rain or thunder, either for a default length or
 * for a given number of seconds. Every branch goes through setWeather, which writes the weather
 * parameters, then reports the change with the weather name localized inside a shared message. The
 * result is the duration in ticks.
 */
package com.solvenor.command.server;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public final class WeatherCommand {
    private WeatherCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("weather")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_WEATHER))
                .then(Commands.literal("clear")
                        .executes(context -> setWeather(context, 6000, WeatherType.CLEAR))
                        .then(Commands.argument("duration", IntegerArgumentType.integer(0, 1_000_000))
                                .executes(context -> setWeather(context,
                                        IntegerArgumentType.getInteger(context, "duration") * 20, WeatherType.CLEAR))))
                .then(Commands.literal("rain")
                        .executes(context -> setWeather(context, 6000, WeatherType.RAIN))
                        .then(Commands.argument("duration", IntegerArgumentType.integer(0, 1_000_000))
                                .executes(context -> setWeather(context,
                                        IntegerArgumentType.getInteger(context, "duration") * 20, WeatherType.RAIN))))
                .then(Commands.literal("thunder")
                        .executes(context -> setWeather(context, 6000, WeatherType.THUNDER))
                        .then(Commands.argument("duration", IntegerArgumentType.integer(0, 1_000_000))
                                .executes(context -> setWeather(context,
                                        IntegerArgumentType.getInteger(context, "duration") * 20, WeatherType.THUNDER)))));
    }

    /**
     * Only the source's level changes here, whereas TimeCommand updates every level.
     */
    private static int setWeather(CommandContext<CommandSourceStack> context, int durationTicks, WeatherType type) {
        ServerLevel level = context.getSource().getLevel();
        switch (type) {
            // The arguments are clear time, rain time, raining and thundering. Clear puts the
            // duration in the clear slot. Rain and thunder put it in the rain slot, and thunder
            // also sets the thundering flag.
            case CLEAR -> level.setWeatherParameters(durationTicks, 0, false, false);
            case RAIN -> level.setWeatherParameters(0, durationTicks, true, false);
            case THUNDER -> level.setWeatherParameters(0, durationTicks, true, true);
        }
        // The weather name is localized first, then passed as an argument so the shared message
        // reads in the player's language.
        Component weather = Localization.formatted(type.translationKey);
        Component message = Localization.formatted("commands.solvenor.weather.changed", weather);
        // Passing true also reports the change to operators.
        context.getSource().sendSuccess(() -> message, true);
        // The result is the tick duration, so an explicit duration of 0 gives a result of 0.
        return durationTicks;
    }

    /**
     * Each weather type carries the localization key for its display name.
     */
    private enum WeatherType {
        CLEAR("commands.solvenor.weather.clear"),
        RAIN("commands.solvenor.weather.rain"),
        THUNDER("commands.solvenor.weather.thunder");

        private final String translationKey;

        WeatherType(String translationKey) {
            this.translationKey = translationKey;
        }
    }
}
