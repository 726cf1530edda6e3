/*
 * Serves the vanilla game's classes under Mojang's names when only the official (obfuscated) jar
 * is at hand. Mojang's mapping file is opened and read through MappingComposer.readMojang the
 * first time a class is asked for, under the instance's monitor; a failure to read it is kept and
 * reported again on every later read. A read maps the Mojang name to the official one, takes
 * those bytes from the official source and runs them through a ClassRemapper into Mojang names.
 * Members referenced on a class that only inherits them are looked up on its ancestors, nearest
 * first, whose parents are read from the official classes and cached; lambda sites get the name
 * of the interface method they implement.
 */
package io.github.jalberio.fabricated.core.remap;

import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.MethodRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * The classes of an official game jar, read in Mojang's names through Mojang's mappings.
 */
public final class OfficialClasses implements ClassBytesSource {

    /** Opens Mojang's mapping file (ProGuard or TSRG); called at most once, at the first read. */
    @FunctionalInterface
    public interface MappingsReader {
        Reader open() throws IOException;
    }

    private final ClassBytesSource official;
    private final MappingsReader mappings;

    /** Null until the first read has loaded the mappings. */
    private volatile ToMojang names;

    /** Read and written only under the instance's monitor. */
    private Exception failure;

    /**
     * Serves the classes of {@code official}, which holds them under their official names, in
     * Mojang's names as the file {@code mappings} opens gives them.
     *
     * @param official the official game classes
     * @param mappings opens Mojang's mapping file, once the first class is asked for
     */
    public OfficialClasses(ClassBytesSource official, MappingsReader mappings) {
        this.official = official;
        this.mappings = mappings;
    }

    @Override
    public byte[] read(String internalName) throws IOException {
        ToMojang names = names();
        String officialName = names.pg.mojangToOfficial.get(internalName);
        if (officialName == null) {
            // A name the mappings don't list is read as it stands, unless it is the official name
            // of a class they rename, which the official source holds under another class.
            if (names.pg.classes.containsKey(internalName)) {
                return null;
            }
            officialName = internalName;
        }
        byte[] data = official.read(officialName);
        if (data == null) {
            return null;
        }
        ClassReader reader = new ClassReader(data);
        // Renaming leaves every instruction the same length, so frames and maximums are copied.
        ClassWriter writer = new ClassWriter(0);
        reader.accept(new LambdaAwareRemapper(writer, names), 0);
        return writer.toByteArray();
    }

    /** The mappings, read at the first call; a failed read is thrown again on every call. */
    private ToMojang names() throws IOException {
        ToMojang loaded = names;
        if (loaded != null) {
            return loaded;
        }
        synchronized (this) {
            if (names == null && failure == null) {
                try (Reader reader = mappings.open()) {
                    names = new ToMojang(
                            MappingComposer.readMojang(reader, MappingComposer.FieldDescriptors.NONE), official);
                } catch (IOException | MappingException | RuntimeException e) {
                    failure = e;
                }
            }
            if (failure != null) {
                throw new IOException("Mojang's mappings could not be read: " + failure.getMessage(), failure);
            }
            return names;
        }
    }

    /** Renames official class and member names to Mojang's. */
    private static final class ToMojang extends Remapper {

        final MappingComposer.Proguard pg;

        /** The direct parents of official classes; an empty list for a class the jar lacks. */
        private final Map<String, List<String>> parents = new ConcurrentHashMap<>();

        private final Function<String, List<String>> readParents;

        ToMojang(MappingComposer.Proguard pg, ClassBytesSource official) {
            this.pg = pg;
            Supertypes files = Supertypes.ofClassFiles(name -> {
                try {
                    return official.read(name);
                } catch (IOException e) {
                    return null;
                }
            });
            this.readParents = name -> {
                List<String> direct = files.of(name);
                return direct != null ? direct : List.of();
            };
        }

        @Override
        public String map(String internalName) {
            return pg.classes.getOrDefault(internalName, internalName);
        }

        @Override
        public String mapMethodName(String owner, String name, String descriptor) {
            // Constructors and initializers keep their names.
            if (name.startsWith("<")) {
                return name;
            }
            String mojang = declared(owner, type -> pg.methods.get(type + '.' + name + descriptor));
            return mojang != null ? mojang : name;
        }

        @Override
        public String mapFieldName(String owner, String name, String descriptor) {
            String mojang = declared(owner, type -> pg.field(type, name, descriptor));
            return mojang != null ? mojang : name;
        }

        @Override
        public String mapRecordComponentName(String owner, String name, String descriptor) {
            // A record component carries the name of its field.
            return mapFieldName(owner, name, descriptor);
        }

        /**
         * The Mojang name {@code lookup} gives on {@code owner} or, when the owner has none, on the
         * nearest ancestor that has one, breadth-first; null when none has.
         */
        private String declared(String owner, Function<String, String> lookup) {
            String own = lookup.apply(owner);
            if (own != null) {
                return own;
            }
            Set<String> seen = new HashSet<>(Set.of(owner));
            Deque<String> queue = new ArrayDeque<>(List.of(owner));
            while (!queue.isEmpty()) {
                for (String type : parents.computeIfAbsent(queue.poll(), readParents)) {
                    if (!seen.add(type)) {
                        continue;
                    }
                    String inherited = lookup.apply(type);
                    if (inherited != null) {
                        return inherited;
                    }
                    queue.add(type);
                }
            }
            return null;
        }
    }

    /**
     * A {@link ClassRemapper} that names each {@code LambdaMetafactory} site after the interface
     * method it implements, which the stock remapping, knowing no owner there, leaves unchanged.
     */
    private static final class LambdaAwareRemapper extends ClassRemapper {

        LambdaAwareRemapper(ClassVisitor next, ToMojang names) {
            super(next, names);
        }

        @Override
        protected MethodVisitor createMethodRemapper(MethodVisitor methodVisitor) {
            return new MethodRemapper(api, methodVisitor, remapper) {
                @Override
                public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrap,
                        Object... arguments) {
                    // The site returns the functional interface, and the first bootstrap argument
                    // is the erased descriptor of its method, both still in official names here.
                    Type returned = Type.getReturnType(descriptor);
                    if (bootstrap.getOwner().equals("java/lang/invoke/LambdaMetafactory")
                            && arguments.length > 0
                            && arguments[0] instanceof Type sam
                            && sam.getSort() == Type.METHOD
                            && returned.getSort() == Type.OBJECT) {
                        name = remapper.mapMethodName(returned.getInternalName(), name, sam.getDescriptor());
                    }
                    super.visitInvokeDynamicInsn(name, descriptor, bootstrap, arguments);
                }
            };
        }
    }
}
