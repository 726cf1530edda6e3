/*
 * Stand-in for Forge's CapabilityProvider: the base of Forge's patched ItemStack and BlockEntity.
 * It holds the providers attached to the object (what AttachCapabilitiesEvent listeners add, by
 * key) and answers a capability with the first of them that has it.
 */
package net.minecraftforge.common.capabilities;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraftforge.common.util.LazyOptional;

public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    private final Map<Identifier, ICapabilityProvider> capabilities = new LinkedHashMap<>();

    protected CapabilityProvider() {
    }

    /** Attaches a provider under a key; a second provider under the same key replaces the first. */
    public void attachCapability(Identifier key, ICapabilityProvider provider) {
        capabilities.put(key, provider);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        for (ICapabilityProvider provider : capabilities.values()) {
            LazyOptional<T> found = provider.getCapability(cap, side);
            if (found.isPresent()) {
                return found;
            }
        }
        return LazyOptional.empty();
    }
}
