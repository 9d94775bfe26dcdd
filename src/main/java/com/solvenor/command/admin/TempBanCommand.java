package com.solvenor.command.admin;

import com.solvenor.command.util.CommandUtil;
import com.solvenor.command.util.DurationParser;
import com.solvenor.data.BanData;
import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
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

/**
 * Registers /tempban. It bans each listed profile until the current time plus the parsed duration
 * and disconnects any target who is online.
 */
public final class TempBanCommand {
    private static final DynamicCommandExceptionType INVALID_DURATION = new DynamicCommandExceptionType(input ->
            Localization.formatted("commands.solvenor.tempban.invalid_duration", input));

    private static final SimpleCommandExceptionType NO_TARGETS = new SimpleCommandExceptionType(
            Localization.formatted("commands.solvenor.tempban.none")
    );

    private TempBanCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tempban")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_TEMPBAN))
                .then(Commands.argument("targets", GameProfileArgument.gameProfile())
                        .then(Commands.argument("duration", StringArgumentType.word())
                                .executes(context -> tempban(context, null))
                                .then(Commands.argument("reason", MessageArgument.message())
                                        .executes(context -> tempban(context, MessageArgument.getMessage(context, "reason")))))));
    }

    /**
     * Returns how many profiles were newly banned. If none were, it throws NO_TARGETS instead of
     * returning 0.
     */
    private static int tempban(CommandContext<CommandSourceStack> context, Component reason) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        Collection<NameAndId> targets = GameProfileArgument.getGameProfiles(context, "targets");
        String durationInput = StringArgumentType.getString(context, "duration");
        long durationSeconds = DurationParser.parse(durationInput, INVALID_DURATION);
        long expiryMillis;
        try {
            // Both steps use exact arithmetic. For example, 10^16 seconds overflows when
            // multiplied by 1000. Without exact arithmetic, a huge duration would wrap into a past
            // or negative expiry. Here it is reported as an invalid duration.
            long durationMillis = Math.multiplyExact(durationSeconds, 1000L);
            expiryMillis = Math.addExact(System.currentTimeMillis(), durationMillis);
        } catch (ArithmeticException exception) {
            throw INVALID_DURATION.create(durationInput);
        }
        // One expiry is computed before the loop, so every target banned by this call expires at
        // the same instant.
        Date expiry = new Date(expiryMillis);
        Component durationComponent = Component.literal(durationInput);
        UserBanList banList = source.getServer().getPlayerList().getBans();
        int bannedCount = 0;

        for (NameAndId target : targets) {
            // A profile without a UUID gets an offline id created from its name. The ban entry and
            // the stored ban data then both carry an id.
            NameAndId normalized = target.id() != null ? target : NameAndId.createOffline(target.name());
            // A target who is already banned is skipped and not counted. An existing ban is never
            // extended or replaced. If every target is skipped, the call ends in NO_TARGETS.
            if (banList.isBanned(normalized)) {
                continue;
            }

            ServerPlayer online = normalized.id() != null
                    ? source.getServer().getPlayerList().getPlayer(normalized.id())
                    : source.getServer().getPlayerList().getPlayerByName(normalized.name());
            // The exempt/force check runs only for online targets. Offline targets are banned
            // without it.
            if (online != null) {
                try {
                    CommandUtil.ensureCanAffect(source, online, SolvenorPermission.COMMAND_TEMPBAN_EXEMPT,
                            SolvenorPermission.COMMAND_TEMPBAN_FORCE);
                } catch (CommandSyntaxException exception) {
                    // With a single target, the permission error reaches the caller. With several
                    // targets, the protected player is skipped and the rest are still banned.
                    if (targets.size() == 1) {
                        throw exception;
                    }
                    continue;
                }
            }

            String reasonText = reason == null ? null : reason.getString();
            banList.add(new UserBanListEntry(normalized, new Date(), source.getTextName(), expiry, reasonText));
            // The ban goes into the vanilla ban list first and then into the mod's ban data. Both
            // use the same reason and expiry.
            SolvenorDataStorage.get(source.getServer()).getBanDataManager().addOrUpdate(new BanData(normalized.id(), null,
                    normalized.name(), source.getTextName(), reasonText, Instant.now(), expiry.toInstant()));

            if (online != null) {
                Component kickMessage = reason == null
                        ? Localization.formatted("commands.solvenor.tempban.disconnect", durationComponent)
                        : Localization.formatted("commands.solvenor.tempban.disconnect.reason", durationComponent, reason);
                online.connection.disconnect(kickMessage);
            }

            Component success = reason == null
                    ? Localization.formatted("commands.solvenor.tempban.success", Component.literal(target.name()), durationComponent)
                    : Localization.formatted("commands.solvenor.tempban.success.reason", Component.literal(target.name()), durationComponent, reason);
            source.sendSuccess(() -> success, true);
            CommandUtil.notify(source,
                    reason == null
                            ? Localization.formatted("commands.solvenor.tempban.notify", source.getDisplayName(), Component.literal(target.name()), durationComponent)
                            : Localization.formatted("commands.solvenor.tempban.notify.reason", source.getDisplayName(), Component.literal(target.name()), durationComponent, reason),
                    SolvenorPermission.COMMAND_TEMPBAN_NOTIFY);
            bannedCount++;
        }

        if (bannedCount == 0) {
            throw NO_TARGETS.create();
        }
        return bannedCount;
    }
}
