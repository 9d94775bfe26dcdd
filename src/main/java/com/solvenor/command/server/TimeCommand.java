/*
 * Provides a time command that changes the day time of every loaded level and reports time values
 * from the caller's level. Named presets and numeric arguments all go through setTime. Relative
 * changes go through addTime, and the three query kinds share queryDayTime. Each branch returns a
 * number tied to its action as the command result.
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
import net.minecraft.server.level.ServerLevel;

public final class TimeCommand {
    private TimeCommand() {
    }

    /**
     * The presets map to fixed ticks: day 1000, noon 6000, night 13000 and midnight 18000. Numeric
     * set values must be 0 or more, while add also accepts negative amounts.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("time")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_TIME))
                .then(Commands.literal("set")
                        .then(Commands.literal("day")
                                .executes(context -> setTime(context, 1000)))
                        .then(Commands.literal("noon")
                                .executes(context -> setTime(context, 6000)))
                        .then(Commands.literal("night")
                                .executes(context -> setTime(context, 13000)))
                        .then(Commands.literal("midnight")
                                .executes(context -> setTime(context, 18000)))
                        .then(Commands.argument("time", IntegerArgumentType.integer(0))
                                .executes(context -> setTime(context, IntegerArgumentType.getInteger(context, "time")))))
                .then(Commands.literal("add")
                        .then(Commands.argument("time", IntegerArgumentType.integer())
                                .executes(context -> addTime(context, IntegerArgumentType.getInteger(context, "time")))))
                .then(Commands.literal("query")
                        .then(Commands.literal("daytime")
                                .executes(context -> queryDayTime(context, QueryType.DAYTIME)))
                        .then(Commands.literal("gametime")
                                .executes(context -> queryDayTime(context, QueryType.GAMETIME)))
                        .then(Commands.literal("day")
                                .executes(context -> queryDayTime(context, QueryType.DAY)))));
    }

    /**
     * Every level from getAllLevels gets the same absolute day time. The result is that time, so
     * "time set night" returns 13000.
     */
    private static int setTime(CommandContext<CommandSourceStack> context, int time) {
        for (ServerLevel level : context.getSource().getServer().getAllLevels()) {
            level.setDayTime(time);
        }
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.time.set", time), true);
        return time;
    }

    /**
     * Each level moves relative to its own current value, so levels that started at different
     * times keep their difference. A negative amount moves time backwards.
     */
    private static int addTime(CommandContext<CommandSourceStack> context, int amount) {
        for (ServerLevel level : context.getSource().getServer().getAllLevels()) {
            level.setDayTime(level.getDayTime() + amount);
        }
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.time.add", amount), true);
        return amount;
    }

    /**
     * Queries read only the level of the command source, not every level.
     */
    private static int queryDayTime(CommandContext<CommandSourceStack> context, QueryType type) {
        ServerLevel level = context.getSource().getLevel();
        final long ticks = switch (type) {
            // Day time modulo the 24000-tick day gives the time within the current day, and
            // dividing gives the day count. For example, 50000 yields 2000 and day 2. Game time is
            // a separate counter that setTime and addTime here never change.
            case DAYTIME -> level.getDayTime() % 24000L;
            case GAMETIME -> level.getGameTime();
            case DAY -> level.getDayTime() / 24000L;
        };
        context.getSource().sendSuccess(() -> Localization.formatted(type.translationKey, ticks), false);
        return (int) ticks;
    }

    /**
     * Each query kind carries the localization key that formats its value as the single argument.
     */
    private enum QueryType {
        DAYTIME("commands.solvenor.time.query.daytime"),
        GAMETIME("commands.solvenor.time.query.gametime"),
        DAY("commands.solvenor.time.query.day");

        private final String translationKey;

        QueryType(String translationKey) {
            this.translationKey = translationKey;
        }
    }
}
