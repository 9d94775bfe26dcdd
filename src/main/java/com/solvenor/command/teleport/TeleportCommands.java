/*
 * Registers the /tp, /tphere and /tppos commands, each gated by its own permission check. The
 * player-to-player forms all end in teleportToPlayer, which snapshots the destination player's
 * position, converts it to a teleport target and hands it to TeleportService with the shared data
 * storage. /tppos instead builds the target directly from three coordinates in the caller's
 * current dimension. Every handler returns 1 on success and 0 on failure, sending a localized
 * message either way.
 */
package com.solvenor.command.teleport;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.solvenor.teleport.TeleportService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers administrative teleport commands.
 */
public final class TeleportCommands {

    /**
     * Thrown when /tphere is run by a source that is not a player, such as the server console,
     * since there is then no player to pull the target towards.
     */
    private static final SimpleCommandExceptionType REQUIRES_PLAYER = new SimpleCommandExceptionType(
            Localization.formatted("commands.solvenor.tp.player_required"));

    private TeleportCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // With one argument the caller moves to 'target'; with two, 'target' moves to
        // 'destination', so the same argument name plays a different role in each form.
        dispatcher.register(Commands.literal("tp")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_TELEPORT))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(context -> teleportSelf(context, EntityArgument.getPlayer(context, "target")))
                        .then(Commands.argument("destination", EntityArgument.player())
                                .executes(context -> teleportOther(context,
                                        EntityArgument.getPlayer(context, "target"),
                                        EntityArgument.getPlayer(context, "destination"))))));

        dispatcher.register(Commands.literal("tphere")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_TELEPORT_HERE))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(context -> teleportHere(context, EntityArgument.getPlayer(context, "target")))));

        dispatcher.register(Commands.literal("tppos")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_TELEPORT_POS))
                .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                        .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                                        .executes(TeleportCommands::teleportPos)))));
    }

    /**
     * The player named 'target' on the command line is the destination here and the caller is the
     * one moved; a non-player caller makes getPlayerOrException throw.
     */
    private static int teleportSelf(CommandContext<CommandSourceStack> context, ServerPlayer destination)
            throws CommandSyntaxException {
        return teleportToPlayer(context, context.getSource().getPlayerOrException(), destination);
    }

    /**
     * Neither player comes from the caller, so this form works from any source, the console
     * included.
     */
    private static int teleportOther(CommandContext<CommandSourceStack> context, ServerPlayer target,
                                     ServerPlayer destination) {
        return teleportToPlayer(context, target, destination);
    }

    private static int teleportHere(CommandContext<CommandSourceStack> context, ServerPlayer target)
            throws CommandSyntaxException {
        // getPlayer returns null for non-player sources, letting the command throw its own
        // localized error rather than the generic one.
        ServerPlayer destination = context.getSource().getPlayer();
        if (destination == null) {
            throw REQUIRES_PLAYER.create();
        }
        return teleportToPlayer(context, target, destination);
    }

    private static int teleportToPlayer(CommandContext<CommandSourceStack> context, ServerPlayer target,
                                        ServerPlayer destination) {
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        // The destination's position is captured at this moment, so the moved player lands where
        // the destination stood when the command ran.
        SolvenorDataStorage.LocationSnapshot snapshot = SolvenorDataStorage.LocationSnapshot.from(destination);
        // An empty conversion and a refused teleport are handled alike: orElse(false) sends both
        // to the generic failure message.
        if (!snapshot.toTeleportTarget()
                .map(targetPoint -> TeleportService.teleport(target, targetPoint, storage)).orElse(false)) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.teleport.failed"));
            return 0;
        }
        // The true flag also broadcasts the success to operators, while the moved player gets a
        // separate notice naming the destination.
        context.getSource().sendSuccess(() -> Localization.formatted(
                "commands.solvenor.tp.success", target.getName(), destination.getName()), true);
        target.sendSystemMessage(Localization.formatted("commands.solvenor.tp.notice", destination.getName()));
        return 1;
    }

    private static int teleportPos(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // The target stays in the caller's current dimension; only x, y and z come from the
        // arguments.
        ServerLevel level = player.level();
        double x = DoubleArgumentType.getDouble(context, "x");
        double y = DoubleArgumentType.getDouble(context, "y");
        double z = DoubleArgumentType.getDouble(context, "z");
        // Current yaw and pitch are kept, so /tppos 100 64 -20 moves the caller to those
        // coordinates in the same dimension without turning them.
        SolvenorDataStorage.TeleportTarget target = new SolvenorDataStorage.TeleportTarget(level.dimension(), x, y, z,
                player.getYRot(), player.getXRot());
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        if (TeleportService.teleport(player, target, storage)) {
            context.getSource().sendSuccess(() -> Localization.formatted(
                    "commands.solvenor.tppos.success", x, y, z), true);
            return 1;
        }

        context.getSource().sendFailure(Localization.formatted("commands.solvenor.teleport.failed"));
        return 0;
    }
}
