/*
 * Registers /effect give and /effect clear for one online player, gated by a single permission.
 * The effect argument is a plain id, so its lookup happens in effect(). An unknown id sends a
 * failure and returns 0 before the player is touched. give adds a visible effect, and the clear
 * forms remove one effect or all of them. Each successful form returns 1 and broadcasts its
 * success message.
 */
package com.solvenor.command.server;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public final class EffectCommand {
    /**
     * Duration used when give has no seconds argument.
     */
    private static final int DEFAULT_SECONDS = 30;

    private EffectCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // give accepts three lengths: effect only (30 s, amplifier 0), with seconds (1 to
        // 1,000,000, amplifier 0), or with seconds and amplifier (0 to 255).
        dispatcher.register(Commands.literal("effect")
            .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_EFFECT))
            .then(Commands.literal("give")
                .then(Commands.argument("target", EntityArgument.player())
                    .then(Commands.argument("effect", ResourceLocationArgument.id())
                        .executes(context -> give(context, DEFAULT_SECONDS, 0))
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 1_000_000))
                            .executes(context -> give(context, IntegerArgumentType.getInteger(context, "seconds"), 0))
                            .then(Commands.argument("amplifier", IntegerArgumentType.integer(0, 255))
                                .executes(context -> give(context, IntegerArgumentType.getInteger(context, "seconds"),
                                    IntegerArgumentType.getInteger(context, "amplifier"))))))))
            .then(Commands.literal("clear")
                .then(Commands.argument("target", EntityArgument.player())
                    .executes(EffectCommand::clearAll)
                    .then(Commands.argument("effect", ResourceLocationArgument.id())
                        .executes(EffectCommand::clearOne)))));
    }

    private static int give(CommandContext<CommandSourceStack> context, int seconds, int amplifier) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        ResourceLocation id = ResourceLocationArgument.getId(context, "effect");
        Holder<MobEffect> effect = effect(context, id);
        if (effect == null) {
            return 0;
        }
        // Seconds become ticks at 20 per second, so 30 gives 600. The largest input, 1,000,000,
        // gives 20,000,000, which still fits in an int. The flags make the effect non-ambient,
        // with visible particles and an icon.
        target.addEffect(new MobEffectInstance(effect, seconds * 20, amplifier, false, true, true));
        // Shows the amplifier plus one as the level, so amplifier 0 appears as 1.
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.effect.give",
            id.toString(), amplifier + 1, target.getName(), seconds), true);
        return 1;
    }

    private static int clearAll(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        // Removes every effect and reports success even when the player had none.
        target.removeAllEffects();
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.effect.clear.all", target.getName()), true);
        return 1;
    }

    private static int clearOne(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        ResourceLocation id = ResourceLocationArgument.getId(context, "effect");
        Holder<MobEffect> effect = effect(context, id);
        if (effect == null) {
            return 0;
        }
        // Also reports success when the player did not have this effect.
        target.removeEffect(effect);
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.effect.clear.one",
            id.toString(), target.getName()), true);
        return 1;
    }

    // Null, after telling the source, when the id names no effect
    private static Holder<MobEffect> effect(CommandContext<CommandSourceStack> context, ResourceLocation id) {
        // Looks the id up in the built-in effect registry and wraps a hit as a holder. An id that
        // is not in the registry becomes null.
        Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.getOptional(id)
            .map(BuiltInRegistries.MOB_EFFECT::wrapAsHolder)
            .orElse(null);
        if (effect == null) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.effect.unknown", id.toString()));
        }
        return effect;
    }
}
