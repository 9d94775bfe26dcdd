/*
 * Registers a "ban" command that bans one or more player profiles, optionally with a reason, for
 * sources that pass the ban permission check. For each resolved profile, ban skips players who are
 * already banned and runs the exemption check only on players who are online. It then writes the
 * ban both to the server's user ban list and to the Solvenor ban data store, disconnects the
 * player if present, and reports to the sender and to players with the notify permission. The
 * result is the number of profiles actually banned, and the command fails when that number is
 * zero.
 */
package com.solvenor.command.admin;

import com.solvenor.command.util.CommandUtil;
import com.solvenor.data.BanData;
import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.time.Instant;
import java.util.Collection;
import java.util.Date;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.commands.arguments.MessageArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;

/** Moderation ban command. */
public final class BanCommand {

    /**
     * Thrown when the loop banned nobody, for example because every target was already banned or
     * was exempt.
     */
    private static final SimpleCommandExceptionType NO_TARGETS;

    static {
        NO_TARGETS = new SimpleCommandExceptionType(Localization.formatted("commands.solvenor.ban.none"));
    }

    private BanCommand() {
    }

    /** Registers the ban command set. */
    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        // The form without a reason passes null, and that null later selects the message keys that
        // have no reason.
        dispatcher.register(Commands.literal("ban")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_BAN))
                .then(Commands.argument("targets", GameProfileArgument.gameProfile())
                        .executes(context -> ban(context, null))
                        .then(Commands.argument("reason", MessageArgument.message())
                                .executes(context -> ban(context, MessageArgument.getMessage(context, "reason"))))));
    }

    private static int ban(final CommandContext<CommandSourceStack> context, final Component reason) throws CommandSyntaxException {
        final CommandSourceStack source = context.getSource();
        final Collection<NameAndId> targets = GameProfileArgument.getGameProfiles(context, "targets");
        final UserBanList bans = source.getServer().getPlayerList().getBans();
        int count = 0;
        for (final NameAndId raw : targets) {
            // A profile without a UUID is replaced by the offline profile built from its name, so
            // the ban check and the ban entry always have an id.
            final NameAndId profile = raw.id() != null ? raw : NameAndId.createOffline(raw.name());
            if (bans.isBanned(profile)) {
                continue;
            }
            // Looks the player up by UUID when there is one and falls back to the name otherwise.
            final ServerPlayer online = profile.id() != null
                    ? source.getServer().getPlayerList().getPlayer(profile.id())
                    : source.getServer().getPlayerList().getPlayerByName(profile.name());
            // Offline targets are banned without any exemption check.
            if (online != null) {
                try {
                    CommandUtil.ensureCanAffect(source, online,
                            SolvenorPermission.COMMAND_BAN_EXEMPT, SolvenorPermission.COMMAND_BAN_FORCE);
                } catch (final CommandSyntaxException exception) {
                    // A single target sees the exemption error. With several targets the exempt
                    // ones are skipped: banning three players where one is exempt bans two and
                    // returns 2.
                    if (targets.size() == 1) {
                        throw exception;
                    }
                    continue;
                }
            }
            // Keeps only the plain text of the reason, dropping formatting. It stays null when no
            // reason was given.
            final String plainReason = reason == null ? null : reason.getString();
            // A null expiry makes this a permanent entry in the vanilla ban list.
            bans.add(new UserBanListEntry(profile, new Date(), source.getTextName(), null, plainReason));
            // Mirrors the ban into Solvenor storage with no IP address and no unban date.
            SolvenorDataStorage.get(source.getServer()).getBanDataManager().addOrUpdate(
                    new BanData(profile.id(), null, profile.name(), source.getTextName(), plainReason, Instant.now(), null));
            if (online != null) {
                final Component disconnect = reason == null
                        ? Localization.formatted("commands.solvenor.ban.disconnect")
                        : Localization.formatted("commands.solvenor.ban.disconnect.reason", reason);
                online.connection.disconnect(disconnect);
            }
            final Component name = Component.literal(raw.name());
            final Component success = reason == null
                    ? Localization.formatted("commands.solvenor.ban.success", name)
                    : Localization.formatted("commands.solvenor.ban.success.reason", name, reason);
            source.sendSuccess(() -> success, true);
            CommandUtil.notify(source, reason == null
                            ? Localization.formatted("commands.solvenor.ban.notify", source.getDisplayName(), name)
                            : Localization.formatted("commands.solvenor.ban.notify.reason", source.getDisplayName(), name, reason),
                    SolvenorPermission.COMMAND_BAN_NOTIFY);
            count++;
        }
        // Runs after the loop, so partial success in a multi-target ban still returns the count.
        if (count == 0) {
            throw NO_TARGETS.create();
        }
        return count;
    }
}
