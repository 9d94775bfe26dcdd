/*
 * Registers staff commands to define or delete a jail region, jail a player for an unlimited or
 * parsed duration, and release them. The region comes either from two block-position arguments or
 * from two steps: pos1 stores the caller's position in an in-memory map keyed by UUID, and pos2
 * reads it back within the same dimension. Jailing stores the player's current location and the
 * jail spot in SolvenorDataStorage before teleporting, and removes that record again if the
 * teleport fails. It then applies four effects and, for timed sentences, schedules a release
 * through JailScheduler. release and the effect helpers are also called from JailHooks.
 */
package com.solvenor.command.admin;

import com.solvenor.command.util.DurationParser;
import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.solvenor.teleport.TeleportService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

/**
 * Registers jail related commands for staff members.
 */
public final class JailCommands {
    /**
     * REQUIRES_PLAYER is thrown when a player-only subcommand runs from a non-player source.
     * INVALID_DURATION puts the raw input text into its message and is used both by DurationParser
     * and for overflow.
     */
    private static final SimpleCommandExceptionType REQUIRES_PLAYER = new SimpleCommandExceptionType(Localization.formatted("commands.solvenor.jail.player_required"));
    private static final DynamicCommandExceptionType INVALID_DURATION = new DynamicCommandExceptionType(input ->
            Localization.formatted("commands.solvenor.jail.invalid_duration", input));

    private JailCommands() {
    }

    /**
     * Holds at most one pending first corner per admin UUID, and a new pos1 replaces the old one.
     * An entry is removed only when pos2 saves a region.
     */
    private static final Map<UUID, PendingSelection> PENDING_SELECTIONS = new HashMap<>();

    /**
     * Registers the jail related commands with Brigadier.
     */
    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        // setjail accepts pos1, pos2, or two explicit corners. It shares the COMMAND_SET_JAIL
        // permission with deljail below.
        dispatcher.register(Commands.literal("setjail")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_SET_JAIL))
                .then(Commands.literal("pos1")
                        .executes(JailCommands::setJailPos1))
                .then(Commands.literal("pos2")
                        .executes(JailCommands::setJailPos2))
                .then(Commands.argument("corner1", BlockPosArgument.blockPos())
                        .then(Commands.argument("corner2", BlockPosArgument.blockPos())
                                .executes(JailCommands::setJail))));

        dispatcher.register(Commands.literal("deljail")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_SET_JAIL))
                .executes(JailCommands::deleteJail));

        // Without a duration, jail passes null, which later leaves releaseAtMillis null and makes
        // the sentence unlimited.
        dispatcher.register(
                Commands.literal("jail")
                        .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_JAIL))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(context -> jail(context, null))
                                .then(Commands.argument("duration", StringArgumentType.word())
                                        .executes(context -> jail(context, StringArgumentType.getString(context, "duration"))))));

        dispatcher.register(
                Commands.literal("unjail")
                        .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_UNJAIL))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(JailCommands::unjail)));
    }

    /**
     * Both corners are stored as typed, without the min/max sorting that setJailPos2 does. The
     * dimension, yaw and pitch come from the admin at the time of the call.
     */
    private static int setJail(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer admin = context.getSource().getPlayer();
        if (admin == null) {
            throw REQUIRES_PLAYER.create();
        }

        ServerLevel level = admin.level();
        // getLoadedBlockPos rejects positions that are not loaded or are outside the world with a
        // command error.
        BlockPos pos1 = BlockPosArgument.getLoadedBlockPos(context, "corner1");
        BlockPos pos2 = BlockPosArgument.getLoadedBlockPos(context, "corner2");

        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        storage.setJailRegion(level.dimension(), pos1, pos2, admin.getYRot(), admin.getXRot());

        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.setjail.saved"), true);
        return 1;
    }

    private static int setJailPos1(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer admin = context.getSource().getPlayer();
        if (admin == null) {
            throw REQUIRES_PLAYER.create();
        }

        BlockPos pos = admin.blockPosition();
        // Records the admin's block position and dimension. The region is not saved until pos2
        // runs.
        PENDING_SELECTIONS.put(admin.getUUID(), new PendingSelection(admin.level().dimension(), pos));
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.setjail.pos1",
                pos.getX(), pos.getY(), pos.getZ()), false);
        return 1;
    }

    private static int setJailPos2(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer admin = context.getSource().getPlayer();
        if (admin == null) {
            throw REQUIRES_PLAYER.create();
        }

        // Running pos2 without an earlier pos1 fails with 0 and leaves the storage unchanged.
        PendingSelection selection = PENDING_SELECTIONS.get(admin.getUUID());
        if (selection == null) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.setjail.pos1_required"));
            return 0;
        }

        // Both corners must be in one dimension, because the region is stored with a single
        // dimension key.
        if (!selection.dimension().equals(admin.level().dimension())) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.setjail.dimension_mismatch"));
            return 0;
        }

        BlockPos pos2 = admin.blockPosition();
        BlockPos pos1 = selection.firstCorner();

        // Sorting the corners makes min and max independent of the order they were picked.
        // Example: pos1 (10, 64, -5) and pos2 (2, 70, 3) give min (2, 64, -5) and max (10, 70, 3).
        BlockPos min = new BlockPos(
                Math.min(pos1.getX(), pos2.getX()),
                Math.min(pos1.getY(), pos2.getY()),
                Math.min(pos1.getZ(), pos2.getZ()));
        BlockPos max = new BlockPos(
                Math.max(pos1.getX(), pos2.getX()),
                Math.max(pos1.getY(), pos2.getY()),
                Math.max(pos1.getZ(), pos2.getZ()));

        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        // The stored yaw and pitch are the admin's facing when pos2 runs, not when pos1 ran.
        storage.setJailRegion(selection.dimension(), min, max, admin.getYRot(), admin.getXRot());

        // The pending corner is discarded only after the region is saved.
        PENDING_SELECTIONS.remove(admin.getUUID());
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.setjail.pos2",
                pos2.getX(), pos2.getY(), pos2.getZ()), false);
        // Only the saved message is broadcast to other operators (true). The pos2 coordinates go
        // just to the caller.
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.setjail.saved"), true);
        return 1;
    }

    private record PendingSelection(ResourceKey<Level> dimension,
                                    BlockPos firstCorner) {
    }

    /**
     * Works from any source, including the console. It returns 0 with a failure message when
     * storage reports that there was no region to remove.
     */
    private static int deleteJail(final CommandContext<CommandSourceStack> context) {
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        boolean removed = storage.deleteJailRegion();
        if (removed) {
            context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.deljail.removed"), true);
            return 1;
        }

        context.getSource().sendFailure(Localization.formatted("commands.solvenor.deljail.missing"));
        return 0;
    }

    private static int jail(final CommandContext<CommandSourceStack> context, final String durationInput) throws CommandSyntaxException {
        ServerPlayer staff = context.getSource().getPlayer();
        if (staff == null) {
            throw REQUIRES_PLAYER.create();
        }

        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());

        // Refuses to jail a player who is already jailed, so their stored original location is
        // never overwritten.
        if (storage.isJailed(target.getUUID())) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.jail.already", target.getName()));
            return 0;
        }

        Optional<SolvenorDataStorage.JailRegion> region = storage.getJailRegion();
        if (region.isEmpty()) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.jail.region_missing"));
            return 0;
        }

        // Taken before any teleport so that release can later return the player to where they
        // stood.
        SolvenorDataStorage.LocationSnapshot original = SolvenorDataStorage.LocationSnapshot.from(target);
        SolvenorDataStorage.LocationSnapshot jailLocation = region.get().toSnapshot();

        Long releaseAtMillis = null;
        Long durationSeconds = null;
        if (durationInput != null) {
            // The parser's result is treated as seconds. Example: 3600 becomes 3,600,000 ms added
            // to the current time. Overflow in either step is reported as an invalid duration
            // instead of producing a wrapped release time.
            durationSeconds = DurationParser.parse(durationInput, INVALID_DURATION);
            try {
                long durationMillis = Math.multiplyExact(durationSeconds, 1000L);
                releaseAtMillis = Math.addExact(System.currentTimeMillis(), durationMillis);
            } catch (ArithmeticException exception) {
                throw INVALID_DURATION.create(durationInput);
            }
        }

        // The record is written before teleporting. If the jail location has no teleport target or
        // the teleport fails, unjailPlayer undoes the record and the command returns 0.
        storage.jailPlayer(target.getUUID(), original, jailLocation, releaseAtMillis);

        Optional<SolvenorDataStorage.TeleportTarget> jailTarget = jailLocation.toTeleportTarget();
        if (jailTarget.isEmpty() || !TeleportService.teleport(target, jailTarget.get(), storage)) {
            storage.unjailPlayer(target.getUUID());
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.teleport.failed"));
            return 0;
        }

        // Effects are applied only after the teleport succeeded.
        applyJailEffects(target);

        if (releaseAtMillis != null) {
            // A release is scheduled only for timed sentences. seconds is an effectively final
            // copy for the lambda, and durationSeconds is always set whenever releaseAtMillis is.
            JailScheduler.scheduleRelease(context.getSource().getServer(), target.getUUID(), releaseAtMillis);
            long seconds = durationSeconds == null ? 0L : durationSeconds;
            context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.jail.success.timed",
                    target.getName(), seconds), true);
            target.sendSystemMessage(Localization.formatted("commands.solvenor.jail.timed.notice", seconds));
        } else {
            context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.jail.success", target.getName()), true);
        }
        // Every jailed player receives this notice naming the staff member. Timed sentences also
        // get the timed notice just before it.
        target.sendSystemMessage(Localization.formatted("commands.solvenor.jail.notice", staff.getName()));
        return 1;
    }

    private static int unjail(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());

        // Any scheduled release is cancelled before the storage check, so it is cleared even when
        // the player turns out not to be jailed.
        JailScheduler.cancelRelease(target.getUUID());

        Optional<SolvenorDataStorage.JailRecord> removed = storage.unjailPlayer(target.getUUID());
        if (removed.isEmpty()) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.unjail.not_jailed", target.getName()));
            return 0;
        }

        // Uses the removed record to return the player to their original location.
        release(target, removed.get(), storage);
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.unjail.success", target.getName()), true);
        target.sendSystemMessage(Localization.formatted("commands.solvenor.unjail.notice"));
        return 1;
    }

    /**
     * Clears the effects and the restriction notice, then teleports to the original location only
     * if the record has one that converts to a teleport target. The teleport result is ignored.
     */
    static void release(final ServerPlayer player, final SolvenorDataStorage.JailRecord record, final SolvenorDataStorage storage) {
        removeJailEffects(player);
        JailRestrictions.clearNotice(player);

        Optional.ofNullable(record.originalLocation())
                .flatMap(SolvenorDataStorage.LocationSnapshot::toTeleportTarget)
                .ifPresent(target -> TeleportService.teleport(player, target, storage));
    }

    /**
     * Existing instances are removed first so the new ones take effect with exactly the durations
     * and amplifiers given here. Dismounting keeps the player from staying on a vehicle or mount.
     */
    static void applyJailEffects(final ServerPlayer player) {
        clearEffect(player, "minecraft:slowness");
        clearEffect(player, "minecraft:mining_fatigue");
        clearEffect(player, "minecraft:weakness");
        clearEffect(player, "minecraft:jump_boost");
        applyEffect(player, "minecraft:slowness", 10);
        applyEffect(player, "minecraft:mining_fatigue", 10);
        applyEffect(player, "minecraft:weakness", 2);
        applyEffect(player, "minecraft:jump_boost", 200);
        player.stopRiding();
    }

    /**
     * Clears the same four effects that applyJailEffects adds.
     */
    static void removeJailEffects(final ServerPlayer player) {
        clearEffect(player, "minecraft:slowness");
        clearEffect(player, "minecraft:mining_fatigue");
        clearEffect(player, "minecraft:weakness");
        clearEffect(player, "minecraft:jump_boost");
    }

    /**
     * The duration is Integer.MAX_VALUE ticks, so the effect stays until removeJailEffects clears
     * it. The flags are ambient false, visible particles false and icon shown true.
     */
    private static void applyEffect(final ServerPlayer player, final String effectId, final int amplifier) {
        Holder<MobEffect> holder = effect(effectId);
        if (holder != null) {
            player.addEffect(new MobEffectInstance(holder, Integer.MAX_VALUE, amplifier, false, false, true));
        }
    }

    private static void clearEffect(final ServerPlayer player, final String effectId) {
        Holder<MobEffect> holder = effect(effectId);
        if (holder != null) {
            player.removeEffect(holder);
        }
    }

    /**
     * Returns null for an id that cannot be parsed or is not registered. applyEffect and
     * clearEffect then skip that effect silently.
     */
    private static Holder<MobEffect> effect(final String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) {
            return null;
        }

        return BuiltInRegistries.MOB_EFFECT.getOptional(location)
                .map(BuiltInRegistries.MOB_EFFECT::wrapAsHolder)
                .orElse(null);
    }
}
