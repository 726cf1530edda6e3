/*
 * Stand-in for Minecraft's LevelReader: a readable level; named only as a parameter type.
 */
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
}
