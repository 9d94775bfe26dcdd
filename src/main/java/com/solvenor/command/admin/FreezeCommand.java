/*
 * Toggles a stored frozen flag for one player and applies or removes the matching penalties on the
 * live player. The freeze command passes its target to toggle. toggle reads the flag from
 * SolvenorDataStorage and writes its inverse. It then either removes the effects and the jump
 * modifier, or adds endless slowness, mining fatigue and weakness, adds the jump modifier and
 * dismounts the player. Effect ids that fail to resolve are skipped without error.
 */
package com.solvenor.command.admin;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Freezes or unfreezes a player, applying extreme debuffs.
 */
public final class FreezeCommand {
    // Keeps a frozen player from jumping: jump strength times zero (jump boost amplifiers, 0 to 255, only raise it).
    private static final AttributeModifier NO_JUMP = new AttributeModifier(ResourceLocation.tryParse("solvenor:freeze"),
            -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    private FreezeCommand() {
        // Utility class
    }

    /**
     * Registers the command at the provided dispatcher.
     *
     * @param dispatcher command dispatcher
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Sources without the freeze permission do not see the command. The single form needs a
        // player target, so running it twice on one player freezes and then unfreezes.
        dispatcher.register(Commands.literal("freeze")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_FREEZE))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(FreezeCommand::toggle)
                )
        );
    }

    /**
     * The stored flag decides the direction, not the player's current effects, and it is flipped
     * before any effect changes. Returns 1 as the success count.
     */
    private static int toggle(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        SolvenorDataStorage storage = SolvenorDataStorage.get(context.getSource().getServer());
        boolean frozen = storage.isFrozen(target.getUUID());
        storage.setFrozen(target.getUUID(), !frozen);
        if (frozen) {
            clearEffect(target, "minecraft:slowness");
            clearEffect(target, "minecraft:mining_fatigue");
            clearEffect(target, "minecraft:jump_boost");
            clearEffect(target, "minecraft:weakness");
            target.getAttribute(Attributes.JUMP_STRENGTH).removeModifier(NO_JUMP.id());
            target.sendSystemMessage(Localization.formatted("commands.solvenor.freeze.unfrozen"));
            context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.freeze.removed", target.getName()), true);
        } else {
            // Amplifier 10 is effect level XI. A duration of Integer.MAX_VALUE ticks keeps the
            // effect until it is cleared.
            applyEffect(target, "minecraft:slowness", 10);
            applyEffect(target, "minecraft:mining_fatigue", 10);
            // Replacing instead of adding keeps a single copy of the modifier if the player is
            // frozen again. As a permanent modifier it is saved with the player's attributes.
            target.getAttribute(Attributes.JUMP_STRENGTH).addOrReplacePermanentModifier(NO_JUMP);
            applyEffect(target, "minecraft:weakness", 2);
            // Dismounting stops the player from moving on a vehicle or mount while frozen.
            target.stopRiding();
            target.sendSystemMessage(Localization.formatted("commands.solvenor.freeze.frozen"));
            context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.freeze.applied", target.getName()), true);
        }
        return 1;
    }

    /**
     * The effect is not ambient and has no particles, but it still shows an icon. An id that does
     * not resolve adds nothing.
     */
    private static void applyEffect(ServerPlayer player, String id, int amplifier) {
        Holder<MobEffect> effect = effect(id);
        if (effect != null) {
            player.addEffect(new MobEffectInstance(effect, Integer.MAX_VALUE, amplifier, false, false, true));
        }
    }

    private static void clearEffect(ServerPlayer player, String id) {
        Holder<MobEffect> effect = effect(id);
        if (effect != null) {
            player.removeEffect(effect);
        }
    }

    /**
     * Returns null for a malformed id, where tryParse yields null, and also for a well-formed id
     * with no registered effect. Callers treat null as nothing to do.
     */
    private static Holder<MobEffect> effect(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) {
            return null;
        }
        return BuiltInRegistries.MOB_EFFECT.getOptional(location)
                .map(BuiltInRegistries.MOB_EFFECT::wrapAsHolder)
                .orElse(null);
    }
}
