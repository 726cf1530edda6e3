/*
 * Stand-in for DataFixerUpper's MapCodec: reads a value from fields of a map and writes it into
 * one; a record codec is made of such parts, each paired with the getter that supplies it.
 */
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public abstract class MapCodec<A> {
    /** Reads the value from the map {@code input}. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T input);

    /** Writes the value's fields into {@code into} and returns it. */
    public abstract <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> into);

    /**
     * Treats a codec as reading from the whole map, for a codec known to read and write maps; its
     * fields share the map with the other parts of a record.
     */
    public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return codec.parse(ops, input);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> into) {
                return codec.encodeStart(ops, value).flatMap(ops::getMap).map(fields -> {
                    into.putAll(fields);
                    return into;
                });
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** This as a codec of whole map values. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, input));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return self.encode(value, ops, new LinkedHashMap<>()).map(ops::createMap);
            }
        };
    }
}
