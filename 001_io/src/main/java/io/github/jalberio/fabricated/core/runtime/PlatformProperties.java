/*
 * Removes the empty-named logging marker property, but only when the marker list also holds an
 * empty entry. The no-argument form applies this to the JVM's system properties and gives up
 * quietly if access to them is refused.
 */
package io.github.jalberio.fabricated.core.runtime;

import java.util.Arrays;
import java.util.Properties;

/**
 * Clean-up of the {@code forge.logging.marker.} property, the one with nothing after the dot.
 */
public final class PlatformProperties {

    private PlatformProperties() {}

    /** The logging marker property with an empty marker name. */
    public static final String EMPTY_LOG_MARKER = "forge.logging.marker.";

    /**
     * The comma-separated marker list that is checked for an empty entry.
     */
    private static final String LOG_MARKERS = "forge.logging.markers";

    private static final String ACCEPT = "ACCEPT";

    /**
     * Removes {@link #EMPTY_LOG_MARKER} from {@code properties} when it is set to {@code ACCEPT} and
     * {@code forge.logging.markers}, split at commas, holds an empty entry, and says whether it did.
     */
    public static boolean dropEmptyLogMarker(Properties properties) {
        // Any value other than exactly ACCEPT, including an unset property, leaves the properties
        // unchanged.
        if (!ACCEPT.equals(properties.getProperty(EMPTY_LOG_MARKER))) {
            return false;
        }
        String markers = properties.getProperty(LOG_MARKERS, "");
        // Example: "A,,B" splits to [A, "", B] and matches. "A,B," does not match, because split
        // drops trailing empty strings. An unset list reads as "", which splits to [""] and
        // matches.
        if (!Arrays.asList(markers.split(",")).contains("")) {
            return false;
        }
        properties.remove(EMPTY_LOG_MARKER);
        return true;
    }

    /** Applies {@link #dropEmptyLogMarker(Properties)} to the JVM's own properties. */
    public static boolean dropEmptyLogMarker() {
        try {
            return dropEmptyLogMarker(System.getProperties());
        } catch (SecurityException e) {
            // Without access to the system properties, they are left as they are.
            return false;
        }
    }
}
