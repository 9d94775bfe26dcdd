/*
 * Registers the /mute, /tempmute and /unmute commands with Brigadier, each gated by its own
 * permission. The mute and tempmute handlers share one order of steps: read the arguments, check
 * that the source may affect the target, write the mute to SolvenorDataStorage, then tell three
 * audiences (the executor through command feedback, the target through a system message, and staff
 * through CommandUtil.notify). Each audience has a plain message key and a ".reason" variant,
 * chosen by whether the optional reason argument was given. Unmute only checks that a mute exists
 * before removing it.
 */
package com.solvenor.command.admin;

import com.solvenor.command.util.CommandUtil;
import com.solvenor.command.util.DurationParser;
import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.MessageArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /mute, /tempmute and /unmute. A permanent mute is stored with an expiry of 0. */
public final class MuteCommands {
    /**
     * Thrown both when DurationParser rejects the text and when the resulting millisecond expiry
     * overflows a long; either way the player sees the raw input they typed.
     */
    private static final DynamicCommandExceptionType INVALID_DURATION = new DynamicCommandExceptionType(input ->
            Localization.formatted("commands.solvenor.tempmute.invalid_duration", input));

    private MuteCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The reason is optional; the branch without it passes null, and the handler uses that
        // null to pick the message keys without ".reason".
        dispatcher.register(Commands.literal("mute")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_MUTE))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(context -> mute(context, null))
                        .then(Commands.argument("reason", MessageArgument.message())
                                .executes(context -> mute(context, MessageArgument.getMessage(context, "reason"))))));
        // The duration is a single word, so "1d12h" arrives as one token and everything after it
        // goes to the greedy reason argument.
        dispatcher.register(Commands.literal("tempmute")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_TEMP_MUTE))
                .then(Commands.argument("target", EntityArgument.player())
                        .then(Commands.argument("duration", StringArgumentType.word())
                                .executes(context -> tempmute(context, null))
                                .then(Commands.argument("reason", MessageArgument.message())
                                        .executes(context -> tempmute(context, MessageArgument.getMessage(context, "reason")))))));
        dispatcher.register(Commands.literal("unmute")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_UNMUTE))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(MuteCommands::unmute)));
    }

    /**
     * The exemption check runs before anything is stored, so a refused mute leaves storage and
     * every player untouched.
     */
    private static int mute(CommandContext<CommandSourceStack> context, Component reason) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        CommandUtil.ensureCanAffect(source, target, SolvenorPermission.COMMAND_MUTE_EXEMPT, SolvenorPermission.COMMAND_MUTE_FORCE);
        // The stored reason is the flattened plain text of the component, or null when none was
        // given, while the messages below keep the component with its formatting.
        SolvenorDataStorage.get(source.getServer()).mutePlayer(target.getUUID(), 0L, reason == null ? null : reason.getString());
        Component name = target.getName();
        Component success = reason == null
                ? Localization.formatted("commands.solvenor.mute.success", name)
                : Localization.formatted("commands.solvenor.mute.success.reason", name, reason);
        // The finished component is captured so the supplier hands back the same instance; the
        // true flag lets the game pass the feedback on to admins as it does for vanilla commands.
        source.sendSuccess(() -> success, true);
        target.sendSystemMessage(reason == null
                ? Localization.formatted("commands.solvenor.mute.notice", source.getDisplayName())
                : Localization.formatted("commands.solvenor.mute.notice.reason", source.getDisplayName(), reason));
        // The notice reaches the console and every permitted online player except the executor, so
        // the target also receives it here if they hold the notify permission.
        CommandUtil.notify(source, reason == null
                        ? Localization.formatted("commands.solvenor.mute.notify", source.getDisplayName(), name)
                        : Localization.formatted("commands.solvenor.mute.notify.reason", source.getDisplayName(), name, reason),
                SolvenorPermission.COMMAND_MUTE_NOTIFY);
        return 1;
    }

    private static int tempmute(CommandContext<CommandSourceStack> context, Component reason) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        String durationInput = StringArgumentType.getString(context, "duration");
        // Example: "1d12h" gives 86400 + 43200 = 129600 seconds, and the next line turns that into
        // now + 129,600,000 ms.
        long seconds = DurationParser.parse(durationInput, INVALID_DURATION);
        long expiresAt;
        try {
            // Exact arithmetic turns an overflowing duration into INVALID_DURATION instead of a
            // wrapped, negative expiry; an input of "0" yields an expiry equal to the current
            // time, not the 0L stored for a permanent mute.
            expiresAt = Math.addExact(System.currentTimeMillis(), Math.multiplyExact(seconds, 1000L));
        } catch (ArithmeticException exception) {
            throw INVALID_DURATION.create(durationInput);
        }
        // The duration is parsed first, so a bad duration is reported even when the target would
        // also be refused as exempt.
        CommandUtil.ensureCanAffect(source, target, SolvenorPermission.COMMAND_TEMP_MUTE_EXEMPT, SolvenorPermission.COMMAND_TEMP_MUTE_FORCE);
        SolvenorDataStorage.get(source.getServer()).mutePlayer(target.getUUID(), expiresAt, reason == null ? null : reason.getString());
        Component name = target.getName();
        // The raw text is echoed exactly as typed, so "1D12H" shows in upper case even though the
        // parser reads it case-insensitively.
        Component duration = Component.literal(durationInput);
        Component success = reason == null
                ? Localization.formatted("commands.solvenor.tempmute.success", name, duration)
                : Localization.formatted("commands.solvenor.tempmute.success.reason", name, duration, reason);
        source.sendSuccess(() -> success, true);
        target.sendSystemMessage(reason == null
                ? Localization.formatted("commands.solvenor.tempmute.notice", source.getDisplayName(), duration)
                : Localization.formatted("commands.solvenor.tempmute.notice.reason", source.getDisplayName(), duration, reason));
        CommandUtil.notify(source, reason == null
                        ? Localization.formatted("commands.solvenor.tempmute.notify", source.getDisplayName(), name, duration)
                        : Localization.formatted("commands.solvenor.tempmute.notify.reason", source.getDisplayName(), name, duration, reason),
                SolvenorPermission.COMMAND_TEMP_MUTE_NOTIFY);
        return 1;
    }

    private static int unmute(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        SolvenorDataStorage storage = SolvenorDataStorage.get(source.getServer());
        // Not muted means a failure message and a result of 0, with nothing removed and no message
        // to the target.
        if (!storage.isMuted(target.getUUID())) {
            source.sendFailure(Localization.formatted("commands.solvenor.unmute.not_muted", target.getName()));
            return 0;
        }
        // Only the executor, through feedback, and the target are told of an unmute; no staff
        // notice is sent on this path.
        storage.unmutePlayer(target.getUUID());
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.unmute.success", target.getName()), true);
        target.sendSystemMessage(Localization.formatted("commands.solvenor.unmute.notice", source.getDisplayName()));
        return 1;
    }
}
