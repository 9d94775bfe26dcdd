package com.solvenor.command.admin;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;

/**
 * Toggles flight for the executor or another player.
 */
public final class FlyCommand {

    private FlyCommand() {
        // Utility class
    }

    /**
     * Registers the command.
     *
     * @param dispatcher command dispatcher
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The bare command and each target child check their own permission, so naming another
        // player needs COMMAND_FLY_OTHERS as well as COMMAND_FLY. A null state means toggle.
        // getPlayerOrException fails the bare form for a source that is not a player.
        var fly = Commands.literal("fly")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_FLY))
                .executes(context -> toggleFlight(context, context.getSource().getPlayerOrException(), null))
                .then(Commands.argument("target", EntityArgument.player())
                        .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_FLY_OTHERS))
                        .executes(context -> toggleFlight(
                                context,
                                EntityArgument.getPlayer(context, "target"),
                                null
                        ))
                );
        // "on"/"off" are literals: Brigadier tries a literal before arguments, so "/fly <player>" is not taken for a state
        for (String state : new String[]{"on", "off"}) {
            // Each state literal gets its own target child with the same COMMAND_FLY_OTHERS check,
            // so "/fly on <player>" is gated like "/fly <player>".
            fly.then(Commands.literal(state)
                    .executes(context -> toggleFlight(context, context.getSource().getPlayerOrException(), state))
                    .then(Commands.argument("target", EntityArgument.player())
                            .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_FLY_OTHERS))
                            .executes(context -> toggleFlight(context, EntityArgument.getPlayer(context, "target"), state))
                    )
            );
        }
        dispatcher.register(fly);
    }

    private static int toggleFlight(
            CommandContext<CommandSourceStack> context,
            ServerPlayer target,
            String desiredState
    ) throws CommandSyntaxException {
        boolean enable;
        if (desiredState == null) {
            // With no state given, the current mayfly flag is flipped, so repeating a bare /fly
            // alternates.
            enable = !target.getAbilities().mayfly;
        } else {
            // Only "on" enables. Any other value disables, which the registered literals limit to
            // "off".
            enable = desiredState.equalsIgnoreCase("on");
        }

        Abilities abilities = target.getAbilities();
        abilities.mayfly = enable;
        // Clearing flying as well keeps a player who is in the air from keeping the flying flag
        // once flight is no longer allowed.
        if (!enable) {
            abilities.flying = false;
        }
        // This sends the changed abilities to the client. Without it, the client keeps acting on
        // the old flags.
        target.onUpdateAbilities();

        // Players are compared by UUID. A console or other non-player source is never "self", so
        // it gets the ".other" message and the target is told too.
        boolean self = context.getSource().getEntity() instanceof ServerPlayer executor && executor.getUUID().equals(target.getUUID());

        if (enable) {
            if (self) {
                context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.fly.enabled"), true);
            } else {
                context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.fly.enabled.other", target.getName()), true);
                target.sendSystemMessage(Localization.formatted("commands.solvenor.fly.enabled"));
            }
        } else {
            if (self) {
                context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.fly.disabled"), true);
            } else {
                context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.fly.disabled.other", target.getName()), true);
                target.sendSystemMessage(Localization.formatted("commands.solvenor.fly.disabled"));
            }
        }
        return 1;
    }
}
