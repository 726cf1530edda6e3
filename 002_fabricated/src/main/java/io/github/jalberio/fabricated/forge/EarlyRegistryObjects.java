/*
 * Static helpers over Forge registries: delegate looks up the holder a registry keeps for a value,
 * and itself wraps an already built value as a Supplier.
 */
package io.github.jalberio.fabricated.forge;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraftforge.registries.IForgeRegistry;

import org.jetbrains.annotations.Nullable;

/**
 * Registry object helpers: a value's delegate holder in a Forge registry, or a supplier of the
 * value itself.
 */
public final class EarlyRegistryObjects {
    private EarlyRegistryObjects() {}

    /** The value's delegate holder in the registry, or {@code null} when it has none. */
    @Nullable
    public static Holder.Reference<?> delegate(IForgeRegistry<?> registry, Object value) {
        // The unchecked cast lets any Object reach getDelegate; an empty Optional becomes null.
        return ((IForgeRegistry<Object>) registry).getDelegate(value).orElse(null);
    }

    /** A supplier of the value itself. */
    public static <T> Supplier<T> itself(T value) {
        // The supplier returns the same instance on every call.
        return () -> value;
    }
}
