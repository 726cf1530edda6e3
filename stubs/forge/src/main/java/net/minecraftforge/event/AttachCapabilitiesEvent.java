/*
 * Stand-in for Forge's AttachCapabilitiesEvent: posted once for a new game object that carries
 * capabilities, so listeners can attach capability providers under ids of their own and
 * listeners to run when the object's capabilities are invalidated. BlockEntities and ItemStacks
 * are the events of block entities and item stacks, each with its bus.
 */
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class AttachCapabilitiesEvent<T> {

    private final T object;
    private final Map<Identifier, ICapabilityProvider> capabilities = new LinkedHashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();

    protected AttachCapabilitiesEvent(T object) {
        this.object = object;
    }

    /** The object the capabilities are for. */
    public T getObject() {
        return object;
    }

    /** Attaches a provider under an id; an id can be attached once. */
    public void addCapability(Identifier key, ICapabilityProvider provider) {
        if (capabilities.putIfAbsent(key, provider) != null) {
            throw new IllegalStateException("Duplicate capability key " + key + " on " + object);
        }
    }

    /** Runs when the object's capabilities are invalidated. */
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    /** For the object: the attached providers by id, in the order they were attached. */
    public Map<Identifier, ICapabilityProvider> getCapabilities() {
        return Collections.unmodifiableMap(capabilities);
    }

    /** For the object: the invalidation listeners, in the order they were added. */
    public List<Runnable> getListeners() {
        return Collections.unmodifiableList(listeners);
    }

    public static final class BlockEntities extends AttachCapabilitiesEvent<BlockEntity> {

        public static final EventBus<BlockEntities> BUS = EventBus.create(BlockEntities.class);

        public BlockEntities(BlockEntity blockEntity) {
            super(blockEntity);
        }
    }

    public static final class ItemStacks extends AttachCapabilitiesEvent<ItemStack> {

        public static final EventBus<ItemStacks> BUS = EventBus.create(ItemStacks.class);

        public ItemStacks(ItemStack stack) {
            super(stack);
        }
    }
}
