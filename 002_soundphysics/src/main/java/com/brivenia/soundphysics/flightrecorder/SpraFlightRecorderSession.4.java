/*
 * Records one flight-recorder session, giving it an epoch, a random session id and start times,
 * and turning audio, timeline and marker data into rows that share a common header before handing
 * them to a writer stream. Generated rows take their sequence numbers from one atomic counter, and
 * header wall and monotonic times are clamped so they do not step backwards from the previous row.
 * Source definitions go through a dictionary, so a source's full definition is written when the
 * dictionary requires it and otherwise only a delta of changed fields. Propeller evaluations feed
 * a marker correlation tracker, which writes its results back through the same append path. Once
 * fail runs, append drops rows, the hooks registered under this epoch are detached and the event
 * buffer stops taking offers.
 */
package com.brivenia.soundphysics.flightrecorder;

import com.mojang.blaze3d.audio.ListenerTransform;
import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.propeller.PropellerLoopIdentity;
import com.brivenia.soundphysics.tuning.SpraTuningService;
import com.brivenia.soundphysics.tuning.SpraTuningSnapshotWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.fml.loading.FMLLoader;

/**
 * Receives recorder events as the hooks' event sink and closes as an AutoCloseable; the fields
 * below hold per-session state that the header builders update on each row.
 */
public final class SpraFlightRecorderSession
        implements SpraFlightRecorderHooks.EventSink, AutoCloseable {

    /**
     * Each session takes the next value of a shared counter; fail hands it to
     * SpraFlightRecorderHooks.detach.
     */
    private final long epoch = NEXT_EPOCH.incrementAndGet();
    private final String sessionId = UUID.randomUUID().toString();
    private final long startedWallMillis = System.currentTimeMillis();
    /**
     * Base for session monotonic millis: an event stamped 2_500_000_000 ns after this reads as
     * 2500 ms.
     */
    private final long startedNanos = System.nanoTime();
    /**
     * Starts at 1; generatedHeader reserves one number per row, while captured events carry their
     * own sequence.
     */
    private final AtomicLong nextSequence = new AtomicLong(1L);

    private final Path directory;
    private final ClientLevel level;
    private final SpraFlightRecorderEventBuffer eventBuffer;
    private final SpraFlightRecorderWriter writer;
    private final Consumer<Throwable> failureHandler;
    private final SpraProvenance.RuntimeArtifact runtimeArtifact;
    private final SpraProvenance.BuildProvenance buildProvenance;
    @Nullable
    private String worktreeEvidenceCopyError;

    private SpraFlightRecorderMode mode = SpraFlightRecorderMode.IDLE;
    /**
     * lastWallMillis and lastMonoMillis hold the newest header times, and both header builders
     * raise new times to at least these values.
     */
    private long lastWallMillis = startedWallMillis;
    private long lastMonoMillis;
    /**
     * Drop total already reported, so reportQueueDrops emits only growth beyond it.
     */
    private long lastReportedQueueDrops;
    private final SpraSourceDictionary sourceDictionary = new SpraSourceDictionary();
    private SpraEffectiveConfigSnapshot activeConfig;
    /**
     * Default name reported in activeConfigMap; writeConfigSnapshot replaces it only after a
     * successful write.
     */
    private String activeConfigSnapshotFile = "active-config.properties";
    /**
     * Starts as none, so tuningMap reports the snapshot as unavailable until
     * captureSessionTuning's result is stored here.
     */
    private MarkerCorrelation sessionTuning = MarkerCorrelation.none();

    /**
     * The tracker calls back with a pending marker, a tick and a completion reason, and each
     * callback becomes a row on the MARKERS stream.
     */
    private final MarkerCorrelationTracker markerCorrelations = new MarkerCorrelationTracker(
            (marker, tick, completionReason) -> writeMarkerCorrelation(marker, tick, completionReason));

    /**
     * Set once by fail; while true, append returns -1 without writing.
     */
    private boolean failed;

    record CompletedEvaluationRef(long evaluationId, String sourceRef, String groupId, long monotonicMillis,
                                  long gameTick, SpraFlightRecorderMode mode, @Nullable String routeOutcome,
                                  @Nullable String selectionReason, List<String> selectedRouteIds) {
        CompletedEvaluationRef {
            // Makes an unmodifiable copy and maps a null route list to an empty one; List.copyOf
            // still throws if any element is null.
            selectedRouteIds = List.copyOf(selectedRouteIds == null ? List.of() : selectedRouteIds);
        }
    }

    /**
     * Pre and post evaluations are keyed by group id in insertion order, which is the order
     * correlationReferences emits them.
     */
    record PendingMarkerCorrelation(int markerNumber, long markerSequence, String reason, long createdMonotonicMillis,
                                    long deadlineMonotonicMillis, LinkedHashMap<String, CompletedEvaluationRef> preByGroup,
                                    LinkedHashMap<String, CompletedEvaluationRef> postByGroup) {
    }

    /**
     * Builds the current definition of a source, lets the dictionary decide between a full
     * definition row, a delta row or nothing, and returns the "id@generation" reference either
     * way.
     */
    private String ensureSourceDefinition(int sourceId, long sourceGeneration, @Nullable String soundId,
                                           @Nullable String category, @Nullable String sourceClass,
                                           @Nullable String sourceIdentity, long gameTick) {
        // The propeller snapshot is looked up by source id alone, which is why the group fields
        // below also check the generation.
        PropellerLoopIdentity.Snapshot propellerIdentity = PropellerLoopIdentity.snapshotFor(sourceId);
        LinkedHashMap<String, Object> definition = new LinkedHashMap<>();
        String sourceRef = SpraFlightRecorderSession.sourceRef(sourceId, sourceGeneration);
        definition.put("source_ref", sourceRef);
        definition.put("source_id", sourceId);
        definition.put("source_generation", sourceGeneration);
        put(definition, "sound_id", soundId);
        put(definition, "category", category);
        put(definition, "sound_instance_class", sourceClass);
        put(definition, "source_identity", sourceIdentity);
        // Propeller group identity is only emitted for the source's current generation.
        if (propellerIdentity.groupable()
                && AudioSourceLifecycle.generationFor(sourceId) == sourceGeneration) {
            definition.put("group_id", propellerIdentity.groupIdText());
            definition.put("group_member_count", propellerIdentity.memberCount());
            // Locale.ROOT keeps the lowercase enum name stable whatever the default locale is.
            definition.put("loop_kind", propellerIdentity.loopKind().name().toLowerCase(Locale.ROOT));
            definition.put("acoustic_space_id", propellerIdentity.acousticSpaceId());
        }
        // The dictionary compares against the definition stored for this id and generation and
        // reports whether a full definition is needed or which fields changed.
        SpraSourceDictionary.Reference reference = sourceDictionary.update(sourceId, sourceGeneration, definition);
        if (reference.definitionRequired()) {
            append(SpraFlightRecorderWriter.Stream.AUDIO, "source_definition",
                    "source_definition", gameTick, definition);
        } else if (!reference.changed().isEmpty()) {
            // Only the changed fields are written here; an unchanged source produces no row at
            // all.
            append(SpraFlightRecorderWriter.Stream.AUDIO, "source_delta",
                    "source_delta", gameTick, map(
                            "source_ref", sourceRef,
                            "changed", reference.changed()));
        }
        return sourceRef;
    }

    /**
     * Source 42 in generation 3 gives "42@3".
     */
    private static String sourceRef(int sourceId, long sourceGeneration) {
        return sourceId + "@" + sourceGeneration;
    }

    /**
     * Removes the per-source identity and class fields from the caller's map in place; missing
     * keys are ignored.
     */
    private static void removeStaticSourceFields(Map<String, Object> sample) {
        sample.remove("source_id");
        sample.remove("source_generation");
        sample.remove("sound_id");
        sample.remove("category");
        sample.remove("sound_instance_class");
        sample.remove("original_class");
        sample.remove("current_class");
        sample.remove("delegating_class");
        sample.remove("policy_class");
    }

    /**
     * Positional list whose order is the row format: null acoustic space and block ids become "",
     * and a null normal becomes an empty list, so every entry keeps its slot.
     */
    private static List<Object> compactRay(SpraFlightRecorderRayEvidence ray) {
        return List.of(ray.rayKind().name().toLowerCase(Locale.ROOT),
                ray.backend().name().toLowerCase(Locale.ROOT),
                ray.acousticSpaceId() == null ? "" : ray.acousticSpaceId(),
                compactVec(ray.start()), compactVec(ray.requestedEnd()), compactVec(ray.actualEnd()),
                ray.hit(), ray.bounceIndex(), ray.distance(),
                ray.worldNormal() == null ? List.of() : compactVec(ray.worldNormal()),
                ray.blockId() == null ? "" : ray.blockId());
    }

    private static List<Double> compactVec(SpraFlightRecorderRayEvidence.Vec3Value vector) {
        return List.of(vector.x(), vector.y(), vector.z());
    }

    /**
     * Reports only new drops: with a buffer total of 15 and 10 already reported, it writes delta 5
     * and stores 15; if the total is not above the stored value, nothing is written and the stored
     * value stays.
     */
    private void reportQueueDrops(long gameTick) {
        long total = eventBuffer.health().dropped();
        long delta = Math.max(0L, total - lastReportedQueueDrops);
        if (delta == 0L) return;
        lastReportedQueueDrops = total;
        LinkedHashMap<String, Object> loss = new LinkedHashMap<>();
        loss.put("dropped_delta", delta);
        loss.put("dropped_total", total);
        loss.put("by_event_kind", eventBuffer.health().dropsByKind());
        loss.put("by_capture_mode", enumKeyMap(eventBuffer.health().dropsByMode()));
        append(SpraFlightRecorderWriter.Stream.TIMELINE, "dropped_events", "event_queue_drop", gameTick, loss);
    }

    /**
     * Returns the reserved sequence of the written row, or -1 once the session has failed.
     */
    private long append(SpraFlightRecorderWriter.Stream stream, String type, String event, long gameTick,
                        Map<String, ?> fields) {
        if (failed) return -1L;
        LinkedHashMap<String, Object> row = generatedHeader(type, gameTick);
        row.put("event", event);
        // Caller fields are added after the header, so a caller key with a header name replaces
        // the header value.
        row.putAll(fields);
        writer.append(stream, row);
        return (Long) row.get("sequence");
    }

    /**
     * Wall and monotonic times never fall below the previous row's: a computed 498 ms after a
     * previous 500 ms is written as 500.
     */
    private LinkedHashMap<String, Object> generatedHeader(String type, long gameTick) {
        long wall = Math.max(lastWallMillis, System.currentTimeMillis());
        long monotonic = Math.max(lastMonoMillis, (System.nanoTime() - startedNanos) / 1_000_000L);
        lastWallMillis = wall;
        lastMonoMillis = monotonic;
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        row.put("schema_version", 3);
        row.put("type", type);
        row.put("session_id", sessionId);
        // Reserves exactly one sequence number for each generated row.
        row.put("sequence", reserveSequences(1));
        row.put("captured_wall_time_ms", wall);
        row.put("session_monotonic_ms", monotonic);
        row.put("game_tick", gameTick);
        row.put("capture_mode", mode.name().toLowerCase(Locale.ROOT));
        row.put("origin_thread", bounded(Thread.currentThread().getName(), 128));
        return row;
    }

    /**
     * Unlike generatedHeader, this uses the event's own timestamps, sequence, mode and thread, and
     * reserves nothing from the counter.
     */
    private LinkedHashMap<String, Object> capturedHeader(SpraFlightRecorderEvent event, String type) {
        // The wall time is at least the session start and the previous row's wall time.
        long wall = Math.max(lastWallMillis, Math.max(startedWallMillis, event.wallTimeMillis()));
        // An event stamped before the session started is clamped to 0 ms, then to the previous
        // row's value.
        long monotonic = Math.max(lastMonoMillis, Math.max(0L, (event.nanoTime() - startedNanos) / 1_000_000L));
        lastWallMillis = wall;
        lastMonoMillis = monotonic;
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        row.put("schema_version", 3);
        row.put("type", type);
        row.put("session_id", sessionId);
        row.put("sequence", event.sequence());
        row.put("captured_wall_time_ms", wall);
        row.put("session_monotonic_ms", monotonic);
        row.put("game_tick", event.clientGameTick());
        row.put("capture_mode", event.mode().name().toLowerCase(Locale.ROOT));
        row.put("origin_thread", event.threadName());
        return row;
    }

    /**
     * Returns the first number of a reserved block, and any count below 1 still reserves one:
     * counter 7 with count 3 returns 7 and leaves 10.
     */
    private long reserveSequences(int count) {
        return nextSequence.getAndAdd(Math.max(1, count));
    }

    /**
     * Needs activeConfig to be set, since activeConfigMap reads it, and sessionTuning should
     * already hold the session tuning capture.
     */
    private void writeSessionMetadata(SoundPhysicsConfig config) throws IOException {
        LinkedHashMap<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("schema_version", 3);
        metadata.put("session_id", sessionId);
        metadata.put("started_wall_time_ms", startedWallMillis);
        metadata.put("time_units", map("captured_wall_time", "milliseconds_since_unix_epoch",
                "session_monotonic", "milliseconds_since_session_start",
                "game_tick", "minecraft_ticks"));
        metadata.put("minecraft_version", SharedConstants.getCurrentVersion().getName());
        metadata.put("spra_mod_id", "sound_physics_remastered");
        metadata.put("spra_version", modVersion("sound_physics_remastered"));
        metadata.put("spra_patch_id", "cluster1-svc-train-doppler-reliability-final-writer-createpropulsion-v1");
        metadata.put("platform", "neoforge");
        metadata.put("platform_version", FMLLoader.versionInfo().neoForgeVersion());
        metadata.put("java_version", System.getProperty("java.version"));
        metadata.put("operating_system", System.getProperty("os.name"));
        metadata.put("initial_dimension", dimensionId(level));
        metadata.put("config_path", "config/sound_physics_remastered/soundphysics.properties");
        metadata.put("relevant_mods", relevantMods());
        metadata.put("critical_config", criticalConfig(config));
        metadata.put("build_provenance", buildProvenance.map());
        metadata.put("worktree_evidence_copy_error", worktreeEvidenceCopyError);
        metadata.put("runtime_artifact", runtimeArtifact.map());
        metadata.put("active_config", activeConfigMap());
        metadata.put("tuning_snapshot", tuningMap(sessionTuning));
        // CREATE_NEW makes this throw if session.json already exists in the directory.
        Files.writeString(directory.resolve("session.json"), SpraJson.encode(metadata)
                        + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
    }

    /**
     * Uses tick -1 with no level, and any failure reading the listener transform publishes an
     * unavailable frame instead of propagating.
     */
    private void publishListenerFrame(Minecraft minecraft) {
        long tick = minecraft.level == null ? -1L : minecraft.level.getGameTime();
        try {
            ListenerTransform transform = minecraft.getSoundManager().getListenerTransform();
            SpraFlightRecorderHooks.publishListenerFrame(SpraListenerFrame.fromAudioBasis(
                    transform.position(), transform.forward(), transform.up(), tick));
        } catch (Throwable throwable) {
            SpraFlightRecorderHooks.publishListenerFrame(SpraListenerFrame.unavailable(
                    "audio_listener_transform_unavailable", tick));
        }
    }

    private void recordCompletedPropellerEvaluation(SpraFlightRecorderEvent.AcousticEvaluation event,
                                                    String sourceRef) {
        SpraAcousticEvaluationCapture.Snapshot snapshot = event.snapshot();
        // && binds tighter than ||, so the sound id check only runs when the id is non-null; a
        // null eligibility flag counts as false.
        boolean propeller = Boolean.TRUE.equals(snapshot.propellerEligible())
                || snapshot.multipathGroupId() != null
                || snapshot.soundId() != null && snapshot.soundId().contains("propeller");
        if (!propeller) return;
        // Group id falls back from the multipath group to the control epoch's group, then to
        // "source:" plus the source ref, for example "source:42@3".
        String groupId = snapshot.multipathGroupId();
        if (groupId == null && snapshot.propellerGroupControlEpoch() != null) {
            groupId = snapshot.propellerGroupControlEpoch().groupId();
        }
        if (groupId == null || groupId.isBlank()) {
            groupId = "source:" + sourceRef;
        }
        // Measured from session start and clamped only at 0, not against the last header time.
        long monotonic = Math.max(0L, (event.nanoTime() - startedNanos) / 1_000_000L);
        CompletedEvaluationRef reference = new CompletedEvaluationRef(
                snapshot.evaluationId(), sourceRef, groupId, monotonic, event.clientGameTick(),
                event.mode(), snapshot.multipathSearchOutcome(), snapshot.multipathSelectionReason(),
                snapshot.multipathRoutes().stream().map(route -> route.routeId()).toList());
        // The tracker decides which pending markers this evaluation joins, by time and tick.
        markerCorrelations.record(reference, event.clientGameTick());
    }

    private void registerMarkerCorrelation(int markerNumber, long markerSequence, String reason,
                                           long gameTick, long monotonicMillis) {
        markerCorrelations.register(markerNumber, markerSequence, reason, gameTick, monotonicMillis);
    }

    /**
     * Expiry uses the current session monotonic time so it is on the same scale as the marker
     * deadlines.
     */
    private void expireMarkerCorrelations(long gameTick) {
        long monotonic = Math.max(0L, (System.nanoTime() - startedNanos) / 1_000_000L);
        markerCorrelations.expire(monotonic, gameTick);
    }

    private void flushMarkerCorrelations(long gameTick, String reason) {
        markerCorrelations.flush(gameTick, reason);
    }

    private void writeMarkerCorrelation(PendingMarkerCorrelation marker, long gameTick,
                                        String completionReason) {
        append(SpraFlightRecorderWriter.Stream.MARKERS, "marker_evaluation_correlation",
                "marker_evaluation_correlation", gameTick,
                markerCorrelationMap(marker, completionReason));
    }

    /**
     * For a "detail_transition" marker, the post side is satisfied by any post evaluation;
     * otherwise every pre group must reappear after the marker, so pre {A, B} with post {A} is
     * unsatisfied. A non-transition marker with no pre evaluations reports
     * "no_propeller_evaluation_in_window" whatever reason was passed.
     */
    static Map<String, Object> markerCorrelationMap(PendingMarkerCorrelation marker,
                                                    String completionReason) {
        boolean modeTransition = "detail_transition".equals(marker.reason());
        return map(
                "marker_number", marker.markerNumber(),
                "marker_sequence", marker.markerSequence(),
                "marker_reason", marker.reason(),
                "pre_window_millis", 1_000,
                "post_window_millis", 2_000,
                "pre_evaluations", correlationReferences(marker.preByGroup(), marker.createdMonotonicMillis()),
                "post_evaluations", correlationReferences(marker.postByGroup(), marker.createdMonotonicMillis()),
                "pre_requirement_satisfied", !marker.preByGroup().isEmpty(),
                "post_requirement_satisfied", modeTransition
                        ? !marker.postByGroup().isEmpty()
                        : !marker.preByGroup().isEmpty()
                        && marker.postByGroup().keySet().containsAll(marker.preByGroup().keySet()),
                "completion_reason", marker.preByGroup().isEmpty() && !modeTransition
                        ? "no_propeller_evaluation_in_window" : completionReason,
                "mode_transition_marker", modeTransition,
                "pre_detail_evidence", modeTransition ? "unavailable_by_design" : "required");
    }

    /**
     * delta_millis is relative to the marker's creation time, so an evaluation at 1200 ms against
     * a marker at 2000 ms gives -800.
     */
    static List<Map<String, Object>> correlationReferences(
            Map<String, CompletedEvaluationRef> refs, long markerMonotonicMillis) {
        return refs.values().stream().map(reference -> map(
                "evaluation_id", reference.evaluationId(),
                "source_ref", reference.sourceRef(),
                "group_id", reference.groupId(),
                "delta_millis", reference.monotonicMillis() - markerMonotonicMillis,
                "game_tick", reference.gameTick(),
                "capture_mode", reference.mode().name().toLowerCase(Locale.ROOT),
                "route_outcome", reference.routeOutcome(),
                "selection_reason", reference.selectionReason(),
                "selected_route_ids", reference.selectedRouteIds())).toList();
    }

    private void writeConfigSnapshot(String file, SpraEffectiveConfigSnapshot snapshot) throws IOException {
        // Normalizing and then comparing the parent rejects names with a separator or "..", such
        // as "../x" or "a/b", which do not resolve to a file directly inside the directory.
        Path output = directory.resolve(file).normalize();
        if (!output.getParent().equals(directory)) throw new IOException("Invalid active config snapshot filename");
        // CREATE_NEW refuses to overwrite, and the stored name changes only after this write
        // succeeds.
        Files.write(output, snapshot.bytes(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        activeConfigSnapshotFile = file;
    }

    private String activeConfigSnapshotFile() {
        return activeConfigSnapshotFile;
    }

    /**
     * Assumes activeConfig is non-null; the snapshot file is whatever name was last written
     * successfully.
     */
    private Map<String, Object> activeConfigMap() {
        return map("availability", "available",
                "canonicalization", "sorted_key_value_utf8_lf_v1",
                "entry_count", activeConfig.entryCount(),
                "sha256", activeConfig.sha256(),
                "hash_algorithm", "SHA-256",
                "snapshot_file", activeConfigSnapshotFile);
    }

    /**
     * Any throwable from taking or bundling the snapshot is turned into a failed correlation
     * rather than thrown to the caller.
     */
    private MarkerCorrelation captureSessionTuning() {
        try {
            SpraTuningSnapshotWriter.WrittenEntry entry = SpraTuningService.instance()
                    .snapshot("flight_recorder_session_start");
            return bundleTuning(MarkerCorrelation.success(entry.id(), entry.path(), entry.bytes()), "session", 0);
        } catch (Throwable throwable) {
            return MarkerCorrelation.failed(throwable);
        }
    }

    /**
     * Returns the input unchanged unless it succeeded with both an id and bytes. Characters
     * outside letters, digits, dot, underscore and dash become "_", so "a b/c" gives "a_b_c", and
     * marker 7 gives "tuning-marker-007-a_b_c.log".
     */
    private MarkerCorrelation bundleTuning(MarkerCorrelation correlation, String kind, int marker) {
        if (!correlation.succeeded() || correlation.bytes() == null || correlation.id() == null) return correlation;
        String entryId = correlation.id().replaceAll("[^A-Za-z0-9._-]", "_");
        String file = "session".equals(kind)
                ? "tuning-session-" + entryId + ".log"
                : "tuning-marker-" + String.format(Locale.ROOT, "%03d", marker) + "-" + entryId + ".log";
        try {
            Path output = directory.resolve(file).normalize();
            // The same directory check as writeConfigSnapshot, reported as a failed correlation
            // instead of an exception.
            if (!output.getParent().equals(directory)) {
                return MarkerCorrelation.failed("tuning_bundle_invalid_name");
            }
            Files.write(output, correlation.bytes(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            return correlation.withBundle(file,
                    SpraEffectiveConfigSnapshot.sha256(correlation.bytes()),
                    kind);
        } catch (IOException exception) {
            // Also covers an existing file, since CREATE_NEW reports that as an IOException.
            return MarkerCorrelation.failed("tuning_bundle_write_failed");
        }
    }

    private static Map<String, Object> tuningMap(MarkerCorrelation correlation) {
        // Reports unavailable when there is no correlation, it failed, or it was never bundled;
        // the reason is the correlation's error when present, otherwise
        // "tuning_snapshot_not_captured".
        if (correlation == null || !correlation.succeeded() || correlation.bundledFile() == null) {
            return map("availability", "unavailable",
                    "snapshot_id", null,
                    "profile_id", null,
                    "profile_id_reason", "no_authoritative_named_profile_system",
                    "sha256", null,
                    "hash_algorithm", "SHA-256",
                    "bundled_file", null,
                    "source_file", null,
                    "capture_kind", correlation == null ? null : correlation.captureKind(),
                    "unavailable_reason", correlation == null || correlation.error() == null
                            ? "tuning_snapshot_not_captured" : correlation.error());
        }
        return map("availability", "available",
                "snapshot_id", correlation.id(),
                "profile_id", null,
                "profile_id_reason", "no_authoritative_named_profile_system",
                "sha256", correlation.sha256(),
                "hash_algorithm", "SHA-256",
                "bundled_file", correlation.bundledFile(),
                "source_file", safeRelativePath(correlation.path()),
                "capture_kind", correlation.captureKind());
    }

    /**
     * Writes one metadata row per stream in enum order and then flushes; these rows bypass append,
     * so they take no sequence and are not stopped by the failed flag.
     */
    private void writeStreamMetadata() {
        for (SpraFlightRecorderWriter.Stream stream : SpraFlightRecorderWriter.Stream.values()) {
            writer.append(stream, streamMetadata(stream, sessionId));
        }
        writer.flush();
    }

    static Map<String, Object> streamMetadata(SpraFlightRecorderWriter.Stream stream, String sessionId) {
        LinkedHashMap<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("schema_version", 3);
        metadata.put("type", "stream_metadata");
        metadata.put("event", "stream_metadata");
        metadata.put("session_id", sessionId);
        metadata.put("stream", stream.name().toLowerCase(Locale.ROOT));
        metadata.put("captured_wall_time_unit", "milliseconds_since_unix_epoch");
        metadata.put("session_monotonic_time_unit", "milliseconds_since_session_start");
        metadata.put("game_tick_time_unit", "minecraft_ticks");
        return metadata;
    }

    private void writerFailed(IOException exception) {
        fail(exception);
    }

    /**
     * Builds a complete row, spending one sequence number and reading the level's game time, but
     * returns it rather than writing it.
     */
    private Map<String, ?> writerDropNotice(long delta, long total,
                                            Map<String, Long> perStreamTotal, String reason) {
        LinkedHashMap<String, Object> row = generatedHeader("dropped_lines", level.getGameTime());
        row.put("event", "writer_drop");
        row.put("dropped_delta", delta);
        row.put("dropped_total", total);
        row.put("per_stream_total", perStreamTotal);
        row.put("reason", reason);
        return row;
    }

    /**
     * Only the first call acts: the flag is set first so append stops, then the hooks for this
     * epoch are detached and the buffer closed before the handler is told once.
     */
    private void fail(Throwable throwable) {
        if (failed) return;
        failed = true;
        SpraFlightRecorderHooks.detach(epoch);
        eventBuffer.closeForOffers();
        failureHandler.accept(throwable);
    }

}
