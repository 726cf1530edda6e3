/*
 * Stand-in for Forge's LootTableLoadEvent: posted for each loot table read from the data packs,
 * before the game keeps it. A listener can replace the table; the table the event holds after the
 * last listener is the one kept.
 */
package net.minecraftforge.event;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class LootTableLoadEvent {

    public static final EventBus<LootTableLoadEvent> BUS = EventBus.create(LootTableLoadEvent.class);

    private final Identifier name;
    private LootTable table;

    public LootTableLoadEvent(Identifier name, LootTable table) {
        this.name = name;
        this.table = table;
    }

    public Identifier getName() {
        return name;
    }

    public LootTable getTable() {
        return table;
    }

    public void setTable(LootTable table) {
        this.table = table;
    }
}
