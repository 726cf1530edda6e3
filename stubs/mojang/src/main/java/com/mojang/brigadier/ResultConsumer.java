/*
 * Stand-in for Brigadier's ResultConsumer: named only as a parameter type by a mixin handler that
 * wraps the game's command chain, so it carries no members here.
 */
package com.mojang.brigadier;

public interface ResultConsumer<S> {
}
