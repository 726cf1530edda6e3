/*
 * Stand-in for DataFixerUpper's Applicative: combines two App values of the same kind with a
 * function; it is what Products.P2.apply hands its two parts to.
 */
package com.mojang.datafixers.kinds;

import java.util.function.BiFunction;

public interface Applicative<F extends K1, Mu extends K1> {
    <A, B, R> App<F, R> ap2(BiFunction<A, B, R> function, App<F, A> a, App<F, B> b);
}
