/*
 * Registers "banlist", which lists bans from the Solvenor ban data store. Its "players" subcommand
 * is the default, and "ips" lists address bans. Both listings filter entries by ban kind and sort
 * them case-insensitively. Each sends a header with the count, then one line per entry, and
 * returns that count. The formatting helpers build each line from localized pieces and substitute
 * an empty component when a reason or expiry is absent.
 */
package com.solvenor.command.admin;

import com.solvenor.data.BanData;
import com.solvenor.localization.Localization;
import com.solvenor.managers.BanDataManager;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** Displays current ban lists. */
public final class BanListCommand {

    /**
     * Formats at minute precision in the JVM's default time zone with a locale-neutral pattern, so
     * two bans in the same minute show the same time.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm", Locale.ROOT)
            .withZone(ZoneId.systemDefault());

    private BanListCommand() {
    }

    /** Registers the banlist command. */
    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        // A bare "banlist" behaves the same as "banlist players".
        dispatcher.register(Commands.literal("banlist")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_BANLIST))
                .executes(BanListCommand::showPlayers)
                .then(Commands.literal("players")
                        .executes(BanListCommand::showPlayers))
                .then(Commands.literal("ips")
                        .executes(BanListCommand::showIps)));
    }

    private static int showPlayers(final CommandContext<CommandSourceStack> context) {
        final BanDataManager manager = SolvenorDataStorage.get(context.getSource().getServer()).getBanDataManager();
        // Sorts by displayName, so entries with a nickname are ordered by nickname and the rest by
        // UUID or address.
        final List<BanData> entries = manager.getAll().stream()
                .filter(BanData::isPlayerBan)
                .sorted(Comparator.comparing(BanListCommand::displayName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.banlist.players", entries.size()), false);
        for (final BanData entry : entries) {
            context.getSource().sendSuccess(() -> formatEntry(entry), false);
        }
        // Returns zero for an empty store, after the header with a count of zero has still been
        // sent.
        return entries.size();
    }

    private static int showIps(final CommandContext<CommandSourceStack> context) {
        final BanDataManager manager = SolvenorDataStorage.get(context.getSource().getServer()).getBanDataManager();
        // Entries lacking an address sort as an empty string, which places them first.
        final List<BanData> entries = manager.getAll().stream()
                .filter(BanData::isIpBan)
                .sorted(Comparator.comparing(ban -> ban.getIpAddress().orElse(""), String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.banlist.ips", entries.size()), false);
        for (final BanData entry : entries) {
            context.getSource().sendSuccess(() -> formatIpEntry(entry), false);
        }
        return entries.size();
    }

    private static Component formatEntry(final BanData banData) {
        final Component name = Component.literal(displayName(banData));
        // The identifier column prefers the UUID, then the IP address, and otherwise stays empty.
        final Component id = banData.getPlayerUuid()
                .map(uuid -> Component.literal(uuid.toString()))
                .orElseGet(() -> banData.getIpAddress().map(Component::literal).orElse(Component.empty()));
        final Component by = Localization.formatted("commands.solvenor.banlist.entry.by", operatorComponent(banData.getBannedBy()));
        final Component when = Localization.formatted("commands.solvenor.banlist.entry.on", Component.literal(DATE_FORMATTER.format(banData.getBanDate())));
        final Component until = expiryComponent(banData);
        final Component reason = reasonComponent(banData);
        return Localization.formatted("commands.solvenor.banlist.entry", name, id, by, when, until, reason);
    }

    private static Component formatIpEntry(final BanData banData) {
        final Component ip = Component.literal(banData.getIpAddress().orElse("?"));
        final Component by = Localization.formatted("commands.solvenor.banlist.entry.by", operatorComponent(banData.getBannedBy()));
        final Component when = Localization.formatted("commands.solvenor.banlist.entry.on", Component.literal(DATE_FORMATTER.format(banData.getBanDate())));
        final Component until = expiryComponent(banData);
        final Component reason = reasonComponent(banData);
        return Localization.formatted("commands.solvenor.banlist.entry.ip", ip, by, when, until, reason);
    }

    /**
     * Falls back from a non-blank nickname to the UUID, then to the address, then to "". For
     * example, an address-only ban with a blank nickname is listed under its address.
     */
    private static String displayName(final BanData banData) {
        final String nick = banData.getNickname();
        if (nick != null && !nick.isBlank()) {
            return nick;
        }
        return banData.getPlayerUuid().map(UUID::toString).orElse(banData.getIpAddress().orElse(""));
    }

    /**
     * A missing or blank operator is shown as the localized server label instead of an empty name.
     */
    private static Component operatorComponent(final String operator) {
        if (operator == null || operator.isBlank()) {
            return Localization.formatted("commands.solvenor.banlist.entry.server");
        }
        return Component.literal(operator);
    }

    /**
     * A permanent ban always shows the permanent label. Otherwise the unban date is shown, or
     * nothing if there is none.
     */
    private static Component expiryComponent(final BanData banData) {
        if (banData.isPermanent()) {
            return Localization.formatted("commands.solvenor.banlist.entry.permanent");
        }
        return banData.getUnbanDate()
                .map(date -> Localization.formatted("commands.solvenor.banlist.entry.expires", Component.literal(DATE_FORMATTER.format(date))))
                .orElse(Component.empty());
    }

    /**
     * A null or blank reason adds nothing to the line.
     */
    private static Component reasonComponent(final BanData banData) {
        final String reason = banData.getReason();
        if (reason == null || reason.isBlank()) {
            return Component.empty();
        }
        return Localization.formatted("commands.solvenor.banlist.entry.reason", Component.literal(reason));
    }
}
