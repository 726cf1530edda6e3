/*
 * Stand-in for DataFixerUpper's K1: marks a type that stands for a type constructor, the first
 * parameter of App.
 */
package com.mojang.datafixers.kinds;

public interface K1 {
}
