/*
 * Stand-in for DataFixerUpper's RecordCodecBuilder: builds a codec for a record from its fields.
 * Each field is a MapCodec with the getter that reads it off the record; group pairs the fields
 * and apply names the constructor that joins them. Decoding reads every field from the one map
 * and fails with all the fields' errors; encoding writes each field in turn.
 */
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds a record codec from field parts, each pairing a MapCodec with its getter; ap2 merges two
 * parts so both decode from the same map and encode into one shared map, and create wraps the
 * merged part as a codec over whole map values.
 */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    public static final class Mu<O> implements K1 {
    }

    /** How one part reads its value from the record's map and writes it from the record. */
    private interface Part<O, F> {
        <T> DataResult<F> decode(DynamicOps<T> ops, T input);

        <T> DataResult<Map<String, T>> encode(O record, DynamicOps<T> ops, Map<String, T> into);
    }

    private final Part<O, F> part;

    private RecordCodecBuilder(Part<O, F> part) {
        this.part = part;
    }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(new Part<>() {
            @Override
            public <T> DataResult<F> decode(DynamicOps<T> ops, T input) {
                return codec.decode(ops, input);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O record, DynamicOps<T> ops, Map<String, T> into) {
                return codec.encode(getter.apply(record), ops, into);
            }
        });
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        Part<O, O> record = unbox(builder.apply(new Instance<>())).part;
        return new Codec<>() {
            @Override
            public <T> DataResult<O> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> record.decode(ops, input));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, O value) {
                return record.encode(value, ops, new LinkedHashMap<>()).map(ops::createMap);
            }
        };
    }

    public static final class Instance<O> implements Applicative<RecordCodecBuilder.Mu<O>, Instance.Mu<O>> {
        public static final class Mu<O> implements K1 {
        }

        private Instance() {
        }

        /**
         * Only two fields can be grouped in this stub, unlike DataFixerUpper, whose Instance has
         * group overloads for one up to sixteen fields.
         */
        public <T1, T2> Products.P2<RecordCodecBuilder.Mu<O>, T1, T2> group(App<RecordCodecBuilder.Mu<O>, T1> t1,
                App<RecordCodecBuilder.Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        @Override
        public <A, B, R> App<RecordCodecBuilder.Mu<O>, R> ap2(BiFunction<A, B, R> function,
                App<RecordCodecBuilder.Mu<O>, A> a, App<RecordCodecBuilder.Mu<O>, B> b) {
            Part<O, A> first = unbox(a).part;
            Part<O, B> second = unbox(b).part;
            return new RecordCodecBuilder<>(new Part<O, R>() {
                @Override
                public <T> DataResult<R> decode(DynamicOps<T> ops, T input) {
                    DataResult<A> left = first.decode(ops, input);
                    DataResult<B> right = second.decode(ops, input);
                    if (left.isSuccess() && right.isSuccess()) {
                        return DataResult.success(function.apply(left.result().orElse(null),
                                right.result().orElse(null)));
                    }
                    return DataResult.error(() -> Stream.concat(left.errorMessage().stream(),
                            right.errorMessage().stream()).collect(Collectors.joining("; ")));
                }

                @Override
                public <T> DataResult<Map<String, T>> encode(O record, DynamicOps<T> ops, Map<String, T> into) {
                    return first.encode(record, ops, into).flatMap(map -> second.encode(record, ops, map));
                }
            });
        }
    }
}
