/*
 * Stand-in for Forge's RegisterKeyMappingsEvent: posted while the client sets up its key
 * mappings, so mods add theirs to the options. The mappings registered are kept in order.
 */
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterKeyMappingsEvent {

    public static final EventBus<RegisterKeyMappingsEvent> BUS = EventBus.create(RegisterKeyMappingsEvent.class);

    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }

    /** For the client: the mappings registered, in order. */
    public List<KeyMapping> getKeyMappings() {
        return Collections.unmodifiableList(mappings);
    }
}
