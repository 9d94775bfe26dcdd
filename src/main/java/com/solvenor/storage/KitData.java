/*
 * Holds one immutable kit, made of a name, a list of item stacks and a cooldown in seconds, and
 * converts it to and from an NBT compound. The constructor and the accessor both copy stacks, so
 * no caller can change the kit's items through a shared reference. Saving writes the items as
 * slot-indexed container entries with a stored size. Loading rebuilds a list of that size, drops
 * the empty slots and goes back through the constructor.
 */
package com.solvenor.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;

public final class KitData {

    private final String name;
    private final List<ItemStack> items;
    private final long cooldownSeconds;

    public KitData(String name, List<ItemStack> items, long cooldownSeconds) {
        this.name = Objects.requireNonNull(name, "name");
        List<ItemStack> copies = new ArrayList<>();
        if (items != null) {
            for (ItemStack stack : items) {
                // Null and empty stacks are dropped here, so a stored kit never holds gaps and
                // items().size() counts only real stacks.
                if (stack == null || stack.isEmpty()) {
                    continue;
                }
                copies.add(stack.copy());
            }
        }
        this.items = Collections.unmodifiableList(copies);
        // A negative cooldown is clamped to zero, for example -5 becomes 0.
        this.cooldownSeconds = Math.max(0L, cooldownSeconds);
    }

    public String name() {
        return name;
    }

    public long cooldownSeconds() {
        return cooldownSeconds;
    }

    public List<ItemStack> items() {
        // Fresh copies each time, so a caller that hands the stacks to a player cannot change the
        // kit's templates.
        List<ItemStack> copies = new ArrayList<>(items.size());
        for (ItemStack stack : items) {
            copies.add(stack.copy());
        }
        return copies;
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", name);
        tag.putLong("Cooldown", cooldownSeconds);
        int size = items.size();
        tag.putInt("Size", size);
        // Size is written so that loading can rebuild a list with the same number of slots before
        // reading the slotted entries.
        NonNullList<ItemStack> list = NonNullList.withSize(size, ItemStack.EMPTY);
        for (int slot = 0; slot < size; slot++) {
            list.set(slot, items.get(slot));
        }
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        ContainerHelper.saveAllItems(output, list, true);
        tag.put("Items", output.buildResult());
        return tag;
    }

    public static KitData load(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag == null) {
            return null;
        }
        // A missing or blank name makes the whole kit unreadable, so it gives null rather than an
        // unnamed kit.
        String name = tag.getString("Name").orElse(null);
        if (name == null || name.isBlank()) {
            return null;
        }
        long cooldown = tag.getLong("Cooldown").orElse(0L);
        // A negative or missing size becomes 0; item entries whose slot index falls outside the
        // list are then not placed.
        int size = Math.max(0, tag.getInt("Size").orElse(0));
        NonNullList<ItemStack> list = NonNullList.withSize(size, ItemStack.EMPTY);
        tag.getCompound("Items").ifPresent(compound -> {
            ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, registries, compound);
            ContainerHelper.loadAllItems(input, list);
        });
        List<ItemStack> items = new ArrayList<>(list.size());
        // Empty slots are removed, so Size 3 with items only in slots 0 and 2 loads as a two-item
        // kit.
        for (ItemStack stack : list) {
            if (!stack.isEmpty()) {
                items.add(stack);
            }
        }
        return new KitData(name, items, cooldown);
    }
}
