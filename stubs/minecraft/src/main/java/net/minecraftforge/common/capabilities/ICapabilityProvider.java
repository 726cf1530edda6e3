/*
 * Stand-in for Forge's ICapabilityProvider: answers a capability, for a side or for none. It lives
 * in the Minecraft stand-in because Forge's patched ItemStack and BlockEntity are providers.
 */
package net.minecraftforge.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

public interface ICapabilityProvider {
    /** The handler for the capability on that side (null for no side), or an empty LazyOptional. */
    <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side);

    default <T> LazyOptional<T> getCapability(Capability<T> cap) {
        return getCapability(cap, null);
    }
}
