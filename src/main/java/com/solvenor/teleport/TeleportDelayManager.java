/*
 * Delays teleports by a number of seconds and then either runs them or cancels them, one pending
 * teleport per player on each server. scheduleTeleport records the player's starting position and
 * a countdown in ticks. tick is called from the server loop: it counts each entry down and runs
 * its action when the count reaches zero, and it drops entries whose player is no longer in the
 * player list. The handlePlayer methods cancel an entry when the player moves, takes damage or
 * quits. A completed flag makes sure each entry runs either its action or its cancel callback, and
 * never both.
 */
package com.solvenor.teleport;

import com.solvenor.localization.Localization;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class TeleportDelayManager {

    /**
     * There is one manager per server instance, and get creates it the first time it is asked for.
     */
    private static final Map<MinecraftServer, TeleportDelayManager> INSTANCES = new ConcurrentHashMap<>();

    /**
     * Keyed by player UUID, so a player can have only one pending teleport at a time.
     */
    private final Map<UUID, PendingTeleport> pending = new HashMap<>();

    private TeleportDelayManager() {
    }

    public static TeleportDelayManager get(MinecraftServer server) {
        return INSTANCES.computeIfAbsent(server, ignored -> new TeleportDelayManager());
    }

    public void scheduleTeleport(
            ServerPlayer player,
            int delaySeconds,
            boolean cancelOnMove,
            boolean cancelOnDamage,
            Consumer<ServerPlayer> action,
            Runnable cancelCallback) {
        if (player == null) {
            return;
        }
        // A delay of zero or less runs the action at once, records nothing and sends no start
        // message.
        if (delaySeconds <= 0) {
            action.accept(player);
            return;
        }
        // 20 server ticks per second
        PendingTeleport pendingTeleport = new PendingTeleport(
                delaySeconds * 20,
                cancelOnMove,
                cancelOnDamage,
                player.getX(),
                player.getY(),
                player.getZ(),
                action,
                cancelCallback);
        // put returns the entry it displaced. That entry is cancelled with REPLACED, so its
        // callback still runs, but no message is sent because no player is passed.
        PendingTeleport existing = pending.put(player.getUUID(), pendingTeleport);
        if (existing != null) {
            existing.cancel(null, CancelReason.REPLACED);
        }
        player.sendSystemMessage(Localization.formatted("commands.solvenor.teleport.delay.start", delaySeconds));
    }

    public void tick(MinecraftServer server) {
        // An explicit iterator lets entries be removed while the loop is still running over the
        // map.
        Iterator<Map.Entry<UUID, PendingTeleport>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingTeleport> entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            PendingTeleport teleport = entry.getValue();
            if (player == null) {
                iterator.remove();
                teleport.cancel(null, CancelReason.OFFLINE);
                continue;
            }
            // A 3-second delay gives 60 ticks, so the action runs on the 60th call to tick after
            // scheduling.
            if (teleport.tick()) {
                iterator.remove();
                teleport.execute(player);
            }
        }
    }

    public void handlePlayerTick(ServerPlayer player) {
        PendingTeleport teleport = pending.get(player.getUUID());
        if (teleport == null) {
            return;
        }
        if (!teleport.cancelOnMove()) {
            return;
        }
        // Movement is measured from the position at scheduling time, not from the previous tick.
        if (teleport.hasMoved(player)) {
            pending.remove(player.getUUID());
            teleport.cancel(player, CancelReason.MOVEMENT);
        }
    }

    public void handlePlayerDamage(ServerPlayer player) {
        PendingTeleport teleport = pending.get(player.getUUID());
        if (teleport == null) {
            return;
        }
        if (!teleport.cancelOnDamage()) {
            return;
        }
        // Any damage report cancels the teleport; the amount of damage is never checked.
        pending.remove(player.getUUID());
        teleport.cancel(player, CancelReason.DAMAGE);
    }

    public void handlePlayerQuit(ServerPlayer player) {
        PendingTeleport teleport = pending.remove(player.getUUID());
        if (teleport != null) {
            teleport.cancel(null, CancelReason.OFFLINE);
        }
    }

    private enum CancelReason {
        MOVEMENT,
        DAMAGE,
        OFFLINE,
        REPLACED
    }

    private static final class PendingTeleport {

        private static final double MOVEMENT_THRESHOLD = 0.01D;

        private int ticksRemaining;
        private final boolean cancelOnMove;
        private final boolean cancelOnDamage;
        private final double startX;
        private final double startY;
        private final double startZ;
        private final Consumer<ServerPlayer> action;
        private final Runnable cancelCallback;
        private boolean completed;

        private PendingTeleport(
                int ticksRemaining,
                boolean cancelOnMove,
                boolean cancelOnDamage,
                double startX,
                double startY,
                double startZ,
                Consumer<ServerPlayer> action,
                Runnable cancelCallback) {
            // Negative counts are clamped, so a count of zero makes the first tick() call return
            // true.
            this.ticksRemaining = Math.max(ticksRemaining, 0);
            this.cancelOnMove = cancelOnMove;
            this.cancelOnDamage = cancelOnDamage;
            this.startX = startX;
            this.startY = startY;
            this.startZ = startZ;
            this.action = action;
            this.cancelCallback = cancelCallback;
        }

        private boolean cancelOnMove() {
            return cancelOnMove;
        }

        private boolean cancelOnDamage() {
            return cancelOnDamage;
        }

        /**
         * Returns true on the call that brings the count to zero, and every later call returns
         * false once the entry is completed.
         */
        private boolean tick() {
            if (completed) {
                return false;
            }
            if (ticksRemaining > 0) {
                ticksRemaining--;
            }
            return ticksRemaining <= 0;
        }

        private boolean hasMoved(ServerPlayer player) {
            double dx = player.getX() - startX;
            double dy = player.getY() - startY;
            double dz = player.getZ() - startZ;
            // The squared distance is compared, so the real threshold is 0.1 blocks. Moving 0.1
            // along one axis gives 0.01, which is not greater and does not cancel; moving 0.11
            // gives 0.0121 and does.
            return dx * dx + dy * dy + dz * dz > MOVEMENT_THRESHOLD;
        }

        private void execute(ServerPlayer player) {
            if (completed) {
                return;
            }
            completed = true;
            action.accept(player);
        }

        /**
         * The callback runs for every reason. A message is sent only when a player is passed and
         * the reason is MOVEMENT or DAMAGE; OFFLINE and REPLACED cancel silently.
         */
        private void cancel(ServerPlayer player, CancelReason reason) {
            if (completed) {
                return;
            }
            completed = true;
            if (cancelCallback != null) {
                cancelCallback.run();
            }
            if (player == null) {
                return;
            }
            switch (reason) {
                case MOVEMENT -> player.sendSystemMessage(Localization.formatted("commands.solvenor.teleport.delay.moved"));
                case DAMAGE -> player.sendSystemMessage(Localization.formatted("commands.solvenor.teleport.delay.damaged"));
                default -> {
                }
            }
        }
    }
}
