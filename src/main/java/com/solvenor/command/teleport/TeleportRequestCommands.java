/*
 * Registers commands for player-to-player teleport requests: /tpa and /call send a request to
 * another player, and /tpaccept or /tpdeny let that player answer it. Requests are held in a
 * server-wide TeleportRequestManager and are looked up by the answering player's UUID. Accepting
 * or denying consumes the pending request. An accepted request either teleports at once or is
 * scheduled through TeleportDelayManager using the TPA delay and the general teleport cancel
 * settings. completeTeleport then performs the move and notifies both players.
 */
package com.solvenor.command.teleport;

import com.solvenor.config.ModConfig;
import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.solvenor.teleport.TeleportDelayManager;
import com.solvenor.teleport.TeleportRequestManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers commands that manage TPA requests.
 */
public final class TeleportRequestCommands {

    /**
     * Lifetime passed to createRequest with every new request.
     */
    private static final long REQUEST_DURATION = 120_000L;

    private TeleportRequestCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Sends a request with here set to false, meaning the requester is the one who will move.
        dispatcher.register(Commands.literal("tpa")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_TPA))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(context -> requestTeleport(context, false))));

        // Uses the same permission and the same false flag as /tpa, so the two commands behave
        // identically.
        dispatcher.register(Commands.literal("call")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_TPA))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(context -> requestTeleport(context, false))));

        dispatcher.register(Commands.literal("tpaccept")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_TP_ACCEPT))
                .executes(TeleportRequestCommands::accept));

        dispatcher.register(Commands.literal("tpdeny")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_TP_DENY))
                .executes(TeleportRequestCommands::deny));
    }

    /**
     * 'here' is stored with the request; when true the acceptor rather than the requester is
     * moved, as chosen in accept.
     */
    private static int requestTeleport(CommandContext<CommandSourceStack> context, boolean here)
            throws CommandSyntaxException {
        ServerPlayer requester = context.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        // Requests to oneself are rejected by comparing UUIDs, before any request is created.
        if (requester.getUUID().equals(target.getUUID())) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.tpa.self"));
            return 0;
        }

        TeleportRequestManager manager = TeleportRequestManager.get(context.getSource().getServer());
        manager.createRequest(requester, target, here, REQUEST_DURATION);
        target.sendSystemMessage(Localization.formatted("commands.solvenor.tpa.request", requester.getName()));
        requester.sendSystemMessage(Localization.formatted("commands.solvenor.tpa.sent", target.getName()));
        return 1;
    }

    private static int accept(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer acceptor = context.getSource().getPlayerOrException();
        TeleportRequestManager manager = TeleportRequestManager.get(context.getSource().getServer());
        // Takes the request addressed to this player; unlike /back, nothing puts it back if the
        // teleport later fails or is cancelled.
        Optional<TeleportRequestManager.TeleportRequest> request = manager.consumeRequest(acceptor.getUUID());
        if (request.isEmpty()) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.tpaccept.none"));
            return 0;
        }

        ModConfig config = ModConfig.get();
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        // The delay comes from the TPA settings and is clamped at 0, while the cancel-on-move and
        // cancel-on-damage flags come from the general teleport settings.
        int delaySeconds = Math.max(0, config.tpa().tpaTeleportDelay());
        boolean cancelOnMove = config.teleport().cancelTeleportOnMove();
        boolean cancelOnDamage = config.teleport().cancelTeleportOnDamage();
        TeleportRequestManager.TeleportRequest acceptedRequest = request.get();

        if (delaySeconds <= 0) {
            return completeTeleport(context.getSource(), acceptedRequest, storage, acceptor) ? 1 : 0;
        }

        // The delay tracks whoever will actually move: the acceptor for a 'here' request,
        // otherwise the requester, looked up by UUID and null if no longer online.
        ServerPlayer teleportedPlayer = acceptedRequest.here()
            ? acceptor
            : context.getSource().getServer().getPlayerList().getPlayer(acceptedRequest.requester());
        if (teleportedPlayer == null) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.tpaccept.failed"));
            return 0;
        }

        CommandSourceStack source = context.getSource();
        TeleportDelayManager delayManager = TeleportDelayManager.get(source.getServer());
        // The scheduled callback calls completeTeleport later, and its boolean is discarded
        // because the command has already returned 1.
        delayManager.scheduleTeleport(
            teleportedPlayer,
            delaySeconds,
            cancelOnMove,
            cancelOnDamage,
            (ServerPlayer player) -> completeTeleport(source, acceptedRequest, storage, acceptor),
            () -> {}
        );
        return 1;

    }

    private static int deny(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        TeleportRequestManager manager = TeleportRequestManager.get(context.getSource().getServer());
        Optional<TeleportRequestManager.TeleportRequest> request = manager.consumeRequest(player.getUUID());
        if (request.isEmpty()) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.tpdeny.none"));
            return 0;
        }

        // The requester may be offline, in which case only the denying player gets a confirmation.
        ServerPlayer requester = context.getSource().getServer().getPlayerList().getPlayer(request.get().requester());
        if (requester != null) {
            requester.sendSystemMessage(Localization.formatted("commands.solvenor.tpdeny.notice", player.getName()));
        }
        player.sendSystemMessage(Localization.formatted("commands.solvenor.tpdeny.sent"));
        return 1;
    }

    /**
     * Used by both the immediate and delayed paths; request.teleport decides who moves and where
     * from the server and storage. On success the requester is told if still online and the
     * acceptor always gets a notice. On failure only the command source gets a message.
     */
    private static boolean completeTeleport(
        CommandSourceStack source,
        TeleportRequestManager.TeleportRequest request,
        SolvenorDataStorage storage,
        ServerPlayer acceptor
    ) {
        if (!request.teleport(source.getServer(), storage)) {
            source.sendFailure(Localization.formatted("commands.solvenor.tpaccept.failed"));
            return false;
        }

        ServerPlayer requester = source.getServer().getPlayerList().getPlayer(request.requester());
        if (requester != null) {
            requester.sendSystemMessage(Localization.formatted("commands.solvenor.tpaccept.accepted", acceptor.getName()));
        }
        acceptor.sendSystemMessage(Localization.formatted("commands.solvenor.tpaccept.notice"));
        return true;
    }

}
