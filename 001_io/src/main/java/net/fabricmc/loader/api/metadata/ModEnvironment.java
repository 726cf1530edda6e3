/*
 * The side a mod, or one of its mixin configs, is meant for. UNIVERSAL matches both sides.
 */
package net.fabricmc.loader.api.metadata;

import net.fabricmc.api.EnvType;

public enum ModEnvironment {
	CLIENT,
	SERVER,
	UNIVERSAL;

	public boolean matches(EnvType type) {
		switch (this) {
		case CLIENT:
			return type == EnvType.CLIENT;
		case SERVER:
			return type == EnvType.SERVER;
		default:
			return true;
		}
	}
}
