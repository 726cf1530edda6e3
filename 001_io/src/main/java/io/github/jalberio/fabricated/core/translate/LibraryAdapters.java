/*
 * Builds, from a mixin that adds interfaces to a library class, a separate final adapter class
 * that holds the library instance in one field and implements those interfaces by forwarding to
 * it. `of` checks the mixin and walks the target's superclass chain through `publicMethods`. It
 * then turns each @Shadow method into a forwarder, copies the mixin's own methods onto the adapter
 * through `retarget`, and forwards every remaining public instance method. It finishes by adding
 * the constructor, cast, unwrap and check helpers. `rewrite` later edits other classes so that
 * they call those helpers by the names fixed here, so it only works against adapters that `of` has
 * already produced.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.bytecode.ClassFiles;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Adapters for mixins that implement an interface over a library class. The adapter wraps the
 * target instance and forwards to it; every call site of a served interface is rewritten to cast
 * or test through it instead.
 */
final class LibraryAdapters {

	private static final String OBJECT = "java/lang/Object";
	private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
	/**
	 * Name of the field on the adapter that holds the wrapped library instance.
	 */
	private static final String TARGET = "fabricated$target";

	/** Helper method names the rewrite calls on an adapter. */
	static final String CAST = "fabricated$cast";
	static final String UNWRAP = "fabricated$unwrap";
	/**
	 * Prefix of the generated type tests: the suffix "Target" gives the test used for the mixin's
	 * own type, and each interface's index gives its own test.
	 */
	private static final String IS = "fabricated$is";
	/**
	 * Both helpers take and return Object, so the checkcast that follows each inserted call still
	 * applies and the operand stack depth does not change.
	 */
	private static final String WRAP_DESC = "(Ljava/lang/Object;)Ljava/lang/Object;";

	/** java.lang.Object members that are never forwarded. */
	private static final Set<String> OBJECT_KEPT = Set.of("getClass()Ljava/lang/Class;", "notify()V",
		"notifyAll()V", "wait()V", "wait(J)V", "wait(JI)V", "clone()Ljava/lang/Object;", "finalize()V");

	/** One interface an adapter serves, with the library type, the adapter and its check method. */
	record Adapted(String itf, String library, String adapter, String check) {}

	/** A generated adapter class and the interfaces it serves. */
	record Adapter(String name, byte[] bytes, List<Adapted> served) {}

	private LibraryAdapters() {}

	/**
	 * Builds the adapter for a mixin that implements interfaces over the target, or {@code null} if
	 * anything refuses. Nothing is partial: every member either {@code @Shadow}-forwards to the
	 * target, is copied onto the adapter, or refuses the whole adapter.
	 */
	static Adapter of(byte[] mixinBytes, String target, Function<String, ClassNode> library,
	                  Set<String> taken, String name) {
		ClassNode mixin = new ClassNode();
		// Frames are read in expanded form so that `retarget` can rename the mixin inside each
		// frame's local and stack lists.
		new ClassReader(mixinBytes).accept(mixin, ClassReader.EXPAND_FRAMES);
		// Refuses interfaces, mixins with a superclass other than Object, mixins with no
		// interfaces or with fields, disallowed annotations, and any interface already served by
		// an adapter named in `taken`.
		if ((mixin.access & Opcodes.ACC_INTERFACE) != 0 || !OBJECT.equals(mixin.superName)
				|| mixin.interfaces.isEmpty() || !mixin.fields.isEmpty()
				|| !LibraryBridges.allowed(mixin.visibleAnnotations)
				|| !LibraryBridges.allowed(mixin.invisibleAnnotations)
				|| mixin.interfaces.stream().anyMatch(taken::contains)) return null;
		ClassNode lib = library.apply(target);
		// The target must be a class, because forwarders call it with INVOKEVIRTUAL and the
		// adapter stores it in a field of that type.
		if (lib == null || (lib.access & Opcodes.ACC_INTERFACE) != 0) return null;
		Map<String, MethodNode> forwarded = publicMethods(target, library);
		// A null here means some class in the target's superclass chain could not be loaded.
		if (forwarded == null) return null;

		ClassNode adapter = new ClassNode();
		// The class version is never below Java 8.
		adapter.visit(Math.max(mixin.version, Opcodes.V1_8), Opcodes.ACC_FINAL | Opcodes.ACC_SUPER
			| Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, name, null, OBJECT, mixin.interfaces.toArray(String[]::new));
		adapter.visitSource(mixin.sourceFile, null);
		adapter.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, TARGET,
			"L" + target + ";", null, null));

		// Keys are name plus descriptor, so a copied method that matches a shadow forwarder is
		// caught below.
		Set<String> declared = new HashSet<>();
		List<MethodNode> own = new ArrayList<>();
		for (MethodNode m : mixin.methods) {
			if (!LibraryBridges.allowed(Annotations.all(m))) return null;
			if (m.name.equals("<init>")) {
				// A trivial constructor is dropped, because the adapter gets its own private
				// constructor taking the target.
				if (!LibraryBridges.trivialConstructor(m)) return null;
				continue;
			}
			if (m.name.equals("<clinit>")) return null;
			AnnotationNode shadow = Annotations.find(m, SHADOW);
			if (shadow != null) {
				// Only instance methods are in `forwarded`, so static shadows fall back to
				// `publicStatic` on the next line.
				MethodNode real = forwarded.get(shadowName(m, shadow) + m.desc);
				boolean isStatic = (m.access & Opcodes.ACC_STATIC) != 0;
				if (real == null && isStatic) real = publicStatic(target, shadowName(m, shadow), m.desc, library);
				// Comparison parses as ((access & STATIC) != 0) != isStatic: a static shadow of an
				// instance method, or the reverse, refuses the whole adapter.
				if (real == null || (real.access & Opcodes.ACC_STATIC) != 0 != isStatic) return null;
				// The forwarder keeps the mixin's method name, so calls in copied code still
				// resolve, but it invokes the target's real name.
				adapter.methods.add(forwarder(name, target, m.name, m.desc, real.name, isStatic, false));
				declared.add(m.name + m.desc);
			} else if ((m.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) return null;
			else own.add(m);
		}
		// retarget modifies the methods, so it runs only after the checks above
		for (MethodNode m : own) {
			if (!retarget(m, mixin.name, name, target)) return null;
			if (!declared.add(m.name + m.desc)) return null; // clashes with a shadow forwarder
			adapter.methods.add(m);
		}
		// forward every remaining public instance method of the target
		for (MethodNode m : forwarded.values())
			if (!declared.contains(m.name + m.desc) && (m.access & Opcodes.ACC_STATIC) == 0) {
				// `cast` builds a new adapter on every call, so equals must unwrap its argument;
				// otherwise a target compared with a second adapter of itself would be unequal.
				boolean eq = m.name.equals("equals") && m.desc.equals("(Ljava/lang/Object;)Z");
				adapter.methods.add(forwarder(name, target, m.name, m.desc, m.name, false, eq));
				declared.add(m.name + m.desc);
			}

		adapter.methods.add(constructor(name, target));
		adapter.methods.add(cast(name, target));
		adapter.methods.add(unwrap(name, target));
		// Each check returns true for an instance of the tested type or of the target. Example:
		// interfaces [A, B] give fabricated$is0 testing A and fabricated$is1 testing B.
		adapter.methods.add(check(IS + "Target", name, target));
		List<Adapted> served = new ArrayList<>();
		for (int i = 0; i < mixin.interfaces.size(); i++) {
			String check = IS + i;
			adapter.methods.add(check(check, mixin.interfaces.get(i), target));
			served.add(new Adapted(mixin.interfaces.get(i), target, name, check));
		}
		// Also catches a generated helper whose name and descriptor collide with a copied or
		// forwarded method.
		Set<String> names = new HashSet<>(); // refuse duplicate method signatures
		for (MethodNode m : adapter.methods)
			if (!names.add(m.name + m.desc)) return null;

		// Flags 0 compute neither frames nor max values. This relies on the max values set by hand
		// in generated methods and on the frames carried over from copied ones.
		ClassWriter writer = new ClassWriter(0);
		adapter.accept(writer);
		return new Adapter(name, writer.toByteArray(), List.copyOf(served));
	}

	/**
	 * The interface boundary in a rewritten class: a cast of the served type becomes the wrap, an
	 * instanceof its test, and a cast of a served library type the unwrap. Returns null when there
	 * was nothing here to change.
	 */
	static byte[] rewrite(byte[] data, Map<String, Adapted> served) {
		// skip classes that mention neither a served interface nor an adapted library type
		if (served.keySet().stream().noneMatch(n -> ClassFiles.contains(data, n))
				&& served.values().stream().noneMatch(a -> ClassFiles.contains(data, a.library())))
			return null;
		// Maps each library type to every adapter over it; when several interfaces share a
		// library, all their adapters are kept in the map's iteration order.
		Map<String, Set<String>> unwrapping = new LinkedHashMap<>();
		served.values().forEach(a -> unwrapping.computeIfAbsent(a.library(), k -> new LinkedHashSet<>())
			.add(a.adapter()));
		ClassNode node = new ClassNode();
		// Frames are read compressed and written back unchanged, which holds because each edit
		// below keeps the stack depth and the type at every label.
		new ClassReader(data).accept(node, 0);
		boolean changed = false;
		for (MethodNode m : node.methods)
			for (AbstractInsnNode insn : m.instructions.toArray())
				if (insn instanceof TypeInsnNode t) {
					Adapted a = served.get(t.desc);
					if (a != null && t.getOpcode() == Opcodes.CHECKCAST) {
						// A checkcast to a served interface first wraps a target instance in its
						// adapter, which implements the interface; any other value, null included,
						// passes through to the original cast.
						m.instructions.insertBefore(t, new MethodInsnNode(Opcodes.INVOKESTATIC,
							a.adapter(), CAST, WRAP_DESC, false));
						changed = true;
					} else if (a != null && t.getOpcode() == Opcodes.INSTANCEOF) {
						// The instanceof is replaced outright: the check pops one reference and
						// pushes an int, exactly as instanceof does.
						m.instructions.set(t, new MethodInsnNode(Opcodes.INVOKESTATIC,
							a.adapter(), a.check(), "(Ljava/lang/Object;)Z", false));
						changed = true;
					} else if (t.getOpcode() == Opcodes.CHECKCAST && unwrapping.containsKey(t.desc)) {
						// A checkcast to an adapted library type first unwraps an adapter, so code
						// casting an interface value back to the library type gets the wrapped
						// instance.
						for (String unwrapper : unwrapping.get(t.desc))
							m.instructions.insertBefore(t, new MethodInsnNode(Opcodes.INVOKESTATIC,
								unwrapper, UNWRAP, WRAP_DESC, false));
						changed = true;
					}
				}
		// A class that only mentions the names without such casts or tests yields null as well.
		if (!changed) return null;
		ClassWriter writer = new ClassWriter(0);
		node.accept(writer);
		return writer.toByteArray();
	}

	/** Repoints every mention of the mixin at its adapter; false on any use that cannot be repointed. */
	private static boolean retarget(MethodNode m, String mixin, String adapter, String target) {
		// Renaming works by string replacement of the mixin's descriptor, which also covers array
		// and generic forms such as "[L…;".
		String mixinDesc = "L" + mixin + ";", adapterDesc = "L" + adapter + ";";
		m.desc = m.desc.replace(mixinDesc, adapterDesc);
		if (m.signature != null) m.signature = m.signature.replace(mixinDesc, adapterDesc);
		for (AbstractInsnNode insn : m.instructions.toArray()) {
			if (insn instanceof FieldInsnNode f) {
				// The mixin has no fields (checked in `of`), so any field access owned by it has
				// nothing to bind to on the adapter.
				if (f.owner.equals(mixin)) return false; // the mixin's own state does not exist
				f.desc = f.desc.replace(mixinDesc, adapterDesc);
			} else if (insn instanceof MethodInsnNode c) {
				// super calls cannot be carried over
				if (c.getOpcode() == Opcodes.INVOKESPECIAL && !c.name.equals("<init>") && !c.owner.equals(mixin))
					return false;
				// Calls on the mixin now land on the adapter, which carries both the shadow
				// forwarders and the copied methods.
				if (c.owner.equals(mixin)) c.owner = adapter;
				c.desc = c.desc.replace(mixinDesc, adapterDesc);
			} else if (insn instanceof TypeInsnNode t) {
				if (t.desc.equals(mixin) && t.getOpcode() == Opcodes.CHECKCAST) {
					m.instructions.insertBefore(t, new MethodInsnNode(Opcodes.INVOKESTATIC,
						adapter, CAST, WRAP_DESC, false)); // the receiver was the library type all along
					// Example: (Mixin)(Object) target becomes `cast` then checkcast to the
					// adapter, yielding a fresh adapter around that target.
					t.desc = adapter;
				} else if (t.desc.equals(mixin) && t.getOpcode() == Opcodes.INSTANCEOF) {
					// The adapter's "Target" check returns true for an adapter or for a plain
					// target instance.
					m.instructions.set(t, new MethodInsnNode(Opcodes.INVOKESTATIC,
						adapter, IS + "Target", "(Ljava/lang/Object;)Z", false));
				} else if (t.desc.equals(target) && t.getOpcode() == Opcodes.CHECKCAST) {
					m.instructions.insertBefore(t, new MethodInsnNode(Opcodes.INVOKESTATIC,
						adapter, UNWRAP, WRAP_DESC, false)); // an adapter unwraps to its target
				} else if (t.desc.equals(mixin)) return false;
				else t.desc = t.desc.replace(mixinDesc, adapterDesc);
			} else if (insn instanceof LdcInsnNode l && l.cst instanceof Type type
					&& type.getDescriptor().contains(mixinDesc)) {
				// A class literal of the mixin, alone or inside an array or method type, refuses
				// the method.
				return false;
			} else if (insn instanceof MultiANewArrayInsnNode a) {
				a.desc = a.desc.replace(mixinDesc, adapterDesc);
			} else if (insn instanceof InvokeDynamicInsnNode indy) {
				indy.desc = indy.desc.replace(mixinDesc, adapterDesc);
				if (indy.bsm.getOwner().equals(mixin)) return false; // a mixin's own bootstrap is gone
				// Handles owned by the mixin, such as a lambda body, are moved to the adapter,
				// where a copied method of that name exists.
				for (int i = 0; i < indy.bsmArgs.length; i++)
					if (indy.bsmArgs[i] instanceof Handle h)
						indy.bsmArgs[i] = new Handle(h.getTag(), h.getOwner().equals(mixin) ? adapter
							: h.getOwner(), h.getName(), h.getDesc().replace(mixinDesc, adapterDesc),
							h.isInterface());
					else if (indy.bsmArgs[i] instanceof Type type)
						indy.bsmArgs[i] = Type.getType(
							type.getDescriptor().replace(mixinDesc, adapterDesc));
			} else if (insn instanceof FrameNode frame) {
				LibraryBridges.replace(frame.local, mixin, adapter);
				LibraryBridges.replace(frame.stack, mixin, adapter);
			}
		}
		// A catch clause naming the mixin type refuses the method.
		if (m.tryCatchBlocks != null)
			for (TryCatchBlockNode block : m.tryCatchBlocks)
				if (mixin.equals(block.type)) return false;
		if (m.localVariables != null)
			for (LocalVariableNode lv : m.localVariables) {
				lv.desc = lv.desc.replace(mixinDesc, adapterDesc);
				// Local variable signatures are cleared, not renamed.
				lv.signature = null;
			}
		// All annotations on copied methods are dropped, including the ones
		// `LibraryBridges.allowed` already accepted.
		m.invisibleAnnotations = null;
		m.visibleAnnotations = null;
		m.invisibleTypeAnnotations = null;
		m.visibleTypeAnnotations = null;
		m.invisibleLocalVariableAnnotations = null;
		m.visibleLocalVariableAnnotations = null;
		m.access &= ~Opcodes.ACC_ABSTRACT;
		return true;
	}

	/** Every public instance method the target offers, nearest definition first. */
	private static Map<String, MethodNode> publicMethods(String target, Function<String, ClassNode> library) {
		Map<String, MethodNode> methods = new LinkedHashMap<>();
		// Walks superclasses only, stopping after Object, whose superName is null; interfaces of
		// the target are not visited.
		for (String owner = target; owner != null; ) {
			ClassNode node = library.apply(owner);
			if (node == null) return null;
			for (MethodNode m : node.methods)
				if ((m.access & Opcodes.ACC_PUBLIC) != 0 && !m.name.startsWith("<")
					&& (m.access & Opcodes.ACC_STATIC) == 0
					&& (!owner.equals(OBJECT) || !OBJECT_KEPT.contains(m.name + m.desc))) methods.putIfAbsent(m.name + m.desc, m);
			owner = node.superName;
		}
		return methods;
	}

	/** The nearest method with this name and descriptor on the target's hierarchy, if it is public static. */
	private static MethodNode publicStatic(String target, String name, String desc, Function<String, ClassNode> library) {
		for (String owner = target; owner != null; ) {
			ClassNode node = library.apply(owner);
			if (node == null) return null;
			for (MethodNode m : node.methods)
				if (m.name.equals(name) && m.desc.equals(desc))
					return (m.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)) == (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC) ? m : null;
			owner = node.superName;
		}
		return null;
	}

	/** The forwarded member's name on the target: the literal, or the method name after the mixin prefix. */
	private static String shadowName(MethodNode m, AnnotationNode shadow) {
		// Example with the default prefix: shadow$getX maps to getX, while a method named exactly
		// "shadow$" keeps its name.
		String prefix = Annotations.value(shadow, "prefix") instanceof String p ? p : "shadow$";
		return m.name.startsWith(prefix) && m.name.length() > prefix.length()
			? m.name.substring(prefix.length()) : m.name;
	}

	/** A method that calls the target's real method, statically or on the wrapped instance. */
	private static MethodNode forwarder(String adapter, String target, String name, String desc,
	                                    String real, boolean isStatic, boolean unwrapArgument) {
		MethodNode m = new MethodNode(Opcodes.ACC_PUBLIC | (isStatic ? Opcodes.ACC_STATIC : 0)
			| Opcodes.ACC_SYNTHETIC, name, desc, null, null);
		// Slot counts locals and stack counts operand words; both start at 1 for an instance
		// forwarder because of `this`.
		int slot = 0, stack = 0;
		if (!isStatic) {
			m.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
			m.instructions.add(new FieldInsnNode(Opcodes.GETFIELD, adapter, TARGET, "L" + target + ";"));
			slot = stack = 1;
		}
		// Long and double take two words. Example: an instance forwarder for (JI)Z loads the
		// target, then LLOAD 1 and ILOAD 3, ending with slot = stack = 4.
		for (Type arg : Type.getArgumentTypes(desc)) {
			m.instructions.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
			slot += arg.getSize();
			stack += arg.getSize();
		}
		// Applied only for equals, where the single argument is on top of the stack; a non-adapter
		// argument is returned unchanged.
		if (unwrapArgument) m.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, adapter,
			UNWRAP, WRAP_DESC, false)); // an adapter argument means the same instance too
		m.instructions.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKEVIRTUAL,
			target, real, desc, false));
		Type ret = Type.getReturnType(desc);
		m.instructions.add(new InsnNode(ret.getOpcode(Opcodes.IRETURN)));
		// Max stack must also fit the returned value, which matters for a static no-argument
		// method returning long or double.
		m.maxStack = Math.max(stack, ret.getSize());
		m.maxLocals = slot;
		return m;
	}

	private static MethodNode constructor(String adapter, String target) {
		// The constructor is private, so `cast` is the only way the adapter is instantiated.
		MethodNode m = new MethodNode(Opcodes.ACC_PRIVATE, "<init>",
			"(L" + target + ";)V", null, null);
		m.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
		m.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, OBJECT, "<init>", "()V", false));
		m.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
		m.instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
		m.instructions.add(new FieldInsnNode(Opcodes.PUTFIELD, adapter, TARGET, "L" + target + ";"));
		m.instructions.add(new InsnNode(Opcodes.RETURN));
		m.maxStack = m.maxLocals = 2;
		return m;
	}

	/**
	 * Wraps only instances of the target; anything else, null included, comes back unchanged,
	 * because INSTANCEOF on null yields 0.
	 */
	private static MethodNode cast(String adapter, String target) {
		MethodNode m = new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, CAST, WRAP_DESC, null, null);
		LabelNode other = new LabelNode();
		m.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
		m.instructions.add(new TypeInsnNode(Opcodes.INSTANCEOF, target));
		m.instructions.add(new JumpInsnNode(Opcodes.IFEQ, other));
		m.instructions.add(new TypeInsnNode(Opcodes.NEW, adapter));
		m.instructions.add(new InsnNode(Opcodes.DUP));
		m.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
		m.instructions.add(new TypeInsnNode(Opcodes.CHECKCAST, target));
		m.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, adapter, "<init>", "(L" + target + ";)V", false));
		m.instructions.add(new InsnNode(Opcodes.ARETURN));
		m.instructions.add(other);
		// An explicit frame is needed at the branch target, since the class is written without
		// computing frames.
		m.instructions.add(new FrameNode(Opcodes.F_NEW, 1, new Object[]{OBJECT}, 0, new Object[0]));
		m.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
		m.instructions.add(new InsnNode(Opcodes.ARETURN));
		// Three stack words are needed: the new adapter, its duplicate and the cast argument.
		m.maxStack = 3;
		m.maxLocals = 1;
		return m;
	}

	/**
	 * Returns the wrapped target for an adapter and returns any other value, null included,
	 * unchanged.
	 */
	private static MethodNode unwrap(String adapter, String target) {
		MethodNode m = new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, UNWRAP, WRAP_DESC, null, null);
		LabelNode other = new LabelNode();
		m.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
		m.instructions.add(new TypeInsnNode(Opcodes.INSTANCEOF, adapter));
		m.instructions.add(new JumpInsnNode(Opcodes.IFEQ, other));
		m.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
		m.instructions.add(new TypeInsnNode(Opcodes.CHECKCAST, adapter));
		m.instructions.add(new FieldInsnNode(Opcodes.GETFIELD, adapter, TARGET, "L" + target + ";"));
		m.instructions.add(new InsnNode(Opcodes.ARETURN));
		m.instructions.add(other);
		m.instructions.add(new FrameNode(Opcodes.F_NEW, 1, new Object[]{OBJECT}, 0, new Object[0]));
		m.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
		m.instructions.add(new InsnNode(Opcodes.ARETURN));
		m.maxStack = 1;
		m.maxLocals = 1;
		return m;
	}

	/**
	 * ORs two INSTANCEOF results, so null yields false and an instance of the target counts as the
	 * tested type.
	 */
	private static MethodNode check(String name, String type, String target) {
		MethodNode m = new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, name, "(Ljava/lang/Object;)Z", null, null);
		m.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
		m.instructions.add(new TypeInsnNode(Opcodes.INSTANCEOF, type));
		m.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
		m.instructions.add(new TypeInsnNode(Opcodes.INSTANCEOF, target)); // an instance of the target IS the mixin
		m.instructions.add(new InsnNode(Opcodes.IOR));
		m.instructions.add(new InsnNode(Opcodes.IRETURN));
		m.maxStack = 2;
		m.maxLocals = 1;
		return m;
	}
}
