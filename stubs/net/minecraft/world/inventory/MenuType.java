// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType (not the real class): chest screen types.
package net.minecraft.world.inventory;

/**
 * Only three of Minecraft's menu types exist here.
 */
public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>();
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>();
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>();

    private MenuType() {
    }
}
