/*
 * Stand-in for fmlcore's IConfigEvent: an event about one of a mod's config files, handed to the
 * mod's container.
 */
package net.minecraftforge.fml.config;

public interface IConfigEvent {

    /** The config file the event is about. */
    ModConfig getConfig();
}
