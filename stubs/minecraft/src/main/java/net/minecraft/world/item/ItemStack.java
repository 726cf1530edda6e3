/*
 * Stand-in for Minecraft's ItemStack, in Forge's shape (a capability provider): an item, a count
 * and the component changes the stack makes. Items in the stand-in have no default components, so
 * a stack's components are exactly those its patch sets. Using the stack on a block is its item's
 * use.
 */
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public class ItemStack extends CapabilityProvider<ItemStack> {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    /** A stack of the same item and components with another count. */
    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem();
    }

    /** The stack's value of the component, or null when it has none. */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder patch = DataComponentPatch.builder();
        components.forEach((type, value) -> set(patch, type, value));
        return patch.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void set(DataComponentPatch.Builder patch, DataComponentType<T> type, Object value) {
        patch.set(type, (T) value);
    }

    /** Sets and removes the components the patch names. */
    public void applyComponents(DataComponentPatch patch) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
            if (entry.getValue().isPresent()) {
                components.put(entry.getKey(), entry.getValue().get());
            } else {
                components.remove(entry.getKey());
            }
        }
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
