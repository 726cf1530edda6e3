/*
 * Abstracts where class bytes come from. read is the only method to implement, and readNode parses
 * its result with ASM. or and memoised wrap a source into a new one, so sources can be chained and
 * cached.
 */
package io.github.jalberio.fabricated.core.bytecode;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/**
 * A source of raw class bytes by internal name, abstracting the containers
 * and loaders classes come from.
 */
@FunctionalInterface
public interface ClassBytesSource {

    /**
     * The bytes of the given class (an internal name, e.g. {@code net/minecraft/class_437}),
     * or {@code null} if it is absent from this source.
     */
    byte[] read(String internalName) throws IOException;

    /**
     * The parsed class node for {@code internalName}, or {@code null} when it is
     * absent or cannot be read.
     */
    default ClassNode readNode(String internalName, int parsingOptions) {
        // Any read or parse failure, including deep recursion or memory exhaustion on malformed
        // bytes, becomes null, so callers cannot tell an absent class from a broken one.
        try {
            var data = read(internalName);
            if (data == null) return null;
            var node = new ClassNode();
            new ClassReader(data).accept(node, parsingOptions);
            return node;
        } catch (IOException | RuntimeException | StackOverflowError | OutOfMemoryError e) {
            return null;
        }
    }

    /** A source backed by no classes. */
    ClassBytesSource EMPTY = name -> null;

    /** A source that prefers this one and falls back to {@code other}. */
    default ClassBytesSource or(ClassBytesSource other) {
        return name -> {
            var data = read(name);
            // other is asked only when this source answers null. An IOException thrown here
            // propagates without trying the fallback.
            return data != null ? data : other.read(name);
        };
    }

    /** Caches reads across calls. */
    default ClassBytesSource memoised() {
        // ConcurrentHashMap cannot store null, so this private empty array marks cached misses.
        // The identity check below keeps it apart from a real zero-length result.
        var absent = new byte[0];
        Map<String, byte[]> read = new ConcurrentHashMap<>();
        return name -> {
            var kept = read.get(name);
            if (kept == null) {
                var data = read(name);
                // Two threads may read the same name at once. putIfAbsent keeps the first stored
                // result so every caller gets the same array, and a null return means this
                // thread's value is the one that was stored.
                kept = read.putIfAbsent(name, data != null ? data : absent);
                if (kept == null) kept = data != null ? data : absent;
            }
            return kept == absent ? null : kept;
        };
    }
}
