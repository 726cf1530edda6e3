/*
 * Lays out a game folder as a user would for the stand-in host: the product jar (the path the
 * build passes in fabricated.jar) in mods/, Fabric mod jars built here beside it, and
 * config/fabricated.json. A Fabric mod built here has a main entrypoint class that refers to the
 * game's server class by its intermediary name, and a class tweaker injecting the mod's own Marker
 * interface into that class; the intermediary names are those the product jar's intermediary.tiny
 * gives the game's classes and members. A game mod built here is compiled on the game's names and
 * then remapped to intermediary ones, as Fabric mods are built, each game name it uses having one
 * there: its main entrypoint asks the fluid registry for minecraft:water and writes fluid= and the
 * answer's id to calls.txt; other such mods are built here from the sources, files and
 * fabric.mod.json a test gives (a mixin's refmap names its targets as refmapTarget gives them), on
 * the Fabric API the in-game mod carries; a Forge mod built here provides one of its modules, or is
 * compiled from the sources a test gives, on the game's names. An
 * entrypoint mod built here, built the same way, has one class, as its
 * pre-launch, main, server and client entrypoints: each appends its name to calls.txt in the game
 * folder, and main also what the Fabric Loader and Fabricated APIs answer it, as key=value lines.
 * Fabricated's API is read through the class loader of the launch's service jars, as the product's
 * classes live only there; start runs the host's start command on the folder in a JVM of its own,
 * typing commands.
 */
package io.github.jalberio.fabricated.launch;

import cpw.mods.modlauncher.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

final class GameFolder {

    /**
     * The intermediary names the product jar's intermediary.tiny gives the game's classes, fields
     * ({@code owner.name}) and methods ({@code owner.name(desc)}), by their official names.
     */
    static final Map<String, String> INTERMEDIARY = intermediary();

    /** Game names to intermediary ones; a game class with no intermediary name is refused. */
    private static final SimpleRemapper REMAPPER = new SimpleRemapper(INTERMEDIARY) {
        @Override
        public String map(String key) {
            String name = super.map(key);
            if (name == null && key.startsWith("net/minecraft/") && !key.contains(".")) {
                throw new IllegalStateException("intermediary.tiny has no name for " + key);
            }
            return name;
        }
    };

    /** The intermediary name intermediary.tiny gives the game's server class. */
    static final String SERVER_CLASS = INTERMEDIARY.get("net/minecraft/server/MinecraftServer");

    final Path dir;

    GameFolder(Path dir) throws IOException {
        this.dir = dir;
        Path product = Path.of(System.getProperty("fabricated.jar"));
        Files.createDirectories(dir.resolve("mods"));
        Files.copy(product, dir.resolve("mods").resolve(product.getFileName()));
    }

    /** A Fabric mod jar {@code <id>-1.0.0.jar} in mods/, its classes in package {@code id}. */
    Path fabricMod(String id) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("fabric.mod.json", ("""
                {"schemaVersion": 1, "id": "%1$s", "version": "1.0.0", "name": "Example %1$s",
                 "environment": "*", "entrypoints": {"main": ["%1$s.ExampleMod"]},
                 "accessWidener": "%1$s.classtweaker", "depends": {"minecraft": "1.21.11"}}
                """).formatted(id).getBytes(StandardCharsets.UTF_8));
        entries.put(id + ".classtweaker", ("classTweaker v1 intermediary\ninject-interface " + SERVER_CLASS + " "
                + id + "/Marker\n").getBytes(StandardCharsets.UTF_8));
        entries.put(id + "/ExampleMod.class", entrypoint(id + "/ExampleMod"));
        entries.put(id + "/Marker.class", marker(id + "/Marker"));
        return jar(id + "-1.0.0.jar", entries);
    }

    /** A Fabric mod jar {@code <id>-1.0.0.jar} in mods/ that is only its fabric.mod.json, depending on {@code depends}. */
    Path metadataMod(String id, String depends) throws IOException {
        return jar(id + "-1.0.0.jar", Map.of("fabric.mod.json", ("{\"schemaVersion\": 1, \"id\": \"%s\", \"version\":"
                + " \"1.0.0\", \"depends\": {%s}}").formatted(id, depends).getBytes(StandardCharsets.UTF_8)));
    }

    /** A Fabric mod jar {@code <id>-1.0.0.jar} in mods/ whose main entrypoint uses the game on intermediary names. */
    Path gameMod(String id) throws IOException {
        return gameMod(id, "GameMod", ("""
                package %1$s;

                import java.io.IOException;
                import java.nio.file.Files;
                import java.util.List;
                import net.fabricmc.api.ModInitializer;
                import net.fabricmc.loader.api.FabricLoader;
                import net.minecraft.core.Registry;
                import net.minecraft.core.registries.BuiltInRegistries;
                import net.minecraft.resources.Identifier;
                import net.minecraft.world.level.material.Fluid;

                public class GameMod implements ModInitializer {
                    public void onInitialize() {
                        Registry<Fluid> fluids = BuiltInRegistries.FLUID;
                        Identifier water = fluids.getKey(fluids.getValue(Identifier.fromNamespaceAndPath("minecraft", "water")));
                        try {
                            Files.write(FabricLoader.getInstance().getGameDir().resolve("calls.txt"), List.of("fluid=" + water));
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                """).formatted(id), "\"main\": [\"%s.GameMod\"]".formatted(id));
    }

    /**
     * A Fabric mod jar {@code <id>-1.0.0.jar} in mods/ of one class, {@code id.name} compiled from
     * {@code source} on the game's names and remapped to intermediary ones, with the
     * {@code entrypoints} (the JSON object's members) naming it.
     */
    Path gameMod(String id, String name, String source, String entrypoints) throws IOException {
        return sourceMod(id, "{\"schemaVersion\": 1, \"id\": \"%s\", \"version\": \"1.0.0\", \"entrypoints\": {%s}}"
                .formatted(id, entrypoints), Map.of(id + "." + name, source), Map.of());
    }

    /**
     * A Fabric mod jar {@code <id>-1.0.0.jar} in mods/ built as Fabric mods are: the classes of {@code sources}
     * (Java source by class name) compiled as {@link #compile} does and remapped to intermediary ones, with
     * {@code files} (text by path) beside them and the fabric.mod.json given.
     */
    Path sourceMod(String id, String fabricModJson, Map<String, String> sources, Map<String, String> files)
            throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("fabric.mod.json", fabricModJson.getBytes(StandardCharsets.UTF_8));
        files.forEach((path, text) -> entries.put(path, text.getBytes(StandardCharsets.UTF_8)));
        compile(id, sources).forEach((name, bytes) -> {
            ClassWriter intermediary = new ClassWriter(0);
            new ClassReader(bytes).accept(new ClassRemapper(intermediary, REMAPPER), 0);
            entries.put(name, intermediary.toByteArray());
        });
        return jar(id + "-1.0.0.jar", entries);
    }

    /**
     * The classes of {@code sources} (Java source by class name) compiled on the game's names and the Fabric API
     * (the in-game mod's, which the product jar nests), by entry name.
     */
    private Map<String, byte[]> compile(String id, Map<String, String> sources) throws IOException {
        Path build = dir.resolve("build").resolve(id);
        List<String> args = new ArrayList<>(List.of("--release", "17", "-proc:none", "-cp",
                String.join(File.pathSeparator, System.getProperty("fabricated.jar"), gameModJar().toString(),
                        System.getProperty("java.class.path")),
                "-d", build.resolve("classes").toString()));
        for (Map.Entry<String, String> source : sources.entrySet()) {
            Path src = build.resolve("src").resolve(source.getKey().replace('.', '/') + ".java");
            Files.createDirectories(src.getParent());
            args.add(Files.writeString(src, source.getValue()).toString());
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(String[]::new)) != 0) {
            throw new IllegalStateException("Could not compile " + sources.keySet());
        }
        Map<String, byte[]> classes = new LinkedHashMap<>();
        try (var files = Files.walk(build.resolve("classes"))) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                classes.put(build.resolve("classes").relativize(file).toString().replace(File.separatorChar, '/'),
                        Files.readAllBytes(file));
            }
        }
        return classes;
    }

    /** A method ({@code desc} starting with a parenthesis) or field of the game, as a refmap names it. */
    static String refmapTarget(String owner, String name, String desc) {
        return "L" + REMAPPER.map(owner) + ";" + (desc.startsWith("(")
                ? REMAPPER.mapMethodName(owner, name, desc) + REMAPPER.mapMethodDesc(desc)
                : REMAPPER.mapFieldName(owner, name, desc) + ":" + REMAPPER.mapDesc(desc));
    }

    /** A Fabric mod jar {@code <id>-1.0.0.jar} in mods/ whose entrypoints record their calls in calls.txt. */
    Path entrypointMod(String id) throws IOException {
        String source = ("""
                package %1$s;

                import io.github.jalberio.fabricated.api.Fabricated;
                import java.io.IOException;
import java.io.OutputStream;
                import java.io.UncheckedIOException;
                import java.nio.file.Files;
                import java.nio.file.StandardOpenOption;
                import java.util.List;
                import net.fabricmc.api.ClientModInitializer;
                import net.fabricmc.api.DedicatedServerModInitializer;
                import net.fabricmc.api.ModInitializer;
                import net.fabricmc.loader.api.FabricLoader;
                import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
                import net.fabricmc.loader.api.metadata.ModMetadata;

                public class Entrypoints implements PreLaunchEntrypoint, ModInitializer, DedicatedServerModInitializer,
                        ClientModInitializer {
                    public void onPreLaunch() { record("preLaunch"); }

                    public void onInitialize() {
                        FabricLoader loader = FabricLoader.getInstance();
                        ModMetadata mod = loader.getModContainer("%1$s").orElseThrow().getMetadata();
                        record("main", "loaded=" + loader.isModLoaded("%1$s"),
                                "metadata=" + mod.getId() + " " + mod.getName() + " "
                                        + mod.getVersion().getFriendlyString(),
                                "gameDir=" + loader.getGameDir(), "configDir=" + loader.getConfigDir(),
                                "entrypoints=" + loader.getEntrypointContainers("server",
                                        DedicatedServerModInitializer.class).stream()
                                        .map(e -> e.getProvider().getMetadata().getId() + " " + e.getDefinition())
                                        .toList(),
                                "listed=" + Fabricated.get().orElseThrow().fabricMods().stream()
                                        .map(m -> m.id() + " " + m.status()).toList(),
                                "fabricatedLoaded=" + Fabricated.get().orElseThrow().isFabricModLoaded("%1$s"));
                    }

                    public void onInitializeServer() { record("server"); }

                    public void onInitializeClient() { record("client"); }

                    private static void record(String... lines) {
                        try {
                            Files.write(FabricLoader.getInstance().getGameDir().resolve("calls.txt"), List.of(lines),
                                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
                }
                """).formatted(id);
        return sourceMod(id, """
                {"schemaVersion": 1, "id": "%1$s", "version": "1.0.0", "name": "Example %1$s", "environment": "*",
                 "entrypoints": {"preLaunch": ["%1$s.Entrypoints"], "main": ["%1$s.Entrypoints"],
                                 "server": ["%1$s.Entrypoints"], "client": ["%1$s.Entrypoints"]}}
                """.formatted(id), Map.of(id + ".Entrypoints", source), Map.of());
    }

    /** The lines the entrypoint mods appended to calls.txt, none when they appended none. */
    List<String> calls() throws IOException {
        Path calls = dir.resolve("calls.txt");
        return Files.exists(calls) ? Files.readAllLines(calls) : List.of();
    }

    /**
     * Runs the host's start command on this folder ({@code args} after the folder), in a JVM with the
     * test's class path, typing {@code input}, and returns what it printed on standard output. Its
     * standard error goes to host.log.
     */
    List<String> start(String input, String... args) throws IOException, InterruptedException {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        List<String> command = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"),
                Launcher.class.getName(), dir.toString()));
        command.addAll(List.of(args));
        Path log = dir.resolve("host.log");
        Process host = new ProcessBuilder(command).redirectError(log.toFile()).start();
        try (OutputStream in = host.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (host.waitFor() != 0) {
            throw new IllegalStateException("The start command failed:\n" + out + Files.readString(log));
        }
        return out.lines().toList();
    }

    /** A Forge mod jar in mods/ nesting its own copy of Fabric Loader. */
    Path nestingLoader(String name) throws IOException {
        byte[] loader = jarBytes(Map.of("net/fabricmc/loader/impl/FabricLoaderImpl.class",
                marker("net/fabricmc/loader/impl/FabricLoaderImpl")));
        return forgeMod(name, "nester", Map.of("META-INF/jarjar/fabric-loader-0.16.0.jar", loader));
    }

    /**
     * A Forge mod jar {@code <modId>.jar} in mods/ providing a Fabric API module: it declares {@code modId} and
     * carries the in-game mod's classes of the (slash) package {@code pkg}.
     */
    Path forgeProvider(String modId, String pkg) throws IOException {
        Map<String, byte[]> classes = new LinkedHashMap<>();
        try (JarFile gameMod = new JarFile(gameModJar().toFile())) {
            for (JarEntry entry : gameMod.stream().toList()) {
                String name = entry.getName();
                if (name.endsWith(".class") && name.substring(0, name.lastIndexOf('/')).equals(pkg)) {
                    classes.put(name, gameMod.getInputStream(entry).readAllBytes());
                }
            }
        }
        return forgeMod(modId + ".jar", modId, classes);
    }

    /**
     * A Forge (javafml) mod jar {@code <modId>.jar} in mods/ declaring {@code modId}, its classes those of
     * {@code sources} compiled as {@link #compile} does, on the game's names, as Forge mods are.
     */
    Path javafmlMod(String modId, Map<String, String> sources) throws IOException {
        return forgeMod(modId + ".jar", modId, compile(modId, sources));
    }

    /** A Forge mod jar {@code name} in mods/ declaring {@code modId}, with the files given by entry name. */
    private Path forgeMod(String name, String modId, Map<String, byte[]> files) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>(files);
        entries.put("META-INF/mods.toml", """
                modLoader = "javafml"
                loaderVersion = "[0,)"
                license = "MIT"
                [[mods]]
                modId = "%s"
                version = "1.0.0"
                """.formatted(modId).getBytes(StandardCharsets.UTF_8));
        return jar(name, entries);
    }

    /** config/fabricated.json with strictLinkage on. */
    void strictLinkage() throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config").resolve("fabricated.json"), "{\"schema\": 1, \"strictLinkage\": true}");
    }

    /** The in-game mod's jar, game-mod.jar, out of the product jar, in build/. */
    private Path gameModJar() throws IOException {
        Path gameMod = dir.resolve("build").resolve("game-mod.jar");
        try (JarFile product = new JarFile(System.getProperty("fabricated.jar"))) {
            Files.createDirectories(gameMod.getParent());
            return Files.write(gameMod, product.getInputStream(product.getEntry("META-INF/fabricated/game-mod.jar"))
                    .readAllBytes());
        }
    }

    /** A plain jar {@code name} in the game folder, outside mods/, holding the interface {@code className}. */
    Path plainJar(String name, String className) throws IOException {
        return Files.write(dir.resolve(name), jarBytes(Map.of(className.replace('.', '/') + ".class",
                marker(className.replace('.', '/')))));
    }

    /** config/fabricated.json disabling the mod {@code id}. */
    void disable(String id) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config").resolve("fabricated.json"),
                "{\"schema\": 1, \"mods\": {\"" + id + "\": {\"disabled\": true}}}");
    }

    /** One Fabric mod as Fabricated's API lists it. */
    record FabricMod(String id, String status, String reason) {
    }

    /** The Fabric mods Fabricated's API lists after {@code launch}, or none when it has no API. */
    static List<FabricMod> fabricMods(Launcher launch) throws ReflectiveOperationException {
        ClassLoader product = launch.serviceClassLoader();
        Optional<?> api = (Optional<?>) Class.forName("io.github.jalberio.fabricated.api.Fabricated", true, product)
                .getMethod("get").invoke(null);
        if (api.isEmpty()) {
            return List.of();
        }
        List<FabricMod> mods = new ArrayList<>();
        for (Object mod : (List<?>) Class.forName("io.github.jalberio.fabricated.api.FabricatedApi", true, product)
                .getMethod("fabricMods").invoke(api.get())) {
            mods.add(new FabricMod(component(mod, "id"), component(mod, "status"), component(mod, "reason")));
        }
        return mods;
    }

    private static String component(Object record, String name) throws ReflectiveOperationException {
        return String.valueOf(record.getClass().getMethod(name).invoke(record));
    }

    private static Map<String, String> intermediary() {
        Map<String, String> names = new HashMap<>();
        try (JarFile product = new JarFile(System.getProperty("fabricated.jar"))) {
            String tiny = new String(product.getInputStream(product.getEntry("META-INF/fabricated/intermediary.tiny"))
                    .readAllBytes(), StandardCharsets.UTF_8);
            for (String line : tiny.split("\n")) {
                String[] p = line.split("\t");
                switch (p[0]) {
                    case "CLASS" -> names.put(p[1], p[2]);
                    case "FIELD" -> names.put(p[1] + "." + p[3], p[4]);
                    case "METHOD" -> names.put(p[1] + "." + p[3] + p[2], p[4]);
                    default -> { }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return names;
    }

    private Path jar(String name, Map<String, byte[]> entries) throws IOException {
        return Files.write(dir.resolve("mods").resolve(name), jarBytes(entries));
    }

    private static byte[] jarBytes(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(entry.getKey()));
                jar.write(entry.getValue());
                jar.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** A mod initializer whose static game() returns the game's server class. */
    private static byte[] entrypoint(String name) {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name, null, "java/lang/Object",
                new String[] {"net/fabricmc/api/ModInitializer"});
        MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        MethodVisitor onInitialize = cw.visitMethod(Opcodes.ACC_PUBLIC, "onInitialize", "()V", null, null);
        onInitialize.visitCode();
        onInitialize.visitInsn(Opcodes.RETURN);
        onInitialize.visitMaxs(0, 0);
        onInitialize.visitEnd();
        MethodVisitor game = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "game", "()Ljava/lang/Class;",
                null, null);
        game.visitCode();
        game.visitLdcInsn(Type.getObjectType(SERVER_CLASS));
        game.visitInsn(Opcodes.ARETURN);
        game.visitMaxs(0, 0);
        game.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    private static byte[] marker(String name) {
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE, name, null,
                "java/lang/Object", null);
        cw.visitEnd();
        return cw.toByteArray();
    }
}
