/*
 * Stand-in for what Forge's installer leaves in a game folder's libraries/ for the side it installs:
 * the game in Mojang's names, net/minecraft/<side>/<version>/<side>-<version>-official.jar, and
 * Mojang's mappings for it beside it, <side>-<version>-mappings.txt (ProGuard). The game is the
 * Minecraft stand-in, whose official names are Mojang's, so its mappings name every class, field
 * and method after itself; they are read from the jar with ASM. A file already as it should be is
 * left untouched.
 */
package net.minecraftforge.installer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class Installation {

    private Installation() {
    }

    /** Lays out the game and its mappings under {@code libraries}; returns the game's folder there. */
    public static Path lay(Path libraries, Path gameJar, String version, boolean client) throws IOException {
        String side = client ? "client" : "server";
        Path folder = libraries.resolve("net").resolve("minecraft").resolve(side).resolve(version);
        Files.createDirectories(folder);
        Path official = folder.resolve(side + "-" + version + "-official.jar");
        if (!Files.isRegularFile(gameJar)) {
            throw new IOException("The game " + gameJar + " is not a jar");
        }
        if (!Files.isRegularFile(official) || Files.mismatch(gameJar, official) != -1) {
            Files.copy(gameJar, official, StandardCopyOption.REPLACE_EXISTING);
        }
        byte[] mappings = identityMappings(gameJar).getBytes(StandardCharsets.UTF_8);
        Path mappingsFile = folder.resolve(side + "-" + version + "-mappings.txt");
        if (!Files.isRegularFile(mappingsFile) || !Arrays.equals(Files.readAllBytes(mappingsFile), mappings)) {
            Files.write(mappingsFile, mappings);
        }
        return folder;
    }

    /** ProGuard mappings naming each class of the jar, and its fields and methods, after itself. */
    static String identityMappings(Path jar) throws IOException {
        List<String> classes = new ArrayList<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (!name.endsWith(".class") || name.startsWith("META-INF/") || name.endsWith("module-info.class")) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    classes.add(classMappings(in.readAllBytes()));
                }
            }
        }
        Collections.sort(classes);
        return String.join("", classes);
    }

    private static String classMappings(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        List<String> members = new ArrayList<>();
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName,
                              String[] interfaces) {
                String dotted = name.replace('/', '.');
                out.append(dotted).append(" -> ").append(dotted).append(":\n");
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature,
                                           Object value) {
                members.add("    " + Type.getType(descriptor).getClassName() + " " + name + " -> " + name + "\n");
                return null;
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                             String[] exceptions) {
                if (!name.startsWith("<")) {
                    String arguments = Arrays.stream(Type.getArgumentTypes(descriptor)).map(Type::getClassName)
                            .collect(Collectors.joining(","));
                    members.add("    " + Type.getReturnType(descriptor).getClassName() + " " + name + "("
                            + arguments + ") -> " + name + "\n");
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        members.forEach(out::append);
        return out.toString();
    }
}
