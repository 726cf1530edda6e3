/*
 * Backs a Fabric single-slot container context with an ItemStack that Forge item handlers expose.
 * Fabric's transfer base reads and writes the slot through getStack and setStack during
 * transactions, and calls onFinalCommit once an outer transaction commits. stack is the live
 * content and committed is the content as of the last final commit. Both start as the same
 * instance, and holdsContainer compares them to tell whether the container item is still in the
 * slot.
 */
package io.github.jalberio.fabricated.forge.transfer;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.fabricmc.fabric.api.transfer.v1.item.base.SingleStackStorage;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

/**
 * A single-slot storage over a container stack.
 * <p>
 * When a final commit leaves a different stack of the same item in the slot, that stack's
 * components and count are written back into the committed instance, so the committed stack
 * reference stays the live one.
 */
final class ContainerSlot extends SingleStackStorage {
	/**
	 * committed is only reassigned in onFinalCommit, so between commits it is the stack as it
	 * stood after the last one.
	 */
	private ItemStack stack, committed;

	ContainerSlot(ItemStack container) {
		stack = committed = container;
	}

	ItemStack stack() {
		return stack;
	}

	/**
	 * Whether the slot still holds the committed item at its committed count.
	 */
	boolean holdsContainer() {
		// Only item and count are compared, not components: a container whose contents changed but
		// which is still the same item at the same count still counts as held.
		return stack().getCount() == committed.getCount() && ItemStack.isSameItem(committed, stack);
	}

	@Override
	protected ItemStack getStack() {
		return stack;
	}

	@Override
	protected void setStack(ItemStack stack) {
		this.stack = stack;
	}

	@Override
	protected void onFinalCommit() {
		// The write-back is skipped when the instance is unchanged, when the committed stack was
		// empty, or when the item itself changed (for example, a full container turning into a
		// different empty item). In those cases the new stack simply becomes the committed one.
		if (stack != committed && !committed.isEmpty() && ItemStack.isSameItem(committed, stack)) {
			// Write the new stack's components and count into the committed instance and keep
			// that instance in the slot.
			committed.applyComponents(patchTo(committed, stack));
			committed.setCount(stack.getCount());
			stack = committed;
		}
		committed = stack;
	}

	/**
	 * A patch setting every component touched by either stack's patch to its value on {@code from},
	 * removing it where {@code from} has none.
	 */
	private static DataComponentPatch patchTo(ItemStack into, ItemStack from) {
		// The set is keyed by identity, so each component type is collected once even if both
		// patches touch it.
		Set<DataComponentType<?>> types = Collections.newSetFromMap(new IdentityHashMap<>());
		addTypes(into, types);
		addTypes(from, types);
		DataComponentPatch.Builder patch = DataComponentPatch.builder();
		// For example, if into's patch set a and b and from's patch set b and c, the result sets b
		// and c to from's values and removes a, because from has no a.
		for (DataComponentType<?> type : types) copy(patch, type, from);
		return patch.build();
	}

	private static void addTypes(ItemStack stack, Set<DataComponentType<?>> types) {
		DataComponentPatch.SplitResult split = stack.getComponentsPatch().split();
		types.addAll(split.added().keySet());
		types.addAll(split.removed());
	}

	private static <T> void copy(DataComponentPatch.Builder patch, DataComponentType<T> type, ItemStack from) {
		T value = from.get(type);
		// A null means from has no value for this type, so the patch removes it from the target
		// instead of leaving the old value.
		if (value == null) patch.remove(type);
		else patch.set(type, value);
	}
}
