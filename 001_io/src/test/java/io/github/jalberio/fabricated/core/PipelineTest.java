/*
 * Checks Pipeline.run as the Forge loader calls it, on a small game in Mojang names with
 * intermediary mappings: a Fabric mod becomes an overlay with a mods.toml, an access transformer
 * and remapped classes, and its nested mod loads; a mod missing a dependency is disabled with the
 * reason; a second launch takes the translation from the cache; an early riser's constant and an
 * enum mixin's constant are added by mixins into the enum's class initializer, as Forge's Mixin
 * can't apply enum mixins; a mixin targeting a method the game lacks gets its pre-flight
 * finding in the report; a branching field initialiser of a mixin constructor taking arguments
 * moves to a method whose frames hold this alone; and a package two mods share with resources
 * alone is the first mod's, whose module also serves the files only the second has there.
 */
package io.github.jalberio.fabricated.core;

import static io.github.jalberio.fabricated.core.PipelineFixture.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import io.github.jalberio.fabricated.core.report.Report;
import io.github.jalberio.fabricated.core.translate.TranslatedMod;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

class PipelineTest {

    /** A mixin config with one mixin injecting at the head of {@code method} of the game's Thing. */
    private static Map<String, byte[]> mixinFiles(String method, String refmapped) {
        return new HashMap<>(Map.of(
                "com/example/mixin/ThingMixin.class",
                injectMixin("com/example/mixin/ThingMixin", "net/minecraft/class_1", method),
                "example.mixins.json", text("""
                        {"required": true, "minVersion": "0.8", "package": "com.example.mixin",
                         "compatibilityLevel": "JAVA_17", "refmap": "example-refmap.json",
                         "mixins": ["ThingMixin"], "injectors": {"defaultRequire": 1}}
                        """),
                "example-refmap.json", text("{\"mappings\": {\"com/example/mixin/ThingMixin\": {\"" + method
                        + "\": \"Lnet/minecraft/class_1;" + refmapped + "()V\"}}}")));
    }

    private static Path exampleMod(Path file) throws Exception {
        Map<String, byte[]> entries = mixinFiles("tick", "method_1");
        entries.put("com/example/ExampleMod.class",
                oneMethod("com/example/ExampleMod", "net/fabricmc/api/ModInitializer", "onInitialize", mv -> {
                    mv.visitTypeInsn(NEW, "net/minecraft/class_1");
                    mv.visitInsn(DUP);
                    mv.visitMethodInsn(INVOKESPECIAL, "net/minecraft/class_1", "<init>", "()V", false);
                    mv.visitInsn(DUP);
                    mv.visitMethodInsn(INVOKEVIRTUAL, "net/minecraft/class_1", "method_1", "()V", false);
                    mv.visitFieldInsn(GETFIELD, "net/minecraft/class_1", "field_1", "I");
                    mv.visitInsn(POP);
                }));
        entries.put("example.accesswidener", text("""
                accessWidener v2 intermediary
                accessible field net/minecraft/class_1 field_1 I
                """));
        entries.put("META-INF/jars/nestedlib.jar", jarBytes(Map.of("fabric.mod.json", text("""
                {"schemaVersion": 1, "id": "nestedlib", "version": "1.2.0"}
                """))));
        return mod(file, """
                {"schemaVersion": 1, "id": "examplemod", "version": "1.0.0", "name": "Example Mod",
                 "entrypoints": {"main": ["com.example.ExampleMod"]},
                 "depends": {"minecraft": "1.21.x", "nestedlib": ">=1.0"},
                 "accessWidener": "example.accesswidener",
                 "mixins": ["example.mixins.json"],
                 "jars": [{"file": "META-INF/jars/nestedlib.jar"}]}
                """, entries);
    }

    private static TranslatedMod translated(Pipeline.Result result, String id) {
        return result.mods().stream().map(Pipeline.LoadedMod::translated)
                .filter(t -> t.candidate().id().equals(id)).findFirst().orElseThrow();
    }

    private static Report.ModRow row(Pipeline.Result result, String id) {
        return result.report().mods().stream().filter(r -> r.id().equals(id)).findFirst().orElseThrow();
    }

    /** Asserts that a line of the report's {@code section} contains {@code expected}. */
    private static void assertLine(Pipeline.Result result, String section, String expected) {
        assertTrue(result.report().lines(section).stream().anyMatch(l -> l.contains(expected)),
                () -> "no line with \"" + expected + "\" in " + section + ":\n" + result.report().render());
    }

    @Test
    void translatesAFabricModForForge(@TempDir Path dir) throws Exception {
        Pipeline.Result result = new PipelineFixture(dir).run(exampleMod(dir.resolve("mods/example.jar")));

        // The nested mod is found and loads first, as the outer mod depends on it.
        assertEquals(List.of("nestedlib", "examplemod"), List.copyOf(result.containers().keySet()));
        assertEquals("examplemod", translated(result, "nestedlib").candidate().parentId());

        TranslatedMod example = translated(result, "examplemod");
        Map<String, byte[]> overlay = read(example.overlay());
        String modsToml = text(overlay.get("META-INF/mods.toml"));
        assertTrue(modsToml.contains("modLoader=\"fabricated\""), modsToml);
        assertTrue(modsToml.contains("modId=\"examplemod\""), modsToml);
        assertTrue(modsToml.contains("modId=\"nestedlib\""), modsToml);
        assertTrue(text(overlay.get("META-INF/MANIFEST.MF")).contains("MixinConfigs: example.mixins.json"));
        assertEquals("""
                # Generated by Fabricated from a Fabric accessWidener. Do not edit.
                public net.minecraft.world.Thing
                public net.minecraft.world.Thing count
                """, text(overlay.get("META-INF/accesstransformer.cfg")));

        // The mod's own classes, its mixin and its refmap name the game in Mojang names.
        Map<String, byte[]> jar = read(example.jar());
        String main = text(jar.get("com/example/ExampleMod.class"));
        assertTrue(main.contains("net/minecraft/world/Thing") && main.contains("tick") && main.contains("count"));
        assertFalse(main.contains("class_1") || main.contains("method_1") || main.contains("field_1"));
        assertEquals("[value, [Lnet/minecraft/world/Thing;]]",
                node(jar.get("com/example/mixin/ThingMixin.class")).invisibleAnnotations.get(0).values.toString());
        assertTrue(text(jar.get("example-refmap.json")).contains("\"Lnet/minecraft/world/Thing;tick()V\""));
        assertTrue(example.findings().isEmpty(), example.findings()::toString);
        assertEquals(Report.Status.LOADED, row(result, "examplemod").status());
    }

    @Test
    void outlinesABranchingFieldInitialiserOfAMixinConstructorTakingArguments(@TempDir Path dir) throws Exception {
        // int y = Boolean.getBoolean("a") ? 1 : 2; in a constructor taking an int.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        cw.visit(V17, ACC_PUBLIC | ACC_SUPER, "com/example/mixin/ThingMixin", null, "java/lang/Object", null);
        mixinAnnotation(cw, "net/minecraft/class_1");
        cw.visitField(ACC_PRIVATE, "y", "I", null, null).visitEnd();
        MethodVisitor init = cw.visitMethod(ACC_PUBLIC, "<init>", "(I)V", null, null);
        Label body = new Label(), field = new Label(), end = new Label(), two = new Label(), store = new Label();
        init.visitCode();
        init.visitLabel(body);
        init.visitLineNumber(10, body);
        init.visitVarInsn(ALOAD, 0);
        init.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        init.visitLabel(field);
        init.visitLineNumber(2, field);
        init.visitVarInsn(ALOAD, 0);
        init.visitLdcInsn("a");
        init.visitMethodInsn(INVOKESTATIC, "java/lang/Boolean", "getBoolean", "(Ljava/lang/String;)Z", false);
        init.visitJumpInsn(IFEQ, two);
        init.visitInsn(ICONST_1);
        init.visitJumpInsn(GOTO, store);
        init.visitLabel(two);
        init.visitInsn(ICONST_2);
        init.visitLabel(store);
        init.visitFieldInsn(PUTFIELD, "com/example/mixin/ThingMixin", "y", "I");
        init.visitLabel(end);
        init.visitLineNumber(11, end);
        init.visitInsn(RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        Map<String, byte[]> entries = mixinFiles("tick", "method_1");
        entries.put("com/example/mixin/ThingMixin.class", cw.toByteArray());
        Pipeline.Result result = new PipelineFixture(dir).run(mod(dir.resolve("mods/init.jar"), """
                {"schemaVersion": 1, "id": "initmod", "version": "1.0.0", "mixins": ["example.mixins.json"]}
                """, entries));

        // The value's method has this alone as its local, in its frames too.
        ClassNode mixin = new ClassNode();
        new ClassReader(read(translated(result, "initmod").overlay()).get("com/example/mixin/ThingMixin.class"))
                .accept(mixin, ClassReader.EXPAND_FRAMES);
        MethodNode value = mixin.methods.stream().filter(m -> m.name.equals("fabricated$init$y")).findFirst().orElseThrow();
        assertTrue(List.of(value.instructions.toArray()).stream()
                .allMatch(i -> !(i instanceof FrameNode frame) || frame.local.size() == 1));
    }

    @Test
    void disablesAModMissingADependency(@TempDir Path dir) throws Exception {
        Pipeline.Result result = new PipelineFixture(dir).run(mod(dir.resolve("mods/lonely.jar"), """
                {"schemaVersion": 1, "id": "lonely", "version": "1.0.0", "depends": {"missinglib": ">=2.0"}}
                """, Map.of()));

        Report.ModRow lonely = row(result, "lonely");
        assertEquals(Report.Status.DISABLED, lonely.status());
        assertEquals("requires missinglib >=2.0, which is not installed", lonely.detail());
        assertEquals(Set.of("lonely"), result.dependencyFailures());
        assertTrue(result.mods().isEmpty());
    }

    @Test
    void lendsTheUniqueResourcesOfAResourceOnlySharedPackage(@TempDir Path dir) throws Exception {
        Path alpha = mod(dir.resolve("mods/alpha.jar"), """
                {"schemaVersion": 1, "id": "alpha", "version": "1.0.0"}
                """, Map.of("com/shared/common.txt", text("same")));
        Path beta = mod(dir.resolve("mods/beta.jar"), """
                {"schemaVersion": 1, "id": "beta", "version": "1.0.0"}
                """, Map.of("com/shared/common.txt", text("same"), "com/shared/only.txt", text("beta's")));
        Pipeline.Result result = new PipelineFixture(dir).run(alpha, beta);

        // beta's package is left out of its module, and the owner's module serves beta's own file.
        Pipeline.LoadedMod lender = result.mods().stream()
                .filter(m -> m.packages().excludedPackages().contains("com/shared")).findFirst().orElseThrow();
        Pipeline.LoadedMod owner = result.mods().stream().filter(m -> m != lender).findFirst().orElseThrow();
        assertEquals("beta", lender.translated().candidate().id());
        assertEquals(List.of(Set.of("com/shared/only.txt")), List.copyOf(owner.packages().borrowed().values()));
    }

    @Test
    void secondLaunchTakesTheTranslationFromTheCache(@TempDir Path dir) throws Exception {
        PipelineFixture game = new PipelineFixture(dir);
        Path jar = exampleMod(dir.resolve("mods/example.jar"));
        Pipeline.Result first = game.run(jar);
        Pipeline.Result second = game.run(jar);

        assertFalse(translated(first, "examplemod").cacheHit());
        TranslatedMod cached = translated(second, "examplemod");
        assertTrue(cached.cacheHit());
        assertTrue(row(second, "examplemod").detail().startsWith("cached"), row(second, "examplemod")::detail);
        assertArrayEquals(read(translated(first, "examplemod").overlay()).get("META-INF/accesstransformer.cfg"),
                read(cached.overlay()).get("META-INF/accesstransformer.cfg"));
        assertEquals(2, cached.accessTransformers());
    }

    /** Asserts that a generated mixin into Color builds PURPLE with Color's constructor in its handler. */
    private static void assertAddsPurple(byte[] mixin) {
        ClassNode node = node(mixin);
        assertEquals(0, node.access & ACC_ENUM);
        assertEquals("[value, [L" + COLOR + ";]]", node.invisibleAnnotations.get(0).values.toString());
        MethodNode adds = node.methods.stream()
                .filter(m -> m.name.equals("fabricated$addConstants")).findFirst().orElseThrow();
        assertTrue(adds.visibleAnnotations.get(0).values.toString().contains("<clinit>"));
        List<AbstractInsnNode> code = List.of(adds.instructions.toArray());
        assertTrue(code.stream().anyMatch(i -> i instanceof LdcInsnNode ldc && "PURPLE".equals(ldc.cst)));
        assertTrue(code.stream().anyMatch(i -> i instanceof MethodInsnNode call && call.owner.equals(COLOR)
                        && call.name.equals("<init>") && call.desc.equals("(Ljava/lang/String;I)V")));
    }

    @Test
    void addsAnEarlyRisersConstantWithAMixin(@TempDir Path dir) throws Exception {
        String adder = "com/chocohead/mm/api/EnumAdder";
        byte[] riser = oneMethod("com/example/Riser", "java/lang/Runnable", "run", mv -> {
            mv.visitLdcInsn("net.minecraft.class_2");
            mv.visitInsn(ICONST_0);
            mv.visitTypeInsn(ANEWARRAY, "java/lang/Class");
            mv.visitMethodInsn(INVOKESTATIC, "com/chocohead/mm/api/ClassTinkerers", "enumBuilder",
                    "(Ljava/lang/String;[Ljava/lang/Class;)L" + adder + ";", false);
            mv.visitLdcInsn("PURPLE");
            mv.visitInsn(ICONST_0);
            mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
            mv.visitMethodInsn(INVOKEVIRTUAL, adder, "addEnum",
                    "(Ljava/lang/String;[Ljava/lang/Object;)L" + adder + ";", false);
            mv.visitMethodInsn(INVOKEVIRTUAL, adder, "build", "()V", false);
        });
        Pipeline.Result result = new PipelineFixture(dir).run(mod(dir.resolve("mods/risers.jar"), """
                {"schemaVersion": 1, "id": "risermod", "version": "1.0.0",
                 "entrypoints": {"mm:early_risers": ["com.example.Riser"]}}
                """, Map.of("com/example/Riser.class", riser)));

        Map<String, byte[]> overlay = read(translated(result, "risermod").overlay());
        String config = "fabricated-risermod-early-risers.mixins.json";
        assertTrue(text(overlay.get("META-INF/MANIFEST.MF")).contains("MixinConfigs: " + config));
        assertTrue(text(overlay.get(config)).contains("\"package\": \"com.example.fabricatedearlyrisers\""));
        assertTrue(text(overlay.get(config)).contains("\"ColorAdditions\""));
        assertAddsPurple(overlay.get("com/example/fabricatedearlyrisers/ColorAdditions.class"));
        assertLine(result, "Mixin pre-flight warnings", "risermod: INFO [" + config + "] Fabric ASM's early riser(s)"
                + " com.example.Riser add constants to net.minecraft.world.Color (PURPLE)");
    }

    @Test
    void turnsAnEnumMixinIntoAMixinAddingItsConstants(@TempDir Path dir) throws Exception {
        Pipeline.Result result = new PipelineFixture(dir).run(mod(dir.resolve("mods/enums.jar"), """
                {"schemaVersion": 1, "id": "enummod", "version": "1.0.0", "mixins": ["enummod.mixins.json"]}
                """, Map.of(
                "com/example/mixin/ColorMixin.class",
                enumClass("com/example/mixin/ColorMixin", "net/minecraft/class_2", "PURPLE"),
                "enummod.mixins.json", text("""
                        {"required": true, "package": "com.example.mixin", "mixins": ["ColorMixin"]}
                        """))));

        assertAddsPurple(read(translated(result, "enummod").overlay()).get("com/example/mixin/ColorMixin.class"));
        assertLine(result, "Mixin pre-flight warnings", "enummod: INFO [enummod.mixins.json"
                + " com.example.mixin.ColorMixin] Its constants (PURPLE) go to net.minecraft.world.Color, and this"
                + " Forge's Mixin 0.8.7 can't apply an enum mixin");
    }

    @Test
    void reportsAMixinTargetingAMissingMethod(@TempDir Path dir) throws Exception {
        Pipeline.Result result = new PipelineFixture(dir).run(mod(dir.resolve("mods/broken.jar"), """
                {"schemaVersion": 1, "id": "brokenmod", "version": "1.0.0", "mixins": ["example.mixins.json"]}
                """, mixinFiles("explode", "method_77")));

        assertLine(result, Pipeline.leftOutSection("Forge"), "brokenmod: LEFT_OUT [example.mixins.json"
                + " com.example.mixin.ThingMixin] @Inject targets method method_77()V, which does not exist in"
                + " net.minecraft.world.Thing");
        assertTrue(row(result, "brokenmod").detail().contains("1 mixin(s) left out"));
        // The handler left out is cut out of the translated mixin.
        ClassNode mixin = node(read(translated(result, "brokenmod").overlay()).get("com/example/mixin/ThingMixin.class"));
        assertTrue(mixin.methods.stream().noneMatch(m -> m.name.equals("onTick")));
    }
}
