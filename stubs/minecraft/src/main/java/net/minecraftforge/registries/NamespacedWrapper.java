/*
 * Stand-in for Forge's NamespacedWrapper: the game registry Forge gives each registry it manages,
 * writing through to that ForgeRegistry (its delegate). A write goes to the delegate first, which
 * refuses it while locked, then to the game registry. An entry registered straight into the
 * delegate is shown here too (show). Freezing locks the wrapper and its delegate; unfreezing opens
 * both again.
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
        delegate.wrapper = this;
    }

    @Override
    public Holder.Reference<T> register(ResourceKey<T> key, T value, RegistrationInfo info) {
        delegate.add(-1, key.identifier(), value, false);
        return super.register(key, value, info);
    }

    /** For the delegate: puts in an entry registered straight into it. */
    void show(ResourceKey<T> key, T value) {
        super.register(key, value, RegistrationInfo.BUILT_IN);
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
