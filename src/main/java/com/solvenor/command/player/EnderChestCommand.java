/*
 * Registers enderchest and its alias ec. Each opens a chest menu backed by containers stored in
 * EnderChestData, and a permission chooses between a six-row large container and a three-row small
 * one. Without an argument the player opens their own. With the other-player permission they can
 * name a target. For an online target, the large flag is refreshed from permissions and saved
 * before opening. For a name not currently online, getByName supplies saved data and its stored
 * flag. createMenuProvider captures the chosen data and size, and builds the menu when the server
 * asks for it.
 */
package com.solvenor.command.player;

import com.solvenor.data.EnderChestData;
import com.solvenor.localization.Localization;
import com.solvenor.managers.EnderChestManager;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;

public final class EnderChestCommand {
    private EnderChestCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each name gets its own full tree from buildLiteral, so both behave the same, including
        // permission checks.
        dispatcher.register(buildLiteral("enderchest"));
        dispatcher.register(buildLiteral("ec"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildLiteral(String literal) {
        // The root requires either the small or the large permission, so players with neither
        // never see the command.
        return Commands.literal(literal)
            .requires(EnderChestCommand::hasEnderChestPermission)
            .executes(EnderChestCommand::openOwn)
            .then(Commands.argument("target", StringArgumentType.word())
                .suggests(EnderChestCommand::suggestOnlinePlayers)
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_ENDERCHEST_OTHER))
                .executes(EnderChestCommand::openOther));
    }

    private static int openOwn(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        EnderChestData data = EnderChestManager.get(player);

        // Both permissions are checked, and large takes priority when a player holds both.
        boolean hasLarge = SolvenorPermissions.check(player, SolvenorPermission.COMMAND_ENDERCHEST_LARGE);
        boolean hasSmall = SolvenorPermissions.check(player, SolvenorPermission.COMMAND_ENDERCHEST_SMALL);

        // Checked against the player itself, on top of the source-level requirement on the root
        // node.
        if (!hasLarge && !hasSmall) {
            player.sendSystemMessage(Localization.formatted("commands.solvenor.enderchest.no_permission"));
            return 0;
        }

        // The current size is saved, so a later lookup of this player by name while they are
        // offline opens the same size.
        data.setHasLargeEnderChest(hasLarge);
        EnderChestManager.save(player, data);

        player.openMenu(createMenuProvider(data, hasLarge, Localization.formatted("commands.solvenor.enderchest.title.self")));
        return 1;
    }

    private static int openOther(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer viewer = context.getSource().getPlayerOrException();
        String targetName = StringArgumentType.getString(context, "target");
        MinecraftServer server = viewer.level().getServer();
        // Returns null when no online player has this exact name, which sends control to the
        // stored-data lookup.
        ServerPlayer targetPlayer = server.getPlayerList().getPlayerByName(targetName);

        EnderChestData data;
        boolean targetHasLarge;
        if (targetPlayer != null) {
            data = EnderChestManager.get(targetPlayer);
            targetHasLarge = SolvenorPermissions.check(targetPlayer, SolvenorPermission.COMMAND_ENDERCHEST_LARGE);
            data.setHasLargeEnderChest(targetHasLarge);
            EnderChestManager.save(targetPlayer, data);
        } else {
            data = EnderChestManager.getByName(server, targetName);
            // Reports a missing target when there is neither an online player nor saved data under
            // that name.
            if (data == null) {
                viewer.sendSystemMessage(Localization.formatted("commands.solvenor.enderchest.target_missing", targetName));
                return 0;
            }
            // A target that is not online can't be checked for permissions here, so the flag saved
            // on their last refresh is used.
            targetHasLarge = data.hasLargeEnderChest();
        }

        // The title uses the name exactly as typed, not a canonical spelling from the player list.
        viewer.openMenu(createMenuProvider(data, targetHasLarge,
            Localization.formatted("commands.solvenor.enderchest.title.other", targetName)));
        viewer.sendSystemMessage(Localization.formatted("commands.solvenor.enderchest.opened_other", targetName));
        return 1;
    }

    /**
     * The menu works directly on the container held by the captured data, so edits in the open
     * menu change that data object.
     */
    private static MenuProvider createMenuProvider(EnderChestData data, boolean large, Component title) {
        return new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return title;
            }

            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
                // The large form shows 54 slots over getLargeContainer and the small form shows 27
                // slots over getSmallContainer. The two sizes are backed by separate containers,
                // so the flag alone decides which set of items is shown.
                return large
                    ? ChestMenu.sixRows(containerId, inventory, data.getLargeContainer())
                    : ChestMenu.threeRows(containerId, inventory, data.getSmallContainer());
            }
        };
    }

    /**
     * Used as the root requirement, so holding either size permission is enough to see the
     * command.
     */
    private static boolean hasEnderChestPermission(CommandSourceStack source) {
        return SolvenorPermissions.check(source, SolvenorPermission.COMMAND_ENDERCHEST_SMALL)
            || SolvenorPermissions.check(source, SolvenorPermission.COMMAND_ENDERCHEST_LARGE);
    }

    private static CompletableFuture<Suggestions> suggestOnlinePlayers(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        CommandSourceStack source = context.getSource();
        // With no server on the source there are no players to list, so an empty suggestion set is
        // returned.
        if (source.getServer() == null) {
            return builder.buildFuture();
        }
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            // Suggests scoreboard names, the same names that getPlayerByName resolves in
            // openOther.
            builder.suggest(player.getScoreboardName());
        }
        return builder.buildFuture();
    }
}
