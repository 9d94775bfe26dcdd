/*
 * Keeps a player's ender chest contents in one 54-slot store and exposes its first 27 slots as a
 * separate view. Both views share the same slots, so an item placed through one is seen in the
 * other. Slot changes, the large-chest flag and the stored name all report to a single change
 * listener. load fills the store from NBT, preferring the "Items" key, then "Large", then "Small",
 * and assigns the flag and name directly without calling the listener. save writes all three keys
 * so any of them can be read back.
 */
package com.solvenor.data;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;

public final class EnderChestData {
    /**
     * The small view covers slots 0 to 26 of the backing store; slots 27 to 53 are reachable only
     * through the large container.
     */
    public static final int SMALL_SIZE = 27;
    public static final int LARGE_SIZE = 54;

    /**
     * The single owner of all item stacks; the small view holds no items of its own.
     */
    private final TrackingContainer container;
    private final Container smallView;

    /**
     * Defaults to a no-op so notifyChanged can run it without a null check.
     */
    private Runnable changeListener = () -> {};
    private boolean hasLargeEnderChest;
    private String lastKnownUsername;

    public EnderChestData() {
        this.container = new TrackingContainer(LARGE_SIZE);
        this.smallView = new SlotRangeContainer(this.container, 0, SMALL_SIZE);
    }

    public Container getSmallContainer() {
        return smallView;
    }

    public SimpleContainer getLargeContainer() {
        return container;
    }

    public boolean hasLargeEnderChest() {
        return hasLargeEnderChest;
    }

    /**
     * Notifies only when the value actually changes, so setting the current value again fires
     * nothing.
     */
    public void setHasLargeEnderChest(final boolean hasLargeEnderChest) {
        if (this.hasLargeEnderChest != hasLargeEnderChest) {
            this.hasLargeEnderChest = hasLargeEnderChest;
            notifyChanged();
        }
    }

    public String getLastKnownUsername() {
        return lastKnownUsername;
    }

    /**
     * A null name is ignored and never clears the stored one; an unchanged name does not notify.
     */
    public void updateLastKnownUsername(final String username) {
        if (username == null || Objects.equals(lastKnownUsername, username)) {
            return;
        }
        lastKnownUsername = username;
        notifyChanged();
    }

    /**
     * A null listener becomes a no-op; the same listener is handed to the backing container, so
     * flag, name and slot changes all report to one place, and a later call replaces it for all of
     * them.
     */
    public void setChangeListener(final Runnable listener) {
        this.changeListener = listener != null ? listener : () -> {};
        this.container.setListener(this.changeListener);
    }

    /**
     * Fields are assigned directly instead of through the setters, so reading saved data does not
     * go through the setters' notification.
     */
    public void load(final CompoundTag tag, final HolderLookup.Provider registries) {
        hasLargeEnderChest = tag.getBooleanOr("HasLarge", false);
        lastKnownUsername = tag.getString("LastKnownName").orElse(null);

        // Clearing first means slots absent from the tag end up empty rather than keeping old
        // items; a tag holding only "Small" leaves slots 27 to 53 empty.
        container.clearContent();

        // The first key found wins and the others are ignored; "Small" fills only slots 0 to 26,
        // while the two other keys fill all 54.
        tag.getCompound("Items").ifPresentOrElse(
            items -> readContainerRange(items, container, registries, 0, LARGE_SIZE),
            () -> tag.getCompound("Large").ifPresentOrElse(
                items -> readContainerRange(items, container, registries, 0, LARGE_SIZE),
                () -> tag.getCompound("Small").ifPresent(
                    items -> readContainerRange(items, container, registries, 0, SMALL_SIZE)
                )
            )
        );
    }

    /**
     * The stored name is written only when non-blank, so a blank name reads back as absent.
     */
    public CompoundTag save(final HolderLookup.Provider registries) {
        final CompoundTag tag = new CompoundTag();
        tag.putBoolean("HasLarge", hasLargeEnderChest);
        if (lastKnownUsername != null && !lastKnownUsername.isBlank()) {
            tag.putString("LastKnownName", lastKnownUsername);
        }

        // All 54 slots are written under "Items", the key load prefers.
        final CompoundTag items = writeContainerRange(container, registries, 0, LARGE_SIZE);
        tag.put("Items", items);

        // Maintain the legacy keys for backwards compatibility with older builds.
        tag.put("Large", items.copy());
        // "Small" holds only slots 0 to 26, so an item in slot 27 or above is present under
        // "Items" and "Large" but not here.
        tag.put("Small", writeContainerRange(container, registries, 0, SMALL_SIZE));
        return tag;
    }

    private void notifyChanged() {
        changeListener.run();
    }

    /**
     * Decodes the tag into a fresh list of exactly size slots, then copies it into the container
     * starting at start; every slot in the range is overwritten, empty ones with ItemStack.EMPTY.
     */
    private static void readContainerRange(final CompoundTag tag,
                                           final SimpleContainer container,
                                           final HolderLookup.Provider registries,
                                           final int start,
                                           final int size) {
        final NonNullList<ItemStack> items = NonNullList.withSize(size, ItemStack.EMPTY);
        final ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, registries, tag);
        ContainerHelper.loadAllItems(input, items);
        for (int slot = 0; slot < size; slot++) {
            container.setItem(start + slot, items.get(slot));
        }
    }

    /**
     * Gathers size slots from start into a list and encodes them; the true flag writes the item
     * list even when every slot is empty.
     */
    private static CompoundTag writeContainerRange(final SimpleContainer container,
                                                   final HolderLookup.Provider registries,
                                                   final int start,
                                                   final int size) {
        final NonNullList<ItemStack> items = NonNullList.withSize(size, ItemStack.EMPTY);
        for (int slot = 0; slot < size; slot++) {
            items.set(slot, container.getItem(start + slot));
        }
        final TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        ContainerHelper.saveAllItems(output, items, true);
        return output.buildResult();
    }

    /**
     * Backing store whose setChanged also runs the listener, so every setChanged call, whether
     * from the store itself or from the small view, reaches the listener.
     */
    private static final class TrackingContainer extends SimpleContainer {
        private Runnable listener = () -> {};

        private TrackingContainer(final int size) {
            super(size);
        }

        /**
         * Null is replaced with a no-op, so setChanged can always run the listener.
         */
        private void setListener(final Runnable listener) {
            this.listener = listener != null ? listener : () -> {};
        }

        @Override
        public void setChanged() {
            super.setChanged();
            listener.run();
        }
    }

    /**
     * Fixed window onto the backing store: view slot i maps to backing slot offset + i, and change
     * notification always goes through the backing store.
     */
    private static final class SlotRangeContainer implements Container {
        private final TrackingContainer backing;
        private final int offset;
        private final int size;

        private SlotRangeContainer(final TrackingContainer backing, final int offset, final int size) {
            this.backing = backing;
            this.offset = offset;
            this.size = size;
        }

        @Override
        public int getContainerSize() {
            return size;
        }

        /**
         * Checks only the window's own slots, so the view can be empty while slots 27 to 53 of the
         * backing store hold items.
         */
        @Override
        public boolean isEmpty() {
            for (int slot = 0; slot < size; slot++) {
                if (!backing.getItem(offset + slot).isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ItemStack getItem(final int slot) {
            return backing.getItem(offset + slot);
        }

        @Override
        public ItemStack removeItem(final int slot, final int amount) {
            // After removing, setChanged is called so the backing store's listener fires for the
            // change.
            final ItemStack result = backing.removeItem(offset + slot, amount);
            setChanged();
            return result;
        }

        @Override
        public ItemStack removeItemNoUpdate(final int slot) {
            // Unlike the backing method, this variant still calls setChanged afterwards, so the
            // listener fires for this removal as well.
            final ItemStack result = backing.removeItemNoUpdate(offset + slot);
            setChanged();
            return result;
        }

        @Override
        public void setItem(final int slot, final ItemStack stack) {
            // No extra setChanged here; any notification is left to the backing container.
            backing.setItem(offset + slot, stack);
        }

        @Override
        public void setChanged() {
            backing.setChanged();
        }

        @Override
        public boolean stillValid(final Player player) {
            return backing.stillValid(player);
        }

        @Override
        public boolean canPlaceItem(final int slot, final ItemStack stack) {
            return backing.canPlaceItem(offset + slot, stack);
        }

        @Override
        public int getMaxStackSize() {
            return backing.getMaxStackSize();
        }

        /**
         * Empties only this window's slots, leaving the rest of the backing store untouched; no
         * setChanged is called here.
         */
        @Override
        public void clearContent() {
            for (int slot = 0; slot < size; slot++) {
                backing.setItem(offset + slot, ItemStack.EMPTY);
            }
        }
    }
}
