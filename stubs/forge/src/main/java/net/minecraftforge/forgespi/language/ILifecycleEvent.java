/*
 * Stand-in for the Forge SPI's ILifecycleEvent: a loading event the host offers language
 * providers. No event has members here.
 */
package net.minecraftforge.forgespi.language;

public interface ILifecycleEvent<R extends ILifecycleEvent<?>> {
}
