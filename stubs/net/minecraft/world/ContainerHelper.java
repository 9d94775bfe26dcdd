// Stand-in for Minecraft's net.minecraft.world.ContainerHelper (not the real class): writes item slots into a tag
// ("Items" -> slot number -> {id, count, damage}) and reads them back.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;

public final class ContainerHelper {
    private ContainerHelper() {
    }

    // Empty slots are left out; with alwaysPutTag false nothing is written when every slot is empty.
    public static void saveAllItems(TagValueOutput output, NonNullList<ItemStack> items, boolean alwaysPutTag) {
        CompoundTag slots = new CompoundTag();
        boolean any = false;
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.isEmpty()) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())));
            entry.putInt("count", stack.getCount());
            if (stack.getDamageValue() > 0) {
                entry.putInt("damage", stack.getDamageValue());
            }
            slots.put(Integer.toString(slot), entry);
            any = true;
        }
        if (any || alwaysPutTag) {
            output.buildResult().put("Items", slots);
        }
    }

    // Sets each slot the input names (an unknown item id gives an empty stack); other slots are left as they are.
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        CompoundTag slots = input.tag().getCompound("Items").orElseGet(CompoundTag::new);
        for (int slot = 0; slot < items.size(); slot++) {
            int index = slot;
            slots.getCompound(Integer.toString(slot)).ifPresent(entry -> items.set(index, parse(entry)));
        }
    }

    private static ItemStack parse(CompoundTag entry) {
        Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(entry.getString("id").orElse("")))
                .orElse(null);
        int count = entry.getInt("count").orElse(0);
        if (item == null || count <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(item, count);
        stack.setDamageValue(entry.getInt("damage").orElse(0));
        return stack;
    }
}
