package com.solvenor.command.admin;

import com.solvenor.localization.Localization;
import com.solvenor.storage.SolvenorDataStorage;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Releases timed jail sentences. A timer thread waits for the release time and hands the release to the server
 * thread with {@code server.execute}, so it only happens while the server runs. Offline players are released by
 * {@link JailHooks} when they join.
 */
public final class JailScheduler {
    private static final ScheduledThreadPoolExecutor TIMER = createTimer();
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private JailScheduler() {
    }

    /** Schedules the player's release, replacing any release already pending for them. */
    public static void scheduleRelease(MinecraftServer server, UUID playerId, long releaseAtMillis) {
        Pending pending = new Pending();
        Pending previous = PENDING.put(playerId, pending);
        if (previous != null) {
            previous.cancel();
        }
        long delay = Math.max(0L, releaseAtMillis - System.currentTimeMillis());
        pending.future = TIMER.schedule(() -> server.execute(() -> release(server, playerId, pending)),
                delay, TimeUnit.MILLISECONDS);
    }

    /** Cancels the player's pending release, if any. */
    public static void cancelRelease(UUID playerId) {
        Pending previous = PENDING.remove(playerId);
        if (previous != null) {
            previous.cancel();
        }
    }

    private static void release(MinecraftServer server, UUID playerId, Pending pending) {
        if (!PENDING.remove(playerId, pending)) {
            return; // replaced or cancelled meanwhile
        }
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) {
            return;
        }
        SolvenorDataStorage storage = SolvenorDataStorage.get(server);
        Optional<SolvenorDataStorage.JailRecord> record = storage.getJailRecord(playerId);
        if (record.isEmpty() || record.get().releaseAtMillis() == null) {
            return;
        }
        long releaseAt = record.get().releaseAtMillis();
        if (releaseAt > System.currentTimeMillis()) {
            scheduleRelease(server, playerId, releaseAt);
            return;
        }
        storage.unjailPlayer(playerId).ifPresent(finished -> {
            JailCommands.release(player, finished, storage);
            player.sendSystemMessage(Localization.formatted("commands.solvenor.jail.time_served"));
        });
    }

    private static ScheduledThreadPoolExecutor createTimer() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "Solvenor Jail Scheduler");
            thread.setDaemon(true);
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    private static final class Pending {
        // A release that fires after being replaced is dropped by the identity check in release()
        private volatile ScheduledFuture<?> future;

        private void cancel() {
            ScheduledFuture<?> scheduled = future;
            if (scheduled != null) {
                scheduled.cancel(false);
            }
        }
    }
}
