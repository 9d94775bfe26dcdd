/*
 * Holds the shared handlers behind /sethome, /home, /delhome and /homes, each working on the
 * calling player's home entries in SolvenorDataStorage, keyed by UUID. teleportHome reads the
 * delay and cancel settings from ModConfig. It then either teleports at once through
 * TeleportService or hands the same teleport to TeleportDelayManager as a callback. Being
 * package-private, the class is reachable only from this package, and its command classes share
 * one suggestion provider.
 */
package com.solvenor.command.home;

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

final class HomeCommandUtil {

    /**
     * Sources that are not players, such as the console, get an empty suggestion list here instead
     * of an exception.
     */
    private static final SuggestionProvider<CommandSourceStack> HOME_SUGGESTIONS = (context, builder) -> {
        ServerPlayer player;
        try {
            player = context.getSource().getPlayerOrException();
        } catch (CommandSyntaxException ignored) {
            return builder.buildFuture();
        }
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        return SharedSuggestionProvider.suggest(storage.getHomeNames(player.getUUID()), builder);
    };

    private HomeCommandUtil() {
    }

    static SuggestionProvider<CommandSourceStack> homeSuggestions() {
        return HOME_SUGGESTIONS;
    }

    static int setHome(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        // The player object is passed so storage can take the location from them. Success is
        // reported unconditionally because setHome returns nothing to check.
        storage.setHome(player.getUUID(), name, player);
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.sethome.saved", name), false);
        return 1;
    }

    static int teleportHome(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        Optional<SolvenorDataStorage.TeleportTarget> destination = storage.getHome(player.getUUID(), name);
        if (destination.isEmpty()) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.home.missing", name));
            return 0;
        }

        SolvenorDataStorage.TeleportTarget target = destination.get();
        ModConfig.TeleportSettings settings = ModConfig.get().teleport();
        // A negative configured delay is treated as zero; for example, -5 becomes 0 and takes the
        // immediate branch below.
        int delay = Math.max(0, settings.homeTeleportDelay());
        boolean cancelOnMove = settings.cancelTeleportOnMove();
        boolean cancelOnDamage = settings.cancelTeleportOnDamage();

        if (delay <= 0) {
            if (TeleportService.teleport(player, target, storage)) {
                context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.home.teleported", name), false);
                return 1;
            }
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.teleport.failed"));
            return 0;
        }

        CommandSourceStack source = context.getSource();
        TeleportDelayManager manager = TeleportDelayManager.get(source.getServer());
        // The target, storage and source are captured now, and later messages go to that captured
        // source. The result 1 below means the teleport was scheduled, not that the player has
        // arrived. The empty cancel callback adds nothing of its own when the wait is cancelled.
        manager.scheduleTeleport(player, delay, cancelOnMove, cancelOnDamage, teleported -> {
            if (TeleportService.teleport(teleported, target, storage)) {
                source.sendSuccess(() -> Localization.formatted("commands.solvenor.home.teleported", name), false);
            } else {
                source.sendFailure(Localization.formatted("commands.solvenor.teleport.failed"));
            }
        }, () -> {
        });
        return 1;
    }

    static int deleteHome(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        // A false result, meaning the player has no home under that name, gets the same
        // missing-home message that /home uses.
        if (storage.deleteHome(player.getUUID(), name)) {
            context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.delhome.removed", name), false);
            return 1;
        }
        context.getSource().sendFailure(Localization.formatted("commands.solvenor.home.missing", name));
        return 0;
    }

    static int listHomes(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        Collection<String> homes = storage.getHomeNames(player.getUUID());
        if (homes.isEmpty()) {
            context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.homes.empty"), false);
        } else {
            context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.homes.list", String.join(", ", homes)), false);
        }
        // The result is the number of homes, so an empty list returns 0 even though its message
        // was sent as a success.
        return homes.size();
    }
}
