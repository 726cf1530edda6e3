/*
 * Groups the external inputs of a translation into one value: versions, side, naming namespace,
 * mappings, class sources and indexes, plus per-package and per-field tables. After construction,
 * the map components iterate in key order, whatever map type the caller passed.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.bytecode.ClassIndex;
import io.github.jalberio.fabricated.core.bytecode.InstalledClasses;
import io.github.jalberio.fabricated.core.bytecode.SeamConflicts;
import io.github.jalberio.fabricated.core.remap.LazyMappingTable;

import java.util.Map;

/**
 * Environment inputs to a translation. Intermediary translation requires mappings; the maps are copied into sorted,
 * unmodifiable form.
 */
public record TranslationEnvironment(
        String minecraftVersion,
        String neoForgeVersion,
        boolean clientSide,
        Namespace namespace,
        String runtimeMixinVersion,
        String mixinExtrasVersion,
        String lowestMixinBehavior,
        String fabricatedBuild,
        LazyMappingTable mappings,
        String mappingsHash,
        ClassIndex game,
        ClassBytesSource untransformable,
        ClassBytesSource vanilla,
        InstalledClasses installed,
        ClassIndex installedIndex,
        Map<String, String> unsupportedPackages,
        PlatformDescriptor descriptor,
        Map<String, String> bridgedFields,
        java.util.Map<String, SeamConflicts.Conflict> seamsKept) {

    public static final int TRANSLATION_SCHEMA = 42;

    public enum Namespace { INTERMEDIARY, OFFICIAL }

    public TranslationEnvironment {
        // Official-namespace translation may pass null mappings; intermediary without mappings is
        // rejected before any copying.
        if (namespace == Namespace.INTERMEDIARY && mappings == null)
            throw new IllegalArgumentException("Intermediary translation requires mappings");
        // The `TreeMap` copies throw on a null map or a null key, so these three components must
        // be non-null.
        unsupportedPackages = java.util.Collections.unmodifiableMap(new java.util.TreeMap<>(unsupportedPackages));
        bridgedFields = java.util.Collections.unmodifiableMap(new java.util.TreeMap<>(bridgedFields));
        seamsKept = java.util.Collections.unmodifiableMap(new java.util.TreeMap<>(seamsKept));
    }

    /**
     * Turns `clientSide` into the string `client` or `server`.
     */
    public String side() { return clientSide ? "client" : "server"; }
}
