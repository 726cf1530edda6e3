/*
 * Finds and applies new names for a mixin's private instance methods whose name and descriptor
 * match an interface default that a target inherits without overriding. renames keeps only
 * candidates that addedAsIs accepts, asks hidden which of them collide for each target, and picks
 * fresh names that no method of the mixin already uses. hidden walks the target's superclasses and
 * interfaces with DefaultBridge.superclass and DefaultBridge.defaults. rewrite applies the
 * resulting map to any class's bytes, touching only references whose owner is the mixin.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.bytecode.Annotations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Renames a mixin's private methods that would share name and descriptor with a default
 * method its targets inherit from an interface.
 */
final class HiddenDefaults {

    private HiddenDefaults() {

    }

    /**
     * Annotation descriptors starting with one of these prefixes count as mixin annotations.
     */
    private static final String MIXIN_PACKAGE = "Lorg/spongepowered/asm/mixin/";

    private static final String MIXINEXTRAS_PACKAGE = "Lcom/llamalad7/mixinextras/";

    private static final String UNIQUE = MIXIN_PACKAGE + "Unique;";

    /**
     * The rename entries ("name" + descriptor to the new name) for one mixin's
     * added private methods over its targets.
     */
    static Map<String, String> renames(ClassNode mixin, Collection<String> targets, Function<String, ClassNode> classes) {
        // names holds every method name of the mixin whatever its descriptor, so a new name never
        // matches an existing method name at all.
        var added = new HashSet<String>();
        var names = new HashSet<String>();
        for (var m : mixin.methods) {
            names.add(m.name);
            if (addedAsIs(m)) {
                added.add(m.name + m.desc);
            }
        }
        // A TreeMap keeps entries in key order, so the result does not depend on hash iteration;
        // an empty map means nothing to rename.
        var renames = new TreeMap<String, String>();
        if (added.isEmpty()) {
            return renames;
        }
        for (var target : targets) {
            var node = classes.apply(target);
            // Unknown targets and interface targets are skipped.
            if (node == null || (node.access & Opcodes.ACC_INTERFACE) != 0) {
                continue;
            }
            for (var key : hidden(node, mixin.interfaces, added, classes)) {
                var i = key.indexOf('(');
                var base = key.substring(0, i);
                // For key "tick()V" in mixin "a/M" the first choice is "tick$fabricated$" plus the
                // hex hash of "a/M"; if a method already has that name, "$2", then "$3" and so on
                // is appended.
                var renamed = base + "$fabricated$" + Integer.toHexString(mixin.name.hashCode());
                for (var n = 2; names.contains(renamed); n++) {
                    renamed = base + "$fabricated$" + Integer.toHexString(mixin.name.hashCode()) + "$" + n;
                }
                // A key reported by several targets keeps its first name; a new name is only
                // reserved when it is stored, so later keys avoid it.
                if (renames.putIfAbsent(key, renamed) == null) {
                    names.add(renamed);
                }
            }
        }
        return renames;
    }

    /** A private, non-static, concrete method carrying no mixin annotation other than Unique. */
    private static boolean addedAsIs(MethodNode m) {
        // The mask must equal exactly ACC_PRIVATE: a private static method gives PRIVATE|STATIC
        // and is rejected, and constructors and <clinit> are excluded by name.
        if ((m.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT)) != Opcodes.ACC_PRIVATE
                || m.name.startsWith("<")) {
            return false;
        }
        // Any annotation under either prefix except Unique disqualifies the method; annotations
        // from other packages do not.
        for (AnnotationNode a : Annotations.all(m)) {
            if (!a.desc.equals(UNIQUE)
                    && (a.desc.startsWith(MIXIN_PACKAGE) || a.desc.startsWith(MIXINEXTRAS_PACKAGE))) {
                return false;
            }
        }
        return true;
    }

    /** The mixin additions the target does not declare but an interface of it has a default for. */
    private static List<String> hidden(ClassNode target, List<String> mixinInterfaces,
                                       Set<String> added, Function<String, ClassNode> classes) {
        // Declared covers the target's own methods at any access plus non-static, non-private
        // superclass methods, since those take precedence over a default and leave no collision.
        var declared = new HashSet<String>();
        for (var m : target.methods) {
            declared.add(m.name + m.desc);
        }
        // Interfaces come from the target, from the mixin, which adds its own onto the target, and
        // from every superclass; supers stops the walk on a repeated name.
        var interfaces = new ArrayList<>(target.interfaces);
        interfaces.addAll(mixinInterfaces);
        var supers = new HashSet<String>();
        for (var sup = DefaultBridge.superclass(target, classes);
             sup != null && supers.add(sup.name); sup = DefaultBridge.superclass(sup, classes)) {
            for (var m : sup.methods) {
                if ((m.access & (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE)) == 0) {
                    declared.add(m.name + m.desc);
                }
            }
            interfaces.addAll(sup.interfaces);
        }
        var defaults = new HashMap<String, String>();
        var hierarchy = new HashSet<String>();
        // One shared hierarchy set makes each interface walked once across all roots; only whether
        // a key is present is used afterwards.
        for (var itf : interfaces) {
            DefaultBridge.defaults(itf, classes, defaults, hierarchy);
        }
        var hidden = new ArrayList<String>();
        for (var key : added) {
            if (defaults.containsKey(key) && !declared.contains(key)) {
                hidden.add(key);
            }
        }
        return hidden;
    }

    /** The class with every reference to a renamed method of the mixin renamed, or null when nothing changed. */
    static byte[] rewrite(byte[] data, String mixin, Map<String, String> renames) {
        var reader = new ClassReader(data);
        var writer = new ClassWriter(0);
        // A one-element array, because the anonymous Remapper cannot assign a captured local.
        var changed = new boolean[]{false};
        reader.accept(new ClassRemapper(writer, new Remapper() {
            @Override
            public String mapMethodName(String owner, String name, String descriptor) {
                // ClassRemapper passes the class's own name as owner for its method declarations,
                // so the mixin's declarations are renamed along with calls that name the mixin as
                // owner; references through any other owner are left alone.
                var renamed = owner.equals(mixin) ? renames.get(name + descriptor) : null;
                if (renamed == null) {
                    return name;
                }
                changed[0] = true;
                return renamed;
            }
        }), 0);
        // Null lets the caller keep the original bytes when no reference matched.
        return changed[0] ? writer.toByteArray() : null;
    }
}
