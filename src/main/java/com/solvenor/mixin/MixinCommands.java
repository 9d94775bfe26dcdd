/*
 * Stops jailed players from running commands by hooking both command entry points of Commands at
 * their start. When the source's entity is a ServerPlayer for which JailRestrictions.denyIfJailed
 * returns true, the call returns 0 and the command is not run.
 */
package com.solvenor.mixin;

import com.solvenor.command.admin.JailRestrictions;
import com.mojang.brigadier.ParseResults;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Commands.class)
public abstract class MixinCommands {
    /**
     * Covers already-parsed commands; the source comes from the parse context.
     */
    @Inject(method = "performCommand(Lcom/mojang/brigadier/ParseResults;Ljava/lang/String;)I", at = @At("HEAD"), cancellable = true)
    private void solvenor$preventJailedExecution(ParseResults<CommandSourceStack> parseResults, String command,
            CallbackInfoReturnable<Integer> cir) {
        if (solvenor$blockJailedSource(parseResults.getContext().getSource())) {
            // Setting 0 and cancelling skips the vanilla body, so the command reports no success.
            cir.setReturnValue(0);
            cir.cancel();
        }
    }

    @Inject(method = "performPrefixedCommand", at = @At("HEAD"), cancellable = true)
    private void solvenor$preventJailedPrefixed(CommandSourceStack source, String command, CallbackInfoReturnable<Integer> cir) {
        if (solvenor$blockJailedSource(source)) {
            cir.setReturnValue(0);
            cir.cancel();
        }
    }

    /**
     * Sources without a player entity, such as the console, are never blocked here.
     */
    private boolean solvenor$blockJailedSource(CommandSourceStack source) {
        Entity entity = source.getEntity();
        if (entity instanceof ServerPlayer serverPlayer) {
            return JailRestrictions.denyIfJailed(serverPlayer);
        }
        return false;
    }
}
