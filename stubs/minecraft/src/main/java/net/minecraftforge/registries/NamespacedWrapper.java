/*
 * Stand-in for Forge's NamespacedWrapper: the game registry Forge gives each registry it manages,
 * writing through to that ForgeRegistry (its delegate). A write goes to the delegate first, which
 * refuses it while locked, then to the game registry. Freezing locks the wrapper and its delegate;
 * unfreezing opens both again.
 */
package net.minecraftforge.registries;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public class NamespacedWrapper<T> extends MappedRegistry<T> {
    boolean locked;
    private final ForgeRegistry<T> delegate;

    public NamespacedWrapper(ForgeRegistry<T> delegate) {
        super(delegate.getRegistryKey());
        this.delegate = delegate;
    }

    @Override
    public Holder.Reference<T> register(ResourceKey<T> key, T value, RegistrationInfo info) {
        delegate.register(key.identifier(), value);
        return super.register(key, value, info);
    }

    @Override
    public Registry<T> freeze() {
        locked = true;
        delegate.freeze();
        return this;
    }

    @Override
    public void unfreeze() {
        locked = false;
        delegate.unfreeze();
    }
}
