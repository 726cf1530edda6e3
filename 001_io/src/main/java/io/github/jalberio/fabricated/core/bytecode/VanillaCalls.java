/*
 * Puts back vanilla calls that the platform moved out of a game class into the default method of
 * one of its extension interfaces, and explains the ones it leaves out. Each PUT_BACK entry names
 * the platform's call (made on a block state), how the block is got from the state, the
 * extensions whose defaults make vanilla's calls, and those calls. restore rewrites every such
 * call in the entry's methods into: if the state's class and the block's class keep the
 * extensions' default, vanilla's calls, else the platform's call, as before. The check is a
 * private static guard added to the class, which asks KeepsDefault's methods; those are copied
 * into the class under a fabricated$ prefix, and their answer cache is a ClassValue defined as a
 * hidden class from bytes held in a string constant, since a game class can reach no class of
 * Fabricated. The rest reads what restore did: restoredIn and places find the guarded calls,
 * changes, added and addsConstants compare a class before and after, and copied and resolves tell
 * whether what the rewrite relies on is there in the game.
 *
 * The tables hold only what Fabricated's own code names. PUT_BACK is empty: the code says
 * Fabricated puts back calls made through the block's extension (SEAM-3) without naming the
 * class, the calls or the descriptors, so no entry is written and CLASSES is empty until one is.
 * LEFT (calls the platform makes elsewhere and Fabricated leaves out) and NEVER_CALLED (vanilla
 * methods the platform no longer calls) hold the cases the report's known limits and notes name.
 */
package io.github.jalberio.fabricated.core.bytecode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AnalyzerAdapter;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Vanilla calls the platform moved into its extensions' defaults: put back where the receivers
 * keep those defaults, and explained where they are left out.
 */
final class VanillaCalls {
    /** Prefix of the copied KeepsDefault methods. */
    private static final String HELPER = "fabricated$";
    /** Prefix of an entry's guard, followed by the entry's index among the class's entries. */
    private static final String GUARD = "fabricated$keeps$";
    /** Prefix of an entry's answer cache field, followed by the entry's index. */
    private static final String KNOWN = "fabricated$known$";

    private static final String KEEPS_DEFAULT = "io/github/jalberio/fabricated/core/bytecode/KeepsDefault";
    private static final String CLASS_VALUE = "Ljava/lang/ClassValue;";
    private static final String OBJECT = "java/lang/Object";
    private static final String CLASS = "java/lang/Class";

    private static final String BLOCK = "net/minecraft/world/level/block/Block";
    private static final String ITEM = "net/minecraft/world/item/Item";
    private static final String ITEM_STACK = "net/minecraft/world/item/ItemStack";
    private static final String ENTITIES = "net/minecraft/world/entity/";
    private static final String PLAYER = "net/minecraft/world/entity/player/Player";

    /** SRG method names, which a class using them has for vanilla's methods the tables name otherwise. */
    private static final Pattern SRG_METHOD = Pattern.compile("m_\\d+_");

    private VanillaCalls() {}

    /**
     * A method or call. {@code srgName} is the name a class using SRG names has for it, or null
     * when it has none (the platform's own methods).
     */
    private record Member(String owner, String name, String srgName, String desc) {
        String name(boolean srg) {
            return srg && srgName != null ? srgName : name;
        }

        boolean named(String other) {
            return name.equals(other) || other.equals(srgName);
        }
    }

    /**
     * A vanilla call put back, a virtual one. {@code operands} index the values the put-back code
     * holds, receiver first: 0 is the state, 1 to n the platform call's arguments, n + 1 the block.
     */
    private record Made(Member call, int... operands) {}

    /** An extension interface by its NeoForge and its Forge internal name. */
    private record Extension(String neoForge, String forge) {
        /** The name on the platform, NeoForge's when the platform can't be told. */
        String on(String platform) {
            return "Forge".equals(platform) ? forge : neoForge;
        }
    }

    /**
     * Vanilla calls the platform makes from an extension's default: in the methods {@code in} of
     * {@code owner}, the platform calls {@code through} on a block state instead. The state's class
     * keeps {@code through} as {@code stateExtension} declares it, and its default hands on to the
     * block's {@code blockExtension} method (parameters {@code blockDesc}), whose default makes
     * {@code calls}. {@code block} gets the block from the state; without it only the state is
     * asked. {@code base}, when set, is a method the state's class must also keep as its owner
     * declares it. The last call's result stands for the platform call's when that returns one.
     */
    private record PutBack(String owner, Set<String> in, Member through, Member block,
                   Extension stateExtension, Extension blockExtension, String blockDesc,
                   Member base, List<Made> calls, String finding) {}

    /**
     * A vanilla call the platform makes elsewhere and Fabricated doesn't put back: in the class
     * {@code in} (an internal name, or a simple name), in its method {@code method} (any when
     * null), calls to {@code names} on {@code owner} (an internal name, or a package ending in
     * '/'), on the platform named (either when null), when {@code holds} finds the platform's
     * shape. {@code how} follows the platform's name and the class's.
     */
    private record Left(String platform, String in, String method, String owner, Set<String> names,
                Predicate<ClassNode> holds, String how, String finding) {}

    /**
     * A vanilla method the platform no longer calls: in {@code in}, {@code method}, which the
     * platform's {@code from} replaced with a call to an overload of its own.
     */
    private record NeverCalled(String platform, String in, String method, String from, String why, String finding) {}

    /** The calls Fabricated puts back; none is named in Fabricated's code yet (see the header). */
    private static final List<PutBack> PUT_BACK = List.of();

    /** The calls Fabricated leaves out, as the report's known limits name them. */
    private static final List<Left> LEFT = List.of(
            new Left("Forge", "ServerPlayerGameMode", null, BLOCK, Set.of("playerWillDestroy", "m_5707_"),
                    node -> calls(node, "onDestroyedByPlayer"),
                    " makes that call through the block's IForgeBlock.onDestroyedByPlayer instead, after the"
                            + " tool is damaged, so Fabricated doesn't put vanilla's call back there and hooks"
                            + " of it can't apply",
                    "SEAM-3"),
            new Left(null, "ServerPlayerGameMode", "destroyBlock", ITEM, Set.of("canAttackBlock", "m_6777_"),
                    node -> true,
                    " asks the held item's canAttackBlock inside its block break event, which a listener"
                            + " may overrule, so Fabricated doesn't put vanilla's check back there and hooks"
                            + " of it can't apply",
                    "SEAM-4"),
            new Left(null, "ServerPlayerGameMode", "destroyBlock", ITEM_STACK, Set.of("canDestroyBlock"),
                    node -> true,
                    " asks the held item's canDestroyBlock inside its block break event, which a listener"
                            + " may overrule, so Fabricated doesn't put vanilla's check back there and hooks"
                            + " of it can't apply",
                    "SEAM-4"),
            new Left(null, null, "mobInteract", ITEM_STACK, Set.of("is", "m_150930_"),
                    node -> declares(node, "shear", "m_5851_"),
                    "'s mobInteract asks for no shears here: the platform shears it from the shears item,"
                            + " through its shearable extension, so hooks of vanilla's shears check can't"
                            + " apply",
                    "SEAM-6"),
            new Left(null, null, "mobInteract", ENTITIES, Set.of("shear", "m_5851_"),
                    node -> declares(node, "shear", "m_5851_"),
                    "'s mobInteract asks for no shears here: the platform shears it from the shears item,"
                            + " through its shearable extension, so hooks of vanilla's shearing there can't"
                            + " apply",
                    "SEAM-6"),
            new Left(null, "ItemInHandRenderer", null, ITEM_STACK, Set.of("is", "m_150930_"),
                    node -> checksType(node, "MapItem"),
                    " asks whether the held item is a MapItem, which other mods' items are too, where"
                            + " vanilla checks for its own map item, so hooks of vanilla's check can't apply",
                    "SEAM-6"),
            new Left(null, "ItemFrameRenderer", null, ITEM_STACK, Set.of("is", "m_150930_"),
                    node -> checksType(node, "MapItem"),
                    " asks whether the framed item is a MapItem, which other mods' items are too, where"
                            + " vanilla checks for its own map item, so hooks of vanilla's check can't apply",
                    "SEAM-6"),
            new Left(null, "Leashable", "angularFriction", BLOCK, Set.of("getFriction"),
                    node -> (node.access & Opcodes.ACC_INTERFACE) != 0,
                    " asks the block state's friction extension in angularFriction instead; Leashable is"
                            + " an interface, where Fabricated can't put vanilla's call back, so hooks of it"
                            + " can't apply",
                    "SEAM-8"));

    /** The vanilla methods the platform no longer calls, as the report's notes name them. */
    private static final List<NeverCalled> NEVER_CALLED = List.of(
            new NeverCalled("NeoForge", PLAYER, "doSweepAttack", "attack",
                    "NeoForge makes the sweep attack's box in attack, for an overload of doSweepAttack of"
                            + " its own, so the hook applies there but never runs",
                    "SEAM-8"));

    /** The classes whose calls are put back. */
    static final Set<String> CLASSES = PUT_BACK.stream().map(PutBack::owner)
            .collect(Collectors.toUnmodifiableSet());

    /** The entries of one class, in table order; an entry's index among them names its guard and cache. */
    private static List<PutBack> entries(String internalName) {
        return PUT_BACK.stream().filter(e -> e.owner().equals(internalName)).toList();
    }

    /** The finding ids of the class's entries, joined. */
    static String findings(String internalName) {
        return entries(internalName).stream().map(PutBack::finding).distinct().sorted()
                .collect(Collectors.joining(", "));
    }

    // ---------------------------------------------------------------- what the reports ask

    /**
     * Why vanilla's call to {@code owner.name} is not in the method of the class as the platform
     * has it, or null when no entry explains it.
     */
    static String notPutBack(ClassNode target, String method, String desc, String owner, String name) {
        return notPutBack(target, method, owner, name, entries(target.name));
    }

    private static String notPutBack(ClassNode target, String method, String owner, String name, List<PutBack> entries) {
        String platform = platform(target);
        String simple = simple(target.name);
        // An entry that would put the call back, in a class where it could not.
        for (int i = 0; i < entries.size(); i++) {
            PutBack e = entries.get(i);
            if (!e.in().contains(method) || declaresField(target, KNOWN + i)
                    || (target.access & Opcodes.ACC_INTERFACE) == 0) {
                continue;
            }
            for (Made made : e.calls()) {
                if (made.call().owner().equals(owner) && made.call().named(name)) {
                    return who(platform) + "'s " + simple + " makes that call through " + through(e, platform)
                            + " instead; " + simple + " is an interface, where Fabricated can't put vanilla's"
                            + " call back, so hooks of it can't apply (" + e.finding() + ")";
                }
            }
        }
        for (Left left : LEFT) {
            if (left.platform() != null && !left.platform().equals(platform)) continue;
            if (left.in() != null && !(left.in().indexOf('/') >= 0 ? left.in().equals(target.name)
                    : left.in().equals(simple))) continue;
            // The table has vanilla's names for methods; in a class using SRG names any SRG name
            // may be the one.
            if (left.method() != null && !left.method().equals(method)
                    && !(VanillaSeams.srg(target) && SRG_METHOD.matcher(method).matches())) continue;
            if (!(left.owner().endsWith("/") ? owner.startsWith(left.owner()) : owner.equals(left.owner()))
                    || !left.names().contains(name) || !left.holds().test(target)) continue;
            return who(platform) + "'s " + simple + left.how() + " (" + left.finding() + ")";
        }
        return null;
    }

    /**
     * Why the class as the platform has it never calls its method, or null when it does or no
     * entry explains it.
     */
    static String neverCalled(ClassNode target, String method, String desc) {
        if (declared(target, method, desc) == null || calls(target, target.name, method, desc)) {
            return null;
        }
        String platform = platform(target);
        for (NeverCalled never : NEVER_CALLED) {
            if (never.platform() != null && !never.platform().equals(platform)) continue;
            if (!never.in().equals(target.name) || !never.method().equals(method)) continue;
            // The platform's method calls another overload of the name instead.
            boolean overload = false;
            for (MethodNode from : target.methods) {
                if (from.name.equals(never.from()) && from.instructions != null) {
                    for (AbstractInsnNode insn : from.instructions) {
                        overload |= insn instanceof MethodInsnNode call && call.name.equals(method)
                                && !call.desc.equals(desc);
                    }
                }
            }
            if (overload) {
                return never.why() + " (" + never.finding() + ")";
            }
        }
        return null;
    }

    /** How many places in the method the call is put back: the calls inside the guarded branches. */
    static int places(MethodNode method, String owner, String name, String desc) {
        int places = 0;
        for (AbstractInsnNode[] region : regions(method, null)) {
            for (AbstractInsnNode insn = region[0]; insn != null && insn != region[1]; insn = insn.getNext()) {
                if (insn instanceof MethodInsnNode call && call.owner.equals(owner) && call.name.equals(name)
                        && call.desc.equals(desc)) {
                    places++;
                }
            }
        }
        return places;
    }

    /** The classes other than the class itself that putting its calls back touches. */
    static Collection<String> otherClasses(String internalName) {
        Set<String> classes = new TreeSet<>(otherMethods(internalName).keySet());
        for (PutBack e : entries(internalName)) {
            for (Made made : e.calls()) {
                classes.add(made.call().owner());
            }
            if (e.block() != null) {
                classes.add(e.block().owner());
            }
        }
        classes.remove(internalName);
        return classes;
    }

    /**
     * The methods, by name and per class, whose run putting the class's calls back may skip: the
     * platform's method on the state's class, the block's class and both extensions.
     */
    static Map<String, Set<String>> otherMethods(String internalName) {
        Map<String, Set<String>> methods = new TreeMap<>();
        for (PutBack e : entries(internalName)) {
            others(e, methods);
        }
        return methods;
    }

    private static void others(PutBack e, Map<String, Set<String>> into) {
        List<String> classes = new ArrayList<>(List.of(e.through().owner(),
                e.stateExtension().neoForge(), e.stateExtension().forge()));
        if (e.block() != null) {
            classes.add(Type.getReturnType(e.block().desc()).getInternalName());
            classes.add(e.blockExtension().neoForge());
            classes.add(e.blockExtension().forge());
        }
        for (String owner : classes) {
            into.computeIfAbsent(owner, k -> new TreeSet<>()).add(e.through().name());
        }
    }

    /** What restore put back in the class: each vanilla call, in each method it stands in again. */
    static Collection<VanillaSeams.Restored> restoredIn(ClassNode node) {
        return restoredIn(node, entries(node.name));
    }

    private static Collection<VanillaSeams.Restored> restoredIn(ClassNode node, List<PutBack> entries) {
        Set<VanillaSeams.Restored> found = new LinkedHashSet<>();
        String platform = platform(node);
        for (int i = 0; i < entries.size(); i++) {
            PutBack e = entries.get(i);
            if (!declaresField(node, KNOWN + i)) continue;
            for (MethodNode method : node.methods) {
                for (AbstractInsnNode[] region : regions(method, GUARD + i)) {
                    for (AbstractInsnNode insn = region[0]; insn != null && insn != region[1]; insn = insn.getNext()) {
                        if (!(insn instanceof MethodInsnNode call)) continue;
                        for (Made made : e.calls()) {
                            if (call.owner.equals(made.call().owner()) && made.call().named(call.name)
                                    && call.desc.equals(made.call().desc())) {
                                found.add(new VanillaSeams.Restored(call.owner, call.name, call.desc,
                                        method.name + method.desc, null, e.finding(), through(e, platform),
                                        note(e)));
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /** How the platform makes the calls instead, as the notes say it. */
    private static String through(PutBack e, String platform) {
        if (e.block() != null) {
            return "the block's " + simple(e.blockExtension().on(platform)) + "." + e.through().name();
        }
        return "the " + simple(e.through().owner()) + "'s " + simple(e.stateExtension().on(platform)) + "."
                + e.through().name();
    }

    private static String note(PutBack e) {
        return "Fabricated puts the call back in each place making it that way, made when "
                + (e.block() != null ? "the block's class and its state's keep" : "the receiver's class keeps")
                + " the extension's default, so the hook runs for those";
    }

    // ---------------------------------------------------------------- the rewrite

    /**
     * Puts the calls back in the class, on the node itself. A rewritten method is replaced by a
     * new node in its place.
     *
     * @return what got put back, as {@code call(Desc) in method(Desc)}
     */
    static Collection<String> restore(ClassNode node) {
        return restore(node, entries(node.name));
    }

    private static Collection<String> restore(ClassNode node, List<PutBack> entries) {
        List<String> restored = new ArrayList<>();
        // An interface can't hold the answer cache, so its calls stay as the platform has them.
        if (entries.isEmpty() || (node.access & Opcodes.ACC_INTERFACE) != 0) {
            return restored;
        }
        boolean srg = VanillaSeams.srg(node);
        boolean any = false;
        for (int i = 0; i < entries.size(); i++) {
            PutBack e = entries.get(i);
            if (declaresField(node, KNOWN + i)) {
                continue; // already put back
            }
            int placed = 0;
            for (int m = 0; m < node.methods.size(); m++) {
                MethodNode method = node.methods.get(m);
                if (!e.in().contains(method.name) || sites(method, e).isEmpty()) {
                    continue;
                }
                MethodNode copy = copyOf(method);
                int sites = putBack(node, copy, e, i, srg);
                if (sites > 0) {
                    node.methods.set(m, copy);
                    placed += sites;
                    for (Made made : e.calls()) {
                        restored.add(made.call().name(srg) + made.call().desc() + " in " + method.name + method.desc);
                    }
                }
            }
            // The guard and its cache are added only when some call was put back.
            if (placed > 0) {
                node.fields.add(new FieldNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                        KNOWN + i, CLASS_VALUE, null, null));
                node.methods.add(guard(node.name, e, i));
                any = true;
            }
        }
        // KeepsDefault's methods go in once, with the first guard.
        if (any && node.methods.stream().noneMatch(m -> m.name.equals(HELPER + "known"))) {
            node.methods.addAll(helpers(node.name));
        }
        return restored;
    }

    /** The platform's calls of the entry in the method. */
    private static List<MethodInsnNode> sites(MethodNode method, PutBack e) {
        List<MethodInsnNode> sites = new ArrayList<>();
        if (method.instructions == null) return sites;
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof MethodInsnNode call
                    && (call.getOpcode() == Opcodes.INVOKEVIRTUAL || call.getOpcode() == Opcodes.INVOKEINTERFACE)
                    && call.owner.equals(e.through().owner()) && call.name.equals(e.through().name())
                    && call.desc.equals(e.through().desc())) {
                sites.add(call);
            }
        }
        return sites;
    }

    private static MethodNode copyOf(MethodNode method) {
        MethodNode copy = new MethodNode(method.access, method.name, method.desc, method.signature,
                method.exceptions == null ? null : method.exceptions.toArray(new String[0]));
        method.accept(copy);
        return copy;
    }

    /** Rewrites each platform call of the entry in the method; how many it rewrote. */
    private static int putBack(ClassNode node, MethodNode method, PutBack e, int index, boolean srg) {
        // The tree holds frames unless they were skipped in reading: then a method with branches
        // has none, and the rewrite adds none either (such a tree is only looked at, never written).
        boolean frames = (node.version & 0xFFFF) >= Opcodes.V1_6
                && (hasFrames(method) || VanillaSeams.jumpTargets(method).isEmpty());
        int frameType = Opcodes.F_FULL;
        Map<MethodInsnNode, List<Object>[]> states = Map.of();
        List<MethodInsnNode> sites = sites(method, e);
        if (frames) {
            labelNews(method);
            frameType = fullFrames(node, method);
            states = states(node, method, sites);
        }
        int done = 0;
        for (MethodInsnNode site : sites) {
            List<Object>[] state = states.get(site);
            if (frames && state == null) {
                continue; // unreachable code, or a state the frames can't name
            }
            rewrite(node, method, site, e, index, srg, frames ? state : null, frameType);
            done++;
        }
        return done;
    }

    /**
     * Replaces the platform's call with the guard, vanilla's calls on one branch and the
     * platform's call on the other. The call's operands go to new locals past the method's own.
     */
    private static void rewrite(ClassNode node, MethodNode method, MethodInsnNode site, PutBack e, int index,
                                boolean srg, List<Object>[] state, int frameType) {
        Type[] args = Type.getArgumentTypes(site.desc);
        Type returned = Type.getReturnType(site.desc);
        int base = method.maxLocals;
        int[] slots = new int[args.length + 2];
        List<Object> temps = new ArrayList<>();
        slots[0] = base;
        temps.add(e.through().owner());
        int next = base + 1;
        int operandSize = 1;
        for (int i = 0; i < args.length; i++) {
            slots[i + 1] = next;
            next += args[i].getSize();
            operandSize += args[i].getSize();
            temps.add(frameType(args[i]));
            if (args[i].getSize() == 2) temps.add(Opcodes.TOP);
        }
        if (e.block() != null) {
            slots[args.length + 1] = next++;
            temps.add(Type.getReturnType(e.block().desc()).getInternalName());
        }
        method.maxLocals = next;

        InsnList code = new InsnList();
        for (int i = args.length - 1; i >= 0; i--) {
            code.add(new VarInsnNode(args[i].getOpcode(Opcodes.ISTORE), slots[i + 1]));
        }
        code.add(new VarInsnNode(Opcodes.ASTORE, slots[0]));
        if (e.block() != null) {
            code.add(new VarInsnNode(Opcodes.ALOAD, slots[0]));
            code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, e.block().owner(), e.block().name(srg),
                    e.block().desc(), false));
            code.add(new VarInsnNode(Opcodes.ASTORE, slots[args.length + 1]));
            code.add(new VarInsnNode(Opcodes.ALOAD, slots[0]));
            code.add(new VarInsnNode(Opcodes.ALOAD, slots[args.length + 1]));
        } else {
            code.add(new VarInsnNode(Opcodes.ALOAD, slots[0]));
        }
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, node.name, GUARD + index, guardDesc(e), false));
        LabelNode platform = new LabelNode();
        LabelNode end = new LabelNode();
        code.add(new JumpInsnNode(Opcodes.IFEQ, platform));
        // Vanilla's calls, each taking its operands from the locals; only the last one's result is
        // kept, when the platform's call returns one.
        int most = 0;
        for (int c = 0; c < e.calls().size(); c++) {
            Made made = e.calls().get(c);
            int loaded = 0;
            for (int operand : made.operands()) {
                Type type = operand == 0 ? Type.getObjectType(e.through().owner())
                        : operand <= args.length ? args[operand - 1]
                        : Type.getReturnType(e.block().desc());
                code.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), slots[operand]));
                loaded += type.getSize();
            }
            most = Math.max(most, loaded);
            code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, made.call().owner(), made.call().name(srg),
                    made.call().desc(), false));
            Type result = Type.getReturnType(made.call().desc());
            if (result.getSort() != Type.VOID && (c < e.calls().size() - 1 || returned.getSort() == Type.VOID)) {
                code.add(new InsnNode(result.getSize() == 2 ? Opcodes.POP2 : Opcodes.POP));
            }
        }
        code.add(new JumpInsnNode(Opcodes.GOTO, end));
        code.add(platform);
        List<Object> below = null;
        if (state != null) {
            below = state[1].subList(0, state[1].size() - operandSize);
            List<Object> locals = new ArrayList<>(state[0]);
            while (locals.size() < base) locals.add(Opcodes.TOP);
            locals.addAll(temps);
            code.add(frame(frameType, locals, below));
        }
        code.add(new VarInsnNode(Opcodes.ALOAD, slots[0]));
        for (int i = 0; i < args.length; i++) {
            code.add(new VarInsnNode(args[i].getOpcode(Opcodes.ILOAD), slots[i + 1]));
        }
        code.add(new MethodInsnNode(site.getOpcode(), site.owner, site.name, site.desc, site.itf));
        code.add(end);
        // A frame already standing right after the call serves both branches, and a second one
        // at the same place would not be valid.
        AbstractInsnNode after = site.getNext();
        while (after instanceof LabelNode || after instanceof LineNumberNode) after = after.getNext();
        if (state != null && !(after instanceof FrameNode)) {
            List<Object> locals = new ArrayList<>(state[0]);
            while (locals.size() < base) locals.add(Opcodes.TOP);
            locals.addAll(temps);
            List<Object> stack = new ArrayList<>(below);
            if (returned.getSort() != Type.VOID) {
                stack.add(frameType(returned));
                if (returned.getSize() == 2) stack.add(Opcodes.TOP);
            }
            code.add(frame(frameType, locals, stack));
        }
        method.instructions.insert(site, code);
        method.instructions.remove(site);
        int under = below != null ? below.size() : method.maxStack;
        method.maxStack = Math.max(method.maxStack,
                under + Math.max(Math.max(2, operandSize), most) + returned.getSize());
    }

    /**
     * A frame node from the slot lists the analysis keeps, where long and double take two
     * entries, to the frame's form, where they take one.
     */
    private static FrameNode frame(int type, List<Object> locals, List<Object> stack) {
        List<Object> l = compact(locals);
        while (!l.isEmpty() && l.get(l.size() - 1) == Opcodes.TOP) l.remove(l.size() - 1);
        List<Object> s = compact(stack);
        return new FrameNode(type, l.size(), l.toArray(), s.size(), s.toArray());
    }

    private static List<Object> compact(List<Object> slots) {
        List<Object> compact = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            Object value = slots.get(i);
            compact.add(value);
            if (value == Opcodes.LONG || value == Opcodes.DOUBLE) i++;
        }
        return compact;
    }

    private static Object frameType(Type type) {
        return switch (type.getSort()) {
            case Type.BOOLEAN, Type.CHAR, Type.BYTE, Type.SHORT, Type.INT -> Opcodes.INTEGER;
            case Type.FLOAT -> Opcodes.FLOAT;
            case Type.LONG -> Opcodes.LONG;
            case Type.DOUBLE -> Opcodes.DOUBLE;
            case Type.ARRAY -> type.getDescriptor();
            default -> type.getInternalName();
        };
    }

    private static boolean hasFrames(MethodNode method) {
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof FrameNode) return true;
        }
        return false;
    }

    /**
     * Puts a label right before each {@code NEW} that has none, so an object not yet built can be
     * named in a frame.
     */
    private static void labelNews(MethodNode method) {
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (insn.getOpcode() == Opcodes.NEW && !(insn.getPrevious() instanceof LabelNode)) {
                method.instructions.insertBefore(insn, new LabelNode());
            }
        }
    }

    /**
     * Writes every frame of the method out whole, so frames added in between don't change what
     * the ones after them mean. Frames read expanded stay so, and new ones are written the same way.
     *
     * @return the frame type to add frames with
     */
    private static int fullFrames(ClassNode node, MethodNode method) {
        List<Object> locals = new ArrayList<>();
        if ((method.access & Opcodes.ACC_STATIC) == 0) {
            locals.add(method.name.equals("<init>") && !node.name.equals(OBJECT)
                    ? Opcodes.UNINITIALIZED_THIS : node.name);
        }
        for (Type arg : Type.getArgumentTypes(method.desc)) {
            locals.add(frameType(arg));
        }
        List<Object> stack = new ArrayList<>();
        for (AbstractInsnNode insn : method.instructions) {
            if (!(insn instanceof FrameNode frame)) continue;
            switch (frame.type) {
                case Opcodes.F_NEW:
                    return Opcodes.F_NEW;
                case Opcodes.F_SAME:
                    stack = new ArrayList<>();
                    break;
                case Opcodes.F_SAME1:
                    stack = new ArrayList<>(List.of(frame.stack.get(0)));
                    break;
                case Opcodes.F_APPEND:
                    locals.addAll(frame.local);
                    stack = new ArrayList<>();
                    break;
                case Opcodes.F_CHOP:
                    locals = new ArrayList<>(locals.subList(0, locals.size() - frame.local.size()));
                    stack = new ArrayList<>();
                    break;
                default: // F_FULL
                    locals = new ArrayList<>(frame.local);
                    stack = new ArrayList<>(frame.stack);
                    break;
            }
            frame.type = Opcodes.F_FULL;
            frame.local = new ArrayList<>(locals);
            frame.stack = new ArrayList<>(stack);
        }
        return Opcodes.F_FULL;
    }

    /**
     * The locals and the stack right before each site, in the analysis's slot form, from the
     * method's own frames and the instructions between them. A site the analysis can't reach, or
     * whose state names an object not yet built at no label of the method, is left out.
     */
    @SuppressWarnings("unchecked")
    private static Map<MethodInsnNode, List<Object>[]> states(ClassNode node, MethodNode method,
                                                             List<MethodInsnNode> sites) {
        Map<Label, LabelNode> labels = new HashMap<>();
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof LabelNode label) labels.put(label.getLabel(), label);
        }
        Set<MethodInsnNode> wanted = Collections.newSetFromMap(new IdentityHashMap<>());
        wanted.addAll(sites);
        Map<MethodInsnNode, List<Object>[]> states = new IdentityHashMap<>();
        AnalyzerAdapter analyzer = new AnalyzerAdapter(node.name, method.access, method.name, method.desc, null);
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof MethodInsnNode call && wanted.contains(call) && analyzer.locals != null) {
                List<Object> locals = toNodes(analyzer.locals, labels);
                List<Object> stack = toNodes(analyzer.stack, labels);
                if (locals != null && stack != null) {
                    states.put(call, new List[] {locals, stack});
                }
            }
            if (insn instanceof FrameNode frame) {
                analyzer.visitFrame(Opcodes.F_NEW, frame.local.size(), toLabels(frame.local),
                        frame.stack.size(), toLabels(frame.stack));
            } else {
                insn.accept(analyzer);
            }
        }
        return states;
    }

    private static List<Object> toNodes(List<Object> values, Map<Label, LabelNode> labels) {
        List<Object> nodes = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof Label label) {
                LabelNode node = labels.get(label);
                if (node == null) return null;
                nodes.add(node);
            } else {
                nodes.add(value);
            }
        }
        return nodes;
    }

    private static Object[] toLabels(List<Object> values) {
        Object[] labels = new Object[values.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = values.get(i) instanceof LabelNode node ? node.getLabel() : values.get(i);
        }
        return labels;
    }

    private static String guardDesc(PutBack e) {
        return e.block() != null ? "(Ljava/lang/Object;Ljava/lang/Object;)Z" : "(Ljava/lang/Object;)Z";
    }

    /**
     * The entry's guard: whether the state's class (and the block's) keep the extension's
     * default. Answers kept in the cache come first; otherwise KeepsDefault inspects the classes,
     * with the extensions looked up by name, NeoForge's before Forge's.
     */
    private static MethodNode guard(String owner, PutBack e, int index) {
        boolean block = e.block() != null;
        MethodNode m = new MethodNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                GUARD + index, guardDesc(e), null, null);
        m.invisibleAnnotations = new ArrayList<>(List.of(new AnnotationNode(VanillaSeams.MARKER)));
        int params = block ? 2 : 1;
        int known = params;
        int asked = params + 1;
        Object[] withKnown = block ? new Object[] {OBJECT, OBJECT, "java/lang/ClassValue"}
                : new Object[] {OBJECT, "java/lang/ClassValue"};
        Object[] withAsked = block ? new Object[] {OBJECT, OBJECT, "java/lang/ClassValue", Opcodes.INTEGER}
                : new Object[] {OBJECT, "java/lang/ClassValue", Opcodes.INTEGER};
        m.visitCode();
        // The cache is made on first use; when it can't be, every call asks anew.
        m.visitFieldInsn(Opcodes.GETSTATIC, owner, KNOWN + index, CLASS_VALUE);
        m.visitVarInsn(Opcodes.ASTORE, known);
        m.visitVarInsn(Opcodes.ALOAD, known);
        Label ready = new Label();
        m.visitJumpInsn(Opcodes.IFNONNULL, ready);
        m.visitLdcInsn(slots(owner));
        m.visitMethodInsn(Opcodes.INVOKESTATIC, owner, HELPER + "known", "(Ljava/lang/String;)" + CLASS_VALUE, false);
        m.visitInsn(Opcodes.DUP);
        m.visitFieldInsn(Opcodes.PUTSTATIC, owner, KNOWN + index, CLASS_VALUE);
        m.visitVarInsn(Opcodes.ASTORE, known);
        m.visitLabel(ready);
        m.visitFrame(Opcodes.F_FULL, withKnown.length, withKnown, 0, new Object[0]);
        m.visitVarInsn(Opcodes.ALOAD, known);
        for (int i = 0; i < params; i++) m.visitVarInsn(Opcodes.ALOAD, i);
        m.visitMethodInsn(Opcodes.INVOKESTATIC, owner, HELPER + "asked", block
                ? "(" + CLASS_VALUE + "Ljava/lang/Object;Ljava/lang/Object;)I"
                : "(" + CLASS_VALUE + "Ljava/lang/Object;)I", false);
        m.visitVarInsn(Opcodes.ISTORE, asked);
        Label unknown = new Label();
        Label overrides = new Label();
        // -1: no answer kept; 1: the default is kept; 0: it is not.
        m.visitVarInsn(Opcodes.ILOAD, asked);
        m.visitJumpInsn(Opcodes.IFLT, unknown);
        m.visitVarInsn(Opcodes.ILOAD, asked);
        m.visitInsn(Opcodes.ICONST_1);
        m.visitJumpInsn(Opcodes.IF_ICMPNE, overrides);
        m.visitInsn(Opcodes.ICONST_1);
        m.visitInsn(Opcodes.IRETURN);
        m.visitLabel(overrides);
        m.visitFrame(Opcodes.F_FULL, withAsked.length, withAsked, 0, new Object[0]);
        m.visitInsn(Opcodes.ICONST_0);
        m.visitInsn(Opcodes.IRETURN);
        m.visitLabel(unknown);
        m.visitFrame(Opcodes.F_FULL, withAsked.length, withAsked, 0, new Object[0]);
        m.visitVarInsn(Opcodes.ALOAD, known);
        for (int i = 0; i < params; i++) m.visitVarInsn(Opcodes.ALOAD, i);
        String name = e.through().name();
        String classes = "[L" + CLASS + ";";
        type(m, owner, e.stateExtension());
        if (block) {
            type(m, owner, e.blockExtension());
            m.visitLdcInsn(name);
            classes(m, Type.getArgumentTypes(e.through().desc()));
            classes(m, Type.getArgumentTypes(e.blockDesc()));
            if (e.base() != null) {
                type(m, owner, new Extension(e.base().owner(), e.base().owner()));
                m.visitLdcInsn(e.base().name());
                classes(m, Type.getArgumentTypes(e.base().desc()));
                m.visitMethodInsn(Opcodes.INVOKESTATIC, owner, HELPER + "keepsDefaultAndMethod", "(" + CLASS_VALUE
                        + "Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/String;"
                        + classes + classes + "Ljava/lang/Class;Ljava/lang/String;" + classes + ")Z", false);
            } else {
                m.visitMethodInsn(Opcodes.INVOKESTATIC, owner, HELPER + "keepsDefault", "(" + CLASS_VALUE
                        + "Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/String;"
                        + classes + classes + ")Z", false);
            }
        } else {
            m.visitLdcInsn(name);
            classes(m, Type.getArgumentTypes(e.through().desc()));
            m.visitMethodInsn(Opcodes.INVOKESTATIC, owner, HELPER + "keepsMethod", "(" + CLASS_VALUE
                    + "Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/String;" + classes + ")Z", false);
        }
        m.visitInsn(Opcodes.IRETURN);
        m.visitMaxs(16, asked + 1);
        m.visitEnd();
        return m;
    }

    /** Pushes the extension's class as KeepsDefault.type finds it from the class itself. */
    private static void type(MethodVisitor m, String owner, Extension extension) {
        m.visitLdcInsn(Type.getObjectType(owner));
        m.visitLdcInsn(extension.neoForge().replace('/', '.'));
        m.visitLdcInsn(extension.forge().replace('/', '.'));
        m.visitMethodInsn(Opcodes.INVOKESTATIC, owner, HELPER + "type",
                "(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Class;", false);
    }

    /** Pushes a new array of the classes of the types. */
    private static void classes(MethodVisitor m, Type[] types) {
        m.visitIntInsn(Opcodes.SIPUSH, types.length);
        m.visitTypeInsn(Opcodes.ANEWARRAY, CLASS);
        for (int i = 0; i < types.length; i++) {
            m.visitInsn(Opcodes.DUP);
            m.visitIntInsn(Opcodes.SIPUSH, i);
            String primitive = switch (types[i].getSort()) {
                case Type.BOOLEAN -> "java/lang/Boolean";
                case Type.CHAR -> "java/lang/Character";
                case Type.BYTE -> "java/lang/Byte";
                case Type.SHORT -> "java/lang/Short";
                case Type.INT -> "java/lang/Integer";
                case Type.FLOAT -> "java/lang/Float";
                case Type.LONG -> "java/lang/Long";
                case Type.DOUBLE -> "java/lang/Double";
                default -> null;
            };
            if (primitive != null) {
                m.visitFieldInsn(Opcodes.GETSTATIC, primitive, "TYPE", "Ljava/lang/Class;");
            } else {
                m.visitLdcInsn(types[i]);
            }
            m.visitInsn(Opcodes.AASTORE);
        }
    }

    /**
     * The bytes of the cache's class, one char per byte: a ClassValue in the class's own package
     * giving each class an array with a slot 0, which KeepsDefault.known defines as a hidden class.
     */
    private static String slots(String owner) {
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER | Opcodes.ACC_SYNTHETIC,
                owner + "$fabricated$Slots", null, "java/lang/ClassValue", null);
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/ClassValue", "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(1, 1);
        init.visitEnd();
        MethodVisitor compute = writer.visitMethod(Opcodes.ACC_PROTECTED, "computeValue",
                "(Ljava/lang/Class;)Ljava/lang/Object;", null, null);
        compute.visitCode();
        compute.visitInsn(Opcodes.ICONST_1);
        compute.visitTypeInsn(Opcodes.ANEWARRAY, OBJECT);
        compute.visitInsn(Opcodes.ARETURN);
        compute.visitMaxs(1, 2);
        compute.visitEnd();
        writer.visitEnd();
        return new String(writer.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** KeepsDefault's methods as read once from its own class file. */
    private static final class Template {
        static final List<MethodNode> METHODS = read();

        private static List<MethodNode> read() {
            try (InputStream in = VanillaCalls.class.getResourceAsStream("KeepsDefault.class")) {
                if (in == null) {
                    throw new IllegalStateException("KeepsDefault.class can't be read");
                }
                ClassNode node = new ClassNode();
                new ClassReader(in.readAllBytes()).accept(node, 0);
                return node.methods.stream()
                        .filter(m -> (m.access & Opcodes.ACC_STATIC) != 0 && !m.name.equals("<clinit>"))
                        .toList();
            } catch (IOException e) {
                throw new IllegalStateException("KeepsDefault.class can't be read", e);
            }
        }
    }

    /**
     * KeepsDefault's methods, copied into the class as private static ones under the
     * fabricated$ prefix, their calls among themselves pointed at the copies.
     */
    private static List<MethodNode> helpers(String owner) {
        List<MethodNode> helpers = new ArrayList<>();
        for (MethodNode template : Template.METHODS) {
            MethodNode copy = new MethodNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                    HELPER + template.name, template.desc, template.signature,
                    template.exceptions == null ? null : template.exceptions.toArray(new String[0]));
            template.accept(new MethodVisitor(Opcodes.ASM9, copy) {
                @Override
                public void visitMethodInsn(int opcode, String callOwner, String name, String descriptor,
                                            boolean isInterface) {
                    if (callOwner.equals(KEEPS_DEFAULT)) {
                        super.visitMethodInsn(opcode, owner, HELPER + name, descriptor, false);
                    } else {
                        super.visitMethodInsn(opcode, callOwner, name, descriptor, isInterface);
                    }
                }

                @Override
                public void visitLineNumber(int line, Label start) {
                    // KeepsDefault's lines mean nothing in the game's class
                }
            });
            copy.invisibleAnnotations = new ArrayList<>(List.of(new AnnotationNode(VanillaSeams.MARKER)));
            helpers.add(copy);
        }
        return helpers;
    }

    // ---------------------------------------------------------------- the class before and after

    /**
     * Adds to {@code moved} the platform's calls the rewrite put under a guard, to
     * {@code holders} the methods holding them, to {@code bypassedOut} the class's own methods the
     * platform never called and the rewrite calls, and to {@code othersOut} the methods of other
     * classes the put-back calls may skip.
     */
    static void changes(ClassNode platform, ClassNode copy, Set<String> moved, Set<String> holders,
                        Set<String> bypassedOut, Map<String, Set<String>> othersOut) {
        changes(platform, copy, moved, holders, bypassedOut, othersOut, entries(copy.name));
    }

    private static void changes(ClassNode platform, ClassNode copy, Set<String> moved, Set<String> holders,
                                Set<String> bypassedOut, Map<String, Set<String>> othersOut, List<PutBack> entries) {
        if (entries.isEmpty()) return;
        for (int i = 0; i < entries.size(); i++) {
            PutBack e = entries.get(i);
            if (!declaresField(copy, KNOWN + i) || declaresField(platform, KNOWN + i)) continue;
            moved.add(e.through().owner() + ";" + e.through().name() + e.through().desc());
            for (MethodNode method : copy.methods) {
                if (!regions(method, GUARD + i).isEmpty()) {
                    holders.add(method.name + method.desc);
                }
            }
            others(e, othersOut);
        }
        // The class's own methods called in the rewritten class and nowhere in the platform's.
        Set<String> before = new TreeSet<>();
        for (MethodNode method : platform.methods) {
            before.addAll(ownCalls(method, platform.name));
        }
        for (MethodNode method : copy.methods) {
            if (declared(platform, method.name, method.desc) == null) continue; // an added method
            for (String call : ownCalls(method, copy.name)) {
                if (!before.contains(call) && declared(platform, call.substring(0, call.indexOf('(')),
                        call.substring(call.indexOf('('))) != null) {
                    bypassedOut.add(call);
                }
            }
        }
    }

    private static Set<String> ownCalls(MethodNode method, String owner) {
        Set<String> calls = new TreeSet<>();
        if (method.instructions == null) return calls;
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof MethodInsnNode call && call.owner.equals(owner)) {
                calls.add(call.name + call.desc);
            }
        }
        return calls;
    }

    /**
     * The members the rewrite adds, as {@code Lowner;name(desc)} or {@code Lowner;name:desc}:
     * those declared in the rewritten class only, and those its existing methods use more often
     * than before.
     */
    static Set<String> added(ClassNode platform, ClassNode copy) {
        return added(platform, copy, entries(copy.name));
    }

    private static Set<String> added(ClassNode platform, ClassNode copy, List<PutBack> entries) {
        Set<String> added = new TreeSet<>();
        if (entries.isEmpty()) return added;
        for (MethodNode method : copy.methods) {
            MethodNode was = declared(platform, method.name, method.desc);
            if (was == null) {
                added.add("L" + copy.name + ";" + method.name + method.desc);
            } else if (was != method) {
                Map<String, Integer> before = references(was);
                references(method).forEach((member, count) -> {
                    if (count > before.getOrDefault(member, 0)) added.add(member);
                });
            }
        }
        for (FieldNode field : copy.fields) {
            if (platform.fields.stream().noneMatch(f -> f.name.equals(field.name) && f.desc.equals(field.desc))) {
                added.add("L" + copy.name + ";" + field.name + ":" + field.desc);
            }
        }
        return added;
    }

    private static Map<String, Integer> references(MethodNode method) {
        Map<String, Integer> references = new HashMap<>();
        if (method.instructions == null) return references;
        for (AbstractInsnNode insn : method.instructions) {
            String member = insn instanceof MethodInsnNode call && !call.owner.startsWith("[")
                    ? "L" + call.owner + ";" + call.name + call.desc
                    : insn instanceof FieldInsnNode field
                            ? "L" + field.owner + ";" + field.name + ":" + field.desc : null;
            if (member != null) references.merge(member, 1, Integer::sum);
        }
        return references;
    }

    /** Whether the rewrite gives an existing method of the class constants it didn't have. */
    static boolean addsConstants(ClassNode platform, ClassNode copy) {
        if (entries(copy.name).isEmpty()) return false;
        for (MethodNode method : copy.methods) {
            MethodNode was = declared(platform, method.name, method.desc);
            if (was == null || was == method) continue;
            Map<Object, Integer> before = constants(was);
            for (Map.Entry<Object, Integer> constant : constants(method).entrySet()) {
                if (constant.getValue() > before.getOrDefault(constant.getKey(), 0)) return true;
            }
        }
        return false;
    }

    private static Map<Object, Integer> constants(MethodNode method) {
        Map<Object, Integer> constants = new HashMap<>();
        if (method.instructions == null) return constants;
        for (AbstractInsnNode insn : method.instructions) {
            int op = insn.getOpcode();
            Object constant = insn instanceof LdcInsnNode ldc ? ldc.cst
                    : insn instanceof IntInsnNode push && op != Opcodes.NEWARRAY ? (Object) push.operand
                    : op >= Opcodes.ACONST_NULL && op <= Opcodes.DCONST_1 ? "op" + op : null;
            if (constant != null) constants.merge(constant, 1, Integer::sum);
        }
        return constants;
    }

    /** A quick look at the bytes: whether the class may hold a call to put back. */
    static boolean mayApply(String internalName, byte[] data) {
        List<PutBack> entries = entries(internalName);
        // Classes with seams of their own, or none of this table's, are always read.
        if (entries.isEmpty() || VanillaSeams.SEAMS.stream().anyMatch(s -> s.owner().equals(internalName))) {
            return true;
        }
        return entries.stream().anyMatch(e -> ClassFiles.contains(data, e.through().name()));
    }

    /**
     * Whether the class's rewrite touches only the methods of its entries (plus what it adds):
     * true for this table's classes unless a seam of the class's own is put back too.
     */
    static boolean receiversOnly(String internalName) {
        return CLASSES.contains(internalName)
                && VanillaSeams.SEAMS.stream().noneMatch(s -> s.owner().equals(internalName));
    }

    /** The names of the methods the class's entries rewrite. */
    static Set<String> methodNames(String internalName) {
        Set<String> names = new TreeSet<>();
        for (PutBack e : entries(internalName)) {
            names.addAll(e.in());
        }
        return names;
    }

    /**
     * The game as the rewritten class sees it: the class also declares the members the rewrite
     * copies into it (KeepsDefault's methods, the guards and their caches).
     */
    static ClassIndex copied(ClassNode platform, ClassBytesSource game) {
        return copied(platform, game, entries(platform.name));
    }

    private static ClassIndex copied(ClassNode platform, ClassBytesSource game, List<PutBack> entries) {
        if (entries.isEmpty()) {
            return new ClassIndex(game);
        }
        List<String> members = new ArrayList<>();
        for (MethodNode helper : Template.METHODS) {
            members.add(HELPER + helper.name + helper.desc);
        }
        for (int i = 0; i < entries.size(); i++) {
            members.add(GUARD + i + guardDesc(entries.get(i)));
            members.add(KNOWN + i + ":" + CLASS_VALUE);
        }
        return new ClassIndex(game, Map.of(platform.name, members));
    }

    /** Whether every added member is found in the game, or among what the rewrite copies in. */
    static boolean resolves(Set<String> added, ClassIndex members, ClassIndex copied) {
        for (String member : added) {
            int semicolon = member.indexOf(';');
            String owner = member.substring(1, semicolon);
            String nameAndDesc = member.substring(semicolon + 1);
            boolean method = nameAndDesc.indexOf('(') >= 0;
            if ((method ? members.resolveMethod(owner, nameAndDesc) : members.resolveField(owner, nameAndDesc))
                    == ClassIndex.Resolution.FOUND) {
                continue;
            }
            if ((method ? copied.resolveMethod(owner, nameAndDesc) : copied.resolveField(owner, nameAndDesc))
                    != ClassIndex.Resolution.FOUND) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The guarded branches in the method, each as its first node and the label it ends at: after a
     * guard (the one named, or any) and its {@code IFEQ}, up to the platform's branch.
     */
    private static List<AbstractInsnNode[]> regions(MethodNode method, String guard) {
        List<AbstractInsnNode[]> regions = new ArrayList<>();
        if (method.instructions == null) return regions;
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESTATIC
                    && (guard == null ? call.name.startsWith(GUARD) : call.name.equals(guard))
                    && call.desc.endsWith(")Z") && call.getNext() instanceof JumpInsnNode jump
                    && jump.getOpcode() == Opcodes.IFEQ) {
                regions.add(new AbstractInsnNode[] {jump.getNext(), jump.label});
            }
        }
        return regions;
    }

    private static MethodNode declared(ClassNode node, String name, String desc) {
        for (MethodNode method : node.methods) {
            if (method.name.equals(name) && method.desc.equals(desc)) return method;
        }
        return null;
    }

    private static boolean declaresField(ClassNode node, String name) {
        return node.fields.stream().anyMatch(f -> f.name.equals(name));
    }

    /** Whether any method of the class declares one of the names. */
    private static boolean declares(ClassNode node, String... names) {
        return node.methods.stream().anyMatch(m -> List.of(names).contains(m.name));
    }

    /** Whether the class makes a call of that name. */
    private static boolean calls(ClassNode node, String name) {
        for (MethodNode method : node.methods) {
            if (method.instructions == null) continue;
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode call && call.name.equals(name)) return true;
            }
        }
        return false;
    }

    /** Whether the class calls the method on the owner. */
    private static boolean calls(ClassNode node, String owner, String name, String desc) {
        for (MethodNode method : node.methods) {
            if (method.instructions == null) continue;
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode call && call.owner.equals(owner) && call.name.equals(name)
                        && call.desc.equals(desc)) return true;
            }
        }
        return false;
    }

    /** Whether the class checks a value's type against a class of that simple name. */
    private static boolean checksType(ClassNode node, String simple) {
        for (MethodNode method : node.methods) {
            if (method.instructions == null) continue;
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof TypeInsnNode type && type.getOpcode() == Opcodes.INSTANCEOF
                        && simple(type.desc).equals(simple)) return true;
            }
        }
        return false;
    }

    /** The platform whose code the class holds, told by the packages it refers to; null when neither. */
    private static String platform(ClassNode node) {
        List<String> names = new ArrayList<>();
        names.add(node.superName);
        names.addAll(node.interfaces);
        for (FieldNode field : node.fields) names.add(field.desc);
        for (MethodNode method : node.methods) {
            names.add(method.desc);
            if (method.instructions == null) continue;
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode call) {
                    names.add(call.owner);
                    names.add(call.desc);
                } else if (insn instanceof FieldInsnNode field) {
                    names.add(field.owner);
                } else if (insn instanceof TypeInsnNode type) {
                    names.add(type.desc);
                }
            }
        }
        boolean forge = false;
        for (String name : names) {
            if (name == null) continue;
            if (name.contains("net/neoforged/")) return "NeoForge";
            forge |= name.contains("net/minecraftforge/");
        }
        return forge ? "Forge" : null;
    }

    private static String who(String platform) {
        return platform == null ? "the platform" : platform;
    }

    private static String simple(String internalName) {
        return internalName.substring(internalName.lastIndexOf('/') + 1);
    }
}
