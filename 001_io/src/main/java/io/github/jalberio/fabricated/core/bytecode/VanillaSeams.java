/*
 * Restores small static helper methods whose bodies were inlined into callers in the game's
 * classes, and rewrites those call sites to call the restored helpers again. Each seam lists one
 * or more call shapes. restore scans every method for those shapes, replaces each match with one
 * INVOKESTATIC, and adds a marked private static body only when at least one call site was
 * rewritten. Afterwards it hands the class to VanillaCalls. restoreWhole, rewriteOf and the over
 * sources all run restore on a copy or on freshly read bytes, so a failure leaves the caller's
 * class or bytes as they were. over also caches rewritten bytes per class name.
 */
package io.github.jalberio.fabricated.core.bytecode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Puts back small vanilla methods whose bodies were inlined at their call sites, and points
 * those call sites at the restored methods again.
 *
 * <p>Listed here: same-class seams ({@link #SEAMS}) and the calls handled by {@link VanillaCalls}.
 */
public final class VanillaSeams {
    /** annotation left on restored bodies */
    public static final String MARKER = "Lio/github/jalberio/fabricated/core/bytecode/RestoredSeam;";

    private static final String BLOCK_STATE = "net/minecraft/world/level/block/state/BlockState";

    private static final String RESOLVER = "net/minecraft/world/level/block/piston/PistonStructureResolver";

    /**
     * Matches method names of the form m_ followed by digits and an underscore; srg uses it to
     * choose between a seam's two names.
     */
    private static final Pattern SRG_METHOD = Pattern.compile("m_\\d+_");
    private static final String STATE = "Lnet/minecraft/world/level/block/state/BlockState;";

    /**
     * A virtual call in a seam's body. {@code operands} are the seam's argument indices the
     * call takes, receiver first.
     */
    record Call(String owner, String name, String desc, int... operands) {}

    /** A method the vanilla class has, with the call forms its inlined body can take; the first form is the one written back. */
    record Seam(String owner, String name, String srgName, String desc, List<List<Call>> forms) {
        /**
         * Renders the first form with argument indices as letters, receiver first. For example,
         * canStickTo(0, 1) and canStickTo(1, 0) become "a.canStickTo(b) && b.canStickTo(a)", and
         * isStickyBlock(0) becomes "a.isStickyBlock()".
         */
        String answer() {
            return forms.get(0).stream()
                    .map(c -> (char) ('a' + c.operands()[0]) + "." + c.name() + "("
                            + Arrays.stream(c.operands()).skip(1)
                                    .mapToObj(o -> String.valueOf((char) ('a' + o)))
                                    .collect(Collectors.joining(", "))
                            + ")")
                    .collect(Collectors.joining(" && "));
        }
    }

    /**
     * Every seam call in the table is a BlockState instance method, so only the name, descriptor
     * and argument indices vary.
     */
    private static Call blockState(String name, String desc, int... operands) {
        return new Call(BLOCK_STATE, name, desc, operands);
    }

    /** The seams this class restores. */
    static final List<Seam> SEAMS = List.of(
            new Seam(
                    RESOLVER,
                    "isSticky",
                    "m_155937_",
                    "(" + STATE + ")Z",
                    List.of(List.of(blockState("isStickyBlock", "()Z", 0)))),
            // two forms: a.canStickTo(b) && b.canStickTo(a), and a.canStickTo(b) && a.canStickTo(a)
            new Seam(
                    RESOLVER,
                    "canStickToEachOther",
                    "m_155939_",
                    "(" + STATE + STATE + ")Z",
                    List.of(
                            List.of(
                                    blockState("canStickTo", "(" + STATE + ")Z", 0, 1),
                                    blockState("canStickTo", "(" + STATE + ")Z", 1, 0)),
                            List.of(
                                    blockState("canStickTo", "(" + STATE + ")Z", 0, 1),
                                    blockState("canStickTo", "(" + STATE + ")Z", 0, 0)))));

    /**
     * The classes this table rewrites: the owners of the seams and the classes
     * {@link VanillaCalls} handles.
     */
    public static final Set<String> CLASSES =
            Stream.concat(SEAMS.stream().map(Seam::owner), VanillaCalls.CLASSES.stream())
                    .collect(Collectors.toUnmodifiableSet());

    private VanillaSeams() {}

    /** Whether {@link VanillaCalls} puts calls back in this class. */
    public static boolean putsBackCalls(String internalName) {
        return VanillaCalls.CLASSES.contains(internalName);
    }

    /** The finding id for the class, for the tool's own report. */
    public static String findings(String internalName) {
        // Classes that only have same-class seams all share the one fixed id "SEAM-1".
        return putsBackCalls(internalName) ? VanillaCalls.findings(internalName) : "SEAM-1";
    }

    /** Why the call in this method of the class was not put back, as {@link VanillaCalls} reports it. */
    public static String callNotPutBack(ClassNode target, String method, String desc, String owner, String name) {
        return VanillaCalls.notPutBack(target, method, desc, owner, name);
    }

    /** Whether the method is never called in the class, as {@link VanillaCalls} reports it. */
    public static String methodNeverCalled(ClassNode target, String method, String desc) {
        return VanillaCalls.neverCalled(target, method, desc);
    }

    /** How many places in the method the call gets put back. */
    public static int putBackPlaces(MethodNode method, String owner, String name, String desc) {
        return VanillaCalls.places(method, owner, name, desc);
    }

    /** The class itself and the other classes its put-back calls touch. */
    static Set<String> concerned(String internalName) {
        // The class is always in the result, even when VanillaCalls has nothing to add for it.
        Set<String> concerned = new HashSet<>(Set.of(internalName));
        if (putsBackCalls(internalName)) {
            concerned.addAll(VanillaCalls.otherClasses(internalName));
        }
        return concerned;
    }

    /** The methods, per class, that putting calls back may change. */
    static Map<String, Set<String>> mayChange(String internalName) {
        // Classes that only have seams give an empty map, because seam restoration changes only
        // the class itself.
        return putsBackCalls(internalName) ? VanillaCalls.otherMethods(internalName) : Map.of();
    }

    /** Whether the table answers for the class. */
    public static boolean names(String internalName) {
        return CLASSES.contains(internalName);
    }

    /**
     * Restores the missing seam methods on the named classes.
     * A seam is put back only when some method holds one of the forms it was inlined as,
     * so code that carries another shape is left as it is.
     *
     * @return what got restored, written as {@code method(Desc)}
     */
    public static List<String> restore(ClassNode node) {
        // The list keeps restoration order: seams in SEAMS order first, then whatever VanillaCalls
        // reports.
        List<String> restored = new ArrayList<>();
        if (!names(node.name)) {
            return restored; // nothing here carries a call to answer for
        }
        // Decided once per class. A class whose methods use SRG-style names gets the restored
        // method and the rewritten calls under the seam's srgName.
        boolean srg = srg(node);
        // A snapshot of the methods taken before any body is added, so a body restored for one
        // seam is never scanned or rewritten while a later seam is handled.
        List<MethodNode> own = List.copyOf(node.methods);
        for (Seam seam : SEAMS) {
            if (!seam.owner().equals(node.name)) {
                continue;
            }
            // A method that already exists under either name counts as present, whichever naming
            // the class uses.
            String name = srg ? seam.srgName() : seam.name();
            if (node.methods.stream()
                    .anyMatch(m -> m.desc.equals(seam.desc())
                            && (m.name.equals(seam.name()) || m.name.equals(seam.srgName())))) {
                continue; // already present
            }
            int calls = 0;
            for (MethodNode method : own) {
                calls += pointAt(method, seam, name);
            }
            if (calls == 0) {
                continue; // nothing depends on it here
            }
            // Only reached when pointAt rewrote at least one call site, so a body is never added
            // with nothing calling it.
            node.methods.add(body(seam, name));
            restored.add(name + seam.desc());
        }
        // then the calls VanillaCalls puts back
        restored.addAll(VanillaCalls.restore(node));
        return restored;
    }

    /** Whether the class uses SRG method names. */
    static boolean srg(ClassNode node) {
        // True as soon as any one method name matches the pattern, so a single SRG-named method
        // switches the whole class.
        return node.methods.stream().anyMatch(m -> SRG_METHOD.matcher(m.name).matches());
    }

    /** The result of {@link #restoreWhole}: what was restored, or the failure that left the class unchanged. */
    public record Restoring(List<String> restored, Throwable failure) {}

    /**
     * Restores on a copy of the class and applies the result only when the whole restore
     * finished, so a restore that dies half-way applies nothing.
     */
    public static Restoring restoreWhole(ClassNode node) {
        // restore runs on a full tree copy. Any listed error thrown part-way through is caught,
        // and the original node keeps its methods and fields untouched.
        try {
            ClassNode copy = new ClassNode();
            node.accept(copy);
            List<String> restored = restore(copy);
            if (!restored.isEmpty()) {
                // Only methods and fields are copied back, since those are the only members
                // restore adds or edits here. An empty result leaves the node as it was.
                node.methods.clear();
                node.methods.addAll(copy.methods);
                node.fields.clear();
                node.fields.addAll(copy.fields);
            }
            return new Restoring(restored, null);
        } catch (RuntimeException | LinkageError | StackOverflowError e) {
            return new Restoring(List.of(), e);
        }
    }

    /**
     * The whole rewrite of one class.
     *
     * @param seams      what {@link #restoredIn} finds in the rewritten class
     * @param movedCalls the calls the restored seams took in, as {@code owner;nameDesc}
     * @param holders    methods of the class that now call a restored seam
     * @param bypassed   as filled in by {@link VanillaCalls}
     * @param added      the members {@link VanillaCalls} reports as added
     * @param others     the changes in other classes, per class
     * @param constants  whether the rewrite adds constants
     */
    public record Rewrite(
            List<Restored> seams,
            Set<String> movedCalls,
            Set<String> holders,
            Set<String> bypassed,
            Set<String> added,
            Map<String, Set<String>> others,
            boolean constants) {

        /**
         * Shared empty result. Its seams list is empty, so isEmpty is true.
         */
        static final Rewrite NONE = new Rewrite(
                List.of(), Set.of(), Set.of(), Set.of(), Set.of(), Map.of(), false);

        /** Whether there is nothing here to rewrite. */
        public boolean isEmpty() {
            // Only seams decide emptiness. The other sets can still hold entries the VanillaCalls
            // part produced.
            return seams.isEmpty();
        }
    }

    /**
     * The rewrite for one game class, worked out on a copy of it; {@link Rewrite#NONE} when
     * nothing gets restored or the restore fails.
     */
    public static Rewrite rewriteOf(ClassNode platformClass) {
        // The restore runs on a copy, so the caller's platformClass is never modified, and the
        // unmodified class is later passed to VanillaCalls to compare against.
        if (!names(platformClass.name)) {
            return Rewrite.NONE;
        }
        ClassNode copy = new ClassNode();
        platformClass.accept(copy);
        try {
            if (restore(copy).isEmpty()) {
                return Rewrite.NONE;
            }
        } catch (RuntimeException | LinkageError | StackOverflowError e) {
            return Rewrite.NONE;
        }
        // Entries with in == null are methods put back as whole bodies. Others name the method a
        // call was put back into.
        List<Restored> seams = restoredIn(copy);
        Set<String> put = new HashSet<>();
        for (Restored seam : seams) {
            if (seam.in() == null) {
                put.add(seam.name() + seam.desc());
            }
        }
        // Holders are methods that call a restored method on the class itself. The restored bodies
        // are skipped, and each method is added once, on its first matching call.
        Set<String> holders = new TreeSet<>();
        for (MethodNode method : copy.methods) {
            if (put.contains(method.name + method.desc)) {
                // the restored method itself, not a holder
            } else if (method.instructions != null) {
                for (AbstractInsnNode insn : method.instructions) {
                    if (insn instanceof MethodInsnNode call
                            && call.owner.equals(copy.name)
                            && put.contains(call.name + call.desc)) {
                        holders.add(method.name + method.desc);
                        break;
                    }
                }
            }
        }
        Set<String> moved = new TreeSet<>();
        for (Seam seam : SEAMS) {
            // The double negation means "some restored entry matches this seam by descriptor and
            // either name". For those seams, every call from every form is recorded as moved, even
            // calls from forms that did not match in this class.
            if (seam.owner().equals(copy.name)
                    && !seams.stream()
                            .noneMatch(r -> r.in() == null
                                    && r.desc().equals(seam.desc())
                                    && (r.name().equals(seam.name()) || r.name().equals(seam.srgName())))) {
                for (List<Call> form : seam.forms()) {
                    for (Call call : form) {
                        moved.add(call.owner() + ";" + call.name() + call.desc());
                    }
                }
            }
        }
        Set<String> bypassed = new TreeSet<>();
        Map<String, Set<String>> others = new TreeMap<>();
        // VanillaCalls.changes gets the original class and the rewritten copy, plus the
        // collections to fill; bypassed and others start empty here.
        VanillaCalls.changes(platformClass, copy, moved, holders, bypassed, others);
        return new Rewrite(
                List.copyOf(seams),
                Collections.unmodifiableSet(moved),
                Collections.unmodifiableSet(holders),
                Collections.unmodifiableSet(bypassed),
                Collections.unmodifiableSet(VanillaCalls.added(platformClass, copy)),
                Collections.unmodifiableMap(others),
                VanillaCalls.addsConstants(platformClass, copy));
    }

    /**
     * A source with the missing methods added on the fly, without writing the game out.
     * Only the named classes get read and rewritten, the rest are handed over exactly as they are.
     */
    public static ClassBytesSource over(ClassBytesSource game) {
        // Equivalent to keeping no class unchanged and ignoring failures.
        return over(game, Set.of());
    }

    /**
     * A source with the missing methods added, while the named classes keep the game's bytes
     * exactly as they are.
     */
    public static ClassBytesSource over(ClassBytesSource game, Set<String> kept) {
        // Failures are swallowed: a class whose rewrite throws is served with its original bytes
        // and nobody is told.
        return over(game, kept, (internalName, failure) -> {});
    }

    /**
     * Like {@link #over(ClassBytesSource, Set)}, and also told about classes it had to
     * leave unrewritten because the rewrite failed.
     */
    public static ClassBytesSource over(
            ClassBytesSource game, Set<String> kept, BiConsumer<String, Throwable> failed) {
        // Holds one rewritten result per class name. Classes that are passed through or missing
        // are never stored, so they are read from game on every request.
        Map<String, byte[]> read = new ConcurrentHashMap<>();
        ClassIndex members = new ClassIndex(game);
        return internalName -> {
            if (!names(internalName) || kept.contains(internalName)) {
                // Classes outside the table, and classes the caller asked to keep, come straight
                // from the game without caching.
                return game.read(internalName);
            }
            byte[] done = read.get(internalName);
            if (done != null) {
                return done;
            }
            byte[] data = game.read(internalName);
            // A missing class stays missing, and nothing is cached for it.
            if (data == null) {
                return null;
            }
            done = rewritten(internalName, data, game, members, failed);
            // Two threads may both rewrite the same class. putIfAbsent keeps the first result
            // stored, and every caller returns that same array.
            byte[] first = read.putIfAbsent(internalName, done);
            return first != null ? first : done;
        };
    }

    private static byte[] rewritten(
            String internalName, byte[] data, ClassBytesSource game, ClassIndex members, BiConsumer<String, Throwable> failed) {
        // A cheap check on the raw bytes before any parsing. When it fails, the original bytes are
        // returned unchanged.
        if (!VanillaCalls.mayApply(internalName, data)) {
            return data;
        }
        try {
            if (VanillaCalls.receiversOnly(internalName)) {
                // only the methods the rewrite can change are read into trees
                return rewrittenLight(data, game, members);
            }
            ClassNode node = new ClassNode();
            // Flags 0 keep frames and debug info in the tree, which matters because the writer
            // below computes neither frames nor maxs.
            new ClassReader(data).accept(node, 0);
            if (restore(node).isEmpty()) {
                return data; // its calls are in another shape, and this table only writes one
            }
            // the added members have to resolve against the game, or the class stays as it was
            ClassNode platform = new ClassNode();
            // A second, untouched tree of the same bytes is the baseline that added() compares
            // against the rewritten node.
            new ClassReader(data).accept(platform, 0);
            if (!VanillaCalls.resolves(VanillaCalls.added(platform, node), members, VanillaCalls.copied(platform, game))) {
                return data;
            }
            // With flags 0, ASM writes the frames and max values the tree already holds, including
            // those body sets itself, without computing them.
            ClassWriter writer = new ClassWriter(0);
            node.accept(writer);
            return writer.toByteArray();
        } catch (RuntimeException | LinkageError | StackOverflowError e) {
            // The failure is reported through the callback and the class falls back to its
            // original bytes.
            failed.accept(internalName, e);
            return data;
        }
    }

    /**
     * The rewrite for the tables that only bind other classes: only the methods the rewrite
     * can change get read and rebuilt, every other method is carried over byte for byte, in
     * its original place.
     */
    private static byte[] rewrittenLight(byte[] data, ClassBytesSource game, ClassIndex members) {
        // The flow is: read once into a tree that has bodies only for the methods VanillaCalls
        // names; run restore; then replay the reader, swapping in only the methods that changed.
        ClassReader reader = new ClassReader(data);
        // The filter works by name alone, so every overload of a listed name is read in full.
        Set<String> names = VanillaCalls.methodNames(reader.getClassName());
        // a tree that holds everything, with bodies only for the methods worth rewriting
        ClassNode node = new ClassNode();
        reader.accept(
                new ClassVisitor(Opcodes.ASM9, node) {
                    @Override
                    public MethodVisitor visitMethod(
                            int access, String name, String descriptor, String signature, String[] exceptions) {
                        if (names.contains(name)) {
                            return super.visitMethod(access, name, descriptor, signature, exceptions);
                        }
                        // Unlisted methods still get a bodiless node in their original position.
                        // This keeps list indices lined up with the class, and pointAt skips them
                        // because their instruction list is empty.
                        node.methods.add(new MethodNode(access, name, descriptor, signature, exceptions));
                        return null;
                    }
                },
                0);
        // A shallow baseline of the class header and the method list as read. It holds the same
        // MethodNode objects, so the index-by-index identity check below works.
        ClassNode platform = new ClassNode();
        platform.version = node.version;
        platform.access = node.access;
        platform.name = node.name;
        platform.superName = node.superName;
        platform.interfaces = new ArrayList<>(node.interfaces);
        platform.methods = new ArrayList<>(node.methods);
        // The field count before restore. Every field past this index was added by the rewrite.
        int fields = node.fields.size();
        if (restore(node).isEmpty()) {
            return data; // its calls are in another shape, and this table only writes one
        }
        if (!VanillaCalls.resolves(VanillaCalls.added(platform, node), members, VanillaCalls.copied(platform, game))) {
            return data;
        }
        // only the replaced and appended methods get new bytes, everything else is copied
        // over from the reader in its place
        Map<String, MethodNode> replaced = new HashMap<>();
        List<MethodNode> appended = new ArrayList<>();
        for (int i = 0; i < node.methods.size(); i++) {
            MethodNode method = node.methods.get(i);
            // Methods beyond the baseline's length were appended. A method counts as replaced when
            // a different node object now sits at its index.
            if (i >= platform.methods.size()) {
                appended.add(method);
            } else if (method != platform.methods.get(i)) {
                replaced.put(method.name + method.desc, method);
            }
        }
        List<FieldNode> added = node.fields.subList(fields, node.fields.size());
        // Passing the reader lets ASM copy the constant pool and the bytes of methods that pass
        // through unchanged.
        ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(
                new ClassVisitor(Opcodes.ASM9, writer) {
                    @Override
                    public MethodVisitor visitMethod(
                            int access, String name, String descriptor, String signature, String[] exceptions) {
                        MethodNode method = replaced.get(name + descriptor);
                        if (method == null) {
                            return super.visitMethod(access, name, descriptor, signature, exceptions);
                        }
                        // The new body is written in place of the original, and returning null
                        // drops the original bytes.
                        method.accept(writer);
                        return null;
                    }

                    @Override
                    public void visitEnd() {
                        // New fields and appended methods are written at the end, just before the
                        // class is closed.
                        for (FieldNode field : added) {
                            field.accept(writer);
                        }
                        for (MethodNode method : appended) {
                            method.accept(writer);
                        }
                        super.visitEnd();
                    }
                },
                0);
        return writer.toByteArray();
    }

    /** The restored methods found in a class: marked seam bodies and what {@link VanillaCalls} put back. */
    public static List<Restored> restoredIn(ClassNode node) {
        List<Restored> found = new ArrayList<>();
        for (MethodNode method : node.methods) {
            // Only bodies carrying the invisible marker annotation, which body adds, are reported
            // as restored seams. A method that happens to share a seam's name but lacks the marker
            // is ignored.
            if (method.invisibleAnnotations != null && !method.invisibleAnnotations.stream()
                    .noneMatch(a -> MARKER.equals(a.desc))) {
                for (Seam seam : SEAMS) {
                    if (seam.owner().equals(node.name) && seam.desc().equals(method.desc)
                            && (seam.name().equals(method.name) || seam.srgName().equals(method.name))) {
                        found.add(new Restored(node.name, method.name, method.desc, null, seam.answer()));
                    }
                }
            }
        }
        found.addAll(VanillaCalls.restoredIn(node));
        return found;
    }

    /**
     * What the restore put back in a class.
     *
     * @param in the calling method, or null when the method itself was put back
     */
    public record Restored(String owner, String name, String desc, String in, String answer, String finding, String through, String note) {
        public Restored(String owner, String name, String desc, String in, String answer) {
            // The short form is used for seam bodies: finding is "SEAM-1", with no through and no
            // note.
            this(owner, name, desc, in, answer, "SEAM-1", null, null);
        }
    }

    /**
     * Replaces each inlined form of the seam in the method with a static call to the seam.
     *
     * @return how many call sites now point at the seam
     */
    private static int pointAt(MethodNode method, Seam seam, String name) {
        // Bodiless or empty methods, such as the placeholders from rewrittenLight, contribute no
        // call sites.
        if (method.instructions == null || method.instructions.size() == 0) {
            return 0;
        }
        // Collected once, before any edit. Removing instructions never removes labels, so the set
        // stays valid while the loop runs.
        Set<LabelNode> targets = jumpTargets(method);
        int pointed = 0;
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (!(insn instanceof MethodInsnNode call)) {
                continue;
            }
            // Forms are tried in table order and the first one that matches wins. A one-call form
            // needs only the call itself to match, so every matching virtual call is rewritten.
            for (List<Call> form : seam.forms()) {
                if (!matches(call, form.get(0))) {
                    continue;
                }
                List<AbstractInsnNode> rest = form.size() == 1 ? List.of() : rest(call, form, targets);
                if (rest == null) {
                    continue;
                }
                // The later loads, calls and jumps of the form are removed. The first call's loads
                // and its IFEQ stay, so the static call consumes the same operands and the jump
                // tests its result.
                for (AbstractInsnNode gone : rest) {
                    method.instructions.remove(gone);
                }
                MethodInsnNode seamCall = new MethodInsnNode(Opcodes.INVOKESTATIC, seam.owner(), name, seam.desc(), false);
                method.instructions.set(call, seamCall);
                // Iteration continues after the new static call. The removed instructions are
                // already out of the list.
                insn = seamCall;
                pointed++;
                break;
            }
        }
        return pointed;
    }

    /**
     * Owner, name and descriptor must match exactly, and either virtual or interface dispatch is
     * accepted.
     */
    private static boolean matches(MethodInsnNode insn, Call call) {
        return (insn.getOpcode() == Opcodes.INVOKEVIRTUAL || insn.getOpcode() == Opcodes.INVOKEINTERFACE)
                && insn.owner.equals(call.owner())
                && insn.name.equals(call.name())
                && insn.desc.equals(call.desc());
    }

    /**
     * The instructions after the first call that make up the rest of the form, chained by
     * {@code IFEQ} to the same label with nothing jumping into the middle of it, or null when
     * the code does not have this form.
     */
    private static List<AbstractInsnNode> rest(MethodInsnNode first, List<Call> form, Set<LabelNode> targets) {
        // the first call's operands must be loaded in argument order; note which local holds each
        int[] firstOperands = form.get(0).operands();
        // Walks backwards from the first call. Operand i must be the i-th argument and come from
        // an ALOAD. For canStickTo(0, 1), the load just before the call gives locals[1] and the
        // one before that gives locals[0].
        int[] locals = new int[firstOperands.length];
        AbstractInsnNode at = first;
        for (int i = firstOperands.length - 1; i >= 0; i--) {
            at = previousReal(at);
            if (firstOperands[i] != i || !(at instanceof VarInsnNode load) || load.getOpcode() != Opcodes.ALOAD) {
                return null;
            }
            locals[i] = load.var;
        }
        // The first call's result must be tested at once by IFEQ. Its label is the false exit
        // every later call must share.
        AbstractInsnNode jump = nextReal(first);
        if (!(jump instanceof JumpInsnNode ifFalse) || ifFalse.getOpcode() != Opcodes.IFEQ) {
            return null;
        }
        List<AbstractInsnNode> rest = new ArrayList<>();
        at = jump;
        // Each later call must reload the same locals in the form's order. For b.canStickTo(a),
        // the expected sequence is ALOAD locals[1], ALOAD locals[0], the call, then IFEQ to the
        // same label.
        for (Call call : form.subList(1, form.size())) {
            for (int operand : call.operands()) {
                at = nextReal(at);
                if (!(at instanceof VarInsnNode load) || load.getOpcode() != Opcodes.ALOAD || load.var != locals[operand]) {
                    return null; // a call has to take the values exactly where the form says
                }
                rest.add(at);
            }
            at = nextReal(at);
            if (at instanceof MethodInsnNode next && matches(next, call)) {
                rest.add(at);
            } else {
                return null;
            }
            at = nextReal(at);
            if (at instanceof JumpInsnNode alsoFalse
                    && alsoFalse.getOpcode() == Opcodes.IFEQ
                    && alsoFalse.label == ifFalse.label) {
                rest.add(at);
            } else {
                return null;
            }
        }
        // nothing may jump into the middle of the form
        for (AbstractInsnNode insn = jump.getNext(); insn != at; insn = insn.getNext()) {
            // A label between the first IFEQ and the last matched jump that something branches to
            // would lose its code once the form is removed, so the match is rejected.
            if (insn instanceof LabelNode label && targets.contains(label)) {
                return null;
            }
        }
        // Only the instructions after the first IFEQ are returned. The caller removes them and
        // replaces the first call.
        return rest;
    }

    /**
     * Returns null at the start of the list. Line number nodes are skipped too, since their opcode
     * is also negative.
     */
    private static AbstractInsnNode previousReal(AbstractInsnNode insn) {
        do {
            insn = insn.getPrevious();
        } while (insn != null && insn.getOpcode() < 0); // skip labels and frames
        return insn;
    }

    private static AbstractInsnNode nextReal(AbstractInsnNode insn) {
        do {
            insn = insn.getNext();
        } while (insn != null && insn.getOpcode() < 0);
        return insn;
    }

    /**
     * Every label control can reach other than by falling through: jump targets, both kinds of
     * switch targets including defaults, and exception handlers.
     */
    static Set<LabelNode> jumpTargets(MethodNode method) {
        Set<LabelNode> targets = new HashSet<>();
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof JumpInsnNode jump) {
                targets.add(jump.label);
            }
            if (insn instanceof TableSwitchInsnNode table) {
                targets.add(table.dflt);
                targets.addAll(table.labels);
            }
            if (insn instanceof LookupSwitchInsnNode lookup) {
                targets.add(lookup.dflt);
                targets.addAll(lookup.labels);
            }
        }
        for (TryCatchBlockNode block : method.tryCatchBlocks) {
            targets.add(block.handler);
        }
        return targets;
    }

    /** Builds the seam's private static body from its first form, the calls joined by {@code &&}. */
    private static MethodNode body(Seam seam, String name) {
        // Private and static, so callers reach it with INVOKESTATIC and argument i lands in local
        // i.
        MethodNode method = new MethodNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC, name, seam.desc(), null, null);
        method.invisibleAnnotations = new ArrayList<>(List.of(new AnnotationNode(MARKER)));
        List<Call> form = seam.forms().get(0);
        Label otherwise = new Label();
        // The largest number of references loaded for one call. Each call's int result is popped
        // by IFEQ or returned, so the stack never holds more.
        int stack = 0;
        for (int i = 0; i < form.size(); i++) {
            Call call = form.get(i);
            for (int operand : call.operands()) {
                method.visitVarInsn(Opcodes.ALOAD, operand);
            }
            stack = Math.max(stack, call.operands().length);
            method.visitMethodInsn(Opcodes.INVOKEVIRTUAL, call.owner(), call.name(), call.desc(), false);
            // A one-call form simply returns the call's result. Longer forms branch to the false
            // exit after each call.
            if (form.size() > 1) {
                method.visitJumpInsn(Opcodes.IFEQ, otherwise);
            }
        }
        if (form.size() > 1) {
            method.visitInsn(Opcodes.ICONST_1);
            method.visitInsn(Opcodes.IRETURN);
            method.visitLabel(otherwise);
            // The writer does not compute frames, so the jump target needs one. At that point the
            // locals are the parameters, as on entry, and the stack is empty.
            method.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
            method.visitInsn(Opcodes.ICONST_0);
        }
        method.visitInsn(Opcodes.IRETURN);
        // Shifting right by two drops the return-size bits, leaving ASM's argument size, which
        // counts one slot for an implicit this. For (BlockState;BlockState)Z that is 3, one more
        // than the static method's two parameter slots.
        method.visitMaxs(stack, Type.getArgumentsAndReturnSizes(seam.desc()) >> 2);
        return method;
    }
}
