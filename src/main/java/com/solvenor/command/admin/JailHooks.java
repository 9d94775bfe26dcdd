/*
 * When a player joins, either ends an expired jail sentence or enforces it again; players without
 * a jail record are left untouched. A timed sentence whose release time is at or before now is
 * removed from storage and the player is released and told, with any scheduled release cancelled.
 * Otherwise the player is teleported to the stored jail location, given the jail effects again,
 * and a timed release is rescheduled.
 */
package com.solvenor.command.admin;

import com.solvenor.localization.Localization;
import com.solvenor.storage.SolvenorDataStorage;
import com.solvenor.teleport.TeleportService;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Jail hooks for player lifecycle events.
 */
public final class JailHooks {
    private JailHooks() {
    }

    /**
     * Applies jail state when a player connects to the server.
     */
    public static void handlePlayerJoin(final ServerPlayer player) {
        // Returns without doing anything unless the player is in a server-side level.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        MinecraftServer server = level.getServer();
        SolvenorDataStorage storage = SolvenorDataStorage.get(server);
        UUID playerId = player.getUUID();

        Optional<SolvenorDataStorage.JailRecord> recordOptional = storage.getJailRecord(playerId);
        if (recordOptional.isEmpty()) {
            return;
        }

        SolvenorDataStorage.JailRecord record = recordOptional.get();
        Long releaseAt = record.releaseAtMillis();
        // A null release time means the sentence is unlimited, so only a timed sentence can expire
        // here.
        if (releaseAt != null && releaseAt <= System.currentTimeMillis()) {
            storage.unjailPlayer(playerId).ifPresent(finished -> {
                JailCommands.release(player, finished, storage);
                player.sendSystemMessage(Localization.formatted("commands.solvenor.jail.time_served"));
            });
            JailScheduler.cancelRelease(playerId);
            return;
        }

        // The teleport result is ignored, so the effects are reapplied even if the player could
        // not be moved.
        Optional.ofNullable(record.jailLocation())
                .flatMap(SolvenorDataStorage.LocationSnapshot::toTeleportTarget)
                .ifPresent(dest -> TeleportService.teleport(player, dest, storage));

        JailCommands.applyJailEffects(player);

        if (releaseAt != null) {
            JailScheduler.scheduleRelease(server, playerId, releaseAt);
        }
    }
}
