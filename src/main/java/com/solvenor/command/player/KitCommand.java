/*
 * Registers /kit and /kits for player sources that hold the kit command permission. With no
 * argument both commands list the kits the caller may use, and /kit <name> gives one kit. Every
 * suggestion, listing and give reads the kit definitions fresh from KitStorage for the player's
 * server, so all three see the same current set. Per-kit access is decided by one helper that
 * checks a permission node derived from the kit. Giving checks existence, then access, then
 * cooldown, before handing items out and recording the use.
 */
package com.solvenor.command.player;

import com.solvenor.data.KitData;
import com.solvenor.localization.Localization;
import com.solvenor.managers.KitManager;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.KitStorage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

public final class KitCommand {

    /**
     * Tab completion for the kit argument offers only kits the player may use. A non-player source
     * gets an empty suggestion list rather than an exception.
     */
    private static final SuggestionProvider<CommandSourceStack> KIT_SUGGESTIONS = (context, builder) -> {
        ServerPlayer player;
        try {
            player = context.getSource().getPlayerOrException();
        } catch (CommandSyntaxException exception) {
            return builder.buildFuture();
        }

        return SharedSuggestionProvider.suggest(accessibleKitNames(player), builder);
    };

    private KitCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Both literals share the same requirement. /kits is only a listing alias.
        // StringArgumentType.word() accepts a single unquoted word, so the kit argument can never
        // contain spaces.
        dispatcher.register(Commands.literal("kit")
            .requires(source -> source.isPlayer() && SolvenorPermission.COMMAND_KIT.check(source))
            .executes(KitCommand::listKits)
            .then(Commands.argument("kit", StringArgumentType.word())
                .suggests(KIT_SUGGESTIONS)
                .executes(context -> giveKit(context, StringArgumentType.getString(context, "kit")))));

        dispatcher.register(Commands.literal("kits")
            .requires(source -> source.isPlayer() && SolvenorPermission.COMMAND_KIT.check(source))
            .executes(KitCommand::listKits));
    }

    /**
     * Returns the number of accessible kits, or 0 in either empty case. The two empty cases get
     * different messages: the server has no kits at all, or the caller can access none of them.
     */
    private static int listKits(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        Collection<KitData> defined = KitStorage.get(player.level().getServer()).getAllKits();

        if (defined.isEmpty()) {
            context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.kit.none_available"), false);
            return 0;
        }

        // Names are sorted case-insensitively, so kits alpha, Beta and gamma list as "alpha, Beta,
        // gamma".
        List<String> accessible = accessibleKitNames(player);
        if (accessible.isEmpty()) {
            context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.kit.none_accessible"), false);
            return 0;
        }

        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.kit.list", String.join(", ", accessible)), false);
        return accessible.size();
    }

    /**
     * Each failure sends a message and returns 0. Only a fully successful give reaches KitManager.
     */
    private static int giveKit(CommandContext<CommandSourceStack> context, String kitName) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        KitData kit = KitStorage.get(player.level().getServer()).getKit(kitName).orElse(null);

        if (kit == null) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.kit.not_found", kitName));
            return 0;
        }

        if (!hasKitPermission(player, kit)) {
            // Messages use the stored kit name, not the text the player typed.
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.kit.no_access", kit.name()));
            return 0;
        }

        long remaining = KitManager.getRemainingCooldown(player, kit);
        // Any positive remaining cooldown blocks the give, and the remaining value is shown in the
        // message.
        if (remaining > 0L) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.kit.cooldown", remaining, kit.name()));
            return 0;
        }

        // Items are given before usage is recorded. If giveKit throws, no usage is stored and no
        // cooldown starts.
        KitManager.giveKit(player, kit);
        KitManager.recordUsage(player, kit);

        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.kit.received", kit.name()), false);
        // The result is the number of item entries in the kit, so a kit with no items reports 0
        // even though it was given.
        return kit.items().size();
    }

    private static List<String> accessibleKitNames(ServerPlayer player) {
        return KitStorage.get(player.level().getServer()).getAllKits().stream()
            .filter(kit -> hasKitPermission(player, kit))
            .map(KitData::name)
            .sorted(String::compareToIgnoreCase)
            .toList();
    }

    private static boolean hasKitPermission(ServerPlayer player, KitData kit) {
        String node = KitManager.permissionNode(kit);
        return SolvenorPermissions.check(player, node, 0, false);
    }
}
