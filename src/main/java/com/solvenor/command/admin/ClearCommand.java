/*
 * Registers "clear", which empties a player's inventory. With no argument the target is the
 * executor, which fails for a non-player source; with an argument it is the named player. The
 * clear method first runs the exemption check, then empties the inventory and syncs menus. After
 * that it either confirms a self-clear or reports to the sender, the target and players with the
 * notify permission.
 */
package com.solvenor.command.admin;

import com.solvenor.command.util.CommandUtil;
import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** Clears a player's inventory with Solvenor style notifications. */
public final class ClearCommand {

    private ClearCommand() {
    }

    /** Registers the /clear command. */
    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("clear")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_CLEAR_INVENTORY))
                .executes(ClearCommand::clearSelf)
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(context -> clear(context, EntityArgument.getPlayer(context, "target")))));
    }

    private static int clearSelf(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return clear(context, context.getSource().getPlayerOrException());
    }

    private static int clear(final CommandContext<CommandSourceStack> context, final ServerPlayer target) throws CommandSyntaxException {
        final CommandSourceStack source = context.getSource();
        // Runs before any change, so a failed check leaves the inventory untouched.
        CommandUtil.ensureCanAffect(source, target, SolvenorPermission.COMMAND_CLEAR_INVENTORY_EXEMPT, SolvenorPermission.COMMAND_CLEAR_INVENTORY_FORCE);
        target.getInventory().clearContent();
        // Marks the inventory changed and pushes updates on both the inventory menu and whatever
        // container is open, so the client shows the emptied slots.
        target.getInventory().setChanged();
        target.inventoryMenu.broadcastChanges();
        target.containerMenu.broadcastChanges();
        // Compares UUIDs to detect a self-clear. Clearing yourself only sends a confirmation, with
        // no notice or staff notification.
        if (source.getEntity() instanceof ServerPlayer executor && executor.getUUID().equals(target.getUUID())) {
            final MutableComponent message = Localization.formatted("commands.solvenor.clear.self");
            source.sendSuccess(() -> message, true);
            return 1;
        }
        final MutableComponent success = Localization.formatted("commands.solvenor.clear.success", target.getName());
        source.sendSuccess(() -> success, true);
        // Tells the target who cleared their inventory, using the source's display name.
        target.sendSystemMessage(Localization.formatted("commands.solvenor.clear.notice", source.getDisplayName()));
        CommandUtil.notify(source,
                Localization.formatted("commands.solvenor.clear.notify", source.getDisplayName(), target.getName()),
                SolvenorPermission.COMMAND_CLEAR_INVENTORY_NOTIFY);
        return 1;
    }
}
