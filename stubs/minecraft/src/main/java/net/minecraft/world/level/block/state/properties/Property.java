/*
 * Stand-in for Minecraft's Property: a named block state property and the values it can take; the
 * first value is a block's default.
 */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public abstract List<T> getPossibleValues();

    @Override
    public String toString() {
        return "Property{name=" + name + ", values=" + getPossibleValues() + "}";
    }
}
