package com.solvenor.command.admin;

import com.solvenor.localization.Localization;
import com.solvenor.storage.SolvenorDataStorage;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Blocks commands for jailed players, telling them once until the notice is cleared. */
public final class JailRestrictions {
    private static final Set<UUID> NOTIFIED = ConcurrentHashMap.newKeySet();

    private JailRestrictions() {
    }

    /** Returns {@code true} when the player is jailed and may not run commands. */
    public static boolean denyIfJailed(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null || !SolvenorDataStorage.get(server).isJailed(player.getUUID())) {
            return false;
        }
        if (NOTIFIED.add(player.getUUID())) {
            player.sendSystemMessage(Localization.formatted("commands.solvenor.jail.commands_blocked"));
        }
        return true;
    }

    /** Forgets that the player was told about the block, so the next blocked command tells them again. */
    public static void clearNotice(ServerPlayer player) {
        NOTIFIED.remove(player.getUUID());
    }
}
