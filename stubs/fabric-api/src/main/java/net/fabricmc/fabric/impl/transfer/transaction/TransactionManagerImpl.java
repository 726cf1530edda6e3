/*
 * Stand-in for the Fabric API's TransactionManagerImpl: one per thread, it keeps that thread's
 * stack of open transactions and their lifecycle. Closing runs the closing transaction's close
 * callbacks, last added first, then drops it from the stack; closing the outer one then runs the
 * outer close callbacks in the order they were added. A new outer transaction may be opened while
 * those run.
 */
package net.fabricmc.fabric.impl.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public final class TransactionManagerImpl {

    private static final ThreadLocal<TransactionManagerImpl> MANAGERS = ThreadLocal.withInitial(TransactionManagerImpl::new);

    private final Thread thread = Thread.currentThread();
    private final List<TransactionImpl> stack = new ArrayList<>();
    private Transaction.Lifecycle lifecycle = Transaction.Lifecycle.NONE;
    /** How many outer transactions are running their outer close callbacks. */
    private int outerClosing;

    private TransactionManagerImpl() {
    }

    public static TransactionManagerImpl current() {
        return MANAGERS.get();
    }

    public Transaction.Lifecycle getLifecycle() {
        return lifecycle;
    }

    public Transaction openOuter() {
        if (lifecycle == Transaction.Lifecycle.OPEN || lifecycle == Transaction.Lifecycle.CLOSING) {
            throw new IllegalStateException("A transaction is already " + (lifecycle == Transaction.Lifecycle.OPEN ? "open" : "closing")
                    + " on this thread; open a nested one instead");
        }
        return push();
    }

    public Transaction openNested(TransactionContext parent) {
        checkThread();
        if (lifecycle != Transaction.Lifecycle.OPEN || stack.isEmpty() || stack.get(stack.size() - 1) != parent) {
            throw new IllegalStateException("A nested transaction can only be opened under the innermost open transaction");
        }
        return push();
    }

    public TransactionContext getCurrentUnsafe() {
        return lifecycle == Transaction.Lifecycle.OPEN ? stack.get(stack.size() - 1) : null;
    }

    private Transaction push() {
        TransactionImpl transaction = new TransactionImpl(stack.size());
        stack.add(transaction);
        lifecycle = Transaction.Lifecycle.OPEN;
        return transaction;
    }

    private void checkThread() {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Transactions belong to the thread that opened them");
        }
    }

    private final class TransactionImpl implements Transaction {

        private final int depth;
        private final List<CloseCallback> closeCallbacks = new ArrayList<>();
        /** Only the outer transaction keeps these. */
        private final List<OuterCloseCallback> outerCloseCallbacks = new ArrayList<>();
        private boolean open = true;

        TransactionImpl(int depth) {
            this.depth = depth;
        }

        @Override
        public int nestingDepth() {
            return depth;
        }

        @Override
        public Transaction getOpenTransaction(int nestingDepth) {
            checkThread();
            if (nestingDepth < 0 || nestingDepth > depth) {
                throw new IndexOutOfBoundsException("No open transaction of depth " + nestingDepth + " under depth " + depth);
            }
            return stack.get(nestingDepth);
        }

        @Override
        public void addCloseCallback(CloseCallback closeCallback) {
            checkOpen();
            closeCallbacks.add(closeCallback);
        }

        @Override
        public void addOuterCloseCallback(OuterCloseCallback outerCloseCallback) {
            checkOpen();
            stack.get(0).outerCloseCallbacks.add(outerCloseCallback);
        }

        @Override
        public void abort() {
            close(Result.ABORTED);
        }

        @Override
        public void commit() {
            close(Result.COMMITTED);
        }

        @Override
        public void close() {
            if (open) {
                abort();
            }
        }

        private void checkOpen() {
            checkThread();
            if (!open) {
                throw new IllegalStateException("The transaction is closed");
            }
        }

        private void close(Result result) {
            checkOpen();
            if (lifecycle != Lifecycle.OPEN || stack.get(stack.size() - 1) != this) {
                throw new IllegalStateException("Only the innermost open transaction can be closed");
            }
            lifecycle = Lifecycle.CLOSING;
            try {
                // An exception from one close callback skips the remaining callbacks and
                // propagates at once; Fabric API runs every callback, collects their exceptions
                // and throws after all have run.
                for (int i = closeCallbacks.size() - 1; i >= 0; i--) {
                    closeCallbacks.get(i).onClose(this, result);
                }
            } finally {
                open = false;
                stack.remove(depth);
                lifecycle = depth == 0 ? Lifecycle.OUTER_CLOSING : Lifecycle.OPEN;
            }
            if (depth == 0) {
                outerClosing++;
                try {
                    // Here too the first exception from an outer close callback ends the loop,
                    // unlike Fabric API, which still invokes the remaining outer callbacks.
                    for (OuterCloseCallback callback : outerCloseCallbacks) {
                        callback.afterOuterClose(result);
                    }
                } finally {
                    outerClosing--;
                    lifecycle = outerClosing > 0 ? Lifecycle.OUTER_CLOSING : Lifecycle.NONE;
                }
            }
        }

        @Override
        public String toString() {
            return "Transaction[depth " + depth + (open ? ", open]" : ", closed]");
        }
    }
}
