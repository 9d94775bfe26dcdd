package com.solvenor.command.util;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Shared checks and notifications for moderation commands. */
public final class CommandUtil {
    private static final DynamicCommandExceptionType TARGET_EXEMPT = new DynamicCommandExceptionType(target ->
            Localization.formatted("commands.solvenor.target.exempt", target));

    private CommandUtil() {
    }

    /**
     * Fails when the target holds the exempt permission and the source lacks the force permission.
     * A player may always affect themselves.
     */
    public static void ensureCanAffect(CommandSourceStack source, ServerPlayer target, SolvenorPermission exempt,
            SolvenorPermission force) throws CommandSyntaxException {
        if (source.getEntity() instanceof ServerPlayer executor && executor.getUUID().equals(target.getUUID())) {
            return;
        }
        if (SolvenorPermissions.check(target, exempt) && !SolvenorPermissions.check(source, force)) {
            throw TARGET_EXEMPT.create(target.getName());
        }
    }

    /** Sends the message to the console and to every online player with the permission, except the source's player. */
    public static void notify(CommandSourceStack source, Component message, SolvenorPermission permission) {
        MinecraftServer server = source.getServer();
        ServerPlayer executor = source.getEntity() instanceof ServerPlayer player ? player : null;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (executor != null && executor.getUUID().equals(player.getUUID())) {
                continue;
            }
            if (SolvenorPermissions.check(player, permission)) {
                player.sendSystemMessage(message);
            }
        }
        server.sendSystemMessage(message);
    }
}
