/*
 * Stand-in for Minecraft's Fluids: the vanilla fluids, none (empty) and the source and flowing
 * forms of water and lava.
 */
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid EMPTY = new Empty();
    public static final FlowingFluid WATER = new Vanilla(null);
    public static final FlowingFluid FLOWING_WATER = new Vanilla(WATER);
    public static final FlowingFluid LAVA = new Vanilla(null);
    public static final FlowingFluid FLOWING_LAVA = new Vanilla(LAVA);

    private Fluids() {
    }

    private static final class Empty extends Fluid {
        @Override
        public boolean isSource(FluidState state) {
            return false;
        }
    }

    private static final class Vanilla extends FlowingFluid {
        /** Null for a source. */
        private final Fluid source;

        Vanilla(Fluid source) {
            this.source = source;
        }

        @Override
        public boolean isSource(FluidState state) {
            return source == null;
        }

        @Override
        public Fluid getSource() {
            return source == null ? this : source;
        }
    }
}
