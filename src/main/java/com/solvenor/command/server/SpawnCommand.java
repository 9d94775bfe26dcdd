/*
 * Teleports the calling player to the stored spawn point, either at once or after a delay set in
 * the config. The destination comes from the shared data storage. The delay and the move and
 * damage cancel flags come from the teleport settings. With no delay, TeleportService moves the
 * player right away. Otherwise TeleportDelayManager holds the request and later calls back with
 * the player, who is teleported then.
 */
package com.solvenor.command.server;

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

public final class SpawnCommand {
    private SpawnCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("spawn")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_SPAWN))
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
                    // The value is empty until a spawn has been stored with setspawn. In that case
                    // the player gets a failure and the result is 0.
                    Optional<SolvenorDataStorage.TeleportTarget> destination = storage.getSpawn();
                    if (destination.isEmpty()) {
                        context.getSource().sendFailure(Localization.formatted("commands.solvenor.spawn.missing"));
                        return 0;
                    }
                    SolvenorDataStorage.TeleportTarget target = destination.get();
                    ModConfig.TeleportSettings settings = ModConfig.get().teleport();
                    // A negative configured delay is clamped to 0. For example, -5 becomes 0 and
                    // takes the immediate branch below.
                    int delay = Math.max(0, settings.spawnTeleportDelay());
                    boolean cancelOnMove = settings.cancelTeleportOnMove();
                    boolean cancelOnDamage = settings.cancelTeleportOnDamage();
                    // On the immediate path the result shows the actual outcome: 1 when the
                    // teleport succeeded and 0 when TeleportService reported failure.
                    if (delay <= 0) {
                        if (TeleportService.teleport(player, target, storage)) {
                            context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.spawn.teleported"), false);
                            return 1;
                        }
                        context.getSource().sendFailure(Localization.formatted("commands.solvenor.teleport.failed"));
                        return 0;
                    }
                    TeleportDelayManager manager = TeleportDelayManager.get(context.getSource().getServer());
                    // The source is captured so the callback can still report to the original
                    // caller after this command has already returned.
                    CommandSourceStack source = context.getSource();
                    // The destination and storage are captured now, so a spawn changed during the
                    // delay is not picked up. The success callback uses the player handed back by
                    // the manager. The second callback is empty, so nothing from this command runs
                    // when the manager invokes it.
                    manager.scheduleTeleport(player, delay, cancelOnMove, cancelOnDamage,
                            teleported -> {
                                if (TeleportService.teleport(teleported, target, storage)) {
                                    source.sendSuccess(() -> Localization.formatted("commands.solvenor.spawn.teleported"), false);
                                } else {
                                    source.sendFailure(Localization.formatted("commands.solvenor.teleport.failed"));
                                }
                            },
                            () -> {
                            });
                    // Here 1 only means the teleport was scheduled. A later cancel or failure does
                    // not change the result.
                    return 1;
                }));
    }
}
