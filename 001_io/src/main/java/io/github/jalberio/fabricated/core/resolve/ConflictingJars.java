/*
 * Detects jars that must not share the mods folder with this loader and words the refusal.
 * declaresConnector inspects mods.toml text line by line. refusal turns the lists of matching jar
 * paths into one message, or null when the launch may go on.
 */
package io.github.jalberio.fabricated.core.resolve;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Jars that cannot share a mods folder with Fabricated: Sinytra Connector, and further Fabricated
 * jars.
 *
 * <p>{@link #FABRICATED_MARKER} identifies a Fabricated jar, {@link #CONNECTOR_MODULE} the Connector
 * module; {@link #declaresConnector} recognizes Connector by its {@code mods.toml}.</p>
 */
public final class ConflictingJars {

    /** A jar shipping this class is Fabricated. */
    public static final String FABRICATED_MARKER = "io/github/jalberio/fabricated/loader/FabricatedInfo.class";
    /** The module of Sinytra Connector itself. */
    public static final String CONNECTOR_MODULE = "org.sinytra.connector";

    private static final Pattern CONNECTOR_MOD_ID =
            Pattern.compile("modId[ \\t]*=[ \\t]*[\"']connector[\"'][ \\t]*(#.*)?");
    private static final Pattern MODS_TABLE =
            Pattern.compile("\\[\\[[ \\t]*mods[ \\t]*]][ \\t]*(#.*)?");

    private ConflictingJars() {}

    /** True when a {@code mods.toml} declares a mod with {@code modId="connector"}; only lines inside
     *  {@code [[mods]]} tables count. */
    public static boolean declaresConnector(String modsToml) {
        // Tracks whether the current line is inside a [[mods]] table. Every header line resets it,
        // so e.g. modId="connector" under [[dependencies.x]] does not count.
        boolean mods = false;
        // Splitting on \R handles LF, CRLF and CR line ends, and the patterns allow a trailing #
        // comment after the value.
        for (String line : modsToml.split("\\R")) {
            String trimmed = line.strip();
            if (trimmed.startsWith("[")) {
                mods = MODS_TABLE.matcher(trimmed).matches();
            } else if (mods && CONNECTOR_MOD_ID.matcher(trimmed).matches()) {
                return true;
            }
        }
        return false;
    }

    /** The refusal for a scan, or null when nothing conflicts: Connector in the mods folder, or more
     *  than one Fabricated jar. */
    public static String refusal(List<Path> fabricated, List<Path> connector) {
        // Any connector jar takes precedence over duplicate loader jars, and the message also
        // lists the loader's own jars if there are any.
        if (!connector.isEmpty()) {
            return "Sinytra Connector (" + names(connector) + ") and Fabricated"
                    + (fabricated.isEmpty() ? "" : " (" + names(fabricated) + ")")
                    + " both load Fabric mods, and one game can't run both: remove one of them "
                    + "from the mods folder. Fabricated loads no Fabric mod this launch.";
        }
        if (fabricated.size() > 1) {
            return "The mods folder has " + fabricated.size() + " Fabricated jars ("
                    + names(fabricated) + "), and only one can run: keep the one for this game's "
                    + "version and remove the others. Fabricated loads no Fabric mod this launch.";
        }
        return null;
    }

    private static String names(List<Path> jars) {
        // File names are sorted so the message does not depend on scan order.
        return jars.stream().map(jar -> String.valueOf(jar.getFileName()))
                .sorted().collect(Collectors.joining(", "));
    }
}
