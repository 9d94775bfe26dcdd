/*
 * Registers a permission-gated /unban <target>. It clears matching player bans from the mod's
 * stored ban data, then runs the vanilla pardon command for the same name as the same source, so
 * both ban records are cleared in one step.
 */
package com.solvenor.command.admin;

import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class UnbanCommand {
    private UnbanCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("unban")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_UNBAN))
                .then(Commands.argument("target", StringArgumentType.word())
                        .executes(context -> forward(context.getSource(), StringArgumentType.getString(context, "target")))));
    }

    private static int forward(CommandSourceStack source, String target) {
        var bans = SolvenorDataStorage.get(source.getServer()).getBanDataManager();
        // Matches by nickname ignoring case and skips IP bans. Each matching entry is removed by
        // its UUID.
        bans.getAll().stream().filter(ban -> ban.isPlayerBan() && target.equalsIgnoreCase(ban.getNickname()))
                .forEach(ban -> bans.remove(ban.getPlayerUuid().orElseThrow()));
        // Feedback and the vanilla ban-list change come from pardon. This method returns 1
        // whatever pardon reports.
        source.getServer().getCommands().performPrefixedCommand(source, "pardon " + target);
        return 1;
    }
}
