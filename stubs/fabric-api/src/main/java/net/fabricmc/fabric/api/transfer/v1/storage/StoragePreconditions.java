/*
 * Stand-in for the Fabric API's StoragePreconditions: the checks a storage makes of what it is
 * asked to move: something, not a blank variant, and not a negative amount.
 */
package net.fabricmc.fabric.api.transfer.v1.storage;

public final class StoragePreconditions {

    private StoragePreconditions() {
    }

    public static void notBlankNotNegative(TransferVariant<?> variant, long amount) {
        if (variant.isBlank()) {
            throw new IllegalArgumentException("A blank variant can't be moved");
        }
        notNegative(amount);
    }

    public static void notNegative(long amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Amount may not be negative, but it is " + amount);
        }
    }
}
