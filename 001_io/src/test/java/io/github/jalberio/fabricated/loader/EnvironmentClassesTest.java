/*
 * Checks that a Fabric mod's class with a member marked @Environment(CLIENT) is stripped on a
 * server launch: the translator strips its copy and records the class among the launch's
 * environment classes, and the transformer Fabricated's transformation service gives ModLauncher
 * targets the class and strips it as it loads.
 */
package io.github.jalberio.fabricated.loader;

import static io.github.jalberio.fabricated.core.PipelineFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.objectweb.asm.Opcodes.*;

import cpw.mods.modlauncher.api.ITransformer;
import io.github.jalberio.fabricated.core.Pipeline;
import io.github.jalberio.fabricated.core.PipelineFixture;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.tree.ClassNode;

class EnvironmentClassesTest {

    private static final String LAMP = "com/example/Lamp";

    @AfterEach
    void noState() {
        FabricatedState.set(null);
    }

    /** A class with a method for every side, shine, and one the client alone has, glow. */
    private static byte[] lamp() {
        ClassWriter cw = open(ACC_PUBLIC | ACC_SUPER, LAMP, "java/lang/Object");
        for (String name : List.of("shine", "glow")) {
            MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, name, "()V", null, null);
            if (name.equals("glow"))
                mv.visitAnnotation("Lnet/fabricmc/api/Environment;", false)
                        .visitEnum("value", "Lnet/fabricmc/api/EnvType;", "CLIENT");
            mv.visitCode();
            mv.visitInsn(RETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }
        return close(cw, "java/lang/Object");
    }

    private static List<String> methods(ClassNode node) {
        return node.methods.stream().map(m -> m.name).filter(n -> !n.startsWith("<")).toList();
    }

    @Test
    @SuppressWarnings("unchecked")
    void stripsAClientMemberOnAServerLaunch(@TempDir Path dir) throws Exception {
        PipelineFixture game = new PipelineFixture(dir);
        game.client = false;
        Pipeline.Result result = game.run(mod(dir.resolve("mods/lamp.jar"), """
                {"schemaVersion": 1, "id": "lampmod", "version": "1.0.0"}
                """, Map.of(LAMP + ".class", lamp())));

        // The translator strips its copy and records the class.
        assertEquals(Set.of(LAMP), result.environmentClasses());
        var translated = result.mods().get(0).translated();
        Map<String, byte[]> overlay = read(translated.overlay());
        byte[] copy = overlay.containsKey(LAMP + ".class") ? overlay.get(LAMP + ".class")
                : read(translated.jar()).get(LAMP + ".class");
        assertEquals(List.of("shine"), methods(node(copy)));

        // The transformer of the transformation service targets it, and strips the class as the
        // mod ships it as it loads.
        FabricatedState.set(new FabricatedState(result, dir.resolve("logs"), null));
        List<ITransformer> transformers = new FabricTransformationService().transformers();
        assertEquals(1, transformers.size());
        ITransformer<ClassNode> transformer = transformers.get(0);
        assertEquals(Set.of(ITransformer.Target.targetClass(LAMP)), transformer.targets());
        ClassNode shipped = node(lamp());
        assertEquals(List.of("shine", "glow"), methods(shipped));
        ClassNode loaded = transformer.transform(shipped, null);
        assertEquals(List.of("shine"), methods(loaded));
    }
}
