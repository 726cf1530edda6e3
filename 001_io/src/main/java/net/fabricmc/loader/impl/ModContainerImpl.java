/*
 * Abstract base for mod containers, adding only a protected constructor.
 */
package net.fabricmc.loader.impl;

import net.fabricmc.loader.api.ModContainer;

public abstract class ModContainerImpl implements ModContainer {
	protected ModContainerImpl() {
	}
}
