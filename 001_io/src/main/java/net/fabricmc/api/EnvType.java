/*
 * Names the side a game runs as. The constant names are the ones Environment annotations carry, so
 * strippers compare them by name.
 */
package net.fabricmc.api;

public enum EnvType {
	CLIENT,
	SERVER
}
