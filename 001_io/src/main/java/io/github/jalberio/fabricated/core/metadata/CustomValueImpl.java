/*
 * Converts parsed JSON values (maps, lists, strings, booleans, numbers, null) into a read-only
 * tree of the loader's CustomValue types. fromJson recurses through maps and lists and turns every
 * map key into a string. Each BigDecimal becomes the narrowest Integer, Long or Double that fits.
 * Each record overrides only the getAs accessor for its own kind. The interface defaults make
 * every other accessor throw ClassCastException naming the value's real type, and JSON null maps
 * to the single NullImpl.INSTANCE.
 */
package io.github.jalberio.fabricated.core.metadata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.metadata.CustomValue;

/** Immutable JSON tree backing loader custom metadata. */
public sealed interface CustomValueImpl extends CustomValue
    permits CustomValueImpl.ObjectImpl,
        CustomValueImpl.ArrayImpl,
        CustomValueImpl.StringImpl,
        CustomValueImpl.NumberImpl,
        CustomValueImpl.BooleanImpl,
        CustomValueImpl.NullImpl {
  CustomValue NULL = NullImpl.INSTANCE;

  /**
   * BigDecimal is tested before Number so decimals get narrowed, while other Number types are kept
   * as given. Any unlisted type, such as a raw array, throws IllegalArgumentException. Recursion
   * goes as deep as the input nesting.
   */
  static CustomValue fromJson(Object value) {
    if (value == null) return NULL;
    if (value instanceof String s) return new StringImpl(s);
    if (value instanceof Boolean b) return new BooleanImpl(b);
    if (value instanceof BigDecimal d) return new NumberImpl(narrow(d));
    if (value instanceof Number n) return new NumberImpl(n);
    if (value instanceof Map<?, ?> map) {
      Map<String, CustomValue> converted = new LinkedHashMap<>();
      for (Map.Entry<?, ?> e : map.entrySet()) {
        converted.put(String.valueOf(e.getKey()), fromJson(e.getValue()));
      }
      return new ObjectImpl(converted);
    }
    if (value instanceof List<?> list) {
      List<CustomValue> converted = new ArrayList<>(list.size());
      for (Object o : list) converted.add(fromJson(o));
      return new ArrayImpl(converted);
    }
    throw new IllegalArgumentException("Unsupported JSON value " + value.getClass().getName());
  }

  /**
   * Stripping zeros first lets whole values narrow: 5.00 becomes 5, and 100 becomes 1E+2 (scale
   * -2), so both give an Integer. 3000000000 gives a Long, 1.5 keeps scale 1 and gives 1.5 as a
   * double, and 1E+30 overflows longValueExact and also ends up as a double.
   */
  private static Number narrow(BigDecimal d) {
    try {
      BigDecimal stripped = d.stripTrailingZeros();
      if (stripped.scale() <= 0) {
        long l = stripped.longValueExact();
        if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) return (int) l;
        return l;
      }
    } catch (ArithmeticException ignored) {
      // Out of long range: fall back to a double.
    }
    return d.doubleValue();
  }

  /**
   * Each of these defaults applies to every kind whose record does not override that accessor. For
   * example, getAsNumber on a StringImpl throws "Can't convert STRING to Number".
   */
  @Override
  default CvObject getAsObject() {
    throw new ClassCastException("Can't convert " + getType().name() + " to Object");
  }

  @Override
  default CvArray getAsArray() {
    throw new ClassCastException("Can't convert " + getType().name() + " to Array");
  }

  @Override
  default String getAsString() {
    throw new ClassCastException("Can't convert " + getType().name() + " to String");
  }

  @Override
  default Number getAsNumber() {
    throw new ClassCastException("Can't convert " + getType().name() + " to Number");
  }

  @Override
  default boolean getAsBoolean() {
    throw new ClassCastException("Can't convert " + getType().name() + " to Boolean");
  }

  record ObjectImpl(Map<String, CustomValue> entries) implements CustomValueImpl, CustomValue.CvObject {
    /**
     * The map is wrapped, not copied. fromJson always passes a freshly built map, so no other
     * reference can change it.
     */
    public ObjectImpl {
      entries = Collections.unmodifiableMap(entries);
    }

    @Override
    public CvType getType() {
      return CvType.OBJECT;
    }

    @Override
    public CvObject getAsObject() {
      return this;
    }

    @Override
    public int size() {
      return entries.size();
    }

    @Override
    public boolean containsKey(String key) {
      return entries.containsKey(key);
    }

    @Override
    public CustomValue get(String key) {
      // A missing key gives null, not NULL.
      return entries.get(key);
    }

    @Override
    public Iterator<Map.Entry<String, CustomValue>> iterator() {
      return entries.entrySet().iterator();
    }
  }

  record ArrayImpl(List<CustomValue> entries) implements CustomValueImpl, CustomValue.CvArray {
    public ArrayImpl {
      // Like ObjectImpl, the list is wrapped without a copy. get throws IndexOutOfBoundsException
      // for an index outside 0 to size-1.
      entries = Collections.unmodifiableList(entries);
    }

    @Override
    public CvType getType() {
      return CvType.ARRAY;
    }

    @Override
    public CvArray getAsArray() {
      return this;
    }

    @Override
    public int size() {
      return entries.size();
    }

    @Override
    public CustomValue get(int index) {
      return entries.get(index);
    }

    @Override
    public Iterator<CustomValue> iterator() {
      return entries.iterator();
    }
  }

  record StringImpl(String value) implements CustomValueImpl {
    @Override
    public CvType getType() {
      return CvType.STRING;
    }

    @Override
    public String getAsString() {
      return value;
    }
  }

  record NumberImpl(Number value) implements CustomValueImpl {
    @Override
    public CvType getType() {
      return CvType.NUMBER;
    }

    @Override
    public Number getAsNumber() {
      return value;
    }
  }

  record BooleanImpl(boolean value) implements CustomValueImpl {
    @Override
    public CvType getType() {
      return CvType.BOOLEAN;
    }

    @Override
    public boolean getAsBoolean() {
      return value;
    }
  }

  /**
   * A single-constant enum keeps one shared null value, whose getAs accessors all throw.
   */
  enum NullImpl implements CustomValueImpl {
    INSTANCE;

    @Override
    public CvType getType() {
      return CvType.NULL;
    }
  }
}
