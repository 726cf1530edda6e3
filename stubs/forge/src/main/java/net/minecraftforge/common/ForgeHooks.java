/*
 * Stand-in for Forge's ForgeHooks: the calls Forge's patches make into Forge from the game's code.
 * Here the two the mod's mixins wrap: the fluid types of the game's own fluids, and the hook each
 * loot table read from the data packs passes through, which names the table and posts
 * LootTableLoadEvent.
 */
package net.minecraftforge.common;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.fluids.FluidType;

public final class ForgeHooks {

    private static final FluidType EMPTY_TYPE = new FluidType(FluidType.Properties.create()) {
    };
    private static final FluidType WATER_TYPE = new FluidType(FluidType.Properties.create()) {
    };
    private static final FluidType LAVA_TYPE = new FluidType(FluidType.Properties.create()) {
    };

    private ForgeHooks() {
    }

    /**
     * The type of one of the game's own fluids, for Fluid.getFluidType; any other fluid must
     * override getFluidType.
     */
    public static FluidType getVanillaFluidType(Fluid fluid) {
        if (fluid == Fluids.EMPTY) {
            return EMPTY_TYPE;
        }
        if (fluid == Fluids.WATER || fluid == Fluids.FLOWING_WATER) {
            return WATER_TYPE;
        }
        if (fluid == Fluids.LAVA || fluid == Fluids.FLOWING_LAVA) {
            return LAVA_TYPE;
        }
        throw new IllegalStateException("Fluid " + fluid + " is not the game's own, so it must override getFluidType");
    }

    /** A loot table just read: it is named, and the table the event's listeners leave is kept. */
    public static LootTable onJsonDataParsed(Identifier name, LootTable table) {
        table.setLootTableId(name);
        LootTableLoadEvent event = new LootTableLoadEvent(name, table);
        LootTableLoadEvent.BUS.post(event);
        return event.getTable();
    }
}
