// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu (not the real class): an open screen.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractContainerMenu {
    // The game sends changed slots to the viewing client; there is no client here and the slots are read directly.
    public void broadcastChanges() {
    }

    /** Called when the player closes the menu. */
    public void removed(Player player) {
    }
}
