/*
 * Stand-in for the Fabric API's Transaction: a transaction on the current thread. The outer one is
 * opened with openOuter, nested ones under the innermost open one with openNested. commit keeps
 * what was done in it (into the enclosing transaction, when nested); abort, or close without a
 * commit, undoes it. Only the innermost open transaction can be closed. The lifecycle says what
 * the thread's transactions are doing: none open, open, one closing (its close callbacks running),
 * or the outer one's outer close callbacks running.
 */
package net.fabricmc.fabric.api.transfer.v1.transaction;

import net.fabricmc.fabric.impl.transfer.transaction.TransactionManagerImpl;

public interface Transaction extends AutoCloseable, TransactionContext {

    enum Lifecycle {
        NONE,
        OPEN,
        CLOSING,
        OUTER_CLOSING
    }

    /** Opens the outer transaction; fails when one is already open or closing on this thread. */
    static Transaction openOuter() {
        return TransactionManagerImpl.current().openOuter();
    }

    /** Opens a transaction nested under {@code parent}, which must be the innermost open one. */
    static Transaction openNested(TransactionContext parent) {
        return TransactionManagerImpl.current().openNested(parent);
    }

    static Lifecycle getLifecycle() {
        return TransactionManagerImpl.current().getLifecycle();
    }

    /** The innermost open transaction of this thread, or null when none is open or one is closing. */
    static TransactionContext getCurrentUnsafe() {
        return TransactionManagerImpl.current().getCurrentUnsafe();
    }

    /** Undoes what was done in this transaction, and closes it. */
    void abort();

    /** Keeps what was done in this transaction, and closes it. */
    void commit();

    /** Aborts the transaction unless it was already committed or aborted. */
    @Override
    void close();
}
