/*
 * Rewrites class bytes so that references to relocated copies of the injector, sugar and
 * expression API (any package prefix ending in "mixinextras/") point at the OWN package, and later
 * undoes that rewrite on output classes and on finding texts. view wraps a class source so every
 * read passes through canonical, which records in a concurrent map the one prefix each rewritten
 * class used. The relocated overloads read that map, so canonical must have seen a class before
 * its output or findings are mapped back; classes never recorded pass through unchanged.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.bytecode.ClassFiles;
import io.github.jalberio.fabricated.core.mixin.PreflightFinding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

final class RelocatedMixinExtras {
    private static final String OWN = "com/llamalad7/";
    private static final Pattern API = Pattern.compile(
            "((?:[A-Za-z_$][A-Za-z0-9_$]*/)+)mixinextras/((?:injector|sugar|expression)/[A-Za-z0-9_$/]+)");
    private static final Pattern OWN_IN_DESCRIPTOR =
            Pattern.compile("Lcom/llamalad7/mixinextras/((?:injector|sugar|expression)/[A-Za-z0-9_$/]+);");
    private static final String MARK = "mixinextras/";

    private final Map<String, String> prefixes = new ConcurrentHashMap<>();

    ClassBytesSource view(ClassBytesSource classes) {
        return name -> canonical(name, classes.read(name));
    }

    byte[] canonical(String internalName, byte[] bytes) {
        // Null bytes, classes that live inside a mixinextras package, and class files whose raw
        // bytes never contain the marker are returned as is without parsing.
        if (bytes == null || internalName.contains(MARK) || !ClassFiles.contains(bytes, MARK)) {
            return bytes;
        }
        var relocated = new HashSet<String>();
        // One-element array so the anonymous Remapper can raise the flag.
        var own = new boolean[1];
        var toOwn = new Remapper() {
            @Override
            public String map(String name) {
                var m = API.matcher(name);
                if (!m.matches()) {
                    return name;
                }
                // References already under OWN are kept but flagged, because a class mixing OWN
                // and relocated references is left unchanged below.
                if (m.group(1).equals(OWN)) {
                    own[0] = true;
                    return name;
                }
                // For example "a/b/mixinextras/injector/Foo" records "a/b/" and maps to
                // "com/llamalad7/mixinextras/injector/Foo".
                relocated.add(m.group(1));
                return OWN + "mixinextras/" + m.group(2);
            }
        };
        byte[] remapped;
        try {
            remapped = remap(bytes, toOwn);
        } catch (RuntimeException e) {
            return bytes;
        }
        // Only a class using exactly one foreign prefix and no OWN references is recorded;
        // otherwise the original bytes are returned, so the reverse mapping never touches it.
        if (relocated.size() == 1 && !own[0]) {
            prefixes.put(internalName, relocated.iterator().next());
            return remapped;
        }
        return bytes;
    }

    byte[] relocated(String internalName, byte[] bytes) {
        var prefix = prefixes.get(internalName);
        if (prefix == null || bytes == null) {
            return bytes;
        }
        return remap(bytes, new Remapper() {
            @Override
            public String map(String name) {
                var m = API.matcher(name);
                // Inverse of canonical: OWN API names get the recorded prefix back, everything
                // else is unchanged.
                return m.matches() && m.group(1).equals(OWN)
                        ? prefix + MARK + m.group(2)
                        : name;
            }
        });
    }

    Map<String, byte[]> relocated(Map<String, byte[]> classes) {
        if (prefixes.isEmpty()) {
            return classes;
        }
        var out = new LinkedHashMap<String, byte[]>();
        for (var e : classes.entrySet()) {
            var name = e.getKey();
            // Keys are file paths; only ".class" entries are mapped, with the suffix stripped to
            // form the internal-name key, and the LinkedHashMap keeps input order.
            out.put(name, name.endsWith(".class")
                    ? relocated(name.substring(0, name.length() - ".class".length()), e.getValue())
                    : e.getValue());
        }
        return out;
    }

    void relocateFindings(List<PreflightFinding> findings, int from) {
        if (prefixes.isEmpty()) {
            return;
        }
        // Replaces entries in place from index from onward; earlier entries are left untouched.
        for (var i = from; i < findings.size(); i++) {
            findings.set(i, relocated(findings.get(i)));
        }
    }

    List<PreflightFinding> relocated(List<PreflightFinding> findings) {
        if (prefixes.isEmpty()) {
            return findings;
        }
        var out = new ArrayList<PreflightFinding>(findings.size());
        for (var f : findings) {
            out.add(relocated(f));
        }
        return out;
    }

    private PreflightFinding relocated(PreflightFinding f) {
        // The mixin name is dotted, so it is turned into internal form to match the keys recorded
        // by canonical.
        var prefix = f.mixin() == null ? null : prefixes.get(f.mixin().replace('.', '/'));
        if (prefix == null) {
            return f;
        }
        return new PreflightFinding(
                f.severity(),
                f.config(),
                f.mixin(),
                relocated(f.message(), prefix),
                relocated(f.suggestion(), prefix),
                f.handler() == null ? null : relocated(f.handler(), prefix));
    }

    /**
     * Only descriptor-shaped text is rewritten: with prefix "a/b/",
     * "Lcom/llamalad7/mixinextras/sugar/Local;" becomes "La/b/mixinextras/sugar/Local;";
     * quoteReplacement keeps any "$" in the prefix literal.
     */
    private static String relocated(String text, String prefix) {
        return text == null || !text.contains(OWN)
                ? text
                : OWN_IN_DESCRIPTOR
                        .matcher(text)
                        .replaceAll(Matcher.quoteReplacement("L" + prefix + MARK) + "$1;");
    }

    private static byte[] remap(byte[] bytes, Remapper remapper) {
        // Flag 0 recomputes neither frames nor max sizes; renaming types leaves stack depths
        // unchanged, so the values read from the input remain valid.
        var writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
        return writer.toByteArray();
    }
}
