/*
 * A game folder for pipeline tests: a small game jar in Mojang names built with ASM, its Tiny v1
 * intermediary and ProGuard Mojang mapping files, and run(), which hands Fabric jars to
 * Pipeline.run with the Input filled as the Forge loader fills it (input() gives that Input; the
 * launch is a client's with Mixin 0.8.7 unless the test says otherwise, and add puts further
 * classes in the game). The static helpers write jars and build the classes of the test mods.
 */
package io.github.jalberio.fabricated.core;

import static org.objectweb.asm.Opcodes.*;

import io.github.jalberio.fabricated.core.archive.Hashing;
import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.bytecode.InstalledClasses;
import io.github.jalberio.fabricated.core.cache.TranslationCache;
import io.github.jalberio.fabricated.core.config.FabricatedConfig;
import io.github.jalberio.fabricated.core.remap.MappingComposer;
import io.github.jalberio.fabricated.core.resolve.FabricApiPlan;
import io.github.jalberio.fabricated.core.translate.PlatformDescriptor;
import io.github.jalberio.fabricated.core.translate.TranslationEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/**
 * Each fixture owns one game folder, and its game map is shared by every Input it builds. A test
 * may call run many times on one fixture, and those runs reuse the same folder, config directory
 * and mapping files.
 */
public final class PipelineFixture {

    /** The game's classes, in Mojang names. */
    static final String THING = "net/minecraft/world/Thing";
    static final String COLOR = "net/minecraft/world/Color";

    static final String TINY = """
            v1\tofficial\tintermediary
            CLASS\ta\tnet/minecraft/class_1
            CLASS\tb\tnet/minecraft/class_2
            FIELD\ta\tI\tc\tfield_1
            METHOD\ta\t()V\td\tmethod_1
            FIELD\tb\tLb;\te\tfield_2
            FIELD\tb\t[Lb;\tf\tfield_3
            """;

    static final String PROGUARD = """
            # compiler: R8
            net.minecraft.world.Thing -> a:
                int count -> c
                void tick() -> d
            net.minecraft.world.Color -> b:
                net.minecraft.world.Color RED -> e
                net.minecraft.world.Color[] $VALUES -> f
            """;

    /**
     * This is the root under which the constructor writes the game jar and mapping files and from
     * which input derives the config directory.
     */
    public final Path gameDir;
    public final Path gameJar;
    /** Whether the launch is a client's. */
    public boolean client = true;
    /** The Mixin version the launch runs. */
    public String runtimeMixin = "0.8.7";
    /**
     * The file is written once in the constructor and read again each time a Mappings supplier
     * runs.
     */
    private final Path tiny;
    private final Path mojang;
    /**
     * A TreeMap keeps the names sorted, so the jar's entries come out Color first, then Thing.
     */
    private final Map<String, byte[]> game = new TreeMap<>();

    public PipelineFixture(Path gameDir) throws IOException {
        this.gameDir = gameDir;
        // Thing gets a public int field and an empty tick method, and close adds its no-argument
        // constructor.
        ClassWriter thing = open(ACC_PUBLIC | ACC_SUPER, THING, "java/lang/Object");
        thing.visitField(ACC_PUBLIC, "count", "I", null, null).visitEnd();
        MethodVisitor tick = thing.visitMethod(ACC_PUBLIC, "tick", "()V", null, null);
        tick.visitCode();
        tick.visitInsn(RETURN);
        tick.visitMaxs(0, 0);
        tick.visitEnd();
        game.put(THING, close(thing, "java/lang/Object"));
        game.put(COLOR, enumClass(COLOR, null, "RED"));
        // A LinkedHashMap keeps the sorted order of game while each name gains its .class suffix.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        game.forEach((name, data) -> entries.put(name + ".class", data));
        // jar creates the libraries directory, which is why this line must come before the two
        // writeString calls. Without it those writes would fail on a missing parent.
        gameJar = jar(gameDir.resolve("libraries/minecraft-1.21.11.jar"), entries);
        tiny = Files.writeString(gameDir.resolve("libraries/intermediary.tiny"), TINY);
        mojang = Files.writeString(gameDir.resolve("libraries/client-1.21.11-mappings.txt"), PROGUARD);
    }

    /** Puts a class in the game, in Mojang names; it is in no mapping file. */
    public void add(String name, byte[] data) {
        // The class becomes visible through the gameClasses source of later input calls, since
        // that lambda reads this map live. The jar already on disk keeps only Thing and Color.
        game.put(name, data);
    }

    /** Runs the pipeline over these Fabric jars as the Forge loader does, with a fresh cache. */
    public Pipeline.Result run(Path... fabricJars) throws IOException {
        // Each call builds a new TranslationCache object over the same gameDir. PipelineTest's
        // second launch on one fixture finds the first launch's translation there.
        return Pipeline.run(input(fabricJars));
    }

    /** The Input the Forge loader fills for these Fabric jars, with a fresh cache. */
    public Pipeline.Input input(Path... fabricJars) throws IOException {
        Path configDir = gameDir.resolve("config");
        FabricatedConfig config = FabricatedConfig.load(configDir);
        TranslationCache cache = new TranslationCache(gameDir, config.cacheEnabled(), config.verifyIntegrity());
        // A lookup of a name not in game yields null.
        ClassBytesSource gameClasses = name -> game.get(name);
        // Everything outside the game jar comes from the platform's class loader.
        ClassBytesSource untransformable = name -> {
            // Game classes are answered by gameClasses alone, so they never come from the test
            // class path.
            if (game.containsKey(name)) return null;
            try (InputStream in = PipelineFixture.class.getClassLoader().getResourceAsStream(name + ".class")) {
                // A name with no resource on the class path yields null rather than an exception.
                return in == null ? null : in.readAllBytes();
            }
        };
        // The key depends only on the two mapping texts, so every input call gives the same value
        // unless TINY or PROGUARD changes.
        String hash = Hashing.sha256(TINY + PROGUARD).substring(0, 40);
        // client and runtimeMixin are read at call time, so a test that sets them before run
        // changes this launch only.
        return new Pipeline.Input(gameDir, configDir, config, cache, List.of(fabricJars),
                "1.21.11", "61.0.2", client, TranslationEnvironment.Namespace.INTERMEDIARY,
                runtimeMixin, "0.4.1", "0.8.5", "1.0.0", "test", false, gameClasses, List.of(gameJar),
                new Pipeline.VanillaGame(gameClasses, gameJar.toString()), List.of(), untransformable,
                Set.of(), new FabricApiPlan("0.140.0", Map.of()), ClassBytesSource.EMPTY, Map::of,
                List.of(), InstalledClasses.NONE,
                (mappingsCache, mojangPath) -> new Pipeline.Mappings(() -> {
                    // The supplier ignores both of its arguments and rereads the fixture's two
                    // files on each call. It closes both readers once compose returns.
                    try (var intermediary = Files.newBufferedReader(tiny);
                         var mappings = Files.newBufferedReader(mojang)) {
                        return MappingComposer.compose(intermediary, mappings);
                    }
                }, hash),
                new String[0], PlatformDescriptor.FORGE);
    }

    // Jars.

    public static Path jar(Path file, Map<String, byte[]> entries) throws IOException {
        // Files.write with no options creates the file or truncates an existing one, so calling
        // this again on the same path replaces the jar.
        Files.createDirectories(file.getParent());
        return Files.write(file, jarBytes(entries));
    }

    public static byte[] jarBytes(Map<String, byte[]> entries) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray, so the zip's central directory is in the bytes.
        // An empty map gives a jar with no entries.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            // ByteArrayOutputStream does no real I/O, so this only turns the checked exception
            // into an unchecked one.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** A jar's entries by name. */
    public static Map<String, byte[]> read(Path jar) throws IOException {
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            // readAllBytes stops at the end of the current entry, and a directory entry maps to an
            // empty array.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.put(e.getName(), zip.readAllBytes());
        }
        return entries;
    }

    public static ClassNode node(byte[] data) {
        ClassNode node = new ClassNode();
        // Flags 0 keep frames and debug information as written.
        new ClassReader(data).accept(node, 0);
        return node;
    }

    public static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    // Classes.

    public static ClassWriter open(int access, String name, String superName, String... interfaces) {
        // COMPUTE_MAXS lets every visitMaxs(0, 0) below stand as a placeholder, but no frames are
        // computed. A test with branching code builds its own writer with COMPUTE_FRAMES.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // No interfaces are passed as null, not as an empty array.
        cw.visit(V17, access, name, null, superName, interfaces.length == 0 ? null : interfaces);
        return cw;
    }

    /** Adds a constructor handing on to {@code superName}'s and ends the class. */
    public static byte[] close(ClassWriter cw, String superName) {
        // This assumes superName has a public no-argument constructor and calls it with ALOAD 0
        // and INVOKESPECIAL.
        MethodVisitor init = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(ALOAD, 0);
        init.visitMethodInsn(INVOKESPECIAL, superName, "<init>", "()V", false);
        init.visitInsn(RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    /** An enum as javac writes it, with these constants; a mixin into {@code mixinTarget} when not null. */
    static byte[] enumClass(String name, String mixinTarget, String... constants) {
        // For Color this descriptor is Lnet/minecraft/world/Color;, and the field types, the
        // $VALUES array and the PUTSTATIC calls are built from it.
        String self = "L" + name + ";";
        ClassWriter cw = open(ACC_PUBLIC | ACC_FINAL | ACC_SUPER | ACC_ENUM, name, "java/lang/Enum");
        // The annotation is added before any field or method, which only the enum mixin test asks
        // for.
        if (mixinTarget != null) mixinAnnotation(cw, mixinTarget);
        for (String constant : constants)
            cw.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL | ACC_ENUM, constant, self, null, null).visitEnd();
        cw.visitField(ACC_PRIVATE | ACC_STATIC | ACC_FINAL | ACC_SYNTHETIC, "$VALUES", "[" + self, null, null).visitEnd();
        // The private constructor passes the name and ordinal straight on to Enum's.
        MethodVisitor init = cw.visitMethod(ACC_PRIVATE, "<init>", "(Ljava/lang/String;I)V", null, null);
        init.visitCode();
        init.visitVarInsn(ALOAD, 0);
        init.visitVarInsn(ALOAD, 1);
        init.visitVarInsn(ILOAD, 2);
        init.visitMethodInsn(INVOKESPECIAL, "java/lang/Enum", "<init>", "(Ljava/lang/String;I)V", false);
        init.visitInsn(RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        MethodVisitor clinit = cw.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
        clinit.visitCode();
        // For RED at i = 0 the loop emits NEW, DUP, LDC "RED", BIPUSH 0, a call to the constructor
        // and PUTSTATIC RED, so ordinals follow the order of constants.
        for (int i = 0; i < constants.length; i++) {
            clinit.visitTypeInsn(NEW, name);
            clinit.visitInsn(DUP);
            clinit.visitLdcInsn(constants[i]);
            // BIPUSH takes a signed byte, so indices and the array length are right only up to
            // 127.
            clinit.visitIntInsn(BIPUSH, i);
            clinit.visitMethodInsn(INVOKESPECIAL, name, "<init>", "(Ljava/lang/String;I)V", false);
            clinit.visitFieldInsn(PUTSTATIC, name, constants[i], self);
        }
        // After each constant is set, an array of that length is filled from the static fields in
        // the same order and stored in $VALUES.
        clinit.visitIntInsn(BIPUSH, constants.length);
        clinit.visitTypeInsn(ANEWARRAY, name);
        for (int i = 0; i < constants.length; i++) {
            clinit.visitInsn(DUP);
            clinit.visitIntInsn(BIPUSH, i);
            clinit.visitFieldInsn(GETSTATIC, name, constants[i], self);
            clinit.visitInsn(AASTORE);
        }
        clinit.visitFieldInsn(PUTSTATIC, name, "$VALUES", "[" + self);
        clinit.visitInsn(RETURN);
        clinit.visitMaxs(0, 0);
        clinit.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    /** A mixin into {@code target} with one handler injected at the head of {@code method}. */
    public static byte[] injectMixin(String name, String target, String method) {
        // The handler is always named onTick whatever method it targets. The test on a missing
        // method looks for that name when it checks the handler was cut out.
        ClassWriter cw = open(ACC_PUBLIC | ACC_SUPER, name, "java/lang/Object");
        mixinAnnotation(cw, target);
        String callback = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
        MethodVisitor handler = cw.visitMethod(ACC_PRIVATE, "onTick", "(L" + callback + ";)V", null, null);
        // The Inject annotation is visible, and its method name is written as given, to be
        // resolved through the mod's refmap.
        AnnotationVisitor inject = handler.visitAnnotation("Lorg/spongepowered/asm/mixin/injection/Inject;", true);
        AnnotationVisitor methods = inject.visitArray("method");
        methods.visit(null, method);
        methods.visitEnd();
        AnnotationVisitor at = inject.visitArray("at");
        AnnotationVisitor head = at.visitAnnotation(null, "Lorg/spongepowered/asm/mixin/injection/At;");
        head.visit("value", "HEAD");
        head.visitEnd();
        at.visitEnd();
        inject.visitEnd();
        handler.visitCode();
        handler.visitInsn(RETURN);
        handler.visitMaxs(0, 0);
        handler.visitEnd();
        return close(cw, "java/lang/Object");
    }

    static void mixinAnnotation(ClassWriter cw, String target) {
        // The annotation is class-retained, so readers find it in invisibleAnnotations. The test
        // reads its value as index 0.
        AnnotationVisitor mixin = cw.visitAnnotation("Lorg/spongepowered/asm/mixin/Mixin;", false);
        AnnotationVisitor value = mixin.visitArray("value");
        // Type.getObjectType turns net/minecraft/class_1 into the class constant
        // Lnet/minecraft/class_1;.
        value.visit(null, Type.getObjectType(target));
        value.visitEnd();
        mixin.visitEnd();
    }

    /** A class implementing {@code itf} with one public {@code method()V} whose code {@code body} writes. */
    static byte[] oneMethod(String name, String itf, String method, Consumer<MethodVisitor> body) {
        // The class gets exactly one interface, and body runs between visitCode and the closing
        // RETURN.
        ClassWriter cw = open(ACC_PUBLIC | ACC_SUPER, name, "java/lang/Object", itf);
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, method, "()V", null, null);
        mv.visitCode();
        body.accept(mv);
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        return close(cw, "java/lang/Object");
    }

    /** A Fabric mod jar: this fabric.mod.json and these other entries. */
    public static Path mod(Path file, String fabricModJson, Map<String, byte[]> entries) throws IOException {
        // A LinkedHashMap makes fabric.mod.json the first zip entry. An entries key of the same
        // name replaces its bytes but keeps that first position.
        Map<String, byte[]> all = new LinkedHashMap<>();
        all.put("fabric.mod.json", text(fabricModJson));
        all.putAll(entries);
        return jar(file, all);
    }
}
