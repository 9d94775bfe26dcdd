/*
 * Prints a diagnostics report to the sender: heap usage, ticks per second and milliseconds per
 * tick, process and system CPU load, player and thread counts, and uptime. gc alone only reports,
 * while gc run first requests a garbage collection and then reads the figures. Tick timing comes
 * from getAverageMspt. It tries a fixed list of method and field names on the server by reflection
 * and uses the first that yields a number or a non-empty long array. The format helpers use
 * Locale.ROOT, so decimals always use a dot.
 */
package com.solvenor.command.admin;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

/**
 * Displays server diagnostics for administrative use.
 */
public final class GcCommand {

    private GcCommand() {
        // Utility class
    }

    /**
     * Registers the command.
     *
     * @param dispatcher command dispatcher
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("gc")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_GC))
                .executes(context -> display(context.getSource(), false))
                .then(Commands.literal("run")
                        .executes(context -> display(context.getSource(), true))
                )
        );
    }

    /**
     * Returns 0 with no output when the source has no server, otherwise 1 after sending every
     * report line. Each line is sent with the broadcast flag off.
     */
    private static int display(CommandSourceStack source, boolean runGc) {
        MinecraftServer server = source.getServer();
        if (server == null) {
            return 0;
        }

        if (runGc) {
            // System.gc is only a request to the JVM, so the figures read afterwards may or may
            // not show freed memory.
            System.gc();
            source.sendSuccess(() -> Localization.formatted("commands.solvenor.gc.ran"), false);
        }

        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        // Used is the allocated heap minus its free part: total 4 GB with 1.5 GB free gives 2.5 GB
        // used. Max is the ceiling the heap may grow to.
        long used = total - free;

        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        OperatingSystemMXBean operatingSystemBean = ManagementFactory.getOperatingSystemMXBean();

        String uptime = formatDuration(runtimeMXBean.getUptime());
        String notAvailable = Localization.formatted("commands.solvenor.gc.not_available").getString();
        String processCpu = notAvailable;
        String systemCpu = notAvailable;
        int cpuCores = operatingSystemBean.getAvailableProcessors();
        // The extended bean gives loads as fractions from 0 to 1, and a negative value when no
        // reading exists. Only non-negative values replace the not-available text, so a load of
        // 0.375 shows as 37.50%.
        if (operatingSystemBean instanceof com.sun.management.OperatingSystemMXBean sunBean) {
            double processLoad = sunBean.getProcessCpuLoad();
            double systemLoad = sunBean.getSystemCpuLoad();
            if (processLoad >= 0) {
                processCpu = formatPercent(processLoad * 100.0);
            }
            if (systemLoad >= 0) {
                systemCpu = formatPercent(systemLoad * 100.0);
            }
        }
        double mspt = getAverageMspt(server);
        String msptDisplay = mspt > 0 ? formatDouble(mspt) : notAvailable;
        // A non-positive mspt, including the -1.0 returned when every lookup fails, shows as not
        // available. TPS is 1000 / mspt capped at 20, so 25 ms gives 20.00 and 80 ms gives 12.50.
        String tpsDisplay = mspt > 0 ? formatDouble(Math.min(1000.0 / mspt, 20.0)) : notAvailable;
        int playerCount = server.getPlayerList().getPlayerCount();
        int maxPlayers = server.getPlayerList().getMaxPlayers();
        // The fallback Thread.activeCount counts only the active threads in the current thread
        // group, not the whole JVM.
        int threadCount = threadMXBean != null ? threadMXBean.getThreadCount() : Thread.activeCount();

        // The lambdas below can capture only effectively final locals, and processCpu and
        // systemCpu are reassigned above, so they are copied first.
        String processCpuDisplay = processCpu;
        String systemCpuDisplay = systemCpu;

        source.sendSuccess(() -> Localization.formatted("commands.solvenor.gc.header"), false);
        source.sendSuccess(() -> Localization.formatted(
                "commands.solvenor.gc.memory",
                formatBytes(used),
                formatBytes(free),
                formatBytes(total),
                formatBytes(max)
        ), false);
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.gc.tps", tpsDisplay, msptDisplay), false);
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.gc.cpu", processCpuDisplay, systemCpuDisplay, cpuCores), false);
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.gc.players", playerCount, maxPlayers), false);
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.gc.threads", threadCount), false);
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.gc.uptime", uptime), false);
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.gc.footer"), false);
        return 1;
    }

    /**
     * Divides by 1024 until the value is under 1024 or the unit reaches TB. So 1536 gives 1.50 KB,
     * 1023 stays 1023 B, and zero or negative input gives 0 B.
     */
    private static String formatBytes(long bytes) {
        if (bytes <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unitIndex = 0;
        while (value >= 1024 && unitIndex < units.length - 1) {
            value /= 1024;
            unitIndex++;
        }
        if (unitIndex == 0) {
            return (long) value + " " + units[unitIndex];
        }
        return formatDouble(value) + " " + units[unitIndex];
    }

    /**
     * Splits whole seconds into days, hours, minutes and seconds and drops any millisecond
     * remainder. 90061000 ms gives 1d 01:01:01; under a day gives just the padded clock, such as
     * 00:05:00.
     */
    private static String formatDuration(long millis) {
        long seconds = millis / 1000L;
        long days = seconds / 86400L;
        seconds %= 86400L;
        long hours = seconds / 3600L;
        seconds %= 3600L;
        long minutes = seconds / 60L;
        seconds %= 60L;

        StringBuilder builder = new StringBuilder();
        if (days > 0) {
            builder.append(days).append("d ");
        }
        builder.append(String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds));
        return builder.toString().trim();
    }

    private static String formatPercent(double value) {
        return String.format(Locale.ROOT, "%.2f%%", value);
    }

    private static String formatDouble(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Tries each candidate in a fixed order and returns the first hit: numeric methods, then
     * long-array methods, then numeric fields, then long-array fields. Each has its own divisor to
     * bring the value into the milliseconds the report shows. Returns -1.0 when none works.
     */
    private static double getAverageMspt(MinecraftServer server) {
        Double result = invokeAverageMethod(server, "getAverageTickTimeNanos", 1_000_000.0);
        if (result != null) {
            return result;
        }
        result = invokeAverageMethod(server, "getAverageTickTime", 1.0);
        if (result != null) {
            return result;
        }
        result = invokeAverageMethod(server, "m_129903_", 1.0);
        if (result != null) {
            return result;
        }
        result = invokeAverageMethod(server, "m_18321_", 1.0);
        if (result != null) {
            return result;
        }
        result = invokeAverageMethod(server, "aW", 1_000_000.0);
        if (result != null) {
            return result;
        }
        result = invokeAverageArrayMethod(server, "getTickTimes", 1_000_000.0);
        if (result != null) {
            return result;
        }
        result = invokeAverageArrayMethod(server, "aX", 1_000_000.0);
        if (result != null) {
            return result;
        }
        Double fieldValue = readAverageField(server, "currentAverageTickTime");
        if (fieldValue != null) {
            return fieldValue;
        }
        fieldValue = readAverageField(server, "f_185294_");
        if (fieldValue != null) {
            return fieldValue;
        }
        fieldValue = readAverageField(server, "l");
        if (fieldValue != null) {
            return fieldValue;
        }
        fieldValue = readAverageArrayField(server, "tickTimes", 1_000_000.0);
        if (fieldValue != null) {
            return fieldValue;
        }
        fieldValue = readAverageArrayField(server, "f_139588_", 1_000_000.0);
        if (fieldValue != null) {
            return fieldValue;
        }
        fieldValue = readAverageArrayField(server, "Z", 1_000_000.0);
        if (fieldValue != null) {
            return fieldValue;
        }
        return -1.0;
    }

    private static Double invokeAverageMethod(MinecraftServer server, String name, double divisor) {
        try {
            // getMethod finds only public methods, inherited ones included, on the runtime class.
            // A missing method, a call that throws or a non-number result all give null, so the
            // caller moves on to the next candidate.
            Method method = server.getClass().getMethod(name);
            Object value = method.invoke(server);
            if (value instanceof Number number) {
                return number.doubleValue() / divisor;
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return null;
    }

    private static Double invokeAverageArrayMethod(MinecraftServer server, String name, double divisor) {
        try {
            Method method = server.getClass().getMethod(name);
            Object value = method.invoke(server);
            if (value instanceof long[] data && data.length > 0) {
                long sum = 0L;
                for (long tickTime : data) {
                    sum += tickTime;
                }
                // Averages the array as a double before dividing: {40000000, 60000000} with
                // divisor 1000000 gives 50.0. An empty array gives null instead of dividing by
                // zero.
                return (sum / (double) data.length) / divisor;
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return null;
    }

    private static Double readAverageField(MinecraftServer server, String name) {
        // Values read through this overload are taken as already in milliseconds.
        return readAverageField(server, name, 1.0);
    }

    private static Double readAverageField(MinecraftServer server, String name, double divisor) {
        try {
            // getDeclaredField finds only fields declared on MinecraftServer itself, not on
            // subclasses. setAccessible is needed because such a field may be private.
            Field field = MinecraftServer.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(server);
            if (value instanceof Number number) {
                return number.doubleValue() / divisor;
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return null;
    }

    private static Double readAverageArrayField(MinecraftServer server, String name, double divisor) {
        try {
            Field field = MinecraftServer.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(server);
            // Same averaging as invokeAverageArrayMethod, applied to a field value instead of a
            // method result.
            if (value instanceof long[] data && data.length > 0) {
                long sum = 0L;
                for (long tickTime : data) {
                    sum += tickTime;
                }
                return (sum / (double) data.length) / divisor;
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return null;
    }
}
