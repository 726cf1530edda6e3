/*
 * Rewrites a mod so that code and mixins reaching a vanilla field the platform gives another type
 * use the platform's type instead. `of` keeps only those known retypes that `PlatformRetypes.of`
 * finds in the game index. `apply` then runs four passes over the mod's entries: a byte scan for
 * field names that also records superclass links, a mixin plan of `@Shadow` fields and `@Accessor`
 * methods checked against the refmaps, a scan for classes naming an affected accessor's owner, and
 * finally the ASM rewrite of those classes and their refmaps. The `Plan` record carries the
 * accessors, shadows and superclass links from planning into `adapt` and `fieldOf`. Each rewritten
 * file is put into the target map, which the shared read lookup prefers over the archive.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.archive.ArchiveException;
import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.bytecode.ClassIndex;
import io.github.jalberio.fabricated.core.bytecode.PlatformRetypes;
import io.github.jalberio.fabricated.core.bytecode.PlatformRetypes.Retype;
import io.github.jalberio.fabricated.core.mixin.MixinPreflight;
import io.github.jalberio.fabricated.core.mixin.Refmap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/**
 * Adapts mods to a platform that retypes a vanilla field: field instructions, @Shadow fields and @Accessor methods that reach the
 * field are rewritten to the platform's type, and values written to it are wrapped through the platform's converter.
 */
final class RetypedFields {

    /**
     * Annotation type descriptors, compared against the descriptors stored in ASM annotation
     * nodes.
     */
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";

    /**
     * Game class index, consulted for superclass links that the mod's own classes don't record.
     */
    private final ClassIndex game;
    /**
     * The known retypes this game actually has, held immutable; when empty, `apply` reads nothing
     * and returns no notes.
     */
    private final List<Retype> active;

    private RetypedFields(ClassIndex game, List<Retype> active) {
        this.game = game;
        this.active = active;
    }

    /**
     * A known retype is kept only when `PlatformRetypes.of` returns non-null for its owner, name
     * and vanilla descriptor; `List.copyOf` then freezes the list.
     */
    static RetypedFields of(ClassIndex game) {
        var active = new java.util.ArrayList<Retype>();
        for (var r : PlatformRetypes.KNOWN)
            if (PlatformRetypes.of(game, r.owner(), r.name(), r.vanillaDesc()) != null) active.add(r);
        return new RetypedFields(game, List.copyOf(active));
    }

    boolean isEmpty() {
        return active.isEmpty();
    }

    /**
     * The declaring mixin's internal name, the method name and the original descriptor: the same
     * triple that call instructions and method handles carry, so one key matches both.
     */
    private record AccessorKey(String owner, String name, String desc) {}
    /**
     * `setter` is true when the accessor returns void, `selector` is the unresolved key as it
     * appears in the refmap, and `target` is the sole mixin target, or null when there are
     * several, in which case no bridge is added.
     */
    private record Accessor(Retype field, boolean setter, String selector, String target) {
        /**
         * For a platform descriptor `Lx/New;`, a setter becomes `(Lx/New;)V` and a getter
         * `()Lx/New;`.
         */
        String newDesc() {
            return setter ? "(" + field.platformDesc() + ")V" : "()" + field.platformDesc();
        }
    }
    /**
     * `supers` maps internal names to superclass names as read from the mod; `shadowsByMixin`
     * holds at most one retype per mixin class.
     */
    private record Plan(Map<AccessorKey, Accessor> accessors, Map<String, Retype> shadowsByMixin, Map<String, String> supers) {}

    /**
     * Adapt the set in place and return notes on what was done. Class files are considered only when their bytes mention an
     * affected field by name.
     */
    List<String> apply(Map<String, byte[]> target, Iterable<String> entries,
                       Set<String> refmapPaths, ModTranslator.FileView read) throws ArchiveException {
        // With no active retype nothing in the mod can reach a changed field, so no file is
        // opened.
        if (active.isEmpty()) return List.of();
        // The entries are copied into a list because they are walked twice, in phase one and in
        // phase three.
        var names = new java.util.ArrayList<String>();
        entries.forEach(names::add);
        // Reads a file as it now stands: a version already placed in the target map wins over the
        // archive, and a read failure is thrown on to the caller.
        ModTranslator.FileView current = n -> target.containsKey(n) ? target.get(n) : read.read(n);
        // UTF-8 bytes of each retyped field's name, used for the raw byte search before any class
        // is parsed.
        var fieldNames = active.stream().map(r -> r.name().getBytes(java.nio.charset.StandardCharsets.UTF_8)).toList();

        // Phase one: who mentions a retyped field at all, and the superclass chains to reach it through.
        var candidates = new java.util.ArrayList<String>();
        // Internal name to superclass for every readable class in the mod, so `reaches` can walk
        // hierarchies the game index doesn't contain.
        var supers = new java.util.HashMap<String, String>();
        for (var name : names) {
            // Anything that isn't a `.class` entry, or that sits under META-INF, is passed over
            // here and again in phase three.
            if (!name.endsWith(".class") || name.startsWith("META-INF/")) continue;
            var data = current.read(name);
            if (data == null) continue;
            ClassReader reader;
            // Bytes that `ClassReader` rejects are treated as not being a class, rather than
            // failing the whole mod.
            try { reader = new ClassReader(data); } catch (RuntimeException notAClass) { continue; }
            // Links are recorded for every class, not only for candidates, because a target or an
            // instruction owner may extend a mod class that never names the field.
            if (reader.getSuperName() != null) supers.put(reader.getClassName(), reader.getSuperName());
            // The byte match is only a prefilter: a class whose field name appears merely in a
            // constant still becomes a candidate, and the exact checks come later.
            if (fieldNames.stream().anyMatch(n -> Annotations.mentions(data, n))) candidates.add(name);
        }
        // If no class names any retyped field, no mixin or field instruction can refer to one, so
        // nothing is rewritten.
        if (candidates.isEmpty()) return List.of();

        // Phase two: the mixin plan. Accessor keys are resolved against every refmap.
        var refmaps = new LinkedHashMap<String, Refmap>();
        // Refmaps are kept in the iteration order of `refmapPaths`, which `resolve` later walks
        // first to last.
        for (var path : refmapPaths) {
            var data = current.read(path);
            if (data == null) continue;
            // A refmap that is not valid JSON is skipped.
            try { refmaps.put(path, Refmap.parse(new String(data, java.nio.charset.StandardCharsets.UTF_8))); }
            catch (io.github.jalberio.fabricated.core.json.JsonException corrupt) { }
        }
        var accessors = new java.util.HashMap<AccessorKey, Accessor>();
        // One retype per mixin class: a later match for the same class replaces an earlier one.
        var shadows = new java.util.HashMap<String, Retype>();
        var notes = new java.util.ArrayList<String>();
        for (var name : candidates) {
            var cls = new ClassNode();
            // A malformed class file is skipped.
            try { new ClassReader(current.read(name)).accept(cls, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES); } catch (RuntimeException malformed) { continue; }
            // Only classes carrying `@Mixin`, visible or invisible, are planned; other candidates
            // are still rewritten in phase four through their field instructions.
            var mixin = Annotations.find(cls.invisibleAnnotations, cls.visibleAnnotations, MIXIN);
            if (mixin == null) continue;
            var targets = ModTranslator.mixinTargets(mixin);
            for (var r : active) {
                // A retype concerns this mixin only if some target is, or extends, the field's
                // owner.
                if (targets.stream().noneMatch(t -> reaches(t, r.owner(), supers))) continue;
                // A @Shadow of the field is retyped along with it.
                for (var f : cls.fields)
                    if (f.name.equals(r.name()) && f.desc.equals(r.vanillaDesc()) && Annotations.find(f, SHADOW) != null)
                        shadows.put(cls.name, r);
                // Accessors are planned only for interface mixins; a class mixin contributes just
                // its `@Shadow` fields.
                if ((cls.access & Opcodes.ACC_INTERFACE) == 0) continue;
                for (var m : cls.methods) {
                    var a = Annotations.find(m, ACCESSOR);
                    // Static accessors are skipped; the bridge built in `adapt` loads `this` and
                    // casts it.
                    if (a == null || (m.access & Opcodes.ACC_STATIC) != 0) continue;
                    var desc = MixinPreflight.accessorFieldDesc(m);
                    // Only an accessor whose implied field type equals the vanilla descriptor is
                    // taken, so one already typed for the platform is left alone.
                    if (!r.vanillaDesc().equals(desc)) continue;
                    // The selector is the annotation's explicit value, or else the name inferred from the method.
                    var explicit = Annotations.value(a, "value") instanceof String s && !s.isEmpty() ? s : null;
                    var key = explicit != null ? explicit : MixinPreflight.inferAccessorName(m.name);
                    // A null from name inference means no selector could be derived, and the
                    // method is skipped.
                    if (key == null) continue;
                    // The selector is mapped through the refmaps and reduced to a field name; for
                    // example, a selector mapped to `Lnet/a/B;foo:I` gives `foo`, which must equal
                    // the retype's name.
                    if (!r.name().equals(fieldName(resolve(refmaps, cls.name, key)))) continue;
                    // The key uses the accessor's original descriptor, so call sites still
                    // carrying vanilla's type match it in `adapt`.
                    accessors.put(new AccessorKey(cls.name, m.name, m.desc),
                            new Accessor(r, Type.getReturnType(m.desc).getSort() == Type.VOID, key,
                                    targets.size() == 1 ? targets.get(0) : null));
                }
            }
        }

        // Phase three: classes that mention an affected accessor's owner, and so may call it.
        var callers = new java.util.ArrayList<String>();
        // Callers need finding only if some accessor will be retyped; otherwise only candidates
        // can hold anything to rewrite.
        if (!accessors.isEmpty()) {
            var owners = new java.util.HashSet<String>();
            accessors.keySet().forEach(k -> owners.add(k.owner()));
            var ownerNames = owners.stream().map(o -> o.getBytes(java.nio.charset.StandardCharsets.UTF_8)).toList();
            // Candidates are already in the context, so they aren't added a second time as
            // callers.
            var done = new java.util.HashSet<>(candidates);
            for (var name : names) {
                if (!name.endsWith(".class") || name.startsWith("META-INF/") || done.contains(name)) continue;
                var data = current.read(name);
                if (data == null) continue;
                // As in phase one, a byte match on an owner's internal name is enough to make a
                // class a caller.
                if (ownerNames.stream().anyMatch(o -> Annotations.mentions(data, o))) callers.add(name);
            }
        }

        // A setter accessor taken as a method handle cannot have its value wrapped, so every accessor of that mixin keeps
        // vanilla's type.
        var context = new java.util.ArrayList<String>(candidates);
        // Candidates and callers together are both scanned for setter handles and handed to
        // `adapt`.
        context.addAll(callers);
        var kept = new java.util.HashSet<String>();
        for (var name : context)
            for (var key : setterHandles(current.read(name), accessors)) {
                // Only the first such handle per mixin adds a note; later ones for the same mixin
                // are silent.
                if (!kept.add(key.owner())) continue;
                notes.add("@Accessor " + key.owner().replace('/', '.') + "." + key.name() + key.desc()
                        + " is named by a method reference, so the mixin's accessors keep vanilla's type of the field");
            }
        // The removal happens before the plan is built, so `adapt` neither retypes nor bridges
        // these accessors, leaves their call sites alone, and `rewriteRefmap` leaves their entries
        // unchanged.
        accessors.keySet().removeIf(a -> kept.contains(a.owner()));

        // Phase four: the rewrites proper.
        var plan = new Plan(accessors, shadows, supers);
        // Counts only files that actually changed; `adapt` returns null for an unchanged class or
        // one older than version 52.
        var classes = 0;
        for (var name : context) {
            var adapted = adapt(current.read(name), plan);
            if (adapted == null) continue;
            // The rewritten bytes replace the entry in the target map, so the `current` lookup
            // serves them to any later read.
            target.put(name, adapted);
            classes++;
        }
        // Refmap entries of the retyped accessors get the platform's descriptor.
        for (var path : refmapPaths) {
            // Null comes back when a refmap is missing, fails to parse, or has no matching entry,
            // and then the file is left as it is.
            var rewritten = rewriteRefmap(current.read(path), accessors);
            if (rewritten != null) target.put(path, rewritten);
        }
        // One note per active retype, each carrying the same total class count, since classes
        // aren't counted per field.
        if (classes > 0)
            for (var r : active) notes.add(classes + " class(es) reach " + r.owner().replace('/', '.') + "." + r.name()
                    + ", which this platform types "
                    + org.objectweb.asm.Type.getType(r.platformDesc()).getClassName() + " where vanilla has "
                    + org.objectweb.asm.Type.getType(r.vanillaDesc()).getClassName()
                    + "; they reach it with the platform's type"
                    + (accessors.isEmpty() ? "" : " (" + accessors.size() + " accessor(s))"));
        return notes;
    }

    /** Resolve a key against each refmap in turn; the first that changes it wins. */
    private static String resolve(Map<String, Refmap> refmaps, String mixin, String key) {
        // Refmaps are tried in insertion order, so the earliest path that maps the key decides; if
        // none changes it, the key itself is returned and read directly as a field name.
        for (var r : refmaps.values()) {
            var resolved = r.resolve(mixin, key);
            if (!resolved.equals(key)) return resolved;
        }
        return key;
    }

    /** The field named by a refmap selector of either a plain or a fully-resolved descriptor. */
    private static String fieldName(String selector) {
        var s = selector;
        int semi = s.indexOf(';');
        // Example: `Lnet/a/B;foo:I` loses everything up to the `;`, leaving `foo:I`, and the colon
        // cut then gives `foo`; a plain `foo:I`, or a bare `foo`, keeps the part before any colon.
        if (s.startsWith("L") && semi > 0) s = s.substring(semi + 1);
        int colon = s.indexOf(':');
        return colon >= 0 ? s.substring(0, colon) : s;
    }

    /** Whether a resolved target class names the given owner through its superclass chain, with the pipeline's own tree preferred. */
    private boolean reaches(String owner, String wanted, Map<String, String> supers) {
        // `seen` ends the walk when the links form a loop, giving false instead of running
        // forever.
        var seen = new java.util.HashSet<String>();
        for (var cur = owner; cur != null && seen.add(cur); ) {
            if (cur.equals(wanted)) return true;
            var s = supers.get(cur);
            // A link recorded from the mod wins; the game index is consulted only when the mod has
            // none, and a class unknown to both ends the chain.
            if (s == null) { var info = game.get(cur); s = info == null ? null : info.superName(); }
            cur = s;
        }
        return false;
    }

    /**
     * The retyped field a field instruction refers to, if any: one shadowed by the owning mixin, or one whose owner the
     * instruction's owner reaches through its superclass chain.
     */
    private Retype fieldOf(String owner, String name, String desc, Plan plan) {
        for (var r : active) {
            // Name and vanilla descriptor must match exactly, so an instruction already using the
            // platform descriptor is never matched again.
            if (!r.name().equals(name) || !r.vanillaDesc().equals(desc)) continue;
            // A mixin's own shadow field is referenced with the mixin as owner, and the mixin's
            // superclass chain need not reach the real owner, so the shadow map covers that case.
            if (r.equals(plan.shadowsByMixin().get(owner))) return r;
            if (reaches(owner, r.owner(), plan.supers())) return r;
        }
        return null;
    }

    /** The setter accessors this class takes as method handles in invokedynamic instructions. */
    private static Set<AccessorKey> setterHandles(byte[] data, Map<AccessorKey, Accessor> accessors) {
        var found = new java.util.HashSet<AccessorKey>();
        // Without any setter accessor in the plan no handle can matter, so the class isn't parsed
        // at all.
        if (data == null || accessors.values().stream().noneMatch(Accessor::setter)) return found;
        // Only bootstrap arguments of invokedynamic are inspected; a setter that is called
        // directly can be wrapped at the call, so it isn't reported.
        new ClassReader(data).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitInvokeDynamicInsn(String n, String d, Handle bsm, Object... args) {
                        for (var a : args) if (a instanceof Handle h) {
                            var key = new AccessorKey(h.getOwner(), h.getName(), h.getDesc());
                            var acc = accessors.get(key);
                            if (acc != null && acc.setter()) found.add(key);
                        }
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found;
    }

    /**
     * Returns the rewritten class bytes, or null when nothing changed, so `apply` writes back only
     * real changes.
     */
    private byte[] adapt(byte[] data, Plan plan) {
        if (data == null) return null;
        var reader = new ClassReader(data);
        // Class files older than version 52 are left alone.
        if ((reader.readUnsignedShort(6) & 0xFFFF) < 52) return null;
        // An array so the anonymous visitors can set it; a retyped field, shadow, accessor or
        // handle each sets it.
        var changed = new boolean[] { false };
        // Flag 0 computes neither frames nor stack sizes: each method keeps what the reader
        // supplies, and the added bridges state their own through `visitMaxs`.
        var writer = new ClassWriter(reader, 0);
        ClassVisitor adapter = new ClassVisitor(Opcodes.ASM9, writer) {
            private String className;

            @Override
            public void visit(int version, int access, String name, String sig, String superName, String[] ifaces) {
                // ASM calls `visit` before any field, method or `visitEnd`, so the lookups below
                // always see the class name.
                className = name;
                super.visit(version, access, name, sig, superName, ifaces);
            }

            /**
             * Add to the mixin of each retyped accessor with a single target a bridge under the vanilla descriptor, which casts
             * {@code this} to the target and calls the retyped accessor there.
             */
            @Override
            public void visitEnd() {
                plan.accessors().forEach((key, a) -> {
                    // Only accessors declared in this class get bridges, and only those with a
                    // single target, since the cast needs one class.
                    if (!key.owner().equals(className) || a.target() == null) return;
                    // The bridge takes the accessor's original name and descriptor, which the
                    // accessor itself gives up in `visitMethod`, so existing callers still
                    // resolve.
                    var mv = super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, key.name(), key.desc(), null, null);
                    mv.visitCode();
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitTypeInsn(Opcodes.CHECKCAST, a.target());
                    // For a setter, the value in local slot 1 goes through the platform's
                    // converter before the call.
                    if (a.setter()) {
                        mv.visitVarInsn(Opcodes.ALOAD, 1);
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, a.field().wrapOwner(), a.field().wrapName(),
                                a.field().wrapDesc(), true);
                    }
                    // Calls the accessor on the target class under its retyped descriptor.
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, a.target(), key.name(), a.newDesc(), false);
                    mv.visitInsn(a.setter() ? Opcodes.RETURN : Opcodes.ARETURN);
                    // Setter: `this` plus the value gives a stack and locals of 2 each; getter:
                    // only `this`, so 1 and 1.
                    mv.visitMaxs(a.setter() ? 2 : 1, a.setter() ? 2 : 1);
                    mv.visitEnd();
                });
                // Delegated last so the bridges are written into this class before it closes.
                super.visitEnd();
            }

            @Override
            public FieldVisitor visitField(int access, String name, String desc, String sig, Object value) {
                var shadow = plan.shadowsByMixin().get(className);
                // Only the mixin whose shadow matched has the field retyped, and the generic
                // signature is dropped because it describes the vanilla type.
                if (shadow != null && shadow.name().equals(name) && shadow.vanillaDesc().equals(desc)) {
                    changed[0] = true;
                    return super.visitField(access, name, shadow.platformDesc(), null, value);
                }
                return super.visitField(access, name, desc, sig, value);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                // A planned accessor of this class is declared under its new descriptor, and it
                // loses its signature as well.
                var own = plan.accessors().get(new AccessorKey(className, name, desc));
                var mv = own != null ? super.visitMethod(access, name, own.newDesc(), null, ex)
                        : super.visitMethod(access, name, desc, sig, ex);
                if (own != null) changed[0] = true;
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitFieldInsn(int op, String owner, String name, String desc) {
                        var r = fieldOf(owner, name, desc, plan);
                        if (r == null) {
                            super.visitFieldInsn(op, owner, name, desc);
                            return;
                        }
                        changed[0] = true;
                        // A write first passes the value on the stack through the converter into
                        // the field's new type; a read only changes its descriptor.
                        if (op == Opcodes.PUTFIELD || op == Opcodes.PUTSTATIC) wrap(r);
                        super.visitFieldInsn(op, owner, name, r.platformDesc());
                    }

                    @Override
                    public void visitMethodInsn(int op, String owner, String name, String desc, boolean itf) {
                        // Calls are matched on the accessor's original signature; a setter's
                        // argument is wrapped just before the call.
                        var a = plan.accessors().get(new AccessorKey(owner, name, desc));
                        if (a == null) {
                            super.visitMethodInsn(op, owner, name, desc, itf);
                            return;
                        }
                        changed[0] = true;
                        if (a.setter()) wrap(a.field());
                        super.visitMethodInsn(op, owner, name, a.newDesc(), itf);
                    }

                    @Override
                    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... args) {
                        // The argument array is cloned so the one ASM passed in isn't modified;
                        // only getter handles get the new descriptor, and setter handles pass
                        // through unchanged.
                        var rewritten = args.clone();
                        for (int i = 0; i < rewritten.length; i++) if (rewritten[i] instanceof Handle h) {
                            var a = plan.accessors().get(new AccessorKey(h.getOwner(), h.getName(), h.getDesc()));
                            if (a != null && !a.setter()) {
                                rewritten[i] = new Handle(h.getTag(), h.getOwner(), h.getName(), a.newDesc(), h.isInterface());
                                changed[0] = true;
                            }
                        }
                        super.visitInvokeDynamicInsn(name, desc, bsm, rewritten);
                    }

                    /** Bring the vanilla value into the platform's field type. */
                    private void wrap(Retype r) {
                        // `itf` is true, so the converter is invoked as a static interface method.
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, r.wrapOwner(), r.wrapName(), r.wrapDesc(), true);
                    }
                };
            }
        };
        // Flags 0 keep debug information and frames, which the writer then copies into the output.
        reader.accept(adapter, 0);
        return changed[0] ? writer.toByteArray() : null;
    }

    /** Rewrite the refmap entries of the retyped accessors to the platform's descriptor, or null if nothing changed. */
    private static byte[] rewriteRefmap(byte[] data, Map<AccessorKey, Accessor> accessors) {
        if (data == null || accessors.isEmpty()) return null;
        var byMixin = new java.util.HashMap<String, Map<String, Retype>>();
        // Selectors grouped by the mixin's internal name; refmap class keys are converted from
        // dots to slashes at lookup to match.
        accessors.forEach((k, a) -> byMixin.computeIfAbsent(k.owner(), x -> new java.util.HashMap<>()).put(a.selector(), a.field()));
        Object tree;
        try { tree = io.github.jalberio.fabricated.core.json.Json.parse(
                new String(data, java.nio.charset.StandardCharsets.UTF_8), 16 << 20, 64); }
        catch (io.github.jalberio.fabricated.core.json.JsonException e) { return null; }
        if (!(tree instanceof Map<?, ?> root)) return null;
        boolean changed = false;
        var sections = new java.util.ArrayList<Map<String, Object>>();
        // Both the top-level `mappings` section and every environment under `data` are rewritten,
        // so all of them stay in step.
        if (root.get("mappings") instanceof Map<?, ?> m) sections.add(cast(m));
        if (root.get("data") instanceof Map<?, ?> d)
            for (var env : d.values()) if (env instanceof Map<?, ?> e) sections.add(cast(e));
        for (var section : sections)
            for (var cls : section.entrySet()) {
                var selectors = byMixin.get(cls.getKey().replace('.', '/'));
                if (selectors == null || !(cls.getValue() instanceof Map<?, ?> entries)) continue;
                for (var e : cast(entries).entrySet()) {
                    var r = selectors.get(e.getKey());
                    if (r == null || !(e.getValue() instanceof String value)) continue;
                    // Keep exactly the shape it had; only the trailing descriptor changes.
                    var bare = r.name() + ":" + r.vanillaDesc();
                    var owned = "L" + r.owner() + ";" + bare;
                    // For field `foo` with vanilla `I` and owner `net/a/B`, only `foo:I` or
                    // `Lnet/a/B;foo:I` qualify; a value naming another owner or descriptor is
                    // kept.
                    if (!value.equals(bare) && !value.equals(owned)) continue;
                    // Example: `Lnet/a/B;foo:Lx/Old;` with platform descriptor `Lx/New;` drops the
                    // trailing `Lx/Old;` and becomes `Lnet/a/B;foo:Lx/New;`.
                    e.setValue(value.substring(0, value.length() - r.vanillaDesc().length()) + r.platformDesc());
                    changed = true;
                }
            }
        // Null when no entry matched, so `apply` keeps the original bytes.
        return changed ? io.github.jalberio.fabricated.core.json.Json.write(tree, false)
                .getBytes(java.nio.charset.StandardCharsets.UTF_8) : null;
    }

    /**
     * The refmap's JSON maps are cast unchecked; their values are tested with `instanceof` before
     * use.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Map<?, ?> m) { return (Map<String, Object>) m; }
}
