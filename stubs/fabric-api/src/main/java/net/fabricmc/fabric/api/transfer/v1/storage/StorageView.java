/*
 * Stand-in for the Fabric API's StorageView: one place in a storage where a resource sits (a slot,
 * a tank), with its amount and capacity; what it holds can be extracted from it.
 */
package net.fabricmc.fabric.api.transfer.v1.storage;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public interface StorageView<T> {

    /** Takes up to {@code maxAmount} of the resource from this view; answers how much was taken. */
    long extract(T resource, long maxAmount, TransactionContext transaction);

    boolean isResourceBlank();

    /** What the view holds; the blank variant when it holds nothing. */
    T getResource();

    long getAmount();

    long getCapacity();
}
