/*
 * Abstract base over Forge's AbstractModProvider that adds no members.
 */
package io.github.jalberio.fabricated.loader;

import net.minecraftforge.fml.loading.moddiscovery.AbstractModProvider;

public abstract class ForgeModProvider extends AbstractModProvider {
}
