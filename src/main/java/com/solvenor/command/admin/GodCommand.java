/*
 * Toggles invulnerability for the sender or, with a second permission, for another player. It
 * keeps a stored flag in SolvenorDataStorage in step with the live player's state. Both entry
 * points resolve a player and pass it to toggle, which flips the stored flag and copies the new
 * value to the entity and its abilities.
 */
package com.solvenor.command.admin;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * Toggles invulnerability for players.
 */
public final class GodCommand {

    private GodCommand() {
        // Utility class
    }

    /**
     * Registers the command.
     *
     * @param dispatcher command dispatcher
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("god")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_GOD))
                .executes(context -> toggleSelf(context))
                .then(Commands.argument("target", EntityArgument.player())
                        .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_GOD_OTHERS))
                        .executes(GodCommand::toggleOther)
                )
        );
    }

    /**
     * Fails with a command error when the source is not a player, such as the console.
     */
    private static int toggleSelf(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = context.getSource().getPlayerOrException();
        return toggle(context, target);
    }

    private static int toggleOther(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        return toggle(context, target);
    }

    private static int toggle(CommandContext<CommandSourceStack> context, ServerPlayer target) {
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        // The stored flag decides the new state. A player made invulnerable some other way is
        // still switched on if storage says off.
        boolean enabled = !storage.hasGodMode(target.getUUID());
        storage.setGodMode(target.getUUID(), enabled);
        target.setInvulnerable(enabled);
        // Both the entity flag and the abilities field are set. onUpdateAbilities then sends the
        // changed abilities to the player's client.
        target.getAbilities().invulnerable = enabled;
        target.onUpdateAbilities();

        // The target always gets a personal message and the sender gets broadcast feedback, even
        // when the sender is the target.
        if (enabled) {
            target.sendSystemMessage(Localization.formatted("commands.solvenor.god.enabled"));
            context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.god.applied", target.getName()), true);
        } else {
            target.sendSystemMessage(Localization.formatted("commands.solvenor.god.disabled"));
            context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.god.removed", target.getName()), true);
        }
        return 1;
    }
}
