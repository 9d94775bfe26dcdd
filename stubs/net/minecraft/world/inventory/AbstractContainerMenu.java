// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu (not the real class): an open screen.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    // The game sends changed slots to the viewing client; there is no client here and the slots are read directly.
    public void broadcastChanges() {
    }

    /** Called when the player closes the menu. */
    public void removed(Player player) {
    }
}
