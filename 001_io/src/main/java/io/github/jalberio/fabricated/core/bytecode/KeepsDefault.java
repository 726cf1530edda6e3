/*
 * Tells whether a runtime class keeps a method as declared by a given extension class or
 * interface, by walking its superclasses and the interfaces between them with reflection. Each
 * class's answer is kept in slot 0 of an array held by a ClassValue defined as a hidden class;
 * when that cannot be defined, every call recomputes. The public entry points combine a state
 * object with a block object, and any failure to inspect counts as overriding, so callers treat
 * the method as changed. Nothing calls this class itself: VanillaCalls copies its methods into
 * each game class where it puts calls back, so the lookup is that class's and the cache's bytes
 * come as a string constant it holds.
 */
package io.github.jalberio.fabricated.core.bytecode;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * Whether an object's class overrides a method below a given base class, with
 * the answers cached per class in a {@link ClassValue}.
 */
final class KeepsDefault {
    private KeepsDefault() {
    }

    /** The answer cache, defined as a hidden class from these bytes, or {@code null} when that fails. */
    static ClassValue<Object[]> known(String slots) {
        try {
            // The string's characters become bytes one for one through ISO-8859-1, and the class
            // is initialized. It needs a no-argument constructor and must be a ClassValue whose
            // arrays have a slot 0, since answer and keep use index 0.
            Class<?> type = MethodHandles.lookup()
                    .defineHiddenClass(slots.getBytes(StandardCharsets.ISO_8859_1), true)
                    .lookupClass();
            return (ClassValue<Object[]>) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null; // no cache; every answer is computed
        }
    }

    /** A stored answer — {@code null} when there is no cache or none kept. */
    private static Boolean answer(ClassValue<Object[]> known, Class<?> type) {
        // Slot 0 stays null until keep stores an answer for that class.
        return known == null ? null : (Boolean) known.get(type)[0];
    }

    private static void keep(ClassValue<Object[]> known, Class<?> type, Boolean overrides) {
        if (known != null) {
            // Writes into the array the ClassValue holds for the class, without a lock; concurrent
            // callers store the same computed answer.
            known.get(type)[0] = overrides;
        }
    }

    /**
     * Whether neither the state's class nor the block's class overrides the
     * method; {@code false} when that cannot be told.
     */
    static boolean keepsDefault(ClassValue<Object[]> known, Object state, Object block,
                                 Class<?> stateExtension, Class<?> blockExtension,
                                 String name, Class<?>[] stateParams,
                                 Class<?>[] blockParams) {
        try {
            // The && stops early, so the block's class is not inspected when the state's class
            // overrides. Any failure gives false, meaning the default is not kept.
            return !overrides(known, state.getClass(), stateExtension, name, stateParams)
                    && !overrides(known, block.getClass(), blockExtension, name, blockParams);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * {@link #keepsDefault}, where the state's class must also not override
     * {@code baseName} below {@code base}.
     */
    static boolean keepsDefaultAndMethod(ClassValue<Object[]> known, Object state, Object block,
                                          Class<?> stateExtension, Class<?> blockExtension,
                                          String name, Class<?>[] stateParams,
                                          Class<?>[] blockParams,
                                          Class<?> base, String baseName, Class<?>[] baseParams) {
        try {
            // The combined answer for both state methods is kept in the state class's single slot.
            return !overridesEither(known, state.getClass(), stateExtension, name, stateParams,
                            base, baseName, baseParams)
                    && !overrides(known, block.getClass(), blockExtension, name, blockParams);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** The NeoForge class, else the Forge one, else {@code null}. */
    static Class<?> type(Class<?> from, String neoForge, String forge) {
        // Uses from's loader so names resolve as they would for from, and false skips static
        // initialization.
        ClassLoader loader = from.getClassLoader();
        try {
            return Class.forName(neoForge, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            try {
                return Class.forName(forge, false, loader);
            } catch (ClassNotFoundException | LinkageError unknown) {
                return null;
            }
        }
    }

    /**
     * Whether {@code type} overrides either method, kept as one answer and
     * {@code true} when it cannot be told.
     */
    static boolean overridesEither(ClassValue<Object[]> known, Class<?> type,
                                    Class<?> extension, String name, Class<?>[] params,
                                    Class<?> base, String baseName, Class<?>[] baseParams) {
        Boolean answer = answer(known, type);
        if (answer == null) {
            try {
                answer = declaresOver(type, extension, name, params)
                        || declaresOver(type, base, baseName, baseParams);
            } catch (RuntimeException | LinkageError e) {
                // A class that cannot be inspected counts as overriding, and that answer is kept,
                // so it is not retried.
                answer = true;
            }
            keep(known, type, answer);
        }
        return answer;
    }

    /**
     * Whether {@code object}'s class keeps {@code base}'s {@code name};
     * {@code false} when that cannot be told.
     */
    static boolean keepsMethod(ClassValue<Object[]> known, Object object, Class<?> base,
                                String name, Class<?>[] params) {
        try {
            return !overrides(known, object.getClass(), base, name, params);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * The kept answer — 1 when both keep the default, 0 when one overrides,
     * -1 when one has no answer kept yet.
     */
    static int asked(ClassValue<Object[]> known, Object state, Object block) {
        // The state is asked first, and the block only when the state keeps the default; state -1
        // gives -1, while state 1 with block 0 gives 0.
        int answer = asked(known, state);
        return answer != 1 ? answer : asked(known, block);
    }

    static int asked(ClassValue<Object[]> known, Object object) {
        Boolean overrides = answer(known, object.getClass());
        return overrides == null ? -1 : (overrides ? 0 : 1);
    }

    static boolean overrides(ClassValue<Object[]> known, Class<?> type,
                              Class<?> extension, String name, Class<?>[] params) {
        Boolean answer = answer(known, type);
        if (answer == null) {
            // a class that cannot be inspected counts as overriding
            try {
                answer = declaresOver(type, extension, name, params);
            } catch (RuntimeException | LinkageError e) {
                answer = true;
            }
            keep(known, type, answer);
        }
        return answer;
    }

    /**
     * Whether {@code type}, or anything it extends below {@code extension},
     * declares {@code name} with {@code params}, including interfaces between
     * them that extend {@code extension}.
     */
    static boolean declaresOver(Class<?> type, Class<?> extension, String name, Class<?>[] params) {
        // Checks type and each superclass strictly below extension; for C extends B extends Ext it
        // checks C and B but not Ext. For an interface, getSuperclass is null, so the loop runs
        // once.
        for (Class<?> c = type; c != null && c != extension; c = c.getSuperclass()) {
            if (declares(c, name, params)) {
                return true;
            }
            for (Class<?> itf : c.getInterfaces()) {
                // Only interfaces that are subtypes of extension, other than extension itself, are
                // searched, and they are searched recursively.
                if (itf != extension && extension.isAssignableFrom(itf)
                        && declaresOver(itf, extension, name, params)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether {@code c} itself declares the method; synthetic methods count only as bridges. */
    static boolean declares(Class<?> c, String name, Class<?>[] params) {
        try {
            // getDeclaredMethod needs the exact parameter types and ignores the return type.
            // Bridges count as declarations, while other synthetic methods do not.
            Method method = c.getDeclaredMethod(name, params);
            return !method.isSynthetic() || method.isBridge();
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

}
