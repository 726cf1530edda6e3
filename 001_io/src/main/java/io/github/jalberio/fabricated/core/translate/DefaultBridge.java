/*
 * Builds synthetic forwarding methods that keep a class's inherited default methods in force once
 * new interfaces are added to it. `of` collects every signature the class and its superclasses
 * declare, then the defaults reachable from the added interfaces, from the class's other direct
 * interfaces and from its superclasses' interfaces, all through `defaults`. It emits one record
 * for each signature that both sides provide and the class does not declare. `method` turns a
 * record into an invokespecial forwarder carrying the marker annotation, which `isBridge` later
 * looks for. Every class lookup goes through the caller's function, which may return null.
 */
package io.github.jalberio.fabricated.core.translate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * A synthetic forwarder planted in a target class: it calls the default method the class
 * already inherits through owner with invokespecial, so that an added interface carrying
 * a default of the same signature does not take over the call.
 */
public record DefaultBridge(String target, String owner, String name, String descriptor) {

    /**
     * Invisible annotation that marks the forwarders.
     */
    public static final String MARKER = "Lio/github/jalberio/fabricated/loader/DefaultBridgeMethod;";

    /** The forwarder, as a fresh node. */
    public MethodNode method(boolean ownerIsInterface) {
        // Public and synthetic, with no generic signature or exceptions; the name and descriptor
        // copy the inherited method, so the forwarder overrides it exactly.
        var method = new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, name, descriptor, null, null);
        // isBridge finds forwarders by this descriptor; the list is a mutable ArrayList so further
        // annotations can still be appended.
        method.invisibleAnnotations = new ArrayList<>(List.of(new AnnotationNode(MARKER)));
        var code = method.instructions;
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        var slot = 1;
        // Each argument is loaded with its typed load opcode, and long and double take two slots.
        // For (IJLjava/lang/String;)V the int sits at 1, the long at 2–3 and the String at 4, so
        // slot ends at 5.
        for (var argument : Type.getArgumentTypes(descriptor)) {
            code.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), slot));
            slot += argument.getSize();
        }
        // Invokespecial goes straight to owner's implementation and skips the virtual dispatch
        // that would reach the added default; the interface flag must match what owner is.
        code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, owner, name, descriptor, ownerIsInterface));
        var result = Type.getReturnType(descriptor);
        // The opcode is picked from the return type: IRETURN, LRETURN, ARETURN and so on, or
        // RETURN for void.
        code.add(new InsnNode(result.getOpcode(Opcodes.IRETURN)));
        // Locals are exactly the slots used. At the call the stack holds this plus every argument,
        // which is slot words, and afterwards only the result, so the maximum covers both; the
        // example above gives 5 and 5.
        method.maxLocals = slot;
        method.maxStack = Math.max(slot, result.getSize());
        return method;
    }

    /** Whether the node is one of the forwarders we planted. */
    public static boolean isBridge(MethodNode method) {
        // A null list means the method has no invisible annotations at all.
        return method.invisibleAnnotations != null && method.invisibleAnnotations.stream()
                .anyMatch(a -> MARKER.equals(a.desc));
    }

    /**
     * The forwarders the interfaces added to this class imply, with the classes
     * that define the defaults resolved through the lookup.
     */
    static List<DefaultBridge> of(String internal, Collection<String> addedInterfaces,
                                  Function<String, ClassNode> classes) {
        // An unknown class or an empty set of added interfaces yields no forwarders.
        var node = classes.apply(internal);
        if (node == null || addedInterfaces.isEmpty()) {
            return List.of();
        }
        // Only classes have a superclass chain worth walking; for an interface just its direct
        // interfaces are checked.
        var isClass = (node.access & Opcodes.ACC_INTERFACE) == 0;
        var superclasses = isClass ? superclasses(node, classes) : List.<ClassNode>of();
        // Signatures, as name plus descriptor, declared by the class or any superclass at any
        // access level; a declared method already wins over a default, so it needs no forwarder.
        var declared = new HashSet<String>();
        for (var m : node.methods) {
            declared.add(m.name + m.desc);
        }
        for (var sup : superclasses) {
            for (var m : sup.methods) {
                declared.add(m.name + m.desc);
            }
        }
        // Signature-to-defining-interface map over all added interfaces; addedHierarchy collects
        // every interface they reach, for the checks below.
        var addedDefaults = new HashMap<String, String>();
        var addedHierarchy = new HashSet<String>();
        for (var itf : addedInterfaces) {
            defaults(itf, classes, addedDefaults, addedHierarchy);
        }
        var result = new ArrayList<DefaultBridge>();
        var bridged = new HashSet<String>();

        for (var direct : node.interfaces) {
            if (addedInterfaces.contains(direct)) {
                continue;
            }
            // Fresh maps for each direct interface, so hierarchy holds only that interface's own
            // supers and the forwarder can name this direct interface as invokespecial owner.
            var inherited = new HashMap<String, String>();
            var hierarchy = new HashSet<String>();
            defaults(direct, classes, inherited, hierarchy);
            for (var e : inherited.entrySet()) {
                var key = e.getKey();
                var other = addedDefaults.get(key);
                // A forwarder is made only when an added interface has the same default, the class
                // does not declare it, the added default's interface is not inside this existing
                // hierarchy, and the existing default's interface is not in the added hierarchy.
                // bridged.add keeps the first owner found for a signature.
                if (other != null && !declared.contains(key)
                        && !hierarchy.contains(other) && !addedHierarchy.contains(e.getValue())
                        && bridged.add(key)) {
                    // The key is name plus descriptor, so it is split at the first '(': "run()V"
                    // gives "run" and "()V".
                    var i = key.indexOf('(');
                    result.add(new DefaultBridge(internal, direct, key.substring(0, i), key.substring(i)));
                }
            }
        }

        // A default from an interface a superclass implements reaches the class just the
        // same; it is forwarded through the direct superclass.
        if (isClass && node.superName != null) {
            // All superclasses' interfaces share one map, so the first definition met, walking
            // from the nearest superclass, keeps the signature.
            var inherited = new HashMap<String, String>();
            var hierarchy = new HashSet<String>();
            for (var sup : superclasses) {
                for (var itf : sup.interfaces) {
                    defaults(itf, classes, inherited, hierarchy);
                }
            }
            for (var e : inherited.entrySet()) {
                var key = e.getKey();
                var other = addedDefaults.get(key);
                if (other != null && !declared.contains(key)
                        && !hierarchy.contains(other) && !addedHierarchy.contains(e.getValue())
                        && bridged.add(key)) {
                    var i = key.indexOf('(');
                    // The owner is the direct superclass even when the default came from a more
                    // distant superclass's interface.
                    result.add(new DefaultBridge(internal, node.superName, key.substring(0, i), key.substring(i)));
                }
            }
        }
        return result;
    }

    /**
     * Null when there is no superName, as for java/lang/Object, or when the lookup does not know
     * the superclass.
     */
    static ClassNode superclass(ClassNode node, Function<String, ClassNode> classes) {
        return node.superName == null ? null : classes.apply(node.superName);
    }

    /**
     * Nearest superclass first; seen starts with the class itself, and the walk stops at an
     * unknown class or a repeated name, so a cycle cannot loop.
     */
    private static List<ClassNode> superclasses(ClassNode node, Function<String, ClassNode> classes) {
        var result = new ArrayList<ClassNode>();
        var seen = new HashSet<String>();
        seen.add(node.name);
        for (var sup = superclass(node, classes); sup != null && seen.add(sup.name);
             sup = superclass(sup, classes)) {
            result.add(sup);
        }
        return result;
    }

    /** Default-providing methods an interface and its supers carry, first definition per signature. */
    static void defaults(String internal, Function<String, ClassNode> classes,
                                 Map<String, String> defaults, Set<String> hierarchy) {
        // hierarchy doubles as the visited set, so a diamond or a cycle is walked once; a name is
        // recorded even when its lookup then fails.
        if (!hierarchy.add(internal)) {
            return;
        }
        var node = classes.apply(internal);
        if (node == null) {
            return;
        }
        for (var m : node.methods) {
            // Non-static, non-abstract, non-private and not <clinit> or <init>: on an interface
            // these are the default methods.
            if ((m.access & (Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_PRIVATE)) == 0
                    && !m.name.startsWith("<")) {
                // Own methods are stored before the supers are walked, so a sub-interface's
                // override wins: if A extends B and both define run()V, the map holds run()V to A.
                defaults.putIfAbsent(m.name + m.desc, internal);
            }
        }
        for (var sup : node.interfaces) {
            defaults(sup, classes, defaults, hierarchy);
        }
    }
}
