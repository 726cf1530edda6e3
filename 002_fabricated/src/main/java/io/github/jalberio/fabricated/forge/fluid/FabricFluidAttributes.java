/*
 * Supplies the name, light level, temperature, viscosity, buoyancy and bucket sounds that
 * FabricFluidType reports for a fluid. Each getter first resolves Fabric's methods once through
 * upstream(). When they exist, it turns the fluid into a FluidVariant and invokes the matching
 * FluidVariantAttributes getter reflectively. Otherwise it answers from vanilla data or fixed
 * water-like values. Reflection lets the class load and work without Fabric's transfer API.
 */
package io.github.jalberio.fabricated.forge.fluid;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;

import org.jspecify.annotations.Nullable;

/**
 * Reads Fabric's {@code FluidVariantAttributes} for a fluid by reflection, with fallbacks when
 * Fabric's transfer API is absent.
 */
final class FabricFluidAttributes {

    private static final String VARIANT = "net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant";
    private static final String ATTRIBUTES = "net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariantAttributes";

    /** Temperature reported when Fabric's transfer API is absent. */
    private static final int WATER_TEMPERATURE = 300;
    /** Viscosity reported when Fabric's transfer API is absent. */
    private static final int WATER_VISCOSITY = 1000;

    /**
     * {@code FluidVariant.of} and the {@code FluidVariantAttributes} getters, resolved together or
     * not at all.
     */
    private record Upstream(Method variant, Method name, Method luminance, Method temperature, Method viscosity,
                            Method lighterThanAir, Method fillSound, Method emptySound) {
    }

    /**
     * Stays null both before the lookup and after a failed one; looked tells the two cases apart,
     * so a missing API is searched for only once.
     */
    private static volatile @Nullable Upstream upstream;
    private static volatile boolean looked;

    private FabricFluidAttributes() {
    }

    static Component name(Fluid fluid) {
        Upstream api = upstream();
        if (api != null) {
            return (Component) call(api.name(), fluid);
        }
        // Fallback: the block's name, or, for a fluid whose default state places air, a
        // translation key built from the fluid's id, such as block.<namespace>.<path>.
        Block block = block(fluid);
        return block == Blocks.AIR
            ? Component.translatable(Util.makeDescriptionId("block", BuiltInRegistries.FLUID.getKey(fluid)))
            : block.getName();
    }

    static int luminance(Fluid fluid) {
        Upstream api = upstream();
        // Fallback: the light emission of the block that the fluid's default state would place.
        return api != null ? (Integer) call(api.luminance(), fluid)
            : fluid.defaultFluidState().createLegacyBlock().getLightEmission();
    }

    static int temperature(Fluid fluid) {
        Upstream api = upstream();
        return api != null ? (Integer) call(api.temperature(), fluid) : WATER_TEMPERATURE;
    }

    static int viscosity(Fluid fluid) {
        Upstream api = upstream();
        // Fabric's getViscosity also takes a level; none is available here, so null is passed
        return api != null ? (Integer) call(api.viscosity(), fluid, (Object) null) : WATER_VISCOSITY;
    }

    static boolean lighterThanAir(Fluid fluid) {
        Upstream api = upstream();
        // Without Fabric, every fluid counts as heavier than air.
        return api != null && (Boolean) call(api.lighterThanAir(), fluid);
    }

    /**
     * Without Fabric, the fluid's own pickup sound, or the plain bucket fill sound.
     */
    static SoundEvent fillSound(Fluid fluid) {
        Upstream api = upstream();
        // Fallback: the fluid's pickup sound when it has one, otherwise the bucket fill sound.
        return api != null ? (SoundEvent) call(api.fillSound(), fluid)
            : fluid.getPickupSound().orElse(SoundEvents.BUCKET_FILL);
    }

    static SoundEvent emptySound(Fluid fluid) {
        Upstream api = upstream();
        return api != null ? (SoundEvent) call(api.emptySound(), fluid) : SoundEvents.BUCKET_EMPTY;
    }

    /**
     * The block of the fluid's default state; {@code Blocks.AIR} for fluids without one.
     */
    static Block block(Fluid fluid) {
        return fluid.defaultFluidState().createLegacyBlock().getBlock();
    }

    /**
     * Not synchronized, so two threads may both run find, but they get the same result. Because
     * looked is written after upstream and both are volatile, a thread that sees looked as true
     * also sees the stored upstream.
     */
    private static @Nullable Upstream upstream() {
        // resolved on first use rather than at class init
        if (!looked) {
            upstream = find();
            looked = true;
        }
        return upstream;
    }

    private static @Nullable Upstream find() {
        ClassLoader loader = FabricFluidAttributes.class.getClassLoader();
        try {
            // Loading without initialization only checks that the classes exist; their static
            // initializers wait until a method is first invoked.
            Class<?> variant = Class.forName(VARIANT, false, loader);
            Class<?> attributes = Class.forName(ATTRIBUTES, false, loader);
            // Every getter must be found. If any is missing, NoSuchMethodException abandons the
            // whole record and all attributes fall back together.
            return new Upstream(
                variant.getMethod("of", Fluid.class),
                attributes.getMethod("getName", variant),
                attributes.getMethod("getLuminance", variant),
                attributes.getMethod("getTemperature", variant),
                attributes.getMethod("getViscosity", variant, Level.class),
                attributes.getMethod("isLighterThanAir", variant),
                attributes.getMethod("getFillSound", variant),
                attributes.getMethod("getEmptySound", variant)
            );
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return null;
        }
    }

    private static Object call(Method method, Fluid fluid, Object... more) {
        // This reads the upstream field directly, which is set because every caller has already
        // obtained a non-null api from upstream().
        try {
            // every attribute takes the variant first
            Object key = upstream.variant().invoke(null, fluid);
            // args is the variant followed by any extra arguments; viscosity, for example, passes
            // one null, which gives [variant, null].
            Object[] args = new Object[1 + more.length];
            args[0] = key;
            System.arraycopy(more, 0, args, 1, more.length);
            // The receiver is null because these FluidVariantAttributes getters are invoked as
            // static methods.
            return method.invoke(null, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Fabric's fluid attributes can't be read", e);
        } catch (InvocationTargetException e) {
            // unchecked failures are rethrown as they are
            if (e.getCause() instanceof RuntimeException failure) {
                throw failure;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            // Checked exceptions from the getter are wrapped, keeping the original as the cause.
            throw new IllegalStateException("Fabric's fluid attributes failed", e.getCause());
        }
    }
}
