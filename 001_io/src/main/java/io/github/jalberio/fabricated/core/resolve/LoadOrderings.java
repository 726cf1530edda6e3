/*
 * Takes each mod's load-after targets, removes duplicates and sorts them, then walks the graph
 * depth-first from every mod in id order. onPath marks each visited mod true while it is on the
 * current path and false once it is finished. An ordering that points at a true mod closes a cycle
 * and is dropped; every other ordering is kept. Because the walk follows id order, the same
 * ordering of a cycle is always the one dropped.
 */
package io.github.jalberio.fabricated.core.resolve;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Removes the orderings that close cycles from a load-after graph.
 *
 * <p>A depth-first walk over the mods in id order drops each ordering that leads back to a
 * mod on the current path; all other orderings are kept.
 */
public final class LoadOrderings {
    /**
     * An ordering dropped because keeping it would close a cycle.
     *
     * @param mod the mod that was to load after {@code after}
     * @param after the mod it was to load after
     */
    public record LeftOut(String mod, String after) {
    }

    /**
     * @param after mod id to the orderings kept, sorted, none of them closing a cycle
     * @param leftOut every ordering dropped
     */
    public record Result(Map<String, List<String>> after, List<LeftOut> leftOut) {
    }

    private LoadOrderings() {
    }

    /**
     * @param after mod id to the ids it must load after, duplicates allowed, any order
     */
    public static Result withoutCycles(Map<String, List<String>> after) {
        Map<String, List<String>> sorted = new TreeMap<>();
        // A TreeMap fixes the order of roots and each target list is sorted, so the same input
        // always drops the same orderings.
        after.forEach((id, targets) -> sorted.put(id, targets.stream().distinct().sorted().toList()));

        Map<String, Boolean> onPath = new HashMap<>();
        Map<String, List<String>> kept = new HashMap<>();
        List<LeftOut> leftOut = new ArrayList<>();
        for (String root : sorted.keySet()) {
            // A mod reached from an earlier root is already finished, and its orderings were
            // decided then.
            if (onPath.containsKey(root)) {
                continue;
            }
            // iterative depth-first walk, avoiding deep recursion on long chains
            Deque<Map.Entry<String, Iterator<String>>> path = new ArrayDeque<>();
            onPath.put(root, true);
            path.push(Map.entry(root, sorted.get(root).iterator()));
            while (!path.isEmpty()) {
                String mod = path.peek().getKey();
                Iterator<String> targets = path.peek().getValue();
                if (!targets.hasNext()) {
                    onPath.put(mod, false); // finished: no longer on the path
                    path.pop();
                    continue;
                }
                String target = targets.next();
                // null means never visited, false means finished, and true means on the current
                // path.
                Boolean state = onPath.get(target);
                if (Boolean.TRUE.equals(state)) {
                    leftOut.add(new LeftOut(mod, target)); // target is on the path: this closes a cycle
                    continue;
                }
                // Example: a loads after b and b after a. From root a, the ordering a to b is kept
                // and b is entered; b to a finds a on the path and becomes LeftOut(b, a), which
                // leaves a:[b] and b:[].
                kept.computeIfAbsent(mod, k -> new ArrayList<>()).add(target); // safe: keep the ordering
                // A target without its own entry is kept but not entered, because it has no
                // orderings; a finished target is never entered again.
                if (state == null && sorted.containsKey(target)) {
                    onPath.put(target, true);
                    path.push(Map.entry(target, sorted.get(target).iterator()));
                }
            }
        }

        Map<String, List<String>> result = new LinkedHashMap<>();
        // Keys follow the caller's map order, and every mod gets a list, which is empty if all its
        // orderings were dropped.
        for (String mod : after.keySet()) {
            result.put(mod, List.copyOf(kept.getOrDefault(mod, List.of())));
        }
        return new Result(result, List.copyOf(leftOut));
    }
}
