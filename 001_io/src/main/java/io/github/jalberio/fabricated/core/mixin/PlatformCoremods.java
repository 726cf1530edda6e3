/*
 * Builds per-loader, per-version sets of bytecode rewrite rules and applies them to game classes
 * as they are read. A rule set holds two maps keyed by class internal name. The first holds call
 * redirects, which swap a matching virtual call for a static hook taking the receiver as its first
 * argument. The second holds field-to-getter pairs, which swap GETFIELD reads for calls to the
 * class's own getter. The neoForge and forge factories pick rules by Minecraft version, with the
 * newer Forge lines reading their targets from a bundled JSON resource. over wraps a
 * ClassBytesSource so listed classes pass through transform, which parses with ASM, applies
 * redirects and then getter rewrites, and re-serialises only if something changed.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.accesswidener.AccessTransformerConverter;
import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Loader-specific bytecode rewrites: calls the loader makes are redirected to a static hook,
 * and reads of listed fields are routed through their getters.
 *
 * <p>Each rule set exists only for the loader version it was built for; any other version
 * gets {@link #NONE}.
 */
public final class PlatformCoremods {

    /**
     * @param opcode the invocation the loader makes
     * @param hookOwner the owner of the static method that replaces it
     * @param methods when given, the only methods (name plus descriptor) that are patched;
     *                otherwise {@code null}, and every method is patched
     * @param synthetic also patch synthetic methods
     */
    public record Redirect(int opcode, String name, String desc, String hookOwner, String hookName,
                           String hookDesc, Set<String> methods, boolean synthetic) {

        /** A plain redirect, applying wherever the call site appears. */
        public Redirect(int opcode, String name, String desc, String hookOwner, String hookName, String hookDesc) {
            // Leaving methods null and synthetic false makes appliesIn true for every method of
            // the class.
            this(opcode, name, desc, hookOwner, hookName, hookDesc, null, false);
        }

        public Redirect {
            // The set is copied into an immutable one, so later changes to the caller's set cannot
            // alter the rule; null is kept because it means every method.
            methods = methods == null ? null : Set.copyOf(methods);
        }

        /**
         * Entries in methods are the name immediately followed by the descriptor, e.g. "tick(I)V".
         * Because && binds tighter than ||, a synthetic method matches when synthetic is set even
         * if its name is not listed.
         */
        boolean appliesIn(MethodNode method) {
            return methods == null || methods.contains(method.name + method.desc)
                    || synthetic && (method.access & Opcodes.ACC_SYNTHETIC) != 0;
        }
    }

    /**
     * Both maps are empty, so isEmpty is true and over hands back the game source unchanged.
     */
    public static final PlatformCoremods NONE = new PlatformCoremods(Map.of(), Map.of(), true);

    private static final String MOB = "net/minecraft/world/entity/Mob";

    private static final String EVENT_HOOKS = "net/neoforged/neoforge/event/EventHooks";

    /** The classes whose {@code Mob.finalizeSpawn} calls are redirected on 1.21.1. */
    private static final List<String> SPAWN_TARGETS_21_1 = List.of(
            "net/minecraft/server/commands/RaidCommand",
            "net/minecraft/server/commands/SummonCommand",
            "net/minecraft/world/entity/EntityType",
            "net/minecraft/world/entity/ai/village/VillageSiege",
            "net/minecraft/world/entity/animal/frog/Tadpole",
            "net/minecraft/world/entity/animal/horse/SkeletonTrapGoal",
            "net/minecraft/world/entity/monster/Evoker$EvokerSummonSpellGoal",
            "net/minecraft/world/entity/monster/Spider",
            "net/minecraft/world/entity/monster/Strider",
            "net/minecraft/world/entity/monster/Zombie",
            "net/minecraft/world/entity/monster/ZombieVillager",
            "net/minecraft/world/entity/npc/CatSpawner",
            "net/minecraft/world/entity/npc/Villager",
            "net/minecraft/world/entity/raid/Raid",
            "net/minecraft/world/level/NaturalSpawner",
            "net/minecraft/world/level/levelgen/PatrolSpawner",
            "net/minecraft/world/level/levelgen/PhantomSpawner",
            "net/minecraft/world/level/levelgen/structure/structures/OceanMonumentPieces$OceanMonumentPiece",
            "net/minecraft/world/level/levelgen/structure/structures/OceanRuinPieces$OceanRuinPiece",
            "net/minecraft/world/level/levelgen/structure/structures/SwampHutPiece",
            "net/minecraft/world/level/levelgen/structure/structures/WoodlandMansionPieces$WoodlandMansionPiece",
            "net/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplate");

    /**
     * The MobSpawnType overload of finalizeSpawn, the call redirected by the neoForge rules and
     * the Forge 1.21.1 rules.
     */
    private static final String FINALIZE_SPAWN =
            "(Lnet/minecraft/world/level/ServerLevelAccessor;"
                    + "Lnet/minecraft/world/DifficultyInstance;"
                    + "Lnet/minecraft/world/entity/MobSpawnType;"
                    + "Lnet/minecraft/world/entity/SpawnGroupData;)"
                    + "Lnet/minecraft/world/entity/SpawnGroupData;";

    /**
     * The EntitySpawnReason overload, redirected only on the FORGE_VERSIONS lines.
     */
    private static final String FINALIZE_SPAWN_REASON =
            "(Lnet/minecraft/world/level/ServerLevelAccessor;"
                    + "Lnet/minecraft/world/DifficultyInstance;"
                    + "Lnet/minecraft/world/entity/EntitySpawnReason;"
                    + "Lnet/minecraft/world/entity/SpawnGroupData;)"
                    + "Lnet/minecraft/world/entity/SpawnGroupData;";

    /**
     * Redirect rules keyed by the internal name of the class whose code they patch.
     */
    private final Map<String, List<Redirect>> redirects;
    /**
     * Owner internal name mapped to a map from field name to the name of the getter that replaces
     * its reads.
     */
    private final Map<String, Map<String, String>> getters;

    /**
     * Whether methods with the getter's descriptor are left reading the field directly
     * when its reads are routed through the getter.
     */
    private final boolean skipsGetterShaped;

    private PlatformCoremods(Map<String, List<Redirect>> redirects,
                             Map<String, Map<String, String>> getters, boolean skipsGetterShaped) {
        this.redirects = redirects;
        this.getters = getters;
        this.skipsGetterShaped = skipsGetterShaped;
    }

    /**
     * A rule set from explicit redirects and {@code "owner field"} to getter-name entries.
     *
     * <p>{@code skipsGetterShaped} defaults to {@code true}.
     */
    public static PlatformCoremods of(Map<String, List<Redirect>> redirects,
                                      Map<String, String> getterFields) {
        return of(redirects, getterFields, true);
    }

    public static PlatformCoremods of(Map<String, List<Redirect>> redirects,
                                      Map<String, String> getterFields, boolean skipsGetterShaped) {
        Map<String, Map<String, String>> getters = new HashMap<>();
        // Each key is split at its first space, so "a/B count" files the getter under owner "a/B"
        // and field "count". A key without a space makes substring(0, -1) throw.
        getterFields.forEach((field, getter) -> {
            int space = field.indexOf(' ');
            getters.computeIfAbsent(field.substring(0, space), k -> new HashMap<>())
                    .put(field.substring(space + 1), getter);
        });
        return new PlatformCoremods(Map.copyOf(redirects), Map.copyOf(getters), skipsGetterShaped);
    }

    /**
     * The rules for NeoForge on Minecraft 1.21.1 and its point builds; {@link #NONE} for any
     * other version.
     */
    public static PlatformCoremods neoForge(String minecraftVersion) {
        if (minecraftVersion == null
                || !(minecraftVersion.equals("1.21.1") || minecraftVersion.startsWith("1.21.1.")))
            return NONE;
        // The hook descriptor is the call's descriptor with the Mob receiver put first:
        // substring(1) drops the opening parenthesis, giving
        // "(Lnet/minecraft/world/entity/Mob;Lnet/minecraft/world/level/ServerLevelAccessor;...".
        // The static call thus consumes exactly the operands the virtual call did.
        Redirect finalizeSpawn = new Redirect(Opcodes.INVOKEVIRTUAL, "finalizeSpawn", FINALIZE_SPAWN,
                EVENT_HOOKS, "finalizeMobSpawn",
                "(L" + MOB + ";" + FINALIZE_SPAWN.substring(1));
        Map<String, List<Redirect>> redirects = new HashMap<>();
        // Every target shares one redirect object, and it applies in all of that target's methods.
        for (String target : SPAWN_TARGETS_21_1) redirects.put(target, List.of(finalizeSpawn));
        return of(redirects, AccessTransformerConverter.NEOFORGE_PRIVATE_FIELDS);
    }

    private static final String FORGE_EVENT_FACTORY = "net/minecraftforge/event/ForgeEventFactory";

    private static final String FORGE_52 = "1.21.1";

    private static final String TRIAL_SPAWNER = "net/minecraft/world/level/block/entity/trialspawner/TrialSpawner";

    /** The Forge lines that ship a bundled spawn-targets file. */
    static final Set<String> FORGE_VERSIONS = Set.of("1.21.11", "26.1.2", "26.2", "26.3");

    /**
     * The rules for Forge: {@code "1.21.1"} redirects the {@code MobSpawnType} overload, the
     * trial spawner included; the lines in {@link #FORGE_VERSIONS} redirect the
     * {@code EntitySpawnReason} overload in the methods their targets file names; any other
     * version gets {@link #NONE}.
     */
    public static PlatformCoremods forge(String minecraftVersion) {
        // "1.21.1" must be checked first, since forgeLine returns null for it because it is not in
        // FORGE_VERSIONS.
        if (FORGE_52.equals(minecraftVersion)) return forge52();
        String line = forgeLine(minecraftVersion);
        if (line == null) return NONE;
        Map<String, List<Redirect>> redirects = new HashMap<>();
        // The methods read from the file limit where the redirect applies, and synthetic is true
        // so the class's synthetic methods are patched as well.
        forgeSpawnTargets(line).forEach((target, methods) -> redirects.put(target, List.of(
                new Redirect(Opcodes.INVOKEVIRTUAL, "finalizeSpawn", FINALIZE_SPAWN_REASON,
                        FORGE_EVENT_FACTORY, "onFinalizeSpawn",
                        "(L" + MOB + ";" + FINALIZE_SPAWN_REASON.substring(1),
                        methods, true))));
        // Copied into a HashMap so the removal below does not touch the shared constant map.
        Map<String, String> getters = new HashMap<>(AccessTransformerConverter.FORGE_PRIVATE_FIELDS);
        // On 26.3 the fields of Biome are not routed through getters.
        if (line.equals("26.3")) getters.keySet()
                .removeIf(field -> field.startsWith("net/minecraft/world/level/biome/Biome "));
        // Passing false means methods with the getter's descriptor are rewritten too on these
        // lines.
        return of(redirects, getters, false);
    }

    private static PlatformCoremods forge52() {
        Redirect finalizeSpawn = new Redirect(Opcodes.INVOKEVIRTUAL, "finalizeSpawn", FINALIZE_SPAWN,
                "net/minecraftforge/event/ForgeEventFactory", "onFinalizeSpawn",
                "(L" + MOB + ";" + FINALIZE_SPAWN.substring(1));
        Map<String, List<Redirect>> redirects = new HashMap<>();
        for (String target : SPAWN_TARGETS_21_1) redirects.put(target, List.of(finalizeSpawn));
        // Unlike the neoForge rules, the Forge 1.21.1 rules also patch TrialSpawner.
        redirects.put(TRIAL_SPAWNER, List.of(finalizeSpawn));
        return of(redirects, AccessTransformerConverter.FORGE_PRIVATE_FIELDS);
    }

    static String forgeLine(String minecraftVersion) {
        // Only exact membership counts; "26.2.1" yields null.
        return minecraftVersion != null && FORGE_VERSIONS.contains(minecraftVersion) ? minecraftVersion : null;
    }

    /**
     * Reads the bundled list of classes, each with the methods in it to patch, keyed by owner.
     *
     * <p>A missing or malformed file is an error.
     */
    static Map<String, Set<String>> forgeSpawnTargets(String line) {
        // A name without a leading slash is resolved by Class.getResourceAsStream relative to this
        // class's package.
        String file = "forge-finalize-spawn-targets-" + line + ".json";
        InputStream in = PlatformCoremods.class.getResourceAsStream(file);
        if (in == null) throw new IllegalStateException(
                "This Fabricated build is missing its " + file);
        // try-with-resources closes the stream. Every failure inside, runtime errors from parsing
        // included, is rethrown as IllegalStateException naming the file.
        try (in) {
            Map<String, Set<String>> targets = new HashMap<>();
            // The expected shape is [{"class": "a/B", "methods": ["spawn(I)V"]}]; anything else
            // throws JsonException.
            if (Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)) instanceof List<?> entries) {
                for (Object entry : entries) {
                    if (entry instanceof Map<?, ?> target
                            && target.get("class") instanceof String owner
                            && target.get("methods") instanceof List<?> methods) {
                        Set<String> named = new LinkedHashSet<>();
                        for (Object method : methods) {
                            // indexOf('(') > 0 requires a non-empty name before the descriptor, so
                            // "(I)V" and "spawn" are both rejected.
                            if (method instanceof String m && m.indexOf('(') > 0) named.add(m);
                            else throw new JsonException("not a method of " + owner + ": " + method);
                        }
                        // When a class is listed twice, the first entry wins.
                        targets.putIfAbsent(owner, named);
                    } else throw new JsonException("an entry is not a class with its methods: " + entry);
                }
            } else throw new JsonException("not a list of classes");
            return targets;
        } catch (IOException | JsonException | RuntimeException e) {
            throw new IllegalStateException(
                    "This Fabricated build's " + file + " is broken: " + e.getMessage(), e);
        }
    }

    public boolean isEmpty() {
        // True only when there are neither redirects nor getter rewrites.
        return redirects.isEmpty() && getters.isEmpty();
    }

    /** How many classes carry a redirect. */
    public int redirectedClasses() {
        return redirects.size();
    }

    /** The redirects {@code internalName} carries (empty if none). */
    public List<Redirect> redirectsIn(String internalName) {
        // Unlisted classes get an empty list, so redirect finds nothing to change in them.
        return redirects.getOrDefault(internalName, List.of());
    }

    /**
     * Wraps the game's class source so that the classes these rules touch are read back
     * transformed.
     */
    public ClassBytesSource over(ClassBytesSource game) {
        if (isEmpty()) return game;
        // The union of both key sets is built once and decides which class names are transformed;
        // all other names, and reads that return null, pass through untouched.
        Set<String> changed = new HashSet<>(redirects.keySet());
        changed.addAll(getters.keySet());
        return name -> {
            byte[] data = game.read(name);
            return data != null && changed.contains(name) ? transform(name, data) : data;
        };
    }

    byte[] transform(String name, byte[] data) {
        ClassNode node = new ClassNode();
        // Flags 0 keep the existing stack map frames and debug info, which the writer below does
        // not recompute.
        new ClassReader(data).accept(node, 0);
        // Redirects run first, then each listed field's reads are rewritten in turn.
        boolean changed = redirect(node, redirectsIn(name));
        Map<String, String> fields = getters.get(name);
        if (fields != null) for (Map.Entry<String, String> field : fields.entrySet()) {
            changed |= readThroughGetter(node, field.getKey(), field.getValue(), skipsGetterShaped);
        }
        // A class where nothing matched keeps its original bytes.
        if (!changed) return data;
        // ClassWriter(0) computes neither frames nor max stack. This holds because each rewrite
        // swaps one instruction for another with the same stack effect: a GETFIELD becomes a
        // no-argument getter call returning the field's type, and a virtual call becomes a static
        // one taking the receiver first.
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }

    private static boolean redirect(ClassNode node, List<Redirect> redirects) {
        boolean changed = false;
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (!(insn instanceof MethodInsnNode call)) continue;
                for (Redirect r : redirects) {
                    if (call.getOpcode() == r.opcode() && call.name.equals(r.name())
                            && call.desc.equals(r.desc()) && r.appliesIn(method)) {
                        MethodInsnNode hook = new MethodInsnNode(Opcodes.INVOKESTATIC,
                                r.hookOwner(), r.hookName(), r.hookDesc(), false);
                        // InsnList.set takes the old node out of the list, so the loop variable is
                        // moved to the hook to keep walking from its successor.
                        method.instructions.set(call, hook);
                        insn = hook;
                        changed = true;
                        // Only the first matching redirect is applied to a call.
                        break;
                    }
                }
            }
        }
        return changed;
    }

    private static boolean readThroughGetter(ClassNode node, String fieldName, String getterName,
                                             boolean skipsGetterShaped) {
        FieldNode field = null;
        // If several fields share the name, the last one wins. A static field makes the method
        // return false, since GETFIELD never reads it.
        for (FieldNode f : node.fields) if (f.name.equals(fieldName)) field = f;
        if (field == null || (field.access & Opcodes.ACC_STATIC) != 0) return false;
        // A field of descriptor "I" gives "()I", so the getter must take no arguments and return
        // the field's type.
        String getterDesc = "()" + field.desc;
        MethodNode getter = PreflightAsm.declared(node, getterName, getterDesc);
        // Without a matching getter in the class, the field's reads are left as they are.
        if (getter == null) return false;
        boolean changed = false;
        for (MethodNode method : node.methods) {
            // The getter keeps its direct read; otherwise it would call itself without end.
            if (method == getter) continue;
            // When the flag is set, any other method with the getter's descriptor, e.g. another
            // "()I", is also left reading the field directly.
            if (skipsGetterShaped && getterDesc.equals(method.desc)) continue;
            for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                // Reads are matched on field name alone. The cast holds because ASM always
                // represents GETFIELD as a FieldInsnNode.
                if (insn.getOpcode() != Opcodes.GETFIELD || !((FieldInsnNode) insn).name.equals(fieldName))
                    continue;
                // The getter is invoked on the class being transformed, node.name, with the
                // receiver already on the stack from the replaced read.
                MethodInsnNode read = new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                        node.name, getter.name, getter.desc, false);
                method.instructions.set(insn, read);
                insn = read;
                changed = true;
            }
        }
        return changed;
    }
}
