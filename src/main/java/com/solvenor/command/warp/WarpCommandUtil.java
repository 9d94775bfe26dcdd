/*
 * Holds the shared handlers behind /setwarp, /warp, /delwarp and /warps. Each handler looks up the
 * server's SolvenorDataStorage on every call and reports to the command source through localized
 * messages. Setting a warp and warping need a player source, while deleting and listing also work
 * from the console. Warping either teleports at once through TeleportService or, when a delay is
 * configured, hands the teleport to TeleportDelayManager as a callback.
 */
package com.solvenor.command.warp;

import com.solvenor.config.ModConfig;
import com.solvenor.localization.Localization;
import com.solvenor.storage.SolvenorDataStorage;
import com.solvenor.teleport.TeleportDelayManager;
import com.solvenor.teleport.TeleportService;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

final class WarpCommandUtil {

    /**
     * Names are fetched from storage on every suggestion request instead of being held here, so
     * suggestions follow warps as they are added or deleted.
     */
    private static final SuggestionProvider<CommandSourceStack> WARP_SUGGESTIONS = (context, builder) ->
            SharedSuggestionProvider.suggest(SolvenorDataStorage.get(context.getSource().getServer()).getWarpNames(), builder);

    private WarpCommandUtil() {
    }

    static SuggestionProvider<CommandSourceStack> warpSuggestions() {
        return WARP_SUGGESTIONS;
    }

    /**
     * Throws for a non-player source before touching storage. A false result from storage.setWarp
     * is reported as a failure and returns 0, and a success message is sent with the broadcast
     * flag set.
     */
    static int setWarp(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        if (!storage.setWarp(name, player)) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.setwarp.failed", name));
            return 0;
        }
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.setwarp.saved", name), true);
        return 1;
    }

    static int teleportWarp(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        Optional<SolvenorDataStorage.TeleportTarget> destination = storage.getWarp(name);
        if (destination.isEmpty()) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.warp.missing", name));
            return 0;
        }

        SolvenorDataStorage.TeleportTarget target = destination.get();
        ModConfig.TeleportSettings settings = ModConfig.get().teleport();
        // The delay comes from the tpa settings and is clamped at 0, so a negative configured
        // value also means an instant teleport; the cancel flags come from the teleport settings.
        int delay = Math.max(0, ModConfig.get().tpa().warpTeleportDelay());
        boolean cancelOnMove = settings.cancelTeleportOnMove();
        boolean cancelOnDamage = settings.cancelTeleportOnDamage();

        if (delay <= 0) {
            if (TeleportService.teleport(player, target, storage)) {
                context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.warp.teleported", name), false);
                return 1;
            }
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.teleport.failed"));
            return 0;
        }

        // The source, target and storage are captured now, so the delayed callback reports to the
        // original sender and uses the destination looked up at scheduling time rather than
        // looking the warp up again.
        CommandSourceStack source = context.getSource();
        TeleportDelayManager manager = TeleportDelayManager.get(source.getServer());
        manager.scheduleTeleport(player, delay, cancelOnMove, cancelOnDamage, teleported -> {
            if (TeleportService.teleport(teleported, target, storage)) {
                source.sendSuccess(() -> Localization.formatted("commands.solvenor.warp.teleported", name), false);
            } else {
                source.sendFailure(Localization.formatted("commands.solvenor.teleport.failed"));
            }
        }, () -> {
        });
        // Returning 1 means the teleport was scheduled, not that it happened; a failed delayed
        // teleport is reported later by the callback.
        return 1;
    }

    /**
     * Needs no player, so the console may delete warps; a name that is not in storage gets the
     * same missing message as /warp.
     */
    static int deleteWarp(CommandContext<CommandSourceStack> context, String name) {
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        if (storage.deleteWarp(name)) {
            context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.delwarp.removed", name), true);
            return 1;
        }
        context.getSource().sendFailure(Localization.formatted("commands.solvenor.warp.missing", name));
        return 0;
    }

    static int listWarps(CommandContext<CommandSourceStack> context) {
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        Collection<String> warps = storage.getWarpNames();
        if (warps.isEmpty()) {
            context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.warps.empty"), false);
        } else {
            context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.warps.list", String.join(", ", warps)), false);
        }
        // The command result is the number of warps, which is 0 when none exist.
        return warps.size();
    }
}
