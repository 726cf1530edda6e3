/*
 * Stand-in for Forge's Capability: the key of one kind of handler (items, fluids, ...) that
 * providers answer for; compared by identity. It lives in the Minecraft stand-in because Forge's
 * patched ItemStack and BlockEntity name it.
 */
package net.minecraftforge.common.capabilities;

public final class Capability<T> {
    private final String name;

    public Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
