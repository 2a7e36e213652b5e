/*
 * Reads a build-provenance properties resource from the classpath and checks two optional bundled
 * worktree resources, a patch and a status file, against the sizes and SHA-256 hashes those
 * properties declare; the result is a validation verdict. Separately, it identifies the running
 * code by hashing either the single jar that both anchor classes load from, or every .class file
 * under their directories in a fixed order. build() parses the properties and then calls
 * withBundledResources, which runs validateResources. runtimeArtifact() resolves the code sources
 * and hands off to runtimeArtifactAt or runtimeArtifactForClassRoots. Jar hashes are cached in a
 * shared concurrent map, and every record exposes an ordered map() view.
 */
package com.brivenia.soundphysics.flightrecorder;

import com.brivenia.soundphysics.NeoForgeSoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysics;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

/**
 * Build provenance and runtime artifact identity.
 */
final class SpraProvenance {
 /**
  * Classpath resource holding the key/value build metadata that fromProperties turns into a
  * BuildProvenance.
  */
 private static final String RESOURCE = "META-INF/spra-build-provenance.properties";
 /**
  * The patch and status resources are read only through readVerifiedResource, which checks each
  * against the presence flag, size and hash declared in the properties.
  */
 private static final String WORKTREE_PATCH_RESOURCE = "META-INF/spra-build-worktree.patch";
 private static final String WORKTREE_STATUS_RESOURCE = "META-INF/spra-build-status.txt";
 /**
  * Per-resource cap of 1 MiB, applied both when reading from the classpath and in
  * BundledResource.fromBytes.
  */
 private static final int MAX_WORKTREE_RESOURCE_BYTES = 1_048_576;
 /**
  * Reported as hash_schema for jar hashes, but never fed into the jar digest, so a jar hash equals
  * a plain SHA-256 of the file.
  */
 private static final String ARTIFACT_BYTES_SCHEMA = "SPRA_RUNTIME_ARTIFACT_BYTES_V1";
 /**
  * Fed into the class-directory digest before any entry and also reported as hash_schema, so
  * changing this string changes every directory hash.
  */
 private static final String CLASSES_SCHEMA = "SPRA_RUNTIME_CLASSES_V1";
 /**
  * Cache of jar hashes. The key includes size and modification time, so a jar rewritten with a
  * different size or timestamp misses the cache and is hashed again. Nothing in this class removes
  * entries.
  */
 private static final ConcurrentMap<ArtifactKey, RuntimeArtifact> ARTIFACTS = new ConcurrentHashMap<>();
 private SpraProvenance() {
 }
 /**
  * A missing or unreadable resource returns unavailable at once, without touching the bundled
  * resources. Otherwise the parsed record is rebuilt with the verified resources and a freshly
  * computed verdict.
  */
 static BuildProvenance build() {
  Properties properties = new Properties();
  try (InputStream input = SpraProvenance.class.getClassLoader().getResourceAsStream(RESOURCE)) {
   if (input == null) {
    return BuildProvenance.unavailable("build_provenance_resource_missing");
   }
   properties.load(input);
  } catch (IOException exception) {
   return BuildProvenance.unavailable("build_provenance_resource_unreadable");
  }
  // At this point the validation is only the placeholder "unchecked"; withBundledResources
  // replaces it.
  BuildProvenance parsed = fromProperties(properties);
  return parsed.withBundledResources(
   readVerifiedResource(WORKTREE_PATCH_RESOURCE, parsed.trackedPatchPresent(),
    parsed.trackedPatchSha256(), parsed.trackedPatchBytes()),
   readVerifiedResource(WORKTREE_STATUS_RESOURCE, parsed.worktreeStatusPresent(),
    parsed.worktreeStatusSha256(), parsed.worktreeStatusBytes()));
 }
 /**
  * Missing or blank keys fall back to defaults instead of failing, so a partial file still yields
  * an "available" record. For example, with no provenance_schema_version the version is 1, which
  * validateResources treats as legacy and leaves unchecked.
  */
 static BuildProvenance fromProperties(@Nullable Properties properties) {
  if (properties == null) {
   return BuildProvenance.unavailable("build_provenance_resource_missing");
  }
  // Both bundled resources start as absent and the validation starts as unchecked until
  // withBundledResources supplies real values.
  return new BuildProvenance(
   "available",
   value(properties, "repository", "unknown"),
   value(properties, "branch", "unknown"),
   value(properties, "commit_sha", "unknown"),
   value(properties, "dirty", "unknown"),
   value(properties, "build_timestamp_utc", "unknown"),
   value(properties, "build_id", "unknown"),
   value(properties, "provenance_source", "generated_resource_v1"),
   blankToNull(properties.getProperty("unavailable_reason")),
   integer(properties, "provenance_schema_version", 1),
   booleanValue(properties, "worktree_status_present"),
   blankToNull(properties.getProperty("worktree_status_sha256")),
   longValue(properties, "worktree_status_bytes", 0L),
   booleanValue(properties, "tracked_patch_present"),
   blankToNull(properties.getProperty("tracked_patch_sha256")),
   longValue(properties, "tracked_patch_bytes", 0L),
   integer(properties, "untracked_file_count", 0),
   value(properties, "source_reproducible", "unknown"),
   value(properties, "source_reproducibility_reason", "legacy_provenance_schema"),
   BundledResource.absent(),
   BundledResource.absent(),
   ProvenanceValidation.unchecked("resource_validation_not_loaded"));
 }
 /**
  * The checks run in a fixed order: presence against the declaration, then the size cap, then the
  * declared size, then the hash. Each failure has its own reason, so the first failing check
  * decides what is reported.
  */
 private static BundledResource readVerifiedResource(String resource, boolean declaredPresent,
  @Nullable String expectedHash, long expectedBytes) {
  try (InputStream input = SpraProvenance.class.getClassLoader().getResourceAsStream(resource)) {
   if (input == null) {
    return declaredPresent
     ? BundledResource.invalid("bundled_resource_missing")
     : BundledResource.absent();
   }
   // Read one byte past the limit so oversized resources can be detected.
   byte[] bytes = input.readNBytes(MAX_WORKTREE_RESOURCE_BYTES + 1);
   // A resource that exists but was declared absent is rejected whatever its content, even when it
   // is empty.
   if (!declaredPresent) {
    return BundledResource.invalid("bundled_resource_unexpected");
   }
   if (bytes.length > MAX_WORKTREE_RESOURCE_BYTES) {
    return BundledResource.invalid("bundled_resource_exceeds_limit");
   }
   // For example, a 1,000-byte resource declared as 999 bytes fails here, before any hashing.
   if (expectedBytes < 0L || bytes.length != expectedBytes) {
    return BundledResource.invalid("bundled_resource_size_mismatch");
   }
   String actual = SpraEffectiveConfigSnapshot.sha256(bytes);
   // The comparison ignores case, so an uppercase declared hash still matches. A declared value
   // that is not exactly 64 hex characters fails as a mismatch without any comparison.
   if (!validSha256(expectedHash) || !actual.equalsIgnoreCase(expectedHash)) {
    return BundledResource.invalid("bundled_resource_hash_mismatch");
   }
   return BundledResource.verified(bytes, actual);
  } catch (IOException exception) {
   return BundledResource.invalid("bundled_resource_unreadable");
  }
 }
 /**
  * If both anchors resolve to the same regular file, that jar is hashed. If both are directories,
  * all class files under them are hashed as one artifact. Any other mix, such as one jar and one
  * directory, is reported as unavailable.
  */
 static RuntimeArtifact runtimeArtifact() {
  LinkedHashMap<String, Path> roots = new LinkedHashMap<>();
  try {
   roots.put("common", codeSourcePath(SoundPhysics.class));
   roots.put("neoforge", codeSourcePath(NeoForgeSoundPhysicsMod.class));
  } catch (java.net.URISyntaxException exception) {
   return RuntimeArtifact.unavailable("unknown", "code_source", "runtime_artifact_uri_invalid");
  } catch (Throwable throwable) {
   return RuntimeArtifact.unavailable("unknown", "code_source", "runtime_artifact_resolution_failed");
  }
  // Paths are normalized again so that two spellings of one jar path count as one distinct entry.
  List<Path> distinct = roots.values().stream()
   .map(path -> path.toAbsolutePath().normalize()).distinct().toList();
  if (distinct.size() == 1 && Files.isRegularFile(distinct.getFirst())) {
   return runtimeArtifactAt(distinct.getFirst(), "code_source");
  }
  // When both anchors point at the same directory, this branch still runs with two labels;
  // runtimeArtifactForClassRoots merges them into one root.
  if (roots.values().stream().allMatch(directory -> Files.isDirectory(directory))) {
   return runtimeArtifactForClassRoots(roots, "code_source:common+neoforge");
  }
  return RuntimeArtifact.unavailable("unknown", "code_source", "runtime_code_source_mixed_artifacts");
 }
 /**
  * Throws IllegalStateException when no location is known; runtimeArtifact maps that to
  * runtime_artifact_resolution_failed.
  */
 private static Path codeSourcePath(Class<?> anchor) throws java.net.URISyntaxException {
  CodeSource source = anchor.getProtectionDomain().getCodeSource();
  if (source == null || source.getLocation() == null) {
   throw new IllegalStateException("runtime_code_source_unavailable");
  }
  return Path.of(source.getLocation().toURI()).toAbsolutePath().normalize();
 }
 /**
  * A directory is hashed as class files under the single label "classes". A regular file is hashed
  * once per (path, size, mtime) through the cache. Anything else is unavailable.
  */
 static RuntimeArtifact runtimeArtifactAt(Path path, String resolutionSource) {
  if (path == null) {
   return RuntimeArtifact.unavailable("unknown", resolutionSource, "runtime_artifact_path_missing");
  }
  try {
   Path normalized = path.toAbsolutePath().normalize();
   if (Files.isDirectory(normalized)) {
    return runtimeArtifactForClassRoots(Map.of("classes", normalized), resolutionSource);
   }
   if (!Files.isRegularFile(normalized)) {
    return RuntimeArtifact.unavailable("unknown", resolutionSource, "runtime_artifact_not_regular_file");
   }
   long size = Files.size(normalized);
   java.nio.file.attribute.FileTime modified = Files.getLastModifiedTime(normalized);
   ArtifactKey key = new ArtifactKey(normalized, size, modified.toMillis());
   // computeIfAbsent shares one computation among concurrent callers with the same key. Because
   // hashArtifact returns an unavailable record instead of throwing, a failed hash is cached too
   // until the size or mtime changes.
   return ARTIFACTS.computeIfAbsent(key, SpraProvenance::hashArtifact);
  } catch (IOException exception) {
   return RuntimeArtifact.unavailable("unknown", resolutionSource, "runtime_artifact_metadata_failed");
  }
 }
 /**
  * Produces one SHA-256 over labels, relative paths, sizes and bytes of all .class files, with the
  * order fixed by sorting so it depends on neither the walk order nor the map order. Any null or
  * non-directory root, read error or empty result gives unavailable.
  */
 static RuntimeArtifact runtimeArtifactForClassRoots(Map<String, Path> classRoots, String resolutionSource) {
  if (classRoots == null || classRoots.isEmpty()) {
   return RuntimeArtifact.unavailable("classes_directory", resolutionSource, "classes_directory_roots_missing");
  }
  LinkedHashMap<Path, String> labelsByRoot = new LinkedHashMap<>();
  for (Map.Entry<String, Path> entry : classRoots.entrySet()) {
   // Null or blank labels become "unknown", and labels longer than 64 characters are cut to their
   // first 64.
   String label = boundedComponent(entry.getKey());
   Path root = entry.getValue();
   if (root == null) {
    return RuntimeArtifact.unavailable(
     "classes_directory", resolutionSource, "classes_directory_root_missing:" + label);
   }
   Path normalized = root.toAbsolutePath().normalize();
   if (!Files.isDirectory(normalized)) {
    return RuntimeArtifact.unavailable(
     "classes_directory", resolutionSource, "classes_directory_not_directory:" + label);
   }
   // Two labels on the same directory collapse into one root that keeps the alphabetically smaller
   // label, so its files are not hashed twice. For example, common and neoforge both at
   // /out/classes become one root labelled common.
   labelsByRoot.merge(normalized, label, (first, second) -> first.compareTo(second) <= 0 ? first : second);
  }
  ArrayList<ClassRoot> roots = new ArrayList<>(labelsByRoot.size());
  labelsByRoot.forEach((path, label) -> roots.add(new ClassRoot(label, path)));
  // Roots are sorted by label because the label, not insertion order, must decide the digest
  // order.
  roots.sort(Comparator.comparing(ClassRoot::component));
  ArrayList<ClassEntry> entries = new ArrayList<>();
  try {
   for (ClassRoot root : roots) {
    try (var paths = Files.walk(root.path())) {
     // With NOFOLLOW_LINKS a symbolic link is not a regular file, so links are skipped. toList()
     // collects all paths before any file is sized.
     for (Path file : paths.filter(path -> !path.equals(root.path())
       && Files.isRegularFile(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)
       && path.getFileName().toString().endsWith(".class")).toList()) {
      // Relative paths always use '/', so the same tree hashes the same on Windows and elsewhere.
      entries.add(new ClassEntry(root.component(), normalizedRelative(root.path(), file), file,
       Files.size(file)));
     }
    }
   }
  } catch (IOException | SecurityException exception) {
   return RuntimeArtifact.unavailable("classes_directory", resolutionSource, "classes_directory_unreadable");
  }
  if (entries.isEmpty()) {
   return RuntimeArtifact.unavailable("classes_directory", resolutionSource, "classes_directory_no_class_files");
  }
  // Sorting by label and then relative path gives the order in which entries enter the digest.
  entries.sort(Comparator.comparing(ClassEntry::component).thenComparing(ClassEntry::relativePath));
  try {
   MessageDigest digest = MessageDigest.getInstance("SHA-256");
   digest.update(CLASSES_SCHEMA.getBytes(java.nio.charset.StandardCharsets.UTF_8));
   byte[] buffer = new byte[8192];
   long totalBytes = 0L;
   for (ClassEntry entry : entries) {
    // Each entry is framed as length-prefixed label, length-prefixed path and 8-byte size, then
    // its raw bytes. The size marks where one file's bytes end and the next header begins.
    updateString(digest, entry.component());
    updateString(digest, entry.relativePath());
    updateLong(digest, entry.size());
    try (InputStream input = Files.newInputStream(entry.path())) {
     int read;
     // Reads until end of stream (-1); zero-length reads add nothing.
     while ((read = input.read(buffer)) >= 0) {
      if (read > 0) {
       digest.update(buffer, 0, read);
      }
     }
    }
    // The total adds the sizes recorded during the walk, not the number of bytes actually read.
    totalBytes += entry.size();
   }
   // size_bytes and total_hashed_bytes both carry the summed class-file sizes. componentCount
   // counts roots after merging, and entryCount counts class files.
   return new RuntimeArtifact("available", "classes_directory", null, totalBytes,
    HexFormat.of().formatHex(digest.digest()).toLowerCase(Locale.ROOT), "SHA-256",
    resolutionSource, null, CLASSES_SCHEMA, "loaded_project_class_files", roots.size(),
    entries.size(), totalBytes);
  } catch (IOException | NoSuchAlgorithmException exception) {
   return RuntimeArtifact.unavailable("classes_directory", resolutionSource,
    exception instanceof IOException ? "classes_directory_hash_io_failed" : "sha256_unavailable");
  }
 }
 /**
  * Only reached as the cache's mapping function. The reported size comes from the key's metadata,
  * and the name is the file name without its directory.
  */
 private static RuntimeArtifact hashArtifact(ArtifactKey key) {
  try (InputStream input = Files.newInputStream(key.path())) {
   MessageDigest digest = MessageDigest.getInstance("SHA-256");
   byte[] buffer = new byte[8192];
   int read;
   while ((read = input.read(buffer)) >= 0) {
    if (read > 0) {
     digest.update(buffer, 0, read);
    }
   }
   return new RuntimeArtifact(
    "available", "jar", key.path().getFileName().toString(), key.size(),
    HexFormat.of().formatHex(digest.digest()).toLowerCase(Locale.ROOT),
    "SHA-256", "code_source", null, ARTIFACT_BYTES_SCHEMA, "artifact_bytes", 1, 1, key.size());
  } catch (IOException exception) {
   return RuntimeArtifact.unavailable("jar", "code_source", "runtime_artifact_hash_io_failed");
  } catch (NoSuchAlgorithmException exception) {
   return RuntimeArtifact.unavailable("jar", "code_source", "sha256_unavailable");
  }
 }
 /**
  * Blank values count as missing and get the fallback.
  */
 private static String value(Properties values, String key, String fallback) {
  String value = values.getProperty(key);
  return value == null || value.isBlank() ? fallback : value;
 }
 private static String blankToNull(String value) {
  return value == null || value.isBlank() ? null : value;
 }
 /**
  * Anything other than a case-insensitive "true", including a missing key, reads as false.
  */
 private static boolean booleanValue(Properties values, String key) {
  return Boolean.parseBoolean(values.getProperty(key, "false"));
 }
 /**
  * Negative numbers clamp to 0, while unparseable text gives the fallback. For example, "-3" gives
  * 0 and "abc" for the schema version gives 1.
  */
 private static int integer(Properties values, String key, int fallback) {
  try {
   return Math.max(0, Integer.parseInt(values.getProperty(key, String.valueOf(fallback))));
  } catch (NumberFormatException ignored) {
   return fallback;
  }
 }

 private static long longValue(Properties values, String key, long fallback) {
  try {
   return Math.max(0L, Long.parseLong(values.getProperty(key, String.valueOf(fallback))));
  } catch (NumberFormatException ignored) {
   return fallback;
  }
 }

 /**
  * Accepts exactly 64 hex digits in either case and nothing else.
  */
 private static boolean validSha256(@Nullable String value) {
  return value != null && value.matches("[0-9a-fA-F]{64}");
 }

 private static String boundedComponent(String value) {
  if (value == null || value.isBlank()) {
   return "unknown";
  }
  return value.length() <= 64 ? value : value.substring(0, 64);
 }

 private static String normalizedRelative(Path root, Path file) {
  return root.relativize(file).toString().replace('\\', '/');
 }

 // Length-prefixed so that adjacent strings cannot collide in the digest.
 private static void updateString(MessageDigest digest, String value) {
  byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
  updateInt(digest, bytes.length);
  digest.update(bytes);
 }

 /**
  * Writes four bytes, most significant first; 300 becomes 00 00 01 2C.
  */
 private static void updateInt(MessageDigest digest, int value) {
  digest.update((byte) (value >>> 24));
  digest.update((byte) (value >>> 16));
  digest.update((byte) (value >>> 8));
  digest.update((byte) value);
 }

 /**
  * Writes eight bytes, most significant first, so the size takes a fixed width in the digest.
  */
 private static void updateLong(MessageDigest digest, long value) {
  for (int shift = 56; shift >= 0; shift -= 8) {
   digest.update((byte) (value >>> shift));
  }
 }
 /**
  * Immutable view of the parsed properties, the two bundled resources and the verdict. The
  * with-methods return new copies instead of mutating this one.
  */
 record BuildProvenance(
  String availability,
  String repository,
  String branch,
  String commitSha,
  String dirty,
  String buildTimestampUtc,
  String buildId,
  String provenanceSource,
  String unavailableReason,
  int provenanceSchemaVersion,
  boolean worktreeStatusPresent,
  @Nullable String worktreeStatusSha256,
  long worktreeStatusBytes,
  boolean trackedPatchPresent,
  @Nullable String trackedPatchSha256,
  long trackedPatchBytes,
  int untrackedFileCount,
  String sourceReproducible,
  String sourceReproducibilityReason,
  BundledResource worktreePatch,
  BundledResource worktreeStatus,
  ProvenanceValidation validation) {
  /**
   * The reason fills unavailableReason, the reproducibility reason and the validation reason, so
   * every view reports the same cause.
   */
  static BuildProvenance unavailable(String reason) {
   return new BuildProvenance("unavailable", "unknown", "unknown", "unknown", "unknown",
    "unknown", "unknown", "generated_resource_v1", reason, 1, false, null, 0L, false, null, 0L, 0,
    "false", reason, BundledResource.absent(), BundledResource.absent(),
    ProvenanceValidation.invalid(reason));
  }

  /**
   * Every field is copied unchanged except the two resources and the recomputed validation.
   */
  BuildProvenance withBundledResources(BundledResource patch, BundledResource status) {
   ProvenanceValidation result = validateResources(patch, status);
   return new BuildProvenance(availability, repository, branch, commitSha, dirty, buildTimestampUtc,
    buildId, provenanceSource, unavailableReason, provenanceSchemaVersion, worktreeStatusPresent,
    worktreeStatusSha256, worktreeStatusBytes, trackedPatchPresent, trackedPatchSha256,
    trackedPatchBytes, untrackedFileCount, sourceReproducible, sourceReproducibilityReason, patch,
    status, result);
  }

  /**
   * Runs the same checks as readVerifiedResource through BundledResource.fromBytes, but on
   * supplied arrays; its failure reasons are shorter, such as "missing" instead of
   * "bundled_resource_missing".
   */
  BuildProvenance withBundledResourcesForTests(@Nullable byte[] patch, @Nullable byte[] status) {
   return withBundledResources(
    BundledResource.fromBytes(patch, trackedPatchPresent, trackedPatchSha256, trackedPatchBytes),
    BundledResource.fromBytes(status, worktreeStatusPresent, worktreeStatusSha256, worktreeStatusBytes));
  }

  /**
   * Resource failures are checked before the dirty state. A status file with a wrong hash
   * therefore reports "worktree_status_bundled_resource_hash_mismatch" even for a clean build.
   */
  private ProvenanceValidation validateResources(BundledResource patch, BundledResource status) {
   if (!"available".equals(availability)) {
    return ProvenanceValidation.invalid(unavailableReason);
   }
   // Schemas below 2 skip every resource check, yet the result still counts as valid because
   // unchecked sets valid to true.
   if (provenanceSchemaVersion < 2) {
    return ProvenanceValidation.unchecked("legacy_provenance_schema");
   }
   if (!status.valid()) {
    return ProvenanceValidation.invalid("worktree_status_" + status.reason());
   }
   if (!patch.valid()) {
    return ProvenanceValidation.invalid("tracked_patch_" + patch.reason());
   }
   // A clean build must carry neither a patch nor a status file, or it is rejected.
   if ("false".equals(dirty)) {
    if (trackedPatchPresent || worktreeStatusPresent) {
     return ProvenanceValidation.invalid("clean_artifact_carries_worktree_evidence");
    }
    return ProvenanceValidation.valid("clean_worktree");
   }
   if (!"true".equals(dirty)) {
    return ProvenanceValidation.invalid("dirty_state_unknown");
   }
   if (!worktreeStatusPresent) {
    return ProvenanceValidation.invalid("dirty_worktree_status_missing");
   }
   if (untrackedFileCount > 0) {
    return ProvenanceValidation.invalid("untracked_nonignored_files_present");
   }
   if (!trackedPatchPresent) {
    return ProvenanceValidation.invalid("tracked_patch_missing");
   }
   // For example, schema 2, dirty "true", status and patch present, zero untracked files and
   // source_reproducible "false" yields invalid with sourceReproducibilityReason.
   return "true".equals(sourceReproducible)
    ? ProvenanceValidation.valid("tracked_patch_verified")
    : ProvenanceValidation.invalid(sourceReproducibilityReason);
  }

  /**
   * Writes only resources that are present and verified, so absent or failed ones leave no file. A
   * null directory is ignored.
   */
  void copyVerifiedResources(Path directory) throws IOException {
   if (directory == null) {
    return;
   }
   copy(directory.resolve("build-worktree.patch"), worktreePatch);
   copy(directory.resolve("build-worktree-status.txt"), worktreeStatus);
  }

  private static void copy(Path target, BundledResource resource) throws IOException {
   if (!resource.valid() || !resource.present() || resource.bytes() == null) {
    return;
   }
   // Files.write with default options creates the file or truncates an existing one.
   Files.write(target, resource.bytes());
  }

  /**
   * Keys come out in a fixed insertion order. The nested resource_validation map is always
   * included, and unavailable_reason only when set.
   */
  LinkedHashMap<String, Object> map() {
   LinkedHashMap<String, Object> result = new LinkedHashMap<>();
   result.put("availability", availability);
   result.put("repository", repository);
   result.put("branch", branch);
   result.put("commit_sha", commitSha);
   result.put("dirty", dirty);
   result.put("build_timestamp_utc", buildTimestampUtc);
   result.put("build_id", buildId);
   result.put("provenance_source", provenanceSource);
   result.put("provenance_schema_version", provenanceSchemaVersion);
   result.put("worktree_status_present", worktreeStatusPresent);
   result.put("worktree_status_sha256", worktreeStatusSha256);
   result.put("worktree_status_bytes", worktreeStatusBytes);
   result.put("tracked_patch_present", trackedPatchPresent);
   result.put("tracked_patch_sha256", trackedPatchSha256);
   result.put("tracked_patch_bytes", trackedPatchBytes);
   result.put("untracked_file_count", untrackedFileCount);
   result.put("source_reproducible", sourceReproducible);
   result.put("source_reproducibility_reason", sourceReproducibilityReason);
   result.put("resource_validation", validation.map());
   if (unavailableReason != null) {
    result.put("unavailable_reason", unavailableReason);
   }
   return result;
  }
 }

 /**
  * present=false with valid=true means legitimately absent; present=false with valid=false means a
  * check failed. Only verified() sets present to true.
  */
 record BundledResource(
  boolean present,
  boolean valid,
  @Nullable byte[] bytes,
  @Nullable String sha256,
  @Nullable String reason) {
  /**
   * The array is copied on the way in, and the accessor below copies it on the way out, so callers
   * cannot change the stored bytes.
   */
  BundledResource {
   bytes = bytes == null ? null : bytes.clone();
  }

  @Override
  public byte[] bytes() {
   return bytes == null ? null : bytes.clone();
  }

  static BundledResource absent() {
   return new BundledResource(false, true, null, null, "absent");
  }

  static BundledResource invalid(String reason) {
   return new BundledResource(false, false, null, null, reason);
  }

  static BundledResource verified(byte[] bytes, String sha256) {
   return new BundledResource(true, true, bytes, sha256, "verified");
  }

  /**
   * Unlike readVerifiedResource, a size mismatch and a malformed declared hash share one reason
   * here.
   */
  static BundledResource fromBytes(@Nullable byte[] bytes, boolean declaredPresent,
   @Nullable String expectedHash, long expectedBytes) {
   if (bytes == null) {
    return declaredPresent ? invalid("missing") : absent();
   }
   if (!declaredPresent) {
    return invalid("unexpected");
   }
   if (bytes.length > MAX_WORKTREE_RESOURCE_BYTES) {
    return invalid("exceeds_limit");
   }
   if (bytes.length != expectedBytes || !validSha256(expectedHash)) {
    return invalid("size_or_hash_invalid");
   }
   String actual = SpraEffectiveConfigSnapshot.sha256(bytes);
   return actual.equalsIgnoreCase(expectedHash) ? verified(bytes, actual) : invalid("hash_mismatch");
  }
 }

 /**
  * valid() and unchecked() both set valid to true; only the reason tells them apart.
  */
 record ProvenanceValidation(boolean valid, String reason) {
  static ProvenanceValidation valid(String reason) {
   return new ProvenanceValidation(true, reason);
  }

  /**
   * A null reason becomes "unknown", which matters because map() uses Map.of, and Map.of rejects
   * null values.
   */
  static ProvenanceValidation invalid(@Nullable String reason) {
   return new ProvenanceValidation(false, reason == null ? "unknown" : reason);
  }

  static ProvenanceValidation unchecked(String reason) {
   return new ProvenanceValidation(true, reason);
  }

  Map<String, Object> map() {
   return Map.of("valid", valid, "reason", reason);
  }
 }

 /**
  * Sizes are boxed Longs so an unavailable result can leave them null.
  */
 record RuntimeArtifact(
  String availability,
  String kind,
  String fileName,
  Long sizeBytes,
  String sha256,
  String hashAlgorithm,
  String resolutionSource,
  String unavailableReason,
  String hashSchema,
  String hashScope,
  int componentCount,
  int entryCount,
  Long totalHashedBytes) {
  /**
   * hashAlgorithm stays "SHA-256" even when nothing was hashed.
   */
  static RuntimeArtifact unavailable(String kind, String source, String reason) {
   return new RuntimeArtifact("unavailable", kind, null, null, null, "SHA-256", source, reason,
    null, null, 0, 0, null);
  }

  /**
   * Unlike unavailable_reason, the other keys are always present, with null values where a field
   * is unset.
   */
  LinkedHashMap<String, Object> map() {
   LinkedHashMap<String, Object> result = new LinkedHashMap<>();
   result.put("availability", availability);
   result.put("kind", kind);
   result.put("file_name", fileName);
   result.put("size_bytes", sizeBytes);
   result.put("sha256", sha256);
   result.put("hash_algorithm", hashAlgorithm);
   result.put("hash_schema", hashSchema);
   result.put("hash_scope", hashScope);
   result.put("component_count", componentCount);
   result.put("entry_count", entryCount);
   result.put("total_hashed_bytes", totalHashedBytes);
   result.put("resolution_source", resolutionSource);
   if (unavailableReason != null) {
    result.put("unavailable_reason", unavailableReason);
   }
   return result;
  }
 }
 /**
  * Links a label to a normalized root directory; the label is the first sort key for the digest.
  */
 private record ClassRoot(String component, Path path) {
 }
 /**
  * Records the label, '/'-separated relative path, absolute path and walk-time size of one class
  * file.
  */
 private record ClassEntry(String component, String relativePath, Path path, long size) {
 }
 /**
  * Record equality over path, size and mtime in milliseconds makes this the cache key for jar
  * hashes.
  */
 private record ArtifactKey(Path path, long size, long modifiedMillis) {
 }
}
