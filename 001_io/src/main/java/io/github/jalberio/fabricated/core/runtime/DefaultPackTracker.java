/*
 * Keeps the set of default resource pack ids seen so far, and works out which ones are newly
 * offered. select compares the current offer with the ids read back earlier. It returns the new
 * ids plus the whole offer, which becomes the next record. read and write carry that record
 * through a gzipped NBT file. write fills a temporary file beside the target and then moves it
 * over the target. readRoot walks the root compound, keeps the first values list, and hands every
 * other tag to skip, which checks depth and lengths.
 */
package io.github.jalberio.fabricated.core.runtime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes {@link #FILE}, the record of which default resource packs have been seen: one gzipped
 * NBT compound holding a single string list named {@code values}.
 *
 * <p>This is not a general NBT codec. The writer produces only that fixed shape; the reader takes the
 * first {@code values} list and skips every other tag by type, with bounded nesting and checked lengths.
 *
 * <p>{@link #select(Collection, Set)} applies the selection rule as a pure function: the offered packs
 * not yet recorded are added, and all offered packs become the recorded set.
 */
public final class DefaultPackTracker {
  /** The file's path relative to the game directory. */
  public static final String FILE = "data/fabricDefaultResourcePacks.dat";

  /** Most ids a single read will admit, so a corrupt length word cannot reserve unbounded memory. */
  static final int MAX_IDS = 65_536;
  /** Most characters the ids may hold together, counted with {@code String.length}. */
  static final int MAX_CHARS = 1_048_576;
  /** Deepest nesting {@code skip} will follow. */
  private static final int MAX_DEPTH = 512;

  /**
   * NBT tag type ids. skip switches on the same numbering for the other types: 1 to 6 are
   * primitives, 7, 11 and 12 are byte, int and long arrays.
   */
  private static final byte TAG_END = 0;
  private static final byte TAG_STRING = 8;
  private static final byte TAG_LIST = 9;
  private static final byte TAG_COMPOUND = 10;
  private static final String VALUES = "values";

  private DefaultPackTracker() {}

  /**
   * Applies the selection rule to the current offer.
   *
   * @param offered current resource-pack ids, in load order (duplicates collapse, order is kept)
   * @param tracked ids this file recorded before this launch
   */
  public static Selection select(Collection<String> offered, Set<String> tracked) {
    // Checked up front so a null set fails even when offered is empty and tracked is never
    // consulted.
    Objects.requireNonNull(tracked, "tracked");
    List<String> added = new ArrayList<>();
    Set<String> now = new LinkedHashSet<>();
    for (String id : offered) {
      // now.add returns false for a repeat, so a duplicate is reported at most once. A null id
      // throws. For example, offered [a, b, a] with tracked {b} gives added [a] and now {a, b}.
      if (now.add(Objects.requireNonNull(id, "pack id")) && !tracked.contains(id)) {
        added.add(id);
      }
    }
    // Ids tracked before but not offered now are left out of the new record.
    return new Selection(added, now);
  }

  /** The outcome of {@link #select}: what changed, and what the file now records. */
  public record Selection(List<String> added, Set<String> tracked) {
    public Selection {
      // Both copies reject null elements, and Set.copyOf does not keep the LinkedHashSet's
      // iteration order.
      added = List.copyOf(added);
      tracked = Set.copyOf(tracked);
    }
  }

  /** Reads the tracked ids at {@code file}. An absent file reads as the empty set. */
  public static Set<String> read(Path file) throws IOException {
    // GZIPInputStream reads the gzip header when it is constructed, so a file that is not gzip
    // fails here with an IOException.
    try (InputStream raw = Files.newInputStream(file);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
      return readRoot(in);
    } catch (NoSuchFileException missing) {
      return Set.of();
    }
  }

  /**
   * Writes the tracked ids to a temporary file beside {@code file} and moves it into place, atomically
   * where the file system supports it.
   */
  public static void write(Path file, Collection<String> ids) throws IOException {
    // toAbsolutePath gives a bare name such as "x.dat" a non-null parent, so the temp file lands
    // beside the target.
    Path parent = file.toAbsolutePath().getParent();
    Files.createDirectories(parent);
    // The temp name starts with the target's name and gets a unique middle, so two writers never
    // share one temp file.
    Path temp = Files.createTempFile(parent, file.getFileName().toString(), ".tmp");
    try {
      // The streams close before the move, which writes the gzip trailer and flushes; moving
      // inside this block would publish a truncated file.
      try (OutputStream raw = Files.newOutputStream(temp);
          DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(raw)))) {
        writeRoot(out, ids);
      }
      try {
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException unsupported) {
        // The fallback still replaces the target, but as a plain move.
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
      }
    } finally {
      // After a successful move the temp path is gone and this does nothing; after any failure it
      // removes the partial file.
      Files.deleteIfExists(temp);
    }
  }

  /** {@code Compound(""){ List("values", String, ids...) }} - the entire file. */
  static void writeRoot(DataOutputStream out, Collection<String> ids) throws IOException {
    out.writeByte(TAG_COMPOUND);
    // The root compound has an empty name.
    out.writeUTF("");
    out.writeByte(TAG_LIST);
    out.writeUTF(VALUES);
    out.writeByte(ids.isEmpty() ? TAG_END : TAG_STRING); // an empty list carries element type TAG_END
    out.writeInt(ids.size());
    for (String id : ids) {
      // writeUTF throws UTFDataFormatException for an id over 65535 encoded bytes, leaving the
      // temp file to be deleted.
      out.writeUTF(id);
    }
    // Closes the root compound.
    out.writeByte(TAG_END);
  }

  /** The ids in the root compound's first {@code values} list; every other tag is skipped. */
  static Set<String> readRoot(DataInput in) throws IOException {
    int type = in.readByte();
    if (type != TAG_COMPOUND) {
      throw new IOException("not an NBT compound (tag type " + type + ")");
    }
    // The root's name is read and discarded.
    in.readUTF();
    Set<String> ids = new LinkedHashSet<>();
    boolean found = false;
    // Each pass consumes one named tag: type byte, name, payload. TAG_END ends the root.
    while ((type = in.readByte()) != TAG_END) {
      String name = in.readUTF();
      // Only the first values list is taken. A later one, or a values tag of another type, falls
      // through to skip.
      if (type == TAG_LIST && VALUES.equals(name) && !found) {
        found = true;
        byte elements = in.readByte();
        int size = in.readInt();
        // Checked before anything is read, so a corrupt size such as Integer.MAX_VALUE fails at
        // once instead of looping.
        if (size < 0 || size > MAX_IDS) {
          throw new IOException("\"" + VALUES + "\" holds " + size + " entries");
        }
        // A non-empty list of another element type is skipped and gives no ids, and found stays
        // true. An empty list of any element type reads as zero ids.
        if (size > 0 && elements != TAG_STRING) {
          for (int i = 0; i < size; i++) {
            skip(in, elements, 1);
          }
          continue;
        }
        // The total is a long so it cannot overflow. For example, 65536 ids of 16 characters reach
        // exactly MAX_CHARS and pass; one more character throws.
        long chars = 0;
        for (int i = 0; i < size; i++) {
          String id = in.readUTF();
          chars += id.length();
          if (chars > MAX_CHARS) {
            throw new IOException("\"" + VALUES + "\" holds more than " + MAX_CHARS + " characters");
          }
          // Duplicates collapse, and first-appearance order is kept.
          ids.add(id);
        }
        continue;
      }
      skip(in, type, 1);
    }
    // With no values list the result is the empty set.
    return ids;
  }

  /**
   * Advances past one payload of {@code type}, recursing into lists and compounds up to
   * {@link #MAX_DEPTH} levels.
   */
  private static void skip(DataInput in, int type, int depth) throws IOException {
    // depth is 1 for a top-level payload and rises by one per list element or compound entry, so
    // the 513th level throws.
    if (depth > MAX_DEPTH) {
      throw new IOException("NBT nested more than " + MAX_DEPTH + " deep");
    }
    switch (type) {
      // Fixed-size primitives are read and discarded.
      case 1 -> in.readByte();
      case 2 -> in.readShort();
      case 3 -> in.readInt();
      case 4 -> in.readLong();
      case 5 -> in.readFloat();
      case 6 -> in.readDouble();
      case 7 -> skipBytes(in, length(in), 1);
      case TAG_STRING -> in.readUTF();
      case TAG_LIST -> {
        int element = in.readByte();
        // Nothing bounds size here because nothing is stored. An empty list never calls skip, so
        // its element type goes unchecked.
        int size = length(in);
        for (int i = 0; i < size; i++) {
          skip(in, element, depth + 1);
        }
      }
      case TAG_COMPOUND -> {
        int inner;
        // A compound's entries run until TAG_END, each with a type, a name and a payload.
        while ((inner = in.readByte()) != TAG_END) {
          in.readUTF();
          skip(in, inner, depth + 1);
        }
      }
      case 11 -> skipBytes(in, length(in), 4);
      case 12 -> skipBytes(in, length(in), 8);
      default -> throw new IOException("unknown NBT tag type " + type);
    }
  }

  /**
   * Rejects a negative length word from arrays and lists; skipping needs no upper bound, since it
   * keeps no data.
   */
  private static int length(DataInput in) throws IOException {
    int length = in.readInt();
    if (length < 0) {
      throw new IOException("negative NBT length " + length);
    }
    return length;
  }

  private static void skipBytes(DataInput in, int count, int size) throws IOException {
    // The product is computed as a long, because a count near Integer.MAX_VALUE times 8 would
    // overflow an int.
    for (long left = (long) count * size; left > 0; ) {
      // DataInput.skipBytes takes an int, so at most Integer.MAX_VALUE bytes go per pass.
      int skipped = in.skipBytes((int) Math.min(left, Integer.MAX_VALUE));
      if (skipped <= 0) {
        in.readByte(); // no progress: reading a byte turns truncation into EOFException
        skipped = 1;
      }
      left -= skipped;
    }
  }
}
