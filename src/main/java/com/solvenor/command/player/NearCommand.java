/*
 * Registers /near, which lists the other players within a configured radius of the caller, nearest
 * first, and returns how many were found. The radius is read from ModConfig on every run and
 * clamped to at least 1. The search is two-stage: a box query on the caller's level collects
 * candidates cheaply, then an exact squared-distance test keeps only players inside a sphere of
 * that radius.
 */
package com.solvenor.command.player;

import com.solvenor.config.ModConfig;
import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class NearCommand {

    private NearCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("near")
            .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_NEAR))
            .executes(context -> showNearbyPlayers(context.getSource())));
    }

    private static int showNearbyPlayers(CommandSourceStack source) throws CommandSyntaxException {
        // The requirement checks only the permission, so a console source passes it and then fails
        // here with a CommandSyntaxException.
        ServerPlayer player = source.getPlayerOrException();
        ModConfig.NearSettings settings = ModConfig.get().near();
        // A configured radius of 0 or -5 becomes 1.
        int radius = Math.max(1, settings.radius());
        // The cast to double before multiplying keeps a large radius from overflowing int; a
        // radius of 50 gives 2500.0.
        double radiusSquared = (double) radius * radius;

        ServerLevel level = source.getLevel();
        // The inflated box is a cube, so players in its corners beyond the radius are still
        // rejected by the predicate below.
        AABB searchArea = player.getBoundingBox().inflate(radius);
        List<ServerPlayer> nearbyPlayers = level.getEntitiesOfClass(ServerPlayer.class, searchArea,
            other -> other != player && player.distanceToSqr(other) <= radiusSquared);

        // Sorting by squared distance gives the same order as sorting by true distance and avoids
        // square roots.
        nearbyPlayers.sort(Comparator.comparingDouble(player::distanceToSqr));

        if (nearbyPlayers.isEmpty()) {
            source.sendSuccess(() -> Localization.formatted("commands.solvenor.near.none", radius), false);
            return 0;
        }

        Component names = ComponentUtils.formatList(nearbyPlayers, Player::getDisplayName);
        // One player gets a singular message; more than one gets a message that also includes the
        // count.
        if (nearbyPlayers.size() == 1) {
            source.sendSuccess(() -> Localization.formatted("commands.solvenor.near.single", radius, names), false);
        } else {
            source.sendSuccess(() -> Localization.formatted("commands.solvenor.near.result", nearbyPlayers.size(), radius, names), false);
        }

        return nearbyPlayers.size();
    }
}
