/*
 * Registers /mail with send, read and clear subcommands, all stored per recipient UUID in
 * SolvenorDataStorage. Send resolves a name to a UUID (online players first, then names storage
 * already knows) and appends a timestamped message, with a null sender for the console. Read
 * prints the executor's stored messages and leaves them in place; only clear removes them. Read
 * and clear need a player source, while send also works from the console.
 */
package com.solvenor.command.server;

import com.solvenor.data.PlayerWhoisData;
import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.solvenor.storage.SolvenorDataStorage.MailMessage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public final class MailCommand {
    /**
     * Times are shown to minute precision in the server JVM's default time zone; Locale.ROOT keeps
     * the output from depending on the host's language settings.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm", Locale.ROOT)
        .withZone(ZoneId.systemDefault());

    private MailCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Name suggestions list only online players, yet send still accepts offline names that
        // storage can resolve; read and clear take no arguments and act on the executor.
        dispatcher.register(Commands.literal("mail")
            .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_MAIL))
            .then(Commands.literal("send")
                .then(Commands.argument("target", StringArgumentType.word())
                    .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        context.getSource().getServer().getPlayerList().getPlayerNamesArray(), builder))
                    .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(MailCommand::send))))
            .then(Commands.literal("read")
                .executes(MailCommand::read))
            .then(Commands.literal("clear")
                .executes(MailCommand::clear)));
    }

    private static int send(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        SolvenorDataStorage storage = SolvenorDataStorage.get(source.getServer());
        ServerPlayer sender = source.getPlayer();
        String name = StringArgumentType.getString(context, "target");
        String message = StringArgumentType.getString(context, "message");
        PlayerList playerList = source.getServer().getPlayerList();
        ServerPlayer online = playerList.getPlayerByName(name);
        // A name with no online match falls back to the storage lookup; if that also fails the
        // command fails with a result of 0 and nothing is stored.
        Optional<UUID> target = online != null ? Optional.of(online.getUUID()) : storage.findPlayerUuid(name);
        if (target.isEmpty()) {
            source.sendFailure(Localization.formatted("commands.solvenor.mail.unknown_player", name));
            return 0;
        }

        // The timestamp is epoch milliseconds at sending time, and a console sender is stored as
        // null so read can label it separately.
        storage.addMail(target.get(), new MailMessage(sender == null ? null : sender.getUUID(), System.currentTimeMillis(), message));
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.mail.sent", name), false);
        // Offline recipients get no notice now; they find the message the next time they run /mail
        // read.
        if (online != null) {
            online.sendSystemMessage(Localization.formatted("commands.solvenor.mail.notice", source.getDisplayName()));
        }
        return 1;
    }

    /**
     * Reading does not remove anything, so the same messages appear again until /mail clear; from
     * the console getPlayerOrException throws a command error instead of reading.
     */
    private static int read(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        SolvenorDataStorage storage = SolvenorDataStorage.get(source.getServer());
        List<MailMessage> messages = storage.getMail(player.getUUID());
        if (messages.isEmpty()) {
            source.sendSuccess(() -> Localization.formatted("commands.solvenor.mail.empty"), false);
            // An empty mailbox still gives success feedback but returns 0.
            return 0;
        }

        source.sendSuccess(() -> Localization.formatted("commands.solvenor.mail.header", messages.size()), false);
        for (MailMessage mail : messages) {
            String time = DATE_FORMATTER.format(Instant.ofEpochMilli(mail.timestamp()));
            // The sender label comes from the console message key for a null sender, otherwise
            // from the last known name in the whois data, and otherwise from the raw UUID string.
            Object from = mail.sender() == null
                ? Localization.formatted("commands.solvenor.mail.console")
                : storage.getWhoisData(mail.sender()).map(PlayerWhoisData::lastKnownName).orElse(mail.sender().toString());
            source.sendSuccess(() -> Localization.formatted("commands.solvenor.mail.entry", time, from, mail.message()), false);
        }
        // The result is the number of messages shown; for example, three stored messages print one
        // header and three entries and return 3.
        return messages.size();
    }

    private static int clear(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        // clearMail returns the removed messages, so their count is both the reported number and
        // the command result, which is 0 for an empty mailbox.
        int cleared = SolvenorDataStorage.get(source.getServer()).clearMail(player.getUUID()).size();
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.mail.cleared", cleared), false);
        return cleared;
    }
}
