/*
 * Stand-in for the Fabric API's TransactionContext: an open transaction as the code taking part in
 * it sees it. Its depth is 0 for the outer transaction and one more for each nested one. Close
 * callbacks run when this transaction commits or aborts; outer close callbacks run once the outer
 * transaction has closed, after every close callback.
 */
package net.fabricmc.fabric.api.transfer.v1.transaction;

public interface TransactionContext {

    /** 0 for the outer transaction, one more for each level of nesting. */
    int nestingDepth();

    /** The open transaction of a depth, from 0 up to this one's own. */
    Transaction getOpenTransaction(int nestingDepth);

    /** Runs when this transaction closes, with how it closed; the last added runs first. */
    void addCloseCallback(CloseCallback closeCallback);

    /** Runs once the outer transaction closed, in the order they were added. */
    void addOuterCloseCallback(OuterCloseCallback outerCloseCallback);

    enum Result {
        ABORTED,
        COMMITTED;

        public boolean wasAborted() {
            return this == ABORTED;
        }

        public boolean wasCommitted() {
            return this == COMMITTED;
        }
    }

    @FunctionalInterface
    interface CloseCallback {

        void onClose(TransactionContext transaction, Result result);
    }

    @FunctionalInterface
    interface OuterCloseCallback {

        void afterOuterClose(Result result);
    }
}
