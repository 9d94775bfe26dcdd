/*
 * Registers a /back command that takes the caller's stored return point out of persistent storage
 * and sends them there, either at once or after a configured delay. The point is removed before
 * any teleport is tried. So the immediate failure branch, the delayed failure branch and the delay
 * manager's final callback each run the same rememberBack runnable to put it back.
 */
package com.solvenor.command.teleport;

import com.solvenor.config.ModConfig;
import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.solvenor.teleport.TeleportDelayManager;
import com.solvenor.teleport.TeleportService;
import com.mojang.brigadier.CommandDispatcher;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * Implements the {@code /back} command that returns a player to their previous location.
 */
public final class BackCommand {

    private BackCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("back")
            .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_BACK))
            .executes(context -> {
                ServerPlayer player = context.getSource().getPlayerOrException();
                SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
                // The point is taken out of storage here, which is why later failures must restore
                // it; an empty result means nothing is recorded and the command returns 0 without
                // touching the delay manager.
                Optional<SolvenorDataStorage.TeleportTarget> target = storage.consumeBack(player.getUUID());
                if (target.isEmpty()) {
                    context.getSource().sendFailure(Localization.formatted("commands.solvenor.back.missing"));
                    return 0;
                }

                SolvenorDataStorage.TeleportTarget teleportTarget = target.get();
                ModConfig.TeleportSettings settings = ModConfig.get().teleport();
                // Negative configured delays are clamped, so for example -5 becomes 0 and takes
                // the immediate branch below.
                int delaySeconds = Math.max(0, settings.backTeleportDelay());
                boolean cancelOnMove = settings.cancelTeleportOnMove();
                boolean cancelOnDamage = settings.cancelTeleportOnDamage();
                // Captures the player's UUID and the exact target, so the restored entry is the
                // same whichever path fails.
                Runnable rememberBackOnFailure = () -> storage.rememberBack(player.getUUID(), teleportTarget);

                if (delaySeconds <= 0) {
                    if (TeleportService.teleport(player, teleportTarget, storage)) {
                        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.back.teleported"), false);
                        return 1;
                    }

                    context.getSource().sendFailure(Localization.formatted("commands.solvenor.teleport.failed"));
                    // Restoring after a refused teleport lets the player retry /back instead of
                    // losing the point.
                    rememberBackOnFailure.run();
                    return 0;
                }

                // The source is captured once because the callback below runs later, after this
                // command lambda has already returned.
                CommandSourceStack source = context.getSource();
                TeleportDelayManager delayManager = TeleportDelayManager.get(source.getServer());
                delayManager.scheduleTeleport(
                    player,
                    delaySeconds,
                    cancelOnMove,
                    cancelOnDamage,
                    (ServerPlayer teleported) -> {
                        if (TeleportService.teleport(teleported, teleportTarget, storage)) {
                            source.sendSuccess(() -> Localization.formatted("commands.solvenor.back.teleported"), false);
                        } else {
                            source.sendFailure(Localization.formatted("commands.solvenor.teleport.failed"));
                            rememberBackOnFailure.run();
                        }
                    },
                    rememberBackOnFailure
                );
                // Returns 1 once the teleport is scheduled; the real outcome is reported later by
                // the callback.
                return 1;

            })
        );
    }
}
