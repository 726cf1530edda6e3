/*
 * Builds a name table from Fabric intermediary names to Mojang names by joining two mappings on
 * the official names they share. readMojang works out the format of the Mojang file and passes it
 * to readProguard or readTsrg, while composeSrg uses readTsrg2. Each reader fills a Proguard
 * holder whose member keys are made of the official owner, the official name and the official
 * descriptor. The private compose then reads the Tiny file and records the
 * official-to-intermediary class names. Only after every line is read does it join each member to
 * its Mojang name, rewriting owners and descriptors into intermediary terms; overloaded methods,
 * and for SRG input unlisted methods, are computed separately and attached to the MappingTable.
 */
package io.github.jalberio.fabricated.core.remap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Composes Fabric's Tiny v1 intermediary mappings (official to intermediary names) with Mojang mappings in ProGuard,
 * TSRG or TSRG v2 form (official to Mojang names) into one {@link MappingTable} from intermediary to Mojang names.
 */
public final class MappingComposer {

    private MappingComposer() {}

    /** The {@code lo:hi:} line-number prefix of a ProGuard method line. */
    private static final Pattern LINE_PREFIX = Pattern.compile("^\\d+:\\d+:");

    /** The {@code :lo[:hi]} line-number suffix after a ProGuard method's closing parenthesis. */
    private static final Pattern LINE_SUFFIX = Pattern.compile("\\):\\d+(?::\\d+)?$");

    /** How far ahead the Mojang mappings are read to tell their format. */
    private static final int FORMAT_LOOKAHEAD = 65536;

    /**
     * Supplies field descriptors that TSRG v1 mappings omit, needed where one official field name carries several
     * Mojang names.
     */
    @FunctionalInterface
    public interface FieldDescriptors {

        /**
         * Answers null for every field, so readTsrg keeps no entry for an official field name that
         * has several Mojang names.
         */
        FieldDescriptors NONE = (mojangOwner, mojangName) -> null;

        /** The descriptor of field {@code mojangName} in the class {@code owner} (its Mojang name if known), or null. */
        String of(String owner, String mojangName) throws IOException;
    }

    /** Name tables read from the Mojang or SRG mappings, keyed by official names. */
    static final class Proguard {

        /** official {@code com/foo/Bar} -> Mojang {@code com/foo/Bar}. */
        final Map<String, String> classes = new HashMap<>();

        /** Mojang {@code com/foo/Bar} -> official {@code com/foo/Bar}, for remapping Mojang's reference types. */
        final Map<String, String> mojangToOfficial = new HashMap<>();

        /** Per official owner, {@code officialName:type} -> Mojang name, pending descriptor conversion. */
        final Map<String, Map<String, String>> rawFields = new HashMap<>();

        /** Per official owner, method signatures with types unconverted: {officialName, args, return, mojangName}. */
        final Map<String, List<String[]>> rawMethods = new HashMap<>();

        /**
         * Keys are the official owner, a dot, the official field name and the field descriptor in
         * official class names, for example abc.dI, each mapping to a Mojang name.
         */
        final Map<String, String> fields = new HashMap<>();
        /**
         * Keys have the same shape as for fields but carry the method descriptor, for example
         * abc.e(I)V; compose, plainMethods and overloadedMethods build or split keys in exactly
         * this form, with the dot placed just before the name.
         */
        final Map<String, String> methods = new HashMap<>();

        /** The Mojang name of the field {@code name} in {@code owner}, whatever its type; absent if it's ambiguous. */
        final Map<String, String> fieldsByName = new HashMap<>();

        /**
         * Prefers the exact name-and-descriptor entry and falls back to the name-only entry, which
         * readTsrg and readTsrg2 fill when no descriptor is known; gives null when neither exists.
         */
        String field(String owner, String name, String desc) {
            String exact = fields.get(owner + '.' + name + desc);
            return exact != null ? exact : fieldsByName.get(owner + '.' + name);
        }
    }

    /** Composes intermediary + Mojang into one table. */
    public static MappingTable compose(Reader intermediaryTiny, Reader mojangMappings) throws IOException,
            MappingException {
        // With FieldDescriptors.NONE, TSRG v1 fields that have several Mojang names stay unmapped.
        return compose(intermediaryTiny, mojangMappings, FieldDescriptors.NONE);
    }

    /** As {@link #compose(Reader, Reader)}, with descriptors for TSRG fields whose official name is ambiguous. */
    public static MappingTable compose(Reader intermediaryTiny, Reader mojangMappings,
            FieldDescriptors fieldDescriptors) throws IOException, MappingException {
        // plain is false here, so only members that intermediary lists are mapped and no
        // plain-method table is attached.
        return compose(intermediaryTiny, readMojang(mojangMappings, fieldDescriptors), false);
    }

    /**
     * Composes intermediary + TSRG v2 into one table, also mapping methods intermediary doesn't rename. Mojang's
     * mappings, when given, replace the class names read from the TSRG file.
     */
    public static MappingTable composeSrg(Reader intermediaryTiny, Reader srgMappings, Reader mojangMappings)
            throws IOException, MappingException {
        // Throws MappingException unless the first line is a tsrg2 header with at least two
        // namespaces.
        Proguard srg = readTsrg2(new BufferedReader(srgMappings));
        if (mojangMappings != null) {
            Map<String, String> mojangClasses = readMojang(mojangMappings, FieldDescriptors.NONE).classes;
            // Clearing first removes TSRG classes that Mojang's file doesn't name, so those
            // classes get no class mapping at all; the SRG member tables are kept unchanged.
            srg.classes.clear();
            srg.classes.putAll(mojangClasses);
        }
        return compose(intermediaryTiny, srg, true);
    }

    private static MappingTable compose(Reader intermediaryTiny, Proguard pg, boolean plain)
            throws IOException, MappingException {
        Map<String, String> classes = new HashMap<>();
        Map<String, Map<String, String>> members = new HashMap<>();
        // official -> intermediary class names, for remapping descriptors
        Map<String, String> officialToIntermediary = new HashMap<>();
        List<String[]> memberLines = new ArrayList<>();

        // The try block closes the intermediary reader once the header and every line have been
        // read.
        try (BufferedReader br = new BufferedReader(intermediaryTiny)) {
            String header = br.readLine();
            if (header == null) throw new MappingException("Empty intermediary file");
            String[] h = header.split("\t");
            // The column order matters, because member lines below are read with column three as
            // the official name and column four as the intermediary name.
            if (h.length < 3 || !h[0].equals("v1") || !h[1].equals("official") || !h[2].equals("intermediary"))
                throw new MappingException("Unexpected intermediary header: " + header
                    + " (expected 'v1\\tofficial\\tintermediary')");

            // Counts physical lines with the header included, so error messages give the real line
            // of the file.
            int lineNo = 1;
            for (String line; (line = br.readLine()) != null;) {
                lineNo++;
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] p = line.split("\t");
                // Line kinds other than CLASS, FIELD and METHOD match no case and are ignored.
                switch (p[0]) {
                    case "CLASS" -> {
                        if (p.length < 3) throw new MappingException("Malformed CLASS line " + lineNo);
                        officialToIntermediary.put(p[1], p[2]);
                        String mojangClass = pg.classes.get(p[1]);
                        // A class whose Mojang name equals its intermediary name gets no entry,
                        // and classes missing from the Mojang mappings are skipped.
                        if (mojangClass != null && !mojangClass.equals(p[2])) classes.put(p[2], mojangClass);
                    }
                    // Members are joined below, once every class's intermediary name is known.
                    case "FIELD", "METHOD" -> {
                        if (p.length < 5) throw new MappingException("Malformed " + p[0] + " line " + lineNo);
                        // Each kept array holds kind, official owner, official descriptor,
                        // official name and intermediary name, in that order.
                        memberLines.add(p);
                    }
                }
            }
        }
        for (String[] p : memberLines) {
            String owner = p[1], desc = p[2], official = p[3], intermediary = p[4];
            // Owner and descriptor here are official, matching the Proguard keys; fields may fall
            // back to the name-only entry, but methods need the exact descriptor.
            String mojangName = p[0].equals("FIELD")
                ? pg.field(owner, official, desc)
                : pg.methods.get(owner + '.' + official + desc);
            // Unmapped members, and members whose Mojang name equals the intermediary name, add
            // nothing.
            if (mojangName == null || mojangName.equals(intermediary)) continue;

            // Owners missing from the CLASS lines keep their official name, and so do unknown
            // class names inside descriptors.
            String intermediaryOwner = officialToIntermediary.getOrDefault(owner, owner);
            String intermediaryDesc = remapDescriptor(desc, officialToIntermediary);
            members.computeIfAbsent(intermediary, k -> new HashMap<>())
                   .put(intermediaryOwner + '.' + intermediary + intermediaryDesc, mojangName);
        }
        // Overloaded methods are always attached, while plain methods are attached only when plain
        // is set.
        MappingTable table = MappingTable.fromMembers(classes, members)
            .withOverloadedMethods(overloadedMethods(memberLines, pg, officialToIntermediary));
        return plain ? table.withPlainMembers(plainMethods(memberLines, pg, officialToIntermediary)) : table;
    }

    /**
     * Methods the mappings rename but intermediary doesn't list, keyed by intermediary owner, official name and
     * intermediary descriptor.
     */
    private static Map<String, String> plainMethods(List<String[]> memberLines, Proguard pg, Map<String, String> oti) {
        // Every method intermediary lists; those map through the ordinary route.
        Set<String> listed = new HashSet<>();
        // Official name + descriptor of methods intermediary renames somewhere.
        Set<String> renamed = new HashSet<>();
        // listed uses the same owner.name+descriptor shape as the Proguard.methods keys, so the
        // key of each entry can be tested against it directly.
        for (String[] p : memberLines) {
            if (!p[0].equals("METHOD")) continue;
            listed.add(p[1] + '.' + p[3] + p[2]);
            // renamed ignores the owner: if intermediary renames c(I)V in any class, c(I)V is left
            // out in every class.
            if (!p[3].equals(p[4])) renamed.add(p[3] + p[2]);
        }
        Map<String, String> plain = new HashMap<>();
        for (Map.Entry<String, String> m : pg.methods.entrySet()) {
            String key = m.getKey();
            int paren = key.indexOf('(');
            // Owner names use slashes, so the last dot before the parenthesis separates owner from
            // name; for a/b.c(I)V, paren is 5 and dot is 3, giving owner a/b and name c.
            int dot = key.lastIndexOf('.', paren);
            String owner = key.substring(0, dot);
            String official = key.substring(dot + 1, paren);
            String mojang = m.getValue();
            // Skip unrenamed methods, constructors and initializers, and anything intermediary already covers.
            if (official.equals(mojang)) continue;
            // Names such as <init> and <clinit> start with '<' and are passed over.
            if (official.startsWith("<")) continue;
            if (renamed.contains(official + key.substring(paren))) continue;
            if (listed.contains(key)) continue;
            String intermediaryOwner = oti.getOrDefault(owner, owner);
            // The key keeps the official name, because intermediary leaves it unrenamed, while the
            // owner and the descriptor are rewritten to intermediary classes.
            plain.put(intermediaryOwner + '.' + official + remapDescriptor(key.substring(paren), oti), mojang);
        }
        return plain;
    }

    /**
     * Intermediary method names to match on the descriptor as well as the name, because their Mojang name is shared by
     * more than one method of the owner; each maps to its intermediary descriptor.
     */
    private static Map<String, String> overloadedMethods(List<String[]> memberLines, Proguard pg, Map<String, String> oti) {
        // Per official owner, how many methods carry each Mojang name.
        Map<String, Map<String, Integer>> named = new HashMap<>();
        for (Map.Entry<String, String> e : pg.methods.entrySet()) {
            String key = e.getKey();
            // The owner is split off at the last dot before the parenthesis, as in plainMethods;
            // two entries of one owner both named tick give tick a count of 2.
            String owner = key.substring(0, key.lastIndexOf('.', key.indexOf('(')));
            named.computeIfAbsent(owner, k -> new HashMap<>()).merge(e.getValue(), 1, Integer::sum);
        }

        Map<String, String> descriptors = new HashMap<>(); // intermediary name -> its (first) descriptor
        Set<String> ambiguous = new HashSet<>();           // ... names that match more than one descriptor: no answer there
        Set<String> shared = new HashSet<>();              // ... names whose Mojang name several methods of the owner share
        for (String[] p : memberLines) {
            if (!p[0].equals("METHOD")) continue;
            // The first descriptor seen for an intermediary name is kept, and a different one
            // later marks the name ambiguous; this runs before the Mojang lookup, so unmapped
            // lines count too.
            String seen = descriptors.putIfAbsent(p[4], p[2]);
            if (seen != null && !seen.equals(p[2])) ambiguous.add(p[4]);
            // Constructors and initializers are left out.
            String mojang = pg.methods.get(p[1] + '.' + p[3] + p[2]);
            // Mojang names starting with '<' are passed over.
            if (mojang == null || mojang.startsWith("<")) continue;
            // An owner or a Mojang name missing from the counts gives 0, so it never counts as
            // shared.
            int arity = named.getOrDefault(p[1], Map.of()).getOrDefault(mojang, 0);
            if (arity > 1) shared.add(p[4]);
        }
        Map<String, String> overloaded = new HashMap<>();
        for (String name : shared) {
            // A shared name maps to its single descriptor, rewritten to intermediary classes;
            // shared names that also carry several descriptors are dropped, since no one
            // descriptor fits them.
            if (!ambiguous.contains(name)) overloaded.put(name, remapDescriptor(descriptors.get(name), oti));
        }
        return overloaded;
    }

    static Proguard readMojang(Reader reader, FieldDescriptors fieldDescriptors) throws IOException, MappingException {
        // The buffer supports mark and reset, and the chosen reader then consumes it from the
        // start.
        BufferedReader br = new BufferedReader(reader);
        // reset only succeeds if the skipped blank and comment lines plus the first real line fit
        // within FORMAT_LOOKAHEAD characters; beyond that BufferedReader throws IOException.
        br.mark(FORMAT_LOOKAHEAD);
        String first = br.readLine();
        while (first != null && (first.isBlank() || first.stripLeading().startsWith("#"))) first = br.readLine();
        // Rewinding lets the chosen reader see the whole input, so its line numbers stay right.
        br.reset();
        if (first != null && first.startsWith("tsrg2 "))
            throw new MappingException("Mojang's mappings are in TSRG v2, which Fabricated doesn't read");
        // An arrow on the first real line means ProGuard, and anything else means TSRG v1; empty
        // or comment-only input goes to readProguard and yields empty tables.
        return first != null && !first.contains(" -> ") ? readTsrg(br, fieldDescriptors) : readProguard(br);
    }

    /**
     * Reads TSRG v2: a header naming the namespaces, then classes and members with one name per namespace. The first
     * namespace is taken as official and the second as the target name.
     */
    static Proguard readTsrg2(BufferedReader br) throws IOException, MappingException {
        String header = br.readLine();
        // A missing first line yields no columns, so the check below throws with a null header.
        String[] cols = header == null ? new String[0] : header.strip().split(" ");
        if (cols.length < 3 || !cols[0].equals("tsrg2"))
            throw new MappingException("Not TSRG v2 mappings: the first line is " + header);
        // For a header of tsrg2 obf srg id, namespaces is 3: a class line has three names, a field
        // without a descriptor has three tokens, and a method or a field with a descriptor has
        // four.
        int namespaces = cols.length - 1;
        Proguard pg = new Proguard();
        Set<String> sharedFieldNames = new HashSet<>();
        String currentOfficial = null;
        int lineNo = 1;
        for (String line; (line = br.readLine()) != null;) {
            lineNo++;
            if (line.isBlank() || line.startsWith("\t\t") || line.stripLeading().startsWith("#")) continue; // nested lines such as parameters

            String[] p = line.strip().split(" ");
            // Lines without a leading tab are classes; only the first two names are kept, as
            // official and target.
            if (!line.startsWith("\t")) {
                if (p.length != namespaces) throw new MappingException("Malformed class line " + lineNo + ": " + line);
                // mojangToOfficial stays empty here, and descriptors are used exactly as written.
                pg.classes.put(p[0], p[1]);
                currentOfficial = p[0];
            } else {
                if (currentOfficial == null) throw new MappingException("Member before any class at line " + lineNo);
                if (p.length == namespaces) {
                    // Field without descriptor: keyed by name, dropped below if the name maps to more than one target.
                    String key = currentOfficial + '.' + p[0];
                    // The first target name is kept; a different later name marks the key so that
                    // the removal after the loop drops it, while repeats of the same name are
                    // harmless.
                    String prior = pg.fieldsByName.putIfAbsent(key, p[1]);
                    if (prior != null && !prior.equals(p[1])) sharedFieldNames.add(key);
                } else if (p.length == namespaces + 1 && p[1].startsWith("(")) {
                    // Method: name, descriptor, then the other namespaces' names.
                    pg.methods.put(currentOfficial + '.' + p[0] + p[1], p[2]);
                } else if (p.length == namespaces + 1) {
                    // Fields that carry a descriptor go only into the exact table, never into
                    // fieldsByName.
                    pg.fields.put(currentOfficial + '.' + p[0] + p[1], p[2]);
                } else {
                    // Any other token count, including more or fewer names than the header
                    // declares, is rejected.
                    throw new MappingException("Malformed member line " + lineNo + ": " + line);
                }
            }
        }
        // The removal waits until all lines are read, so a name seen once, then differently, then
        // again is still removed.
        pg.fieldsByName.keySet().removeAll(sharedFieldNames);
        return pg;
    }

    /**
     * Reads TSRG v1 (Mojang name first, official second). Where one official field name has several Mojang names, the
     * field descriptors come from {@code fieldDescriptors}.
     */
    static Proguard readTsrg(BufferedReader br, FieldDescriptors fieldDescriptors) throws IOException, MappingException {
        Proguard pg = new Proguard();
        Map<String, Map<String, List<String>>> rawFields = new HashMap<>(); // official owner -> official field name -> Mojang names
        List<String[]> rawMethods = new ArrayList<>(); // {official owner, official name, descriptor with Mojang types, mojangName}
        String currentOfficial = null;
        int lineNo = 0;
        for (String line; (line = br.readLine()) != null;) {
            lineNo++;
            if (line.isBlank() || line.stripLeading().startsWith("#")) continue;
            String[] p = line.strip().split(" ");
            // Blank lines were already skipped, so charAt(0) is in range; any leading whitespace
            // marks a member line.
            if (!Character.isWhitespace(line.charAt(0))) {
                if (p.length != 2) throw new MappingException("Malformed class line " + lineNo + ": " + line);
                // p[0] is the Mojang name and p[1] the official one, and both directions are
                // recorded.
                pg.classes.put(p[1], p[0]);
                pg.mojangToOfficial.put(p[0], p[1]);
                currentOfficial = p[1];
            } else {
                if (currentOfficial == null) throw new MappingException("Member before any class at line " + lineNo);
                if (p.length == 2) {
                    // Every Mojang name for an official field name is collected in order;
                    // duplicates are kept, so one Mojang name listed twice still takes the
                    // descriptor path.
                    rawFields.computeIfAbsent(currentOfficial, k -> new HashMap<>())
                             .computeIfAbsent(p[1], k -> new ArrayList<>()).add(p[0]);
                } else if (p.length == 3 && p[1].startsWith("(")) {
                    // Descriptors here use Mojang class names and wait until every class is read,
                    // because a method may name a class declared later in the file.
                    rawMethods.add(new String[] { currentOfficial, p[2], p[1], p[0] });
                } else {
                    throw new MappingException("Malformed member line " + lineNo + ": " + line);
                }
            }
        }
        // Methods with the rest of the table known, so the descriptors resolve completely.
        for (String[] m : rawMethods) {
            // Rewriting to official classes makes the key match the official descriptor on Tiny
            // lines; unknown classes stay as written.
            pg.methods.put(m[0] + '.' + m[1] + remapDescriptor(m[2], pg.mojangToOfficial), m[3]);
        }
        // Fields: a single Mojang name is keyed by name alone; several need each one's descriptor.
        for (Map.Entry<String, Map<String, List<String>>> owner : rawFields.entrySet()) {
            String officialOwner = owner.getKey();
            for (Map.Entry<String, List<String>> field : owner.getValue().entrySet()) {
                List<String> mojangNames = field.getValue();
                if (mojangNames.size() == 1) {
                    pg.fieldsByName.put(officialOwner + '.' + field.getKey(), mojangNames.get(0));
                    continue;
                }
                for (String mojangName : mojangNames) {
                    // Descriptors are looked up by the owner's Mojang name.
                    String desc = fieldDescriptors.of(pg.classes.getOrDefault(officialOwner, officialOwner), mojangName);
                    // A null descriptor leaves that Mojang name out, so with FieldDescriptors.NONE
                    // every such field stays unmapped.
                    if (desc != null) {
                        // The supplied descriptor is in Mojang class names and is rewritten to
                        // official names before keying.
                        pg.fields.put(officialOwner + '.' + field.getKey() + remapDescriptor(desc, pg.mojangToOfficial),
                            mojangName);
                    }
                }
            }
        }
        return pg;
    }

    /** Reads ProGuard, keeping every name/type pair and resolving descriptors once all classes are known. */
    static Proguard readProguard(Reader in) throws IOException, MappingException {
        Proguard pg = new Proguard();
        String currentOfficial = null;
        // Closing br also closes the reader it wraps.
        try (BufferedReader br = new BufferedReader(in)) {
            int lineNo = 0;
            for (String line; (line = br.readLine()) != null;) {
                lineNo++;
                if (line.isBlank() || line.stripLeading().startsWith("#")) continue;
                if (!Character.isWhitespace(line.charAt(0))) {
                    int arrow = line.indexOf(" -> ");
                    // Class lines look like net.foo.Bar -> abc: and must end with a colon.
                    if (arrow < 0 || !line.endsWith(":"))
                        throw new MappingException("Malformed class line " + lineNo + ": " + line);
                    // Dots become slashes so the names match the internal form used in descriptors
                    // and in the Tiny file.
                    String mojang = line.substring(0, arrow).replace('.', '/');
                    String official = line.substring(arrow + 4, line.length() - 1).replace('.', '/');
                    pg.classes.put(official, mojang);
                    pg.mojangToOfficial.put(mojang, official);
                    currentOfficial = official;
                    continue;
                }
                if (currentOfficial == null) throw new MappingException("Member before any class at line " + lineNo);
                String member = line.strip();
                int arrow = member.indexOf(" -> ");
                if (arrow < 0) throw new MappingException("Malformed member line " + lineNo + ": " + line);
                String left = member.substring(0, arrow);
                String official = member.substring(arrow + 4);
                int paren = left.indexOf('(');
                if (paren < 0) {
                    // Field: "<type> <mojangName>", the name following the last space.
                    int space = left.lastIndexOf(' ');
                    if (space < 0) throw new MappingException("Malformed field line " + lineNo);
                    String type = left.substring(0, space);
                    String mojangName = left.substring(space + 1);
                    // The type is kept as written, such as int[] or net.foo.Bar, until all classes
                    // are known; a second line with the same official name and type overwrites the
                    // first.
                    pg.rawFields.computeIfAbsent(currentOfficial, k -> new HashMap<>()).put(official + ':' + type, mojangName);
                } else {
                    // Method: "[lo:hi:]<ret> <mojangName>(<args>)[:lo:hi]"
                    left = LINE_PREFIX.matcher(left).replaceFirst("");
                    left = LINE_SUFFIX.matcher(left).replaceFirst(")");
                    // For 12:34:void tick(int):56:78 -> a, stripping leaves void tick(int), giving
                    // return type void, name tick and argument list int.
                    int space = left.indexOf(' ');
                    if (space < 0) throw new MappingException("Malformed method line " + lineNo);
                    String ret = left.substring(0, space);
                    String rest = left.substring(space + 1);
                    int p = rest.indexOf('(');
                    int close = rest.lastIndexOf(')');
                    // A name must come before the opening parenthesis, and a closing one must
                    // follow it.
                    if (p <= 0 || close < p) throw new MappingException("Malformed method line " + lineNo + ": " + line);
                    String mojangName = rest.substring(0, p);
                    String args = rest.substring(p + 1, close);
                    // Several lines for one method, such as those with different line ranges, are
                    // all stored; they resolve to the same key below, and the last one wins.
                    pg.rawMethods.computeIfAbsent(currentOfficial, k -> new ArrayList<>())
                             .add(new String[] { official, args, ret, mojangName });
                }
            }
        }
        // Second pass: every class is known, so descriptors can be built.
        for (Map.Entry<String, Map<String, String>> e : pg.rawFields.entrySet()) {
            for (Map.Entry<String, String> f : e.getValue().entrySet()) {
                String key = f.getKey();
                // Official field names contain no colon, so the first colon splits off the type.
                int sep = key.indexOf(':');
                String official = key.substring(0, sep);
                String desc = typeToDescriptor(key.substring(sep + 1), pg.mojangToOfficial);
                pg.fields.put(e.getKey() + '.' + official + desc, f.getValue());
            }
        }
        for (Map.Entry<String, List<String[]>> e : pg.rawMethods.entrySet()) {
            for (String[] m : e.getValue()) {
                StringBuilder desc = new StringBuilder("(");
                // Arguments are separated by commas with no spaces; an empty list gives just the
                // parentheses.
                if (!m[1].isEmpty()) for (String arg : m[1].split(",")) desc.append(typeToDescriptor(arg, pg.mojangToOfficial));
                desc.append(')').append(typeToDescriptor(m[2], pg.mojangToOfficial));
                // A method a(int) returning void on official owner abc is keyed abc.a(I)V.
                pg.methods.put(e.getKey() + '.' + m[0] + desc, m[3]);
            }
        }
        return pg;
    }

    /** A Java type as written in ProGuard ({@code ThreadLocalRandom[]}, {@code int}) as a descriptor fragment. */
    static String typeToDescriptor(String type, Map<String, String> classes) {
        int dims = 0;
        String t = type;
        // Each trailing [] adds one dimension, so int[][] becomes [[I.
        while (t.endsWith("[]")) { dims++; t = t.substring(0, t.length() - 2); }
        String base = switch (t) {
            case "void" -> "V";
            case "boolean" -> "Z";
            case "byte" -> "B";
            case "char" -> "C";
            case "short" -> "S";
            case "int" -> "I";
            case "long" -> "J";
            case "float" -> "F";
            case "double" -> "D";
            default -> {
                // net.foo.Bar becomes net/foo/Bar and then its official name through the map, for
                // example Labc;, while an unmapped type such as java.lang.String gives
                // Ljava/lang/String;.
                String cls = t.replace('.', '/');
                yield "L" + classes.getOrDefault(cls, cls) + ";";
            }
        };
        return "[".repeat(dims) + base;
    }

    /** Rewrites {@code L<name>;} segments of a descriptor through the class map, names we don't know passing through. */
    static String remapDescriptor(String desc, Map<String, String> classes) {
        StringBuilder sb = new StringBuilder(desc.length());
        for (int i = 0; i < desc.length();) {
            char c = desc.charAt(i);
            // Outside a class name the letter L can only begin one, since primitives use other
            // letters, so each L starts a segment that runs to the next semicolon.
            if (c == 'L') {
                int end = desc.indexOf(';', i);
                if (end < 0) return desc; // malformed; emit as-is rather than guess
                String name = desc.substring(i + 1, end);
                // (Labc;[I)V with abc mapped to net/foo/Bar gives (Lnet/foo/Bar;[I)V; brackets and
                // primitives are copied one character at a time.
                sb.append('L').append(classes.getOrDefault(name, name)).append(';');
                i = end + 1;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }
}
