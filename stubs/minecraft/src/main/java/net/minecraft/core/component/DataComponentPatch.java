/*
 * Stand-in for Minecraft's DataComponentPatch: the changes a stack makes to its item's components,
 * each type either set to a value or removed.
 */
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** A present value sets the type, an empty one removes it. */
    private final Map<DataComponentType<?>, Optional<?>> map;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return map.entrySet();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /** The patch as the values it sets and the types it removes. */
    public SplitResult split() {
        Map<DataComponentType<?>, Object> added = new LinkedHashMap<>();
        Set<DataComponentType<?>> removed = new LinkedHashSet<>();
        map.forEach((type, value) -> {
            if (value.isPresent()) {
                added.put(type, value.get());
            } else {
                removed.add(type);
            }
        });
        return new SplitResult(new DataComponentMap(added), Collections.unmodifiableSet(removed));
    }

    public record SplitResult(DataComponentMap added, Set<DataComponentType<?>> removed) {
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        private Builder() {
        }

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public Builder remove(DataComponentType<?> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(map);
        }
    }
}
