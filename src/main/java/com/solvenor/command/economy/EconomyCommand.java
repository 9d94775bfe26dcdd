/*
 * Registers the /balance, /pay and /eco commands and carries each one out against the balances
 * held in the server's SolvenorDataStorage. Each handler that takes a target first turns the typed
 * text into a PlayerIdentity through resolvePlayer. That method prefers an online player by name
 * and otherwise reads the text as a UUID, so offline accounts can only be reached by UUID. Every
 * amount shown to players passes through formatAmount, which reads the currency symbol from
 * ModConfig on each call. Handlers return 1 on success and 0 when they stop early, and that
 * becomes the command's result.
 */
package com.solvenor.command.economy;

import com.solvenor.config.ModConfig;
import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class EconomyCommand {

    private EconomyCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier checks each node's requirement along the parse path, so the target form is
        // reachable only by a player who holds both the balance and the balance-others
        // permissions. The bare form shows the caller's own balance.
        dispatcher.register(Commands.literal("balance")
                .requires(source -> source.getEntity() instanceof ServerPlayer && SolvenorPermissions.check(source, SolvenorPermission.COMMAND_BALANCE))
                .executes(EconomyCommand::showSelfBalance)
                .then(Commands.argument("target", StringArgumentType.word())
                        .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_BALANCE_OTHERS))
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(getPlayerSuggestions(context.getSource()), builder))
                        .executes(context -> showOtherBalance(context, StringArgumentType.getString(context, "target")))));

        // The amount argument rejects anything below 0.01 while parsing, so payPlayer never sees
        // zero or negative transfers. As with /balance, only players can run it.
        dispatcher.register(Commands.literal("pay")
                .requires(source -> source.getEntity() instanceof ServerPlayer && SolvenorPermissions.check(source, SolvenorPermission.COMMAND_PAY))
                .then(Commands.argument("target", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(getPlayerSuggestions(context.getSource()), builder))
                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.01))
                                .executes(context -> payPlayer(context, StringArgumentType.getString(context, "target"), DoubleArgumentType.getDouble(context, "amount"))))));

        // Unlike /balance and /pay, the eco root has no player check, so any source that passes
        // the COMMAND_ECO permission check can use it. The set subcommand accepts 0 and up, while
        // remove needs at least 0.01.
        dispatcher.register(Commands.literal("eco")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_ECO))
                .then(Commands.literal("set")
                        .then(Commands.argument("target", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(getPlayerSuggestions(context.getSource()), builder))
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0))
                                        .executes(context -> setBalance(context, StringArgumentType.getString(context, "target"), DoubleArgumentType.getDouble(context, "amount"))))))
                .then(Commands.literal("remove")
                        .then(Commands.argument("target", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(getPlayerSuggestions(context.getSource()), builder))
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.01))
                                        .executes(context -> removeBalance(context, StringArgumentType.getString(context, "target"), DoubleArgumentType.getDouble(context, "amount")))))));
    }

    private static int showSelfBalance(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // This handler is reached only through the root node, whose requirement already demands a
        // ServerPlayer.
        ServerPlayer player = context.getSource().getPlayerOrException();
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        double balance = storage.getBalance(player.getUUID());
        player.sendSystemMessage(Localization.formatted("commands.solvenor.economy.balance.self", formatAmount(balance)));
        return 1;
    }

    private static int showOtherBalance(CommandContext<CommandSourceStack> context, String targetName) {
        CommandSourceStack source = context.getSource();
        // Text that is neither an online name nor a valid UUID ends here with a failure message
        // and result 0.
        Optional<PlayerIdentity> identity = resolvePlayer(source, targetName);
        if (identity.isEmpty()) {
            source.sendFailure(Localization.formatted("commands.solvenor.economy.target_missing", targetName));
            return 0;
        }
        SolvenorDataStorage storage = SolvenorDataStorage.get(source.getServer());
        double balance = storage.getBalance(identity.get().id());
        // The supplier builds the message lazily, and false keeps the feedback with the caller
        // instead of broadcasting it.
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.economy.balance.other", identity.get().name(), formatAmount(balance)), false);
        return 1;
    }

    private static int payPlayer(CommandContext<CommandSourceStack> context, String targetName, double amount) throws CommandSyntaxException {
        ServerPlayer sender = context.getSource().getPlayerOrException();
        Optional<PlayerIdentity> identity = resolvePlayer(context.getSource(), targetName);
        if (identity.isEmpty()) {
            sender.sendSystemMessage(Localization.formatted("commands.solvenor.economy.target_missing", targetName));
            return 0;
        }
        // Paying oneself is refused before any balance changes. The check compares UUIDs, so it
        // catches the sender whether they were named by player name or by UUID.
        if (sender.getUUID().equals(identity.get().id())) {
            sender.sendSystemMessage(Localization.formatted("commands.solvenor.economy.pay.self"));
            return 0;
        }
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        // The withdrawal comes first and its result gates the deposit, so when removeBalance
        // reports too little money the target is never credited.
        if (!storage.removeBalance(sender.getUUID(), amount)) {
            sender.sendSystemMessage(Localization.formatted("commands.solvenor.economy.pay.insufficient"));
            return 0;
        }
        storage.addBalance(identity.get().id(), amount);
        sender.sendSystemMessage(Localization.formatted("commands.solvenor.economy.pay.sender", identity.get().name(), formatAmount(amount)));
        // Only a target that resolved as online is notified. The player is looked up again by
        // UUID, and the null check skips the message if no player is found.
        if (identity.get().online()) {
            ServerPlayer target = context.getSource().getServer().getPlayerList().getPlayer(identity.get().id());
            if (target != null) {
                target.sendSystemMessage(Localization.formatted("commands.solvenor.economy.pay.receiver", formatAmount(amount), sender.getName()));
            }
        }
        return 1;
    }

    private static int setBalance(CommandContext<CommandSourceStack> context, String targetName, double amount) {
        CommandSourceStack source = context.getSource();
        Optional<PlayerIdentity> identity = resolvePlayer(source, targetName);
        if (identity.isEmpty()) {
            source.sendFailure(Localization.formatted("commands.solvenor.economy.target_missing", targetName));
            return 0;
        }
        // This keeps the stored value at zero or above; for example, 12.345 stays 12.345, while
        // anything below zero would become 0.0. The confirmation is formatted from the same
        // clamped value.
        double clamped = Math.max(0.0D, amount);
        SolvenorDataStorage storage = SolvenorDataStorage.get(source.getServer());
        storage.setBalance(identity.get().id(), clamped);
        // The true flag lets the server broadcast this feedback to other operators as well as the
        // caller.
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.economy.eco.set", identity.get().name(), formatAmount(clamped)), true);
        return 1;
    }

    private static int removeBalance(CommandContext<CommandSourceStack> context, String targetName, double amount) {
        CommandSourceStack source = context.getSource();
        Optional<PlayerIdentity> identity = resolvePlayer(source, targetName);
        if (identity.isEmpty()) {
            source.sendFailure(Localization.formatted("commands.solvenor.economy.target_missing", targetName));
            return 0;
        }
        SolvenorDataStorage storage = SolvenorDataStorage.get(source.getServer());
        // When removal fails, the target is reported as having too little and the success message
        // is skipped.
        if (!storage.removeBalance(identity.get().id(), amount)) {
            source.sendFailure(Localization.formatted("commands.solvenor.economy.eco.insufficient", identity.get().name()));
            return 0;
        }
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.economy.eco.remove", formatAmount(amount), identity.get().name()), true);
        return 1;
    }

    /**
     * Online players are matched by exact name through PlayerList first, which gives their real
     * display name and online set to true. Otherwise the text is parsed as a UUID, and the
     * returned name is just that text with online set to false. Any other text, including an
     * offline player's name, yields empty.
     */
    private static Optional<PlayerIdentity> resolvePlayer(CommandSourceStack source, String targetName) {
        MinecraftServer server = source.getServer();
        ServerPlayer online = server.getPlayerList().getPlayerByName(targetName);
        if (online != null) {
            return Optional.of(new PlayerIdentity(online.getUUID(), online.getName(), true));
        }
        try {
            java.util.UUID uuid = java.util.UUID.fromString(targetName);
            return Optional.of(new PlayerIdentity(uuid, Component.literal(targetName), false));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Only the profile names of players online right now are offered, so offline accounts have to
     * be typed as UUIDs.
     */
    private static Collection<String> getPlayerSuggestions(CommandSourceStack source) {
        return source.getServer().getPlayerList().getPlayers().stream()
                .map(player -> player.getGameProfile().name())
                .toList();
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server's locale, and %.2f
     * shows two places. For example, with symbol "$", 1234.5 becomes "$1234.50".
     */
    private static String formatAmount(double amount) {
        String currencySymbol = ModConfig.get().economy().currencySymbol();
        return currencySymbol + String.format(Locale.ROOT, "%.2f", amount);
    }

    /**
     * A snapshot of a resolved target: the UUID for storage lookups, a name Component for
     * messages, and whether the player was online at resolution time.
     */
    private record PlayerIdentity(java.util.UUID id, Component name, boolean online) {
    }
}
