// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext (not the real class): a mod's bus group.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModList;

public final class FMLJavaModLoadingContext {
    private final BusGroup modBusGroup;

    /** Made by the host for the mod it is about to construct; the mod id is reported as loaded from then on. */
    public FMLJavaModLoadingContext(String modId) {
        this.modBusGroup = new BusGroup();
        ModList.get().add(modId);
    }

    public BusGroup getModBusGroup() {
        return modBusGroup;
    }
}
