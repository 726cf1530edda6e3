/*
 * Finds which Fabric mod's mixin stopped a launch and keeps a small JSON record of such failures.
 * A caught throwable is flattened by chain into a capped depth-first list of class names and
 * messages. find then matches Mixin's own messages to pull out the mixin and its mod, which yields
 * a Named. A Failure ties that mixin to its mod's jar hash, and Log persists it together with the
 * Launch versions. Log.load returns only entries whose launch and jar hash still match and
 * rewrites the file without the rest, while Log.record appends new entries and drops the oldest
 * past the cap.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.archive.AtomicFiles;
import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MixinFailures {
    public static final String FILE_NAME = "mixin-failures.json";

    /**
     * When record adds past this cap, the oldest entries are dropped first.
     */
    static final int MAX_ENTRIES = 64;

    /**
     * Longest reason kept; clean cuts longer text to this length, ending in "...".
     */
    static final int MAX_REASON = 600;

    /**
     * read refuses a file larger than this (256 KiB) before reading any bytes.
     */
    private static final int MAX_FILE = 256 * 1024;

    /**
     * Cap on how many throwables chain flattens, so a deep or wide graph stays bounded.
     */
    private static final int MAX_CHAIN = 64;

    /**
     * Messages longer than this are cut before matching, bounding regex work.
     */
    private static final int MAX_MESSAGE = 16 * 1024;

    private static final int MAX_FIELD = 200;

    private static final int VERSION = 1;

    /**
     * Captures three groups: the mixin config file, the mixin class, and the mod id. For example
     * "foo.mixins.json:client.BarMixin from mod foo" gives "foo.mixins.json", "client.BarMixin"
     * and "foo".
     */
    private static final String NAME = "([A-Za-z0-9_.$-]{1," + MAX_FIELD + "}\\.json):"
            + "([A-Za-z_$][A-Za-z0-9_$]*(?:\\.[A-Za-z_$][A-Za-z0-9_$]*)*) "
            + "from mod ([^\\s\\]-]{1,100})";

    private static final Pattern NAMED = Pattern.compile(NAME);

    /**
     * Mixin's full apply-failure line, with the mixin named inside the first brackets, so it
     * carries the same three groups as NAME.
     */
    private static final Pattern FAILED = Pattern.compile("Mixin \\[" + NAME
            + "\\] from phase \\[[^\\]]*\\] in config \\[[^\\]]*\\] FAILED during [A-Z]+");

    /**
     * The "config.json:Class" form that Failure.valid requires of a stored mixin, without the mod
     * part.
     */
    private static final Pattern MIXIN = Pattern.compile("[A-Za-z0-9_.$-]{1," + MAX_FIELD + "}\\.json:"
            + "[A-Za-z_$][A-Za-z0-9_$]*(?:\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

    /**
     * Mod ids a stored Failure may carry: 1 to 64 letters, digits, '_', '.' or '-'.
     */
    private static final Pattern MOD_ID = Pattern.compile("[A-Za-z0-9_.-]{1,64}");

    /**
     * A lowercase hex SHA-256 of the mod's jar, compared as text with the hashes passed to load.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    /**
     * Only throwables whose class name starts with one of these prefixes are taken as Mixin's own.
     */
    private static final List<String> MIXIN_PACKAGES = List.of(
            "org.spongepowered.asm.mixin.",
            "com.llamalad7.mixinextras.");

    private static final String ABOUT = "Mixins of Fabric mods that stopped a launch as Mixin applied them. "
            + "Fabricated leaves each out until its mod's jar, Fabricated, Minecraft or the loader changes. "
            + "Delete this file to try them all again.";

    private MixinFailures() {}

    public static Path file(Path gameDir) {
        return gameDir.resolve(".fabricated").resolve(FILE_NAME);
    }

    /**
     * Versions of the launch that recorded an entry; an entry applies only while a new Launch
     * equals the stored one.
     */
    public record Launch(String fabricatedVersion, String fabricatedBuild, String minecraftVersion,
                         String loaderVersion) {
        /**
         * Null becomes "", which matches launchOf's "" for a missing key, so stored and live
         * launches compare alike.
         */
        public Launch {
            fabricatedVersion = field(fabricatedVersion);
            fabricatedBuild = field(fabricatedBuild);
            minecraftVersion = field(minecraftVersion);
            loaderVersion = field(loaderVersion);
        }

        private static String field(String value) {
            return value == null ? "" : clean(value, MAX_FIELD);
        }
    }

    public record Named(String mixin, String platformModId, String reason) {
        public Named {
            Objects.requireNonNull(mixin, "mixin");
            Objects.requireNonNull(platformModId, "platformModId");
            reason = reason == null ? "" : clean(reason, MAX_REASON);
        }
    }

    /**
     * mod and sha256 identify the jar, mixin is "config.json:Class", and the reason is cleaned to
     * MAX_REASON.
     */
    public record Failure(String mod, String sha256, String mixin, String reason) {
        public Failure {
            Objects.requireNonNull(mod, "mod");
            Objects.requireNonNull(sha256, "sha256");
            Objects.requireNonNull(mixin, "mixin");
            reason = reason == null ? "" : clean(reason, MAX_REASON);
        }

        boolean valid() {
            return MOD_ID.matcher(mod).matches()
                    && SHA256.matcher(sha256).matches()
                    && MIXIN.matcher(mixin).matches();
        }

        /**
         * Reason is ignored, so a failure with new wording still counts as one already recorded.
         */
        boolean sameAs(Failure other) {
            return mod.equals(other.mod) && sha256.equals(other.sha256) && mixin.equals(other.mixin);
        }
    }

    record Thrown(String className, String message) {}

    public static Named find(Throwable thrown) {
        return find(chain(thrown));
    }

    /**
     * Pops from a stack, pushing suppressed throwables in reverse and the cause last. The cause is
     * therefore popped next, followed by the suppressed ones in their original order. The identity
     * set skips a throwable met again, so cyclic causes end.
     */
    static List<Thrown> chain(Throwable thrown) {
        List<Thrown> out = new ArrayList<>();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<Throwable> todo = new ArrayDeque<>();
        if (thrown != null) {
            todo.push(thrown);
        }
        // Depth first: each throwable's cause is visited before its suppressed ones.
        while (!todo.isEmpty() && out.size() < MAX_CHAIN) {
            Throwable t = todo.pop();
            if (!seen.add(t)) {
                continue;
            }
            String message;
            // A throwable whose getMessage throws is still listed, with no message.
            try {
                message = t.getMessage();
            } catch (RuntimeException e) {
                message = null;
            }
            if (message != null && message.length() > MAX_MESSAGE) {
                message = message.substring(0, MAX_MESSAGE);
            }
            out.add(new Thrown(t.getClass().getName(), message));
            Throwable[] suppressed = t.getSuppressed();
            for (int i = suppressed.length - 1; i >= 0; i--) {
                if (suppressed[i] != null) {
                    todo.push(suppressed[i]);
                }
            }
            if (t.getCause() != null) {
                todo.push(t.getCause());
            }
        }
        return out;
    }

    /**
     * Both passes scan in chain order, so the outermost match wins within each pass.
     */
    static Named find(List<Thrown> chain) {
        // Mixin's own account of the apply rules everything else out.
        for (int i = 0; i < chain.size(); i++) {
            Matcher m = matcher(chain.get(i), FAILED);
            if (m != null) {
                return named(chain, i, m);
            }
        }
        // Failing that, the first Mixin message that names a mixin and its mod.
        for (int i = 0; i < chain.size(); i++) {
            Matcher m = matcher(chain.get(i), NAMED);
            if (m != null) {
                return named(chain, i, m);
            }
        }
        return null;
    }

    private static Matcher matcher(Thrown t, Pattern pattern) {
        // Messages from classes outside MIXIN_PACKAGES are never matched, even if their text looks
        // like Mixin's.
        if (t.message() != null && !MIXIN_PACKAGES.stream().noneMatch(t.className()::startsWith)) {
            Matcher m = pattern.matcher(t.message());
            return m.find() ? m : null;
        }
        return null;
    }

    /**
     * Later entries are deeper in the chain, and the last one naming "<mixin> from mod " wins. Its
     * simple class name prefixes the reason, e.g. "a.b.MixinError" gives "MixinError: ...".
     */
    private static Named named(List<Thrown> chain, int at, Matcher m) {
        String mixin = m.group(1) + ":" + m.group(2);
        String named = mixin + " from mod ";
        // The reason quotes the deepest Mixin throwable that names the same mixin.
        Thrown why = chain.get(at);
        for (int i = at + 1; i < chain.size(); i++) {
            Thrown t = chain.get(i);
            if (t.message() != null
                    && t.message().contains(named)
                    && MIXIN_PACKAGES.stream().anyMatch(t.className()::startsWith)) {
                why = t;
            }
        }
        String simpleName = why.className().substring(why.className().lastIndexOf('.') + 1);
        return new Named(mixin, m.group(3), simpleName + ": " + why.message());
    }

    /**
     * Runs of control or whitespace characters become one space before trimming. Text over max
     * keeps max-3 characters plus "...", so 700 characters with max 600 come out as exactly 600.
     */
    static String clean(String text, int max) {
        String flat = text.replaceAll("[\\p{Cntrl}\\s]+", " ").strip();
        return flat.length() <= max ? flat : flat.substring(0, max - 3) + "...";
    }

    /**
     * Reads and writes one failures file for one Launch; lock makes load and record on the same
     * Log run one at a time.
     */
    public static final class Log {
        private final Path file;

        private final Launch launch;

        private final Object lock = new Object();

        public Log(Path file, Launch launch) {
            this.file = Objects.requireNonNull(file, "file");
            this.launch = Objects.requireNonNull(launch, "launch");
        }

        /**
         * jars maps mod id to the current jar hash. Problems go into notes instead of being
         * thrown, and an unreadable file yields an empty list and is left as is.
         */
        public List<Failure> load(Map<String, String> jars, List<String> notes) {
            synchronized (lock) {
                Map<String, Object> root;
                try {
                    root = read();
                } catch (IOException | JsonException e) {
                    notes.add(file.getFileName() + " could not be read, so no mixin is left out for stopping a"
                            + " launch: " + e.getMessage());
                    return List.of();
                }
                // No file means nothing recorded yet.
                if (root == null) {
                    return List.of();
                }
                List<Failure> kept = new ArrayList<>();
                List<Object> entries = new ArrayList<>();
                boolean dropped = false;
                // A missing or non-list "failures" is read as empty, so nothing is dropped or
                // rewritten.
                for (Object o : root.get("failures") instanceof List<?> list ? list : List.<Object>of()) {
                    Failure f = o instanceof Map<?, ?> m ? failure(m) : null;
                    if (f == null) {
                        notes.add(file.getFileName() + " holds an entry that isn't a failure Fabricated recorded;"
                                + " it is left out of the file");
                        dropped = true;
                        continue;
                    }
                    // An entry holds while the launch is the same and the mod's jar is unchanged.
                    // A mod missing from the jars keeps its entry but is not returned.
                    String jar = jars.get(f.mod());
                    if (!launch.equals(launchOf((Map) o)) || (jar != null && !jar.equals(f.sha256()))) {
                        dropped = true;
                        continue;
                    }
                    entries.add(o);
                    if (jar != null) {
                        kept.add(f);
                    }
                }
                // The file is rewritten only when something was dropped; if every entry is
                // dropped, write deletes it.
                if (dropped) {
                    try {
                        write(entries);
                    } catch (IOException e) {
                        notes.add(file.getFileName() + " could not be rewritten without the failures that no"
                                + " longer hold: " + e.getMessage());
                    }
                }
                return List.copyOf(kept);
            }
        }

        /**
         * Returns true only when a new entry was written. An invalid failure or a duplicate still
         * in force writes nothing.
         */
        public boolean record(Failure failure, List<String> notes) {
            if (!failure.valid()) {
                notes.add("not recorded, as it names no Fabric mod's mixin: " + failure);
                return false;
            }
            synchronized (lock) {
                try {
                    List<Object> entries = new ArrayList<>();
                    Map<String, Object> root;
                    try {
                        root = read();
                    } catch (IOException | JsonException e) {
                        // An unreadable file is started over.
                        root = null;
                    }
                    // Existing entries from other launches are kept here; only load prunes them.
                    if (root != null && root.get("failures") instanceof List<?> list) {
                        for (Object o : list) {
                            Failure f = o instanceof Map<?, ?> m ? failure(m) : null;
                            if (f == null) {
                                continue;
                            }
                            if (f.sameAs(failure) && launch.equals(launchOf((Map) o))) {
                                return false; // already recorded, and still in force: nothing to write
                            }
                            entries.add(o);
                        }
                    }
                    entries.add(entry(failure));
                    // With 64 kept entries plus the new one, the loop removes index 0, the oldest,
                    // leaving 64.
                    while (entries.size() > MAX_ENTRIES) {
                        entries.remove(0);
                    }
                    write(entries);
                    return true;
                } catch (IOException | RuntimeException e) {
                    notes.add("could not record it in " + file + ": " + e);
                    return false;
                }
            }
        }

        /**
         * Returns null when the file does not exist. A file that is too large or of another
         * version is reported as an exception, which load turns into a note and record treats as
         * empty.
         */
        private Map<String, Object> read() throws IOException, JsonException {
            byte[] bytes;
            try {
                if (Files.size(file) > MAX_FILE) {
                    throw new IOException("it is larger than " + MAX_FILE / 1024 + " KiB");
                }
                bytes = Files.readAllBytes(file);
            } catch (NoSuchFileException e) {
                return null;
            }
            Map<String, Object> root = Json.parseObject(new String(bytes, StandardCharsets.UTF_8), MAX_FILE);
            if (!(root.get("version") instanceof Number n) || n.intValue() != VERSION) {
                throw new JsonException("it is of another version");
            }
            return root;
        }

        /**
         * An empty list deletes the file instead of leaving one with no failures.
         */
        private void write(List<Object> entries) throws IOException {
            if (entries.isEmpty()) {
                Files.deleteIfExists(file);
                return;
            }
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("about", ABOUT);
            root.put("version", VERSION);
            root.put("failures", entries);
            Path dir = file.toAbsolutePath().getParent();
            Files.createDirectories(dir);
            AtomicFiles.writeAtomically(file, (Json.write(root, true) + "\n").getBytes(StandardCharsets.UTF_8), dir);
        }

        /**
         * The launch fields are stored beside each failure so launchOf can later compare them with
         * the live Launch.
         */
        private Map<String, Object> entry(Failure f) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("mod", f.mod());
            m.put("sha256", f.sha256());
            m.put("mixin", f.mixin());
            m.put("reason", f.reason());
            m.put("fabricated", launch.fabricatedVersion());
            m.put("build", launch.fabricatedBuild());
            m.put("minecraft", launch.minecraftVersion());
            m.put("loader", launch.loaderVersion());
            m.put("recorded", Instant.now().toString());
            return m;
        }

        /**
         * Needs string mod, sha256 and mixin that pass Failure.valid; a missing or non-string
         * reason becomes "".
         */
        private static Failure failure(Map<?, ?> m) {
            if (!(m.get("mod") instanceof String mod)
                    || !(m.get("sha256") instanceof String sha)
                    || !(m.get("mixin") instanceof String mixin)) {
                return null;
            }
            Failure f = new Failure(mod, sha, mixin, m.get("reason") instanceof String r ? r : "");
            return f.valid() ? f : null;
        }

        private static Launch launchOf(Map<?, ?> m) {
            return new Launch(string(m, "fabricated"), string(m, "build"), string(m, "minecraft"), string(m, "loader"));
        }

        private static String string(Map<?, ?> m, String key) {
            return m.get(key) instanceof String s ? s : "";
        }
    }
}
