/*
 * Registers an /invsee command that opens a five-row chest menu for the calling player, backed
 * live by an online target player's inventory, so edits made in the menu change the target's
 * items. The command handler builds an InvseeMenu through a SimpleMenuProvider. That menu wraps a
 * TargetInventoryContainer, which maps menu slots from 0 up to the inventory size onto the
 * target's inventory and fills the rest of the 45 slots with padding. Each write to a target slot
 * first copies the previous stack, then reports armor and offhand changes to the target and pushes
 * the update to the target's open menus. Closing the menu runs one more sync.
 */
package com.solvenor.command.admin;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Provides a staff-only inventory view that supports editing of online players.
 */
public final class InvseeCommand {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private InvseeCommand() {
    }

    /**
     * The requires predicate hides the command from any source that fails the COMMAND_INVSEE
     * check. The target argument resolves to exactly one player, and execution goes to inspect.
     */
    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("invsee")
                        .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_INVSEE))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(InvseeCommand::inspect)));
    }

    private static int inspect(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Throws a CommandSyntaxException when the source is not a player, such as the console,
        // because only a player can have a menu opened.
        ServerPlayer viewer = context.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(context, "target");

        // The provider lambda ignores its own player parameter and binds the target captured
        // above. The viewer's own Inventory fills the lower rows of the chest menu.
        viewer.openMenu(new SimpleMenuProvider((id, inventory, player) -> {
            return new InvseeMenu(id, inventory, target);
        }, Localization.formatted("commands.solvenor.invsee.title", target.getDisplayName())));

        // The confirmation goes only to the viewer, after openMenu, and the command returns 1 as
        // its success count.
        viewer.sendSystemMessage(Localization.formatted("commands.solvenor.invsee.opened", target.getDisplayName()));
        return 1;
    }

    /**
     * Inventory view that includes the target's main inventory and armor slots.
     */
    private static class InvseeMenu extends ChestMenu {
        /**
         * Kept so that removed can reach the same container instance that was passed to the
         * superclass constructor.
         */
        private final TargetInventoryContainer targetContainer;

        /**
         * Builds a fresh container for each opening and delegates, so one container instance is
         * both handed to ChestMenu and stored in targetContainer.
         */
        protected InvseeMenu(final int id, final Inventory playerInventory, final ServerPlayer target) {
            this(id, playerInventory, new TargetInventoryContainer(target));
        }

        private InvseeMenu(final int id, final Inventory playerInventory, final TargetInventoryContainer container) {
            // GENERIC_9x5 with 5 rows lays out 9 × 5 = 45 container slots, which is why the
            // container always reports 45.
            super(MenuType.GENERIC_9x5, id, playerInventory, container, 5);
            this.targetContainer = container;
        }

        @Override
        public void removed(final Player player) {
            // The superclass close handling runs first, including stopOpen on the container. A
            // final sync then pushes any late edits to the target.
            super.removed(player);
            this.targetContainer.onMenuClosed();
        }
    }

    /**
     * Adapts a {@link Inventory} into a {@link Container} with a fixed slot layout.
     */
    private static class TargetInventoryContainer implements Container {
        private static final int CONTAINER_SIZE = 45; // Required for the generic nine-by-five menu

        private final Inventory targetInventory;
        private final ServerPlayer targetPlayer;
        /**
         * Its size is 45 minus the target inventory size. For an inventory reporting 41 slots,
         * that is 4 padding entries. Nothing in this class ever writes to the list.
         */
        private final NonNullList<ItemStack> paddingSlots;

        TargetInventoryContainer(final ServerPlayer targetPlayer) {
            this.targetPlayer = targetPlayer;
            this.targetInventory = targetPlayer.getInventory();
            // Math.max keeps the size at zero if the inventory ever reports more than 45 slots,
            // which would otherwise give a negative size.
            this.paddingSlots = NonNullList.withSize(Math.max(0, CONTAINER_SIZE - this.targetInventory.getContainerSize()), ItemStack.EMPTY);
        }

        /**
         * Every write path checks this first, so only indices 0 to size-1 ever reach the target's
         * inventory.
         */
        private boolean isTargetIndex(final int index) {
            return index >= 0 && index < this.targetInventory.getContainerSize();
        }

        /**
         * For a 41-slot inventory, menu index 43 gives padding index 2. Target indices give
         * negative values, so callers range-check the result.
         */
        private int paddingIndex(final int index) {
            return index - this.targetInventory.getContainerSize();
        }

        @Override
        public int getContainerSize() {
            // Fixed at 45 whatever the target's inventory size, so the menu's slot count matches
            // the 9 × 5 layout.
            return CONTAINER_SIZE;
        }

        @Override
        public boolean isEmpty() {
            // Only the target's slots are scanned, because the padding slots are never filled.
            for (int i = 0; i < this.targetInventory.getContainerSize(); i++) {
                if (!this.targetInventory.getItem(i).isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ItemStack getItem(final int index) {
            // Example with 41 target slots: index 10 reads target slot 10, index 43 reads padding
            // entry 2, and index 50 or a negative index returns EMPTY.
            if (this.isTargetIndex(index)) {
                return this.targetInventory.getItem(index);
            }

            final int padding = this.paddingIndex(index);
            if (padding >= 0 && padding < this.paddingSlots.size()) {
                return this.paddingSlots.get(padding);
            }

            return ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItem(final int index, final int count) {
            if (this.isTargetIndex(index)) {
                // The copy keeps the earlier item and count, so handleEquipmentChange can compare
                // them with what the slot holds after the removal.
                final ItemStack before = this.targetInventory.getItem(index).copy();
                final ItemStack result = this.targetInventory.removeItem(index, count);
                this.handleEquipmentChange(index, before);
                this.targetInventory.setChanged();
                // The target's inventory menu and whatever menu they currently have open both
                // broadcast, so the target's client sees the edit at once.
                this.targetPlayer.inventoryMenu.broadcastChanges();
                this.targetPlayer.containerMenu.broadcastChanges();
                return result;
            }
            // Padding indices never hand out an item.
            return ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItemNoUpdate(final int index) {
            if (this.isTargetIndex(index)) {
                final ItemStack before = this.targetInventory.getItem(index).copy();
                // Empties the whole slot rather than splitting a count off. The copy, equipment
                // check and sync steps match removeItem.
                final ItemStack result = this.targetInventory.removeItemNoUpdate(index);
                this.handleEquipmentChange(index, before);
                this.targetInventory.setChanged();
                this.targetPlayer.inventoryMenu.broadcastChanges();
                this.targetPlayer.containerMenu.broadcastChanges();
                return result;
            }

            return ItemStack.EMPTY;
        }

        @Override
        public void setItem(final int index, final ItemStack stack) {
            if (this.isTargetIndex(index)) {
                // Snapshot taken before the overwrite so an armor or offhand swap can be reported
                // with both the old and the new stack.
                final ItemStack before = this.targetInventory.getItem(index).copy();
                this.targetInventory.setItem(index, stack);
                this.handleEquipmentChange(index, before);
                this.targetInventory.setChanged();
                this.targetPlayer.inventoryMenu.broadcastChanges();
                this.targetPlayer.containerMenu.broadcastChanges();
            } else if (!stack.isEmpty()) {
                // Padding slots hold nothing: an item put there goes into the target's inventory.
                this.targetInventory.placeItemBackInInventory(stack);
                // placeItemBackInInventory may put the stack into whichever slots accept it, so a
                // full sync follows. An empty stack aimed at padding does nothing.
                this.setChanged();
            }
        }

        @Override
        public void setChanged() {
            // Called by the menu after slot edits, and also from setItem's padding branch. It
            // marks the target inventory changed and syncs the target's menus.
            this.targetInventory.setChanged();
            this.targetPlayer.inventoryMenu.broadcastChanges();
            this.targetPlayer.containerMenu.broadcastChanges();
        }

        @Override
        public boolean stillValid(final Player player) {
            // Validity depends only on the target still being alive. The viewer's distance or
            // state is not checked, so the menu stays open as long as the target is alive.
            return this.targetPlayer.isAlive();
        }

        @Override
        public void startOpen(final Player player) {
            // Open and close notifications are forwarded to the target's inventory with the viewer
            // as the player.
            this.targetInventory.startOpen(player);
        }

        @Override
        public void stopOpen(final Player player) {
            this.targetInventory.stopOpen(player);
        }

        @Override
        public boolean canPlaceItem(final int index, final ItemStack stack) {
            // Padding indices refuse items, so normal slot placement stops there. setItem still
            // accepts a stack for a padding index and redirects it into the target's inventory.
            return this.isTargetIndex(index) && this.targetInventory.canPlaceItem(index, stack);
        }

        @Override
        public int countItem(final Item item) {
            // Counts only the target's inventory, because padding never holds items.
            return this.targetInventory.countItem(item);
        }

        @Override
        public void clearContent() {
            // Clears slot by slot so each armor or offhand slot gets its own equipment
            // notification. A single sync runs after the loop.
            for (int i = 0; i < this.targetInventory.getContainerSize(); i++) {
                final ItemStack before = this.targetInventory.getItem(i).copy();
                this.targetInventory.setItem(i, ItemStack.EMPTY);
                this.handleEquipmentChange(i, before);
            }
            this.targetInventory.setChanged();
            this.targetPlayer.inventoryMenu.broadcastChanges();
            this.targetPlayer.containerMenu.broadcastChanges();
        }

        /**
         * Final sync when the viewer closes the menu, called from InvseeMenu.removed.
         */
        void onMenuClosed() {
            this.targetInventory.setChanged();
            this.targetPlayer.inventoryMenu.broadcastChanges();
            this.targetPlayer.containerMenu.broadcastChanges();
        }

        /**
         * Does nothing for indices that are not armor or offhand. Otherwise it calls onEquipItem
         * only when the item, its components or its count changed. Example: boots at index 36
         * replaced by identical boots cause no call, while removing them calls onEquipItem(FEET,
         * boots, empty).
         */
        private void handleEquipmentChange(final int index, final ItemStack before) {
            final EquipmentSlot slot = this.mapToEquipmentSlot(index);
            if (slot == null) {
                return;
            }

            final ItemStack after = this.targetInventory.getItem(index);
            if (!ItemStack.isSameItemSameComponents(before, after) || before.getCount() != after.getCount()) {
                this.targetPlayer.onEquipItem(slot, before, after);
            }
        }

        /**
         * In the target inventory's combined layout, indices 36 to 39 are feet to head and 40 is
         * the offhand. Any other index maps to null.
         */
        private EquipmentSlot mapToEquipmentSlot(final int index) {
            return switch (index) {
                case 39 -> EquipmentSlot.HEAD;
                case 38 -> EquipmentSlot.CHEST;
                case 37 -> EquipmentSlot.LEGS;
                case 36 -> EquipmentSlot.FEET;
                case 40 -> EquipmentSlot.OFFHAND;
                default -> null;
            };
        }
    }
}
