/*
 * Stand-in for Fabric's Intermediary mappings of the game (net.fabricmc:intermediary), made from the
 * Minecraft stand-in's jar as Fabric makes them from each release: main reads the game jar with ASM and
 * writes them as Tiny v1 (namespaces official and intermediary; the stand-in's official names are
 * Mojang's). The product's build runs it to make its META-INF/fabricated/intermediary.tiny; it is build
 * tooling, never packed into the product. Only Minecraft's own classes, those under net/minecraft/ and
 * com/mojang/, are named: the Forge types the jar holds in Forge's patched shape are not Minecraft's, and
 * Intermediary names none. Classes are numbered class_1 up in name order, a nested class's name following
 * its outer class's (class_1$class_2); then, class by class in that order, each one's fields field_N and
 * methods method_N, sorted by name and descriptor. A method that overrides or implements another keeps
 * that one's name, and so its own when that one is not Minecraft's (toString, iterator, ...);
 * constructors and static initialisers keep theirs. Synthetic methods, bridges and lambdas among them,
 * are named as any other.
 */
package net.fabricmc.intermediary;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class Intermediary {

    /** A class as the mappings need it: its direct parents, and its fields and methods (name + descriptor) by access. */
    private record Info(List<String> parents, TreeMap<String, Integer> fields, TreeMap<String, Integer> methods) {
    }

    /** The game jar's classes, by internal name. */
    private final Map<String, byte[]> game = new HashMap<>();

    /** The game's classes that are Minecraft's, in name order. */
    private final TreeSet<String> classes = new TreeSet<>();

    /** Every class read so far, the game's and its parents outside it, or null for a class not found. */
    private final Map<String, Info> infos = new HashMap<>();

    /** The methods (owner.name + descriptor) that override nothing, with their intermediary names. */
    private final Map<String, String> own = new HashMap<>();

    private Intermediary() {
    }

    /** Writes the Intermediary mappings of the game jar {@code args[0]} to the file {@code args[1]}. */
    public static void main(String[] args) throws IOException {
        Path out = Path.of(args[1]);
        Files.createDirectories(out.toAbsolutePath().getParent());
        Files.writeString(out, of(Path.of(args[0])), StandardCharsets.UTF_8);
    }

    /** The Intermediary mappings of the game jar {@code jar}, as Tiny v1. */
    static String of(Path jar) throws IOException {
        Intermediary mappings = new Intermediary();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (name.endsWith(".class") && !name.startsWith("META-INF/")) {
                    String internal = name.substring(0, name.length() - ".class".length());
                    try (InputStream in = zip.getInputStream(entry)) {
                        mappings.game.put(internal, in.readAllBytes());
                    }
                    if (name.startsWith("net/minecraft/") || name.startsWith("com/mojang/")) {
                        mappings.classes.add(internal);
                    }
                }
            }
        }
        return mappings.tiny();
    }

    private String tiny() {
        Map<String, String> names = new HashMap<>();
        int classNumber = 0, fieldNumber = 0, methodNumber = 0;
        for (String name : classes) {
            int dollar = name.lastIndexOf('$');
            String outer = dollar < 0 ? null : names.get(name.substring(0, dollar));
            names.put(name, (outer == null ? "net/minecraft/" : outer + "$") + "class_" + ++classNumber);
            // Methods that override nothing are numbered first, so an override can take its name below.
            for (Map.Entry<String, Integer> method : info(name).methods().entrySet()) {
                if (!method.getKey().startsWith("<") && overridden(name, method.getKey(), method.getValue()) == null) {
                    own.put(name + "." + method.getKey(), "method_" + ++methodNumber);
                }
            }
        }
        StringBuilder out = new StringBuilder("v1\tofficial\tintermediary\n");
        for (String name : classes) {
            out.append("CLASS\t").append(name).append('\t').append(names.get(name)).append('\n');
            for (String field : info(name).fields().keySet()) {
                int colon = field.indexOf(':');
                out.append("FIELD\t").append(name).append('\t').append(field.substring(colon + 1)).append('\t')
                        .append(field, 0, colon).append("\tfield_").append(++fieldNumber).append('\n');
            }
            for (String method : info(name).methods().keySet()) {
                String intermediary = method.startsWith("<") ? null : methodName(name, method);
                if (intermediary != null) {
                    int paren = method.indexOf('(');
                    out.append("METHOD\t").append(name).append('\t').append(method.substring(paren)).append('\t')
                            .append(method, 0, paren).append('\t').append(intermediary).append('\n');
                }
            }
        }
        return out.toString();
    }

    /** The intermediary name of {@code owner}'s method {@code method}, or null when it keeps its own. */
    private String methodName(String owner, String method) {
        String name = own.get(owner + "." + method);
        if (name != null) {
            return name;
        }
        String overridden = overridden(owner, method, info(owner).methods().get(method));
        return overridden == null || !classes.contains(overridden) ? null : methodName(overridden, method);
    }

    /**
     * The nearest parent of {@code owner} declaring a method {@code method} that the one with access
     * {@code access} overrides or implements, its superclass's line first, or null when there is none.
     */
    private String overridden(String owner, String method, int access) {
        if ((access & (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE)) != 0) {
            return null;
        }
        for (String parent : info(owner).parents()) {
            Info info = info(parent);
            Integer declared = info == null ? null : info.methods().get(method);
            if (declared != null && (declared & (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE)) == 0) {
                return parent;
            }
            String further = info == null ? null : overridden(parent, method, access);
            if (further != null) {
                return further;
            }
        }
        return null;
    }

    /** The class {@code name}, from the game jar or else the class path (the JDK's and libraries'), or null. */
    private Info info(String name) {
        if (infos.containsKey(name)) {
            return infos.get(name);
        }
        byte[] bytes = game.get(name);
        if (bytes == null) {
            try (InputStream in = ClassLoader.getSystemResourceAsStream(name + ".class")) {
                bytes = in == null ? null : in.readAllBytes();
            } catch (IOException e) {
                bytes = null;
            }
        }
        Info info = bytes == null ? null : read(bytes);
        infos.put(name, info);
        return info;
    }

    private static Info read(byte[] bytes) {
        Info info = new Info(new ArrayList<>(), new TreeMap<>(), new TreeMap<>());
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName,
                              String[] interfaces) {
                if (superName != null) {
                    info.parents().add(superName);
                }
                info.parents().addAll(List.of(interfaces));
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature,
                                           Object value) {
                info.fields().put(name + ":" + descriptor, access);
                return null;
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                             String[] exceptions) {
                info.methods().put(name + descriptor, access);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return info;
    }
}
