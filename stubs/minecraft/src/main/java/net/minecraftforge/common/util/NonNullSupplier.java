/*
 * Stand-in for Forge's NonNullSupplier: supplies the value of a LazyOptional, never null. It lives
 * in the Minecraft stand-in beside LazyOptional.
 */
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullSupplier<T> {
    T get();
}
