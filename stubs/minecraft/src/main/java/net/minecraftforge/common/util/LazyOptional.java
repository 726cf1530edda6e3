/*
 * Stand-in for Forge's LazyOptional: a capability's handler, made on first use and shared after;
 * once invalidated it reads as empty. It lives in the Minecraft stand-in because Forge's patched
 * ItemStack and BlockEntity return it.
 */
package net.minecraftforge.common.util;

import java.util.Objects;

public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final NonNullSupplier<T> supplier;
    private T resolved;
    private boolean valid = true;

    private LazyOptional(NonNullSupplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(NonNullSupplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    public static <T> LazyOptional<T> empty() {
        return EMPTY.cast();
    }

    /** This same optional, typed as holding X. */
    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    public boolean isPresent() {
        return valid && supplier != null;
    }

    public T orElse(T other) {
        T value = getValue();
        return value != null ? value : other;
    }

    /** Makes this optional empty from now on; those holding it see it gone. */
    public void invalidate() {
        if (this != EMPTY) {
            valid = false;
        }
    }

    private T getValue() {
        if (!isPresent()) {
            return null;
        }
        if (resolved == null) {
            resolved = Objects.requireNonNull(supplier.get(), "The supplier of a LazyOptional returned null");
        }
        return resolved;
    }
}
