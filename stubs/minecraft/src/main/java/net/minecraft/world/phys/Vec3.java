/*
 * Stand-in for Minecraft's Vec3: an immutable vector of doubles (a position or a motion).
 */
package net.minecraft.world.phys;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 add(double x, double y, double z) {
        return new Vec3(this.x + x, this.y + y, this.z + z);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Vec3 vec && Double.compare(x, vec.x) == 0 && Double.compare(y, vec.y) == 0
                && Double.compare(z, vec.z) == 0;
    }

    @Override
    public int hashCode() {
        return (Double.hashCode(x) * 31 + Double.hashCode(y)) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
