/*
 * Renames class, method, field and record-component names and string constants from intermediary
 * to dev names, for ASM's class-remapping visitors. Class names go straight to the mapping table.
 * A method name that is not an intermediary token is first tried as a plain method, on its owner
 * and then on its ancestors, found breadth-first through the Supertypes oracle. Tokens, and the
 * token after a single host$ prefix, go to the table's member mapping. The ancestor lists are
 * cached per owner in a concurrent map that lives as long as the instance, so one remapper can
 * serve many classes, and threads, without walking the same hierarchy twice.
 */
package io.github.jalberio.fabricated.core.remap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Remapper;

/**
 * The ASM {@link Remapper} that renames intermediary class and member names through a
 * {@link MappingTable}.
 *
 * <p>It remaps:
 *
 * <ul>
 *   <li>member names that are bare intermediary tokens ({@code method_4012}, {@code
 *       field_1234}, {@code comp_7});</li>
 *   <li>the token part of a {@code host$method_4012}-style name, keeping the prefix;</li>
 *   <li>plain method names the table knows, looked up along the owner's supertypes;</li>
 *   <li>invokedynamic and lambda method names;</li>
 *   <li>string constants, through the {@link TokenRemapper}.</li>
 * </ul>
 */
public final class IntermediaryRemapper extends Remapper {

    /**
     * An intermediary token carried behind a {@code host$} prefix, in any spelling
     * ({@code method_}/{@code field_}/{@code comp_}).
     */
    private static final Pattern PREFIXED =
            Pattern.compile("[^$]+\\$(?:method|field|comp)_\\d+");

    private final MappingTable table;
    private final TokenRemapper tokens;

    /** What is known about the parents of each class in play. */
    private final Supertypes supertypes;

    /** Memoised supertype walk per owner (owner → all its ancestors, breadth-first). */
    private final Map<String, List<String>> ancestors = new ConcurrentHashMap<>();

    /**
     * Creates a remapper backed by {@code table}, knowing the parents {@code supertypes} reports.
     *
     * @param table the intermediary → dev mapping
     * @param supertypes the parent oracle used to resolve inherited plain methods
     */
    public IntermediaryRemapper(MappingTable table, Supertypes supertypes) {
        this.table = table;
        // Built over the same table, so string constants and bytecode names are renamed from one
        // source.
        this.tokens = new TokenRemapper(table);
        this.supertypes = supertypes;
    }

    /**
     * Returns the token remapper used for string constants, service files and refmaps.
     *
     * @return the underlying {@link TokenRemapper}
     */
    public TokenRemapper tokens() {
        return tokens;
    }

    @Override
    public String map(String internalName) {
        return table.mapClass(internalName);
    }

    /**
     * Maps a method name: a name that is not an intermediary token is first tried as a plain
     * method of the owner or its ancestors; anything else is mapped as a member.
     */
    @Override
    public String mapMethodName(String owner, String name, String descriptor) {
        // The token test only looks at the prefix, so plain-method resolution is skipped for
        // anything starting with method_, field_ or comp_.
        if (!isIntermediaryMember(name)) {
            String plain = plainMethod(owner, name, descriptor);
            if (plain != null) {
                return plain;
            }
        }
        // Reached for tokens and for plain names the table cannot resolve; mapMember leaves a name
        // that is neither a token nor host$token unchanged.
        return mapMember(owner, name, descriptor);
    }

    /**
     * Resolves a plain method name: when the owner does not declare the method itself, the first
     * ancestor that does decides; otherwise the table's mapping for the owner, or null.
     */
    private String plainMethod(String owner, String name, String descriptor) {
        // The ancestor walk runs only when there is an owner, the table treats this name and
        // descriptor as a plain method, and the owner does not declare it. A method the owner
        // declares itself falls through to the owner's own mapping below.
        if (owner != null
                && table.isPlainMethod(name, descriptor)
                && table.ownPlainMethod(owner, name, descriptor) == null) {
            // First match wins in breadth-first order, so a nearer declarer beats a farther one.
            // For example, if C extends B extends A and both B and A declare the method, B's name
            // is used for C.
            for (String ancestor : ancestors(owner)) {
                String inherited = table.ownPlainMethod(ancestor, name, descriptor);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        // May return null, which makes mapMethodName fall back to mapMember.
        return table.mapPlainMethod(owner, name, descriptor);
    }

    /**
     * Collects {@code owner}'s supertypes, transitively and breadth-first, from the parent oracle;
     * a class the oracle does not know ends that branch. Memoised per owner.
     */
    private List<String> ancestors(String owner) {
        // Two threads may both miss here and compute the same list; putIfAbsent keeps the first
        // one stored, and each caller returns its own equal copy.
        List<String> known = ancestors.get(owner);
        if (known != null) {
            return known;
        }
        List<String> found = new ArrayList<>();
        // The owner starts out as seen, so a cycle in the oracle's answers never lists the owner
        // as its own ancestor and the loop always ends.
        Set<String> seen = new HashSet<>(Set.of(owner));
        Deque<String> queue = new ArrayDeque<>(List.of(owner));
        while (!queue.isEmpty()) {
            List<String> direct = supertypes.of(queue.poll());
            // An unknown class ends only its own branch; the other types already queued are still
            // expanded.
            if (direct == null) {
                continue;
            }
            for (String type : direct) {
                // A type reached along two paths, such as an interface shared by a class and its
                // parent, is listed once, at its first and nearest position.
                if (seen.add(type)) {
                    found.add(type);
                    queue.add(type);
                }
            }
        }
        // Stored unmodifiable, because the same list is handed to every later caller for this
        // owner.
        List<String> all = List.copyOf(found);
        ancestors.putIfAbsent(owner, all);
        return all;
    }

    @Override
    public String mapFieldName(String owner, String name, String descriptor) {
        return mapMember(owner, name, descriptor);
    }

    private String mapMember(String owner, String name, String descriptor) {
        if (isIntermediaryMember(name)) {
            return table.mapMember(owner, name, descriptor);
        }
        // The indexOf test needs at least one character before the first '$' and serves as a cheap
        // check before the regex. The regex allows only one '$', so "a$b$method_1" stays as it is.
        // For "lambda$method_4012", split is 7, the prefix "lambda$" is kept and only
        // "method_4012" is looked up.
        if (name.indexOf('$') > 0 && PREFIXED.matcher(name).matches()) {
            // Prefixed host$intermediary reference: remap only the member, keep the host prefix.
            int split = name.indexOf('$') + 1;
            return name.substring(0, split) + table.mapMember(owner, name.substring(split), descriptor);
        }
        return name;
    }

    @Override
    public String mapRecordComponentName(String owner, String name, String descriptor) {
        // Record components use the same member lookup as fields.
        return mapFieldName(owner, name, descriptor);
    }

    // ----- lambda/invokedynamic support -----

    /**
     * Remaps an invokedynamic site's method name when it is an intermediary token, by name alone;
     * any other name stays as it is.
     */
    @Override
    public String mapInvokeDynamicMethodName(String name, String descriptor) {
        if (!isIntermediaryMember(name)) {
            return name;
        }
        // The lookup goes by name alone; when the table has no entry, the original name is
        // returned.
        String flat = table.mapMemberFlat(name); // no owner is known for a call site
        return flat != null ? flat : name;
    }

    /**
     * Remaps the plain interface method name of a {@code LambdaMetafactory} site: it is resolved as
     * a plain method of the functional interface the site returns, with the SAM descriptor. Other
     * names stay as they are.
     */
    public String mapLambdaMethodName(String name, String descriptor, Handle bootstrap, Object[] arguments) {
        // Only the bootstrap owner is checked, so every LambdaMetafactory bootstrap method
        // qualifies. The first bootstrap argument must be a method Type, which is the erased
        // signature of the interface method.
        if (!isIntermediaryMember(name)
                && bootstrap.getOwner().equals("java/lang/invoke/LambdaMetafactory")
                && arguments.length > 0
                && arguments[0] instanceof Type sam
                && sam.getSort() == Type.METHOD) {
            // The site's return type is the functional interface that declares the method.
            Type returned = Type.getReturnType(descriptor);
            if (returned.getSort() == Type.OBJECT) {
                // Uses the SAM descriptor, not the call site's factory descriptor. For example,
                // for a site "()Ljava/lang/Runnable;" named run with SAM "()V", run()V is resolved
                // on java/lang/Runnable.
                String plain = plainMethod(returned.getInternalName(), name, sam.getDescriptor());
                if (plain != null) {
                    return plain;
                }
            }
        }
        return name;
    }

    @Override
    public Object mapValue(Object value) {
        // Every String constant the ASM remapper passes through mapValue, such as ldc operands,
        // goes through the token remapper; other values get the stock handling.
        if (value instanceof String s) {
            return tokens.remap(s);
        }
        return super.mapValue(value);
    }

    /** Returns {@code true} when {@code name} is a member intermediary token. */
    static boolean isIntermediaryMember(String name) {
        // Only the prefix is checked, with no test for the digits after it.
        return name.startsWith("method_") || name.startsWith("field_") || name.startsWith("comp_");
    }
}
