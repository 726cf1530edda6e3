/*
 * Checks a `@Redirect` of a GETSTATIC read of a static List, Collection or Iterable field of the
 * target class, where the selected method reads no such field but walks `this.<map>.keySet()` on a
 * map that a constructor fills from that list. `repairs` runs the shape checks and finds that
 * loop, in the chosen method or in an overload or replacement of it. It then rewrites the
 * handler's list reads, builds a bridge and edits the annotation in place. The bridge and the
 * rewritten handler share one mixin instance field: the bridge stores the merged key list there
 * before calling the handler and nulls it afterwards, and `seen` falls back to the real list
 * whenever it is null. The public helpers `keys`, `seen` and `inOrder` are called from generated
 * bytecode by name and descriptor, so those strings here must stay in step with their signatures.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Repairs {@code @Redirect}s of a static list field read in a target method that instead loops over
 * the keys of a map filled from that list: the redirect is pointed at the map's {@code keySet()} call,
 * and a generated bridge hands the handler the list followed by the map's other keys.
 */
public final class KeyedLoops {
	/**
	 * Internal name of this class, used as the owner of every generated INVOKESTATIC to `keys`,
	 * `seen` and `inOrder`, so it must match this class's package and name.
	 */
	static final String OWNER = "io/github/jalberio/fabricated/core/mixin/KeyedLoops";
	private KeyedLoops() {
	}

	/** The elements of {@code list}, followed by those keys of {@code keys} not already among them. */
	public static List<Object> keys(Iterable<?> list, Set<?> keys) {
		// List order wins and only the map's keys are checked for repeats, so list [a, b] with
		// keys {c, a} gives [a, b, c], while a repeat inside the list itself is kept.
		List<Object> all = new ArrayList<>();
		list.forEach(all::add);
		for (Object key : keys) {
			if (!all.contains(key)) all.add(key);
		}
		return Collections.unmodifiableList(all);
	}

	/** What the handler's list reads see: the keys the bridge stored if there are any, else the list. */
	public static Object seen(Object keys, Object list) {
		// The stored keys are non-null only between the bridge's store and its clearing, so a
		// handler called any other way reads the real list.
		return keys != null ? keys : list;
	}

	/** The handler's result as a set, in its iteration order. */
	public static Set<Object> inOrder(Iterable<?> picked) {
		// A LinkedHashSet keeps the handler's order and drops repeats, so [b, a, b] becomes {b,
		// a}, the order the redirected keySet loop then walks.
		Set<Object> keys = new LinkedHashSet<>();
		picked.forEach(keys::add);
		return Collections.unmodifiableSet(keys);
	}

	/** Field types of the list a handler may return. */
	private static final Set<String> LISTS =
			Set.of("Ljava/util/List;", "Ljava/util/Collection;", "Ljava/lang/Iterable;");
	/**
	 * Descriptor used both to match `keySet` calls and to emit them, so matching and generated
	 * code agree.
	 */
	private static final String KEY_SET = "()Ljava/util/Set;";

	/** Repairs one redirect if it has the expected shape, adding its bridge to {@code bridges}; returns a
	 * description of the repair, or nothing if the redirect was left alone. */
	static List<String> repairs(ClassNode mixin, MethodNode handler, AnnotationNode injector, ClassNode target,
			MixinPreflight.Context ctx, List<MethodNode> bridges) {
		// Only instance handlers in class mixins qualify, because the bridge and the rewritten
		// reads use `this` (ALOAD 0) and an instance field of the mixin.
		if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Redirect;")
				|| (handler.access & Opcodes.ACC_STATIC) != 0 || (mixin.access & Opcodes.ACC_INTERFACE) != 0) return List.of();
		// A sliced redirect is left alone, since the new target would not fall inside the slice.
		if (!Annotations.list(Annotations.value(injector, "slice")).isEmpty()) return List.of();
		// Exactly one method selector, given as a string, is required, because that one entry is
		// overwritten below.
		if (!(Annotations.value(injector, "method") instanceof List<?> selectors)
				|| selectors.size() != 1 || !(selectors.get(0) instanceof String raw)) return List.of();
		List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
		if (ats.size() != 1) return List.of();
		AnnotationNode at = ats.get(0);
		Object opcode = Annotations.value(at, "opcode");
		// The single `@At` must be FIELD with a target and no ordinal or slice, and its opcode
		// must be absent or GETSTATIC.
		if (!"FIELD".equals(Annotations.value(at, "value"))
				|| !(Annotations.value(at, "target") instanceof String fieldRaw)
				|| Annotations.value(at, "ordinal") != null || Annotations.value(at, "slice") != null
				|| !(opcode == null || Integer.valueOf(Opcodes.GETSTATIC).equals(opcode))) return List.of();
		MemberRef read = MemberRef.parse(ctx.resolve(fieldRaw));
		// The field reference must name one concrete field, owned by the target, with both name
		// and descriptor.
		if (read.fuzzy() || !target.name.equals(read.owner()) || read.name() == null || read.desc() == null) return List.of();
		FieldNode list = target.fields.stream().filter(f ->
						f.name.equals(read.name()) && f.desc.equals(read.desc()))
				.findFirst().orElse(null);
		if (list == null || (list.access & Opcodes.ACC_STATIC) == 0) return List.of();
		// The handler must take no arguments and return exactly the field's type, e.g.
		// `()Ljava/util/List;` for a List field, so that its result can be passed to `inOrder` as
		// an Iterable.
		if (!LISTS.contains(list.desc) || !handler.desc.equals("()" + list.desc)) return List.of();
		MemberRef ref = MemberRef.parse(ctx.resolve(raw));
		if (ref.fuzzy() || ref.name() == null) return List.of();
		MethodNode chosen = target.methods.stream()
				.filter(m -> ref.matchesMethod(m.name, m.desc)).findFirst().orElse(null);
		// If the chosen method reads the list itself, the original redirect still has a read to
		// hit and nothing is changed.
		if (chosen == null || (chosen.access & Opcodes.ACC_STATIC) != 0 || reads(chosen, target, list)) return List.of();
		// The loop may sit in the chosen method itself or in an overload or replacement of it.
		MethodNode method = chosen;
		// The chosen method is searched first; its overload or replacement is tried only when it
		// holds no matching loop, and must pass the same static and read checks.
		MethodInsnNode keySet = keySetLoop(method, target, list);
		if (keySet == null) {
			method = OverloadRepairs.calledOverload(chosen, target);
			if (method == null) method = OverloadRepairs.replacementOf(chosen, target);
			if (method == null || (method.access & Opcodes.ACC_STATIC) != 0 || reads(method, target, list)) return List.of();
			keySet = keySetLoop(method, target, list);
			if (keySet == null) return List.of();
		}
		// `keySetLoop` already required a GETFIELD of the map just before the call, so the cast
		// holds.
		FieldInsnNode map = (FieldInsnNode) previous(keySet);
		FieldNode keys = keysField(mixin, handler, list);
		int rewritten = seeKeys(handler, mixin, target, list, keys);
		bridges.add(bridge(mixin.name, target.name, handler, injector, list, keySet, keys,
				HandlerBridges.freeName(mixin, bridges, handler.name + "$fabricated")));
		@SuppressWarnings("unchecked")
		List<Object> values = (List<Object>) selectors; // Annotations.value hands out the live list.
		// The selector is replaced with the name and descriptor of the method holding the loop,
		// e.g. `tick()V`, which may differ from the chosen one.
		values.set(0, method.name + method.desc);
		Annotations.put(at, "value", "INVOKE");
		// The new target uses the keySet call's own owner, e.g.
		// `Ljava/util/Map;keySet()Ljava/util/Set;`.
		Annotations.put(at, "target", "L" + keySet.owner + ";" + "keySet" + KEY_SET);
		if (opcode != null) {
			// `AnnotationNode.values` alternates names and values, so clearing two entries from
			// the "opcode" name drops the key with its value, because an opcode does not apply to
			// an INVOKE point.
			at.values.subList(at.values.indexOf("opcode"), at.values.indexOf("opcode") + 2).clear();
		}
		String field = target.name.replace('/', '.') + "." + list.name;
		return List.of(field + " in " + chosen.name + chosen.desc + ", where " + ctx.loader()
				+ " goes over the keys of its map " + map.name
				+ (method == chosen ? "" : " in " + method.name + method.desc)
				+ " instead, which it orders by that list and which holds keys of its own; the redirect is"
				+ " pointed at that loop, which goes over the keys the handler returns"
				+ (rewritten > 0 ? ", and the handler's reads of the list see the map's other keys after"
				+ " its elements" : ""));
	}

	/**
	 * Matches owner, name and descriptor exactly; used to reject methods where the original field
	 * redirect still has a read to hit.
	 */
	private static boolean reads(MethodNode method, ClassNode target, FieldNode list) {
		for (AbstractInsnNode insn : method.instructions) {
			if (insn instanceof FieldInsnNode get && get.getOpcode() == Opcodes.GETSTATIC
					&& get.owner.equals(target.name) && get.name.equals(list.name) && get.desc.equals(list.desc)) return true;
		}
		return false;
	}

	/** The single {@code this.<map>.keySet()} call in the method, followed by {@code iterator()}, on a map
	 * a constructor fills from the list field. */
	private static MethodInsnNode keySetLoop(MethodNode method, ClassNode target, FieldNode list) {
		MethodInsnNode found = null;
		for (AbstractInsnNode insn : method.instructions) {
			// Any `keySet()` returning Set counts whatever its owner, so a second keySet call of
			// any kind makes the method ambiguous.
			if (insn instanceof MethodInsnNode call && call.name.equals("keySet") && call.desc.equals(KEY_SET)) {
				if (found != null) return null; // two keySet calls — which one to redirect is not obvious
				found = call;
			}
		}
		// Requires the exact sequence ALOAD 0, GETFIELD of a target field, keySet, iterator;
		// `previous` and `next` skip labels, line numbers and frames between them.
		if (found == null
				|| !(previous(found) instanceof FieldInsnNode map) || map.getOpcode() != Opcodes.GETFIELD
				|| !map.owner.equals(target.name)
				|| !(previous(map) instanceof VarInsnNode self)
				|| self.getOpcode() != Opcodes.ALOAD || self.var != 0
				|| !(next(found) instanceof MethodInsnNode iteratorCall)
				|| !iteratorCall.name.equals("iterator") || !iteratorCall.desc.equals("()Ljava/util/Iterator;")) return null;
		// The loop only counts if the map it walks is filled from the list in a constructor.
		return filledFrom(target, map.name, list) ? found : null;
	}

	/** Whether a constructor reads the list field and next stores into the map field. */
	private static boolean filledFrom(ClassNode target, String map, FieldNode list) {
		for (MethodNode constructor : target.methods) {
			if (!constructor.name.equals("<init>")) continue;
			boolean read = false;
			for (AbstractInsnNode insn : constructor.instructions) {
				if (!(insn instanceof FieldInsnNode field)) continue;
				// The read is matched by owner and name only; a later PUTFIELD or PUTSTATIC
				// decides it.
				if (field.getOpcode() == Opcodes.GETSTATIC && field.owner.equals(target.name)
						&& field.name.equals(list.name)) read = true;
				else if (read && (field.getOpcode() == Opcodes.PUTFIELD || field.getOpcode() == Opcodes.PUTSTATIC)) {
					if (field.owner.equals(target.name) && field.name.equals(map)) return true;
					read = false;
				}
			}
		}
		return false;
	}

	private static AbstractInsnNode previous(AbstractInsnNode insn) {
		// Skips nodes with opcode -1 (labels, line numbers, frames) and returns null at the start
		// of the list.
		do insn = insn.getPrevious(); while (insn != null && insn.getOpcode() < 0);
		return insn;
	}

	private static AbstractInsnNode next(AbstractInsnNode insn) {
		do insn = insn.getNext(); while (insn != null && insn.getOpcode() < 0);
		return insn;
	}

	/** The mixin field holding the keys while the bridge calls the handler. */
	private static FieldNode keysField(ClassNode mixin, MethodNode handler, FieldNode list) {
		// The field is named after the handler and typed like the list, so that GETFIELD can stand
		// in for the list read.
		return PreflightAsm.uniqueField(mixin, "fabricated$" + handler.name + "$keys", list.desc);
	}

	/** Rewrites the handler's reads of the list so they see the stored keys while the bridge runs. */
	private static int seeKeys(MethodNode handler, ClassNode mixin, ClassNode target, FieldNode list, FieldNode keys) {
		int rewritten = 0;
		// `toArray` gives a snapshot, so inserting around each read does not disturb the loop.
		for (AbstractInsnNode insn : handler.instructions.toArray()) {
			if (insn instanceof FieldInsnNode get && get.getOpcode() == Opcodes.GETSTATIC
					&& get.name.equals(list.name) && get.desc.equals(list.desc)
					&& (get.owner.equals(target.name) || get.owner.equals(mixin.name))) {
				InsnList before = new InsnList();
				before.add(new VarInsnNode(Opcodes.ALOAD, 0));
				before.add(new FieldInsnNode(Opcodes.GETFIELD, mixin.name, keys.name, keys.desc));
				// The stack becomes [keys, list] after the original GETSTATIC; `seen` leaves one
				// of them, cast back to the list type.
				handler.instructions.insertBefore(get, before);
				InsnList after = new InsnList();
				after.add(new MethodInsnNode(Opcodes.INVOKESTATIC, OWNER, "seen",
						"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false));
				after.add(new TypeInsnNode(Opcodes.CHECKCAST, Type.getType(list.desc).getInternalName()));
				handler.instructions.insert(get, after);
				rewritten++;
			}
		}
		// Each rewritten read holds at most two more values than before (this, then keys and list
		// together), so one bump of 2 covers every site.
		if (rewritten > 0) handler.maxStack += 2;
		return rewritten;
	}

	/** The bridge taking the map: it stores the list and the map's keys, calls the handler, clears the
	 * stored keys and returns the handler's result as a set. */
	private static MethodNode bridge(String mixin, String target, MethodNode handler, AnnotationNode injector,
			FieldNode list, MethodInsnNode keySet, FieldNode keys, String name) {
		// The bridge's parameter is the keySet call's owner type, which is the receiver the
		// redirect now hands it, and it returns a Set like `keySet`.
		MethodNode bridge = HandlerBridges.bridgeMethod(handler, name, List.of(Type.getObjectType(keySet.owner)),
				Type.getType("Ljava/util/Set;"));
		InsnList code = bridge.instructions;
		code.add(new VarInsnNode(Opcodes.ALOAD, 0));
		code.add(new FieldInsnNode(Opcodes.GETSTATIC, target, list.name, list.desc));
		// Stack here: this, list, map; after `keySet` and `keys` it is this and the merged list,
		// which PUTFIELD stores.
		code.add(new VarInsnNode(Opcodes.ALOAD, 1));
		code.add(new MethodInsnNode(keySet.getOpcode(), keySet.owner, "keySet", KEY_SET, keySet.itf));
		code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, OWNER, "keys",
				"(Ljava/lang/Iterable;Ljava/util/Set;)Ljava/util/List;", false));
		code.add(new FieldInsnNode(Opcodes.PUTFIELD, mixin, keys.name, keys.desc));
		code.add(new VarInsnNode(Opcodes.ALOAD, 0));
		// INVOKESPECIAL calls the handler without virtual dispatch; its result stays on the stack
		// under the clearing that follows.
		code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, mixin, handler.name, handler.desc, false));
		code.add(new VarInsnNode(Opcodes.ALOAD, 0));
		code.add(new InsnNode(Opcodes.ACONST_NULL));
		// The field is cleared before returning, so later reads of the list through the handler
		// see the real list again.
		code.add(new FieldInsnNode(Opcodes.PUTFIELD, mixin, keys.name, keys.desc));
		code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, OWNER, "inOrder",
				"(Ljava/lang/Iterable;)Ljava/util/Set;", false));
		code.add(new InsnNode(Opcodes.ARETURN));
		// The peak is this, list and key set (three values); locals are `this` and the map
		// parameter.
		bridge.maxStack = 3;
		bridge.maxLocals = 2;
		HandlerBridges.moveInjector(handler, injector, bridge);
		return bridge;
	}
}
