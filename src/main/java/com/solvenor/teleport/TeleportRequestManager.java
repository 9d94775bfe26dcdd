/*
 * Keeps at most one pending teleport request per target player on each server. createRequest
 * overwrites any earlier request to the same target and sets its expiry to the current time plus
 * the given duration. consumeRequest removes the request and returns it only if it has not
 * expired, while peekRequest leaves it in place. The returned record's teleport method then moves
 * one player to the other's current location.
 */
package com.solvenor.teleport;

import com.solvenor.storage.SolvenorDataStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class TeleportRequestManager {

    /**
     * There is one manager per server, created the first time get is called.
     */
    private static final Map<MinecraftServer, TeleportRequestManager> INSTANCES = new HashMap<>();

    private final Map<UUID, TeleportRequest> pending = new HashMap<>();

    private TeleportRequestManager() {
    }

    public static TeleportRequestManager get(MinecraftServer server) {
        return INSTANCES.computeIfAbsent(server, ignored -> new TeleportRequestManager());
    }

    public void createRequest(ServerPlayer requester, ServerPlayer target, boolean here, long durationMillis) {
        // A duration of zero gives an expiry equal to the current time, so the request expires one
        // millisecond later, not never.
        pending.put(target.getUUID(),
                new TeleportRequest(requester.getUUID(), target.getUUID(), System.currentTimeMillis() + durationMillis, here));
    }

    public Optional<TeleportRequest> consumeRequest(UUID target) {
        TeleportRequest request = pending.remove(target);
        if (request == null) {
            return Optional.empty();
        }
        // An expired request has already been removed by the call above, so it is discarded rather
        // than kept.
        if (request.expired()) {
            return Optional.empty();
        }
        return Optional.of(request);
    }

    public Optional<TeleportRequest> peekRequest(UUID target) {
        TeleportRequest request = pending.get(target);
        if (request == null || request.expired()) {
            return Optional.empty();
        }
        return Optional.of(request);
    }

    public record TeleportRequest(UUID requester, UUID target, long expiresAt, boolean here) {

        // A non-positive expiry time means the request never expires
        public boolean expired() {
            // Uses a strict comparison, so the request is still valid at exactly expiresAt.
            return expiresAt > 0 && System.currentTimeMillis() > expiresAt;
        }

        public boolean teleport(MinecraftServer server, SolvenorDataStorage storage) {
            ServerPlayer requesterPlayer = server.getPlayerList().getPlayer(requester);
            ServerPlayer targetPlayer = server.getPlayerList().getPlayer(target);
            if (requesterPlayer == null || targetPlayer == null) {
                return false;
            }
            // When here is true, the target is moved to where the requester stands; otherwise the
            // requester is moved to the target. The location is taken when this method runs, not
            // when the request was made.
            if (here) {
                SolvenorDataStorage.LocationSnapshot destination = SolvenorDataStorage.LocationSnapshot.from(requesterPlayer);
                // The result is false if the snapshot yields no teleport point or if
                // TeleportService.teleport returns false.
                return destination.toTeleportTarget()
                        .filter(point -> TeleportService.teleport(targetPlayer, point, storage))
                        .isPresent();
            }

            SolvenorDataStorage.LocationSnapshot destination = SolvenorDataStorage.LocationSnapshot.from(targetPlayer);
            return destination.toTeleportTarget()
                    .filter(point -> TeleportService.teleport(requesterPlayer, point, storage))
                    .isPresent();
        }
    }
}
