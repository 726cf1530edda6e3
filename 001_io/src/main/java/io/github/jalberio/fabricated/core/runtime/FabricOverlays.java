/*
 * Works out which overlay directories apply to a pack. The directories declared under the Fabric
 * section are appended to those already collected, but only when the pack declares that section
 * and not the platform's own one. The declared list is read lazily through the supplied callable.
 * A failed read leaves the collected list as it is. The instance's warned set is shared by every
 * call, so each pack-and-reason pair produces at most one warning over the instance's lifetime.
 */
package io.github.jalberio.fabricated.core.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Adds the overlay directories a pack declares in its metadata under {@value #SECTION} to those
 * already collected for it, unless the pack also declares this platform's own overlay section.
 *
 * <p>When the declared overlays can't be read, none of them apply and a warning is given once per
 * pack and reason.
 */
public final class FabricOverlays {
    /** The metadata section the Fabric way of declaring overlays lives under. */
    public static final String SECTION = "fabric:overlays";

    /** The metadata section the NeoForge way of declaring overlays lives under. */
    public static final String NEOFORGE_SECTION = "neoforge:overlays";

    /**
     * Null means this platform reads no overlay section of its own, so only the presence of the
     * Fabric section decides.
     */
    private final String platformSection;
    /**
     * Holds the pack-and-reason keys already warned about; it is a concurrent key set, so calls on
     * several threads share it without extra locking.
     */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    /**
     * @param platformSection the overlay section this platform reads itself
     *     ({@link #NEOFORGE_SECTION} on NeoForge), or {@code null} where it reads none
     */
    public FabricOverlays(String platformSection) {
        this.platformSection = platformSection;
    }

    /**
     * @param pack the pack's display name, for the warning
     * @param overlays the overlay directories already collected for the pack
     * @param sections the sections its metadata declares
     * @param applied reads the overlay directories declared under {@value #SECTION}
     * @param warn told once per pack and reason when the declared overlays can't be read
     * @return the directories to apply — {@code overlays}, plus the declared ones
     */
    public List<String> overlays(
            String pack,
            List<String> overlays,
            Set<String> sections,
            Callable<List<String>> applied,
            Consumer<String> warn) {
        // Example: sections {fabric:overlays, neoforge:overlays} with platformSection
        // neoforge:overlays returns overlays untouched, because the platform reads its own
        // section; a pack with no fabric:overlays always returns overlays untouched.
        if (!sections.contains(SECTION) || (platformSection != null && sections.contains(platformSection))) {
            return overlays;
        }
        List<String> fabric;
        try {
            // A null list from the callable becomes a NullPointerException with message "no
            // overlays", so it takes the same warning path as a failed read.
            fabric = Objects.requireNonNull(applied.call(), "no overlays");
        } catch (Exception e) {
            // Warn once per pack and distinct reason.
            String reason = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
            // The key joins pack and reason with a newline; add returns false for a key seen
            // before, so a repeat of the same failure stays silent.
            if (warned.add(pack + "\n" + reason)) {
                warn.accept("Pack " + pack + ": its " + SECTION + " can't be read, so none of them apply (" + reason
                        + ")");
            }
            return overlays;
        }
        // An empty declared list returns the caller's own list object rather than a copy.
        if (fabric.isEmpty()) {
            return overlays;
        }
        // The result is unmodifiable, with the collected overlays first and the declared ones
        // after; duplicates between the two are kept.
        List<String> all = new ArrayList<>(overlays);
        all.addAll(fabric);
        return List.copyOf(all);
    }
}
