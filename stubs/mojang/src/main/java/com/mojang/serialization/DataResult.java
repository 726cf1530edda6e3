/*
 * Stand-in for DataFixerUpper's DataResult: the outcome of decoding or encoding, either a value or
 * an error message made on demand.
 */
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Unlike DataFixerUpper's DataResult, these results carry no lifecycle.
 */
public interface DataResult<R> {
    static <R> DataResult<R> success(R result) {
        return new Success<>(result);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message);
    }

    Optional<R> result();

    /** The error message, empty on success. */
    Optional<String> errorMessage();

    default boolean isSuccess() {
        return this instanceof Success;
    }

    <T> DataResult<T> map(Function<? super R, ? extends T> function);

    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function);

    /** The value, or the exception made from the error message thrown. */
    <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E;

    record Success<R>(R value) implements DataResult<R> {
        @Override
        public Optional<R> result() {
            return Optional.ofNullable(value);
        }

        @Override
        public Optional<String> errorMessage() {
            return Optional.empty();
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            return new Success<>(function.apply(value));
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            return function.apply(value);
        }

        @Override
        public <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) {
            return value;
        }
    }

    /**
     * Unlike DataFixerUpper's error result, this one carries no partial result. So map and flatMap
     * only pass the message on, and result is always empty.
     */
    record Error<R>(Supplier<String> message) implements DataResult<R> {
        @Override
        public Optional<R> result() {
            return Optional.empty();
        }

        @Override
        public Optional<String> errorMessage() {
            return Optional.of(message.get());
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            return new Error<>(message);
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            return new Error<>(message);
        }

        @Override
        public <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E {
            throw exceptionSupplier.apply(message.get());
        }
    }
}
