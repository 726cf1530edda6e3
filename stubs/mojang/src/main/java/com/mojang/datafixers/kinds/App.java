/*
 * Stand-in for DataFixerUpper's App: "F applied to A", the type RecordCodecBuilder's pieces are
 * passed around as between group and apply.
 */
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}
