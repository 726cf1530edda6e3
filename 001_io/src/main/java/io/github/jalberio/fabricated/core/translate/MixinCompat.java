/*
 * Answers version questions about Mixin for translated Fabric mods. It turns a mod's Fabric Loader
 * dependency range into a Mixin behaviour version through a descending lookup table, and clamps
 * that version to what the host's Mixin reader and writer accept. It also maps a runtime Mixin
 * version string to per-release feature flags and to the highest Java compatibility level it
 * accepts. Every version string goes through one parse helper that accepts only semantic versions
 * and reports bad input as IllegalArgumentException, except where a method catches that and
 * answers false. The feature accessors share one lookup that treats "+mixin." builds and unlisted
 * releases alike, and each accessor picks its own default. No state is kept, so calls may come in
 * any order.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.mixin.MixinPreflight;
import io.github.jalberio.fabricated.fabricloader.version.VersionParser;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.version.VersionInterval;

/**
 * Mixin compatibility decisions: which Mixin behaviour version a Fabric mod asks for, and what the
 * Mixin runtime of the hosting loader supports.
 */
public final class MixinCompat {
    private MixinCompat() {}

    /**
     * One table entry: the lowest Fabric Loader version a mod must require for the paired
     * behaviour version to apply.
     */
    private record Row(Version minLoader, String behavior) {
        /**
         * Parses while the class initialises, so a malformed string in TABLE makes class loading
         * fail instead of returning a wrong row later.
         */
        Row(String minLoader, String behavior) {
            this(parse(minLoader), behavior);
        }
    }

    // Highest first: the first row whose loader floor the mod's minimum loader version reaches wins.
    private static final List<Row> TABLE = List.of(
            new Row("0.20.0", "0.17.5"),
            new Row("0.19.4", "0.17.4"),
            new Row("0.19.0", "0.17.1"),
            new Row("0.18.4", "0.17.0"),
            new Row("0.17.3", "0.16.5"),
            new Row("0.16.0", "0.14.0"),
            new Row("0.12.0-", "0.10.0"));
    // Behaviour version used when no row applies or no loader floor is declared.
    private static final String FABRIC_FALLBACK = "0.9.2";

    /**
     * Thresholds compared with >= or < against parsed versions below; they are parsed once here
     * rather than on every call.
     */
    private static final Version ENUM_EXTENSIONS = parse("0.17.1");
    private static final Version MISSING_TARGETS_FATAL = parse("0.17.4");
    private static final Version LOCAL_TYPES_UNREAD = parse("0.17.0");

    /**
     * What one upstream Mixin release supports. Versions missing from {@link #UPSTREAM} fall back to the
     * defaults chosen in the accessors below.
     */
    private record Upstream(
            int lastLevel, boolean interfaceInjectors, MixinPreflight.ConstructorInjects constructorInjects,
            boolean argumentNames, boolean exactStaticInjects, boolean rebindsInterfaceSuperCalls,
            boolean seesMixinFields, boolean overlapsWideArguments, boolean addedConfigsWithoutEnvironment,
            boolean looksUpArrayOwners, boolean keepsLocalsPastScope, boolean restrictsInitialisers) {
    }

    // Known upstream Mixin releases, keyed by version without build metadata.
    private static final Map<String, Upstream> UPSTREAM = Map.of(
            "0.8.5", new Upstream(18, false, MixinPreflight.ConstructorInjects.RETURNS_ONLY, false, true, true,
                    false, true, false, true, true, true),
            "0.8.6", new Upstream(21, true, MixinPreflight.ConstructorInjects.UNSAFE_POINTS, false, false, true,
                    false, true, true, true, true, true),
            "0.8.7", new Upstream(21, true, MixinPreflight.ConstructorInjects.UNSAFE_POINTS, false, false, true,
                    false, true, true, true, true, true));

    /**
     * One to three digits after JAVA_, so the Integer.parseInt in compatibilityLevel can never
     * overflow.
     */
    private static final Pattern LEVEL = Pattern.compile("JAVA_(\\d{1,3})");
    /**
     * Matches two or three dot-separated numbers and nothing else, so "1.20.5-pre1" or "24w14a"
     * fail to match.
     */
    private static final Pattern MINECRAFT = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

    /**
     * The Mixin behaviour version for a mod, derived from the lowest Fabric Loader version its
     * {@code depends} and {@code breaks} entries allow.
     */
    public static String fabricBehaviorVersion(Iterable<ModDependency> deps) {
        // Starts unbounded; each matching entry narrows it by intersection, so the order of
        // entries does not change the result.
        List<VersionInterval> range = Collections.singletonList(VersionInterval.INFINITE);
        for (ModDependency dep : deps) {
            // Both spellings of the loader id count; entries for every other mod are skipped.
            if (!dep.getModId().equals("fabricloader") && !dep.getModId().equals("fabric-loader"))
                continue;
            if (dep.getKind() == ModDependency.Kind.DEPENDS) {
                range = VersionInterval.and(range, dep.getVersionIntervals());
            } else if (dep.getKind() == ModDependency.Kind.BREAKS) {
                // a breaks entry excludes the versions it names
                range = VersionInterval.and(range, VersionInterval.not(dep.getVersionIntervals()));
            }
        }

        // With no loader entry the range stays the unbounded interval, whose lower end is null, so
        // the fallback applies; an empty range (contradictory entries) also falls back.
        if (range.isEmpty() || range.get(0).getMin() == null)
            return FABRIC_FALLBACK;
        // Only the lower end of the first interval is used, and its inclusiveness is not
        // consulted: ">0.19.4" and ">=0.19.4" give the same row.
        Version min = range.get(0).getMin();

        // Example: a minimum of 0.19.2 fails 0.20.0 and 0.19.4, reaches 0.19.0, and returns
        // "0.17.1"; a minimum below every floor falls through to the fallback.
        for (Row row : TABLE) {
            if (min.compareTo(row.minLoader()) >= 0)
                return row.behavior();
        }
        return FABRIC_FALLBACK;
    }

    /**
     * Clamps the requested behaviour version between the lowest allowed behaviour and the running
     * Mixin version (without build metadata).
     */
    public static String clampForNeoForge(String requested, String writer, String reader) {
        // Any of the three strings failing to parse throws IllegalArgumentException to the caller.
        Version req = parse(requested);
        Version rd = parse(reader);
        // Build metadata is dropped from the writer version both for the comparison and for the
        // value returned.
        String writerCore = withoutBuild(writer);
        Version wt = parse(writerCore);

        // The reader floor is checked first, so it wins when it lies above the writer. Example:
        // requested "0.17.5", writer "0.17.1+mixin.0", reader "0.9.2" returns "0.17.1".
        if (req.compareTo(rd) < 0)
            return reader;
        if (req.compareTo(wt) > 0)
            return writerCore;

        return requested;
    }

    /** Whether missing mixin targets are fatal at this behaviour version. */
    public static boolean missingTargetsFatal(String behaviorVersion) {
        // Compares the behaviour version, not the runtime one: "0.17.4" and later are fatal,
        // "0.17.3" is not.
        return parse(behaviorVersion).compareTo(MISSING_TARGETS_FATAL) >= 0;
    }

    /** Whether the running Mixin version supports enum extensions. */
    public static boolean supportsEnumExtensions(String runtimeMixinVersion) {
        // Build metadata is stripped first, so "0.17.1+mixin.0" counts as 0.17.1 and qualifies.
        return parse(withoutBuild(runtimeMixinVersion)).compareTo(ENUM_EXTENSIONS) >= 0;
    }

    /** Whether the running Mixin version is older than the one that stopped reading local types. */
    public static boolean readsLocalTypes(String runtimeMixinVersion) {
        // Unlike the neighbouring checks, this one answers false for null and for unparseable
        // input instead of throwing.
        if (runtimeMixinVersion == null)
            return false;
        try {
            return parse(withoutBuild(runtimeMixinVersion).trim()).compareTo(LOCAL_TYPES_UNREAD) < 0;
        } catch (IllegalArgumentException invalid) {
            // an unparseable version reads as false
            return false;
        }
    }

    /** The highest compatibility level the running Mixin accepts, or 0 when it is not known. */
    public static int lastCompatibilityLevel(String runtimeMixinVersion) {
        Upstream upstream = upstream(runtimeMixinVersion);
        return upstream == null ? 0 : upstream.lastLevel();
    }

    /** The Java level a Minecraft version runs on: 1.18-1.20.4 are 17, 1.20.5+ are 21, 26+ are 25;
     *  0 when the version is unknown. */
    public static int minecraftJava(String version) {
        // Unknown input of any kind maps to 0, which loadableLevel reads as "no bound".
        if (version == null) {
            return 0;
        }
        java.util.regex.Matcher m = MINECRAFT.matcher(version);
        // matches() needs the whole string to fit, so suffixes such as "-pre1" or "-rc1" give 0.
        if (!m.matches()) {
            return 0;
        }
        int major = Integer.parseInt(m.group(1));
        int minor = Integer.parseInt(m.group(2));
        int patch = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
        // Example: "26.1" gives 25 whatever the minor and patch are.
        if (major >= 26) {
            return 25;
        }
        if (major == 1 && minor >= 18) {
            // "1.20.4" gives 17, "1.20.5" and "1.21" give 21; versions before 1.18 fall through to
            // 0.
            return minor > 20 || (minor == 20 && patch >= 5) ? 21 : 17;
        }
        return 0;
    }

    /**
     * The level a mod actually loads at: its declared level clamped to the running Mixin's bound and
     * to the Java level of the Minecraft version, whichever is known and lower.
     */
    public static int loadableLevel(int declared, String runtimeMixinVersion, String minecraftVersion) {
        int bound = lastCompatibilityLevel(runtimeMixinVersion);
        int mc = minecraftJava(minecraftVersion);
        // The Minecraft level replaces the Mixin bound when the bound is unknown or the Minecraft
        // level is known and lower. Example: declared 21, runtime "0.8.5" (bound 18), Minecraft
        // "1.20.4" (17) gives 17.
        if (bound == 0 || (mc != 0 && mc < bound)) {
            bound = mc;
        }
        // When neither bound is known, the declared level passes through unchanged.
        return bound == 0 ? declared : Math.min(declared, bound);
    }

    /**
     * Unknown releases and "+mixin." builds answer true here, while exactStaticInjects and the
     * other && accessors answer false for them.
     */
    public static boolean interfaceInjectors(String runtimeMixinVersion) {
        Upstream upstream = upstream(runtimeMixinVersion);
        return upstream == null || upstream.interfaceInjectors();
    }

    /**
     * Releases missing from UPSTREAM, and "+mixin." builds, get AFTER_DELEGATE.
     */
    public static MixinPreflight.ConstructorInjects constructorInjects(String runtimeMixinVersion) {
        Upstream upstream = upstream(runtimeMixinVersion);
        return upstream == null ? MixinPreflight.ConstructorInjects.AFTER_DELEGATE : upstream.constructorInjects();
    }

    public static boolean argumentNames(String runtimeMixinVersion) {
        Upstream upstream = upstream(runtimeMixinVersion);
        return upstream == null || upstream.argumentNames();
    }

    public static boolean exactStaticInjects(String runtimeMixinVersion) {
        Upstream upstream = upstream(runtimeMixinVersion);
        return upstream != null && upstream.exactStaticInjects();
    }

    public static boolean rebindsInterfaceSuperCalls(String runtimeMixinVersion) {
        Upstream upstream = upstream(runtimeMixinVersion);
        return upstream != null && upstream.rebindsInterfaceSuperCalls();
    }

    public static boolean seesMixinFields(String runtimeMixinVersion) {
        Upstream upstream = upstream(runtimeMixinVersion);
        return upstream == null || upstream.seesMixinFields();
    }

    public static boolean overlapsWideArguments(String runtimeMixinVersion) {
        Upstream upstream = upstream(runtimeMixinVersion);
        return upstream != null && upstream.overlapsWideArguments();
    }

    public static boolean addedConfigsWithoutEnvironment(String runtimeMixinVersion) {
        Upstream upstream = upstream(runtimeMixinVersion);
        return upstream != null && upstream.addedConfigsWithoutEnvironment();
    }

    public static boolean looksUpArrayOwners(String runtimeMixinVersion) {
        Upstream upstream = upstream(runtimeMixinVersion);
        return upstream != null && upstream.looksUpArrayOwners();
    }

    public static boolean keepsLocalsPastScope(String runtimeMixinVersion) {
        Upstream upstream = upstream(runtimeMixinVersion);
        return upstream != null && upstream.keepsLocalsPastScope();
    }

    public static boolean restrictsInitialisers(String runtimeMixinVersion) {
        Upstream upstream = upstream(runtimeMixinVersion);
        return upstream != null && upstream.restrictsInitialisers();
    }

    private static Upstream upstream(String runtimeMixinVersion) {
        if (runtimeMixinVersion == null) {
            return null;
        }
        // Trimmed before both the "+mixin." check and the map lookup, so surrounding whitespace
        // does not hide a match.
        String version = runtimeMixinVersion.trim();
        // a "+mixin." build is not an upstream release, so the table does not describe it
        int plus = version.indexOf('+');
        if (plus >= 0) {
            // Looks for "mixin." right after the '+': "0.8.7+mixin.0" gives null, while
            // "0.8.7+build.3" is cut to "0.8.7" and found.
            if (version.startsWith("mixin.", plus + 1)) {
                return null;
            }
            version = version.substring(0, plus);
        }
        // Exact key match on the stripped version; anything not listed, such as "0.8.4", gives
        // null.
        return UPSTREAM.get(version);
    }

    /** The number in a declared {@code JAVA_n} compatibility level, or 0 when none can be read. */
    public static int compatibilityLevel(Object level) {
        // Only strings are read; any other object, including null, gives 0. Example: " java_17 "
        // is trimmed and uppercased to "JAVA_17" and gives 17.
        if (level instanceof String s) {
            java.util.regex.Matcher m = LEVEL.matcher(s.trim().toUpperCase(Locale.ROOT));
            return m.matches() ? Integer.parseInt(m.group(1)) : 0;
        }
        return 0;
    }

    /** Whether the required MixinExtras version is newer than the running one; false when either
     *  cannot be parsed. */
    public static boolean needsNewerMixinExtras(String required, String runtime) {
        try {
            // A parse failure on either side gives false, so the caller never asks for an upgrade
            // it cannot verify.
            return VersionParser.parse(required, false).compareTo(VersionParser.parse(runtime, false)) > 0;
        } catch (VersionParsingException unparseable) {
            return false;
        }
    }

    /** Whether the running MixinExtras is at least 0.5.3 and the required one at most 0.5.5. */
    public static boolean onlyFixesUpTo(String required, String runtime) {
        try {
            // Both bounds are inclusive: runtime 0.5.3 with required 0.5.5 gives true, and
            // required 0.5.6 gives false.
            return VersionParser.parse(runtime, false).compareTo(BEFORE_FIX_RELEASES) >= 0
                    && VersionParser.parse(required, false).compareTo(LAST_FIX_RELEASE) <= 0;
        } catch (VersionParsingException unparseable) {
            return false;
        }
    }

    /**
     * Read only inside onlyFixesUpTo, at call time, so being declared after it is no problem for
     * static initialisation order.
     */
    private static final Version BEFORE_FIX_RELEASES = parse("0.5.3");
    private static final Version LAST_FIX_RELEASE = parse("0.5.5");

    /** Strips semver build metadata ({@code 0.8.7+mixin.0} → {@code 0.8.7}). */
    private static String withoutBuild(String version) {
        int plus = version.indexOf('+');
        return plus >= 0 ? version.substring(0, plus) : version;
    }

    /**
     * Used for table constants and caller input alike; a valid version that is not semantic is
     * rejected too, so every comparison in this class is between semantic versions.
     */
    private static Version parse(String version) {
        try {
            Version parsed = VersionParser.parse(version, false);
            if (!(parsed instanceof SemanticVersion)) {
                throw new IllegalArgumentException("Not a semantic version: " + version);
            }
            return parsed;
        } catch (VersionParsingException e) {
            throw new IllegalArgumentException("Invalid version " + version, e);
        }
    }
}
