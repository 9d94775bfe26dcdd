// Stand-in for Minecraft's net.minecraft.world.item.Item (not the real class): an item kind with its stack size and
// durability (0 = not damageable). The ids live in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

public final class Item {
    final int maxStackSize;
    final int maxDamage;

    public Item(int maxStackSize, int maxDamage) {
        this.maxStackSize = maxStackSize;
        this.maxDamage = maxDamage;
    }
}
