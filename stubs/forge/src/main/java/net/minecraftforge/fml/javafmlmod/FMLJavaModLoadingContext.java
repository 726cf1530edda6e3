/*
 * Stand-in for Forge's FMLJavaModLoadingContext: what a javafml mod's entry class is constructed
 * with, its container and its mod bus group, where the mod-specific events (such as RegisterEvent)
 * are posted for it.
 */
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModContainer;

public final class FMLJavaModLoadingContext {

    private final ModContainer container;
    private final BusGroup modBusGroup;

    /** For the host: the context of one mod, with a bus group of its own. */
    public FMLJavaModLoadingContext(ModContainer container) {
        this.container = container;
        this.modBusGroup = new BusGroup(container.getModId());
    }

    public ModContainer getContainer() {
        return container;
    }

    public BusGroup getModBusGroup() {
        return modBusGroup;
    }
}
