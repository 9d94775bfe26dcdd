/*
 * Stores a new server spawn point taken from the calling player, through the shared persistent
 * data storage. The spawn command later reads this value back with getSpawn.
 */
package com.solvenor.command.server;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public final class SetSpawnCommand {
    private SetSpawnCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setspawn")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_SET_SPAWN))
                .executes(context -> {
                    // Non-player sources fail here, before storage is touched.
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
                    storage.setSpawn(player);
                    // Passing true also reports the change to operators, since it alters where
                    // every spawn teleport goes.
                    context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.setspawn.saved"), true);
                    return 1;
                }));
    }
}
