// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory (not the real class): 36 slots, armour, offhand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Slots 0-35 are {@link #items} (0-8 the hotbar), 36-39 {@link #armor} (feet, legs, chest, head), 40 the offhand. */
public class Inventory implements Container {
    public static final int MAIN_SIZE = 36;

    public final NonNullList<ItemStack> items = NonNullList.withSize(MAIN_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public final Player player;
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    @Override
    public int getContainerSize() {
        return MAIN_SIZE + 4 + 1;
    }

    private NonNullList<ItemStack> listFor(int slot) {
        if (slot < MAIN_SIZE) {
            return items;
        }
        return slot < MAIN_SIZE + 4 ? armor : offhand;
    }

    private int indexIn(int slot) {
        if (slot < MAIN_SIZE) {
            return slot;
        }
        return slot < MAIN_SIZE + 4 ? slot - MAIN_SIZE : 0;
    }

    private boolean inRange(int slot) {
        return slot >= 0 && slot < getContainerSize();
    }

    @Override
    public boolean isEmpty() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (!getItem(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return inRange(slot) ? listFor(slot).get(indexIn(slot)) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (inRange(slot)) {
            listFor(slot).set(indexIn(slot), stack);
        }
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        int taken = Math.min(amount, stack.getCount());
        ItemStack result = stack.copyWithCount(taken);
        stack.shrink(taken);
        if (stack.isEmpty()) {
            setItem(slot, ItemStack.EMPTY);
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    // Nothing caches inventory contents here, so there is nothing to refresh.
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        // Ignores the given player and checks only that the owner is alive, unlike the game, which
        // also requires the given player to be within reach of the owner.
        return this.player.isAlive();
    }

    @Override
    public void clearContent() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            setItem(slot, ItemStack.EMPTY);
        }
    }

    /**
     * Puts the stack into the main slots, first onto stacks of the same item, then into empty slots. The stack
     * shrinks by what was placed; returns whether anything was placed.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        int before = stack.getCount();
        // Merges in plain slot order from 0, unlike the game, which tries the selected slot and
        // the offhand before the other main slots.
        for (int slot = 0; slot < MAIN_SIZE && !stack.isEmpty(); slot++) {
            ItemStack existing = items.get(slot);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) {
                int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                if (moved > 0) {
                    existing.setCount(existing.getCount() + moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int slot = 0; slot < MAIN_SIZE && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(slot, stack.copyWithCount(moved));
                stack.shrink(moved);
            }
        }
        return stack.getCount() < before;
    }

    /** Adds the stack; whatever does not fit is dropped by the player. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) {
            player.drop(stack, false);
        }
    }
}
