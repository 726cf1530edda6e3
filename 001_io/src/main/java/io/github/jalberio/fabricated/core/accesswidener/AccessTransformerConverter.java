package io.github.jalberio.fabricated.core.accesswidener;

import io.github.jalberio.fabricated.core.bytecode.ClassIndex;
import io.github.jalberio.fabricated.core.bytecode.PlatformConstructors;
import io.github.jalberio.fabricated.core.bytecode.PlatformRetypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts a parsed {@link AccessWidenerFile} into a NeoForge/Forge access
 * transformer config. When a game index is given, an entry naming a class or
 * member that doesn't exist in it is warned about and skipped.
 */
public final class AccessTransformerConverter {
    private AccessTransformerConverter() {}

    /** Generated AT entries, coupled with per-entry warnings. */
    public record Result(String accessTransformer, List<AccessWidenerFile.InjectedInterface> injectedInterfaces,
                         List<String> warnings, int lineCount) {
        public boolean isEmpty() { return lineCount == 0; }
    }

    /** Access modifier; the order is the widening order. */
    private enum Modifier { PUBLIC, PROTECTED, DEFAULT, PRIVATE }

    /** Everything widened or de-finaled on one target, merged across patterns. */
    private static final class Target {
        Modifier modifier = Modifier.PRIVATE;
        boolean removeFinal;

        void widen(Modifier m) {
            if (m.ordinal() < modifier.ordinal()) modifier = m;
        }

        String render(String target) {
            return modifier.name().toLowerCase(java.util.Locale.ROOT)
                + (removeFinal ? "-f" : "")
                + " " + target;
        }
    }

    /** Private fields that Forge's coremods replace with a getter: "owner name" to getter name. */
    public static final Map<String, String> FORGE_PRIVATE_FIELDS = Map.of(
        "net/minecraft/world/level/biome/Biome climateSettings", "getModifiedClimateSettings",
        "net/minecraft/world/level/biome/Biome specialEffects", "getModifiedSpecialEffects",
        "net/minecraft/world/effect/MobEffectInstance effect", "getEffect",
        "net/minecraft/world/level/block/LiquidBlock fluid", "getFluid",
        "net/minecraft/world/item/BucketItem content", "getFluid",
        "net/minecraft/world/level/block/FlowerPotBlock potted", "getPotted");

    /** Private fields that NeoForge's coremods replace with a getter: "owner name" to getter name. */
    public static final Map<String, String> NEOFORGE_PRIVATE_FIELDS = Map.of(
        "net/minecraft/world/level/biome/Biome climateSettings", "getModifiedClimateSettings",
        "net/minecraft/world/level/biome/Biome specialEffects", "getModifiedSpecialEffects",
        "net/minecraft/world/level/biome/Biome attributes", "getModifiedEnvironmentAttributes",
        "net/minecraft/world/level/levelgen/structure/Structure settings", "getModifiedStructureSettings",
        "net/minecraft/world/level/block/FlowerPotBlock potted", "getPotted");

    /** True when the field is hooked and, if the owner is known, its getter exists there. */
    private static boolean platformPrivate(Map<String, String> hookedFields, ClassIndex.ClassInfo owner, String field) {
        String getter = hookedFields.get(field);
        return getter != null
            && (owner == null || owner.methods().keySet().stream().anyMatch(m -> m.startsWith(getter + "(")));
    }

    /** {@code hookedFields} is the loader's private-field hook map above; a field
     * it hooks is not made accessible. */
    public static Result convert(
        AccessWidenerFile file,
        ClassIndex game,
        Map<String, String> hookedFields,
        String loaderName
    ) {
        Map<String, Target> targets = new TreeMap<>();
        List<String> warnings = new ArrayList<>();
        for (AccessWidenerFile.Entry e : file.entries()) {
            ClassIndex.ClassInfo owner = game != null ? game.get(e.owner()) : null;
            if (game != null && owner == null) {
                warnings.add("line " + e.line() + ": class " + e.owner() + " does not exist on this Minecraft/"
                    + loaderName + " version; ignored");
                continue;
            }
            String ownerDotted = e.owner().replace('/', '.');
            switch (e.kind()) {
                case CLASS -> {
                    Target t = targets.computeIfAbsent(ownerDotted, k -> new Target());
                    t.widen(Modifier.PUBLIC);
                    if (e.access() == AccessWidenerFile.Access.EXTENDABLE) t.removeFinal = true;
                }
                case METHOD -> {
                    Integer access = owner != null ? owner.methodAccess(e.name() + e.descriptor()) : null;
                    // A constructor can have a different platform descriptor;
                    // follow it (see PlatformConstructors).
                    String named = access == null && e.name().equals("<init>")
                        ? PlatformConstructors.of(game, e.owner(), e.descriptor()) : null;
                    String descriptor = named != null ? named : e.descriptor();
                    if (named != null) access = owner.methodAccess(e.name() + named);
                    if (game != null && access == null) {
                        warnings.add("line " + e.line() + ": method " + e.owner() + "." + e.name()
                            + e.descriptor() + " does not exist; ignored");
                        continue;
                    }
                    Target t = targets.computeIfAbsent(ownerDotted + " " + e.name() + descriptor, k -> new Target());
                    // The owning class is made public too; an extendable method
                    // also strips final from the method and its class.
                    Target cls = targets.computeIfAbsent(ownerDotted, k -> new Target());
                    cls.widen(Modifier.PUBLIC);
                    if (e.access() == AccessWidenerFile.Access.ACCESSIBLE) {
                        t.widen(Modifier.PUBLIC);
                    } else {
                        t.widen(Modifier.PROTECTED);
                        t.removeFinal = true;
                        cls.removeFinal = true;
                    }
                }
                case FIELD -> {
                    Integer access = owner != null ? owner.fieldAccess(e.name() + ":" + e.descriptor()) : null;
                    PlatformRetypes.Retype retyped = access == null
                        ? PlatformRetypes.of(game, e.owner(), e.name(), e.descriptor()) : null;
                    if (retyped != null) access = owner.fieldAccess(e.name() + ":" + retyped.platformDesc());
                    if (game != null && access == null) {
                        warnings.add("line " + e.line() + ": field " + e.owner() + "." + e.name()
                            + " does not exist; ignored");
                        continue;
                    }
                    // Never widen a private field the platform loader hooks with a getter.
                    if (e.access() == AccessWidenerFile.Access.ACCESSIBLE
                        && platformPrivate(hookedFields, owner, e.owner() + " " + e.name())) {
                        warnings.add("line " + e.line() + ": field " + e.owner() + "." + e.name()
                            + " must stay private on " + loaderName + " (a " + loaderName
                            + " coremod replaces it with a getter); not widened. The mod's reads of it call that"
                            + " getter instead; code writing it fails when it runs.");
                        continue;
                    }
                    Target t = targets.computeIfAbsent(ownerDotted + " " + e.name(), k -> new Target());
                    if (e.access() == AccessWidenerFile.Access.ACCESSIBLE) {
                        t.widen(Modifier.PUBLIC);
                        // The owning class is made public too.
                        targets.computeIfAbsent(ownerDotted, k -> new Target()).widen(Modifier.PUBLIC);
                    } else {
                        // Mutable: strip final.
                        t.removeFinal = true;
                    }
                }
            }
        }
        List<AccessWidenerFile.InjectedInterface> injections = new ArrayList<>();
        for (AccessWidenerFile.InjectedInterface ii : file.injectedInterfaces()) {
            if (game != null && game.get(ii.target()) == null) {
                warnings.add("line " + ii.line() + ": interface injection target " + ii.target()
                    + " does not exist; ignored");
                continue;
            }
            injections.add(ii);
        }
        StringBuilder sb = new StringBuilder("# Generated by Fabricated from a Fabric ").append(file.format())
            .append(". Do not edit.\n");
        for (Map.Entry<String, Target> e : targets.entrySet()) {
            sb.append(e.getValue().render(e.getKey())).append('\n');
        }
        return new Result(sb.toString(), List.copyOf(injections), List.copyOf(warnings), targets.size());
    }
}
