/*
 * Stand-in for the Fabric API's SnapshotParticipant: the base of anything whose state a
 * transaction must be able to undo. Before changing its state in a transaction it calls
 * updateSnapshots, which takes one snapshot per transaction depth, the first time only. When the
 * transaction aborts, the snapshot is read back; when a nested one commits, the snapshot moves to
 * the enclosing transaction unless that has its own already (then it is released); when the outer
 * one commits, the snapshot is released and onFinalCommit runs once the outer close is done.
 */
package net.fabricmc.fabric.api.transfer.v1.transaction.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public abstract class SnapshotParticipant<T> implements TransactionContext.CloseCallback {

    /** The snapshot taken at each depth, null where none was taken. */
    private final List<T> snapshots = new ArrayList<>();

    /** The current state, to read back on abort. */
    protected abstract T createSnapshot();

    /** Puts the state back to what the snapshot holds. */
    protected abstract void readSnapshot(T snapshot);

    /** A snapshot that is no longer needed; nothing by default. */
    protected void releaseSnapshot(T snapshot) {
    }

    /** The state changed in a committed outer transaction; acts on it for good. Nothing by default. */
    protected void onFinalCommit() {
    }

    /** Takes a snapshot for the transaction's depth unless it has one, before the state changes. */
    public void updateSnapshots(TransactionContext transaction) {
        int depth = transaction.nestingDepth();
        while (snapshots.size() <= depth) {
            snapshots.add(null);
        }
        if (snapshots.get(depth) == null) {
            snapshots.set(depth, Objects.requireNonNull(createSnapshot(), "A snapshot can't be null"));
            transaction.addCloseCallback(this);
        }
    }

    @Override
    public void onClose(TransactionContext transaction, TransactionContext.Result result) {
        int depth = transaction.nestingDepth();
        T snapshot = snapshots.set(depth, null);
        if (result.wasAborted()) {
            readSnapshot(snapshot);
            releaseSnapshot(snapshot);
        } else if (depth > 0) {
            if (snapshots.get(depth - 1) == null) {
                snapshots.set(depth - 1, snapshot);
                transaction.getOpenTransaction(depth - 1).addCloseCallback(this);
            } else {
                releaseSnapshot(snapshot);
            }
        } else {
            releaseSnapshot(snapshot);
            transaction.addOuterCloseCallback(closed -> onFinalCommit());
        }
    }
}
