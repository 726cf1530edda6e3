/*
 * Adapts one mod class file to the loaded platform and game in a single ASM pass. The factory of()
 * inspects the platform and game once, deciding which ModConfig$Type field renames apply and
 * whether CreativeModeTab subclasses must switch to the Builder constructor. apply() then searches
 * the raw bytes for the names involved and parses the class only when some rewrite might fire.
 * During the pass, constructor calls are rerouted for ConfigurationScreen, CreativeModeTab and the
 * constructors known to PlatformConstructors, constructor references to ConfigurationScreen become
 * static factory handles, and field names are remapped. A shared flag records whether anything
 * really changed, so a false hit in the byte search still yields null.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.bytecode.ClassFiles;
import io.github.jalberio.fabricated.core.bytecode.ClassIndex;
import io.github.jalberio.fabricated.core.bytecode.PlatformConstructors;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.ClassNode;

/**
 * Platform adaptations applied to mod code at translation time: field
 * renames against the loaded platform, migrations of platform
 * constructors and of vanilla creative tab constructors, and adaptation
 * of {@code ConfigurationScreen} constructors taking a mod id.
 */
final class PlatformRenames {
    private static final String CONFIGURATION_SCREEN =
            "net/neoforged/neoforge/client/gui/ConfigurationScreen";
    /**
     * A descriptor prefix, not a full descriptor: it matches any constructor whose first two
     * parameters are a String and a Screen, whatever follows.
     */
    private static final String PORT_CONSTRUCTOR =
            "(Ljava/lang/String;Lnet/minecraft/client/gui/screens/Screen;";
    private static final String CONTAINER = "Lnet/neoforged/fml/ModContainer;";
    private static final String CONTAINER_OF_OWNER =
            "io/github/jalberio/fabricated/neoforge/config/ForgeConfigApiPortBridge";
    private static final String SCREEN_FACTORIES =
            "io/github/jalberio/fabricated/neoforge/config/ForgeConfigApiPortScreens";
    private static final String CREATIVE_TAB =
            "net/minecraft/world/item/CreativeModeTab";
    private static final String TAB_BUILDER =
            "net/minecraft/world/item/CreativeModeTab$Builder";
    /**
     * Ends with the closing parenthesis but no return type, so the same text serves as the vanilla
     * constructor descriptor (plus "V") and as the argument list of the static builder method
     * (plus the Builder type).
     */
    private static final String VANILLA_TAB_ARGUMENTS =
            "(Lnet/minecraft/world/item/CreativeModeTab$Row;ILnet/minecraft/world/item/CreativeModeTab$Type;"
                    + "Lnet/minecraft/network/chat/Component;Ljava/util/function/Supplier;"
                    + "Lnet/minecraft/world/item/CreativeModeTab$DisplayItemsGenerator;)";
    private static final String BUILDER_CONSTRUCTOR =
            "(Lnet/minecraft/world/item/CreativeModeTab$Builder;)V";
    private static final String TAB_BUILDERS =
            "io/github/jalberio/fabricated/neoforge/item/VanillaCreativeTabs";

    /**
     * Candidate field renames per platform owner class, old name to new name; of() keeps only
     * those the loaded platform confirms.
     */
    private static final Map<String, Map<String, String>> KNOWN = Map.of(
            "net/neoforged/fml/config/ModConfig$Type",
            Map.of("COMMON", "LOCAL", "SERVER", "SYNCED"));

    /** Renames active for the loaded platform, keyed by owner class. */
    private final Map<String, Map<String, String>> active;
    private final ClassIndex game;
    /** Whether vanilla tab constructor calls must be routed through a Builder. */
    private final boolean tabBuilders;
    /** Whether ConfigurationScreen constructors taking a mod id are adapted. */
    private final boolean portScreens;

    private PlatformRenames(Map<String, Map<String, String>> active,
                            ClassIndex game, boolean tabBuilders,
                            boolean portScreens) {
        this.active = active;
        this.game = game;
        this.tabBuilders = tabBuilders;
        this.portScreens = portScreens;
    }

    static PlatformRenames of(ClassBytesSource platform, ClassIndex game, boolean portScreens) {
        Map<String, Map<String, String>> active = new HashMap<>();
        KNOWN.forEach((owner, renames) -> {
            ClassNode node = platform.readNode(owner, ClassReader.SKIP_CODE);
            if (node == null) {
                return; // no such platform class: nothing to align with
            }
            Map<String, String> applying = new HashMap<>();
            renames.forEach((from, to) -> {
                // Only where the platform lacks the old name and has the new one.
                if (!hasField(node, from) && hasField(node, to)) {
                    applying.put(from, to);
                }
            });
            if (!applying.isEmpty()) {
                active.put(owner, Map.copyOf(applying));
            }
        });
        // The tab rewrite applies when the game has the Builder constructor
        // but no longer the vanilla argument constructor.
        var tab = game.get(CREATIVE_TAB);
        // Both conditions are needed: while the vanilla constructor is still present the mod's
        // calls link as they are, and without the Builder constructor there is nothing to route
        // them to.
        boolean tabBuilders = tab != null
                && tab.methodAccess("<init>" + BUILDER_CONSTRUCTOR) != null
                && tab.methodAccess("<init>" + VANILLA_TAB_ARGUMENTS + "V") == null;
        return new PlatformRenames(Map.copyOf(active), game, tabBuilders, portScreens);
    }

    /**
     * Applies the renames and the platform constructor migration.
     * {@code null} means no class-file change; owners of rewritten platform
     * constructors are reported through {@code constructors} as binary names.
     */
    byte[] apply(byte[] classFile, Set<String> constructors) {
        // These checks search the raw class bytes for the names involved, so the class is parsed
        // only when a rewrite could apply; a hit is not proof, which is why the result still
        // depends on the changed flag.
        boolean renames = active.keySet().stream()
                .anyMatch(name -> ClassFiles.contains(classFile, name));
        boolean screens = portScreens
                && ClassFiles.contains(classFile, CONFIGURATION_SCREEN)
                && ClassFiles.contains(classFile, PORT_CONSTRUCTOR);
        boolean tabs = tabBuilders && ClassFiles.contains(classFile, VANILLA_TAB_ARGUMENTS);
        boolean named = PlatformConstructors.NAMED.stream()
                .anyMatch(name -> ClassFiles.contains(classFile, name));
        if (!renames && !screens && !tabs && !named) {
            return null;
        }
        // A single-element array lets the anonymous visitors and the remapper set it; it becomes
        // true only when an instruction or a field name is really rewritten.
        boolean[] changed = {false};
        ClassReader reader = new ClassReader(classFile);
        // Maximum stack sizes are recomputed because inserted code can need more stack than the
        // original, for example the extra null or Optional argument or the DUP_X2 and DUP2_X1
        // shuffles in withContainer.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        ClassVisitor adapter = new ClassVisitor(Opcodes.ASM9, writer) {
            private boolean tabSubclass;

            @Override
            public void visit(int version, int access, String name, String signature,
                              String superName, String[] interfaces) {
                // Only a direct subclass calls the CreativeModeTab constructor through
                // INVOKESPECIAL in its own constructor, so the tab rewrite is limited to classes
                // whose superclass is CreativeModeTab.
                tabSubclass = tabs && CREATIVE_TAB.equals(superName);
                super.visit(version, access, name, signature, superName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9,
                        super.visitMethod(access, name, descriptor, signature, exceptions)) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method,
                                                String desc, boolean itf) {
                        // When withContainer succeeds it has already emitted the conversion and
                        // the new constructor call, so the original call is dropped. When it
                        // returns false it has emitted nothing, and the call falls through to the
                        // other checks unchanged.
                        if (screens && opcode == Opcodes.INVOKESPECIAL
                                && owner.equals(CONFIGURATION_SCREEN)
                                && method.equals("<init>")
                                && desc.startsWith(PORT_CONSTRUCTOR)
                                && withContainer(desc, owner, itf)) {
                            changed[0] = true;
                            return;
                        }
                        // A tab subclass calling the vanilla argument constructor:
                        // build a Builder from the same arguments and call the
                        // Builder constructor instead.
                        if (tabSubclass
                                && opcode == Opcodes.INVOKESPECIAL
                                && owner.equals(CREATIVE_TAB)
                                && method.equals("<init>")
                                && desc.equals(VANILLA_TAB_ARGUMENTS + "V")) {
                            // The stack holds the uninitialised this followed by the six vanilla
                            // arguments. builder consumes the six and leaves a Builder, so the
                            // Builder constructor then sees exactly this and the Builder.
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, TAB_BUILDERS,
                                    "builder", VANILLA_TAB_ARGUMENTS + "L" + TAB_BUILDER + ";", false);
                            super.visitMethodInsn(Opcodes.INVOKESPECIAL, CREATIVE_TAB,
                                    "<init>", BUILDER_CONSTRUCTOR, false);
                            changed[0] = true;
                            return;
                        }
                        // PlatformConstructors.of yields the platform's descriptor for this
                        // constructor, or null. The flag named skips that lookup for classes that
                        // mention none of the listed names.
                        String platform = named && opcode == Opcodes.INVOKESPECIAL
                                && method.equals("<init>")
                                ? PlatformConstructors.of(game, owner, desc) : null;
                        if (platform != null) {
                            // The pushed value lands on top of the existing arguments and so
                            // becomes the new last argument: an empty Optional or null, depending
                            // on optionalName for the platform descriptor.
                            if (PlatformConstructors.optionalName(platform)) {
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, "java/util/Optional",
                                        "empty", "()Ljava/util/Optional;", false);
                            } else {
                                super.visitInsn(Opcodes.ACONST_NULL);
                            }
                            super.visitMethodInsn(opcode, owner, method, platform, itf);
                            constructors.add(owner.replace('/', '.'));
                            changed[0] = true;
                            return;
                        }
                        super.visitMethodInsn(opcode, owner, method, desc, itf);
                    }

                    // A constructor reference (ConfigurationScreen::new) compiles
                    // to an invokedynamic with a NEWINVOKESPECIAL handle; it is
                    // swapped for the static port factory with the same arguments.
                    @Override
                    public void visitInvokeDynamicInsn(String name, String desc, Handle bootstrap,
                                                       Object... args) {
                        // The bootstrap arguments are cloned so the array passed in is not
                        // modified.
                        Object[] adapted = args.clone();
                        for (int i = 0; i < adapted.length; i++) {
                            if (screens && adapted[i] instanceof Handle h
                                    && h.getTag() == Opcodes.H_NEWINVOKESPECIAL
                                    && h.getOwner().equals(CONFIGURATION_SCREEN)
                                    && h.getDesc().startsWith(PORT_CONSTRUCTOR)) {
                                // The handle descriptor keeps the constructor's parameters.
                                // Dropping the trailing V and appending the screen type turns
                                // (Ljava/lang/String;L…/Screen;)V into the same parameters
                                // returning ConfigurationScreen, which is what a constructor
                                // reference must produce, so the call site's type still matches.
                                adapted[i] = new Handle(Opcodes.H_INVOKESTATIC, SCREEN_FACTORIES,
                                        "configurationScreen",
                                        h.getDesc().substring(0, h.getDesc().length() - 1)
                                                + "L" + CONFIGURATION_SCREEN + ";",
                                        false);
                                changed[0] = true;
                            }
                        }
                        super.visitInvokeDynamicInsn(name, desc, bootstrap, adapted);
                    }

                    // Converts the mod id argument on the stack into its
                    // ModContainer and calls the container constructor; only
                    // two- and three-argument constructors are handled.
                    private boolean withContainer(String desc, String owner, boolean itf) {
                        int args = Type.getArgumentTypes(desc).length;
                        // Only the leading String is replaced: (Ljava/lang/String;L…/Screen;)V
                        // becomes (Lnet/neoforged/fml/ModContainer;L…/Screen;)V.
                        String converted = "(" + CONTAINER + desc.substring("(Ljava/lang/String;".length());
                        if (args == 2) {
                            // The stack holds id, screen. SWAP brings the id to the top, convert
                            // replaces it with its container, and the second SWAP restores the
                            // order as container, screen.
                            super.visitInsn(Opcodes.SWAP);
                            convert();
                            super.visitInsn(Opcodes.SWAP);
                        } else if (args == 3) {
                            // The stack holds id, screen, x, with x taking one slot. DUP_X2 and
                            // POP move x underneath, giving x, id, screen. SWAP, convert and SWAP
                            // give x, container, screen. DUP2_X1 then POP2 move that pair back
                            // above x, leaving container, screen, x.
                            super.visitInsn(Opcodes.DUP_X2);
                            super.visitInsn(Opcodes.POP);
                            super.visitInsn(Opcodes.SWAP);
                            convert();
                            super.visitInsn(Opcodes.SWAP);
                            super.visitInsn(Opcodes.DUP2_X1);
                            super.visitInsn(Opcodes.POP2);
                        } else {
                            // Nothing has been emitted yet for other arities, so the caller can
                            // still write the original instruction.
                            return false;
                        }
                        super.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, "<init>", converted, itf);
                        return true;
                    }

                    private void convert() {
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, CONTAINER_OF_OWNER,
                                "modContainer", "(Ljava/lang/String;)" + CONTAINER, false);
                    }
                };
            }
        };
        // The remapper wraps the adapter, so field names are remapped before the adapter sees
        // them. Only owners with active renames and names listed for them change, and only those
        // hits set the flag.
        reader.accept(renames ? new ClassRemapper(adapter, new Remapper() {
            @Override
            public String mapFieldName(String owner, String name, String descriptor) {
                String to = active.getOrDefault(owner, Map.of()).get(name);
                if (to == null) {
                    return name;
                }
                changed[0] = true;
                return to;
            }
        }) : adapter, 0);
        return changed[0] ? writer.toByteArray() : null;
    }

    private static boolean hasField(ClassNode node, String name) {
        return node.fields.stream().map(f -> f.name).anyMatch(name::equals);
    }
}
