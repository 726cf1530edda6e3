/*
 * Lazily attaches one handler kind to an item stack as a Forge capability. On the first ask for
 * the matching capability the handler is built from the stack. Until the kind's found predicate
 * accepts it, each ask re-tests that same handler and answers empty. Once it passes, the handler
 * is wrapped in a LazyOptional that is reused for every later ask.
 */
package io.github.jalberio.fabricated.forge.transfer;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.Nullable;

/**
 * Serves one capability for an item stack. The handler is built on first ask; the capability is
 * cached once the handler passes the kind's check, and is checked again on every ask until then.
 */
final class FabricItemProvider<H> implements ICapabilityProvider {
	/**
	 * The capability served, how to build its handler from the stack, and whether a built handler is
	 * to be exposed.
	 */
	record Kind<H>(Capability<? super H> capability, Function<ItemStack, H> handler, Predicate<H> found) {}

	private final Kind<H> kind;
	private final ItemStack stack;
	private @Nullable H handler;
	/**
	 * This optional is empty until the handler first passes the check. Being present is what marks
	 * the capability as cached.
	 */
	private LazyOptional<H> capability = LazyOptional.empty();

	FabricItemProvider(Kind<H> kind, ItemStack stack) {
		this.kind = kind;
		this.stack = stack;
	}

	@Override
	public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
		// Capabilities are matched by identity, so only the exact capability object of the kind is
		// served.
		if (capability != kind.capability()) return LazyOptional.empty();
		if (!this.capability.isPresent()) {
			// The handler is built only once; if it fails the check, later asks test the same
			// instance again instead of rebuilding it from the stack.
			if (handler == null) handler = kind.handler().apply(stack);
			if (!kind.found().test(handler)) return LazyOptional.empty();
			// The local copy lets the lambda capture the non-null handler rather than the mutable
			// field.
			H found = handler;
			this.capability = LazyOptional.of(() -> found);
		}
		return this.capability.cast();
	}
}
