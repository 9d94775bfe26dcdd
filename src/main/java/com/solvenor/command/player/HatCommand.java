/*
 * Registers a hat command that moves one item from the executing player's main hand onto their
 * head slot. Whatever was on the head is put back into their inventory. An empty hand raises a
 * localized command error, and the player receives a success message.
 */
package com.solvenor.command.player;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class HatCommand {
    private static final SimpleCommandExceptionType EMPTY_HAND = new SimpleCommandExceptionType(Localization.formatted("commands.solvenor.hat.empty"));

    private HatCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("hat")
            .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_HAT))
            .executes(HatCommand::swap));
    }

    private static int swap(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ItemStack inHand = player.getMainHandItem();
        if (inHand.isEmpty()) {
            // Thrown before any slot is changed, so a failed attempt leaves head and hand
            // untouched.
            throw EMPTY_HAND.create();
        }

        // Only one item becomes the hat. With a stack of 16, the head gets 1 and the hand keeps
        // 15. The copy is separate, so shrinking the hand later does not change it.
        ItemStack hat = inHand.copyWithCount(1);
        // Read before the head slot is overwritten, otherwise the old helmet or hat would be lost.
        ItemStack existing = player.getItemBySlot(EquipmentSlot.HEAD);
        player.setItemSlot(EquipmentSlot.HEAD, hat);
        // A single item leaves the hand empty. Larger stacks are shrunk in place on the live
        // stack.
        if (inHand.getCount() <= 1) {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        } else {
            inHand.shrink(1);
        }
        if (!existing.isEmpty()) {
            // Returns the previous head item to the inventory, dropping it near the player if
            // there is no room.
            player.getInventory().placeItemBackInInventory(existing);
        }
        player.sendSystemMessage(Localization.formatted("commands.solvenor.hat.success"));
        return 1;
    }
}
