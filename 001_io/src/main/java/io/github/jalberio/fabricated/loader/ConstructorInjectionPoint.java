/*
 * Mixin's injection point FABRICATED:CONSTRUCTOR, as ConstructorPoint names it. Where the loader's
 * Mixin takes an @Inject into a constructor at a return only, the translator puts this point in
 * place of one that lands after the constructor's super() call, and moves the original point and
 * its shift into the fabricated.point and fabricated.shift args (ConstructorRepairs). This point
 * rebuilds the original from its @At, finds what the original finds, shifted, and lets Mixin
 * inject there in a constructor.
 */
package io.github.jalberio.fabricated.loader;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.mixin.ConstructorPoint;

import java.util.Collection;
import java.util.List;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.InsnList;
import org.spongepowered.asm.mixin.injection.IInjectionPointContext;
import org.spongepowered.asm.mixin.injection.InjectionPoint;
import org.spongepowered.asm.mixin.injection.struct.InjectionPointData;

/** A point of an @Inject into a constructor, after its super() call, that the loader's Mixin takes there. */
@InjectionPoint.AtCode(ConstructorPoint.CODE)
public final class ConstructorInjectionPoint extends InjectionPoint {

    /** The original point, shifted as it was. */
    private final InjectionPoint original;

    public ConstructorInjectionPoint(InjectionPointData data) {
        super(data);
        String value = data.get(ConstructorPoint.POINT, "");
        int by = data.get(ConstructorPoint.SHIFT, 0);
        String point = ConstructorPoint.POINT + "=" + value;
        String shift = ConstructorPoint.SHIFT + "=" + by;
        IInjectionPointContext context = data.getContext();
        // The injector's @At the translator rewrote into this one: the same original point,
        // shift and ordinal.
        AnnotationNode at = Annotations.list(Annotations.value(context.getAnnotationNode(), "at")).stream()
                .filter(a -> ConstructorPoint.AT.equals(Annotations.value(a, "value"))
                        && args(a).contains(point) && args(a).contains(shift)
                        && (Annotations.value(a, "ordinal") instanceof Integer o ? o : -1) == data.getOrdinal())
                .findFirst().orElseThrow();
        // A copy naming the original point, without the two args that carried it.
        AnnotationNode copy = new AnnotationNode(at.desc);
        at.accept(copy);
        Annotations.put(copy, "value", value);
        Annotations.put(copy, "args", args(at).stream().filter(a -> !a.equals(point) && !a.equals(shift)).toList());
        this.original = InjectionPoint.shift(InjectionPoint.parse(context, copy), by);
    }

    private static List<String> args(AnnotationNode at) {
        return Annotations.value(at, "args") instanceof List<?> args
                ? args.stream().map(String::valueOf).toList() : List.of();
    }

    /** Taken in a constructor: the translator put it only where every find lies after the super() call. */
    @Override
    public RestrictTargetLevel getTargetRestriction(IInjectionPointContext context) {
        return RestrictTargetLevel.ALLOW_ALL;
    }

    @Override
    public boolean find(String desc, InsnList insns, Collection<AbstractInsnNode> nodes) {
        return original.find(desc, insns, nodes);
    }
}
