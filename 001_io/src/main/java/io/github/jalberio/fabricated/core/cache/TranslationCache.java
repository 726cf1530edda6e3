/*
 * Keeps translation results on disk in three stores under root: entry directories whose entry.json
 * lists each file's SHA-256, nested jars named by their own hash, and blobs prefixed with a digest
 * of their data. Every lookup or store records the current launch number in lastUsed, and sha256
 * memoizes hashes by a change stamp, so verification rarely rereads unchanged files. The
 * constructor reads the saved index to number this launch and prunes old temp files. finish,
 * called last, merges the index again under a file lock, deletes items unused too long and saves
 * index.json.
 */
package io.github.jalberio.fabricated.core.cache;

import io.github.jalberio.fabricated.core.archive.AtomicFiles;
import io.github.jalberio.fabricated.core.archive.Hashing;
import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Pattern;

/**
 * The on-disk cache of translation results: entries, converted nested jars and blobs. Usage is
 * tracked per launch in a shared index, so items that stay unused for a number of launches are
 * removed. Cached files are checked against their recorded hashes before they are reused.
 */
public final class TranslationCache {

  /** Name of the directory holding this cache layout. */
  public static final String LAYOUT_VERSION = "v1";

  /** Names that may become file names in the cache. */
  private static final Pattern SAFE_NAME = Pattern.compile("[a-z0-9_.-]{1,160}");
  /**
   * Exactly 64 lowercase hex digits; storedNested rejects any other argument before it becomes
   * part of a path.
   */
  private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
  private static final String ENTRY_FILE = "entry.json";
  private static final String INDEX_FILE = "index.json";
  private static final String INDEX_LOCK = "index.lock";
  /**
   * Total time acquireIndexLock keeps polling tryLock, every 20 ms, before it gives up and the
   * index is saved without the lock.
   */
  private static final long INDEX_LOCK_WAIT_MS = 5_000;
  /**
   * Number of passes store makes. A pass ends in an install, in reuse of an identical entry, or in
   * setting aside a differing one; the last pass throws instead of retrying.
   */
  private static final int STORE_ATTEMPTS = 3;
  /** Bytes in a blob's hash prefix (see storeBlob/readBlob). */
  private static final int BLOB_HASH_LENGTH = 32;

  /**
   * Real, link-free directory <game>/.fabricated/cache/v1; every item path is resolved from it.
   */
  private final Path root;
  /**
   * When false, lookup, readBlob and storedNested always miss, yet lookup and readBlob still mark
   * their items as used, so cleanup keeps them.
   */
  private final boolean reuse;
  /**
   * When true, reused entry files and nested jars are hashed (through the memo) and compared; when
   * false only their presence is checked.
   */
  private final boolean verify;
  /**
   * Key to launch of last use. Keys are bare entry names, "nested/<sha>.jar" or "blobs/<name>",
   * the same strings gcDirectory builds from directory listings.
   */
  private final Map<String, Long> lastUsed = new ConcurrentSkipListMap<>();
  /** file path → stamp and sha256, so an unchanged file is not hashed again. */
  private final Map<String, Memo> hashMemo = new ConcurrentSkipListMap<>();
  /** "parent-sha256!/entry" → nested jar sha256: finds converted jars without opening their parent. */
  private final Map<String, NestedRef> nestedIndex = new ConcurrentSkipListMap<>();
  /**
   * add calls are synchronized by the wrapper itself, while notes() locks the list explicitly to
   * copy it, as iterating a synchronized list requires.
   */
  private final java.util.List<String> notes = java.util.Collections
      .synchronizedList(new java.util.ArrayList<>());
  /**
   * One more than the launch saved in the index, so an item's age is launch minus its recorded
   * use.
   */
  private final long launch;

  /**
   * Opens the cache directory under the game directory, creating it when absent. A symbolic link
   * or other link among the cache path components below the game directory is refused.
   */
  public TranslationCache(Path gameDir, boolean reuse, boolean verify) throws IOException {
    // createDirectories runs before toRealPath because toRealPath fails on a missing path; links
    // inside the game directory path itself are resolved and accepted, so only components below it
    // are checked.
    Path game = gameDir.toAbsolutePath().normalize();
    Files.createDirectories(game);
    game = game.toRealPath();
    // Resolves to <game>/.fabricated/cache/v1; the startsWith check rejects any result outside the
    // real game directory.
    Path cache = game.resolve(".fabricated").resolve("cache").resolve(LAYOUT_VERSION).normalize();
    if (!cache.startsWith(game)) {
      throw new IOException("Cache directory escapes the game directory: " + cache);
    }
    // Components are created one at a time from the real game directory down, so a link at any
    // level is refused before anything is created through it.
    Path p = game;
    for (Path part : game.relativize(cache)) {
      p = p.resolve(part);
      createRealDirectory(p);
    }
    this.root = cache;
    this.reuse = reuse;
    this.verify = verify;
    // tmp sits under the same root as the stores, which keeps the ATOMIC_MOVE calls out of it on
    // one file system.
    for (String dir : new String[] {"entries", "nested", "tmp", "blobs"}) {
      createRealDirectory(root.resolve(dir));
    }
    // The maps are still empty here, so not merging just loads the saved records. A missing or
    // unreadable index gives 0, making this launch 1; a saved launch of 41 makes it 42.
    long saved = readIndex(false);
    this.launch = saved + 1;
    // Runs after root is set; removes staging and set-aside leftovers older than an hour from
    // earlier runs.
    cleanTmp();
  }

  /**
   * Checks run before and after creation: isSymbolicLink and the type check refuse an existing
   * link or file, and leavesItsParent catches links isSymbolicLink does not report, such as
   * reparse points.
   */
  private static void createRealDirectory(Path p) throws IOException {
    if (Files.isSymbolicLink(p)) {
      throw new IOException("Refusing to use a cache path containing a symbolic link: " + p);
    }
    // NOFOLLOW_LINKS makes both tests look at the component itself, not at a target it points to.
    if (Files.exists(p, LinkOption.NOFOLLOW_LINKS) && !Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("Cache path component is not a directory: " + p);
    }
    Files.createDirectories(p);
    if (leavesItsParent(p)) {
      throw new IOException("Refusing to use a cache path containing a link: " + p);
    }
  }

  /**
   * Whether a component resolves to something other than itself under its parent, as a reparse
   * point or similar link does.
   */
  private static boolean leavesItsParent(Path path) throws IOException {
    // For an ordinary directory, its real path equals the parent's real path plus its plain name;
    // a link resolves to its target instead. A path without a parent, such as a root, never counts
    // as leaving.
    Path parent = path.toAbsolutePath().getParent();
    return parent != null && !path.toRealPath().equals(parent.toRealPath().resolve(path.getFileName().toString()));
  }

  public Path root() {
    return root;
  }

  /** Human notes (evictions, self-heals) for reporting on the console. */
  public java.util.List<String> notes() {
    // Returns an immutable snapshot, so the caller can iterate while other threads keep adding
    // notes.
    synchronized (notes) {
      return java.util.List.copyOf(notes);
    }
  }

  /** A completed cache entry, ready to be linked from. */
  public record Entry(Path dir, Map<String, Object> metadata) {
    public Path file(String name) {
      return dir.resolve(name);
    }

    /** Whether this entry's metadata lists the named file. */
    public boolean has(String name) {
      // Reads only the metadata's files map; it does not check that the file exists on disk.
      return metadata.get("files") instanceof Map<?, ?> files && files.containsKey(name);
    }
  }

  /** Builds a safe entry directory name for a mod, disambiguated by a hash prefix. */
  public static String entryName(String modId, String inputHash) {
    // Keeps at most 40 hash characters and lowercases with the ROOT locale: mod "MyMod" gives
    // "mymod-" plus the first 40 digits. An id with characters outside [a-z0-9_.-], or over 119
    // characters (name over 160), throws.
    String safe = (modId + "-" + inputHash.substring(0, Math.min(40, inputHash.length())))
        .toLowerCase(java.util.Locale.ROOT);
    requireSafe(safe, "cache entry");
    return safe;
  }

  private static void requireSafe(String name, String what) {
    if (!SAFE_NAME.matcher(name).matches()) {
      throw new IllegalArgumentException("Unsafe " + what + " name " + name);
    }
  }

  /** A file's stamp and hash, with the launch that last used them; see {@link #stamp}. */
  private record Memo(String stamp, String sha256, long launch) {
  }

  /**
   * A nested jar's content hash with the launch that last stored or found it through its parent
   * reference; it ages like other records.
   */
  private record NestedRef(String sha256, long launch) {
  }

  /**
   * Finds a reusable entry that lists every required file, whose file names are safe and whose
   * files are present (and, under verify, match their recorded hashes). The entry is marked as used
   * even when reuse is off. A broken entry is noted and set aside unless its entry.json changed
   * meanwhile.
   */
  public Optional<Entry> lookup(String name, String... requiredFiles) {
    // Marked before the reuse check, so an entry that is not reused this launch still survives
    // cleanup.
    lastUsed.put(name, launch);
    if (!reuse) {
      return Optional.empty();
    }
    Path dir = root.resolve("entries").resolve(name);
    Path entryJson = dir.resolve(ENTRY_FILE);
    // A symbolic-link entry directory, or an entry.json that is not a regular file, is a plain
    // miss, with no note and nothing set aside.
    if (Files.isSymbolicLink(dir) || !Files.isRegularFile(entryJson, LinkOption.NOFOLLOW_LINKS)) {
      return Optional.empty();
    }
    // Declared outside the try so the failure handler can compare it with the file as it is then.
    String text = null;
    try {
      text = Files.readString(entryJson, StandardCharsets.UTF_8);
      Map<String, Object> full = Json.parseObject(text);
      // Every failure below is raised as JsonException, so one handler records the reason and sets
      // the entry aside.
      if (!(full.get("files") instanceof Map<?, ?> files)) {
        throw new JsonException("missing files");
      }
      for (String required : requiredFiles) {
        if (!files.containsKey(required)) {
          throw new JsonException("missing " + required);
        }
      }
      // Every listed file is checked, not only the required ones, so any missing or altered file
      // rejects the whole entry; names are matched against SAFE_NAME again because entry.json is
      // read from disk and they become paths.
      for (Map.Entry<?, ?> f : files.entrySet()) {
        String fileName = String.valueOf(f.getKey());
        if (!SAFE_NAME.matcher(fileName).matches()) {
          throw new JsonException("unsafe file name " + fileName);
        }
        Path file = dir.resolve(fileName);
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
          throw new JsonException("missing " + fileName);
        }
        // sha256 goes through the memo, so an unchanged file costs a stat rather than a reread; a
        // hash value that is not a string never equals and fails.
        if (verify && !sha256(file).equals(f.getValue())) {
          throw new JsonException("hash mismatch for " + fileName);
        }
      }
      return Optional.of(new Entry(dir, full));
    } catch (IOException | JsonException | RuntimeException failure) {
      notes.add("Cache entry " + name + " failed verification (" + failure.getMessage() + ") and will be rebuilt");
      // Only discard the entry if no other launch has rewritten it in the meantime.
      if (text != null && text.equals(readQuietly(entryJson))) {
        setAsideQuietly(dir);
      }
      return Optional.empty();
    }
  }

  /**
   * Any read failure gives null, which never equals the earlier text.
   */
  private static String readQuietly(Path file) {
    try {
      return Files.readString(file, StandardCharsets.UTF_8);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Stores an entry's files and metadata, installing the staged directory atomically. An existing
   * entry with the same file hashes is reused; a differing one is set aside and replaced, giving up
   * after {@code STORE_ATTEMPTS} attempts.
   */
  public Entry store(String name, Map<String, byte[]> files, Map<String, Object> metadata)
      throws IOException {
    // Staged inside tmp, so the final move stays on one file system and a crash leaves only a temp
    // directory that cleanTmp later removes.
    Path staging = Files.createTempDirectory(root.resolve("tmp"), "entry");
    try {
      Map<String, Object> hashes = new TreeMap<>();
      for (Map.Entry<String, byte[]> f : files.entrySet()) {
        // entry.json is reserved for the metadata written below and would otherwise be overwritten
        // by it.
        if (!SAFE_NAME.matcher(f.getKey()).matches() || f.getKey().equals(ENTRY_FILE)) {
          throw new IllegalArgumentException("Unsafe cache file name " + f.getKey());
        }
        Files.write(staging.resolve(f.getKey()), f.getValue());
        // These hashes become the files map that lookup and sameEntry compare against.
        hashes.put(f.getKey(), Hashing.sha256(f.getValue()));
      }
      // A copy, so adding files leaves the caller's map unchanged; any files key the caller passed
      // is replaced.
      Map<String, Object> full = new java.util.LinkedHashMap<>(metadata);
      full.put("files", hashes);
      Files.writeString(staging.resolve(ENTRY_FILE), Json.write(full, true), StandardCharsets.UTF_8);
      Path dir = root.resolve("entries").resolve(name);
      // With STORE_ATTEMPTS at 3, a differing entry that reappears every pass is set aside on
      // passes 1 and 2, and pass 3 throws.
      for (int attempt = 1;; attempt++) {
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
          try {
            // No REPLACE_EXISTING here: if a competing launch created the entry meanwhile, its
            // directory stays intact and is compared with ours on the next attempt.
            AtomicFiles.move(staging, dir, StandardCopyOption.ATOMIC_MOVE);
            // The installed files are known to match these hashes, so memoizing them spares the
            // next lookup a rehash.
            lastUsed.put(name, launch);
            for (Map.Entry<String, Object> installed : hashes.entrySet()) {
              remember(dir.resolve(installed.getKey()), (String) installed.getValue());
            }
            return new Entry(dir, full);
          } catch (IOException e) {
            // A failed move with no entry present is a real error; with an entry present another
            // launch got there first, and the next pass compares with it unless this was the last
            // attempt.
            if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS) || attempt == STORE_ATTEMPTS) {
              throw e;
            }
          }
        } else {
          Optional<Entry> sameContent = sameEntry(dir, hashes);
          if (sameContent.isPresent()) {
            lastUsed.put(name, launch);
            return sameContent.get();
          }
          if (attempt == STORE_ATTEMPTS) {
            throw new IOException(
                "Could not replace the cache entry " + name + ": another launch keeps storing it");
          }
          // A differing entry is set aside so the staged one can be installed on the next attempt.
          setAside(dir);
        }
      }
    } finally {
      // After a successful move staging is gone and deleteQuietly returns at once; otherwise it
      // removes the staged files.
      deleteQuietly(staging);
    }
  }

  /**
   * The recorded files map must equal ours exactly and each file must hash to its value, so an
   * entry with extra, fewer or altered files is not reused; any read or parse failure also means
   * not the same.
   */
  private Optional<Entry> sameEntry(Path dir, Map<String, Object> desiredHashes) {
    try {
      Map<String, Object> full = Json.parseObject(
          Files.readString(dir.resolve(ENTRY_FILE), StandardCharsets.UTF_8));
      if (!desiredHashes.equals(full.get("files"))) {
        return Optional.empty();
      }
      for (Map.Entry<String, Object> h : desiredHashes.entrySet()) {
        Path file = dir.resolve(h.getKey());
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
            || !sha256(file).equals(h.getValue())) {
          return Optional.empty();
        }
      }
      return Optional.of(new Entry(dir, full));
    } catch (IOException | JsonException | RuntimeException failure) {
      return Optional.empty();
    }
  }

  private void setAside(Path path) throws IOException {
    // The nanoTime suffix keeps repeated set-asides of one name from colliding in tmp.
    Path aside = root.resolve("tmp").resolve(path.getFileName() + ".old-" + System.nanoTime());
    // The move takes the path out of use in one step; the delete after it may be partial, and
    // cleanTmp removes what remains after an hour.
    AtomicFiles.move(path, aside, StandardCopyOption.ATOMIC_MOVE);
    deleteQuietly(aside);
  }

  private void setAsideQuietly(Path path) {
    try {
      setAside(path);
    } catch (IOException ignored) {
      // The caller already treats the entry as a miss.
    }
  }

  /**
   * Stores one converted nested jar under the shared nested library by its SHA-256 and returns its
   * path. Idempotent and verified on reuse, so identical nested jars shared by several parents are
   * stored once.
   */
  public Path storeNested(byte[] bytes) throws IOException {
    // The file name is the hash of the bytes, so identical jars from different parents share one
    // file, and an intact existing file is simply kept.
    String sha = Hashing.sha256(bytes);
    Path dest = nestedJar(sha);
    if (!intactNested(dest, sha)) {
      // Written through tmp and moved into place, so a concurrent reader never sees a partial jar;
      // remember records the hash so later checks skip rehashing.
      AtomicFiles.writeAtomically(dest, bytes, root.resolve("tmp"));
      remember(dest, sha);
    }
    lastUsed.put(nestedUse(sha), launch);
    return dest;
  }

  /** {@link #storeNested(byte[])}, also indexed by its parent's content hash and entry path. */
  public Path storeNested(byte[] bytes, String parentSha, String entryPath) throws IOException {
    Path dest = storeNested(bytes);
    // nestedSha recovers the hash from the file name, the same value storeNested computed.
    nestedIndex.put(nestedRef(parentSha, entryPath), new NestedRef(nestedSha(dest), launch));
    return dest;
  }

  /**
   * Streams one nested jar into the shared library and indexes it by parent and entry path. The
   * library is keyed by the produced jar's SHA-256, which is computed while the bytes are streamed.
   */
  public Path storeNested(Content content, String parentSha, String entryPath) throws IOException {
    // Written to a temp file first because the destination name depends on a hash known only after
    // all bytes are written.
    Path tmp = Files.createTempFile(root.resolve("tmp"), ".nested", ".tmp");
    try {
      MessageDigest digest = Hashing.sha256Digest();
      // The DigestOutputStream is outermost, so it hashes exactly the bytes content writes; the
      // try closes and flushes the stream before the digest is read.
      try (OutputStream out = new DigestOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)), digest)) {
        content.writeTo(out);
      }
      String sha = HexFormat.of().formatHex(digest.digest());
      Path dest = nestedJar(sha);
      if (!intactNested(dest, sha)) {
        // REPLACE_EXISTING overwrites a damaged file at dest; when an intact copy exists the temp
        // file stays and is deleted in finally.
        AtomicFiles.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        remember(dest, sha);
      }
      lastUsed.put(nestedUse(sha), launch);
      nestedIndex.put(nestedRef(parentSha, entryPath), new NestedRef(sha, launch));
      return dest;
    } finally {
      deleteQuietly(tmp);
    }
  }

  /** Finds a live stored nested jar by its identifying parent jar and entry path, if present and intact. */
  public Optional<Path> nested(String parentSha, String entryPath) throws IOException {
    // Consults only the in-memory index filled from index.json and this launch's stores; a missing
    // or damaged jar returns empty and leaves the reference to age out.
    NestedRef ref = nestedIndex.get(nestedRef(parentSha, entryPath));
    if (ref == null) {
      return Optional.empty();
    }
    Optional<Path> found = storedNested(ref.sha256());
    if (found.isPresent()) {
      // A hit refreshes the reference's launch so it outlives the next cleanup.
      nestedIndex.put(nestedRef(parentSha, entryPath), new NestedRef(ref.sha256(), launch));
    }
    return found;
  }

  /** Finds a live stored nested jar by its produced content hash. */
  public Optional<Path> storedNested(String sha) throws IOException {
    // The pattern check keeps the argument from forming any path other than nested/<64 hex>.jar.
    if (!reuse || !SHA256.matcher(sha).matches()) {
      return Optional.empty();
    }
    Path dest = nestedJar(sha);
    if (!intactNested(dest, sha)) {
      return Optional.empty();
    }
    lastUsed.put(nestedUse(sha), launch);
    return Optional.of(dest);
  }

  private Path nestedJar(String sha) {
    return root.resolve("nested").resolve(sha + ".jar");
  }

  /**
   * Matches the key gcDirectory builds from "nested/" plus a file name, so marks set here protect
   * the jar.
   */
  private static String nestedUse(String sha) {
    return "nested/" + sha + ".jar";
  }

  private static String nestedRef(String parentSha, String entryPath) {
    // Parent hash abc and entry lib/x.jar give "abc!/lib/x.jar".
    return parentSha + "!/" + entryPath;
  }

  private boolean intactNested(Path dest, String sha) throws IOException {
    // Without verify only presence counts; with verify the memoized hash must equal the hash in
    // the name.
    return Files.isRegularFile(dest, LinkOption.NOFOLLOW_LINKS) && (!verify || sha256(dest).equals(sha));
  }

  /** The nested jar's content hash recovered from its cache file name, for indexing its slots. */
  public static String nestedSha(Path nestedJar) {
    String name = nestedJar.getFileName().toString();
    // Drops the last four characters, so it expects a name ending in .jar as nestedJar builds it:
    // nested/abc.jar gives abc.
    return name.substring(0, name.length() - ".jar".length());
  }

  /**
   * Stores one opaque file in the cache under a safe name, returning its path. The file is written
   * with the SHA-256 of its data as a prefix, which {@link #readBlob} checks.
   */
  public Path storeBlob(String name, byte[] bytes) throws IOException {
    requireSafe(name, "blob");
    Path dest = root.resolve("blobs").resolve(name);
    // A 10-byte blob becomes a 42-byte file: the 32-byte SHA-256 digest followed by the data.
    byte[] stamped = new byte[BLOB_HASH_LENGTH + bytes.length];
    System.arraycopy(Hashing.sha256Digest().digest(bytes), 0, stamped, 0, BLOB_HASH_LENGTH);
    System.arraycopy(bytes, 0, stamped, BLOB_HASH_LENGTH, bytes.length);
    AtomicFiles.writeAtomically(dest, stamped, root.resolve("tmp"));
    // Matches gcDirectory's "blobs/" key, so this blob survives the next cleanup.
    lastUsed.put("blobs/" + name, launch);
    return dest;
  }

  /** Marks a blob as used by this launch, so cleanup keeps it. */
  public void keepBlob(String name) {
    requireSafe(name, "blob");
    lastUsed.put("blobs/" + name, launch);
  }

  /**
   * Reads a cached blob, returning its data only when the file is present and its data still
   * matches the stored hash prefix. A blob that fails the check is noted and deleted.
   */
  public Optional<byte[]> readBlob(String name) throws IOException {
    requireSafe(name, "blob");
    // Marked before the reuse check, so the blob survives cleanup even when reuse is off.
    lastUsed.put("blobs/" + name, launch);
    if (!reuse) {
      return Optional.empty();
    }
    Path blob = root.resolve("blobs").resolve(name);
    if (!Files.isRegularFile(blob, LinkOption.NOFOLLOW_LINKS)) {
      return Optional.empty();
    }
    // Reads the whole file at once, so the blob's data must fit in one array.
    byte[] stamped = Files.readAllBytes(blob);
    // A file shorter than 32 bytes cannot hold the digest and is handled like a mismatch, as is
    // any other failed check.
    if (stamped.length < BLOB_HASH_LENGTH || !blobIntact(stamped)) {
      notes.add("Cache item blobs/" + name + " failed verification and will be rebuilt");
      deleteQuietly(blob);
      return Optional.empty();
    }
    // Returns only the data after the prefix.
    return Optional.of(Arrays.copyOfRange(stamped, BLOB_HASH_LENGTH, stamped.length));
  }

  /** Whether the hash prefix of a stored blob matches the data after it. */
  private static boolean blobIntact(byte[] stamped) {
    MessageDigest digest = Hashing.sha256Digest();
    // Hashes only the data part, from offset 32 to the end, then compares that digest with the
    // stored 32-byte prefix.
    digest.update(stamped, BLOB_HASH_LENGTH, stamped.length - BLOB_HASH_LENGTH);
    return MessageDigest.isEqual(digest.digest(), Arrays.copyOf(stamped, BLOB_HASH_LENGTH));
  }

  /**
   * SHA-256 of {@code file}, reused from the memo when its {@link #stamp} still matches; otherwise
   * the file is hashed again.
   */
  public String sha256(Path file) throws IOException {
    String key = memoKey(file);
    // Read before hashing, so a file that changes while being hashed is stored with the older
    // stamp and gets rehashed next time.
    String stamp = stamp(file);
    Memo prior = hashMemo.get(key);
    String sha = prior != null && prior.stamp().equals(stamp) ? prior.sha256() : Hashing.sha256(file);
    // Rewritten even on a memo hit, so a hash still in use carries this launch and is not expired
    // on save.
    hashMemo.put(key, new Memo(stamp, sha, launch));
    return sha;
  }

  private void remember(Path file, String sha) throws IOException {
    // Pairs the file's current stamp with a hash the caller already knows, sparing one read.
    hashMemo.put(memoKey(file), new Memo(stamp(file), sha, launch));
  }

  private static String memoKey(Path file) {
    // Absolute and normalized, so different spellings of one path share a memo entry.
    return file.toAbsolutePath().normalize().toString();
  }

  /**
   * A change stamp of the file's size, modification time, creation time, change time (when
   * readable) and file key; a different stamp makes {@link #sha256} hash the file again.
   */
  public static String stamp(Path file) throws IOException {
    BasicFileAttributes a = Files.readAttributes(file, BasicFileAttributes.class);
    return a.size() + "|" + a.lastModifiedTime().toMillis() + "|" + a.creationTime().toMillis()
        + "|" + changeTime(file) + "|" + a.fileKey();
  }

  /** The unix change time, or an empty value where that attribute cannot be read. */
  private static Object changeTime(Path file) {
    try {
      // Platforms without the unix view throw here, and the stamp carries an empty field instead.
      return Files.getAttribute(file, "unix:ctime");
    } catch (UnsupportedOperationException | IllegalArgumentException | IOException ignored) {
      return "";
    }
  }

  /**
   * Merges the saved index into this launch's records under the shared index lock, removes items
   * unused for more than {@code keepUnusedLaunches} launches and saves the index.
   */
  public void finish(int keepUnusedLaunches) {
    // acquireIndexLock may return null; try-with-resources then skips close, and the merge and
    // save run without the lock.
    try (IndexLock lock = acquireIndexLock()) {
      // Merging reloads what other launches saved since this one started; the larger launch number
      // keeps the saved counter from going back when another launch finished later.
      long ourLaunch = Math.max(launch, readIndex(true));
      cleanAndSave(ourLaunch, keepUnusedLaunches);
    }
  }

  /** A held index lock; closing the channel releases it. */
  private record IndexLock(FileChannel channel, FileLock lock) implements AutoCloseable {
    @Override
    public void close() {
      // Closing the channel releases the lock taken on it, so the FileLock needs no separate
      // release.
      closeQuietly(channel);
    }
  }

  /**
   * The shared index lock, or {@code null} if it could not be taken within
   * {@code INDEX_LOCK_WAIT_MS}; the index is then saved without it.
   */
  private IndexLock acquireIndexLock() {
    FileChannel channel = null;
    try {
      channel = FileChannel.open(root.resolve(INDEX_LOCK), StandardOpenOption.CREATE,
          StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
      // 5000 ms converted to nanoseconds, compared against nanoTime, which wall-clock changes do
      // not affect.
      long deadline = System.nanoTime() + INDEX_LOCK_WAIT_MS * 1_000_000;
      while (true) {
        // tryLock returns null while another process holds the lock; an overlapping lock within
        // this JVM throws OverlappingFileLockException instead, which falls back to no lock.
        FileLock lock = channel.tryLock();
        if (lock != null) {
          return new IndexLock(channel, lock);
        }
        if (System.nanoTime() > deadline) {
          notes.add("Another launch held the cache index for over 5 s; saved it without waiting");
          break;
        }
        Thread.sleep(20);
      }
    } catch (IOException | OverlappingFileLockException | UnsupportedOperationException ignored) {
    } catch (InterruptedException interrupted) {
      // Restores the interrupt flag so the caller can still see the interruption while the save
      // goes ahead without the lock.
      Thread.currentThread().interrupt();
    }
    closeQuietly(channel);
    return null;
  }

  private static void closeQuietly(FileChannel channel) {
    if (channel == null) {
      return;
    }
    try {
      channel.close();
    } catch (IOException ignored) {
    }
  }

  private void cleanAndSave(long ourLaunch, int keepUnusedLaunches) {
    // A file with no record is stamped with this launch rather than deleted, so an item whose
    // record was lost gets a full grace period.
    gcDirectory(root.resolve("entries"), "", keepUnusedLaunches);
    gcDirectory(root.resolve("nested"), "nested/", keepUnusedLaunches);
    gcDirectory(root.resolve("blobs"), "blobs/", keepUnusedLaunches);
    // Index rows expire as well, so stale records do not accumulate.
    lastUsed.values().removeIf(used -> launch - used > keepUnusedLaunches);
    // Memos and nested references age by the same rule: with keepUnusedLaunches 5 and launch 20, a
    // record last used at 14 is dropped and one at 15 kept.
    hashMemo.values().removeIf(m -> launch - m.launch() > keepUnusedLaunches);
    nestedIndex.values().removeIf(n -> launch - n.launch() > keepUnusedLaunches);

    try {
      // The maps are copied into TreeMaps so the JSON lists keys in sorted order; memos and nested
      // references become arrays of 3 and 2 elements, the shapes readIndex accepts.
      Map<String, Object> index = new java.util.LinkedHashMap<>();
      index.put("launch", ourLaunch);
      index.put("lastUsed", new TreeMap<>(lastUsed));
      Map<String, Object> hashes = new TreeMap<>();
      hashMemo.forEach((p, m) -> hashes.put(p, java.util.List.of(m.stamp(), m.sha256(), m.launch())));
      index.put("hashes", hashes);
      Map<String, Object> nestedRefs = new TreeMap<>();
      nestedIndex.forEach((p, n) -> nestedRefs.put(p, java.util.List.of(n.sha256(), n.launch())));
      index.put("nested", nestedRefs);
      // Written atomically, so a launch reading at the same time sees either the old index or the
      // new one.
      AtomicFiles.writeAtomically(root.resolve(INDEX_FILE),
          Json.write(index, true).getBytes(StandardCharsets.UTF_8), root.resolve("tmp"));
    } catch (IOException e) {
      // A failed save only loses this launch's usage records; cached items stay on disk.
      notes.add("Could not save cache index: " + e.getMessage());
    }
  }

  private void gcDirectory(Path dir, String usePrefix, int keepUnusedLaunches) {
    if (!Files.isDirectory(dir)) {
      return;
    }
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
      for (Path candidate : stream) {
        // Entries use the bare directory name, matching the names lookup and store record; the
        // other stores add their prefix.
        String key = usePrefix + candidate.getFileName();
        Long used = lastUsed.get(key);
        if (used == null) {
          lastUsed.put(key, launch);
        } else if (launch - used > keepUnusedLaunches) {
          deleteQuietly(candidate);
          // If the delete was partial, the leftovers have no record now and the next sweep stamps
          // them as new.
          lastUsed.remove(key);
          notes.add("Removed unused cache item " + key);
        }
      }
    } catch (IOException e) {
      notes.add("Cache cleanup of " + dir + " failed: " + e.getMessage());
    }
  }

  /**
   * Loads the persisted reuse stamps and newest committed launch number, optionally merging them
   * with this launch's in-memory observations. A corrupt index is discarded like any other
   * unverifiable cache artifact.
   */
  private long readIndex(boolean merge) {
    Path index = root.resolve(INDEX_FILE);
    if (!Files.isRegularFile(index, LinkOption.NOFOLLOW_LINKS)) {
      return 0;
    }
    try {
      // The parse is bounded so a damaged index cannot grow without limit.
      Map<String, Object> json = Json.parseObject(Files.readString(index, StandardCharsets.UTF_8), 64 * 1024 * 1024);
      // Use records merge by maximum, so the later of the saved and in-memory launches wins;
      // values that are not numbers are skipped.
      if (json.get("lastUsed") instanceof Map<?, ?> stored) {
        for (Map.Entry<?, ?> e : stored.entrySet()) {
          if (e.getValue() instanceof Number n) {
            lastUsed.merge(String.valueOf(e.getKey()), n.longValue(), Math::max);
          }
        }
      }
      if (json.get("hashes") instanceof Map<?, ?> stored) {
        stored.forEach((path, value) -> {
          // A row that is not [stamp, sha, launch] is skipped rather than failing the whole index.
          if (value instanceof java.util.List<?> list && list.size() == 3
              && list.get(0) instanceof String stamp && list.get(1) instanceof String sha
              && list.get(2) instanceof Number launchOf) {
            Memo memo = new Memo(stamp, sha, launchOf.longValue());
            hashMemo.merge(String.valueOf(path), memo,
                (kept, incoming) -> merge && kept.launch() >= incoming.launch() ? kept : incoming);
          }
        });
      }
      if (json.get("nested") instanceof Map<?, ?> stored) {
        stored.forEach((key, value) -> {
          if (value instanceof java.util.List<?> list && list.size() == 2 && list.get(0) instanceof String sha
              && SAFE_NAME.matcher(sha + ".jar").matches() && list.get(1) instanceof Number launchOf) {
            NestedRef ref = new NestedRef(sha, launchOf.longValue());
            nestedIndex.merge(String.valueOf(key), ref,
                (kept, incoming) -> merge && kept.launch() >= incoming.launch() ? kept : incoming);
          }
        });
      }
      // A missing or non-numeric launch counts as 0, so the next launch is 1.
      return json.get("launch") instanceof Number n ? n.longValue() : 0L;
    } catch (IOException | JsonException e) {
      // Parsing precedes every merge, so on failure nothing from the file was merged; the file
      // stays until the next save overwrites it.
      notes.add(merge
          ? "Cache index was unreadable; saved this launch's alone: " + e.getMessage()
          : "Cache index was unreadable and has been reset: " + e.getMessage());
      return 0;
    }
  }

  private void cleanTmp() {
    // Temporary files older than an hour are removed.
    long cutoffMillis = System.currentTimeMillis() - 3_600_000L;
    try (DirectoryStream<Path> tmp = Files.newDirectoryStream(root.resolve("tmp"))) {
      for (Path p : tmp) {
        // NOFOLLOW_LINKS dates a link by itself, not by its target.
        if (Files.getLastModifiedTime(p, LinkOption.NOFOLLOW_LINKS).toMillis() < cutoffMillis) {
          // Removal is recursive, so a stale staging or set-aside directory goes as a whole.
          deleteQuietly(p);
        }
      }
    } catch (IOException e) {
      notes.add("Could not clean temporary cache files: " + e.getMessage());
    }
  }

  /** Writes nested-jar bytes without requiring them to fit in an array. */
  @FunctionalInterface
  public interface Content {
    /**
     * Called once by storeNested, which closes the stream and reads the hash afterward.
     */
    void writeTo(OutputStream out) throws IOException;
  }

  /** Removes a file or directory tree; best effort, a leftover file only costs disk space. */
  static void deleteQuietly(Path path) {
    // A missing path, such as a staging directory already moved away, returns at once.
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
      return;
    }
    try {
      Files.walkFileTree(path, new SimpleFileVisitor<>() {
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
          // A directory entry that isOther or resolves away from its parent is deleted as an entry
          // and not walked, so the walk stays inside path.
          if (attrs.isOther() || leavesItsParent(dir)) {
            // A reparse point: delete the link, never recurse into what it points at.
            Files.delete(dir);
            return FileVisitResult.SKIP_SUBTREE;
          }
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          // walkFileTree does not follow symbolic links by default, so a link arrives here and
          // only the link is deleted.
          Files.delete(file);
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException e) {
          return FileVisitResult.CONTINUE; // best-effort delete; an unreadable file is skipped
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
          // Runs after the directory's contents; if a child could not be deleted, this delete
          // throws and ends the walk at the outer catch.
          Files.delete(dir);
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException ignored) {
      // best effort
    }
  }
}
