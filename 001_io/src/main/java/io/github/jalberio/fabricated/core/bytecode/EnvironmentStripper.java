/*
 * Removes from a parsed class what @Environment assigns to the other side: interfaces named by
 * @EnvironmentInterface, alone or grouped in @EnvironmentInterfaces, and methods and fields marked
 * @Environment. mayNeedStripping is a byte scan meant to run before parsing, so classes without
 * the marker can skip strip entirely.
 */
package io.github.jalberio.fabricated.core.bytecode;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.fabricmc.api.EnvType;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * Strips {@code @Environment}/{@code @EnvironmentInterface}(s) for the other
 * side.
 */
public final class EnvironmentStripper {

    private static final String ENVIRONMENT_INTERFACE = "Lnet/fabricmc/api/EnvironmentInterface;";
    private static final String ENVIRONMENT_INTERFACES = "Lnet/fabricmc/api/EnvironmentInterfaces;";

    // No trailing ';', so it also matches the EnvironmentInterface(s) descriptors.
    private static final byte[] MARKER = "Lnet/fabricmc/api/Environment".getBytes(StandardCharsets.UTF_8);

    private EnvironmentStripper() {}

    /**
     * Whether the given class file mentions {@code net/fabricmc/api/Environment}
     * (covering {@code @EnvironmentInterface} as a prefix), allowing the
     * component to skip parsing it otherwise.
     */
    public static boolean mayNeedStripping(byte[] classFile) {
        return Annotations.mentions(classFile, MARKER);
    }

    /**
     * Strips annotations and members belonging to the {@code other} side.
     *
     * @return whether anything was stripped
     */
    public static boolean strip(ClassNode node, EnvType side) {
        boolean changed = false;

        // Invisible annotations are searched before visible ones. The container's value element is
        // a list of nested @EnvironmentInterface nodes.
        var list = Annotations.find(node.invisibleAnnotations, node.visibleAnnotations, ENVIRONMENT_INTERFACES);
        if (list != null && Annotations.value(list, "value") instanceof List<?> entries) {
            for (Object entry : entries) {
                // With |= every entry is still processed after a change, because the right side is
                // always evaluated.
                if (entry instanceof AnnotationNode single) changed |= stripInterface(node, single, side);
            }
        }
        var single = Annotations.find(node.invisibleAnnotations, node.visibleAnnotations, ENVIRONMENT_INTERFACE);
        if (single != null) changed |= stripInterface(node, single, side);

        // Members with no @Environment, or with an unreadable value, are kept, because otherSide
        // is false when no side is named.
        changed |= node.methods.removeIf(m ->
                otherSide(Annotations.find(m.invisibleAnnotations, m.visibleAnnotations, Annotations.ENVIRONMENT), side));
        changed |= node.fields.removeIf(f ->
                otherSide(Annotations.find(f.invisibleAnnotations, f.visibleAnnotations, Annotations.ENVIRONMENT), side));

        return changed;
    }

    private static boolean stripInterface(ClassNode node, AnnotationNode annotation, EnvType side) {
        if (otherSide(annotation, side) && Annotations.value(annotation, "itf") instanceof Type itf) {
            // Only the first occurrence of the interface name is removed. The result tells whether
            // it was present.
            return node.interfaces.remove(itf.getInternalName());
        }
        return false;
    }

    private static boolean otherSide(AnnotationNode annotation, EnvType side) {
        String named = Annotations.side(annotation);
        // Compares enum constant names, so a member marked SERVER is removed when stripping for
        // CLIENT.
        return named != null && !named.equals(side.name());
    }
}
