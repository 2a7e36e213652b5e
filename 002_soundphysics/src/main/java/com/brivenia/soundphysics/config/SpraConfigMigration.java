/*
 * Upgrades a config directory to the current schema when its marker file records an older one. The
 * main properties file is rebuilt from freshly generated defaults: surviving values are kept and
 * renamed keys are carried over. migrateIfNeeded runs the steps in a fixed order: read the marker,
 * clear stale temporaries, read the legacy file and generate defaults, back up affected files,
 * write and re-validate a migrated temporary, replace or delete active files, and write the marker
 * last. One MigrationState object records what existed and which steps were tried, so the catch
 * block can choose between rollback, discarding this attempt's backups, or only logging.
 */
package com.brivenia.soundphysics.config;

import com.brivenia.soundphysics.Loggers;

import de.maxhenkel.sound_physics_remastered.configbuilder.CommentedProperties;
import de.maxhenkel.sound_physics_remastered.configbuilder.ConfigBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Transactional migration for the shared SPRA runtime configuration directory.
 *
 * <p>Active files are replaced only after every required backup has been completed,
 * and the schema marker is committed last. If any step fails before that commit point,
 * the affected files are rolled back to the pre-migration state. After the marker is
 * committed, later failures are logged without reverting the completed migration.</p>
 */
public final class SpraConfigMigration {
  /**
   * Directories whose marker holds this value or more are skipped, and writeSchemaMarker writes
   * exactly this number. The temporary and backup names below spell the number as literal text,
   * separate from this constant.
   */
  public static final int CURRENT_SCHEMA = 6;

  /**
   * Holds a single "schema=N" property. Once it is moved into place, later failures no longer
   * revert files.
   */
  private static final String SCHEMA_MARKER_FILE = ".spra-config-schema.properties";
  /**
   * Scratch file that ConfigBuilder writes the current defaults into. It is deleted as soon as its
   * contents are read, and again during cleanup.
   */
  private static final String DEFAULTS_TEMP_FILE =
      ".soundphysics-schema-6-defaults.tmp";
  /**
   * The rebuilt main config is written here and read back for validation before it is moved over
   * soundphysics.properties.
   */
  private static final String MIGRATED_TEMP_FILE =
      "soundphysics.properties.schema-6.tmp";
  /**
   * The new marker is written here, parsed and checked, then moved over the real marker.
   */
  private static final String MARKER_TEMP_FILE =
      ".spra-config-schema.properties.tmp";
  private static final String SOUND_PHYSICS_FILE = "soundphysics.properties";
  /**
   * The occlusion and reflectivity files are backed up and deleted only for directories below
   * schema 2.
   */
  private static final String OCCLUSION_FILE = "occlusion.properties";
  private static final String REFLECTIVITY_FILE = "reflectivity.properties";

  /**
   * Old-to-new key pairs. A source value moves to its destination only when the destination is a
   * current key and the legacy file does not already set the destination. Otherwise the source is
   * counted as dropped.
   */
  private static final List<KeyTranslation> KEY_TRANSLATIONS = List.of(
      new KeyTranslation(
          "propeller_disk_occlusion_enabled",
          "propeller_large_emitter_occlusion_enabled"),
      new KeyTranslation(
          "propeller_disk_occlusion_samples",
          "propeller_large_emitter_small_samples"),
      new KeyTranslation(
          "propeller_disk_occlusion_large_samples",
          "propeller_large_emitter_large_samples"),
      new KeyTranslation(
          "doppler_speed_of_sound_blocks_per_second",
          "acoustic_speed_of_sound_blocks_per_second"));

  private SpraConfigMigration() {
  }

  /**
   * Migrates the directory only when its committed schema marker is older than
   * {@link #CURRENT_SCHEMA}.
   */
  public static void migrateIfNeeded(final Path configDirectory) {
    // A null directory fails here, before the try block, so no cleanup or logging runs.
    Objects.requireNonNull(configDirectory, "configDirectory");

    final Path schemaMarker = configDirectory.resolve(SCHEMA_MARKER_FILE);
    final Path defaultsTemporary = configDirectory.resolve(DEFAULTS_TEMP_FILE);
    final Path migratedTemporary = configDirectory.resolve(MIGRATED_TEMP_FILE);
    final Path markerTemporary = configDirectory.resolve(MARKER_TEMP_FILE);
    // Shared with the catch block. Its flags are set around each risky step so rollback can tell
    // which files may have changed.
    final MigrationState state = new MigrationState();
    boolean movePhaseStarted = false;
    boolean alreadyCurrent = false;

    try {
      // Creates the directory when absent, so a fresh install still ends up with a marker.
      Files.createDirectories(configDirectory);
      final SchemaState schemaState = readSchema(schemaMarker);
      // Example: a marker reading schema=6 returns here. Because alreadyCurrent is set first, the
      // finally block skips temporary cleanup and the directory is left as it was.
      if (schemaState.schema() >= CURRENT_SCHEMA) {
        alreadyCurrent = true;
        return;
      }

      // A leftover temporary means a prior transaction did not finish. Remove it before
      // using the same names.
      deleteTemporaryFileStrict(defaultsTemporary);
      // Strict deletion aborts the migration if a stale file cannot be removed, because the later
      // CREATE_NEW writes to these names would fail on it.
      deleteTemporaryFileStrict(migratedTemporary);
      deleteTemporaryFileStrict(markerTemporary);

      final Path soundPhysicsPath = configDirectory.resolve(SOUND_PHYSICS_FILE);
      final Path occlusionPath = configDirectory.resolve(OCCLUSION_FILE);
      final Path reflectivityPath = configDirectory.resolve(REFLECTIVITY_FILE);
      // Existence is captured before anything changes. Rollback uses it to choose between
      // restoring a backup and deleting a file that did not exist before.
      final boolean soundPhysicsExisted = Files.exists(soundPhysicsPath);
      final boolean occlusionExisted = Files.exists(occlusionPath);
      final boolean reflectivityExisted = Files.exists(reflectivityPath);
      final boolean materialFilesExisted =
          soundPhysicsExisted || occlusionExisted || reflectivityExisted;

      // Material configs of pre-schema-2 directories are reset; from schema 2 on they
      // are preserved.
      final boolean materialFileReset = schemaState.schema() < 2;

      // Copied into state so the catch block can see them even though these locals are out of its
      // scope.
      state.soundPhysicsExisted = soundPhysicsExisted;
      state.occlusionExisted = occlusionExisted;
      state.reflectivityExisted = reflectivityExisted;
      state.markerExisted = schemaState.markerExisted();
      state.originalMarkerBytes = schemaState.originalBytes();

      DefaultsSnapshot defaults = null;
      // The empty result keeps the logged counts at zero when there is no main config to migrate.
      MigrationResult migrationResult = MigrationResult.empty();
      if (soundPhysicsExisted) {
        // A legacy file that cannot be parsed throws here, before any backup or write.
        final Properties legacy = readProperties(soundPhysicsPath);
        defaults = generateCurrentDefaults(defaultsTemporary);
        migrationResult = buildMigratedProperties(
            legacy,
            defaults.properties(),
            schemaState.schema());
        // Removed immediately because the parsed defaults and template are now held in memory.
        deleteTemporaryFileStrict(defaultsTemporary);
        // Backups are created before any active file changes. Only files that will be replaced or
        // deleted are copied.
        state.backups = createAllBackups(
            soundPhysicsPath,
            materialFileReset ? occlusionPath : null,
            materialFileReset ? reflectivityPath : null);
        writeMigratedProperties(
            migratedTemporary,
            defaults.template(),
            migrationResult.properties());
        // A validation failure throws while movePhaseStarted is still false, so the catch block
        // only discards this attempt's backups.
        validateMigratedProperties(
            migratedTemporary,
            migrationResult.properties(),
            defaults.properties(),
            legacy,
            schemaState.schema());
      } else if (materialFilesExisted && materialFileReset) {
        // With no main config but pre-schema-2 material files present, only those files are backed
        // up before deletion. If neither branch runs, state.backups stays null and only the marker
        // is written.
        state.backups = createAllBackups(null, occlusionPath, reflectivityPath);
      }

      // From here on, active files may change, so a failure switches the catch block from
      // discarding backups to rollback.
      movePhaseStarted = true;
      if (soundPhysicsExisted) {
        // Set before the move, so a move that fails partway still causes the main config to be
        // restored from its backup.
        state.soundPhysicsMoveAttempted = true;
        moveReplacing(migratedTemporary, soundPhysicsPath);
        state.soundPhysicsReplaced = true;
      }
      if (materialFileReset && occlusionExisted) {
        state.occlusionDeleteAttempted = true;
        // The deleteIfExists result is recorded, so rollback restores only files that were
        // actually removed.
        state.occlusionDeleted = Files.deleteIfExists(occlusionPath);
      }
      if (materialFileReset && reflectivityExisted) {
        state.reflectivityDeleteAttempted = true;
        state.reflectivityDeleted = Files.deleteIfExists(reflectivityPath);
      }

      // Set before the marker write, so a failed commit leads rollback to restore the original
      // marker bytes, or to remove a marker that did not exist before.
      state.markerMoveAttempted = true;
      writeSchemaMarker(markerTemporary, schemaMarker);
      // Commit point: from here, failures are logged and the migrated files stay in place.
      state.markerCommitted = true;
      // Failures here are only logged, and the finally block repeats the same cleanup.
      cleanupTemporaryFiles(defaultsTemporary, migratedTemporary, markerTemporary);

      Loggers.log(
          "SPRA config migration schema {} -> {} completed: main config migrated, "
              + "{} compatible values preserved, {} renamed values translated, "
              + "{} obsolete values dropped, material configs {}, {} backups created.",
          schemaState.schema(),
          CURRENT_SCHEMA,
          migrationResult.preservedCount(),
          migrationResult.translatedCount(),
          migrationResult.droppedCount(),
          materialFileReset ? "reset for pre-schema-2 install" : "preserved",
          state.backups == null ? 0 : state.backups.createdCount());
    } catch (final Throwable throwable) {
      // There are three outcomes: roll back partial changes, discard backups when nothing active
      // changed, or keep a committed migration.
      if (movePhaseStarted && !state.markerCommitted) {
        rollback(
            state,
            configDirectory.resolve(SOUND_PHYSICS_FILE),
            configDirectory.resolve(OCCLUSION_FILE),
            configDirectory.resolve(REFLECTIVITY_FILE),
            schemaMarker);
      } else if (!movePhaseStarted) {
        // If createAllBackups itself threw, state.backups is still null and that method has
        // already removed its own copies.
        removeAttemptBackups(state.backups);
      } else {
        Loggers.warn(
            "SPRA config migration committed but a post-commit operation failed",
            throwable);
      }
      Loggers.error(
          "SPRA config migration failed; active configuration was not committed",
          throwable);
      // rethrow returns a RuntimeException unchanged and wraps checked exceptions; Errors are
      // thrown from inside rethrow itself.
      throw rethrow(throwable);
    } finally {
      // Runs on both success and failure, except for the early return of an already-current
      // directory.
      if (!alreadyCurrent) {
        cleanupTemporaryFiles(defaultsTemporary, migratedTemporary, markerTemporary);
      }
    }
  }

  /**
   * Returns the stored schema, whether a marker existed, and its raw bytes for rollback. A missing
   * file gives schema 0 with no bytes. Read errors abort the migration, while unusable content (a
   * bad escape, no schema key, or a non-integer) yields schema 0 with the bytes kept. Example:
   * "schema= 5 " trims to 5.
   */
  private static SchemaState readSchema(final Path markerPath) {
    if (!Files.exists(markerPath)) {
      return new SchemaState(0, false, null);
    }

    final byte[] originalBytes;
    try {
      // The bytes are read before parsing so that restoreMarker can rewrite the marker exactly as
      // it was.
      originalBytes = Files.readAllBytes(markerPath);
    } catch (final IOException exception) {
      Loggers.warn("SPRA config migration could not read schema marker {}", markerPath,
          exception);
      throw new MigrationFailure("Could not read schema marker", exception);
    }

    final Properties marker = new Properties();
    try (InputStream input = Files.newInputStream(markerPath)) {
      marker.load(new InputStreamReader(input, StandardCharsets.UTF_8));
    } catch (final IOException exception) {
      Loggers.warn("SPRA config migration found an unreadable schema marker {}",
          markerPath, exception);
      throw new MigrationFailure("Could not parse schema marker", exception);
    } catch (final IllegalArgumentException exception) {
      Loggers.warn("SPRA config migration found a malformed schema marker {}",
          markerPath, exception);
      return new SchemaState(0, true, originalBytes);
    }

    final String raw = marker.getProperty("schema");
    if (raw == null) {
      Loggers.warn("SPRA config migration found a malformed schema marker {}",
          markerPath);
      return new SchemaState(0, true, originalBytes);
    }
    try {
      return new SchemaState(Integer.parseInt(raw.trim()), true, originalBytes);
    } catch (final NumberFormatException ignored) {
      Loggers.warn("SPRA config migration found a malformed schema marker {}",
          markerPath);
      return new SchemaState(0, true, originalBytes);
    }
  }

  /**
   * Builds a SoundPhysicsConfig through ConfigBuilder into the temporary file, saving
   * synchronously, then reads it in two forms. Plain Properties serve for key and value
   * comparisons; a CommentedProperties template is later filled in and saved. A missing or empty
   * result throws MigrationFailure.
   */
  private static DefaultsSnapshot generateCurrentDefaults(final Path defaultsTemporary) {
    try {
      // Deleting first means the isRegularFile check below proves the builder wrote the file
      // during this call.
      Files.deleteIfExists(defaultsTemporary);
      ConfigBuilder.builder(SoundPhysicsConfig::new)
          .path(defaultsTemporary)
          .saveSyncAfterBuild(true)
          .build();
      if (!Files.isRegularFile(defaultsTemporary)) {
        throw new MigrationFailure(
            "ConfigBuilder did not create the defaults temporary file");
      }

      final Properties properties = readProperties(defaultsTemporary);
      final CommentedProperties template = new CommentedProperties(false);
      // The template is loaded from the raw stream, while readProperties decodes it as UTF-8.
      try (InputStream input = Files.newInputStream(defaultsTemporary)) {
        template.load(input);
      }
      if (properties.isEmpty() || template.isEmpty()) {
        throw new MigrationFailure("Generated current config schema is empty");
      }
      return new DefaultsSnapshot(properties, template);
    } catch (final IOException exception) {
      throw new MigrationFailure("Could not generate current config schema", exception);
    }
  }

  /**
   * Decodes the file as UTF-8. Both I/O errors and malformed escapes become MigrationFailure, so a
   * bad file stops the migration at the point it is read.
   */
  private static Properties readProperties(final Path path) {
    final Properties properties = new Properties();
    try (InputStream input = Files.newInputStream(path)) {
      properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
      return properties;
    } catch (final IOException | IllegalArgumentException exception) {
      Loggers.warn("SPRA config migration could not read properties file {}", path,
          exception);
      throw new MigrationFailure("Could not read properties file " + path, exception);
    }
  }

  /**
   * Starts from every current default and overlays legacy values. Example: legacy
   * {doppler_strength=0.8, old_key=x, doppler_speed_of_sound_blocks_per_second=20}, with defaults
   * holding doppler_strength and the acoustic key. The result keeps 0.8 (preserved 1), sets the
   * acoustic key to 20 (translated 1), and skips old_key (dropped 1).
   */
  private static MigrationResult buildMigratedProperties(
      final Properties legacy,
      final Properties currentDefaults,
      final int sourceSchema) {
    final Properties migrated = new Properties();
    // Seeding with the defaults guarantees that every current key has a value even when the legacy
    // file lacks it.
    migrated.putAll(currentDefaults);
    int preserved = 0;
    int translated = 0;
    int dropped = 0;

    // Obsolete keys are ignored. Same-name values are preserved as they are;
    // renamed keys are translated to their new schema names.
    for (final String key : legacy.stringPropertyNames()) {
      // Rename sources are not counted in this loop; the last loop decides whether they are
      // dropped.
      if (currentDefaults.containsKey(key)) {
        migrated.setProperty(key, legacy.getProperty(key));
        preserved++;
      } else if (findTranslationBySource(key) == null) {
        dropped++;
      }
    }
    // If the legacy file already sets the destination, the first loop preserved that value and the
    // source is left untranslated.
    for (final KeyTranslation translation : KEY_TRANSLATIONS) {
      if (legacy.containsKey(translation.source())
          && currentDefaults.containsKey(translation.destination())
          && !legacy.containsKey(translation.destination())) {
        migrated.setProperty(translation.destination(), legacy.getProperty(translation.source()));
        translated++;
      }
    }

    // A schema 2 doppler_strength of 2.5 is reset to the current default.
    if (sourceSchema == 2
        && "2.5".equals(normalizeNumber(legacy.getProperty("doppler_strength")))) {
      // Example: a legacy value of "2.50" normalizes to "2.5" and is replaced. The "1.0" fallback
      // applies only when the defaults lack the key.
      migrated.setProperty("doppler_strength",
          currentDefaults.getProperty("doppler_strength", "1.0"));
    }

    // Renamed keys that could not be translated count as dropped.
    for (final KeyTranslation translation : KEY_TRANSLATIONS) {
      // This is the translation condition negated, restricted to sources that are not themselves
      // current keys, since those were preserved above.
      if (legacy.containsKey(translation.source())
          && !currentDefaults.containsKey(translation.source())
          && (!currentDefaults.containsKey(translation.destination())
          || legacy.containsKey(translation.destination()))) {
        dropped++;
      }
    }

    return new MigrationResult(migrated, preserved, translated, dropped);
  }

  /**
   * Converts numeric text to Double.toString form, so "2.50", " 2.5" and "2.5" all compare equal.
   * Non-numeric text is only trimmed, and null becomes empty, which never matches "2.5".
   */
  private static String normalizeNumber(final String value) {
    if (value == null) {
      return "";
    }
    try {
      return Double.toString(Double.parseDouble(value.trim()));
    } catch (final NumberFormatException ignored) {
      return value.trim();
    }
  }

  /**
   * Linear search over the translations. Returns null when the key is not a rename source.
   */
  private static KeyTranslation findTranslationBySource(final String source) {
    for (final KeyTranslation translation : KEY_TRANSLATIONS) {
      if (translation.source().equals(source)) {
        return translation;
      }
    }
    return null;
  }

  /**
   * Copies each non-null, existing path in order; a null argument means that file is not affected.
   * The returned set holds null for every skipped file. Any failure deletes the copies made so far
   * and rethrows.
   */
  private static BackupSet createAllBackups(final Path soundPhysicsPath,
      final Path occlusionPath, final Path reflectivityPath) {
    // Each path is added before its copy starts, so even a partly written copy is removed on
    // failure.
    final List<Path> createdInThisAttempt = new ArrayList<>();
    try {
      final Path soundPhysicsBackup =
          copyBackupIfPresent(soundPhysicsPath, createdInThisAttempt);
      final Path occlusionBackup = copyBackupIfPresent(occlusionPath, createdInThisAttempt);
      final Path reflectivityBackup =
          copyBackupIfPresent(reflectivityPath, createdInThisAttempt);
      return new BackupSet(soundPhysicsBackup, occlusionBackup, reflectivityBackup);
    } catch (final Throwable throwable) {
      // At this point active files have not been replaced. Remove only backup copies
      // created by this attempt.
      for (final Path backup : createdInThisAttempt) {
        try {
          Files.deleteIfExists(backup);
        } catch (final IOException cleanupException) {
          Loggers.warn(
              "SPRA config migration could not remove failed-attempt backup {}",
              backup,
              cleanupException);
        }
      }
      Loggers.warn("SPRA config migration backup phase failed", throwable);
      throw rethrow(throwable);
    }
  }

  private static Path copyBackupIfPresent(final Path activePath,
      final List<Path> createdInThisAttempt) throws IOException {
    // A null or absent file gets no backup and appears as null in the BackupSet.
    if (activePath == null || !Files.exists(activePath)) {
      return null;
    }
    // A directory or other non-regular entry at a config path aborts the backup phase.
    if (!Files.isRegularFile(activePath)) {
      throw new IOException("Affected config path is not a regular file: " + activePath);
    }
    final Path backup = allocateBackupPath(activePath);
    createdInThisAttempt.add(backup);
    // Without REPLACE_EXISTING, the copy fails instead of overwriting if the chosen name has
    // appeared in the meantime.
    Files.copy(activePath, backup, StandardCopyOption.COPY_ATTRIBUTES);
    if (!Files.exists(backup)) {
      throw new IOException("Backup copy was not created: " + backup);
    }
    return backup;
  }

  /**
   * Picks the first free name: soundphysics.properties.pre-schema-6.bak, then .pre-schema-6.1.bak,
   * .pre-schema-6.2.bak and so on. Earlier backups are never overwritten, and rollback keeps them
   * too.
   */
  private static Path allocateBackupPath(final Path activePath) {
    final String name = activePath.getFileName().toString();
    final Path primary = activePath.resolveSibling(name + ".pre-schema-6.bak");
    if (!Files.exists(primary)) {
      return primary;
    }
    int suffix = 1;
    while (true) {
      final Path candidate =
          activePath.resolveSibling(name + ".pre-schema-6." + suffix + ".bak");
      if (!Files.exists(candidate)) {
        return candidate;
      }
      suffix++;
    }
  }

  /**
   * Overwrites the template's values key by key and saves the result to a file that must not exist
   * yet.
   */
  private static void writeMigratedProperties(final Path migratedTemporary,
      final CommentedProperties template, final Properties migrated) {
    try {
      Files.deleteIfExists(migratedTemporary);
      // The migrated values are written into the freshly generated defaults template.
      for (final String key : migrated.stringPropertyNames()) {
        // This mutates the template from generateCurrentDefaults, which is used only once per
        // migration.
        template.set(key, migrated.getProperty(key));
      }
      try (OutputStream output = Files.newOutputStream(migratedTemporary,
          StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
        template.save(output);
      }
    } catch (final IOException exception) {
      Loggers.warn(
          "SPRA config migration could not write migrated temporary config {}",
          migratedTemporary,
          exception);
      throw new MigrationFailure("Could not write migrated temporary config", exception);
    }
    if (!Files.isRegularFile(migratedTemporary)) {
      throw new MigrationFailure("Migrated temporary config was not created");
    }
  }

  /**
   * Re-parses the written file and checks four rules. Every current default key must be present
   * with the chosen value, and no other keys may appear. Every compatible legacy value must
   * survive, except the schema 2 doppler reset. Every translated value must survive. Any mismatch
   * throws before the move phase.
   */
  private static void validateMigratedProperties(final Path migratedTemporary,
      final Properties migrated, final Properties currentDefaults,
      final Properties legacy, final int sourceSchema) {
    final Properties onDisk = readProperties(migratedTemporary);
    // Catches values that change or disappear when the template is saved and read back.
    for (final String key : currentDefaults.stringPropertyNames()) {
      if (!onDisk.containsKey(key)) {
        throw new MigrationFailure("Migrated config is missing current schema key " + key);
      }
      if (!Objects.equals(onDisk.getProperty(key), migrated.getProperty(key))) {
        throw new MigrationFailure("Migrated config changed serialized value for " + key);
      }
    }
    for (final String key : onDisk.stringPropertyNames()) {
      if (!currentDefaults.containsKey(key)) {
        throw new MigrationFailure("Migrated config contains unsupported key " + key);
      }
    }
    // The excluded case uses the same test as the reset in buildMigratedProperties, so the reset
    // value is not reported as lost.
    for (final String key : legacy.stringPropertyNames()) {
      if (currentDefaults.containsKey(key)
          && !(sourceSchema == 2
          && "doppler_strength".equals(key)
          && "2.5".equals(normalizeNumber(legacy.getProperty(key))))
          && !Objects.equals(onDisk.getProperty(key), legacy.getProperty(key))) {
        throw new MigrationFailure("Compatible legacy value was not preserved for " + key);
      }
    }
    // Uses the same condition as the translation loop, so only translations that were actually
    // applied are checked.
    for (final KeyTranslation translation : KEY_TRANSLATIONS) {
      if (legacy.containsKey(translation.source())
          && currentDefaults.containsKey(translation.destination())
          && !legacy.containsKey(translation.destination())
          && !Objects.equals(onDisk.getProperty(translation.destination()),
          legacy.getProperty(translation.source()))) {
        throw new MigrationFailure("Translated legacy value was not preserved for "
            + translation.destination());
      }
    }
  }

  /**
   * Tries an atomic replacing move first. If the filesystem rejects atomic moves, it falls back to
   * a plain replacing move. Other IOExceptions reach the caller.
   */
  private static void moveReplacing(final Path source, final Path target) throws IOException {
    try {
      Files.move(
          source,
          target,
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (final AtomicMoveNotSupportedException ignored) {
      Loggers.warn("SPRA config migration atomic move unsupported for {}; using replacement move",
          target);
      Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * Writes the marker to a temporary file, reads it back, and requires exactly one property equal
   * to the current schema before moving it into place.
   */
  private static void writeSchemaMarker(final Path markerTemporary,
      final Path schemaMarker) {
    try {
      Files.deleteIfExists(markerTemporary);
      Files.writeString(
          markerTemporary,
          "schema=" + CURRENT_SCHEMA + '\n',
          StandardCharsets.UTF_8,
          StandardOpenOption.CREATE_NEW,
          StandardOpenOption.WRITE);
      final Properties marker = readProperties(markerTemporary);
      if (marker.size() != 1
          || !Integer.toString(CURRENT_SCHEMA).equals(marker.getProperty("schema"))) {
        throw new MigrationFailure("Temporary schema marker validation failed");
      }
      moveReplacing(markerTemporary, schemaMarker);
    } catch (final IOException exception) {
      Loggers.warn("SPRA config migration could not commit schema marker", exception);
      throw new MigrationFailure("Could not commit schema marker", exception);
    }
  }

  /**
   * Each step runs in its own try block, so one failure does not stop the later restores. Failures
   * are logged and counted but never thrown, and the caller then rethrows the original error.
   */
  private static void rollback(final MigrationState state, final Path soundPhysicsPath,
      final Path occlusionPath, final Path reflectivityPath, final Path schemaMarker) {
    final List<Throwable> rollbackFailures = new ArrayList<>();

    // Reverse commit order: marker, reflectivity, occlusion, then main config.
    if (state.markerMoveAttempted && !state.markerCommitted) {
      try {
        restoreMarker(schemaMarker, state.markerExisted, state.originalMarkerBytes);
      } catch (final Throwable throwable) {
        rollbackFailures.add(throwable);
        Loggers.error("SPRA config migration rollback failed for schema marker", throwable);
      }
    }
    if (state.reflectivityDeleted) {
      try {
        restoreFromBackup(state.backups == null ? null : state.backups.reflectivityBackup(),
            reflectivityPath, state.reflectivityExisted);
      } catch (final Throwable throwable) {
        rollbackFailures.add(throwable);
        Loggers.error(
            "SPRA config migration rollback failed for reflectivity.properties",
            throwable);
      }
    }
    if (state.occlusionDeleted) {
      try {
        restoreFromBackup(state.backups == null ? null : state.backups.occlusionBackup(),
            occlusionPath, state.occlusionExisted);
      } catch (final Throwable throwable) {
        rollbackFailures.add(throwable);
        Loggers.error(
            "SPRA config migration rollback failed for occlusion.properties",
            throwable);
      }
    }
    // Uses the attempted flag, not the replaced flag, since a failed move may still have altered
    // the target.
    if (state.soundPhysicsMoveAttempted) {
      try {
        restoreFromBackup(state.backups == null ? null : state.backups.soundPhysicsBackup(),
            soundPhysicsPath, state.soundPhysicsExisted);
      } catch (final Throwable throwable) {
        rollbackFailures.add(throwable);
        Loggers.error(
            "SPRA config migration rollback failed for soundphysics.properties",
            throwable);
      }
    }

    if (rollbackFailures.isEmpty()) {
      // Backups are retained even after a successful rollback.
      return;
    }
    // Backup files are left in place so the user can restore by hand.
    Loggers.error(
        "SPRA config migration rollback completed with {} failure(s); backups were preserved",
        rollbackFailures.size());
  }

  /**
   * If the file did not exist before the migration, whatever exists now is deleted. Otherwise the
   * backup is copied to a hidden sibling and moved over the active file, leaving the backup itself
   * untouched. A missing backup raises IOException.
   */
  private static void restoreFromBackup(final Path backup, final Path active,
      final boolean originallyExisted) throws IOException {
    if (!originallyExisted) {
      Files.deleteIfExists(active);
      return;
    }
    if (backup == null || !Files.exists(backup)) {
      throw new IOException("Missing backup for rollback: " + active);
    }
    final Path temporary =
        active.resolveSibling("." + active.getFileName() + ".schema-6-restore.tmp");
    try {
      Files.deleteIfExists(temporary);
      Files.copy(backup, temporary, StandardCopyOption.COPY_ATTRIBUTES);
      moveReplacing(temporary, active);
    } finally {
      try {
        // After a successful move the temporary file is already gone, so this matters only when
        // the copy or the move failed.
        Files.deleteIfExists(temporary);
      } catch (final IOException cleanupException) {
        Loggers.warn("SPRA config migration could not remove rollback temporary file {}",
            temporary, cleanupException);
      }
    }
  }

  /**
   * Restores the marker from the bytes captured by readSchema. When there was no marker before,
   * the newly created one is deleted.
   */
  private static void restoreMarker(final Path marker, final boolean originallyExisted,
      final byte[] originalBytes) throws IOException {
    if (!originallyExisted) {
      Files.deleteIfExists(marker);
      return;
    }
    if (originalBytes == null) {
      throw new IOException("Original schema marker bytes were unavailable");
    }
    final Path temporary = marker.resolveSibling(SCHEMA_MARKER_FILE + ".restore.tmp");
    try {
      Files.deleteIfExists(temporary);
      Files.write(temporary, originalBytes, StandardOpenOption.CREATE_NEW,
          StandardOpenOption.WRITE);
      moveReplacing(temporary, marker);
    } finally {
      try {
        Files.deleteIfExists(temporary);
      } catch (final IOException cleanupException) {
        Loggers.warn("SPRA config migration could not remove schema-marker rollback temporary file {}",
            temporary, cleanupException);
      }
    }
  }

  /**
   * Used only before the move phase, when no active file has changed. Deletion failures are logged
   * and do not stop the loop.
   */
  private static void removeAttemptBackups(final BackupSet backups) {
    if (backups == null) {
      return;
    }
    for (final Path backup : backups.paths()) {
      if (backup == null) {
        continue;
      }
      try {
        Files.deleteIfExists(backup);
      } catch (final IOException exception) {
        Loggers.warn(
            "SPRA config migration could not remove failed-attempt backup {}",
            backup,
            exception);
      }
    }
  }

  /**
   * Turns a failed deletion into MigrationFailure, so a stale temporary aborts the migration.
   */
  private static void deleteTemporaryFileStrict(final Path temporary) {
    try {
      Files.deleteIfExists(temporary);
    } catch (final IOException exception) {
      Loggers.warn("SPRA config migration could not remove temporary file {}",
          temporary, exception);
      throw new MigrationFailure("Could not remove temporary file " + temporary, exception);
    }
  }

  /**
   * Best-effort cleanup: a failure on one path is logged and the rest are still attempted.
   */
  private static void cleanupTemporaryFiles(final Path... temporaries) {
    for (final Path temporary : temporaries) {
      try {
        Files.deleteIfExists(temporary);
      } catch (final IOException exception) {
        Loggers.warn("SPRA config migration temporary-file cleanup failed for {}",
            temporary, exception);
      }
    }
  }

  /**
   * Declared to return a value so callers can write throw rethrow(t) and the compiler treats it as
   * the end of the block.
   */
  private static RuntimeException rethrow(final Throwable throwable) {
    if (throwable instanceof RuntimeException runtimeException) {
      return runtimeException;
    }
    if (throwable instanceof Error error) {
      throw error;
    }
    return new MigrationFailure("SPRA config migration failed", throwable);
  }

  private record KeyTranslation(String source, String destination) {
  }

  /**
   * Schema 0 stands for a missing or unusable marker. originalBytes is null only when no marker
   * file existed.
   */
  private record SchemaState(int schema, boolean markerExisted, byte[] originalBytes) {
  }

  /**
   * Two views of the same generated defaults file.
   */
  private record DefaultsSnapshot(Properties properties, CommentedProperties template) {
  }

  /**
   * The counts feed only the completion log message.
   */
  private record MigrationResult(Properties properties, int preservedCount,
                                 int translatedCount, int droppedCount) {
    private static MigrationResult empty() {
      return new MigrationResult(new Properties(), 0, 0, 0);
    }
  }

  /**
   * A null component means no backup was made for that file.
   */
  private record BackupSet(Path soundPhysicsBackup, Path occlusionBackup,
                           Path reflectivityBackup) {
    /**
     * Counts the backups that were actually created, for the completion log.
     */
    private int createdCount() {
      int count = 0;
      for (final Path backup : paths()) {
        if (backup != null) {
          count++;
        }
      }
      return count;
    }

    /**
     * Nulls are filtered out, so callers iterate only over real backup files.
     */
    private List<Path> paths() {
      return Stream.of(soundPhysicsBackup, occlusionBackup, reflectivityBackup)
          .filter(Objects::nonNull)
          .toList();
    }
  }

  /**
   * Mutable progress shared between the try and catch blocks of migrateIfNeeded. The existed flags
   * and the original marker bytes are filled before any change; the attempted, deleted and
   * committed flags are set around each step.
   */
  private static final class MigrationState {
    private BackupSet backups;
    private boolean soundPhysicsExisted;
    private boolean occlusionExisted;
    private boolean reflectivityExisted;
    private boolean soundPhysicsMoveAttempted;
    private boolean soundPhysicsReplaced;
    private boolean occlusionDeleteAttempted;
    private boolean occlusionDeleted;
    private boolean reflectivityDeleteAttempted;
    private boolean reflectivityDeleted;
    private boolean markerExisted;
    private byte[] originalMarkerBytes;
    private boolean markerMoveAttempted;
    private boolean markerCommitted;
  }

  /**
   * Unchecked failure thrown by the migration steps, with checked exceptions wrapped as the cause.
   */
  public static final class MigrationFailure extends RuntimeException {
    public MigrationFailure(final String message) {
      super(message);
    }

    public MigrationFailure(final String message, final Throwable cause) {
      super(message, cause);
    }
  }
}
