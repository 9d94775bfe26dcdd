package com.solvenor.teleport;

import com.solvenor.storage.SolvenorDataStorage;

import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Moves players to stored locations, remembering where they came from for /back. */
public final class TeleportService {
    private TeleportService() {
    }

    /**
     * Teleports the player to the target, across dimensions if needed.
     *
     * @return {@code true} if the target's level exists and the player was moved
     */
    public static boolean teleport(ServerPlayer player, SolvenorDataStorage.TeleportTarget target, SolvenorDataStorage storage) {
        if (player == null || target == null) {
            return false;
        }
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return false;
        }
        ServerLevel level = findLevel(server, target);
        if (level == null) {
            return false;
        }
        storage.rememberBack(player);
        return player.teleportTo(level, target.x(), target.y(), target.z(), Set.of(), target.yaw(), target.pitch(), true);
    }

    private static ServerLevel findLevel(MinecraftServer server, SolvenorDataStorage.TeleportTarget target) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().equals(target.dimension())) {
                return level;
            }
        }
        return null;
    }
}
