// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu (not the real class): the own inventory.
package net.minecraft.world.inventory;

/**
 * No slots or crafting grid here, unlike Minecraft's.
 */
public class InventoryMenu extends AbstractContainerMenu {
}
