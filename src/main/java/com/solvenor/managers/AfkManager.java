/*
 * Tracks whether each player is AFK, either by command (manual) or after a configured period of
 * inactivity (automatic). The server tick counts inactive ticks and AFK ticks per player, switches
 * idle players to AFK and kicks long-AFK players unless they hold the exemption permission.
 * Movement, chat and damage reset inactivity and end AFK. All state sits in static collections
 * keyed by UUID. These are cleared on join, quit and kick, and a player counts as AFK when listed
 * in either set.
 */
package com.solvenor.managers;

import com.solvenor.config.ModConfig;
import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Handles AFK state tracking for players.
 */
public final class AfkManager {
    /**
     * This is a squared distance, so a player must move more than about 1.22 blocks (the square
     * root of 1.5) from the last recorded position to count as active.
     */
    private static final double MOVEMENT_THRESHOLD_SQUARED = 1.5D;

    /**
     * Players who turned AFK on by command. setManualAfk adds each of them to AFK_PLAYERS too.
     */
    private static final Set<UUID> MANUAL_AFK = new HashSet<>();
    private static final Set<UUID> AFK_PLAYERS = new HashSet<>();
    /**
     * Ticks since the last activity, increased once per server tick. This drives the automatic
     * timeout.
     */
    private static final Map<UUID, Integer> INACTIVITY_TICKS = new HashMap<>();
    /**
     * Ticks spent AFK, compared against the kick limit.
     */
    private static final Map<UUID, Integer> AFK_TICKS = new HashMap<>();
    private static final Map<UUID, Vec3> LAST_POSITIONS = new HashMap<>();
    /**
     * Wall-clock time of the last manual enable, used to ignore activity during the first second
     * afterwards.
     */
    private static final Map<UUID, Long> LAST_MANUAL_TOGGLE = new HashMap<>();
    /**
     * Players already told that they are exempt from the AFK kick, so the notice is sent once per
     * AFK stretch.
     */
    private static final Set<UUID> KICK_NOTICE_SENT = new HashSet<>();

    private AfkManager() {
    }

    public static boolean isAfk(ServerPlayer player) {
        return AFK_PLAYERS.contains(player.getUUID()) || MANUAL_AFK.contains(player.getUUID());
    }

    public static boolean isManualAfk(ServerPlayer player) {
        return MANUAL_AFK.contains(player.getUUID());
    }

    public static void toggleManual(ServerPlayer player) {
        setManualAfk(player, !isManualAfk(player));
    }

    public static void setManualAfk(ServerPlayer player, boolean afk) {
        UUID uuid = player.getUUID();
        if (afk) {
            // Only a player in both sets returns early. A player who is only auto-AFK can still
            // switch to manual AFK, which resets the counters and broadcasts again.
            if (MANUAL_AFK.contains(uuid) && AFK_PLAYERS.contains(uuid)) {
                return;
            }
            MANUAL_AFK.add(uuid);
            AFK_PLAYERS.add(uuid);
            AFK_TICKS.put(uuid, 0);
            INACTIVITY_TICKS.put(uuid, 0);
            LAST_MANUAL_TOGGLE.put(uuid, System.currentTimeMillis());
            KICK_NOTICE_SENT.remove(uuid);
            player.sendSystemMessage(Localization.formatted("commands.solvenor.afk.enabled"));
            broadcast(player, "commands.solvenor.afk.broadcast_on");
        } else {
            boolean wasManual = MANUAL_AFK.contains(uuid);
            boolean wasAfk = AFK_PLAYERS.contains(uuid);
            // A player who was not AFK gets no disable message, and clearAfk then finds nothing to
            // change, so no broadcast is sent either.
            String messageKey = (wasManual || wasAfk) ? "commands.solvenor.afk.disabled" : null;
            clearAfk(player, wasManual, messageKey);
        }
    }

    public static void handlePlayerJoin(ServerPlayer player) {
        UUID uuid = player.getUUID();
        resetState(uuid);
        // The join position is stored so that the first ticks compare against it instead of
        // counting as movement.
        LAST_POSITIONS.put(uuid, player.position());
    }

    public static void handlePlayerQuit(ServerPlayer player) {
        UUID uuid = player.getUUID();
        resetState(uuid);
        LAST_POSITIONS.remove(uuid);
    }

    public static void handlePlayerTick(ServerPlayer player) {
        UUID uuid = player.getUUID();
        Vec3 currentPos = player.position();
        Vec3 previousPos = LAST_POSITIONS.get(uuid);
        if (previousPos == null) {
            LAST_POSITIONS.put(uuid, currentPos);
            return;
        }
        // The stored position moves only when the threshold is passed, so slow drift adds up until
        // it is more than the threshold away from the last recorded point.
        if (previousPos.distanceToSqr(currentPos) > MOVEMENT_THRESHOLD_SQUARED) {
            LAST_POSITIONS.put(uuid, currentPos);
            recordActivity(player);
        }
    }

    public static void handleChat(ServerPlayer player) {
        recordActivity(player);
    }

    public static void handleDamage(ServerPlayer player) {
        recordActivity(player);
    }

    public static void handleServerTick(MinecraftServer server) {
        // Minutes are turned into ticks at 20 per second, so 5 minutes is 6000 ticks. A value of
        // zero, or a negative value clamped to zero, turns the timeout or kick off.
        int timeoutMinutes = Math.max(ModConfig.get().afk().timeoutMinutes(), 0);
        int timeoutTicks = timeoutMinutes * 60 * 20;
        int kickMinutes = Math.max(ModConfig.get().afk().kickAfterMinutes(), 0);
        int kickTicks = kickMinutes * 60 * 20;
        boolean kickEnabled = ModConfig.get().afk().kickEnabled();
        List<ServerPlayer> playersToKick = new ArrayList<>();

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID uuid = player.getUUID();
            // Covers players whose join handler did not run, so movement tracking has a starting
            // point.
            LAST_POSITIONS.putIfAbsent(uuid, player.position());
            int inactive = INACTIVITY_TICKS.getOrDefault(uuid, 0) + 1;
            INACTIVITY_TICKS.put(uuid, inactive);

            if (!MANUAL_AFK.contains(uuid) && !AFK_PLAYERS.contains(uuid) && timeoutTicks > 0 && inactive >= timeoutTicks) {
                enableAutoAfk(player);
            }

            if (!AFK_PLAYERS.contains(uuid) && !MANUAL_AFK.contains(uuid)) {
                continue;
            }

            // Both manual and automatic AFK count towards the kick. The counter starts again from
            // zero each time AFK is enabled.
            int afkTicks = AFK_TICKS.getOrDefault(uuid, 0) + 1;
            AFK_TICKS.put(uuid, afkTicks);

            if (kickEnabled && kickTicks > 0 && afkTicks >= kickTicks) {
                if (!SolvenorPermissions.check(player, SolvenorPermission.AFK_KICK_EXEMPT)) {
                    playersToKick.add(player);
                } else if (KICK_NOTICE_SENT.add(uuid)) {
                    player.sendSystemMessage(Localization.formatted("commands.solvenor.afk.exempt_notice"));
                }
            } else {
                // Dropping below the kick limit, or having kicking disabled, clears the mark so
                // the notice can be sent again later.
                KICK_NOTICE_SENT.remove(uuid);
            }
        }

        // Kicks are gathered during the loop and carried out after it, which keeps disconnects
        // apart from the iteration over the player list. Each player gets a copy of the shared
        // message.
        if (!playersToKick.isEmpty()) {
            MutableComponent msg = Localization.formatted("commands.solvenor.afk.kicked");
            for (ServerPlayer player : playersToKick) {
                player.connection.disconnect(msg.copy());
                resetState(player.getUUID());
            }
        }
    }

    private static void enableAutoAfk(ServerPlayer player) {
        UUID uuid = player.getUUID();
        // Returns early when the player is already marked AFK, so the message and broadcast are
        // not repeated.
        if (!AFK_PLAYERS.add(uuid)) {
            return;
        }
        AFK_TICKS.put(uuid, 0);
        INACTIVITY_TICKS.put(uuid, 0);
        player.sendSystemMessage(Localization.formatted("commands.solvenor.afk.auto_enabled"));
        broadcast(player, "commands.solvenor.afk.broadcast_on");
    }

    /**
     * Any activity resets inactivity. It ends AFK only when the player is AFK, and for manual AFK
     * only after a second has passed since the toggle, so movement right after the command does
     * not cancel it.
     */
    private static void recordActivity(ServerPlayer player) {
        UUID uuid = player.getUUID();
        INACTIVITY_TICKS.put(uuid, 0);
        KICK_NOTICE_SENT.remove(uuid);
        boolean manual = MANUAL_AFK.contains(uuid);
        boolean afk = AFK_PLAYERS.contains(uuid) || manual;
        if (!afk) {
            return;
        }
        if (manual) {
            long lastToggle = LAST_MANUAL_TOGGLE.getOrDefault(uuid, 0L);
            if (System.currentTimeMillis() - lastToggle < 1000L) {
                return;
            }
        }
        // Manual AFK ends with the regular disabled message, and automatic AFK ends with the
        // auto-disabled message.
        clearAfk(player, manual, manual ? "commands.solvenor.afk.disabled" : "commands.solvenor.afk.auto_disabled");
    }

    private static void clearAfk(ServerPlayer player, boolean manualToggle, String messageKey) {
        UUID uuid = player.getUUID();
        boolean removedAfk = AFK_PLAYERS.remove(uuid);
        boolean removedManual = MANUAL_AFK.remove(uuid);
        // A manual toggle counts as a change, so the broadcast happens for it.
        if (manualToggle) {
            removedManual = true;
        }
        LAST_MANUAL_TOGGLE.remove(uuid);
        AFK_TICKS.remove(uuid);
        // Inactivity is reset to zero rather than removed, so counting starts fresh from now.
        INACTIVITY_TICKS.put(uuid, 0);
        KICK_NOTICE_SENT.remove(uuid);

        boolean changed = removedAfk || removedManual;
        if (!changed) {
            return;
        }
        if (messageKey != null) {
            player.sendSystemMessage(Localization.formatted(messageKey));
        }
        broadcast(player, "commands.solvenor.afk.broadcast_off");
    }

    /**
     * Sends the message with the player's display name to every online player and to the server
     * console.
     */
    private static void broadcast(ServerPlayer player, String key) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        MutableComponent msg = Localization.formatted(key, player.getDisplayName());
        for (ServerPlayer target : server.getPlayerList().getPlayers()) {
            target.sendSystemMessage(msg.copy());
        }
        server.sendSystemMessage(msg.copy());
    }

    /**
     * Positions are left alone here. Join stores a new position and quit removes it explicitly.
     */
    private static void resetState(UUID uuid) {
        MANUAL_AFK.remove(uuid);
        AFK_PLAYERS.remove(uuid);
        AFK_TICKS.remove(uuid);
        INACTIVITY_TICKS.remove(uuid);
        LAST_MANUAL_TOGGLE.remove(uuid);
        KICK_NOTICE_SENT.remove(uuid);
    }
}
