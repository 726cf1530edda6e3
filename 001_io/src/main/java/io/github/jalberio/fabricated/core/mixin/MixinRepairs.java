/*
 * Rewrites the mixin classes of one config so that this side's Mixin accepts them, and reports
 * each rewrite as a PreflightFinding. repairs reads each mixin as an ASM tree and first runs the
 * class-wide repairs: initialiser outlining, anonymous targets, self-type descriptors, injection
 * points and debug tables. When every target class is found, it then repairs fields, shadows,
 * accessors and injector handlers, the handlers through the ordered injectorRepairs table. The
 * helper repair objects all share the classes view given to the constructor. Only classes that
 * changed are written back, keyed by class-file path, along with nested classes whose field uses
 * must follow a rename.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.bytecode.ClassIndex;
import io.github.jalberio.fabricated.core.bytecode.InstalledClasses;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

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
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Rewrites mixin classes of a config so the loader's Mixin accepts them, reporting each
 * rewrite as a finding.
 */
final class MixinRepairs extends PreflightPart {
	/**
	 * Asked which installed mixins add a member to a target, and used by fits to check a mixin's
	 * members against a candidate target.
	 */
	private final MixinPreflight checker;
	/**
	 * These helpers are built in field initialisers, which run once super(classes) has returned,
	 * so each receives the classes view given to the constructor.
	 */
	private final LambdaRepairs lambdas = new LambdaRepairs(classes);
	private final CallRepairs calls = new CallRepairs(classes);
	/**
	 * Shares the calls helper above, so overload repairs and call repairs work with the same
	 * CallRepairs instance.
	 */
	private final OverloadRepairs overloads = new OverloadRepairs(classes, calls);
	private final ConstructorRepairs constructors = new ConstructorRepairs(classes);
	private final LocalRepairs locals = new LocalRepairs(classes);
	private final SkippedCode skipped = new SkippedCode(classes);
	private final ReplacedMethods replacedMethods = new ReplacedMethods(classes);

	MixinRepairs(PreflightClasses classes, MixinPreflight checker) {
		super(classes);
		this.checker = checker;
	}

	/**
	 * Repairs the mixins of a config for this side, skipping those in {@code skip}; returns the
	 * rewritten class files by their paths.
	 */
	Map<String, byte[]> repairs(String configName, MixinConfigFile config, Refmap refmap,
	                                   Set<String> skip, List<PreflightFinding> out) {
		// A TreeMap keeps the written classes ordered by path. Nested classes rewritten by
		// nestedFieldRenames land here too, and a later put for the same path replaces the earlier
		// bytes.
		Map<String, byte[]> repaired = new TreeMap<>();
		for (String mixin : config.mixinsFor(clientSide)) {
			// Skipped mixins get no repairs and no findings here.
			if (skip.contains(mixin)) continue;

			String internal = config.internalName(mixin);
			// Flags 0 read the whole class, code and frames included. A class that can't be read
			// is passed over silently.
			ClassNode node = modClasses.readNode(internal, 0);
			if (node == null) continue;

			// A context for this mixin alone: its findings go straight into the caller's out list,
			// and the boolean flags and empty collections are fixed for repairing.
			MixinPreflight.Context ctx = new MixinPreflight.Context(configName, internal.replace('/', '.'),
					config, refmap, false, false, false, Map.of(), Set.of(), out, null, loader,
					new HashSet<>());
			// Set by any repair that alters the node, and decides whether the class is written
			// back at the end.
			boolean changed = false;

			// The supplier gives Initialisers a second reading of the class with expanded frames,
			// made only if it calls for one. With restrictsInitialisers off, nothing is outlined.
			List<String> outlined = restrictsInitialisers
					? Initialisers.outline(node, () -> modClasses.readNode(internal, ClassReader.EXPAND_FRAMES))
					: List.of();

			if (!outlined.isEmpty()) {
				changed = true;
				out.add(new PreflightFinding(PreflightFinding.Severity.INFO, configName, ctx.mixinDotted(),
						"The initialisers of its field(s) " + String.join(", ", outlined)
								+ " branch or load or store an array element, which " + loader + "'s"
								+ " Mixin refuses as it merges them into the constructors of its target;"
								+ " each value is computed by a method the mixin adds (fabricated$init$<field>),"
								+ " as Fabric's Mixin merges them (PRE-28)", ""));
			}

			// Each item names an anonymous target that was renamed or re-pointed. The findings are
			// WARN, unlike most INFO repairs here.
			for (String moved : anonymousTargetRepairs(node, ctx)) {
				changed = true;
				out.add(new PreflightFinding(PreflightFinding.Severity.WARN, configName, ctx.mixinDotted(),
						"Target class " + moved, ""));
			}

			// Descriptors naming the mixin's own class are pointed at its single target.
			List<String> named = MixinPreflight.targetsOf(node, ctx);
			// Retargeting needs exactly one named target, since with two there is no single class
			// to substitute. It is also skipped when a nested class may be copied along with the
			// mixin. retarget returns how many descriptors it changed, and 0 gives no finding.
			int retargeted = named.size() == 1 && !copiesInnerClasses(node, config)
					? SelfTypeRepairs.retarget(node, named.get(0)) : 0;
			if (retargeted > 0) {
				changed = true;
				out.add(new PreflightFinding(PreflightFinding.Severity.INFO, configName, ctx.mixinDotted(),
						retargeted + " descriptor(s) of the mixin name its own class where Mixin needs"
								+ " its target's; they name " + named.get(0).replace('/', '.')
								+ ", as Fabric's Mixin does as it merges a mixin", ""));
			}

			// Both are computed from the node as it stands after the class-wide repairs above and
			// before the member repairs below, then stored against this node for later checks.
			independent.put(node, MixinPreflight.independentHandlers(node));
			classes.stateGroups.put(node, MixinPreflight.stateGroups(node));

			// An unwrapped @At array counts as a change, so the class gets written, though no
			// finding reports it.
			changed |= singleInjectionPoints(node);

			// Returns the sorted internal names of the missing classes; the empty set also covers
			// the case where readsLocalTypes is off.
			Set<String> unfound = withoutUnfoundLocals(node);

			if (!unfound.isEmpty()) {
				changed = true;
				out.add(new PreflightFinding(PreflightFinding.Severity.INFO, configName, ctx.mixinDotted(),
						"The debug tables of the mixin's methods name local variables of "
								+ String.join(", ", unfound.stream().map(t -> t.replace('/', '.')).toList())
								+ ", not found on this side, which " + loader + "'s Mixin stops on as it applies the"
								+ " mixin; those locals are left out of the tables, which only debuggers read (LVT-1)", ""));
			}

			// Every target must resolve to a game class. One missing target empties the list,
			// which skips every member repair below, while class-wide changes are still written by
			// the else branch.
			List<ClassNode> targets = new ArrayList<>();

			for (String target : MixinPreflight.targetsOf(node, ctx)) {
				ClassNode targetNode = gameTarget(target);
				if (targetNode == null) {
					// An immutable empty list is safe here, because the break means nothing is
					// added to it.
					targets = List.of();
					break;
				}

				targets.add(targetNode);
			}

			if (!targets.isEmpty()) {
				// Each item is one shadow or setter of an extensible enum's values array that lost
				// @Mutable.
				for (String values : extensibleValuesRepair(node, targets, ctx)) {
					changed = true;
					out.add(new PreflightFinding(PreflightFinding.Severity.INFO, configName, ctx.mixinDotted(),
							values + ", which stops the game as the enum loads: " + loader + " makes the enum"
									+ " extensible, and its enum extender, which runs after Mixin, finds the array"
									+ " only while it is final (\"could not find $VALUES\"). It is no longer"
									+ " @Mutable: the extender makes the array writable itself, for the mixin's"
									+ " writes too (ENUM-8)", ""));
				}

				// Iterates a copy, as a repaired shadow is removed from the mixin's methods.
				for (Iterator iterator = List.copyOf(node.methods).iterator(); iterator.hasNext();) {
					// inheritedShadowRepair removes the shadow from node.methods when it repairs
					// it, and returns the inherited member used in the message.
					MethodNode method = (MethodNode) iterator.next();
					MemberRef inherited = inheritedShadowRepair(node, method, targets, ctx);
					if (inherited == null) continue;
					changed = true;
					out.add(new PreflightFinding(PreflightFinding.Severity.INFO, configName, ctx.mixinDotted(),
							"@Shadow method " + inherited.name() + inherited.desc() + " is one "
									+ targets.get(0).name.replace('/', '.') + " inherits from "
									+ inherited.owner().replace('/', '.') + ", and " + loader + "'s Mixin"
									+ " finds a @Shadow method only among the target's own; the shadow is"
									+ " dropped, so the mixin's calls of it reach the inherited method (CORPUS-84)", ""));
				}

				// Bridges that repairs want to add, and @Intrinsic methods to drop, are collected
				// here. They are applied only after this loop, since changing node.methods while
				// iterating it would throw ConcurrentModificationException.
				List<MethodNode> bridges = new ArrayList<>();
				List<MethodNode> kept = new ArrayList<>();
				for (MethodNode method : node.methods) {
					// Each injector annotation on the method gets its own RepairSite, holding the
					// shared bridges list so that repairs can queue new methods.
					for (AnnotationNode ann : Annotations.all(method)) {
						if (PreflightAsm.isInjector(ann.desc)
								&& repairInjector(new RepairSite(node, method, ann, targets, ctx, bridges), out)) {
							changed = true;
						}
					}

					// The method is queued for removal and the rest of the loop body is skipped,
					// so an @Intrinsic is never also treated as an accessor.
					if (superOnlyIntrinsic(node, method, targets)) {
						kept.add(method);
						changed = true;
						out.add(new PreflightFinding(PreflightFinding.Severity.INFO, configName, ctx.mixinDotted(),
								"@Intrinsic " + method.name + method.desc + " only calls the superclass's method, and "
										+ targets.get(0).name.replace('/', '.') + " already declares it (added by "
										+ loader + " or this Minecraft version), which Mixin rejects in a class"
										+ " mixin; the target's own method is kept, as @Intrinsic keeps a method its"
										+ " target has (CORPUS-69)", ""));
						continue;
					}

					// Only instance methods of an interface mixin can be accessors or invokers.
					// When both annotations are present, @Accessor wins, and @Invoker is looked up
					// only if there is no accessor.
					if ((node.access & Opcodes.ACC_INTERFACE) != 0 && (method.access & Opcodes.ACC_STATIC) == 0) {
						AnnotationNode accessor = Annotations.find(method, "Lorg/spongepowered/asm/mixin/gen/Accessor;"),
								invoker = accessor == null
										? Annotations.find(method, "Lorg/spongepowered/asm/mixin/gen/Invoker;") : null;
						String kind = accessor != null ? "@Accessor" : invoker != null ? "@Invoker" : null;
						if (kind == null) continue;

						// Every target already declares the method: the accessor becomes a shadow of it.
						if (targets.stream().allMatch(target -> declaresInstance(target, method.name, method.desc))) {
							// Both annotation lists are stripped, since the accessor may be kept
							// visible or invisible.
							if (method.visibleAnnotations != null) {
								method.visibleAnnotations.removeIf(MixinRepairs::isAccessorAnnotation);
							}

							if (method.invisibleAnnotations != null) {
								method.invisibleAnnotations.removeIf(MixinRepairs::isAccessorAnnotation);
							}

							if (method.visibleAnnotations == null) {
								method.visibleAnnotations = new ArrayList<>();
							}

							// The new @Shadow is always added to the visible list, which is
							// created first if the method had none.
							method.visibleAnnotations.add(new AnnotationNode("Lorg/spongepowered/asm/mixin/Shadow;"));
							method.access |= Opcodes.ACC_SYNTHETIC;
							changed = true;

							// A target declaring the method without it being public gets an entry
							// in widened, a "public owner name desc" line for that target.
							boolean madePublic = false;
							for (ClassNode t : targets) {
								if (!declaresPublicInstance(t, method.name, method.desc)) {
									widened.add("public " + t.name.replace('/', '.') + " " + method.name + method.desc);
									madePublic = true;
								}
							}

							// The wording adapts to the result: "publicly" is said only when no
							// target needed widening, and the tail reports the widening otherwise.
							out.add(new PreflightFinding(PreflightFinding.Severity.WARN, configName, ctx.mixinDotted(),
									kind + " " + method.name + method.desc + " already exists "
											+ (madePublic ? "" : "publicly ") + "in "
											+ targets.get(0).name.replace('/', '.') + " (added by " + loader
											+ " or this Minecraft version); the mixin uses that method instead of"
											+ " generating one" + (madePublic ? ", made public for it" : ""), ""));
							continue;
						}

						// The captured-field rename is tried first. The bridge rewrite runs only
						// when no val$ rename applies.
						if (accessor != null) {
							String field = capturedFieldRepair(method, accessor, targets, ctx);

							if (field != null) {
								changed = true;
								out.add(new PreflightFinding(PreflightFinding.Severity.WARN, configName, ctx.mixinDotted(),
										"@Accessor " + method.name + method.desc + " targets the captured variable"
												+ " field " + field + " in " + targets.get(0).name.replace('/', '.')
												+ ", which this game build names differently", ""));
								continue;
							}

							else {
								// Returns the name of the fabricated$get$ or fabricated$set$
								// bridge the accessor now invokes, or null when some target holds
								// the field at its type or lacks the bridge.
								String bridge = retypedFieldBridge(method, accessor, targets, ctx);

								if (bridge != null) {
									changed = true;
									out.add(new PreflightFinding(PreflightFinding.Severity.INFO, configName,
											ctx.mixinDotted(), "@Accessor " + method.name + method.desc
											+ " targets a field " + loader + " gave another type or replaced in "
											+ targets.get(0).name.replace('/', '.') + "; it invokes " + bridge
											+ ", which Fabricated adds there to "
											+ (bridge.startsWith("fabricated$set$") ? "set" : "get")
											+ " what vanilla's field holds, as vanilla's type (CORPUS-37, CORPUS-94)", ""));
								}
							}
						}
					}
				}

				// Maps "oldName:desc" to the new name for every renamed @Unique field, so nested
				// classes can follow the renames once all fields are done.
				Map<String, String> uniqueRenames = new TreeMap<>();
				// The field repairs are tried in order, and the first that applies ends the
				// field's turn with continue. A field therefore gets at most one of them, and the
				// final-field repair comes last.
				for (FieldNode field : node.fields) {
					String captured = capturedShadowRepair(node, field, targets, ctx);

					if (captured != null) {
						changed = true;
						out.add(new PreflightFinding(PreflightFinding.Severity.WARN, configName, ctx.mixinDotted(),
								"@Shadow field " + captured + " is a captured variable field of "
										+ targets.get(0).name.replace('/', '.') + ", which this game build names "
										+ field.name + "; the mixin uses that", ""));
						continue;
					}

					InstalledClasses.AddedMember shared = sharedFieldRepair(field, targets, ctx);

					if (shared != null) {
						changed = true;
						out.add(new PreflightFinding(PreflightFinding.Severity.INFO, configName, ctx.mixinDotted(),
								"@Shadow field " + field.name + " is one " + MixinPreflight.addedBy(shared)
										+ " adds to " + targets.get(0).name.replace('/', '.') + ", and " + loader
										+ "'s Mixin finds a @Shadow field only among the target's own; the mixin"
										+ " declares the field as that mixin does, which Mixin merges with it into"
										+ " one field, as Fabric's Mixin binds the shadow to it (CORPUS-74)", ""));
						continue;
					}

					// Kept before uniqueFieldRepair runs, since that repair overwrites field.name
					// and the message and rename key need the old name.
					String unique = field.name;
					InstalledClasses.AddedMember other = uniqueFieldRepair(node, field, targets);

					if (other != null) {
						changed = true;
						uniqueRenames.put(unique + ":" + field.desc, field.name);
						out.add(new PreflightFinding(PreflightFinding.Severity.INFO, configName, ctx.mixinDotted(),
								"@Unique field " + unique + " is also one " + MixinPreflight.addedBy(other)
										+ " adds to " + targets.get(0).name.replace('/', '.') + ", and " + loader
										+ "'s Mixin would merge the two into one field the mixins share; it is"
										+ " renamed " + field.name + ", so it stays the mixin's own, as Fabric's"
										+ " Mixin renames it (CORPUS-95)", ""));
						continue;
					}

					if (platformFinalFieldRepair(node, field, targets)) {
						changed = true;
						out.add(new PreflightFinding(PreflightFinding.Severity.INFO, configName, ctx.mixinDotted(),
								"Field " + field.name + " is the mixin's own, and "
										+ targets.get(0).name.replace('/', '.') + " already declares it final"
										+ " (added by " + loader + " or this Minecraft version): Mixin merges"
										+ " the two, and the mixin's writes of the final field outside a"
										+ " constructor would fail; it is declared @Shadow @Final @Mutable, so"
										+ " Mixin makes the field writable, as the mixin's own is on Fabric"
										+ " (CORPUS-101)", ""));
					}
				}
				// Nested class bytes go into the same result map, so they are written even if this
				// mixin itself ends up unchanged.
				if (!uniqueRenames.isEmpty()) {
					// The mixin's nested classes refer to the renamed fields too.
					repaired.putAll(nestedFieldRenames(node, config, uniqueRenames));
				}

				// Drops the redundant @Intrinsic methods and appends queued bridges; order matters
				// only in that removal can't touch a bridge added after it.
				node.methods.removeAll(kept);
				node.methods.addAll(bridges);

				// When interfaceInjectors is off, each injector of an interface mixin is reported.
				// The report is made whether or not Fabricated can apply it.
				if ((node.access & Opcodes.ACC_INTERFACE) != 0 && !interfaceInjectors) {
					for (Iterator remaining = List.copyOf(node.methods).iterator(); remaining.hasNext();) {
						MethodNode method = (MethodNode) remaining.next();
						AnnotationNode injector = Annotations.all(method).stream()
								.filter(annotation -> PreflightAsm.isInjector(annotation.desc))
								.findFirst().orElse(null);

						if (injector == null) continue;

						String handler = "@" + PreflightAsm.simpleName(injector.desc) + " handler "
								+ method.name + method.desc + " is an injector in an interface mixin,"
								+ " which " + loader + "'s Mixin doesn't apply (Mixin does from 0.8.6)";
						// mark returns null when it can apply the injector itself, which counts as
						// a change, or a reason when it refuses. A refused injector still gets an
						// INFO finding, with the reason.
						String refused = InterfaceInjects.mark(node, method, injector, targets, ctx::resolve,
								config.defaultRequire());

						if (refused == null) changed = true;

						out.add(new PreflightFinding(PreflightFinding.Severity.INFO, configName, ctx.mixinDotted(),
								refused == null
										? (handler + "; Fabricated applies it as the mixin applies, as Mixin would"
										+ " (INTERFACE-1)")
								: (handler + "; Fabricated applies @Inject, @Redirect, @ModifyConstant and"
										+ " @WrapOperation injectors itself, but not this one: " + refused
										+ " (INTERFACE-1)")
						, ""));
					}
				}

				// One write per mixin covers all the repairs above. ClassWriter(0) relies on each
				// repair having kept maxStack and frames valid itself.
				if (changed) {
					repaired.put(internal + ".class", write(node));
				}
			} else if (changed) {
				repaired.put(internal + ".class", write(node));
			}
		}

		return repaired;
	}

	/**
	 * Whether an {@code @Intrinsic} method of a class mixin only calls its superclass's method
	 * of the same name and descriptor, while every target declares that method itself.
	 */
	static boolean superOnlyIntrinsic(ClassNode mixin, MethodNode method, List<ClassNode> targets) {
		// Interface mixins, classes without a superclass, constructors and static initialisers are
		// excluded. So are static, native, abstract and synthetic methods, and any method with a
		// try/catch, since none can be a bare super call.
		if ((mixin.access & Opcodes.ACC_INTERFACE) != 0 || mixin.superName == null
				|| method.name.startsWith("<")
				|| (method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC)) != 0
				|| !method.tryCatchBlocks.isEmpty()) return false;

		AnnotationNode intrinsic = Annotations.find(method, "Lorg/spongepowered/asm/mixin/Intrinsic;");
		// An @Intrinsic with displace = true is left to Mixin.
		if (intrinsic == null || Boolean.TRUE.equals(Annotations.value(intrinsic, "displace"))) return false;

		// Any other Mixin or MixinExtras annotation on the method leaves it alone.
		for (AnnotationNode ann : Annotations.all(method)) {
			if (!ann.desc.equals("Lorg/spongepowered/asm/mixin/Intrinsic;")
					&& (ann.desc.startsWith("Lorg/spongepowered/") || ann.desc.startsWith("Lcom/llamalad7/"))) {
				return false;
			}
		}

		// Every target must declare a concrete instance method of that name and descriptor. One
		// target lacking it, or declaring it abstract or static, rules the repair out.
		for (ClassNode target : targets) {
			MethodNode own = PreflightAsm.declared(target, method.name, method.desc);
			if (own == null || (own.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC)) != 0) return false;
		}

		// ASM's labels, line numbers and frames report opcode -1, so only real instructions are
		// kept for the shape check.
		List<AbstractInsnNode> code = new ArrayList<>();
		for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
			if (insn.getOpcode() >= 0) code.add(insn);
		}

		// this, each argument, the super call and the return.
		Type[] arguments = Type.getArgumentTypes(method.desc);
		// For descriptor (IJ)V there are 2 arguments, so the method must have exactly 5
		// instructions: ALOAD 0, ILOAD 1, LLOAD 2, INVOKESPECIAL and RETURN.
		if (code.size() != arguments.length + 3) return false;

		if (!(code.get(0) instanceof VarInsnNode self) || self.getOpcode() != Opcodes.ALOAD || self.var != 0) return false;
		// Slot 0 is this. Each argument advances the slot by its size, 2 for long and double,
		// which is why the J above is loaded from slot 2 and the next argument would come from
		// slot 4.
		int slot = 1;
		for (int i = 0; i < arguments.length; i++) {
			// getOpcode(ILOAD) turns ILOAD into the load for the argument's type, such as LLOAD
			// for long or ALOAD for objects and arrays, so each argument must be loaded with its
			// own kind of load.
			if (!(code.get(1 + i) instanceof VarInsnNode load) || load.getOpcode() != arguments[i].getOpcode(Opcodes.ILOAD)
					|| load.var != slot) return false;
			slot += arguments[i].getSize();
		}

		// The call must be INVOKESPECIAL on the mixin's declared superclass, with the same name
		// and descriptor, which is the bytecode of super.name(args).
		if (!(code.get(arguments.length + 1) instanceof MethodInsnNode call)
				|| call.getOpcode() != Opcodes.INVOKESPECIAL || !call.owner.equals(mixin.superName)
				|| !call.name.equals(method.name) || !call.desc.equals(method.desc)) return false;

		// The last instruction must be the return for the method's type; a void method maps to
		// RETURN, an int method to IRETURN.
		return code.get(arguments.length + 2).getOpcode() == Type.getReturnType(method.desc).getOpcode(Opcodes.IRETURN);
	}

	/** One injector handler against its targets: where it is, and what an injector may do. */
	record RepairSite(ClassNode mixin, MethodNode handler, AnnotationNode injector, List<ClassNode> targets,
	                         MixinPreflight.Context ctx, List<MethodNode> bridges, List<?> declared) {
		/**
		 * The convenience constructor copies the injector's "method" selectors as they are now,
		 * before any repair rewrites them, into declared. It uses an empty list when there are
		 * none.
		 */
		RepairSite(ClassNode mixin, MethodNode handler, AnnotationNode injector,
		                  List<ClassNode> targets, MixinPreflight.Context ctx, List<MethodNode> bridges) {
			this(mixin, handler, injector, targets, ctx, bridges,
					Annotations.value(injector, "method") instanceof List<?> selectors ? new ArrayList<>(selectors)
					                                                                   : List.of());
		}

		/**
		 * Used only by steps scoped to one target, where the first target is the only one.
		 */
		ClassNode target() { return targets.get(0); }

		String named() { return "@" + PreflightAsm.simpleName(injector.desc) + " " + handler.name; }

		/**
		 * A repair may move the injector annotation off the handler, for example onto a bridge.
		 * AnnotationNode keeps Object's equality, so contains checks for this very annotation
		 * instance.
		 */
		boolean moved() { return !Annotations.all(handler).contains(injector); }
	}
	/** One injection repair: what it repaired, one item per finding. */
	@FunctionalInterface
	interface InjectorRepair { List<String> repair(RepairSite site); }
	/** Which handlers a repair runs for: grouped or not, over one target or several. */
	private enum RepairScope {
		/**
		 * covers requires no alternatives for UNGROUPED and ONE_TARGET_UNGROUPED, and exactly one
		 * target for ONE_TARGET and ONE_TARGET_UNGROUPED; ANY covers every site. For example,
		 * ONE_TARGET with two targets passes the first test but fails the second, since size() is
		 * 2.
		 */
		ANY, UNGROUPED, ONE_TARGET, ONE_TARGET_UNGROUPED;

		boolean covers(RepairSite site) {
			boolean ungrouped = this == ANY || this == ONE_TARGET || !PreflightAsm.hasAlternatives(site.mixin(), site.handler());
			return ungrouped && (this == ANY || this == UNGROUPED || site.targets().size() == 1);
		}
	}
	/** One repair step, with the severity and message of its findings. */
	private record RepairStep(RepairScope scope, PreflightFinding.Severity severity, InjectorRepair repair,
			BiFunction<RepairSite, String, String> message) {
		/**
		 * Shorthand for the steps whose findings are warnings.
		 */
		static RepairStep warn(RepairScope scope, InjectorRepair repair,
				BiFunction<RepairSite, String, String> message) {
			return new RepairStep(scope, PreflightFinding.Severity.WARN, repair, message);
		}
		/** Stops the repairs of a handler whose injector has moved off it. */
		static RepairStep stopIfMoved() { return new RepairStep(RepairScope.ANY, PreflightFinding.Severity.INFO, null, null); }
	}
	/**
	 * The steps run in this order for each injector, and later steps see what earlier ones rewrote
	 * in the annotation and handler. The stopIfMoved checkpoints sit after the steps that can move
	 * the injector onto another method. The list is per instance because most steps call this
	 * object's helpers.
	 */
	private final List<RepairStep> injectorRepairs = List.of(
			new RepairStep(RepairScope.ONE_TARGET, PreflightFinding.Severity.INFO, s -> earlyHandlerGuard(s.mixin(),
					s.handler(), s.injector(), s.target(), s.ctx()),
					(s, where) -> s.named() + " hooks into " + where + "; if it throws before the entrypoints"
					+ " have run, it is skipped for that call instead of stopping the game"),
			new RepairStep(RepairScope.ONE_TARGET, PreflightFinding.Severity.INFO, s -> earlyFreezeGuard(s.mixin(),
					s.handler(), s.injector(), s.target(), s.ctx()),
					(s, none) -> "@Inject " + s.handler().name + " runs as a registry freezes, which "
					+ s.ctx().loader() + " also does before Fabric mods' main entrypoints (at bootstrap, among"
					+ " others); it returns at once in those freezes, which Fabric doesn't have (Fabric API"
					+ " freezes the registries after the entrypoints)"),
			RepairStep.warn(RepairScope.UNGROUPED, s -> lambdas.vanillaLambdaRepairs(s.injector(), s.targets(), s.ctx()),
					(s, lambda) -> s.named() + " targets " + lambda + ", which this game build numbers differently"),
			RepairStep.warn(RepairScope.ANY, s -> LambdaRepairs.lambdaRepairs(s.handler(), s.injector(), s.targets(), s.ctx()),
					(s, lambda) -> s.named() + " targets " + lambda + ", which this game build numbers differently"),
			RepairStep.warn(RepairScope.ANY, s -> locals.argumentNameRepairs(s.handler(), s.injector(), s.targets(), s.ctx()),
					(s, named) -> "@ModifyVariable " + s.handler().name + " takes " + named),
			RepairStep.warn(RepairScope.ANY, s -> locals.localArgumentNameRepairs(s.handler(), s.injector(), s.targets(), s.ctx()),
					(s, named) -> s.named() + " captures " + named),
			RepairStep.warn(RepairScope.ANY, s -> constructors.constructorPointRepairs(s.handler(), s.injector(), s.targets(), s.ctx()),
					(s, marked) -> "@Inject " + s.handler().name + " injects into " + marked),
			new RepairStep(RepairScope.ANY, PreflightFinding.Severity.INFO, s -> LocalRepairs.softenLocalCapture(s.injector(),
					PreflightAsm.grouped(s.handler()) ? 0 : s.ctx().config().defaultRequire())
					? List.of("") : List.of(),
					(s, none) -> "@Inject " + s.handler().name + " captures local variables; if "
					+ s.ctx().loader() + "'s code has other locals there, it is skipped instead of crashing"),
			RepairStep.warn(RepairScope.ONE_TARGET,
					s -> CallRepairs.loaderHookRepairs(s.injector(), s.target(), s.ctx()),
					(s, moved) -> s.named() + " expects a call to " + moved),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED,
					s -> overloads.overloadByParameters(s.handler(), s.injector(), s.target(), s.ctx(), false),
					(s, pinned) -> s.named() + " targets " + pinned + ", which this game"
					+ " build declares after another overload; it is pinned to that one"),
			new RepairStep(RepairScope.ONE_TARGET_UNGROUPED,
					PreflightFinding.Severity.INFO, s -> overloads.overloadByParameters(s.handler(), s.injector(), s.target(), s.ctx(), true),
					(s, pinned) -> s.named() + " targets " + pinned + ", one of several methods of"
					+ " that name in this game build; it is pinned to that one, as a mixin replacing it"
					+ " (@Overwrite, which Mixin adds after the others) would leave the injector on another"),
			new RepairStep(RepairScope.ONE_TARGET_UNGROUPED, PreflightFinding.Severity.INFO,
					s -> calls.putBackOrdinalRepairs(s.injector(),
					s.target(), s.ctx()), (s, call) -> s.named() + " picks the call " + call
					+ " by ordinal 0, vanilla's one call there, which Fabricated puts back in each of "
					+ s.ctx().loader() + "'s places making it through the block's extension (SEAM-3); the"
					+ " ordinal is dropped, so it picks the call in each"),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> calls.vanillaPointRepairs(s.mixin(), s.handler(),
					s.injector(), s.target(), s.ctx(), s.bridges()),
					(s, moved) -> s.named() + " expects " + moved),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> calls.movedCallRepairs(s.mixin(), s.handler(),
					s.injector(), s.target(), s.ctx()), (s, moved) -> s.named() + " expects " + moved),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> replacedMethods.callRepairs(s.mixin(), s.handler(),
					s.injector(), s.target(), s.ctx()), (s, moved) -> s.named() + " expects " + moved),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> skipped.endRepairs(s.handler(), s.injector(),
					s.target(), s.ctx()),
					(s, end) -> s.named() + " injects at " + end),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> skipped.callRepairs(s.mixin(), s.handler(),
					s.injector(), s.target(), s.ctx()),
					(s, moved) -> s.named() + " expects " + moved),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> SkippedCode.seamRepairs(s.handler(),
					s.injector(), s.target(), s.ctx()),
					(s, seam) -> s.named() + " injects at " + seam),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> SkippedCode.readSeamRepairs(s.mixin(),
					s.injector(), s.target(), s.ctx()),
					(s, seam) -> s.named() + " injects at " + seam), RepairStep.stopIfMoved(),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> locals.vanillaLocalRepairs(s.handler(),
					s.injector(), s.target(), s.ctx()),
					(s, local) -> s.named() + " captures " + local),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> locals.keptLocalRepairs(s.handler(),
					s.injector(), s.target(), s.ctx()),
					(s, local) -> s.named() + " captures " + local),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> locals.keptVariableRepairs(s.mixin(), s.handler(),
					s.injector(), s.target(), s.ctx()),
					(s, local) -> s.named() + " modifies " + local),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> locals.vanillaVariableOrdinalRepairs(
					s.handler(), s.injector(), s.target(), s.ctx()), (s, local) -> s.named() + " modifies " + local),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> LocalRepairs.namedLocalRepairs(s.handler(),
					s.injector(), s.target(), s.ctx()), (s, local) -> s.named() + " captures " + local),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> locals.indexedLocalRepairs(s.handler(),
					s.injector(), s.target(), s.ctx()), (s, local) -> s.named() + " captures " + local),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> overloads.overloadRepairs(s.mixin(), s.handler(),
					s.injector(), s.target(), s.ctx(), s.bridges()),
					(s, moved) -> s.named() + " targets " + moved),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> overloads.inheritedOverloadRepairs(s.mixin(),
					s.handler(), s.injector(), s.target(), s.ctx(), s.bridges()),
					(s, moved) -> s.named() + " targets " + moved),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> replacedMethods.methodRepairs(s.mixin(), s.handler(),
					s.injector(), s.target(), s.ctx(), s.bridges()),
					(s, moved) -> s.named() + " targets " + moved),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> constructors.handoffRepairs(s.mixin(),
					s.handler(), s.injector(), s.target(), s.ctx(), s.bridges()),
					(s, moved) -> s.named() + " targets " + moved),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> KeyedLoops.repairs(s.mixin(), s.handler(),
					s.injector(), s.target(), s.ctx(), s.bridges()), (s, moved) -> s.named() + " reads " + moved),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> overloads.variableByOrdinalRepairs(s.handler(),
					s.injector(), s.target(), s.ctx()), (s, moved) -> s.named() + " targets " + moved),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> overloads.capturedLocalsRepairs(s.mixin(), s.handler(),
					s.injector(), s.target(), s.ctx(), s.bridges()),
					(s, moved) -> s.named() + " captures locals in " + moved),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> overloads.abandonedMethodWrappers(s.mixin(),
					s.handler(), s.injector(), s.target(), s.ctx(), s.bridges()),
					(s, wrapped) -> s.named() + " targets " + wrapped), RepairStep.stopIfMoved(),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> overloads.constantSplitRepairs(s.mixin(), s.handler(),
					s.injector(), s.target(), s.ctx()), (s, moved) -> "@ModifyConstant " + s.handler().name + " targets " + moved),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED,
					s -> calls.subtypeCallRepairs(s.injector(), s.target(), s.ctx()),
					(s, moved) -> s.named() + " expects a call to " + moved),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED,
					s -> lambdas.lambdaCallRepairs(s.injector(), s.handler(), s.target(), s.ctx()),
					(s, lambda) -> s.named() + " expects a call " + lambda),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED,
					s -> calls.hookArgumentRepairs(s.mixin(), s.handler(), s.injector(), s.target(), s.ctx()),
					(s, moved) -> s.named() + " expects " + moved),
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> calls.insertedArgumentRepairs(s.mixin(), s.handler(),
					s.injector(), s.target(), s.ctx(), s.bridges()),
					(s, moved) -> s.named() + " expects a call to " + moved), RepairStep.stopIfMoved(),
			// Added parameters are repaired only where no captured value was.
			RepairStep.warn(RepairScope.ONE_TARGET_UNGROUPED, s -> {
				// The captured-value repair uses the selectors as first declared, kept in
				// declared. The added-parameter repair runs only when it found nothing, so one
				// handler never gets both.
				List<String> captured = lambdas.capturedValueRepairs(s.mixin(), s.handler(),
						s.injector(), s.target(), s.ctx(), s.bridges(), s.declared());
				return captured.isEmpty()
						? LambdaRepairs.addedParameterRepairs(s.mixin(), s.handler(),
						s.injector(), s.target(), s.ctx(), s.bridges()) : captured;
			}, (s, lambda) -> s.named() + " targets " + lambda), RepairStep.stopIfMoved(),
			RepairStep.warn(RepairScope.UNGROUPED, s -> lambdas.staticHandlerRepairs(s.mixin(), s.handler(),
					s.injector(), s.targets(), s.ctx(), s.bridges()), (s, methods) -> s.named() + " targets " + methods));

	static final String MAPPED_REGISTRY = "net/minecraft/core/MappedRegistry";
	static final String FREEZE = "freeze";
	static final String FREEZE_DESC = "()Lnet/minecraft/core/Registry;";
	/**
	 * Matches names made of m_, digits and a trailing underscore, which isFreeze accepts as the
	 * freeze method besides the plain name.
	 */
	private static final Pattern SRG_METHOD = Pattern.compile("m_\\d+_");
	static final String EARLY_FREEZE = "io/github/jalberio/fabricated/loader/EarlyFreeze";

	/**
	 * Makes an {@code @Inject} into a registry's freeze return at once while the main
	 * entrypoints have not run yet.
	 */
	static List<String> earlyFreezeGuard(ClassNode mixin, MethodNode handler, AnnotationNode injector,
	                                            ClassNode target, MixinPreflight.Context ctx) {
		// Only an @Inject into the mapped registry class is guarded; every other injector is
		// returned untouched with no items.
		if (!"Lorg/spongepowered/asm/mixin/injection/Inject;".equals(injector.desc)
				|| !MAPPED_REGISTRY.equals(target.name)) return List.of();

		// The guard inserts a stack map frame, so only class files of major version 50 or later
		// are changed, the low 16 bits of version holding the major. The handler must be void,
		// since the guard leaves it with RETURN. It must have code, and must select at least one
		// freeze method.
		if ((mixin.version & 0xffff) < Opcodes.V1_6 || handler.instructions.size() == 0
				|| Type.getReturnType(handler.desc) != Type.VOID_TYPE
				|| PreflightAsm.selectedMethods(injector, target, ctx).stream().noneMatch(MixinRepairs::isFreeze)) return List.of();

		// Skips labels and line numbers to find whether the code opens with a frame; it stops at
		// the first frame or real instruction.
		AbstractInsnNode first = handler.instructions.getFirst();
		while (first != null && first.getOpcode() < 0 && !(first instanceof FrameNode)) first = first.getNext();

		// The inserted code calls beforeMainEntrypoints. A false result jumps with IFEQ to run and
		// enters the original body, while true returns at once.
		LabelNode run = new LabelNode();
		InsnList check = new InsnList();
		check.add(new MethodInsnNode(Opcodes.INVOKESTATIC, EARLY_FREEZE, "beforeMainEntrypoints", "()Z", false));
		check.add(new JumpInsnNode(Opcodes.IFEQ, run));
		check.add(new InsnNode(Opcodes.RETURN));
		check.add(run);
		// The jump target needs a frame. F_SAME fits because at method entry the locals are just
		// the parameters and the stack is empty. If the body already opens with a frame, that
		// frame follows run and serves instead, as two frames at one offset aren't allowed.
		if (!(first instanceof FrameNode)) check.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
		handler.instructions.insert(check);
		// The boolean result of the call is the only value the guard pushes, so one stack slot
		// suffices.
		handler.maxStack = Math.max(handler.maxStack, 1);
		return List.of("");
	}

	private static boolean isFreeze(MethodNode method) {
		return FREEZE_DESC.equals(method.desc)
				&& (FREEZE.equals(method.name) || SRG_METHOD.matcher(method.name).matches());
	}

	// The native calls that create the client's window, by owner.
	private static final Map<String, String> WINDOW_CREATION = Map.of(
			"org/lwjgl/glfw/GLFW", "glfwCreateWindow",
			"org/lwjgl/sdl/SDLVideo", "SDL_CreateWindow");
	static final String EARLY_HANDLERS = "io/github/jalberio/fabricated/loader/EarlyHandlers";
	private static final String MODIFY_ARG = "Lorg/spongepowered/asm/mixin/injection/ModifyArg;";
	private static final String MODIFY_ARGS = "Lorg/spongepowered/asm/mixin/injection/ModifyArgs;";
	private static final String RUNTIME_EXCEPTION = "java/lang/RuntimeException";
	// private static final synthetic, the flags of an enum's values array.
	private static final int VALUES_FLAGS = 4122;

	/**
	 * Wraps a handler hooking into code the loader may run before the entrypoints in a catch
	 * of {@link RuntimeException}, which is reported and answered by a neutral result.
	 */
	static List<String> earlyHandlerGuard(ClassNode mixin, MethodNode handler,
			AnnotationNode injector, ClassNode target, MixinPreflight.Context ctx) {
		// earlyCode gives the description of the early code the handler hooks, or null when it
		// hooks none; that description becomes the one item returned.
		String where = earlyCode(injector, target, ctx);
		if (where == null || (mixin.access & Opcodes.ACC_INTERFACE) != 0 || handler.instructions.size() == 0
				|| (mixin.version & 0xffff) < Opcodes.V1_6) return List.of();

		boolean isStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
		Type[] params = Type.getArgumentTypes(handler.desc);
		Type returns = Type.getReturnType(handler.desc);

		// The fallback is what the handler answers after a caught exception. Void @Inject and
		// @ModifyArgs handlers just return. A WrapWithCondition handler returns true (ICONST_1).
		// Value modifiers and @ModifyArg return their first parameter unchanged.
		InsnList fallback = new InsnList();
		if ("Lorg/spongepowered/asm/mixin/injection/Inject;".equals(injector.desc) || MODIFY_ARGS.equals(injector.desc)) {
			if (returns != Type.VOID_TYPE) return List.of();
			fallback.add(new InsnNode(Opcodes.RETURN));
		} else if (MixinNames.WRAP_WITH_CONDITION.contains(injector.desc)) {
			if (returns != Type.BOOLEAN_TYPE) return List.of();
			fallback.add(new InsnNode(Opcodes.ICONST_1));
			fallback.add(new InsnNode(Opcodes.IRETURN));
		} else if (MixinNames.VALUE_MODIFIERS.contains(injector.desc) || MODIFY_ARG.equals(injector.desc)) {
			// The first parameter must have the return type. A static int m(int x) falls back with
			// ILOAD 0 and IRETURN, while an instance one loads slot 1, past this.
			if (params.length == 0 || !params[0].equals(returns)) return List.of();
			fallback.add(new VarInsnNode(returns.getOpcode(Opcodes.ILOAD), isStatic ? 0 : 1));
			fallback.add(new InsnNode(returns.getOpcode(Opcodes.IRETURN)));
		} else {
			return List.of();
		}

		// Already guarded.
		for (Iterator iterator = handler.instructions.iterator(); iterator.hasNext();) {
			AbstractInsnNode insn = (AbstractInsnNode) iterator.next();
			if (insn instanceof MethodInsnNode call && call.owner.equals(EARLY_HANDLERS)) return List.of();
		}

		// The frame of the catch holds the handler's receiver and parameters.
		List<Object> locals = new ArrayList<>();
		if (!isStatic) locals.add(mixin.name);
		for (Type param : params) {
			locals.add(switch (param.getSort()) {
				// Frames use INTEGER for every int-like type; long and double take one entry each
				// in ASM's frame lists, though two slots in the method.
				case Type.BOOLEAN, Type.CHAR, Type.BYTE, Type.SHORT, Type.INT -> Opcodes.INTEGER;
				case Type.FLOAT -> Opcodes.FLOAT;
				case Type.LONG -> Opcodes.LONG;
				case Type.DOUBLE -> Opcodes.DOUBLE;
				case Type.ARRAY -> param.getDescriptor();
				default -> param.getInternalName();
			});
		}

		// start goes before the first instruction and end after the last, so the try range covers
		// the whole original body. caught, placed after end, is where a RuntimeException lands.
		LabelNode start = new LabelNode(), end = new LabelNode(), caught = new LabelNode();
		handler.instructions.insert(start);
		handler.instructions.add(end);
		handler.instructions.add(caught);
		// At the catch, the stack holds only the exception, which failed receives with the
		// "mixin.handler" name pushed by the LDC.
		handler.instructions.add(new FrameNode(Opcodes.F_FULL, locals.size(), locals.toArray(), 1,
				new Object[] { RUNTIME_EXCEPTION }));
		handler.instructions.add(new LdcInsnNode(mixin.name.replace('/', '.') + "." + handler.name));
		handler.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, EARLY_HANDLERS, "failed",
				"(Ljava/lang/RuntimeException;Ljava/lang/String;)V", false));
		handler.instructions.add(fallback);

		// The handler is added last, so any catch the handler already had keeps its earlier place
		// and is tried first.
		if (handler.tryCatchBlocks == null) handler.tryCatchBlocks = new ArrayList<>();
		handler.tryCatchBlocks.add(new TryCatchBlockNode(start, end, caught, RUNTIME_EXCEPTION));
		// The catch path pushes two values, the exception and the name. A long or double fallback
		// pushes a value of size 2, hence at least 2.
		handler.maxStack = Math.max(handler.maxStack, Math.max(2, returns.getSize()));

		return List.of(where);
	}

	private static String earlyCode(AnnotationNode injector, ClassNode target, MixinPreflight.Context ctx) {
		// Any handler into the options class counts as early, whatever methods it selects.
		if (OPTIONS.equals(target.name)) {
			return "the game's options, which Fabric creates after Fabric mods' entrypoints and " + ctx.loader()
					+ " may create before it loads mods (NeoForge 21.1 and Forge do)";
		}
		// For the client class, only handlers whose selectors are all constructors count.
		if (MINECRAFT.equals(target.name) && intoConstructorOnly(injector)) {
			return "the client's constructor, where Fabric runs Fabric mods' entrypoints first and "
					+ ctx.loader() + " may load mods part way through (Forge does)";
		}
		List<MethodNode> methods = PreflightAsm.selectedMethods(injector, target, ctx);
		// The isEmpty test is needed because allMatch is true for no methods. Each selected method
		// must itself call a window-creation function.
		if (!methods.isEmpty() && methods.stream().allMatch(MixinRepairs::createsWindow)) {
			return "the creation of the client's window, which Fabric creates after Fabric mods'"
					+ " entrypoints and " + ctx.loader() + " may create before it loads mods (Forge does)";
		}
		return null;
	}

	private static boolean createsWindow(MethodNode method) {
		for (var iterator = method.instructions.iterator(); iterator.hasNext();) {
			AbstractInsnNode insn = iterator.next();
			// For an owner not in the map, get gives null and equals(null) is false, so only the
			// listed owner and name pairs match.
			if (insn instanceof MethodInsnNode call && call.name.equals(WINDOW_CREATION.get(call.owner))) {
				return true;
			}
		}
		return false;
	}

	static final String OPTIONS = "net/minecraft/client/Options";
	static final String MINECRAFT = "net/minecraft/client/Minecraft";

	private static boolean intoConstructorOnly(AnnotationNode injector) {
		// Selectors that aren't strings, or none at all, disqualify. Prefix matching accepts both
		// "<init>" and a full "<init>(I)V".
		if (!(Annotations.value(injector, "method") instanceof List<?> selectors) || selectors.isEmpty()) return false;
		for (Object selector : selectors) {
			if (!(selector instanceof String name) || !name.startsWith("<init>")) return false;
		}
		return true;
	}

	private boolean repairInjector(RepairSite site, List<PreflightFinding> out) {
		boolean changed = false;
		// One pass over the table. A null repair marks a checkpoint, and a step whose scope
		// doesn't cover the site is skipped.
		for (RepairStep step : injectorRepairs) {
			if (step.repair() == null) {
				if (site.moved()) break;
				continue;
			}

			if (!step.scope().covers(site)) continue;

			// Each returned item becomes one finding, its text built by the step's message from
			// the site and the item.
			for (String item : step.repair().repair(site)) {
				changed = true;
				out.add(new PreflightFinding(step.severity(), site.ctx().configName(), site.ctx().mixinDotted(),
						step.message().apply(site, item), ""));
			}
		}

		// The constructor repairs run again over what the other repairs changed.
		if (changed) {
			for (String marked : constructors.constructorPointRepairs(site.handler(), site.injector(),
					site.targets(), site.ctx())) {
				out.add(new PreflightFinding(PreflightFinding.Severity.WARN, site.ctx().configName(),
						site.ctx().mixinDotted(), site.named() + " injects into " + marked, ""));
			}
		}

		return changed;
	}

	/**
	 * Removes the debug-table entries naming local variables of a class not found on this
	 * side; returns those classes.
	 */
	private Set<String> withoutUnfoundLocals(ClassNode node) {
		Set<String> unfound = new TreeSet<>();
		// With readsLocalTypes off, nothing is removed and the empty set means no finding.
		if (!readsLocalTypes) return unfound;
		for (MethodNode method : node.methods) {
			if (method.localVariables == null) continue;
			method.localVariables.removeIf(local -> {
				if (local == null || local.desc == null) return false;

				Type type = Type.getType(local.desc);
				// Arrays are judged by their element type, so both [[Lfoo/Bar; and Lfoo/Bar; test
				// foo/Bar.
				if (type.getSort() == Type.ARRAY) type = type.getElementType();

				// Primitive locals, locals of the mixin's own class and locals of found classes
				// stay. Only an object type that classes doesn't find is removed and collected.
				if (type.getSort() == Type.OBJECT && !type.getInternalName().equals(node.name)
						&& !classes.found(type.getInternalName())) {
					unfound.add(type.getInternalName());
					return true;
				}
				return false;
			});
		}
		return unfound;
	}

	private static byte[] write(ClassNode node) {
		// Flag 0 makes ASM compute neither maximums nor frames, so the maxStack and FrameNode
		// values the repairs set are written as they are.
		ClassWriter writer = new ClassWriter(0);
		node.accept(writer);
		return writer.toByteArray();
	}

	/** Unwraps a one-element {@code at} array of single-point injectors into that point. */
	static boolean singleInjectionPoints(ClassNode mixin) {
		boolean changed = false;
		for (MethodNode method : mixin.methods) {
			for (AnnotationNode ann : Annotations.all(method)) {
				// ASM stores annotation values as a flat list of name and value pairs, hence the
				// step of 2 and the i + 1 bound.
				if (!MixinNames.SINGLE_POINT_INJECTORS.contains(ann.desc) || ann.values == null) continue;
				for (int i = 0; i + 1 < ann.values.size(); i += 2) {
					// An at of one @At, such as [@At("HEAD")], becomes that @At itself; arrays of
					// two or more are left as they are.
					if ("at".equals(ann.values.get(i)) && ann.values.get(i + 1) instanceof List<?> points
							&& points.size() == 1) {
						ann.values.set(i + 1, points.get(0));
						changed = true;
					}
				}
			}
		}
		return changed;
	}

	/**
	 * Points an {@code @Accessor} of a captured variable field ({@code val$...}) at the one
	 * field of its type the targets hold under another name; returns the old name.
	 */
	private static String capturedFieldRepair(MethodNode method, AnnotationNode accessor, List<ClassNode> targets,
			MixinPreflight.Context ctx) {
		// Only an explicit, non-empty value is considered; an accessor whose field name comes from
		// its method name is left alone.
		String explicit = Annotations.value(accessor, "value") instanceof String s && !s.isEmpty() ? s : null;
		if (explicit == null) return null;

		MemberRef ref = MemberRef.parse(ctx.resolve(explicit));
		String name = ref.nameOr(explicit);
		// The descriptor comes from the resolved reference if it has one, else from the accessor's
		// own signature. Without either, nothing can be matched.
		String desc = ref.fieldDescOr(MixinPreflight.accessorFieldDesc(method));
		if (!name.startsWith("val$") || desc == null) return null;

		String renamed = null;
		// In each target there must be exactly one instance field of the descriptor that is
		// val$-named or synthetic, and the target must not have the wanted name itself. Every
		// target must give the same name. For example, a wanted val$player with only val$p of that
		// type is re-pointed to val$p.
		for (ClassNode target : targets) {
			String only = null;
			for (FieldNode f : target.fields) {
				if (f.name.equals(name)) return null;
				if ((f.access & Opcodes.ACC_STATIC) == 0 && f.desc.equals(desc)
						&& (f.name.startsWith("val$") || (f.access & Opcodes.ACC_SYNTHETIC) != 0)) {
					if (only != null) return null;
					only = f.name;
				}
			}
			if (only == null || (renamed != null && !renamed.equals(only))) return null;
			renamed = only;
		}
		if (renamed == null) return null;

		// Rewrites every "value" pair of the accessor to the new name; the method itself is
		// unchanged.
		for (int i = 0; i + 1 < accessor.values.size(); i += 2) {
			if ("value".equals(accessor.values.get(i))) {
				accessor.values.set(i + 1, renamed);
			}
		}
		return name;
	}

	/**
	 * Turns an {@code @Accessor} of a field the targets lack at its type into an
	 * {@code @Invoker} of the bridge method every target declares for it; returns the bridge's name.
	 */
	private static String retypedFieldBridge(MethodNode method, AnnotationNode accessor, List<ClassNode> targets,
			MixinPreflight.Context ctx) {
		String explicit = Annotations.value(accessor, "value") instanceof String s && !s.isEmpty() ? s : null;
		// The field name is the explicit value or is inferred from the method name, and the
		// descriptor is the accessor's own field type, unless the resolved reference gives one.
		String name = explicit != null ? explicit : MixinPreflight.inferAccessorName(method.name);
		String own = MixinPreflight.accessorFieldDesc(method);
		if (name == null || own == null) return null;

		MemberRef ref = MemberRef.parse(ctx.resolve(name));
		String fieldName = ref.nameOr(name);
		String desc = ref.fieldDescOr(own);
		// A void accessor is a setter. For field foo that means bridge fabricated$set$foo,
		// otherwise fabricated$get$foo.
		boolean setter = Type.getReturnType(method.desc).getSort() == Type.VOID;
		String bridge = (setter ? "fabricated$set$" : "fabricated$get$") + fieldName;
		// A target that still holds the field at this type needs no bridge. Otherwise every target
		// must declare the bridge as a public instance method with exactly the accessor's
		// descriptor, or nothing changes.
		for (ClassNode target : targets) {
			for (FieldNode f : target.fields) {
				if (f.name.equals(fieldName) && f.desc.equals(desc)) return null;
			}
			if (!declaresPublicInstance(target, bridge, method.desc)) return null;
		}

		AnnotationNode invoker = new AnnotationNode("Lorg/spongepowered/asm/mixin/gen/Invoker;");
		// The new @Invoker names the bridge, with remap false.
		invoker.values = new ArrayList<>(List.of("value", bridge, "remap", Boolean.FALSE));
		// The @Invoker replaces the accessor in whichever list held it, visible or invisible, so
		// the annotation keeps its retention.
		if (method.visibleAnnotations != null && method.visibleAnnotations.remove(accessor)) {
			method.visibleAnnotations.add(invoker);
		} else {
			method.invisibleAnnotations.remove(accessor);
			method.invisibleAnnotations.add(invoker);
		}
		return bridge;
	}

	/**
	 * Renames a {@code @Shadow} of a captured variable field ({@code val$...}) to the one field
	 * of its type the targets hold under another name; returns the old name.
	 */
	private static String capturedShadowRepair(ClassNode mixin, FieldNode field, List<ClassNode> targets,
			MixinPreflight.Context ctx) {
		// Only instance @Shadow fields qualify.
		if (Annotations.find(field, "Lorg/spongepowered/asm/mixin/Shadow;") == null
				|| (field.access & Opcodes.ACC_STATIC) != 0) return null;

		String name = MemberRef.parse(ctx.resolve(field.name)).nameOr(field.name);
		// A name that the context resolves to something else is left to that mapping; only an
		// unmapped val$ name is repaired.
		if (!name.equals(field.name) || !name.startsWith("val$")) return null;

		String renamed = null;
		for (ClassNode target : targets) {
			String only = null;
			for (FieldNode f : target.fields) {
				if (f.name.equals(name)) return null;
				if ((f.access & Opcodes.ACC_STATIC) == 0 && f.desc.equals(field.desc)
						&& (f.name.startsWith("val$") || (f.access & Opcodes.ACC_SYNTHETIC) != 0)) {
					if (only != null) return null;
					only = f.name;
				}
			}
			if (only == null || (renamed != null && !renamed.equals(only))) return null;
			renamed = only;
		}
		if (renamed == null) return null;

		// The mixin's own field instructions are renamed before the field itself, and both use the
		// old name for matching.
		renameFieldUses(mixin, mixin.name, name, field.desc, renamed);
		field.name = renamed;
		return name;
	}

	/**
	 * Rewrites every field instruction on owner with the name and descriptor. It returns whether
	 * any matched, which nestedFieldRenames uses to decide whether to write a nested class.
	 */
	private static boolean renameFieldUses(ClassNode node, String owner, String name, String desc, String renamed) {
		boolean used = false;
		for (MethodNode method : node.methods) {
			for (Iterator iterator = method.instructions.iterator(); iterator.hasNext();) {
				AbstractInsnNode insn = (AbstractInsnNode) iterator.next();
				if (insn instanceof FieldInsnNode use
						&& use.owner.equals(owner) && use.name.equals(name) && use.desc.equals(desc)) {
					use.name = renamed;
					used = true;
				}
			}
		}
		return used;
	}

	/**
	 * Turns a {@code @Shadow} of a field another installed mixin adds to every target into a
	 * plain field declared as that mixin declares it; returns what added it.
	 */
	InstalledClasses.AddedMember sharedFieldRepair(FieldNode field, List<ClassNode> targets, MixinPreflight.Context ctx) {
		// When seesMixinFields is set, nothing is repaired here.
		if (seesMixinFields) return null;

		AnnotationNode shadow = Annotations.find(field, "Lorg/spongepowered/asm/mixin/Shadow;");
		if (shadow == null || targets.isEmpty()) return null;
		// A shadow with aliases, or whose name or descriptor the context maps elsewhere, is left
		// alone.
		if (Annotations.value(shadow, "aliases") instanceof List<?> aliases && !aliases.isEmpty()) return null;

		MemberRef ref = MemberRef.parse(ctx.resolve(field.name));
		if (!ref.nameOr(field.name).equals(field.name) || !ref.fieldDescOr(field.desc).equals(field.desc)) return null;

		boolean mutable = Annotations.find(field, "Lorg/spongepowered/asm/mixin/Mutable;") != null;
		InstalledClasses.AddedMember first = null;
		FieldNode declared = null;
		// Each target must lack the field itself and have it added by an installed mixin whose
		// class holds it. The static flags must agree, and a @Mutable shadow can't take a final
		// declaration. All adders must share access and signature, since the field copies one
		// declaration for every target.
		for (ClassNode target : targets) {
			if (target.fields.stream().anyMatch(f -> f.name.equals(field.name) && f.desc.equals(field.desc))) {
				return null;
			}
			InstalledClasses.AddedMember added = checker.addedByInstalledMixin(target.name, field.name,
					field.desc, true);
			if (added == null) return null;

			ClassNode adder = installed.readNode(added.mixin(), ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
			FieldNode theirs = adder == null ? null
					: adder.fields.stream().filter(f -> f.name.equals(field.name) && f.desc.equals(field.desc))
							.findFirst().orElse(null);
			if (theirs == null || ((theirs.access ^ field.access) & Opcodes.ACC_STATIC) != 0) return null;
			if (mutable && (theirs.access & Opcodes.ACC_FINAL) != 0) return null;
			if (declared != null && (declared.access != theirs.access
					|| !Objects.equals(declared.signature, theirs.signature))) return null;

			// first is reported as the adder; declared ends as the last target's adder's field,
			// equal in access and signature to the others.
			if (first == null) first = added;
			declared = theirs;
		}

		// Dropping @Shadow, @Final and @Mutable makes it a plain field, which Mixin merges with
		// the other mixin's field of the same name.
		if (field.visibleAnnotations != null) {
			field.visibleAnnotations.removeIf(MixinRepairs::isMixinFieldAnnotation);
		}
		if (field.invisibleAnnotations != null) {
			field.invisibleAnnotations.removeIf(MixinRepairs::isMixinFieldAnnotation);
		}
		field.access = declared.access;
		field.signature = declared.signature;
		return first;
	}

	/**
	 * Renames a non-public {@code @Unique} field another mixin also adds to a target, so the
	 * two stay apart; returns what added the other.
	 */
	InstalledClasses.AddedMember uniqueFieldRepair(ClassNode mixin, FieldNode field, List<ClassNode> targets) {
		// When seesMixinFields is set, nothing is repaired here. Public fields are left alone as
		// well, as are fields that aren't @Unique or that are also @Shadow.
		if (seesMixinFields || (field.access & Opcodes.ACC_PUBLIC) != 0 || targets.isEmpty()) return null;
		if (Annotations.find(field.invisibleAnnotations, field.visibleAnnotations,
				"Lorg/spongepowered/asm/mixin/Unique;") == null
				|| Annotations.find(field, "Lorg/spongepowered/asm/mixin/Shadow;") != null) return null;

		InstalledClasses.AddedMember other = null;
		// Targets that declare the field themselves are passed over. The first target where
		// another mixin adds the same name and descriptor decides.
		for (ClassNode target : targets) {
			if (target.fields.stream().anyMatch(f -> f.name.equals(field.name) && f.desc.equals(field.desc))) {
				continue;
			}
			other = checker.fieldAddedByAnotherMixin(target.name, field.name, field.desc, mixin.name);
			if (other != null) break;
		}
		if (other == null) return null;

		// The new name joins the mixin's internal name, with slashes turned to underscores, and
		// the old name. Mixin com/x/FooMixin with field count gives
		// fabricated$com_x_FooMixin$count.
		String renamed = "fabricated$" + mixin.name.replace('/', '_') + "$" + field.name;
		renameFieldUses(mixin, mixin.name, field.name, field.desc, renamed);
		field.name = renamed;
		return other;
	}

	/** Renames the uses of the mixin's renamed fields ({@code name:desc} to new name) in its nested classes. */
	private Map<String, byte[]> nestedFieldRenames(ClassNode mixin, MixinConfigFile config, Map<String, String> renames) {
		Map<String, byte[]> rewritten = new TreeMap<>();
		for (String name : nestedClasses(mixin, config)) {
			// Each nested class is read whole, and written only if one of its instructions used a
			// renamed field.
			ClassNode nested = modClasses.readNode(name, 0);
			if (nested == null) continue;

			boolean used = false;
			for (Map.Entry<String, String> rename : renames.entrySet()) {
				// Keys are "name:desc", so "count:I" splits at the colon into name count and
				// descriptor I; uses are matched on the mixin as owner.
				int colon = rename.getKey().indexOf(':');
				used |= renameFieldUses(nested, mixin.name, rename.getKey().substring(0, colon),
						rename.getKey().substring(colon + 1), rename.getValue());
			}
			if (used) {
				rewritten.put(name + ".class", write(nested));
			}
		}
		return rewritten;
	}

	/**
	 * Drops {@code @Mutable} from the mixin's shadows and setters of an extensible enum's
	 * values array.
	 */
	static List<String> extensibleValuesRepair(ClassNode mixin, List<ClassNode> targets, MixinPreflight.Context ctx) {
		List<String> changed = new ArrayList<>();
		for (ClassNode target : targets) {
			// Only enums that implement the extensible-enum interface are considered.
			if ((target.access & Opcodes.ACC_ENUM) == 0
					|| !target.interfaces.contains("net/minecraftforge/common/IExtensibleEnum")) continue;

			String arrayDesc = "[L" + target.name + ";";
			// The values array is the field of type T[] that has every bit of VALUES_FLAGS set.
			FieldNode values = target.fields.stream()
					.filter(f -> f.desc.equals(arrayDesc) && (f.access & VALUES_FLAGS) == VALUES_FLAGS)
					.findFirst().orElse(null);
			if (values == null) continue;

			for (FieldNode field : mixin.fields) {
				// A static @Shadow @Mutable field of the same name and type loses both @Mutable
				// and @Final.
				if ((field.access & Opcodes.ACC_STATIC) != 0 && field.desc.equals(arrayDesc)
						&& field.name.equals(values.name)
						&& Annotations.find(field, "Lorg/spongepowered/asm/mixin/Shadow;") != null
						&& Annotations.find(field, "Lorg/spongepowered/asm/mixin/Mutable;") != null) {
					removeAnnotations(field.visibleAnnotations, field.invisibleAnnotations,
							"Lorg/spongepowered/asm/mixin/Mutable;", "Lorg/spongepowered/asm/mixin/Final;");
					changed.add("@Shadow @Mutable field " + field.name + " would make the values array of "
							+ target.name.replace('/', '.') + " writable");
				}
			}

			for (MethodNode method : mixin.methods) {
				AnnotationNode accessor = Annotations.find(method, "Lorg/spongepowered/asm/mixin/gen/Accessor;");
				// Only static @Mutable @Accessor setters taking the array and returning void are
				// considered. Their field name, explicit or inferred, is resolved before
				// comparing, and only @Mutable is dropped from them.
				if (accessor == null || (method.access & Opcodes.ACC_STATIC) == 0
						|| !method.desc.equals("(" + arrayDesc + ")V")
						|| Annotations.find(method, "Lorg/spongepowered/asm/mixin/Mutable;") == null) continue;

				String explicit = Annotations.value(accessor, "value") instanceof String v && !v.isEmpty() ? v : null;
				String name = explicit != null ? explicit : MixinPreflight.inferAccessorName(method.name);
				if (name != null && MemberRef.parse(ctx.resolve(name)).nameOr(name).equals(values.name)) {
					removeAnnotations(method.visibleAnnotations, method.invisibleAnnotations,
							"Lorg/spongepowered/asm/mixin/Mutable;");
					changed.add("@Accessor @Mutable " + method.name + method.desc
							+ " would make the values array of " + target.name.replace('/', '.') + " writable");
				}
			}
		}
		return changed;
	}

	private static void removeAnnotations(List<AnnotationNode> visible, List<AnnotationNode> invisible, String... descs) {
		// Removes every annotation with one of the descriptors from whichever lists exist; null
		// lists are skipped.
		Set<String> removed = Set.of(descs);
		if (visible != null) visible.removeIf(a -> removed.contains(a.desc));
		if (invisible != null) invisible.removeIf(a -> removed.contains(a.desc));
	}

	/**
	 * Declares a plain instance field of a class mixin {@code @Shadow @Final @Mutable} where
	 * every target declares it, one of them final, and the mixin writes it outside a constructor.
	 */
	static boolean platformFinalFieldRepair(ClassNode mixin, FieldNode field, List<ClassNode> targets) {
		// Interface mixins, static or final fields, and a missing target list rule the repair out.
		if ((mixin.access & Opcodes.ACC_INTERFACE) != 0 || (field.access & (Opcodes.ACC_STATIC | Opcodes.ACC_FINAL)) != 0
				|| targets.isEmpty()) return false;

		// Any Mixin annotation already on the field means the mixin has declared its intent, so
		// nothing changes.
		for (List<AnnotationNode> annotations : Arrays.asList(field.visibleAnnotations, field.invisibleAnnotations)) {
			if (annotations != null
					&& annotations.stream().anyMatch(a -> a.desc.startsWith("Lorg/spongepowered/asm/mixin/"))) {
				return false;
			}
		}

		boolean finalInTarget = false;
		// Every target must declare a non-static field of this name and descriptor, and at least
		// one of them must be final.
		for (ClassNode target : targets) {
			FieldNode theirs = target.fields.stream()
					.filter(f -> f.name.equals(field.name) && f.desc.equals(field.desc)).findFirst().orElse(null);
			if (theirs == null || (theirs.access & Opcodes.ACC_STATIC) != 0) return false;
			finalInTarget |= (theirs.access & Opcodes.ACC_FINAL) != 0;
		}

		// Writes in constructors are left alone; only a PUTFIELD from another method leads to the
		// annotations.
		if (!finalInTarget || !writesOutsideConstructors(mixin, field)) return false;

		if (field.visibleAnnotations == null) {
			field.visibleAnnotations = new ArrayList<>();
		}
		field.visibleAnnotations.add(new AnnotationNode("Lorg/spongepowered/asm/mixin/Shadow;"));
		field.visibleAnnotations.add(new AnnotationNode("Lorg/spongepowered/asm/mixin/Final;"));
		field.visibleAnnotations.add(new AnnotationNode("Lorg/spongepowered/asm/mixin/Mutable;"));
		return true;
	}

	private static boolean writesOutsideConstructors(ClassNode mixin, FieldNode field) {
		for (MethodNode method : mixin.methods) {
			// Constructors and methods without code are passed over.
			if (method.name.equals("<init>") || method.instructions == null) continue;
			for (Iterator iterator = method.instructions.iterator(); iterator.hasNext();) {
				AbstractInsnNode insn = (AbstractInsnNode) iterator.next();
				if (insn instanceof FieldInsnNode put && put.getOpcode() == Opcodes.PUTFIELD
						&& put.owner.equals(mixin.name) && put.name.equals(field.name) && put.desc.equals(field.desc)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Drops a {@code @Shadow} method the targets only inherit, renaming the mixin's uses of a
	 * prefixed one; returns the inherited method.
	 */
	MemberRef inheritedShadowRepair(ClassNode mixin, MethodNode method, List<ClassNode> targets,
			MixinPreflight.Context ctx) {
		// Only instance methods of class mixins qualify; constructors and static initialisers are
		// excluded.
		if ((mixin.access & Opcodes.ACC_INTERFACE) != 0 || (method.access & Opcodes.ACC_STATIC) != 0
				|| method.name.startsWith("<")) return null;

		AnnotationNode shadow = Annotations.find(method, "Lorg/spongepowered/asm/mixin/Shadow;");
		if (shadow == null || targets.isEmpty()) return null;
		if (Annotations.value(shadow, "aliases") instanceof List<?> aliases && !aliases.isEmpty()) return null;

		// The prefix defaults to shadow$, so shadow$tick stands for tick. An unprefixed name stays
		// as it is.
		String prefix = Annotations.value(shadow, "prefix") instanceof String p ? p : "shadow$";
		String name = method.name.startsWith(prefix) ? method.name.substring(prefix.length()) : method.name;
		MemberRef ref = MemberRef.parse(ctx.resolve(name));
		if (!ref.nameOr(name).equals(name) || !ref.methodDescOr(method.desc).equals(method.desc)) return null;

		String from = null;
		// A target declaring its own instance method needs no repair, while a static one rules the
		// repair out. Any other target must inherit a usable method. from keeps the first owner
		// found, and stays null if every target declares its own, which ends the repair.
		for (ClassNode target : targets) {
			MethodNode own = PreflightAsm.declared(target, name, method.desc);
			if (own != null) {
				if ((own.access & Opcodes.ACC_STATIC) != 0) return null;
				continue;
			}
			String owner = inheritedFrom(target, name + method.desc);
			if (owner == null) return null;
			if (from == null) from = owner;
		}
		if (from == null) return null;

		boolean prefixed = !name.equals(method.name);
		// With a prefix, the mixin's nested classes may also call the prefixed name. Their code
		// isn't checked, so the repair is dropped when there are any.
		if (prefixed && mixin.innerClasses.stream().anyMatch(c -> c.name.startsWith(mixin.name + "$"))) return null;

		// The uses of a prefixed shadow are renamed only once every one of them can be.
		List<Runnable> renames = new ArrayList<>();
		for (MethodNode m : mixin.methods) {
			if (m == method || m.instructions == null) continue;
			for (Iterator iterator = m.instructions.iterator(); iterator.hasNext();) {
				AbstractInsnNode insn = (AbstractInsnNode) iterator.next();
				if (insn instanceof MethodInsnNode call && call.owner.equals(mixin.name)
						&& call.name.equals(method.name) && call.desc.equals(method.desc)) {
					// Any use other than a virtual call or a virtual handle ends the repair before
					// a single rename has run, so the code is never half renamed.
					if (call.getOpcode() != Opcodes.INVOKEVIRTUAL) return null;
					renames.add(() -> call.name = name);
					continue;
				}
				if (insn instanceof InvokeDynamicInsnNode indy) {
					for (int i = 0; i < indy.bsmArgs.length; i++) {
						if (indy.bsmArgs[i] instanceof Handle handle && names(handle, mixin, method)) {
							if (handle.getTag() != Opcodes.H_INVOKEVIRTUAL) return null;
							// The lambda captures the array and index, so running it later
							// replaces that handle in the very bootstrap argument array.
							Object[] args = indy.bsmArgs;
							int at = i;
							renames.add(() -> args[at] = new Handle(handle.getTag(), handle.getOwner(), name,
									handle.getDesc(), handle.isInterface()));
						}
					}
					continue;
				}
				if (insn instanceof LdcInsnNode ldc && ldc.cst instanceof Handle handle && names(handle, mixin, method)) {
					if (handle.getTag() != Opcodes.H_INVOKEVIRTUAL) return null;
					renames.add(() -> ldc.cst = new Handle(handle.getTag(), handle.getOwner(), name,
							handle.getDesc(), handle.isInterface()));
				}
			}
		}
		// Without a prefix, the uses already name the inherited method, so the collected renames
		// are not run.
		if (prefixed) renames.forEach(Runnable::run);
		mixin.methods.remove(method);
		return new MemberRef(from, name, method.desc, false);
	}

	private static boolean names(Handle handle, ClassNode mixin, MethodNode method) {
		return handle.getOwner().equals(mixin.name) && handle.getName().equals(method.name)
				&& handle.getDesc().equals(method.desc);
	}

	/**
	 * The class a target inherits a usable instance method from: its nearest superclass
	 * declaring it, else an interface, preferring a non-abstract declaration.
	 */
	private String inheritedFrom(ClassNode target, String nameAndDesc) {
		Set<String> interfaces = new LinkedHashSet<>(target.interfaces);
		ClassIndex.ClassInfo info;
		// Walks the superclass chain in the game index, gathering each class's interfaces. The
		// first superclass that declares the method decides: it is usable only if it is
		// non-private, non-static and public or protected, so package-private gives null. An
		// unindexed class also gives null.
		for (String name = target.superName; name != null; name = info.superName()) {
			info = game.get(name);
			if (info == null) return null;
			Integer access = info.methodAccess(nameAndDesc);
			if (access != null) {
				boolean usable = (access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)) == 0
						&& (access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) != 0;
				return usable ? name : null;
			}
			interfaces.addAll(info.interfaces());
		}

		// A breadth-first search over all the gathered interfaces. A non-abstract, non-static
		// declaration returns at once, while the first abstract one is kept as the fallback. seen
		// stops shared superinterfaces from being searched twice.
		Deque<String> queue = new ArrayDeque<>(interfaces);
		Set<String> seen = new HashSet<>();
		String declaring = null;
		while (!queue.isEmpty()) {
			String name = queue.poll();
			if (!seen.add(name)) continue;
			ClassIndex.ClassInfo iface = game.get(name);
			if (iface == null) return null;
			Integer access = iface.methodAccess(nameAndDesc);
			if (access != null && (access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)) == 0) {
				if ((access & Opcodes.ACC_ABSTRACT) == 0) return name;
				if (declaring == null) declaring = name;
			}
			queue.addAll(iface.interfaces());
		}
		return declaring;
	}

	private static boolean isMixinFieldAnnotation(AnnotationNode annotation) {
		return annotation.desc.equals("Lorg/spongepowered/asm/mixin/Shadow;")
				|| annotation.desc.equals("Lorg/spongepowered/asm/mixin/Final;")
				|| annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mutable;");
	}

	private static boolean isAccessorAnnotation(AnnotationNode annotation) {
		return annotation.desc.equals("Lorg/spongepowered/asm/mixin/gen/Accessor;")
				|| annotation.desc.equals("Lorg/spongepowered/asm/mixin/gen/Invoker;");
	}

	private static boolean declaresPublicInstance(ClassNode target, String name, String desc) {
		MethodNode m = PreflightAsm.declared(target, name, desc);
		return m != null && (m.access & Opcodes.ACC_PUBLIC) != 0 && (m.access & Opcodes.ACC_STATIC) == 0;
	}

	private static boolean declaresInstance(ClassNode target, String name, String desc) {
		MethodNode m = PreflightAsm.declared(target, name, desc);
		return m != null && (m.access & Opcodes.ACC_STATIC) == 0;
	}

	/** Whether a nested class of the mixin may be one the mixin's code copies along with it. */
	private boolean copiesInnerClasses(ClassNode mixin, MixinConfigFile config) {
		for (String name : nestedClasses(mixin, config)) {
			// A nested class that can't be read is assumed to be copied.
			ClassNode node = modClasses.readNode(name, ClassReader.SKIP_CODE);
			if (node == null) return true;

			int access = node.access;
			// The class's own InnerClasses entry carries its flags as a nested class, which
			// replace the top-level access flags.
			for (InnerClassNode own : node.innerClasses) {
				if (own.name.equals(node.name)) access = own.access;
			}
			// A synthetic this$ field means an inner class with an outer instance. Any nested
			// class having one, or not synthetic, counts as copied, so false needs every nested
			// class to be synthetic without a this$ field.
			boolean probablyStatic = node.fields.stream()
					.noneMatch(f -> (f.access & Opcodes.ACC_SYNTHETIC) != 0 && f.name.startsWith("this$"));
			if (!probablyStatic || (access & Opcodes.ACC_SYNTHETIC) == 0) return true;
		}
		return false;
	}

	/** The mixin's nested classes that are not mixins of the config themselves. */
	private static List<String> nestedClasses(ClassNode mixin, MixinConfigFile config) {
		Set<String> mixins = new HashSet<>();
		for (String name : config.allMixins()) {
			mixins.add(config.internalName(name));
		}
		List<String> nested = new ArrayList<>();
		for (InnerClassNode inner : mixin.innerClasses) {
			// Nested means named with the mixin as outer, or named mixin$..., which also catches
			// anonymous and local classes, whose outerName is null. The mixin's own entry and
			// classes the config lists as mixins are left out.
			if (!inner.name.equals(mixin.name)
					&& (mixin.name.equals(inner.outerName) || inner.name.startsWith(mixin.name + "$"))
					&& !mixins.contains(inner.name)) {
				nested.add(inner.name);
			}
		}
		return nested;
	}

	/**
	 * Repairs the anonymous game classes a class mixin targets that don't fit it in this game
	 * build: by renaming its shadows of their captured values, or by pointing it at the one
	 * other anonymous class of the same outer class that fits.
	 */
	private List<String> anonymousTargetRepairs(ClassNode mixin, MixinPreflight.Context ctx) {
		AnnotationNode mixinAnn = Annotations.find(mixin.invisibleAnnotations, mixin.visibleAnnotations,
				"Lorg/spongepowered/asm/mixin/Mixin;");
		// Only class mixins naming their targets by string in "targets" are considered.
		if (mixinAnn == null || (mixin.access & Opcodes.ACC_INTERFACE) != 0
				|| !(Annotations.value(mixinAnn, "targets") instanceof List<?> names)) return List.of();

		List<String> moved = new ArrayList<>();
		for (int i = 0; i < names.size(); i++) {
			if (!(names.get(i) instanceof String raw)) continue;

			String target = ctx.resolve(raw).replace('.', '/');
			int dollar = target.lastIndexOf('$');
			// Only anonymous game classes, whose names end in $ and digits, are repaired; others
			// keep their targets as they are.
			if (!PreflightAsm.isGameClass(target) || dollar < 0 || !target.substring(dollar + 1).matches("\\d+")) continue;

			ClassNode named = gameTarget(target);
			// A target that resolves and fits the mixin as it is needs no repair.
			if (named != null && fits(mixin, named, ctx)) continue;

			ClassNode original = vanillaClass(target);
			// The named class is tried first with renamed captured shadows, checked on a renamed
			// copy so that a failing attempt leaves the mixin untouched.
			Map<String, String> namedRenames = named == null ? null : capturedRenames(mixin, named, original);
			if (namedRenames != null && !namedRenames.isEmpty() && fits(renamed(mixin, namedRenames), named, ctx)) {
				renameShadows(mixin, namedRenames);
				moved.add(target.replace('/', '.') + " names the values it captures otherwise in this game build "
						+ namedRenames + "; the mixin's shadows of them are renamed");
				continue;
			}

			ClassNode outer = gameTarget(target.substring(0, dollar));
			if (outer == null) continue;

			// The one other anonymous class directly in the outer class that fits.
			ClassNode match = null;
			Map<String, String> matchRenames = Map.of();
			// Candidates are the outer class's direct anonymous classes: no inner or outer name,
			// no further $ after outer$, and not the old target. A candidate that fits only after
			// renames counts too.
			for (InnerClassNode inner : outer.innerClasses) {
				if (inner.innerName != null || inner.outerName != null || inner.name.equals(target)
						|| !inner.name.startsWith(outer.name + "$")
						|| inner.name.indexOf('$', outer.name.length() + 1) >= 0) continue;

				ClassNode candidate = gameTarget(inner.name);
				Map<String, String> renames = candidate == null ? null : capturedRenames(mixin, candidate, original);
				if (renames == null
						|| !fits(renames.isEmpty() ? mixin : renamed(mixin, renames), candidate, ctx)) continue;

				// A second fitting candidate makes the choice ambiguous, so no candidate is taken
				// and the target is left as it is.
				if (match != null) {
					match = null;
					break;
				}
				match = candidate;
				matchRenames = renames;
			}
			if (match == null) continue;

			renameShadows(mixin, matchRenames);
			// The cast gives write access to the annotation's own value list, so the target is
			// replaced in place, keeping the slash or dot spelling of the original entry.
			List<Object> values = (List<Object>) names;
			values.set(i, raw.indexOf('/') >= 0 ? match.name : match.name.replace('/', '.'));
			int repointed = repointSelectors(mixin, target, match.name, ctx);
			moved.add(target.replace('/', '.')
					+ " doesn't fit the mixin in this game build, whose anonymous classes are numbered differently; "
					+ match.name.replace('/', '.') + " does"
					+ (matchRenames.isEmpty() ? "" : ", naming the values it captures otherwise " + matchRenames)
					+ ", and the mixin is pointed there"
					+ (repointed == 0 ? "" : ", with the " + repointed + " selector(s) of its injectors naming "
					+ target.replace('/', '.') + " as their owner"));
		}
		return moved;
	}

	/** Points the injector selectors naming {@code from} as their owner at {@code to}; returns how many. */
	private static int repointSelectors(ClassNode mixin, String from, String to, MixinPreflight.Context ctx) {
		int pointed = 0;
		for (MethodNode method : mixin.methods) {
			for (AnnotationNode ann : Annotations.all(method)) {
				if (!PreflightAsm.isInjector(ann.desc)
						|| !(Annotations.value(ann, "method") instanceof List<?> selectors)) continue;
				List<Object> values = (List<Object>) selectors;
				for (int i = 0; i < values.size(); i++) {
					if (!(values.get(i) instanceof String raw)) continue;
					MemberRef ref = MemberRef.parse(ctx.resolve(raw));
					// Fuzzy selectors and selectors without a name are left alone. The rewrite
					// always uses the L...; owner form, so "Lnet/a/B$1;run()V" becomes
					// "Lnet/a/B$3;run()V".
					if (!ref.fuzzy() && ref.name() != null && from.equals(ref.owner())) {
						values.set(i, "L" + to + ";" + ref.name() + (ref.desc() == null ? "" : ref.desc()));
						pointed++;
					}
				}
			}
		}
		return pointed;
	}

	/**
	 * The renames of the mixin's shadows of captured values the target lacks to the target's
	 * fields of their type, or {@code null} where they can't be told apart.
	 */
	private static Map<String, String> capturedRenames(ClassNode mixin, ClassNode target, ClassNode original) {
		Map<String, String> renames = new TreeMap<>();
		Set<String> kept = new HashSet<>();
		for (FieldNode field : mixin.fields) {
			if (Annotations.find(field, "Lorg/spongepowered/asm/mixin/Shadow;") == null) continue;

			// Considered are shadows named val$ and shadows whose name is one of vanilla's
			// synthetic fields of that type; other shadows aren't captured values.
			boolean javacNamed = field.name.startsWith("val$");
			if (!javacNamed && !synthetic(original, field.desc).contains(field.name)) continue;

			// Shadows the target already has are kept, and no rename may land on one of their
			// names.
			if (target.fields.stream().anyMatch(f -> f.name.equals(field.name) && f.desc.equals(field.desc))) {
				kept.add(field.name);
				continue;
			}

			// A single field of the same kind and type is the rename. Several are told apart by
			// vanilla's order, and failing that the whole map is null.
			List<String> sameType = javacNamed ? captured(target, field.desc) : synthetic(target, field.desc);
			String renamed = sameType.size() == 1 ? sameType.get(0)
					: inVanillasOrder(field.name, field.desc, javacNamed, sameType, target, original);
			if (renamed == null) return null;
			renames.put(field.name, renamed);
		}
		Set<String> to = new HashSet<>(renames.values());
		// Two shadows renamed to one field, or a rename onto a kept name, makes the map null. An
		// empty map means nothing needs renaming.
		return to.size() == renames.size() && Collections.disjoint(to, kept) ? renames : null;
	}

	private static List<String> captured(ClassNode type, String desc) {
		return type.fields.stream().filter(f -> f.name.startsWith("val$") && f.desc.equals(desc)).map(f -> f.name)
				.toList();
	}

	/** The synthetic instance fields of a type with the descriptor. */
	private static List<String> synthetic(ClassNode type, String desc) {
		if (type == null) return List.of();
		return type.fields.stream()
				.filter(f -> (f.access & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC)) == Opcodes.ACC_SYNTHETIC
						&& f.desc.equals(desc))
				.map(f -> f.name).toList();
	}

	/**
	 * The target's field in the place vanilla's field of the name has among those of its type,
	 * where the methods both classes declare read them in the same order.
	 */
	private static String inVanillasOrder(String name, String desc, boolean javacNamed, List<String> sameType,
			ClassNode target, ClassNode original) {
		// Needs the vanilla class and at least two candidates; both classes must hold the same
		// number of such fields and vanilla must hold the name.
		if (original == null || sameType.size() < 2) return null;

		List<String> originals = javacNamed ? captured(original, desc) : synthetic(original, desc);
		int place = originals.indexOf(name);
		if (place < 0 || originals.size() != sameType.size()) return null;

		// Pairs fields by position: vanilla's i-th field of the type goes with the target's i-th.
		Map<String, String> byPlace = new HashMap<>();
		for (int i = 0; i < originals.size(); i++) {
			byPlace.put(originals.get(i), sameType.get(i));
		}

		boolean compared = false;
		// Each non-constructor method found in both classes must read the paired fields in
		// matching sequence, and at least one read must be compared. For example, if vanilla run()
		// reads val$a then val$b and the target's run() reads val$x then val$y, val$a maps to
		// val$x.
		for (MethodNode method : original.methods) {
			if (method.name.equals("<init>") || method.instructions == null) continue;
			MethodNode same = target.methods.stream()
					.filter(m -> m.name.equals(method.name) && m.desc.equals(method.desc)).findFirst().orElse(null);
			if (same == null) continue;

			List<String> expected = reads(method, original.name, byPlace.keySet()).stream().map(byPlace::get).toList();
			if (!expected.equals(reads(same, target.name, byPlace.values()))) return null;
			compared |= !expected.isEmpty();
		}
		return compared ? sameType.get(place) : null;
	}

	private static List<String> reads(MethodNode method, String owner, Collection<String> fields) {
		List<String> reads = new ArrayList<>();
		if (method.instructions == null) return reads;
		for (Iterator iterator = method.instructions.iterator(); iterator.hasNext();) {
			AbstractInsnNode insn = (AbstractInsnNode) iterator.next();
			// Only GETFIELD on the class itself counts, in instruction order.
			if (insn instanceof FieldInsnNode read && read.getOpcode() == Opcodes.GETFIELD
					&& read.owner.equals(owner) && fields.contains(read.name)) {
				reads.add(read.name);
			}
		}
		return reads;
	}

	/** A copy of the mixin with its shadows renamed. */
	private static ClassNode renamed(ClassNode mixin, Map<String, String> renames) {
		ClassNode copy = new ClassNode();
		// Accepting the mixin into a fresh ClassNode makes new member and instruction nodes, so
		// renaming the copy leaves the mixin itself alone.
		mixin.accept(copy);
		renameShadows(copy, renames);
		return copy;
	}

	private static void renameShadows(ClassNode mixin, Map<String, String> renames) {
		if (renames.isEmpty()) return;
		for (FieldNode field : mixin.fields) {
			// Only @Shadow fields are renamed, but the instruction pass below rewrites every use
			// on the mixin whose name is a key.
			if (Annotations.find(field, "Lorg/spongepowered/asm/mixin/Shadow;") != null) {
				field.name = renames.getOrDefault(field.name, field.name);
			}
		}
		for (MethodNode method : mixin.methods) {
			if (method.instructions == null) continue;
			for (Iterator iterator = method.instructions.iterator(); iterator.hasNext();) {
				AbstractInsnNode insn = (AbstractInsnNode) iterator.next();
				if (insn instanceof FieldInsnNode use && use.owner.equals(mixin.name)) {
					use.name = renames.getOrDefault(use.name, use.name);
				}
			}
		}
	}

	/** Whether checking the mixin's members against the target finds nothing above INFO. */
	private boolean fits(ClassNode mixin, ClassNode target, MixinPreflight.Context ctx) {
		List<PreflightFinding> found = new ArrayList<>();
		// A fresh context collects the check's findings apart, so trial checks never reach the
		// caller's list.
		checker.checkMembers(mixin, target,
				new MixinPreflight.Context(ctx.configName(), ctx.mixinDotted(), ctx.config(), ctx.refmap(), false,
						false, false, Map.of(), Set.of(), found, null, loader, new HashSet<>()));
		// No findings, or only INFO ones, counts as a fit.
		return found.stream().allMatch(f -> f.severity() == PreflightFinding.Severity.INFO);
	}
}
