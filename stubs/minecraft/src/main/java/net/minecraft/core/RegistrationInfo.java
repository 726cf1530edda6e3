/*
 * Stand-in for Minecraft's RegistrationInfo: what a registry records about where an entry came
 * from; the stand-in records nothing, and every entry is built in.
 */
package net.minecraft.core;

public final class RegistrationInfo {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo();

    private RegistrationInfo() {
    }
}
