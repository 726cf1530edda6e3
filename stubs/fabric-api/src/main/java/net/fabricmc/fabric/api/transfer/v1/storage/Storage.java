/*
 * Stand-in for the Fabric API's Storage: something holding resources (items, fluids) that can be
 * inserted and extracted within a transaction, and read through its views. What moves is undone
 * when the transaction aborts. nonEmptyViews leaves out the views that hold nothing.
 */
package net.fabricmc.fabric.api.transfer.v1.storage;

import java.util.Iterator;
import java.util.NoSuchElementException;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public interface Storage<T> extends Iterable<StorageView<T>> {

    /** The storage class with its type argument, for the API lookups. */
    @SuppressWarnings("unchecked")
    static <T> Class<Storage<T>> asClass() {
        return (Class<Storage<T>>) (Class<?>) Storage.class;
    }

    /** Whether the storage ever takes anything in; true unless it says otherwise. */
    default boolean supportsInsertion() {
        return true;
    }

    /** Puts in up to {@code maxAmount} of the resource; answers how much went in. */
    long insert(T resource, long maxAmount, TransactionContext transaction);

    /** Takes up to {@code maxAmount} of the resource out; answers how much came out. */
    long extract(T resource, long maxAmount, TransactionContext transaction);

    @Override
    Iterator<StorageView<T>> iterator();

    default Iterable<StorageView<T>> nonEmptyViews() {
        return () -> new Iterator<>() {
            private final Iterator<StorageView<T>> views = Storage.this.iterator();
            private StorageView<T> next;

            @Override
            public boolean hasNext() {
                while (next == null && views.hasNext()) {
                    StorageView<T> view = views.next();
                    if (!view.isResourceBlank() && view.getAmount() > 0) {
                        next = view;
                    }
                }
                return next != null;
            }

            @Override
            public StorageView<T> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                StorageView<T> view = next;
                next = null;
                return view;
            }
        };
    }
}
