/*
 * The parent oracle the remappers consult to find who declares an inherited plain method. An
 * oracle answers a class's direct parents, superclass first, or null for a class it doesn't know,
 * and or chains oracles so the next one is asked only about what the first doesn't know. The
 * static factories read parents from class files, or from an index of the running game, whose
 * names are Mojang's: there the question is mapped into Mojang names and the answers mapped back
 * into intermediary ones, so the remapper sees a single namespace.
 */
package io.github.jalberio.fabricated.core.remap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.objectweb.asm.ClassReader;

/**
 * Knows the direct parents (superclass, then interfaces) of classes, by internal name.
 */
@FunctionalInterface
public interface Supertypes {

    /** Knows no class at all. */
    Supertypes NONE = internalName -> null;

    /**
     * The direct parents of {@code internalName}, the superclass first and then the interfaces,
     * or null when the class is unknown here.
     */
    List<String> of(String internalName);

    /** Asks this oracle first and {@code other} about the classes this one doesn't know. */
    default Supertypes or(Supertypes other) {
        return internalName -> {
            List<String> direct = of(internalName);
            return direct != null ? direct : other.of(internalName);
        };
    }

    /**
     * The direct parents of the class {@code reader} holds: its superclass, when it has one, then
     * its interfaces in declaration order.
     */
    static List<String> of(ClassReader reader) {
        String[] interfaces = reader.getInterfaces();
        List<String> direct = new ArrayList<>(interfaces.length + 1);
        // java/lang/Object and module-info have no superclass.
        if (reader.getSuperName() != null) {
            direct.add(reader.getSuperName());
        }
        direct.addAll(List.of(interfaces));
        return direct;
    }

    /**
     * Reads parents from class files: {@code classFiles} gives a class's bytes by internal name,
     * or null when it has none. A class whose bytes can't be parsed is unknown.
     */
    static Supertypes ofClassFiles(Function<String, byte[]> classFiles) {
        return internalName -> {
            byte[] data = classFiles.apply(internalName);
            if (data == null) {
                return null;
            }
            try {
                return of(new ClassReader(data));
            } catch (RuntimeException unreadable) {
                return null;
            }
        };
    }

    /**
     * Reads parents from {@code runtime}, which knows classes by their Mojang names, for callers
     * that ask in intermediary names: the question goes through {@code table}'s class mapping and
     * each answer back through its reverse.
     */
    static Supertypes ofRuntime(Function<String, List<String>> runtime, MappingTable table) {
        return internalName -> {
            List<String> direct = runtime.apply(table.mapClass(internalName));
            if (direct == null) {
                return null;
            }
            List<String> unmapped = new ArrayList<>(direct.size());
            for (String type : direct) {
                unmapped.add(table.unmapClass(type));
            }
            return unmapped;
        };
    }
}
