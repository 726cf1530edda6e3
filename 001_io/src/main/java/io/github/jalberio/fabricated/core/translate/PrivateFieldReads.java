/*
 * Builds, from the game index and two maps of field to getter name, the set of GETFIELD
 * instructions that can become getter calls, then applies it to a mod's class entries. of()
 * resolves each configured field against the game index into Read entries keyed by owner, name and
 * descriptor. apply() selects candidate entries and parses them. rewrite() swaps each GETFIELD
 * that resolve() matches through a walk of the superclass chain for an INVOKEVIRTUAL of the
 * getter. Rewritten bytes go back into target, and each rewritten field yields one note naming the
 * classes that read it.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.archive.ArchiveException;
import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.bytecode.ClassIndex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Rewrites mod reads of game fields into calls of a no-arg getter: fields
 * the platform keeps private are read through the game's own getter, and
 * fields the platform retyped are read through a bridge getter returning
 * the vanilla type.
 */
final class PrivateFieldReads {
    /**
     * One rewritable field read: the field (owner, name, desc), the getter
     * to call instead, and whether the getter is a bridge for a retyped field.
     */
    record Read(String owner, String name, String desc, String getter,
                boolean bridge) {
        String key() {
            return key(owner, name, desc);
        }

        static String key(String owner, String name, String desc) {
            return owner + "." + name + ":" + desc;
        }
    }
    private final ClassIndex game;
    private final Map<String, Read> reads;

    private PrivateFieldReads(ClassIndex game, Map<String, Read> reads) {
        this.game = game;
        this.reads = reads;
    }

    /**
     * Keys of both maps are an owner internal name and a field name separated by one space.
     * Without a game index the result is empty.
     */
    static PrivateFieldReads of(ClassIndex game, Map<String, String> privateFields,
                                Map<String, String> bridgedFields) {
        Map<String, Read> reads = new HashMap<>();
        if (game != null) {
            privateFields.forEach((field, getter) -> {
                int space = field.indexOf(' ');
                String owner = field.substring(0, space);
                String name = field.substring(space + 1);
                ClassIndex.ClassInfo info = game.get(owner);
                if (info == null) {
                    return;
                }
                // Index keys are name:descriptor, so one name can match several descriptors, and
                // each gets its own Read when the getter returns that type.
                for (String member : info.fields().keySet()) {
                    if (!member.startsWith(name + ":")) {
                        continue;
                    }
                    String desc = member.substring(name.length() + 1);
                    // Only where the getter exists and returns the field's type.
                    if (info.methodAccess(getter + "()" + desc) != null) {
                        Read read = new Read(owner, name, desc, getter, false);
                        reads.put(read.key(), read);
                    }
                }
            });
            // Each public instance bridge getter yields a read of the field
            // under the getter's return type.
            bridgedFields.forEach((field, bridge) -> {
                int space = field.indexOf(' ');
                String owner = field.substring(0, space);
                String name = field.substring(space + 1);
                ClassIndex.ClassInfo info = game.get(owner);
                if (info == null) {
                    return;
                }
                String prefix = bridge + "()";
                // A method key such as b()Lx/Y; for bridge b gives the read of the field under
                // type Lx/Y;.
                info.methods().forEach((method, access) -> {
                    if (!method.startsWith(prefix)
                            || (access & Opcodes.ACC_STATIC) != 0
                            || (access & Opcodes.ACC_PUBLIC) == 0) {
                        return;
                    }
                    String desc = method.substring(prefix.length());
                    // The field still exists with this type: its reads need no bridge.
                    if (info.fieldAccess(name + ":" + desc) != null) {
                        return;
                    }
                    Read read = new Read(owner, name, desc, bridge, true);
                    reads.put(read.key(), read);
                });
            });
        }
        return new PrivateFieldReads(game, Map.copyOf(reads));
    }

    boolean isEmpty() {
        return reads.isEmpty();
    }

    /**
     * Rewrites the field reads across the given entries; bytes already in
     * {@code target} take precedence over the source. Returns one
     * diagnostic note per rewritten field.
     */
    List<String> apply(Map<String, byte[]> target, Iterable<String> entries,
                       ModTranslator.FileView read) throws ArchiveException {
        if (reads.isEmpty()) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        // The names are copied before the loop, which puts entries into target.
        entries.forEach(names::add);
        // Only classes whose bytes mention one of the field names are parsed.
        List<byte[]> fieldNames = reads.values().stream()
                .map(r -> r.name().getBytes(StandardCharsets.UTF_8)).toList();
        // Field key -> names of the rewritten classes; sorted keys keep the
        // notes deterministic.
        Map<String, Set<String>> readers = new TreeMap<>();
        for (String name : names) {
            if (!name.endsWith(".class") || name.startsWith("META-INF/")) {
                continue;
            }
            byte[] data = target.containsKey(name) ? target.get(name) : read.read(name);
            // A missing entry is skipped, and so is a class whose bytes contain none of the field
            // names, since a matching GETFIELD would need that name in the class.
            if (data == null || !fieldNames.stream().anyMatch(field -> Annotations.mentions(data, field))) {
                continue;
            }
            ClassNode node = new ClassNode();
            try {
                new ClassReader(data).accept(node, 0);
            } catch (RuntimeException e) {
                continue; // unreadable class: left as is
            }
            if (rewrite(node, readers)) {
                // ClassWriter(0) suffices: a GETFIELD and a no-argument INVOKEVIRTUAL both take
                // the object and leave one value of the same type, so stack sizes and frames stay
                // valid.
                ClassWriter writer = new ClassWriter(0);
                node.accept(writer);
                target.put(name, writer.toByteArray());
            }
        }
        List<String> notes = new ArrayList<>();
        readers.forEach((field, classes) -> {
            // Keys in readers always come from Read.key(), so this lookup finds an entry.
            Read r = reads.get(field);
            notes.add(classes.size() + " class(es) read " + r.owner().replace('/', '.')
                    + "." + r.name() + (r.bridge()
                            ? ", which the platform gave another type; they read it as vanilla's type through Fabricated's "
                                    + r.getter() + "(): "
                            : ", which the platform keeps private; they read it through its "
                                    + r.getter() + "(), as the game's own code does: ")
                    + String.join(", ", classes));
        });
        return notes;
    }

    /**
     * The {@link Read} a field instruction resolves to, walking the
     * superclass chain from the instruction's owner. A field declared
     * along the way shadows any registered read; a class outside the game
     * index is only followed when it is the class being rewritten.
     */
    private Read resolve(ClassNode node, FieldInsnNode field) {
        String member = field.name + ":" + field.desc;
        String owner = field.owner;
        // The depth cap of 64 stops the walk on a cyclic or overly deep hierarchy.
        for (int depth = 0; owner != null && depth < 64; depth++) {
            Read r = reads.get(Read.key(owner, field.name, field.desc));
            if (r != null) {
                return r;
            }
            ClassIndex.ClassInfo info = game.get(owner);
            if (info == null) {
                // Outside the game index: continue only through the class
                // itself, and only if it does not declare the field.
                if (!owner.equals(node.name)
                        || node.fields.stream().anyMatch(f -> (f.name + ":" + f.desc).equals(member))) {
                    return null;
                }
                // For example, mod class M extends game class G and reads GETFIELD M.x:I. M is not
                // indexed, but it is the class being rewritten and does not declare x, so the walk
                // moves on to G and finds G's Read.
                owner = node.superName;
                continue;
            }
            if (info.fields().containsKey(member)) {
                return null; // a visible declaration keeps the instruction
            }
            owner = info.superName();
        }
        return null;
    }

    boolean rewrite(ClassNode node, Map<String, Set<String>> readers) {
        // Reads of a mixin's own target classes are left as they are.
        List<String> mixinTargets = ModTranslator.mixinTargets(node);
        Function<String, Set<String>> classes = k -> new TreeSet<>();
        boolean changed = false;
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                // Only instance field reads are rewritten; writes and static reads are left as
                // they are.
                if (insn.getOpcode() != Opcodes.GETFIELD) {
                    continue;
                }
                FieldInsnNode field = (FieldInsnNode) insn;
                Read r = resolve(node, field);
                if (r == null || mixinTargets.contains(r.owner())) {
                    continue;
                }
                // The call targets the owner of the Read, which may lie higher up the chain than
                // the instruction's owner.
                method.instructions.set(insn, new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                        r.owner(), r.getter(), "()" + r.desc(), false));
                // classes creates a fresh sorted set the first time a field key is seen; later
                // reads of the same field add to it.
                readers.computeIfAbsent(r.key(), classes).add(node.name.replace('/', '.'));
                changed = true;
            }
        }
        return changed;
    }
}
