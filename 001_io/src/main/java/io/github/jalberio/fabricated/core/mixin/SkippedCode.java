/*
 * Rewrites Mixin `@Inject` annotations in place when their injection point lies in target code
 * that the loader's patched method never runs. Each rewrite returns one readable note, or an empty
 * list when it declines and leaves the annotation untouched. Each entry point first checks a
 * narrow shape of injector and handler and requires exactly one selected method; only then does it
 * change the annotation's `method`, `at` or `slice` values. A bypass is a branch on a boxed
 * constant true, followed in straight-line code by a static platform call and a return.
 * `reachable` walks the control flow treating that branch as never taken, so the vanilla code
 * after it counts as dead. The end and call rewrites use `loader` and `codeOf` from the parent;
 * the seam rewrites only look for seam methods already declared on the target.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.List;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Repairs for injectors aimed at code that the loader's patch of the target
 * method skips.
 */
final class SkippedCode extends PreflightPart {
	/**
	 * Internal name that `alwaysTrue` compares against the owners of the `valueOf` and
	 * `booleanValue` calls.
	 */
	private static final String BOOLEAN = "java/lang/Boolean";

	SkippedCode(PreflightClasses classes) {
		super(classes);
	}

	/**
	 * An {@code @Inject} at {@code TAIL} of a method whose patch hands its work to
	 * platform code and returns early: the injection points are moved to the
	 * method's returns.
	 */
	List<String> endRepairs(MethodNode handler, AnnotationNode injector, ClassNode target, MixinPreflight.Context ctx) {
		// Only a plain `@Inject` without local capture is handled, and the handler must pass
		// `takesOnlyItsCallback`.
		if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
				|| Annotations.value(injector, "locals") != null || !takesOnlyItsCallback(handler)) {
			return List.of();
		}
		List<MethodNode> methods = PreflightAsm.selectedMethods(injector, target, ctx);
		// Null instructions means there is no body to analyse, and several selected methods would
		// make the rewrite ambiguous.
		if (methods.size() != 1 || methods.get(0).instructions == null) return List.of();
		MethodNode method = methods.get(0);
		List<Bypass> bypasses = bypasses(method);
		// Every reachable return except the last return in instruction order must be a bypass
		// return; otherwise a `RETURN` point would also hit returns that `TAIL` never meant.
		if (bypasses.isEmpty() || !returnsOnlyAtTheEndOrBypasses(method, bypasses)) return List.of();
		List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
		// All points must be plain `TAIL` points with no shift or `by`; a mixed list is left as it
		// is.
		if (ats.isEmpty() || !ats.stream().allMatch(at -> "TAIL".equals(InjectionPoints.pointOf(at))
				&& Annotations.value(at, "shift") == null && Annotations.value(at, "by") == null)) {
			return List.of();
		}
		// `RETURN` matches both the bypass return and the final return, so the handler runs
		// wherever the method's work ends; the slice is dropped so it cannot exclude those
		// returns.
		for (AnnotationNode at : ats) Annotations.put(at, "value", "RETURN");
		Annotations.remove(injector, "slice");
		// The note names only the first bypass's platform call.
		return List.of("the end of " + method.name + method.desc + ", which " + loader
				+ "'s patch returns before (it hands the method's work to " + named(bypasses.get(0).handedTo())
				+ " and returns, skipping vanilla's code); the injection point is pointed at the method's returns,"
				+ " where its work ends here");
	}

	/**
	 * An {@code @Inject} at a call in code the loader's patch skips, where the
	 * platform code the method hands its work to makes that call itself: the
	 * injector is moved to the start or the returns of the called method.
	 */
	List<String> callRepairs(ClassNode mixin, MethodNode handler, AnnotationNode injector, ClassNode target,
			MixinPreflight.Context ctx) {
		// Refuses injectors in interface mixins and those with a slice, local capture,
		// `cancellable` set to true or an explicit `target`.
		if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
				|| (mixin.access & Opcodes.ACC_INTERFACE) != 0
				|| Annotations.value(injector, "slice") != null || Annotations.value(injector, "locals") != null
				|| Boolean.TRUE.equals(Annotations.value(injector, "cancellable"))
				|| Annotations.value(injector, "target") != null || !takesOnlyItsCallback(handler)) {
			return List.of();
		}
		List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
		// Exactly one point and exactly one method selector are needed, because the selector list
		// is later replaced by a single entry.
		if (ats.size() != 1 || !(Annotations.value(injector, "method") instanceof List<?> selectors)
				|| selectors.size() != 1) {
			return List.of();
		}
		List<MethodNode> methods = PreflightAsm.selectedMethods(injector, target, ctx);
		if (methods.size() != 1 || methods.get(0).instructions == null) return List.of();
		MethodNode method = methods.get(0);
		AnnotationNode at = ats.get(0);
		Object shift = Annotations.value(at, "shift");
		// An enum value is stored as its descriptor and its name.
		String shifted = shift instanceof String[] s && s.length == 2 ? s[1] : null;
		// Only an `INVOKE` point with a string target and no `by` qualifies; `shift` may only be
		// `BEFORE` or `AFTER`, and `ordinal` may only be absent or 0.
		if (!"INVOKE".equals(InjectionPoints.pointOf(at))
				|| !(Annotations.value(at, "target") instanceof String raw)
				|| Annotations.value(at, "by") != null
				|| (shift != null && !"BEFORE".equals(shifted) && !"AFTER".equals(shifted))
				|| (Annotations.value(at, "ordinal") instanceof Integer ordinal && ordinal > 0)) {
			return List.of();
		}
		MemberRef ref = MemberRef.parse(ctx.resolve(raw));
		// The call must name one exact method declared on the target class itself, with both a
		// name and a descriptor.
		if (ref.fuzzy() || !target.name.equals(ref.owner()) || ref.name() == null || ref.desc() == null) {
			return List.of();
		}
		MethodNode called = PreflightAsm.declared(target, ref.name(), ref.desc());
		// Abstract or static called methods are refused, as is a call back into the selected
		// method itself.
		if (called == null || (called.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC)) != 0
				|| called == method) {
			return List.of();
		}
		List<Bypass> bypasses = bypasses(method);
		List<Integer> calls = PreflightAsm.matching(method, "INVOKE", ref, -1);
		// There must be exactly one matching call in the method, and it must be unreachable,
		// meaning it sits only in the skipped code.
		if (bypasses.isEmpty() || calls.size() != 1 || reachable(method).get(calls.get(0))) return List.of();
		// A handler that captures arguments needs the called method to get the same ones.
		if (PreflightAsm.handlerArgs(handler).size() > 1
				&& (!called.desc.substring(0, called.desc.indexOf(')'))
						.equals(method.desc.substring(0, method.desc.indexOf(')')))
				|| !passesItsParameters(method, (MethodInsnNode) method.instructions.get(calls.get(0))))) {
			return List.of();
		}
		// If the called method is also invoked anywhere else in the target, moving the injector to
		// its head or returns would fire the handler for those calls too.
		if (calledElsewhere(target, method, ref)) return List.of();
		MethodInsnNode handedTo = null;
		// When several bypasses qualify, the last one whose platform class makes the call is the
		// one named.
		for (Bypass bypass : bypasses) {
			if (makesCall(bypass.handedTo(), target.name, ref)) handedTo = bypass.handedTo();
		}
		if (handedTo == null) return List.of();
		boolean after = "AFTER".equals(shifted);
		// `BEFORE` or no shift maps to the called method's `HEAD`, and `AFTER` maps to its
		// `RETURN`.
		Annotations.put(injector, "method", new ArrayList<>(List.of(called.name + called.desc)));
		Annotations.put(at, "value", after ? "RETURN" : "HEAD");
		// These keys describe the old `INVOKE` point and would not apply to a `HEAD` or `RETURN`
		// point.
		for (String key : List.of("target", "shift", "ordinal")) Annotations.remove(at, key);
		return List.of("the call " + raw + " in code of " + method.name + method.desc + " that " + loader
				+ "'s patch skips (it hands the method's work to " + named(handedTo) + " and returns), which "
				+ handedTo.owner.replace('/', '.') + " makes itself; the injection point is pointed at the "
				+ (after ? "returns" : "start") + " of " + called.name + called.desc);
	}

	/**
	 * An {@code @Inject} at the start or the end of a method the loader never
	 * calls: the injector is moved to Fabricated's seam for that method, which
	 * runs where the loader's override starts or ends.
	 */
	static List<String> seamRepairs(MethodNode handler, AnnotationNode injector, ClassNode target,
			MixinPreflight.Context ctx) {
		// Same handler and selector shape as the other rewrites, but no reachability check is
		// made; the seam's presence is the only evidence used.
		if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
				|| Annotations.value(injector, "locals") != null
				|| !takesOnlyItsCallback(handler) || Annotations.value(injector, "target") != null
				|| !(Annotations.value(injector, "method") instanceof List<?> selectors) || selectors.size() != 1) {
			return List.of();
		}
		List<MethodNode> methods = PreflightAsm.selectedMethods(injector, target, ctx);
		if (methods.size() != 1) return List.of();
		MethodNode method = methods.get(0);
		List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
		if (ats.isEmpty()) return List.of();
		// Every point must be at the start, or every point at the end, with no shift or offset.
		boolean start = ats.stream().allMatch(at -> "HEAD".equals(InjectionPoints.pointOf(at)));
		// `TAIL` and `RETURN` points may be mixed, since both count as the end.
		boolean end = ats.stream().allMatch(at -> "TAIL".equals(InjectionPoints.pointOf(at))
				|| "RETURN".equals(InjectionPoints.pointOf(at)));
		if ((!start && !end) || ats.stream().anyMatch(at -> Annotations.value(at, "shift") != null
				|| Annotations.value(at, "by") != null)) {
			return List.of();
		}
		// The seam is looked up by prefix plus the method's name, with the same descriptor; if no
		// such seam is declared, nothing changes.
		MethodNode seam = PreflightAsm.declared(target,
				(start ? "fabricated$start$" : "fabricated$end$") + method.name, method.desc);
		if (seam == null) return List.of();
		Annotations.put(injector, "method", new ArrayList<>(List.of(seam.name + seam.desc)));
		// End points all become `RETURN` inside the seam.
		for (AnnotationNode at : ats) Annotations.put(at, "value", start ? "HEAD" : "RETURN");
		Annotations.remove(injector, "slice");
		return List.of("the " + (start ? "start" : "end") + " of " + method.name + method.desc + ", which "
				+ ctx.loader() + " never calls (a subclass of its overrides it); the injection point is pointed at"
				+ " Fabricated's seam " + seam.name + ", which runs where that override " + (start ? "starts" : "ends"));
	}

	/**
	 * An {@code @Inject} at a field read in a constructor that the loader's
	 * constructor never makes: the injector is moved to Fabricated's read seam.
	 * A seam merged by a mixin of equal or higher priority is left alone.
	 */
	static List<String> readSeamRepairs(ClassNode mixin, AnnotationNode injector, ClassNode target,
			MixinPreflight.Context ctx) {
		if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
				|| Annotations.value(injector, "target") != null
				|| !(Annotations.value(injector, "method") instanceof List<?> selectors) || selectors.size() != 1) {
			return List.of();
		}
		List<MethodNode> methods = PreflightAsm.selectedMethods(injector, target, ctx);
		if (methods.size() != 1 || !methods.get(0).name.equals("<init>")) return List.of();
		MethodNode constructor = methods.get(0);
		List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
		MemberRef read = null;
		for (AnnotationNode at : ats) {
			// Every point must be a `FIELD` point with opcode `GETFIELD` and a target; any other
			// point rejects the whole injector.
			if (!"FIELD".equals(InjectionPoints.pointOf(at))
					|| !(Annotations.value(at, "opcode") instanceof Integer opcode) || opcode != Opcodes.GETFIELD
					|| !(Annotations.value(at, "target") instanceof String raw)) return List.of();
			var ref = MemberRef.parse(ctx.resolve(raw));
			// All points must name the same exact field on the target; two points on one field are
			// allowed, but two different fields are rejected.
			if (ref.fuzzy() || !target.name.equals(ref.owner()) || ref.name() == null || ref.desc() == null
					|| (read != null && !read.equals(ref))) return List.of();
			read = ref;
		}
		// A constructor that still makes the read needs no repair.
		if (read == null || reads(constructor, read)) return List.of();
		// The seam name is prefix plus the field name, with the constructor's descriptor, and the
		// seam must be an instance method.
		MethodNode seam = PreflightAsm.declared(target, "fabricated$read$" + read.name(), constructor.desc);
		if (seam == null || (seam.access & Opcodes.ACC_STATIC) != 0) return List.of();
		var merged = Annotations.find(seam, "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;");
		// The seam is used only when this mixin's priority is strictly higher; for example, with
		// the seam merged at 1000, a mixin at 1000 is left alone and one at 1001 is moved.
		if (merged != null && Annotations.value(merged, "priority") instanceof Integer mergedBy
				&& PreflightAsm.priority(mixin, ctx.config()) <= mergedBy) return List.of();
		// The `at` values stay as they are, so the same `GETFIELD` point is now matched inside the
		// seam.
		Annotations.put(injector, "method", new ArrayList<>(List.of(seam.name + seam.desc)));
		Annotations.remove(injector, "slice");
		return List.of("the read of " + read.name() + " in " + constructor.name + constructor.desc + ", which "
				+ ctx.loader() + "'s constructor never makes; the injection point is pointed at Fabricated's seam"
				+ " " + seam.name + ", which makes it with vanilla's locals there, where " + ctx.loader()
				+ "'s constructor has built what vanilla's had");
	}

	/**
	 * Scans every instruction, reachable or not, and matches owner, name and descriptor exactly.
	 */
	private static boolean reads(MethodNode method, MemberRef ref) {
		for (AbstractInsnNode insn : method.instructions) {
			if (insn instanceof FieldInsnNode f && f.getOpcode() == Opcodes.GETFIELD
					&& f.owner.equals(ref.owner())
					&& f.name.equals(ref.name()) && f.desc.equals(ref.desc())) {
				return true;
			}
		}
		return false;
	}

	/** @param returned the index of the bypassing return; {@code handedTo} is the platform call before it. */
	record Bypass(int returned, MethodInsnNode handedTo) {
	}

	/**
	 * For each constant-true `IFEQ`, scans forward through straight-line code and records the last
	 * platform `INVOKESTATIC` seen before the first return; indices follow `toArray` order, which
	 * matches `instructions.get`.
	 */
	static List<Bypass> bypasses(MethodNode method) {
		List<Bypass> found = new ArrayList<>();
		if (method.instructions == null) return found;
		AbstractInsnNode[] insns = method.instructions.toArray();
		for (int i = 0; i < insns.length; i++) {
			if (!alwaysTrue(insns, i)) continue;
			MethodInsnNode handedTo = null;
			for (int k = i + 1; k < insns.length; k++) {
				AbstractInsnNode insn = insns[k];
				int op = insn.getOpcode();
				if (PreflightAsm.isReturn(op)) {
					// A return with no platform call before it is not a bypass.
					if (handedTo != null) found.add(new Bypass(k, handedTo));
					break;
				}
				// Any jump, switch or throw before the return ends the scan with no bypass, so
				// only straight-line code counts.
				if (insn instanceof JumpInsnNode || insn instanceof TableSwitchInsnNode
						|| insn instanceof LookupSwitchInsnNode || op == Opcodes.ATHROW) {
					break;
				}
				if (insn instanceof MethodInsnNode call && op == Opcodes.INVOKESTATIC
						&& MixinNames.isPlatformCode(call.owner)) {
					handedTo = call;
				}
			}
		}
		return found;
	}

	// Recognizes a branch on a constant true: iconst_1, Boolean.valueOf,
	// Boolean.booleanValue, ifeq.
	private static boolean alwaysTrue(AbstractInsnNode[] insns, int i) {
		// Collects the three nearest real instructions before the `IFEQ`, skipping labels, line
		// numbers and frames, whose opcode is -1; `before[0]` is the closest one.
		if (insns[i].getOpcode() != Opcodes.IFEQ) return false;
		int[] before = new int[3];
		int found = 0;
		for (int k = i - 1; k >= 0 && found < 3; k--) {
			if (insns[k].getOpcode() >= 0) before[found++] = k;
		}
		// Fewer than three real instructions before the branch cannot form the pattern.
		if (found < 3) return false;
		// With the sequence `iconst_1`, `Boolean.valueOf`, `booleanValue`, `ifeq`, the value
		// tested is 1, so the branch never jumps.
		return insns[before[2]].getOpcode() == Opcodes.ICONST_1
				&& insns[before[1]] instanceof MethodInsnNode valueOf
				&& valueOf.getOpcode() == Opcodes.INVOKESTATIC && BOOLEAN.equals(valueOf.owner)
				&& "valueOf".equals(valueOf.name) && "(Z)Ljava/lang/Boolean;".equals(valueOf.desc)
				&& insns[before[0]] instanceof MethodInsnNode value
				&& value.getOpcode() == Opcodes.INVOKEVIRTUAL && BOOLEAN.equals(value.owner)
				&& "booleanValue".equals(value.name) && "()Z".equals(value.desc);
	}

	/** The instructions {@code method} can execute, treating constant-true branches as never taken. */
	static BitSet reachable(MethodNode method) {
		AbstractInsnNode[] insns = method.instructions.toArray();
		var reached = new BitSet(insns.length);
		Deque<Integer> work = new ArrayDeque<>();
		work.add(0);
		// Exception handlers become reachable once their range holds a reached
		// instruction; repeat until no more handlers are found.
		boolean grew = true;
		while (grew) {
			while (!work.isEmpty()) {
				int i = work.pop();
				// An index past the end can come from falling through the last instruction and is
				// ignored; indices already visited are skipped, so the walk ends.
				if (i >= insns.length || reached.get(i)) continue;
				reached.set(i);
				AbstractInsnNode insn = insns[i];
				int op = insn.getOpcode();
				if (insn instanceof JumpInsnNode jump) {
					// A constant-true `IFEQ` is followed only to the next instruction, which is
					// how the bypass's return makes the vanilla code after it dead.
					if (!alwaysTrue(insns, i)) work.push(method.instructions.indexOf(jump.label));
					if (op != Opcodes.GOTO) work.push(i + 1);
				} else if (insn instanceof TableSwitchInsnNode table) {
					work.push(method.instructions.indexOf(table.dflt));
					table.labels.forEach(l -> work.push(method.instructions.indexOf(l)));
				} else if (insn instanceof LookupSwitchInsnNode lookup) {
					work.push(method.instructions.indexOf(lookup.dflt));
					lookup.labels.forEach(l -> work.push(method.instructions.indexOf(l)));
				} else if (!PreflightAsm.isReturn(op) && op != Opcodes.ATHROW) {
					work.push(i + 1);
				}
			}
			grew = false;
			// A handler is added when any reached index lies in its `[start, end)` range; the
			// outer loop repeats because code in the handler may reach further protected ranges.
			for (TryCatchBlockNode block : method.tryCatchBlocks) {
				int handler = method.instructions.indexOf(block.handler);
				if (reached.get(handler)) continue;
				int from = method.instructions.indexOf(block.start);
				int to = method.instructions.indexOf(block.end);
				int covered = reached.nextSetBit(from);
				if (covered >= 0 && covered < to) {
					work.push(handler);
					grew = true;
				}
			}
		}
		return reached;
	}

	private static boolean returnsOnlyAtTheEndOrBypasses(MethodNode method, List<Bypass> bypasses) {
		BitSet reached = reachable(method);
		// `last` is the highest return index in the whole list, whether reachable or not.
		int last = -1;
		for (int i = 0; i < method.instructions.size(); i++) {
			int op = method.instructions.get(i).getOpcode();
			if (PreflightAsm.isReturn(op)) last = i;
		}
		for (int i = reached.nextSetBit(0); i >= 0; i = reached.nextSetBit(i + 1)) {
			int op = method.instructions.get(i).getOpcode();
			if (PreflightAsm.isReturn(op) && i != last) {
				int at = i;
				if (bypasses.stream().noneMatch(b -> b.returned() == at)) return false;
			}
		}
		return true;
	}

	/**
	 * Whether {@code call} is made on {@code this} with the method's own
	 * parameters, loaded in order straight before it.
	 */
	private static boolean passesItsParameters(MethodNode method, MethodInsnNode call) {
		// Walks backwards from the call, expecting loads of the last parameter first and `aload_0`
		// last; `slot` starts past all parameters and drops by each parameter's size.
		Type[] params = Type.getArgumentTypes(method.desc);
		AbstractInsnNode insn = call.getPrevious();
		int slot = 1;
		// For example, `(JI)V` starts at slot 4, expects `iload 3` and then `lload 1`, and finally
		// `aload 0` when `p` is -1.
		for (Type param : params) slot += param.getSize();
		for (int p = params.length - 1; p >= -1; p--) {
			while (insn != null && insn.getOpcode() < 0) insn = insn.getPrevious();
			if (p >= 0) slot -= params[p].getSize();
			int wanted = p < 0 ? 0 : slot;
			// `getOpcode(ILOAD)` gives the load opcode for the parameter's type, such as `LLOAD`
			// for a long.
			int load = p < 0 ? Opcodes.ALOAD : params[p].getOpcode(Opcodes.ILOAD);
			if (!(insn instanceof VarInsnNode var) || var.getOpcode() != load || var.var != wanted) return false;
			insn = insn.getPrevious();
		}
		return true;
	}

	private static boolean calledElsewhere(ClassNode target, MethodNode method, MemberRef ref) {
		for (MethodNode m : target.methods) {
			if (m.instructions == null) continue;
			// In the selected method only reachable calls count, since its one unreachable call is
			// the skipped one; in every other method any call counts.
			BitSet reached = m == method ? reachable(m) : null;
			for (int i = 0; i < m.instructions.size(); i++) {
				if (InjectionPoints.matchesInsn("INVOKE", ref, m.instructions.get(i))
						&& (reached == null || reached.get(i))) {
					return true;
				}
				// A method reference counts wherever it appears, even in unreachable code.
				if (m.instructions.get(i) instanceof InvokeDynamicInsnNode indy && handles(indy, ref.owner(), ref)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean makesCall(MethodInsnNode handedTo, String owner, MemberRef ref) {
		// Looks up the platform class through `codeOf`; if it is unavailable, the call is not
		// assumed to be made.
		ClassNode platform = codeOf(handedTo.owner);
		if (platform == null) return false;
		for (MethodNode m : platform.methods) {
			if (m.instructions == null) continue;
			for (AbstractInsnNode insn : m.instructions) {
				// Any method of the platform class counts, and the invoke opcode is not checked.
				if (insn instanceof MethodInsnNode call
						&& call.owner.equals(owner) && call.name.equals(ref.name()) && call.desc.equals(ref.desc())) {
					return true;
				}
				if (insn instanceof InvokeDynamicInsnNode indy && handles(indy, owner, ref)) return true;
			}
		}
		return false;
	}

	/**
	 * A method reference to the member is a call as surely as {@code invoke} is.
	 */
	private static boolean handles(InvokeDynamicInsnNode indy, String owner, MemberRef ref) {
		// A method reference appears as a `Handle` among the bootstrap arguments, for example the
		// implementation handle passed to a lambda metafactory.
		for (Object arg : indy.bsmArgs) {
			if (arg instanceof Handle h && h.getOwner().equals(owner)
					&& h.getName().equals(ref.name()) && h.getDesc().equals(ref.desc())) {
				return true;
			}
		}
		return false;
	}

	private static boolean takesOnlyItsCallback(MethodNode handler) {
		Type[] params = Type.getArgumentTypes(handler.desc);
		// The last parameter must be the callback info, and `handlerArgs` must be non-null with
		// one entry per parameter.
		return params.length > 0
				&& PreflightAsm.isCallbackInfo(params[params.length - 1])
				&& PreflightAsm.handlerArgs(handler) != null
				&& PreflightAsm.handlerArgs(handler).size() == params.length;
	}

	private static String named(MethodInsnNode call) {
		// For example, owner `a/b/C` and name `run` give `a.b.C.run`.
		return call.owner.replace('/', '.') + "." + call.name;
	}
}
