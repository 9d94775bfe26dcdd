/*
 * Adds "tab reload", which refreshes the tab list for the whole server through
 * TabManager.updateAll. The public server overload lets other code start the same refresh without
 * a command context.
 */
package com.solvenor.command.server;

import com.solvenor.localization.Localization;
import com.solvenor.managers.TabManager;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

public final class TabCommand {
    private TabCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission sits on the root literal, but only "reload" has an executor, so "tab" by
        // itself is not a complete command.
        dispatcher.register(Commands.literal("tab")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_TAB_RELOAD))
                .then(Commands.literal("reload")
                        .executes(TabCommand::reload)));
    }

    private static int reload(CommandContext<CommandSourceStack> context) {
        // Delegating to the server overload keeps the command and any other caller on the same
        // refresh path.
        reload(context.getSource().getServer());
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.tab.reload"), true);
        return 1;
    }

    public static void reload(MinecraftServer server) {
        // A null server is ignored rather than passed to TabManager.
        if (server != null) {
            TabManager.updateAll(server);
        }
    }
}
