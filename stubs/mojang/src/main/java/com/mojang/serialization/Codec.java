/*
 * Stand-in for DataFixerUpper's Codec: reads a value of A from a serialized form and writes it
 * back, with the string and boolean codecs and the combinators the mod builds its codecs from
 * (fields, lists, checked conversions).
 */
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String value) {
            return DataResult.success(ops.createString(value));
        }
    };

    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean value) {
            return DataResult.success(ops.createBoolean(value));
        }
    };

    /** A codec of S read through this one and then checked and converted by {@code to}. */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(value -> to.apply(value).map(s -> (S) s));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return self.encodeStart(ops, from.apply(value));
            }
        };
    }

    /** A list of values; any element that fails fails the whole list. */
    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(elements -> {
                    List<A> values = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    elements.forEach(element -> {
                        DataResult<A> value = self.parse(ops, element);
                        value.result().ifPresent(values::add);
                        value.errorMessage().ifPresent(errors::add);
                    });
                    return errors.isEmpty()
                            ? DataResult.success(List.copyOf(values))
                            : DataResult.error(() -> String.join("; ", errors));
                });
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
                List<T> elements = new ArrayList<>();
                for (A element : value) {
                    DataResult<T> encoded = self.encodeStart(ops, element);
                    if (!encoded.isSuccess()) {
                        return encoded;
                    }
                    elements.add(encoded.result().orElseThrow());
                }
                return DataResult.success(ops.createList(elements.stream()));
            }
        };
    }

    /** The field {@code name} of a map, which must be present and read by this codec. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    T value = map.get(name);
                    return value == null
                            ? DataResult.error(() -> "No key " + name + " in " + input)
                            : self.parse(ops, value);
                });
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> into) {
                return self.encodeStart(ops, value).map(encoded -> {
                    into.put(name, encoded);
                    return into;
                });
            }
        };
    }

    /**
     * The field {@code name} of a map, or {@code defaultValue} when it is missing or does not read;
     * a value equal to the default is not written.
     */
    default MapCodec<A> lenientOptionalFieldOf(String name, A defaultValue) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).map(map -> {
                    T value = map.get(name);
                    return value == null ? defaultValue : self.parse(ops, value).result().orElse(defaultValue);
                });
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> into) {
                if (Objects.equals(value, defaultValue)) {
                    return DataResult.success(into);
                }
                return self.encodeStart(ops, value).map(encoded -> {
                    into.put(name, encoded);
                    return into;
                });
            }
        };
    }
}
