/*
 * Stand-in for DataFixerUpper's DynamicOps: how codecs read and write one serialized form (for
 * example JSON): strings, booleans, lists and maps with string keys.
 */
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    DataResult<String> getStringValue(T input);

    T createBoolean(boolean value);

    DataResult<Boolean> getBooleanValue(T input);

    T createList(Stream<T> input);

    DataResult<Stream<T>> getStream(T input);

    T createMap(Map<String, T> map);

    /** The entries of a map value, in order. */
    DataResult<Map<String, T>> getMap(T input);
}
