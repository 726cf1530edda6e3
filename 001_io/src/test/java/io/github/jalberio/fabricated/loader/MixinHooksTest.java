/*
 * Checks Fabricated's hooks in Mixin with Mixin's own transformer, made as the stand-in Mixin
 * service makes it, on classes a launch class loader serves: what the translator marked in a
 * Fabric mod's mixins for later (the injector of an interface mixin, a constructor hand-off) is
 * carried out once Mixin has applied the mixins, through the extension Fabricated's mixin config
 * plugin adds; and a mixin that fails as Mixin applies it is recorded through the error handler the
 * loader registers, and left out by the next launch, with its report section. Mixin selects its
 * configs once, as the first class is transformed, so both mods are translated and their configs
 * added before either test transforms a class.
 */
package io.github.jalberio.fabricated.loader;

import static io.github.jalberio.fabricated.core.PipelineFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import io.github.jalberio.fabricated.core.Pipeline;
import io.github.jalberio.fabricated.core.PipelineFixture;
import io.github.jalberio.fabricated.core.translate.TranslatedMod;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.modlauncher.StandInMixinService;

class MixinHooksTest {

    private static final String LAMP = "net/minecraft/world/Lamp";
    private static final String PAIR = "net/minecraft/world/Pair";
    private static final String THING = "net/minecraft/world/Thing";
    private static final String RECORDER = "com/example/hooks/Recorder";
    private static final String CALLBACK_INFO = "Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String AT = "Lorg/spongepowered/asm/mixin/injection/At;";

    @TempDir
    static Path dir;

    /** The launch's class loader: the game, the mods' files with their overlays over them, and Fabricated's config. */
    private static Launch launch;
    private static ClassLoader previous;
    private static IMixinTransformer transformer;
    /** The mod whose mixin fails, its game folder and the Input of its first launch. */
    private static PipelineFixture brokenGame;
    private static Path brokenJar;
    private static Pipeline.Input firstInput;
    private static Pipeline.Result firstLaunch;

    @BeforeAll
    static void launch() throws Exception {
        launch = new Launch();
        // A Fabric mod with an interface mixin injecting into Lamp and a mixin injecting into the
        // constructor Pair(int) hands on to, translated for a loader whose Mixin is 0.8.5: the
        // translator marks both for Fabricated to carry out.
        PipelineFixture hooksGame = new PipelineFixture(dir.resolve("hooks"));
        hooksGame.runtimeMixin = "0.8.5";
        hooksGame.add(LAMP, lamp());
        hooksGame.add(PAIR, pair());
        Pipeline.Result hooks = hooksGame.run(hooksMod(dir.resolve("hooks/mods/hooks.jar")));
        launch.add(translated(hooks, "hooksmod"));
        launch.files.put(LAMP + ".class", lamp());
        launch.files.put(PAIR + ".class", pair());
        // A Fabric mod with a mixin injecting into Thing.tick, which the next class Mixin is handed
        // lacks.
        brokenGame = new PipelineFixture(dir.resolve("broken"));
        brokenJar = brokenMod(dir.resolve("broken/mods/broken.jar"));
        firstInput = brokenGame.input(brokenJar);
        firstLaunch = Pipeline.run(firstInput);
        launch.add(translated(firstLaunch, "brokenmod"));
        launch.files.put(THING + ".class", close(open(ACC_PUBLIC | ACC_SUPER, THING, "java/lang/Object"),
                "java/lang/Object"));
        // Fabricated's mixin config, whose plugin is its hooks.
        launch.files.put("fabricated-test.mixins.json", text("""
                {"required": true, "minVersion": "0.8", "plugin": "io.github.jalberio.fabricated.loader.MixinHooks"}
                """));

        previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(launch);
        MixinBootstrap.init();
        Mixins.addConfigurations("fabricated-test.mixins.json", "hooks.mixins.json", "broken.mixins.json");
        // FML names the mod of each config, as Mixin's messages give it.
        for (Config config : Mixins.getConfigs())
            if (config.getName().equals("broken.mixins.json"))
                config.getConfig().decorate(FabricUtil.KEY_MOD_ID, translated(firstLaunch, "brokenmod").neoForgeId());
        transformer = ((StandInMixinService) MixinService.getService()).transformer();
        // The loader registers the injection point and the error handler once mods are translated.
        ForgeStack.registerInjectionPoints();
        Mixins.registerErrorHandlerClass(MixinHooks.class.getName());
    }

    @AfterAll
    static void end() {
        Thread.currentThread().setContextClassLoader(previous);
        FabricatedState.set(null);
    }

    @Test
    void carriesOutTheMarkedInjectorAndHandOffAfterMixin() throws Exception {
        launch.transform(LAMP);
        launch.transform(PAIR);
        List<?> seen = (List<?>) launch.loadClass(RECORDER.replace('/', '.')).getField("SEEN").get(null);

        // The interface mixin's @Inject runs at the head of light().
        Class<?> lamp = launch.loadClass(LAMP.replace('/', '.'));
        lamp.getMethod("light").invoke(lamp.getConstructor().newInstance());
        assertEquals(List.of(1), seen);

        // The handler of Pair(int), pointed at Pair(int, int), gets the argument of Pair(int), 5
        // where Pair(int, int) gets 6, and is not called when Pair(int, int) is called alone.
        Class<?> pair = launch.loadClass(PAIR.replace('/', '.'));
        pair.getConstructor(int.class).newInstance(5);
        assertEquals(List.of(1, 5), seen);
        pair.getConstructor(int.class, int.class).newInstance(6, 7);
        assertEquals(List.of(1, 5), seen);
    }

    @Test
    void leavesOutAtTheNextLaunchAMixinThatFailedAsMixinAppliedIt() throws Exception {
        // The first launch, as the loader leaves it: the state with the failure log.
        FabricatedState.set(new FabricatedState(firstLaunch, dir.resolve("broken/logs"), null,
                Pipeline.mixinFailures(firstInput)));
        // Mixin can't apply ThingMixin to this Thing, which lacks tick(), as where the platform's
        // class differs from the game the translator read; the error handler records it.
        assertThrows(Throwable.class, () -> launch.transform(THING));
        assertTrue(Files.exists(dir.resolve("broken/.fabricated/mixin-failures.json")));

        // The next launch leaves it out of the mod's config, and says why in the report.

        Pipeline.Result next = brokenGame.run(brokenJar);
        TranslatedMod mod = translated(next, "brokenmod");
        Map<String, byte[]> files = new HashMap<>(read(mod.jar()));
        files.putAll(read(mod.overlay()));
        assertFalse(text(files.get("broken.mixins.json")).contains("ThingMixin"), text(files.get("broken.mixins.json")));
        List<String> lines = next.report().lines("Mixins left out (they failed as Mixin applied them in the last launch)");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("brokenmod: broken.mixins.json:ThingMixin failed as Mixin"
                + " applied it in the last launch")), next.report().render());
    }

    private static TranslatedMod translated(Pipeline.Result result, String id) {
        return result.mods().stream().map(Pipeline.LoadedMod::translated)
                .filter(t -> t.candidate().id().equals(id)).findFirst().orElseThrow();
    }

    // The game.

    private static byte[] lamp() {
        ClassWriter cw = open(ACC_PUBLIC | ACC_SUPER, LAMP, "java/lang/Object");
        MethodVisitor light = cw.visitMethod(ACC_PUBLIC, "light", "()V", null, null);
        light.visitCode();
        light.visitInsn(RETURN);
        light.visitMaxs(0, 0);
        light.visitEnd();
        return close(cw, "java/lang/Object");
    }

    /** Pair(int a) hands on to Pair(a + 1, 0), which sets a. */
    private static byte[] pair() {
        ClassWriter cw = open(ACC_PUBLIC | ACC_SUPER, PAIR, "java/lang/Object");
        cw.visitField(ACC_PUBLIC, "a", "I", null, null).visitEnd();
        MethodVisitor one = cw.visitMethod(ACC_PUBLIC, "<init>", "(I)V", null, null);
        one.visitCode();
        one.visitVarInsn(ALOAD, 0);
        one.visitVarInsn(ILOAD, 1);
        one.visitInsn(ICONST_1);
        one.visitInsn(IADD);
        one.visitInsn(ICONST_0);
        one.visitMethodInsn(INVOKESPECIAL, PAIR, "<init>", "(II)V", false);
        one.visitInsn(RETURN);
        one.visitMaxs(0, 0);
        one.visitEnd();
        MethodVisitor two = cw.visitMethod(ACC_PUBLIC, "<init>", "(II)V", null, null);
        two.visitCode();
        two.visitVarInsn(ALOAD, 0);
        two.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        two.visitVarInsn(ALOAD, 0);
        two.visitVarInsn(ILOAD, 1);
        two.visitFieldInsn(PUTFIELD, PAIR, "a", "I");
        two.visitInsn(RETURN);
        two.visitMaxs(0, 0);
        two.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    // The mods.

    private static Path hooksMod(Path file) throws Exception {
        return mod(file, """
                {"schemaVersion": 1, "id": "hooksmod", "version": "1.0.0", "mixins": ["hooks.mixins.json"]}
                """, Map.of(
                "hooks.mixins.json", text("""
                        {"required": true, "minVersion": "0.8", "package": "com.example.hooks.mixin",
                         "compatibilityLevel": "JAVA_17", "mixins": ["LampHooks", "PairMixin"],
                         "injectors": {"defaultRequire": 1}}
                        """),
                RECORDER + ".class", recorder(),
                "com/example/hooks/mixin/LampHooks.class", lampHooks(),
                "com/example/hooks/mixin/PairMixin.class", pairMixin()));
    }

    /** Records what the handlers are called with. */
    private static byte[] recorder() {
        ClassWriter cw = open(ACC_PUBLIC | ACC_SUPER, RECORDER, "java/lang/Object");
        cw.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "SEEN", "Ljava/util/List;", null, null).visitEnd();
        MethodVisitor clinit = cw.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
        clinit.visitCode();
        clinit.visitTypeInsn(NEW, "java/util/ArrayList");
        clinit.visitInsn(DUP);
        clinit.visitMethodInsn(INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V", false);
        clinit.visitFieldInsn(PUTSTATIC, RECORDER, "SEEN", "Ljava/util/List;");
        clinit.visitInsn(RETURN);
        clinit.visitMaxs(0, 0);
        clinit.visitEnd();
        MethodVisitor record = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "record", "(I)V", null, null);
        record.visitCode();
        record.visitFieldInsn(GETSTATIC, RECORDER, "SEEN", "Ljava/util/List;");
        record.visitVarInsn(ILOAD, 0);
        record.visitMethodInsn(INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);
        record.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z", true);
        record.visitInsn(POP);
        record.visitInsn(RETURN);
        record.visitMaxs(0, 0);
        record.visitEnd();
        return close(cw, "java/lang/Object");
    }

    /** An interface mixin into Lamp whose handler records 1 at the head of light(). */
    private static byte[] lampHooks() {
        ClassWriter cw = open(ACC_PUBLIC | ACC_INTERFACE | ACC_ABSTRACT, "com/example/hooks/mixin/LampHooks",
                "java/lang/Object");
        mixin(cw, LAMP);
        MethodVisitor handler = cw.visitMethod(ACC_PRIVATE, "onLight", "(" + CALLBACK_INFO + ")V", null, null);
        inject(handler, "light", "HEAD", null);
        handler.visitCode();
        handler.visitInsn(ICONST_1);
        handler.visitMethodInsn(INVOKESTATIC, RECORDER, "record", "(I)V", false);
        handler.visitInsn(RETURN);
        handler.visitMaxs(0, 0);
        handler.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    /** A mixin into Pair whose handler of Pair(int) records its argument where a is set. */
    private static byte[] pairMixin() {
        ClassWriter cw = open(ACC_PUBLIC | ACC_SUPER, "com/example/hooks/mixin/PairMixin", "java/lang/Object");
        mixin(cw, PAIR);
        MethodVisitor handler = cw.visitMethod(ACC_PRIVATE, "onMade", "(I" + CALLBACK_INFO + ")V", null, null);
        inject(handler, "<init>(I)V", "FIELD", at -> {
            at.visit("target", "L" + PAIR + ";a:I");
            at.visit("opcode", PUTFIELD);
        });
        handler.visitCode();
        handler.visitVarInsn(ILOAD, 1);
        handler.visitMethodInsn(INVOKESTATIC, RECORDER, "record", "(I)V", false);
        handler.visitInsn(RETURN);
        handler.visitMaxs(0, 0);
        handler.visitEnd();
        return close(cw, "java/lang/Object");
    }

    /** A mod with a mixin injecting at the head of Thing.tick, as its refmap names it. */
    private static Path brokenMod(Path file) throws Exception {
        return mod(file, """
                {"schemaVersion": 1, "id": "brokenmod", "version": "1.0.0", "mixins": ["broken.mixins.json"]}
                """, Map.of(
                "com/example/broken/mixin/ThingMixin.class",
                injectMixin("com/example/broken/mixin/ThingMixin", "net/minecraft/class_1", "tick"),
                "broken.mixins.json", text("""
                        {"required": true, "minVersion": "0.8", "package": "com.example.broken.mixin",
                         "compatibilityLevel": "JAVA_17", "refmap": "broken-refmap.json",
                         "mixins": ["ThingMixin"], "injectors": {"defaultRequire": 1}}
                        """),
                "broken-refmap.json", text("{\"mappings\": {\"com/example/broken/mixin/ThingMixin\": "
                        + "{\"tick\": \"Lnet/minecraft/class_1;method_1()V\"}}}")));
    }

    private static void mixin(ClassWriter cw, String target) {
        AnnotationVisitor mixin = cw.visitAnnotation("Lorg/spongepowered/asm/mixin/Mixin;", false);
        AnnotationVisitor value = mixin.visitArray("value");
        value.visit(null, Type.getObjectType(target));
        value.visitEnd();
        mixin.visitEnd();
    }

    private static void inject(MethodVisitor handler, String method, String point,
                               Consumer<AnnotationVisitor> more) {
        AnnotationVisitor inject = handler.visitAnnotation(INJECT, true);
        AnnotationVisitor methods = inject.visitArray("method");
        methods.visit(null, method);
        methods.visitEnd();
        AnnotationVisitor ats = inject.visitArray("at");
        AnnotationVisitor at = ats.visitAnnotation(null, AT);
        at.visit("value", point);
        if (more != null) more.accept(at);
        at.visitEnd();
        ats.visitEnd();
        inject.visitEnd();
    }

    /**
     * The class loader of the launch: its files, else its parent's, and the classes it defines from
     * them; transform hands a class to Mixin's transformer and keeps what Mixin makes of it.
     */
    private static final class Launch extends ClassLoader {

        final Map<String, byte[]> files = new HashMap<>();

        Launch() {
            super(MixinHooksTest.class.getClassLoader());
        }

        /** A translated mod's files: its jar's, with the overlay's over them. */
        void add(TranslatedMod mod) throws Exception {
            files.putAll(read(mod.jar()));
            files.putAll(read(mod.overlay()));
        }

        void transform(String name) {
            String dotted = name.replace('/', '.');
            byte[] original = files.get(name + ".class");
            files.put(name + ".class", transformer.transformClassBytes(dotted, dotted, original));
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            byte[] data = files.get(name);
            return data != null ? new ByteArrayInputStream(data) : super.getResourceAsStream(name);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            byte[] data = files.get(name.replace('.', '/') + ".class");
            if (data == null) throw new ClassNotFoundException(name);
            return defineClass(name, data, 0, data.length);
        }
    }
}
