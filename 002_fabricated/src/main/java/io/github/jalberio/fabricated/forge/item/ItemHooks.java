/*
 * Answers Forge item queries (equipment slot, enchanting-table acceptance, creator namespace) from
 * Fabric's item API. ENABLED is read once from the loader. equipmentSlot and creatorNamespace
 * check it and return null when the module is absent, which tells callers to use Forge's default.
 * canApplyAtEnchantingTable does not check it, so callers must. All casts to the Fabric item types
 * live in the nested Upstream class.
 */
package io.github.jalberio.fabricated.forge.item;

import net.fabricmc.fabric.api.item.v1.EnchantingContext;
import net.fabricmc.fabric.api.item.v1.EquipmentSlotProvider;
import net.fabricmc.fabric.api.item.v1.FabricItem;
import net.fabricmc.fabric.api.item.v1.FabricItemStack;
import net.fabricmc.fabric.impl.item.ItemExtensions;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import org.jspecify.annotations.Nullable;

/**
 * Item-behavior hooks: equipment slot, enchantability, and creator id. When
 * upstream's item API is absent, a {@code null} result tells the caller to
 * fall back to Forge's default.
 */
public final class ItemHooks {

    public static final boolean ENABLED = FabricLoader.getInstance().isModLoaded("fabric-item-api-v1");

    private ItemHooks() {
    }

    /**
     * The item's equipment slot. {@code null} covers both "no provider" and
     * "provider returned no slot".
     */
    public static @Nullable EquipmentSlot equipmentSlot(Item item, ItemStack stack) {
        return ENABLED ? Upstream.equipmentSlot(item, stack) : null;
    }

    /**
     * Whether the stack accepts the enchantment at the enchanting table, per
     * upstream's {@code FabricItemStack#canBeEnchantedWith}. Callers check
     * {@link #ENABLED} first.
     */
    public static boolean canApplyAtEnchantingTable(ItemStack stack, Holder<Enchantment> enchantment) {
        return Upstream.canApplyAtEnchantingTable(stack, enchantment);
    }

    /**
     * The mod whose item this is, per fabric-item-api-v1's {@code FabricItem}.
     * {@code null} covers both "no module" and "the item did not override
     * {@code getCreatorNamespace}", so Forge's own lookup still runs.
     */
    public static @Nullable String creatorNamespace(Item item, ItemStack stack) {
        return ENABLED ? Upstream.creatorNamespace(item, stack) : null;
    }

    private static final class Upstream {

        /**
         * The result is cached per item class, so the reflective lookup runs once per class.
         * getMethod returns the most specific public method. If its declaring class is FabricItem,
         * the class only inherits the interface default and gives false. A subclass that declares
         * getCreatorNamespace(ItemStack) gives true.
         */
        private static final ClassValue<Boolean> OVERRIDES_CREATOR_NAMESPACE = new ClassValue<>() {
            @Override
            protected Boolean computeValue(Class<?> type) {
                try {
                    // Both a missing method and a class that fails to link count as not
                    // overriding, so creatorNamespace returns null and Forge's lookup runs.
                    return type.getMethod("getCreatorNamespace", ItemStack.class).getDeclaringClass()
                            != FabricItem.class;
                } catch (NoSuchMethodException | LinkageError e) {
                    // A resolution failure skips the dispatch.
                    return false;
                }
            }
        };

        static @Nullable EquipmentSlot equipmentSlot(Item item, ItemStack stack) {
            // The cast assumes every Item implements ItemExtensions at runtime. An item with no
            // provider yields null, just as a provider that returns no slot does.
            EquipmentSlotProvider provider = ((ItemExtensions) item).fabric_getEquipmentSlotProvider();
            return provider == null ? null : ItemCompat.equipmentSlot(provider, stack);
        }

        static boolean canApplyAtEnchantingTable(ItemStack stack, Holder<Enchantment> enchantment) {
            // Always asks with the PRIMARY context, since the Forge hook this serves is
            // enchanting-table acceptance.
            return ((FabricItemStack) stack).canBeEnchantedWith(enchantment, EnchantingContext.PRIMARY);
        }

        /**
         * Checking the class first avoids calling the interface default, whose result would
         * otherwise replace Forge's own lookup.
         */
        static @Nullable String creatorNamespace(Item item, ItemStack stack) {
            // Only an item class that overrides the interface default is asked.
            return OVERRIDES_CREATOR_NAMESPACE.get(item.getClass())
                    ? ((FabricItem) item).getCreatorNamespace(stack)
                    : null;
        }
    }
}
