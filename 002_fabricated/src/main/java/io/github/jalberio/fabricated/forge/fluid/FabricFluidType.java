/*
 * Gives Forge a FluidType for each registered fluid that does not supply its own, so such fluids
 * still report a name, light level, density, temperature, viscosity and bucket sounds. Types are
 * created lazily through forFluid, or all at once by registerAll, which also registers them in
 * Forge's fluid type registry under the still fluid's id. TYPES caches them so a still fluid and
 * its flowing form share one instance. Every attribute is read from the still fluid through
 * FabricFluidAttributes, while entity behaviour follows the water tag.
 */
package io.github.jalberio.fabricated.forge.fluid;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.SoundAction;
import net.minecraftforge.common.SoundActions;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

import org.jspecify.annotations.Nullable;

/**
 * A {@link FluidType} for fluids that have none of their own, answering from Fabric's
 * {@code FluidVariantAttributes} where available.
 *
 * <p>A fluid's still and flowing forms share one type, keyed on the still form. Entity
 * interactions (pushing, swimming, drowning, extinguishing, hydrating, boating) only apply when
 * the fluid is tagged as water.
 */
public final class FabricFluidType extends FluidType {

    /**
     * Types by fluid; the still and flowing forms of a fluid map to the same type.
     */
    private static final Map<Fluid, FabricFluidType> TYPES = new ConcurrentHashMap<>();

    /**
     * This is the key the type was cached under, which is the still form whenever that form also
     * needs a type.
     */
    private final Fluid source;

    private FabricFluidType(Fluid source) {
        // no path types for these fluids
        super(FluidType.Properties.create().pathType(null).adjacentPathType(null));
        this.source = source;
    }

    /**
     * Registers a type for every still fluid that needs one, unfreezing the Forge registry for the
     * duration if it is locked.
     */
    public static void registerAll() {
        ForgeRegistry<FluidType> registry = RegistryManager.ACTIVE.getRegistry(ForgeRegistries.Keys.FLUID_TYPES);
        // Remembers whether the registry was locked, so that only a registry this method unfroze
        // is frozen again.
        boolean locked = registry.isLocked();
        if (locked) {
            registry.unfreeze();
        }
        try {
            for (Fluid fluid : BuiltInRegistries.FLUID) {
                // Only fluids that are their own source are registered. A flowing form whose still
                // form needs a type is skipped here and shares that still fluid's entry.
                if (needsType(fluid) && source(fluid) == fluid) {
                    FabricFluidType type = of(fluid);
                    // This guard makes a repeated call skip types that are already registered
                    // instead of registering the same instance twice.
                    if (!registry.containsValue(type)) {
                        registry.register(BuiltInRegistries.FLUID.getKey(fluid), type);
                    }
                }
            }
        } finally {
            if (locked) {
                registry.freeze();
            }
        }
    }

    /**
     * The type for a fluid, created on demand; {@code null} for fluids that keep their own.
     */
    public static @Nullable FabricFluidType forFluid(Fluid fluid) {
        // Cached types are returned directly. Fluids that keep their own type are never cached, so
        // each call on them re-runs needsType and returns null.
        FabricFluidType type = TYPES.get(fluid);
        if (type == null && needsType(fluid)) {
            return of(fluid);
        }
        return type;
    }

    /**
     * Whether the state is a non-empty fluid with one of these types that is not water.
     */
    public static boolean leavesEntitiesAlone(FluidState state) {
        // Empty states, other type classes and water-tagged fluids all give false. Only non-water
        // Fabric types opt out of entity handling.
        return !state.isEmpty() && state.getType().getFluidType() instanceof FabricFluidType type && !type.water();
    }

    private static FabricFluidType of(Fluid fluid) {
        Fluid source = source(fluid);
        // computeIfAbsent makes concurrent first lookups of the same still fluid agree on one
        // instance.
        FabricFluidType type = TYPES.computeIfAbsent(source, FabricFluidType::new);
        // bind the flowing form too, so a fluid's still and flowing forms answer as one
        TYPES.putIfAbsent(fluid, type);
        return type;
    }

    /**
     * Empty, vanilla water and lava, Forge's own fluids, and fluids that override
     * {@code getFluidType} keep their own type.
     */
    private static boolean needsType(Fluid fluid) {
        if (fluid == Fluids.EMPTY || fluid == Fluids.WATER || fluid == Fluids.FLOWING_WATER
            || fluid == Fluids.LAVA || fluid == Fluids.FLOWING_LAVA) {
            return false;
        }
        // Fluids registered under the forge namespace keep their own type.
        if (BuiltInRegistries.FLUID.getKey(fluid).getNamespace().equals("forge")) {
            return false;
        }
        try {
            // getMethod resolves the most specific public getFluidType. Only when its declaring
            // class is still Fluid does the fluid need a type, so any override opts the fluid out.
            return fluid.getClass().getMethod("getFluidType").getDeclaringClass() == Fluid.class;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Forge's Fluid.getFluidType is missing", e);
        }
    }

    private static Fluid source(Fluid fluid) {
        // Fluids that are not FlowingFluid have no separate still form.
        Fluid source = fluid instanceof FlowingFluid flowing ? flowing.getSource() : null;
        // key on the still form when it needs a type too
        return source != null && needsType(source) ? source : fluid;
    }

    /**
     * The still form this type was made for.
     */
    public Fluid source() {
        return source;
    }

    /**
     * Whether the fluid is tagged as water.
     */
    private boolean water() {
        // The tag is checked on every call rather than cached, so the answer follows whatever tags
        // are currently bound.
        return source.defaultFluidState().is(FluidTags.WATER);
    }

    public Component getDescription() {
        return FabricFluidAttributes.name(source);
    }

    /**
     * The stack is ignored; every stack of this fluid gets the same description.
     */
    public Component getDescription(FluidStack stack) {
        return getDescription();
    }

    /**
     * The description id of the fluid's block, or one derived from the fluid's id when it has none.
     */
    public String getDescriptionId() {
        // Uses the same air fallback as FabricFluidAttributes.name, so the description id and the
        // displayed name agree.
        Block block = FabricFluidAttributes.block(source);
        return block == Blocks.AIR
            ? Util.makeDescriptionId("block", BuiltInRegistries.FLUID.getKey(source))
            : block.getDescriptionId();
    }

    public String getDescriptionId(FluidStack stack) {
        return getDescriptionId();
    }

    public int getLightLevel() {
        return FabricFluidAttributes.luminance(source);
    }

    /**
     * Negative when the fluid is lighter than air.
     */
    public int getDensity() {
        // Only the sign carries the attribute; the magnitude is always 1000, either positive or
        // negative.
        return FabricFluidAttributes.lighterThanAir(source) ? -1000 : 1000;
    }

    public int getTemperature() {
        return FabricFluidAttributes.temperature(source);
    }

    public int getViscosity() {
        return FabricFluidAttributes.viscosity(source);
    }

    /**
     * Bucket sounds come from the fluid's attributes; all other actions use the default.
     */
    @Override
    public @Nullable SoundEvent getSound(SoundAction action) {
        // Only the two bucket actions are routed to the fluid's attributes.
        if (action == SoundActions.BUCKET_FILL) {
            return FabricFluidAttributes.fillSound(source);
        }
        if (action == SoundActions.BUCKET_EMPTY) {
            return FabricFluidAttributes.emptySound(source);
        }
        return super.getSound(action);
    }

    /**
     * This and the interaction checks below ignore their arguments and give the same water-tag
     * answer for any entity, stack or position.
     */
    public boolean canPushEntity(Entity entity) {
        return water();
    }

    public boolean canSwim(Entity entity) {
        return water();
    }

    public boolean canDrownIn(LivingEntity entity) {
        return water();
    }

    public boolean canExtinguish(Entity entity) {
        return water();
    }

    public boolean canExtinguish(FluidState state, BlockGetter getter, BlockPos pos) {
        return water();
    }

    public boolean canHydrate(Entity entity) {
        return water();
    }

    public boolean canHydrate(FluidStack stack) {
        return water();
    }

    public boolean canHydrate(FluidState state, BlockGetter getter, BlockPos pos, BlockState source, BlockPos sourcePos) {
        return water();
    }

    public boolean supportsBoating(AbstractBoat boat) {
        return water();
    }

    /**
     * Water resets fall distance; other fluids keep it in full.
     */
    public float getFallDistanceModifier(Entity entity) {
        // Returns a multiplier on fall distance, so 0 clears it and 1 leaves it unchanged.
        return water() ? 0 : 1;
    }

    @Override
    public void setItemMovement(ItemEntity entity) {
        if (water()) {
            super.setItemMovement(entity);
        } else {
            // other fluids only apply gravity to items
            entity.setDeltaMovement(entity.getDeltaMovement().add(0, -entity.getGravity(), 0));
        }
    }

}
