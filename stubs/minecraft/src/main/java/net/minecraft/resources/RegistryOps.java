/*
 * Stand-in for Minecraft's RegistryOps: only its nested RegistryInfoLookup is named (as a type and
 * a class literal for reflection), so both are empty here.
 */
package net.minecraft.resources;

public final class RegistryOps {
    private RegistryOps() {
    }

    public interface RegistryInfoLookup {
    }
}
