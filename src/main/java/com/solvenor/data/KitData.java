/*
 * Immutable named kit holding item stacks and a cooldown in seconds. The constructor keeps copies
 * of the non-empty stacks only, and items() hands out fresh copies on each call, so neither the
 * caller's list nor the returned list can change the kit. save writes the name, cooldown, slot
 * count and items to NBT, and load rebuilds a kit from that layout, returning null when the tag
 * lacks a usable name.
 */
package com.solvenor.data;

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

    /**
     * A null item list gives an empty kit, and null or empty stacks are dropped. A negative
     * cooldown is clamped to zero, so -5 becomes 0.
     */
    public KitData(final String name, final List<ItemStack> items, final long cooldownSeconds) {
        this.name = Objects.requireNonNull(name, "name");
        final List<ItemStack> copies = new ArrayList<>();
        if (items != null) {
            for (final ItemStack stack : items) {
                if (stack == null || stack.isEmpty()) {
                    continue;
                }
                copies.add(stack.copy());
            }
        }
        this.items = Collections.unmodifiableList(copies);
        this.cooldownSeconds = Math.max(0L, cooldownSeconds);
    }

    public String name() {
        return name;
    }

    public long cooldownSeconds() {
        return cooldownSeconds;
    }

    /**
     * Each call builds a new mutable list of copies, so giving the items out never uses up or
     * alters the kit's own stacks.
     */
    public List<ItemStack> items() {
        final List<ItemStack> copies = new ArrayList<>(items.size());
        for (final ItemStack stack : items) {
            copies.add(stack.copy());
        }
        return copies;
    }

    public CompoundTag save(final HolderLookup.Provider registries) {
        final CompoundTag tag = new CompoundTag();
        tag.putString("Name", name);
        tag.putLong("Cooldown", cooldownSeconds);

        // Because empty stacks were dropped in the constructor, slots 0 to size - 1 are all
        // filled; Size lets load size its slot list to match.
        final int size = items.size();
        tag.putInt("Size", size);

        final NonNullList<ItemStack> list = NonNullList.withSize(size, ItemStack.EMPTY);
        for (int slot = 0; slot < size; slot++) {
            list.set(slot, items.get(slot));
        }

        final TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        // Each stack is written with its slot index, and the true flag writes the list even for a
        // kit with no items.
        ContainerHelper.saveAllItems(output, list, true);
        tag.put("Items", output.buildResult());
        return tag;
    }

    /**
     * Missing data is reported by returning null rather than by throwing: a null tag or an absent
     * or blank name both yield null.
     */
    public static KitData load(final CompoundTag tag, final HolderLookup.Provider registries) {
        if (tag == null) {
            return null;
        }
        final String name = tag.getString("Name").orElse(null);
        if (name == null || name.isBlank()) {
            return null;
        }
        final long cooldown = tag.getLong("Cooldown").orElse(0L);
        // A negative or missing Size becomes 0, and the list length bounds how many slots can be
        // read back from "Items".
        final int size = Math.max(0, tag.getInt("Size").orElse(0));
        final NonNullList<ItemStack> list = NonNullList.withSize(size, ItemStack.EMPTY);
        tag.getCompound("Items").ifPresent(compound -> {
            final ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, registries, compound);
            ContainerHelper.loadAllItems(input, list);
        });
        final List<ItemStack> items = new ArrayList<>(list.size());
        // Empty slots are skipped; the constructor then copies the remaining stacks and clamps the
        // cooldown again.
        for (final ItemStack stack : list) {
            if (stack.isEmpty()) {
                continue;
            }
            items.add(stack);
        }
        return new KitData(name, items, cooldown);
    }
}
