/*
 * Registers /repair, which fixes damaged items by setting their damage to 0. The bare command
 * repairs the main-hand item. "all" repairs every inventory slot and "armor" repairs the four
 * armor slots. Each sub-command needs its own permission on top of the root's. The hand form
 * returns 1; the other two return the number of items fixed. Fixing nothing fails with the same
 * "nothing" message in every case.
 */
package com.solvenor.command.player;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class RepairCommand {
    /**
     * The four slots that /repair armor walks.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private RepairCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // With no sub-command, this repairs only the main-hand item.
        dispatcher.register(Commands.literal("repair")
            .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_REPAIR))
            .executes(RepairCommand::repairHand)
            .then(Commands.literal("all")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_REPAIR_ALL))
                .executes(RepairCommand::repairAll))
            .then(Commands.literal("armor")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_REPAIR_ARMOR))
                .executes(RepairCommand::repairArmor)));
    }

    private static int repairHand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // An empty or undamaged main-hand item counts as nothing to repair and returns 0.
        if (!repair(player.getMainHandItem())) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.repair.nothing"));
            return 0;
        }
        context.getSource().sendSuccess(() -> Localization.formatted("commands.solvenor.repair.hand"), false);
        return 1;
    }

    private static int repairAll(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Inventory inventory = context.getSource().getPlayerOrException().getInventory();
        int repaired = 0;
        // Tries every slot of the container and counts only the stacks that were actually fixed.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (repair(inventory.getItem(slot))) {
                repaired++;
            }
        }
        if (repaired > 0) {
            // Marks the inventory changed only when at least one stack was changed.
            inventory.setChanged();
        }
        return report(context, repaired, "commands.solvenor.repair.all");
    }

    private static int repairArmor(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        int repaired = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            if (repair(player.getItemBySlot(slot))) {
                repaired++;
            }
        }
        return report(context, repaired, "commands.solvenor.repair.armor");
    }

    private static boolean repair(ItemStack stack) {
        // Empty stacks and undamaged stacks are left alone and are not counted.
        if (stack.isEmpty() || !stack.isDamaged()) {
            return false;
        }
        // Changes the given stack in place; nothing is copied or put back.
        stack.setDamageValue(0);
        return true;
    }

    /**
     * Turns a count into the command result. For example, 3 repaired items sends the key's success
     * message with 3 and returns 3, while 0 sends the failure and returns 0.
     */
    private static int report(CommandContext<CommandSourceStack> context, int repaired, String key) {
        if (repaired == 0) {
            context.getSource().sendFailure(Localization.formatted("commands.solvenor.repair.nothing"));
            return 0;
        }
        context.getSource().sendSuccess(() -> Localization.formatted(key, repaired), false);
        return repaired;
    }
}
