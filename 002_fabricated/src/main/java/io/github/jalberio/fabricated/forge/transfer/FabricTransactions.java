/*
 * Runs one bridged transfer action inside a Fabric transaction, nested under the current
 * transaction when one is open. The action's moved amount is returned. The transaction is
 * committed only when not simulating and the stands check still holds, and is otherwise closed
 * uncommitted, which rolls the action back.
 */
package io.github.jalberio.fabricated.forge.transfer;

import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;

import org.jetbrains.annotations.Nullable;

/**
 * Runs bridged Fabric transfers in a transaction of their own: an outer one when none is open,
 * otherwise one nested under the open transaction.
 */
final class FabricTransactions {
	private FabricTransactions() {}

	/**
	 * The default stands check, used when a transfer has no container to watch.
	 */
	static final BooleanSupplier ALWAYS = () -> true;

	/** Runs {@code action}, committing unless {@code simulate}, and returns what it moved. */
	static long run(boolean simulate, Action action) {
		return run(simulate, action, ALWAYS);
	}

	/**
	 * As {@link #run(boolean, Action)}, but when the action moved something and {@code stands} no
	 * longer holds, the action is undone and nothing is reported moved.
	 */
	static long run(boolean simulate, Action action, BooleanSupplier stands) {
		Transaction transaction = open();
		// No transaction can be opened while one is closing, so nothing is run and nothing is
		// reported moved.
		if (transaction == null) return 0;
		// Closing an uncommitted transaction aborts it, so every early return below, and any
		// exception from the action, rolls the action back.
		try (Transaction closing = transaction) {
			long moved = action.run(transaction);
			// The check only runs when something moved; a transfer that moved nothing returns 0
			// without consulting stands.
			if (moved != 0 && !stands.getAsBoolean()) return 0; // the transaction closes undoing it
			// A simulated transfer still returns the full moved amount, but its changes are rolled
			// back when the transaction closes.
			if (!simulate) transaction.commit();
			return moved;
		}
	}

	/**
	 * Opens an outer transaction when none is open, or one nested under the open transaction; none
	 * while a transaction is closing.
	 */
	private static @Nullable Transaction open() {
		Transaction.Lifecycle lifecycle = Transaction.getLifecycle();
		if (lifecycle == Transaction.Lifecycle.NONE) return Transaction.openOuter();
		// The nested transaction hangs under whatever transaction is current on this thread, so
		// committing it only folds its changes into that transaction.
		if (lifecycle == Transaction.Lifecycle.OPEN) return Transaction.openNested(Transaction.getCurrentUnsafe());
		return null;
	}

	@FunctionalInterface
	interface Action {
		long run(Transaction transaction);
	}
}
