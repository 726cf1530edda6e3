/*
 * Immutable output of AccessWidenerParser: the header's format and namespace tokens, plus three
 * lists kept in file order. Entries and interface injections record their 1-based source line for
 * later warnings; enum extensions do not.
 */
package io.github.jalberio.fabricated.core.accesswidener;

import java.util.List;

/**
 * One parsed access widener or class tweaker file.
 *
 * @param format {@code accessWidener} or {@code classTweaker}
 * @param namespace the file's own namespace header token
 * @param entries member-level widenings, in file order
 * @param injectedInterfaces class-tweaker interface injections
 * @param enumExtensions class-tweaker enum-constant additions
 */
public record AccessWidenerFile(
    String format,
    String namespace,
    List<Entry> entries,
    List<InjectedInterface> injectedInterfaces,
    List<EnumExtension> enumExtensions
) {
    /**
     * The parser rejects MUTABLE on classes and methods and EXTENDABLE on fields, so each Kind
     * pairs only with some Access values.
     */
    public enum Access { ACCESSIBLE, EXTENDABLE, MUTABLE }
    public enum Kind { CLASS, METHOD, FIELD }

    /**
     * One widening line. {@code name} and {@code descriptor} are null for
     * class-kind entries.
     */
    public record Entry(Access access, Kind kind, String owner,
                        String name, String descriptor, int line) {}

    /** {@code inject-interface <class> <interface>}; {@code genericSignature}
     * is the third token verbatim, {@code interfaceName} that token without
     * its type arguments. */
    public record InjectedInterface(String target, String interfaceName, String genericSignature, int line) {}

    /** {@code extend-enum <enum> <constant>}. */
    public record EnumExtension(String target, String constant) {}
}
