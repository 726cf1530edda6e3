/*
 * Holds the composed name table from Fabric intermediary names to Mojang names, as
 * MappingComposer builds it, and answers the remappers' lookups. Classes are kept in both
 * directions. Members are grouped per intermediary name, each keyed by intermediary owner, name
 * and intermediary descriptor; alongside them sits the one Mojang name of every intermediary name
 * that has only one, for lookups that know no owner. Overloaded methods and, for SRG input, plain
 * methods ride along in their own maps. Every map is copied in and never changed, so one table is
 * shared by every thread. serialize writes the whole table to a blob with a magic number and a
 * format version, and deserialize reads it back, rejecting anything else with an IOException.
 */
package io.github.jalberio.fabricated.core.remap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An immutable table from intermediary class and member names to Mojang names.
 *
 * <p>Owners and descriptors in member keys are always in intermediary names, as the classes
 * being remapped carry them.
 */
public final class MappingTable {

    /** "FBMT", the first four bytes of every serialized table. */
    private static final int MAGIC = 0x46424d54;

    /** Bumped whenever the blob layout changes, so older blobs are composed again. */
    private static final int FORMAT = 1;

    /** Intermediary class -> Mojang class, only where the two differ. */
    private final Map<String, String> classes;

    /** Mojang class -> intermediary class, the reverse of {@link #classes}. */
    private final Map<String, String> unmapped;

    /** Intermediary member name -> {@code "<intOwner>.<intName><intDesc>"} -> Mojang name. */
    private final Map<String, Map<String, String>> members;

    /** Intermediary member name -> its Mojang name, for the names that have exactly one. */
    private final Map<String, String> flat;

    /** Intermediary method name -> intermediary descriptor, for methods whose Mojang name is overloaded. */
    private final Map<String, String> overloaded;

    /** {@code "<intOwner>.<officialName><intDesc>"} -> Mojang name, for methods intermediary leaves unrenamed. */
    private final Map<String, String> plain;

    /** Name followed by descriptor of every plain method, whatever its owner. */
    private final Set<String> plainMethods;

    private MappingTable(Map<String, String> classes, Map<String, String> unmapped,
            Map<String, Map<String, String>> members, Map<String, String> flat,
            Map<String, String> overloaded, Map<String, String> plain, Set<String> plainMethods) {
        this.classes = classes;
        this.unmapped = unmapped;
        this.members = members;
        this.flat = flat;
        this.overloaded = overloaded;
        this.plain = plain;
        this.plainMethods = plainMethods;
    }

    /**
     * A table of {@code classes} (intermediary -> Mojang) and {@code members} (intermediary name ->
     * {@code "<intOwner>.<intName><intDesc>"} -> Mojang name), with no overloaded or plain methods.
     */
    public static MappingTable fromMembers(Map<String, String> classes, Map<String, Map<String, String>> members) {
        Map<String, String> unmapped = new HashMap<>();
        // Two intermediary classes with one Mojang name would be a broken mapping; the first one
        // met keeps the reverse entry.
        for (Map.Entry<String, String> c : classes.entrySet()) {
            unmapped.putIfAbsent(c.getValue(), c.getKey());
        }
        Map<String, Map<String, String>> copied = new HashMap<>();
        Map<String, String> flat = new HashMap<>();
        for (Map.Entry<String, Map<String, String>> m : members.entrySet()) {
            copied.put(m.getKey(), Map.copyOf(m.getValue()));
            // A name declared on several owners, as an overridden method is, still has one
            // answer when every owner agrees on the Mojang name.
            Set<String> names = new HashSet<>(m.getValue().values());
            if (names.size() == 1) {
                flat.put(m.getKey(), names.iterator().next());
            }
        }
        return new MappingTable(Map.copyOf(classes), Map.copyOf(unmapped), Map.copyOf(copied),
                Map.copyOf(flat), Map.of(), Map.of(), Set.of());
    }

    /** This table with {@code overloaded} (intermediary method name -> intermediary descriptor) attached. */
    public MappingTable withOverloadedMethods(Map<String, String> overloaded) {
        return new MappingTable(classes, unmapped, members, flat, Map.copyOf(overloaded), plain, plainMethods);
    }

    /** This table with {@code plain} ({@code "<intOwner>.<officialName><intDesc>"} -> Mojang name) attached. */
    public MappingTable withPlainMembers(Map<String, String> plain) {
        Set<String> methods = new HashSet<>();
        for (String key : plain.keySet()) {
            // The owner ends at the last dot before the descriptor, as in the composer's keys.
            methods.add(key.substring(key.lastIndexOf('.', key.indexOf('(')) + 1));
        }
        return new MappingTable(classes, unmapped, members, flat, overloaded, Map.copyOf(plain), Set.copyOf(methods));
    }

    // ----- persistence -----

    /** The whole table as a blob that {@link #deserialize} reads back. */
    public byte[] serialize() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(1 << 20);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(FORMAT);
            writeMap(out, classes);
            out.writeInt(members.size());
            for (Map.Entry<String, Map<String, String>> m : members.entrySet()) {
                writeString(out, m.getKey());
                writeMap(out, m.getValue());
            }
            writeMap(out, overloaded);
            writeMap(out, plain);
        } catch (IOException e) {
            // A byte array stream never fails.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads back a table {@link #serialize} wrote.
     *
     * @throws IOException the blob is not a whole table of this format
     */
    public static MappingTable deserialize(byte[] data) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(data);
        if (readInt(in) != MAGIC) throw new IOException("Not a mapping table");
        int format = readInt(in);
        if (format != FORMAT) throw new IOException("Mapping table format " + format + ", expected " + FORMAT);
        Map<String, String> classes = readMap(in);
        Map<String, Map<String, String>> members = new HashMap<>();
        for (int i = readCount(in); i > 0; i--) {
            String name = readString(in);
            members.put(name, readMap(in));
        }
        Map<String, String> overloaded = readMap(in);
        Map<String, String> plain = readMap(in);
        if (in.hasRemaining()) throw new IOException("Mapping table has " + in.remaining() + " trailing bytes");
        return fromMembers(classes, members).withOverloadedMethods(overloaded).withPlainMembers(plain);
    }

    private static void writeMap(DataOutputStream out, Map<String, String> map) throws IOException {
        out.writeInt(map.size());
        for (Map.Entry<String, String> e : map.entrySet()) {
            writeString(out, e.getKey());
            writeString(out, e.getValue());
        }
    }

    /** A length in bytes, then the UTF-8 bytes; unlike writeUTF, no length limit. */
    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(utf8.length);
        out.write(utf8);
    }

    private static Map<String, String> readMap(ByteBuffer in) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (int i = readCount(in); i > 0; i--) {
            String key = readString(in);
            map.put(key, readString(in));
        }
        return map;
    }

    private static String readString(ByteBuffer in) throws IOException {
        int length = readCount(in);
        // Checked before allocating, so a corrupt length can't ask for a huge array.
        if (length > in.remaining()) throw new IOException("Mapping table is truncated");
        byte[] utf8 = new byte[length];
        in.get(utf8);
        return new String(utf8, StandardCharsets.UTF_8);
    }

    private static int readCount(ByteBuffer in) throws IOException {
        int count = readInt(in);
        if (count < 0) throw new IOException("Mapping table has a negative count");
        return count;
    }

    private static int readInt(ByteBuffer in) throws IOException {
        if (in.remaining() < Integer.BYTES) throw new IOException("Mapping table is truncated");
        return in.getInt();
    }

    // ----- sizes -----

    /** How many classes change name. */
    public int classCount() {
        return classes.size();
    }

    /** How many member entries the table holds, plain methods included. */
    public int memberCount() {
        int count = plain.size();
        for (Map<String, String> byKey : members.values()) {
            count += byKey.size();
        }
        return count;
    }

    // ----- lookups -----

    /** The Mojang name of intermediary class {@code name}; any other name comes back unchanged. */
    public String mapClass(String name) {
        return classes.getOrDefault(name, name);
    }

    /** The intermediary name of Mojang class {@code name}; any other name comes back unchanged. */
    public String unmapClass(String name) {
        return unmapped.getOrDefault(name, name);
    }

    /**
     * The Mojang name of member {@code name} referenced on intermediary {@code owner} with
     * intermediary descriptor {@code desc}; {@code name} itself when the table can't tell.
     *
     * <p>The entry of the owner itself decides first. A member referenced on a class that only
     * inherits it, such as a subclass or a mod's own class, has no entry there; then the one
     * Mojang name the intermediary name has wherever it is declared is used, and failing that the
     * one that every declaration with this descriptor agrees on.
     */
    public String mapMember(String owner, String name, String desc) {
        Map<String, String> byKey = members.get(name);
        if (byKey == null) {
            return name;
        }
        String exact = byKey.get(owner + '.' + name + desc);
        if (exact != null) {
            return exact;
        }
        String only = flat.get(name);
        if (only != null) {
            return only;
        }
        // Owners hold slashes, never dots, so the dot before the name ends every owner.
        String suffix = '.' + name + desc;
        String found = null;
        for (Map.Entry<String, String> e : byKey.entrySet()) {
            if (e.getKey().endsWith(suffix)) {
                if (found != null && !found.equals(e.getValue())) {
                    return name;
                }
                found = e.getValue();
            }
        }
        return found != null ? found : name;
    }

    /**
     * The Mojang name of intermediary member {@code name} wherever it is declared, or null when
     * the table has no entry for it or its declarations carry different Mojang names.
     */
    public String mapMemberFlat(String name) {
        return flat.get(name);
    }

    /** The intermediary descriptor of overloaded method {@code name}, or null when it isn't one. */
    public String overloadedDescriptor(String name) {
        return overloaded.get(name);
    }

    /** Whether some overloaded method needs its descriptor to stay unambiguous. */
    public boolean hasOverloadedMethods() {
        return !overloaded.isEmpty();
    }

    /** Whether the table maps methods that intermediary leaves unrenamed (SRG input only). */
    public boolean hasPlainMembers() {
        return !plain.isEmpty();
    }

    /** Whether some class declares plain method {@code name} with intermediary descriptor {@code desc}. */
    public boolean isPlainMethod(String name, String desc) {
        return plainMethods.contains(name + desc);
    }

    /**
     * The Mojang name of plain method {@code name}{@code desc} as {@code owner} itself declares
     * it, or null when the owner declares no such plain method.
     */
    public String ownPlainMethod(String owner, String name, String desc) {
        return plain.get(owner + '.' + name + desc);
    }

    /**
     * The Mojang name of plain method {@code name}{@code desc} on {@code owner}, or null when there
     * is no owner or the table maps no such method for it.
     */
    public String mapPlainMethod(String owner, String name, String desc) {
        if (owner == null || !isPlainMethod(name, desc)) {
            return null;
        }
        return ownPlainMethod(owner, name, desc);
    }
}
