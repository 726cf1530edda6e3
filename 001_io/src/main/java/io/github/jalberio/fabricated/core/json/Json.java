/*
 * Reads and writes JSON text. The parser gives objects as LinkedHashMap in document order, arrays
 * as ArrayList, every number as a BigDecimal and JSON null as Java null, so a parsed tree can be
 * edited in place and written again. It refuses text over its length limit, nesting over its depth
 * limit and exponents over MAX_EXPONENT, so every bad input ends as a JsonException naming the
 * line and column. write prints compactly or with two-space indentation, numbers in plain form.
 */
package io.github.jalberio.fabricated.core.json;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Static JSON parsing and writing over plain Java collections. */
public final class Json {
  /** Length limit of the forms that take none: 16 MiB, the bound callers give refmaps. */
  private static final int MAX_LENGTH = 1 << 24;

  /** Depth limit of the forms that take none, the depth callers pass. */
  private static final int MAX_DEPTH = 64;

  /**
   * Largest exponent a number may be written with. Beyond it a value such as 1e999999999 would
   * cost a huge amount of memory once a caller asks for its int or plain value.
   */
  private static final int MAX_EXPONENT = 1000;

  /** Beyond this many digits before or after the point, numbers are written in E notation. */
  private static final int MAX_PLAIN_EXPONENT = 32;

  private Json() {
  }

  /** Parses any JSON value, with the default limits. */
  public static Object parse(String text) throws JsonException {
    return parse(text, MAX_LENGTH, MAX_DEPTH);
  }

  /**
   * Parses any JSON value. Text longer than {@code maxLength} characters, or with objects and
   * arrays nested more than {@code maxDepth} deep, is refused.
   */
  public static Object parse(String text, int maxLength, int maxDepth) throws JsonException {
    if (text.length() > maxLength) {
      throw new JsonException("the text is longer than " + maxLength + " characters");
    }
    Parser parser = new Parser(text, maxDepth);
    parser.skipWhitespace();
    Object value = parser.value(0);
    parser.skipWhitespace();
    if (parser.pos < text.length()) {
      throw parser.fail("unexpected text after the value");
    }
    return value;
  }

  /** Parses a JSON object, with the default limits; any other value is a JsonException. */
  public static Map<String, Object> parseObject(String text) throws JsonException {
    return parseObject(text, MAX_LENGTH);
  }

  /** Parses a JSON object of at most {@code maxLength} characters; any other value is a JsonException. */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> parseObject(String text, int maxLength) throws JsonException {
    if (!(parse(text, maxLength, MAX_DEPTH) instanceof Map<?, ?> object)) {
      throw new JsonException("expected a JSON object");
    }
    return (Map<String, Object>) object;
  }

  /**
   * A parsed value as a list: null gives an empty list, a list comes back as it is, and any
   * other value is a list of that one value.
   */
  public static List<?> asList(Object value) {
    if (value == null) {
      return List.of();
    }
    return value instanceof List<?> list ? list : List.of(value);
  }

  /**
   * Writes a value as JSON text with no trailing newline: compact, or with {@code pretty} one
   * member per line indented by two spaces. Maps are written in their own iteration order, keys
   * through String.valueOf. Values may be maps, lists or other iterables, strings, booleans,
   * null, Integer, Long, Float, Double and BigDecimal; anything else throws
   * IllegalArgumentException.
   */
  public static String write(Object value, boolean pretty) {
    StringBuilder out = new StringBuilder();
    write(out, value, pretty, 0);
    return out.toString();
  }

  private static void write(StringBuilder out, Object value, boolean pretty, int indent) {
    if (value == null) {
      out.append("null");
    } else if (value instanceof String s) {
      string(out, s);
    } else if (value instanceof Boolean || value instanceof Integer || value instanceof Long) {
      out.append(value);
    } else if (value instanceof BigDecimal d) {
      out.append(number(d));
    } else if (value instanceof Double || value instanceof Float) {
      // Double.toString gives the shortest digits that read back as the same value.
      out.append(number(new BigDecimal(value.toString())));
    } else if (value instanceof Map<?, ?> map) {
      if (map.isEmpty()) {
        out.append("{}");
        return;
      }
      out.append('{');
      boolean first = true;
      for (Map.Entry<?, ?> e : map.entrySet()) {
        if (!first) {
          out.append(',');
        }
        first = false;
        newline(out, pretty, indent + 1);
        string(out, String.valueOf(e.getKey()));
        out.append(pretty ? ": " : ":");
        write(out, e.getValue(), pretty, indent + 1);
      }
      newline(out, pretty, indent);
      out.append('}');
    } else if (value instanceof Iterable<?> iterable) {
      Iterator<?> it = iterable.iterator();
      if (!it.hasNext()) {
        out.append("[]");
        return;
      }
      out.append('[');
      while (it.hasNext()) {
        newline(out, pretty, indent + 1);
        write(out, it.next(), pretty, indent + 1);
        if (it.hasNext()) {
          out.append(',');
        }
      }
      newline(out, pretty, indent);
      out.append(']');
    } else {
      throw new IllegalArgumentException("Not a JSON value: " + value.getClass().getName());
    }
  }

  private static void newline(StringBuilder out, boolean pretty, int indent) {
    if (pretty) {
      out.append('\n').append("  ".repeat(indent));
    }
  }

  /** Plain notation, as 100 or 0.0015, unless that would run to many zeros. */
  private static String number(BigDecimal d) {
    int exponent = d.precision() - d.scale() - 1;
    return Math.abs(exponent) <= MAX_PLAIN_EXPONENT ? d.toPlainString() : d.toString();
  }

  private static void string(StringBuilder out, String s) {
    out.append('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"' -> out.append("\\\"");
        case '\\' -> out.append("\\\\");
        case '\n' -> out.append("\\n");
        case '\r' -> out.append("\\r");
        case '\t' -> out.append("\\t");
        case '\b' -> out.append("\\b");
        case '\f' -> out.append("\\f");
        default -> {
          if (c < 0x20) {
            out.append(String.format("\\u%04x", (int) c));
          } else {
            out.append(c);
          }
        }
      }
    }
    out.append('"');
  }

  /** Recursive descent over the text; recursion is bounded by the depth limit. */
  private static final class Parser {
    private final String text;
    private final int maxDepth;
    private int pos;

    Parser(String text, int maxDepth) {
      this.text = text;
      this.maxDepth = maxDepth;
    }

    Object value(int depth) throws JsonException {
      if (pos >= text.length()) {
        throw fail("unexpected end of text");
      }
      char c = text.charAt(pos);
      return switch (c) {
        case '{' -> object(depth + 1);
        case '[' -> array(depth + 1);
        case '"' -> string();
        case 't' -> literal("true", Boolean.TRUE);
        case 'f' -> literal("false", Boolean.FALSE);
        case 'n' -> literal("null", null);
        default -> {
          if (c == '-' || c >= '0' && c <= '9') {
            yield number();
          }
          throw fail("unexpected character '" + c + "'");
        }
      };
    }

    private Map<String, Object> object(int depth) throws JsonException {
      enter(depth);
      Map<String, Object> object = new LinkedHashMap<>();
      skipWhitespace();
      if (peek() == '}') {
        pos++;
        return object;
      }
      while (true) {
        if (peek() != '"') {
          throw fail(pos >= text.length() ? "unexpected end of text" : "expected a string key");
        }
        String key = string();
        skipWhitespace();
        expect(':');
        skipWhitespace();
        // A repeated key keeps its first place and takes the later value.
        object.put(key, value(depth));
        skipWhitespace();
        if (peek() == '}') {
          pos++;
          return object;
        }
        expect(',');
        skipWhitespace();
      }
    }

    private List<Object> array(int depth) throws JsonException {
      enter(depth);
      List<Object> array = new ArrayList<>();
      skipWhitespace();
      if (peek() == ']') {
        pos++;
        return array;
      }
      while (true) {
        array.add(value(depth));
        skipWhitespace();
        if (peek() == ']') {
          pos++;
          return array;
        }
        expect(',');
        skipWhitespace();
      }
    }

    /** Steps over the opening bracket, unless it opens a level past the limit. */
    private void enter(int depth) throws JsonException {
      if (depth > maxDepth) {
        throw fail("objects and arrays nested more than " + maxDepth + " deep");
      }
      pos++;
    }

    private String string() throws JsonException {
      pos++; // the opening quote
      StringBuilder out = new StringBuilder();
      while (true) {
        if (pos >= text.length()) {
          throw fail("unterminated string");
        }
        char c = text.charAt(pos++);
        if (c == '"') {
          return out.toString();
        } else if (c == '\\') {
          if (pos >= text.length()) {
            throw fail("unterminated string");
          }
          char e = text.charAt(pos++);
          switch (e) {
            case '"', '\\', '/' -> out.append(e);
            case 'b' -> out.append('\b');
            case 'f' -> out.append('\f');
            case 'n' -> out.append('\n');
            case 'r' -> out.append('\r');
            case 't' -> out.append('\t');
            case 'u' -> {
              int code = 0;
              for (int i = 0; i < 4; i++) {
                int digit = pos < text.length() ? Character.digit(text.charAt(pos), 16) : -1;
                if (digit < 0) {
                  throw fail("invalid \\u escape");
                }
                code = code * 16 + digit;
                pos++;
              }
              out.append((char) code);
            }
            default -> {
              pos--;
              throw fail("invalid escape '\\" + e + "'");
            }
          }
        } else if (c < 0x20) {
          pos--;
          throw fail("control character in a string");
        } else {
          out.append(c);
        }
      }
    }

    /** -?(0|[1-9][0-9]*)(.[0-9]+)?([eE][+-]?[0-9]+)? */
    private BigDecimal number() throws JsonException {
      int start = pos;
      if (peek() == '-') {
        pos++;
      }
      if (peek() == '0') {
        pos++;
      } else if (digits() == 0) {
        throw fail("invalid number");
      }
      if (peek() == '.') {
        pos++;
        if (digits() == 0) {
          throw fail("invalid number");
        }
      }
      if (peek() == 'e' || peek() == 'E') {
        pos++;
        if (peek() == '+' || peek() == '-') {
          pos++;
        }
        int from = pos;
        if (digits() == 0) {
          throw fail("invalid number");
        }
        // Leading zeros are skipped, so the count of the remaining digits bounds the value.
        while (from < pos - 1 && text.charAt(from) == '0') {
          from++;
        }
        if (pos - from > 4 || Integer.parseInt(text, from, pos, 10) > MAX_EXPONENT) {
          pos = start;
          throw fail("number exponent larger than " + MAX_EXPONENT);
        }
      }
      return new BigDecimal(text.substring(start, pos));
    }

    /** Steps over a run of digits, returning how many there were. */
    private int digits() {
      int from = pos;
      while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
        pos++;
      }
      return pos - from;
    }

    private Object literal(String word, Object value) throws JsonException {
      if (!text.startsWith(word, pos)) {
        throw fail("expected " + word);
      }
      pos += word.length();
      return value;
    }

    private void expect(char c) throws JsonException {
      if (peek() != c) {
        throw fail(pos >= text.length() ? "unexpected end of text" : "expected '" + c + "'");
      }
      pos++;
    }

    /** The character at the position, or 0 at the end. */
    private char peek() {
      return pos < text.length() ? text.charAt(pos) : 0;
    }

    void skipWhitespace() {
      while (pos < text.length()) {
        char c = text.charAt(pos);
        if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
          return;
        }
        pos++;
      }
    }

    /** The failure with the 1-based line and column of the position. */
    JsonException fail(String what) {
      int line = 1;
      int lineStart = 0;
      for (int i = 0; i < pos && i < text.length(); i++) {
        if (text.charAt(i) == '\n') {
          line++;
          lineStart = i + 1;
        }
      }
      return new JsonException(what + " at line " + line + ", column " + (pos - lineStart + 1));
    }
  }
}
