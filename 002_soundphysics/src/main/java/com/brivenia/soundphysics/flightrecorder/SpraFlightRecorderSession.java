package com.brivenia.soundphysics.flightrecorder;
import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import com.brivenia.soundphysics.AudioSourceRecovery;
import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.EarlyReflection;
import com.brivenia.soundphysics.RecordDiagnostics;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.SoundPhysicsPolicyDiagnostics;
import com.brivenia.soundphysics.SoundPhysicsTrace;
import com.brivenia.soundphysics.TerminalReflectionLevel;
import com.brivenia.soundphysics.debug.RaycastRenderer;
import com.brivenia.soundphysics.doppler.DopplerEngine;
import com.brivenia.soundphysics.integration.create.client.CreateTrainLongRangeClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainStopClient;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSourceRegistry;
import com.brivenia.soundphysics.longrange.TrainAudioDiagnostics;
import com.brivenia.soundphysics.multipath.EarlyReflectionEmission;
import com.brivenia.soundphysics.propeller.PropellerLargeEmitterOcclusion;
import com.brivenia.soundphysics.propeller.PropellerLongRangeAudio;
import com.brivenia.soundphysics.propeller.PropellerOutsideExposure;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;
import com.brivenia.soundphysics.tuning.SpraTuningSnapshotCollector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import net.minecraft.world.phys.Vec3;
import com.brivenia.soundphysics.multipath.PhysicalPortalSpectralTransport;
import com.brivenia.soundphysics.propeller.PropellerDirectClearingResponse;
import com.mojang.blaze3d.audio.ListenerTransform;
import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.propeller.PropellerLoopIdentity;
import com.brivenia.soundphysics.tuning.SpraTuningService;
import com.brivenia.soundphysics.tuning.SpraTuningSnapshotWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import net.minecraft.SharedConstants;
import net.neoforged.fml.loading.FMLLoader;
import com.brivenia.soundphysics.multipath.FinitePortalRuntime;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.multipath.MultipathEngine;
import com.brivenia.soundphysics.multipath.MultipathPortalDiagnostics;
import com.brivenia.soundphysics.propeller.PropellerExposureRecovery;
import com.brivenia.soundphysics.propeller.PropellerPortalSourceObservation;
import java.util.Comparator;
import com.brivenia.soundphysics.doppler.TrainDopplerPitchAuthority;
import com.brivenia.soundphysics.EnvironmentalEarlyReflections;
import com.brivenia.soundphysics.ReceiverReflectionField;
import com.brivenia.soundphysics.ReflectionWorkBudget;
import com.brivenia.soundphysics.integration.sable.SableAcousticIntegration;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.fml.ModList;
import com.brivenia.soundphysics.config.QualityConfiguration;
import java.util.LinkedHashSet;
import com.brivenia.soundphysics.propeller.PropellerGroupControlEpoch;
import com.brivenia.soundphysics.propeller.PropellerGroupTransportControl;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public final class SpraFlightRecorderSession implements SpraFlightRecorderHooks.EventSink, AutoCloseable {
    public static final int SCHEMA_VERSION = 3;
    private static final DateTimeFormatter DIRECTORY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    private static final AtomicLong NEXT_EPOCH = new AtomicLong();

    /**
     * Each session takes a new process-wide epoch; offer() rejects events whose epoch differs, so
     * events raised for an earlier, detached session are never written into this one.
     */
    private final long epoch = NEXT_EPOCH.incrementAndGet();
    private final String sessionId = UUID.randomUUID().toString();
    private final long startedWallMillis = System.currentTimeMillis();
    private final long startedNanos = System.nanoTime();
    /**
     * Sequences start at 1 and are shared by every stream, so rows from different streams can be
     * merged back into one order.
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
    private final SpraCounterDeltaTracker counterDeltas = new SpraCounterDeltaTracker();
    private SpraFlightRecorderMode mode = SpraFlightRecorderMode.IDLE;
    private long lastWallMillis = startedWallMillis;
    /**
     * This and lastWallMillis are high-water marks shared by generatedHeader and capturedHeader,
     * so timestamps never go backwards across either kind of row.
     */
    private long lastMonoMillis;
    private long lastReportedQueueDrops;
    private long lastIdleTick = Long.MIN_VALUE;
    private long lastFlushTick = Long.MIN_VALUE;
    private long lastDetailTick = Long.MIN_VALUE;
    private long lastDopplerAggregateTick = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE means no performance snapshot has been seen yet in this session.
     */
    private long lastPerformanceResetEpoch = Long.MIN_VALUE;
    private long lastAutomaticScreenshotNanos = Long.MIN_VALUE;
    private int detailSegmentNumber;
    private int markerNumber;
    private long lastLocalBlockSummaryTick = Long.MIN_VALUE;
    /**
     * This starts as an empty immutable map until a summary is taken.
     */
    private Map<String, Object> localBlockSummary = Map.of();
    @Nullable
    private String detailSegmentId;
    private Set<String> diagnosticTargets = Set.of();
    private final SpraSourceDictionary sourceDictionary = new SpraSourceDictionary();

    private Map<String, Object> lastCriticalConfig = Map.of();
    private SpraEffectiveConfigSnapshot activeConfig;
    private int configSnapshotNumber;
    private String activeConfigSnapshotFile = "active-config.properties";
    private MarkerCorrelation sessionTuning = MarkerCorrelation.none();
    private final MarkerCorrelationTracker markerCorrelations =
            new MarkerCorrelationTracker((pending, gameTick, completionReason) -> writeMarkerCorrelation(pending, gameTick, completionReason));
    private boolean closed;
    private boolean failed;

	private final Map<String, Long> earlyLastPositiveTick = new LinkedHashMap<>();
    /**
     * Half-width of the band in which radialDirection reports "neutral", in the same units as the
     * radial relative velocity it is compared with.
     */
    private static final double RADIAL_VELOCITY_EPSILON = 1.0E-6D;

    public SpraFlightRecorderSession(final Path gameDirectory, final ClientLevel level, final SoundPhysicsConfig config, final Consumer<Throwable> failureHandler) throws IOException {
        this.level = level;
        // A null handler is replaced with a no-op so failure paths can call it without checking.
        this.failureHandler = failureHandler == null ? ignored -> {} : failureHandler;
        final Path root = gameDirectory.resolve("logs").resolve("spra-flight-recorder");
        this.directory = SpraFlightRecorderPaths.createUniqueSessionDirectory(root, LocalDateTime.now().format(DIRECTORY_TIME));
        this.eventBuffer = new SpraFlightRecorderEventBuffer(
                config.flightRecorderMaxQueuedAudioEvents.get(),
                this::producerFailed);
        this.writer = new SpraFlightRecorderWriter(
                directory,
                config.flightRecorderMaxBufferedLines.get(),
                this::writerFailed,
                this::writerDropNotice);
        this.runtimeArtifact = SpraProvenance.runtimeArtifact();
        this.buildProvenance = SpraProvenance.build();
        // A failed copy of verified resources does not abort the session; only the exception's
        // simple class name is kept for the session metadata.
        try {
            buildProvenance.copyVerifiedResources(directory);
        } catch (IOException exception) {
            worktreeEvidenceCopyError = exception.getClass().getSimpleName();
        }
        // The baseline of critical values is stored as an immutable copy, so later comparisons are
        // against the values seen at start, not a live view.
        this.lastCriticalConfig = Map.copyOf(criticalConfig(config));
        this.activeConfig = SpraEffectiveConfigSnapshot.capture();
        writeConfigSnapshot("active-config.properties", activeConfig);
        this.sessionTuning = captureSessionTuning();
        writeSessionMetadata(config);
        writeStreamMetadata();
        // Hooks are installed only after the config snapshot and metadata are written, so no
        // producer event can reach the session before its files exist.
        SpraFlightRecorderHooks.install(epoch, this, this::reserveSequences, mode,
                config.flightRecorderExtremeMaxRaySamplesPerEvaluation.get());
        append(SpraFlightRecorderWriter.Stream.TIMELINE, "session_started", "session_started", -1L,
                map("initial_dimension", dimensionId(level)));
        // Flushed at once so the start row is on disk even if the session fails before the first
        // tick flush.
        writer.flush();
    }

    @Override
    public boolean offer(final SpraFlightRecorderEvent event) {
        // Rejects once closed or failed, or when the event belongs to another epoch; otherwise
        // acceptance is decided by the bounded buffer, which may refuse when full.
        return !closed && !failed && event.epoch() == epoch && eventBuffer.offer(event);
    }

    @Override
    public void producerFailed(final Throwable throwable) {
        fail(throwable);
    }

    public void tick(final Minecraft minecraft, final SoundPhysicsConfig config,
                     final SpraFlightRecorderMode requestedMode, @Nullable final MarkerCapture markerCapture,
                     @Nullable final Consumer<Transition> transitionConsumer) {
        if (closed || failed) {
            return;
        }
        publishListenerFrame(minecraft);
        // Buffer and writer limits are re-read every tick, so config edits take effect without
        // restarting the session.
        eventBuffer.resize(config.flightRecorderMaxQueuedAudioEvents.get());
        writer.resizeBudget(config.flightRecorderMaxBufferedLines.get());
        // Queued audio events are written before any mode transition, so events raised under the
        // old mode land before the segment-closed row.
        eventBuffer.drain(config.flightRecorderMaxAudioEventsDrainedPerTick.get(), this::writeEvent);
        // With no loaded level the tick is -1, which still lets expiry and drop reporting run.
        expireMarkerCorrelations(minecraft.level == null ? -1L : minecraft.level.getGameTime());
        reportQueueDrops(minecraft.level == null ? -1L : minecraft.level.getGameTime());
        transition(requestedMode, config, markerCapture, transitionConsumer);
        captureAutomaticScreenshotIfDue(minecraft);
        final long gameTick = minecraft.level == null ? -1L : minecraft.level.getGameTime();
        writeConfigChangeIfNeeded(config, gameTick);
        // Clamped to at least 1 so a zero or negative setting cannot make the aggregate drain
        // every call with a zero interval.
        final int dopplerAggregateInterval = Math.max(1,
                config.flightRecorderDopplerAggregateIntervalTicks.get());
        // Long.MIN_VALUE marks "never run"; checking it first avoids overflow in gameTick -
        // Long.MIN_VALUE.
        if (lastDopplerAggregateTick == Long.MIN_VALUE
                || gameTick - lastDopplerAggregateTick >= dopplerAggregateInterval) {
            final SpraFlightRecorderHooks.DopplerAggregateSnapshot aggregate =
                    SpraFlightRecorderHooks.drainDopplerAggregate();
            // An interval with no Doppler activity writes no row, but the timer still advances.
            if (aggregate.fullEvents() > 0L || aggregate.aggregatedEvaluations() > 0L) {
                append(SpraFlightRecorderWriter.Stream.AUDIO, "doppler_aggregate",
                        "doppler_aggregate", gameTick,
                        map("full_events", aggregate.fullEvents(),
                                "ordinary_unchanged_evaluations", aggregate.aggregatedEvaluations(),
                                "interval_ticks", dopplerAggregateInterval));
            }
            lastDopplerAggregateTick = gameTick;
        }
        final int idleInterval = config.flightRecorderIdleIntervalTicks.get();
        if (mode == SpraFlightRecorderMode.IDLE) {
            if (lastIdleTick == Long.MIN_VALUE || gameTick - lastIdleTick >= idleInterval) {
                collect(minecraft, config, SpraFlightRecorderWriter.Stream.IDLE, "idle_sample", gameTick, 32);
                lastIdleTick = gameTick;
            }
        } else if (mode == SpraFlightRecorderMode.EXTREME
                || lastDetailTick == Long.MIN_VALUE
                || gameTick - lastDetailTick >= Math.max(1, config.flightRecorderHighDetailIntervalTicks.get())) {
            // Extreme mode collects up to 64 entries per sample, other modes 32.
            final int activeLimit = mode == SpraFlightRecorderMode.EXTREME ? 64 : 32;
            collect(minecraft, config, SpraFlightRecorderWriter.Stream.DETAIL, "detail_sample", gameTick, activeLimit);
            lastDetailTick = gameTick;
        }
        // A flush interval of zero or less flushes on every tick.
        if (lastFlushTick == Long.MIN_VALUE
                || gameTick - lastFlushTick >= config.flightRecorderFlushIntervalTicks.get()) {
            writer.flush();
            lastFlushTick = gameTick;
        }
    }

    public Transition mark(final String label, final SoundPhysicsConfig config,
                           @Nullable final MarkerCapture markerCapture) {
        // Unlike tick and correlationEvent, a manual marker on an inactive session throws rather
        // than being ignored.
        if (closed || failed) {
            throw new IllegalStateException("Flight recorder session is not active");
        }
        return writeMarker(sanitizeLabel(label), "manual", config, markerCapture);
    }

    public void correlationEvent(final String event, @Nullable final String id, @Nullable final Path path,
                                 @Nullable final String detail) {
        if (closed || failed) {
            return;
        }
        final LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        put(fields, "correlation_id", id);
        put(fields, "relative_path", safeRelativePath(path));
        put(fields, "detail", bounded(detail, 512));
        append(SpraFlightRecorderWriter.Stream.TIMELINE, "correlation", event, level.getGameTime(), fields);
    }

    /**
     * Writes even after close or failure; no state check is made here.
     */
    public void criticalEvent(final String event, @Nullable final String reason, @Nullable final String detail) {
        final LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        put(fields, "reason", bounded(reason, 512));
        put(fields, "detail", bounded(detail, 1024));
        append(SpraFlightRecorderWriter.Stream.TIMELINE, "critical", event, level.getGameTime(), fields);
    }

    public Status status() {
        return new Status(!closed && !failed, failed, sessionId, mode, directory, detailSegmentId,
                eventBuffer.health(), writer.health());
    }

    public boolean ownsLevel(final ClientLevel candidate) {
        return level == candidate;
    }

    public Path directory() {
        return directory;
    }

    public long epoch() {
        return epoch;
    }

    public void setDiagnosticTargets(final Set<String> soundIds) {
        // Stored as an immutable copy, and null is treated as an empty set, before being pushed to
        // the hooks.
        this.diagnosticTargets = soundIds == null ? Set.of() : Set.copyOf(soundIds);
        SpraFlightRecorderHooks.setDiagnosticTargets(this.diagnosticTargets);
    }

    public void close(final String reason) {
        // Idempotent: a second call returns immediately.
        if (closed) {
            return;
        }
        closed = true;
        // Detaching and closing the buffer for offers comes before the final drain, so no new
        // event can arrive after drainAll empties the queue.
        SpraFlightRecorderHooks.detach(epoch);
        eventBuffer.closeForOffers();
        boolean closeWritten = false;
        try {
            eventBuffer.drainAll(this::writeEvent);
            flushMarkerCorrelations(level.getGameTime(), "session_closed_before_post_window");
            final SpraFlightRecorderHooks.DopplerAggregateSnapshot aggregate =
                    SpraFlightRecorderHooks.drainDopplerAggregate();
            if (aggregate.fullEvents() > 0L || aggregate.aggregatedEvaluations() > 0L) {
                append(SpraFlightRecorderWriter.Stream.AUDIO, "doppler_aggregate",
                        "doppler_aggregate", level.getGameTime(),
                        map("full_events", aggregate.fullEvents(),
                                "ordinary_unchanged_evaluations", aggregate.aggregatedEvaluations(),
                                "interval_ticks", 0));
            }
            reportQueueDrops(level.getGameTime());
            closeDetailSegment(reason, level.getGameTime());
            append(SpraFlightRecorderWriter.Stream.TIMELINE, "session_closed", "session_closed",
                    level.getGameTime(), map("close_reason", bounded(reason, 256)));
            // Flushed before reading file sizes so raw stream byte counts include every row
            // written so far; the statistics row itself is not counted.
            writer.flush();
            final SpraFlightRecorderWriter.Statistics statistics = writer.statistics();
            append(SpraFlightRecorderWriter.Stream.TIMELINE, "recorder_close_statistics",
                    "recorder_close_statistics", level.getGameTime(),
                    map("raw_bytes_by_stream", rawBytesByStream(),
                            "events_by_stream", lowerStreamKeys(statistics.eventsByStream()),
                            "events_by_family", statistics.eventsByFamily(),
                            "encoded_bytes_by_family", statistics.encodedBytesByFamily(),
                            "accounting", "pre_statistics_row; stream bytes are exact after preceding flush"));
            writer.flush();
            closeWritten = !failed;
        } finally {
            writer.close();
            eventBuffer.clear();
        }
        // The archive is validated only when every closing row was written without the session
        // failing.
        if (closeWritten && !failed) {
            SpraFlightArchiveValidator.validateAndWrite(directory);
        }
    }

    private Map<String, Long> rawBytesByStream() {
        final LinkedHashMap<String, Long> result = new LinkedHashMap<>();
        for (final SpraFlightRecorderWriter.Stream stream : SpraFlightRecorderWriter.Stream.values()) {
            try {
                result.put(stream.name().toLowerCase(Locale.ROOT), Files.size(directory.resolve(stream.fileName())));
            } catch (final IOException ignored) {
                // -1 stands for a stream file whose size could not be read.
                result.put(stream.name().toLowerCase(Locale.ROOT), -1L);
            }
        }
        return result;
    }

    private static Map<String, Long> lowerStreamKeys(final Map<SpraFlightRecorderWriter.Stream, Long> values) {
        final LinkedHashMap<String, Long> result = new LinkedHashMap<>();
        for (final SpraFlightRecorderWriter.Stream stream : SpraFlightRecorderWriter.Stream.values()) {
            // Every stream gets a key, with 0 when the writer recorded no events for it, so the
            // statistics row always lists all streams in enum order.
            result.put(stream.name().toLowerCase(Locale.ROOT), values.getOrDefault(stream, 0L));
        }
        return result;
    }

    @Override
    public void close() {
        close("closed");
    }

    private void transition(final SpraFlightRecorderMode requested, final SoundPhysicsConfig config,
                            @Nullable final MarkerCapture markerCapture,
                            @Nullable final Consumer<Transition> consumer) {
        if (requested == mode) {
            return;
        }
        // Any open segment is closed under the old mode before the mode changes, so its closed row
        // names the mode it was recorded in.
        closeDetailSegment("mode_transition", level.getGameTime());
        mode = requested;
        SpraFlightRecorderHooks.update(epoch, mode, config.flightRecorderExtremeMaxRaySamplesPerEvaluation.get());
        // Only modes with detail open a new segment; moving to a non-detail mode just ends the
        // previous one. Segment ids count up: detail-1, detail-2, and so on.
        if (mode.detail()) {
            detailSegmentNumber++;
            detailSegmentId = "detail-" + detailSegmentNumber;
            append(SpraFlightRecorderWriter.Stream.TIMELINE, "detail_segment_started", "detail_segment_started",
                    level.getGameTime(),
                    map("segment_id", detailSegmentId, "detail_mode", mode.name().toLowerCase(Locale.ROOT)));
            final Transition transition = writeMarker(
                    mode.name().toLowerCase(Locale.ROOT) + " detail", "detail_transition", config, markerCapture);
            if (consumer != null) {
                consumer.accept(transition);
            }
        }
        // Flushed so the transition rows are on disk at once.
        writer.flush();
    }

    private void captureAutomaticScreenshotIfDue(final Minecraft minecraft) {
        final long intervalMillis = mode.automaticScreenshotIntervalMillis();
        // An interval of 0 disables screenshots and resets the timer, so re-enabling waits a full
        // interval before the first shot.
        if (intervalMillis == 0L) {
            lastAutomaticScreenshotNanos = Long.MIN_VALUE;
            return;
        }
        final long now = System.nanoTime();
        // The first due check only starts the clock; no shot is taken until one interval has
        // passed, e.g. 5000 ms means the first shot about 5 s after enabling.
        if (lastAutomaticScreenshotNanos == Long.MIN_VALUE) {
            lastAutomaticScreenshotNanos = now;
            return;
        }
        if (now - lastAutomaticScreenshotNanos < intervalMillis * 1_000_000L) {
            return;
        }
        // The timestamp is updated before grabbing, so a failing screenshot is retried only after
        // another full interval.
        lastAutomaticScreenshotNanos = now;
        try {
            Screenshot.grab(minecraft.gameDirectory, minecraft.getMainRenderTarget(), ignored -> {});
        } catch (final Exception exception) {
            Loggers.warn("Flight recorder automatic screenshot failed", exception);
        }
    }

    private Transition writeMarker(final String label, final String reason, final SoundPhysicsConfig config,
                                   @Nullable final MarkerCapture markerCapture) {
        markerNumber++;
        // Markers force a full snapshot check, so a marker always refers to the config actually in
        // effect even if no critical value changed.
        writeConfigChangeIfNeeded(config, level.getGameTime(), true);
        MarkerCorrelation correlation = MarkerCorrelation.none();
        if (markerCapture != null) {
            try {
                correlation = markerCapture.capture(markerNumber, label);
                // A capture returning null is treated as no correlation.
                if (correlation == null) {
                    correlation = MarkerCorrelation.none();
                }
                correlation = bundleTuning(correlation, "marker", markerNumber);
            } catch (final Throwable throwable) {
                correlation = MarkerCorrelation.failed(throwable);
            }
        }
        final LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        fields.put("marker_number", markerNumber);
        fields.put("label", label);
        fields.put("reason", reason);
        put(fields, "detail_segment_id", detailSegmentId);
        fields.put("tuning_capture_requested", true);
        fields.put("tuning_capture_succeeded", correlation.succeeded());
        put(fields, "tuning_snapshot_id", correlation.id());
        put(fields, "tuning_snapshot_path", safeRelativePath(correlation.path()));
        put(fields, "tuning_capture_error", correlation.error());
        fields.put("active_config_sha256", activeConfig.sha256());
        fields.put("tuning_snapshot", tuningMap(correlation));
        final long markerSequence = append(SpraFlightRecorderWriter.Stream.MARKERS, "marker",
                "marker", level.getGameTime(), fields);
        // Only markers written in a detail mode get a post-window correlation tracked.
        if (mode.detail()) {
            registerMarkerCorrelation(markerNumber, markerSequence, reason,
                    level.getGameTime(), lastMonoMillis);
        }
        return new Transition(markerNumber, label, mode, detailSegmentId, correlation);
    }

    private void closeDetailSegment(final String reason, final long gameTick) {
        if (detailSegmentId == null) {
            return;
        }
        append(SpraFlightRecorderWriter.Stream.TIMELINE, "detail_segment_closed", "detail_segment_closed",
                gameTick, map("segment_id", detailSegmentId, "detail_mode", mode.name().toLowerCase(Locale.ROOT),
                        "close_reason", bounded(reason, 256)));
        detailSegmentId = null;
    }

    private void writeConfigChangeIfNeeded(final SoundPhysicsConfig config, final long gameTick) {
        writeConfigChangeIfNeeded(config, gameTick, false);
    }

    private void writeConfigChangeIfNeeded(final SoundPhysicsConfig config, final long gameTick,
                                           final boolean forceFullConfigCheck) {
        final Map<String, Object> current = criticalConfig(config);
        final ConfigDelta delta = configDelta(lastCriticalConfig, current);
        // Without force, an unchanged critical set skips the costlier full snapshot capture.
        if (!forceFullConfigCheck && delta.changed().isEmpty()) {
            return;
        }
        final SpraEffectiveConfigSnapshot previousSnapshot = activeConfig;
        final SpraEffectiveConfigSnapshot currentSnapshot = SpraEffectiveConfigSnapshot.capture();
        // Same hash means no meaningful change; the baseline still takes the current critical
        // values so the same delta is not checked again.
        if (previousSnapshot.sha256().equals(currentSnapshot.sha256())) {
            lastCriticalConfig = Map.copyOf(current);
            return;
        }
        configSnapshotNumber++;
        // Numbered files are zero-padded to three digits, e.g. snapshot 7 becomes
        // active-config-007.properties.
        final String file = "active-config-" + String.format(Locale.ROOT, "%03d", configSnapshotNumber)
                + ".properties";
        try {
            writeConfigSnapshot(file, currentSnapshot);
            activeConfig = currentSnapshot;
        } catch (IOException exception) {
            criticalEvent("active_config_snapshot_failed", "config_snapshot_write_failed",
                    exception.getClass().getSimpleName());
            return;
        }
        append(SpraFlightRecorderWriter.Stream.TIMELINE, "config_change", "config_change", gameTick,
                map("previous", delta.previous(), "changed", delta.changed(),
                        "previous_active_config_sha256", previousSnapshot.sha256(),
                        "current_active_config_sha256", activeConfig.sha256(),
                        "active_config_snapshot_file", activeConfigSnapshotFile()));
        lastCriticalConfig = Map.copyOf(current);
    }

    @FunctionalInterface
    public interface MarkerCapture {
        MarkerCorrelation capture(int markerNumber, String label) throws Exception;
    }

    public record Transition(int markerNumber, String label, SpraFlightRecorderMode mode,
                             @Nullable String segmentId, MarkerCorrelation tuning) {}

    public record Status(boolean active, boolean failed, String sessionId, SpraFlightRecorderMode mode,
                         Path directory, @Nullable String detailSegmentId,
                         SpraFlightRecorderEventBuffer.Health eventBuffer,
                         SpraFlightRecorderWriter.Health writer) {}

    record ConfigDelta(Map<String, Object> previous, Map<String, Object> changed) {}

	/**
	 * Keys present in current are compared against prior with null-safe equality; a key that
	 * exists in prior but not in current is reported as changed to null with its old value kept in
	 * previous. For example, prior {a=1, b=2} and current {a=1, c=3} yield changed {c=3, b=null}
	 * and previous {c=null, b=2}.
	 */
	static ConfigDelta configDelta(Map<String, Object> prior, Map<String, Object> current) {
		LinkedHashMap<String, Object> changed = new LinkedHashMap<>();
		LinkedHashMap<String, Object> previous = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : current.entrySet()) {
			Object old = prior.get(entry.getKey());
			if (!Objects.equals(old, entry.getValue())) {
				changed.put(entry.getKey(), entry.getValue());
				previous.put(entry.getKey(), old);
			}
		}
		for (String key : prior.keySet()) {
			if (!current.containsKey(key)) {
				changed.put(key, null);
				previous.put(key, prior.get(key));
			}
		}
		// Both maps keep insertion order, so keys from current appear first, followed by keys that
		// were removed.
		return new ConfigDelta(Collections.unmodifiableMap(previous), Collections.unmodifiableMap(changed));
	}

	private void collect(
			Minecraft minecraft,
			SoundPhysicsConfig config,
			SpraFlightRecorderWriter.Stream stream,
			String type,
			long gameTick,
			int activeLimit
	) {
		LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
		ClientLevel currentLevel = minecraft.level;
		fields.put("world_present", currentLevel != null);
		fields.put("camera_present", minecraft.gameRenderer != null && minecraft.gameRenderer.getMainCamera() != null);
		if (currentLevel != null) {
			fields.put("dimension", dimensionId(currentLevel));
			fields.put("day_time", currentLevel.getDayTime());
		}
		// Reading the camera position can throw when the renderer or camera is absent; the field
		// is then left out and the rest of the record is still written.
		try {
			Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
			fields.put("camera_position", vec(camera));
		} catch (Throwable ignored) {
		}
		fields.put("paused", minecraft.isPaused());
		fields.put("audio_event_buffer", eventBufferMap(eventBuffer.health()));
		fields.put("writer", writerMap(writer.health()));
		// Each snapshot is collected in isolation; a failing collector yields null, which leaves
		// its field out of the record and emits a separate collection error event.
		SoundPhysicsTrace.Snapshot trace = collectValue("trace", SoundPhysicsTrace::snapshot, gameTick);
		SoundPhysicsPerfDiagnostics.Snapshot performance = collectValue("performance", SoundPhysicsPerfDiagnostics::snapshot, gameTick);
		SoundPhysicsPolicyDiagnostics.Snapshot policy = collectValue("policy", SoundPhysicsPolicyDiagnostics::snapshot, gameTick);
		SoundPhysics.AudioSnapshot audio = collectValue("audio", SoundPhysics::audioSnapshot, gameTick);
		AudioSourceRecovery.Snapshot recovery = collectValue("recovery", AudioSourceRecovery::snapshot, gameTick);
		RecordDiagnostics.Snapshot records = collectValue("records",
				() -> RecordDiagnostics.snapshot(mode == SpraFlightRecorderMode.EXTREME ? 32 : 1), gameTick);
		DopplerEngine.Snapshot doppler = collectValue("doppler",
				() -> DopplerEngine.snapshot(mode == SpraFlightRecorderMode.EXTREME ? 32 : 1, diagnosticTargets), gameTick);
		PropellerLongRangeAudio.Snapshot propellerRange = collectValue("propeller_range",
				() -> PropellerLongRangeAudio.snapshot(mode == SpraFlightRecorderMode.EXTREME ? 16 : 1), gameTick);
		if (trace != null) {
			fields.put("trace", traceMap(trace));
		}
		if (performance != null) {
			fields.put("performance", performanceMap(performance));
		}
		if (policy != null) {
			fields.put("policy", policyMap(policy));
		}
		if (audio != null) {
			fields.put("audio", audioMap(audio));
		}
		if (recovery != null) {
			fields.put("recovery", recoveryMap(recovery));
		}
		// Exhaustive output, meaning full rows, the active sound lists and the human summaries, is
		// produced only in extreme mode.
		boolean exhaustive = mode == SpraFlightRecorderMode.EXTREME;
		if (records != null) {
			fields.put("records", recordsMap(records, exhaustive));
		}
		if (doppler != null) {
			fields.put("doppler", dopplerMap(doppler, exhaustive));
		}
		if (propellerRange != null) {
			fields.put("propeller_range", propellerRangeMap(propellerRange, exhaustive));
		}
		fields.put("create_propulsion_version", modVersion("createpropulsion"));
		fields.put(
				"create_propulsion_thrusters",
				CreatePropulsionThrusterAudio.diagnosticsLines(exhaustive ? 16 : 1)
		);
		putCollected(fields, "propeller_exposure", "propeller_exposure",
				() -> exposureMap(PropellerOutsideExposure.snapshot()), gameTick);
		putCollected(fields, "ray_renderer", "ray_renderer",
				() -> rayRendererMap(RaycastRenderer.snapshot()), gameTick);
		putCollected(fields, "runtime_overrides", "runtime_overrides",
				() -> runtimeOverridesMap(DiagnosticRuntimeOverrides.snapshot(config)), gameTick);
		putCollected(fields, "sable", "sable", SpraFlightRecorderSession::sableMap, gameTick);
		if (exhaustive) {
			putCollected(fields, "active_sounds", "active_sounds",
					() -> activeSoundsMap(SpraTuningSnapshotCollector.activeSoundSnapshot(64), true), gameTick);
			putCollected(fields, "active_recent_sounds", "active_recent_sounds",
					() -> recentSoundsMap(SoundPhysicsPolicyDiagnostics.recentSoundSnapshots(activeLimit)), gameTick);
		}
		if (mode == SpraFlightRecorderMode.EXTREME) {
			putCollected(fields, "applied_environments", "applied_environments",
					() -> environmentsMap(SoundPhysics.appliedEnvironmentSnapshots(64)), gameTick);
			putCollected(fields, "propeller_occlusion", "propeller_occlusion",
					() -> propellerOcclusionMap(PropellerLargeEmitterOcclusion.diagnosticSnapshots(
							minecraft.gameRenderer.getMainCamera().getPosition(), 16)), gameTick);
			// The local block summary is re-collected only on the first extreme pass or once the
			// configured idle interval has elapsed; between refreshes the previously cached map is
			// written again, so consecutive records may carry identical summaries.
			if (lastLocalBlockSummaryTick == Long.MIN_VALUE || gameTick - lastLocalBlockSummaryTick >=
					config.flightRecorderIdleIntervalTicks.get()) {
				Map<String, Object> collected = collectValue("local_block_summary",
						() -> localBlockSummary(currentLevel,
								minecraft.gameRenderer.getMainCamera().getPosition(), gameTick), gameTick);
				// A failed collection leaves both the cached summary and its tick untouched, so
				// the next extreme pass retries immediately instead of waiting out another
				// interval.
				if (collected != null) {
					localBlockSummary = collected;
					lastLocalBlockSummaryTick = gameTick;
				}
			}
			fields.put("local_block_summary", localBlockSummary);
		}
		LinkedHashMap<String, Long> counters = new LinkedHashMap<>();
		// Snapshot counters are flattened only when every snapshot they draw on was collected; if
		// any collector failed, just the queue and writer counters below are sampled for that
		// record.
		if (trace != null && performance != null && policy != null && recovery != null
				&& records != null && doppler != null && propellerRange != null) {
			flattenCounters(counters, trace, performance, policy, recovery, records, doppler, propellerRange);
		}
		counters.put("queue_offered", eventBuffer.health().offered());
		counters.put("queue_drained", eventBuffer.health().drained());
		counters.put("queue_dropped", eventBuffer.health().dropped());
		counters.put("writer_dropped", writer.health().totalDropped());
		// Without a performance snapshot no keys are reported as explicitly reset, so the delta
		// tracker relies solely on its own handling of the sampled values.
		Set<String> explicitResetKeys = performance == null ? Set.of() : performanceResetKeys(performance, counters);
		fields.put("recorder_counters", deltaMap(counterDeltas.sample(counters, explicitResetKeys)));
		fields.put("active_sound_limit", activeLimit);
		if (exhaustive && config.flightRecorderIncludeHumanSummaries.get()) {
			putCollected(fields, "human_summaries", "human_summaries", () -> {
				ArrayList<String> summaries = new ArrayList<>();
				summaries.add(bounded(SoundPhysicsTrace.diagnosticsSummaryText(), 2048));
				summaries.add(bounded(SoundPhysicsPolicyDiagnostics.diagnosticsSummaryText(), 2048));
				summaries.add(bounded(SoundPhysicsPerfDiagnostics.shortSummaryText(), 2048));
				summaries.add(bounded(DopplerEngine.listenerDiagnosticsText(), 1024));
				// Per-source diagnostic lists are capped at 16 or at activeLimit, whichever is
				// smaller, before the bounded line limits apply.
				summaries.addAll(boundedLines(PropellerLongRangeAudio.rangeDiagnosticsLines(
						Math.min(16, activeLimit)), 16, 1024));
				summaries.addAll(boundedLines(PropellerLargeEmitterOcclusion.diagnosticsLines(
						Math.min(16, activeLimit)), 16, 1024));
				summaries.addAll(boundedLines(CreateTrainLongRangeClient.diagnosticsLines(), 16, 2048));
				summaries.add(bounded(TrainAudioDiagnostics.diagnosticsLine(), 2048));
				summaries.addAll(boundedLines(ManagedLongRangeSourceRegistry.diagnosticsLines(
						Math.min(16, activeLimit)), 16, 2048));
				summaries.addAll(boundedLines(CreateTrainStopClient.diagnosticsLines(), 4, 2048));
				return summaries;
			}, gameTick);
		}
		append(stream, type, type, gameTick, fields);
	}

	/**
	 * Returns null on any Throwable, including errors, after recording the failure on the timeline
	 * stream.
	 */
	@Nullable private <T> T collectValue(String collector, Supplier<T> supplier, long gameTick) {
		return collectIsolated(supplier, throwable -> recordCollectionError(collector, throwable, gameTick));
	}

	/**
	 * Catches Throwable rather than Exception, so one broken collector cannot abort the whole
	 * periodic record.
	 */
	@Nullable static <T> T collectIsolated(Supplier<T> supplier, Consumer<Throwable> failureConsumer) {
		try {
			return supplier.get();
		} catch (Throwable throwable) {
			failureConsumer.accept(throwable);
			return null;
		}
	}

	private void putCollected(Map<String, Object> fields, String field, String collector, Supplier<?> supplier, long gameTick) {
		Object value = collectValue(collector, supplier, gameTick);
		// A null value, whether from a failure or a supplier that legitimately returns null, is
		// treated as absent and never written.
		if (value != null) fields.put(field, value);
	}

	/**
	 * Failures are written to the timeline rather than to the stream that was being collected, and
	 * are marked recoverable because collection continues on the next pass.
	 */
	private void recordCollectionError(String collector, Throwable throwable, long gameTick) {
		LinkedHashMap<String, Object> failure = new LinkedHashMap<>();
		failure.put("collector", collector);
		failure.put("exception_class", throwable.getClass().getName());
		failure.put("exception_message", bounded(throwable.getMessage(), 1024));
		failure.put("bounded_stack", boundedStack(throwable));
		failure.put("phase", "periodic_collection");
		failure.put("recoverable", true);
		append(SpraFlightRecorderWriter.Stream.TIMELINE, "recorder_collection_error", "recorder_collection_error", gameTick, failure);
	}

	/**
	 * The first line holds the throwable's own text, followed by at most 16 frames, with each line
	 * capped at 1024 characters.
	 */
	private static List<String> boundedStack(Throwable throwable) {
		ArrayList<String> lines = new ArrayList<>();
		lines.add(bounded(throwable.toString(), 1024));
		StackTraceElement[] stack = throwable.getStackTrace();
		for (int i = 0; i < Math.min(16, stack.length); i++) lines.add(bounded("at " + stack[i], 1024));
		return List.copyOf(lines);
	}

	/**
	 * Builds one flat row describing a presented early reflection; fields that come from geometry
	 * evidence are added only when that evidence exists.
	 */
	static Map<String, Object> earlyReflectionFields(
			SpraFlightRecorderEvent.EarlyReflectionPresentation early,
			String sourceRef
	) {
		Map<String, Object> row = new LinkedHashMap<>();
		EarlyReflectionEmission emission = early.emission();
		EarlyReflection path = emission.reflection();
		EarlyReflection.Evidence evidence = path.evidence();
		row.put("source_ref", sourceRef);
		row.put("group_id", early.groupId());
		row.put("route_id", emission.pathId());
		row.put("surface_id", path.surfaceId());
		row.put("reflection_position", vec(path.position()));
		row.put("receiving_suffix", emission.receiving());
		row.put("prefix_length", emission.prefixLength());
		row.put("total_length", emission.length());
		row.put("target_amplitude", emission.amplitude());
		row.put("measured_tick", path.measuredTick());
		row.put("geometry_evidence_available", evidence != null);
		// Clamped at zero, so a measurement tick later than the client tick reports an age of 0
		// rather than a negative one.
		row.put("measurement_age_ticks",
				Math.max(0L, early.clientGameTick() - path.measuredTick()));
		// This is the product of gain and dry send; for example 0.5 times 0.4 gives 0.2. It is an
		// estimate, as the next field states, not a PCM measurement.
		row.put("effective_broadband_coefficient_estimate",
				early.submittedGain() * early.submittedDry());
		row.put("coefficient_estimate_is_pcm_measurement", false);
		row.put("terminal_transfer_policy", "dry_material_path_v2");
		// Non-finite evidence values are written as null instead of NaN or infinity.
		row.put("mapped_material_amplitude", evidence != null
				&& Double.isFinite(evidence.mappedMaterial()) ? evidence.mappedMaterial() : null);
		row.put("path_loss_factor", evidence != null
				&& Double.isFinite(evidence.pathLoss()) ? evidence.pathLoss() : null);
		row.put("prefix_amplitude", emission.prefixAmplitude());
		row.put("family_level", emission.familyLevel());
		row.put("path_normalization", emission.normalization());
		row.put("desired_dry_coefficient", emission.amplitude());
		row.put("desired_short_wet_coefficient",
				TerminalReflectionLevel.shortWet(emission.amplitude()));
		row.put("submitted_dry_coefficient", early.submittedDry());
		row.put("submitted_short_wet_coefficient", early.submittedShortWet());
		row.put("native_source_distance_gain", early.submittedGain());
		row.put("monitor_mode", early.monitorMode());
		row.put("native_share_stage", "unmonitored_confirmed_transfer");
		row.put("transfer_coefficient_ceiling", 1.0);
		row.put("power_proxy_ceiling", 1.0);
		row.put("group_plan_epoch", emission.planEpoch());
		row.put("upstream_mouth", emission.receiving() ? emission.emissionId() : null);
		row.put("upstream_source_owner", emission.prefixEvidence() == null
				? null : emission.prefixEvidence().sourceGroup());
		row.put("retirement_reason", early.ownershipState().equals("withdrawing")
				? early.reason() : null);
		// Converts nanoseconds to fractional milliseconds; for example 2,500,000 ns becomes 2.5
		// ms.
		row.put("retirement_age_ms", early.retirementAgeNanos() / 1_000_000.0);
		if (evidence != null) {
			row.put("acoustic_domain", evidence.domain());
			row.put("acoustic_space", evidence.space());
			row.put("surface_normal", vec(evidence.normal()));
			row.put("source_to_bounce_length", evidence.sourceLeg());
			row.put("bounce_to_listener_length", evidence.listenerLeg());
			row.put("excess_length", evidence.excessLength());
			row.put("candidate_origin", evidence.candidateOrigin());
			// A presentation is virtual when it has paths but no support data; length semantics
			// follow the same order, with support taking precedence, then no paths, then weighted
			// paths.
			row.put("presentation_is_virtual", !evidence.paths().isEmpty() && evidence.support() == null);
			row.put("length_semantics", evidence.support() != null
					? "supported_energy_representative_path" : evidence.paths().isEmpty()
					? "single_collision_path" : "inverse_square_weighted_paths");
			if (evidence.support() != null) {
				var support = evidence.support();
				row.put("support", Map.of(
						"samples", support.samples(),
						"accepted", support.accepted(),
						"blocked", support.blocked(),
						"unknown", support.unknown(),
						"accepted_weight", support.acceptedWeight(),
						"measured_power", support.measuredPower(),
						"refined", support.refined()));
			}
			row.put("representative_path_index", evidence.paths().isEmpty()
					? null : 0);
			// Each path length is the sum of the distances between consecutive points; a path with
			// fewer than two points has length 0.
			row.put("physical_path_lengths", evidence.paths().stream()
					.map(points -> {
						double length = 0.0D;
						for (int index = 1; index < points.size(); index++) {
							length += points.get(index - 1).distanceTo(points.get(index));
						}
						return length;
					})
					.toList());
			row.put("physical_reflected_paths", evidence.paths().stream()
					.map(points -> points.stream().map(SpraFlightRecorderSession::vec).toList())
					.toList());
		}
		row.put("auxiliary_source_id", early.auxiliarySourceId());
		row.put("allocation_epoch", early.allocationEpoch());
		row.put("bundle_ready", early.bundleReady());
		row.put("ownership_state", early.ownershipState());
		row.put("native_share", early.nativeShare());
		// An auxiliary source id of 0 means there is no native source, so no gain is reported and
		// the authority is marked accordingly.
		row.put("submitted_auxiliary_source_gain",
				early.auxiliarySourceId() == 0 ? null : early.submittedGain());
		row.put("gain_authority", early.auxiliarySourceId() == 0
				? "no_native_source" : "confirmed_renderer_mirror");
		row.put("withheld_reason", early.reason());
		return row;
	}

    private void writeEvent(SpraFlightRecorderEvent event) {
        // Events stamped by another session's epoch are dropped, so a stale hook firing after a
        // new session starts cannot leak rows into this recording. Once the session is marked
        // failed, every later event is silently discarded.
        if (event.epoch() != this.epoch || this.failed) {
            return;
        }
        if (event instanceof SpraFlightRecorderEvent.AcousticEvaluation evaluation) {
            String sourceRef = this.ensureSourceDefinition(
                    evaluation.snapshot().sourceId(),
                    evaluation.snapshot().sourceGeneration(),
                    evaluation.snapshot().soundId(),
                    evaluation.snapshot().category(),
                    evaluation.snapshot().soundInstanceClass(),
                    null,
                    event.clientGameTick());
            LinkedHashMap<String, Object> row = capturedHeader(event, "acoustic_evaluation");
            row.putAll(evaluationMap(evaluation.snapshot()));
            // Static source fields live once in the source definition produced by
            // ensureSourceDefinition, and each row refers to it by source_ref instead of repeating
            // them.
            removeStaticSourceFields(row);
            row.put("source_ref", sourceRef);
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
            // Runs after the audio row is appended, so the propeller bookkeeping sees an
            // evaluation that has already been written.
            this.recordCompletedPropellerEvaluation(evaluation, sourceRef);
            // No ray row is written for an evaluation with no rays; readers must treat a missing
            // batch as an empty list.
            if (!evaluation.rays().isEmpty()) {
                LinkedHashMap<String, Object> rayRow = capturedHeader(event, "ray_evidence_batch");
                // The ray batch takes the sequence right after its evaluation and points back to
                // it through parent_sequence, so a reader can join rays to the audio row across
                // the two streams.
                rayRow.put("sequence", event.sequence() + 1L);
                rayRow.put("parent_sequence", event.sequence());
                rayRow.put("evaluation_id", evaluation.snapshot().evaluationId());
                rayRow.put("encoding", "compact_v1");
                rayRow.put("r", evaluation.rays().stream().map(SpraFlightRecorderSession::compactRay).toList());
                this.writer.append(SpraFlightRecorderWriter.Stream.RAYS, rayRow);
            }
        } else if (event instanceof SpraFlightRecorderEvent.DopplerEvaluation evaluation) {
            String sourceRef = this.ensureSourceDefinition(
                    evaluation.snapshot().sourceId(),
                    evaluation.snapshot().sourceGeneration(),
                    evaluation.snapshot().soundId(),
                    evaluation.snapshot().category(),
                    evaluation.snapshot().policyClassName(),
                    null,
                    event.clientGameTick());
            LinkedHashMap<String, Object> row = capturedHeader(event, "doppler_evaluation");
            row.putAll(dopplerEvaluationMap(evaluation.snapshot()));
            removeStaticSourceFields(row);
            row.put("source_ref", sourceRef);
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.CreatePropulsionFinalGain gain) {
            String sourceRef = this.ensureSourceDefinition(
                    gain.sourceId(),
                    gain.sourceGeneration(),
                    gain.soundId(),
                    gain.category(),
                    gain.soundInstanceClass(),
                    gain.emitterCorrelationId(),
                    event.clientGameTick());
            LinkedHashMap<String, Object> row = capturedHeader(event, "create_propulsion_final_gain");
            row.putAll(createPropulsionFinalGainMap(gain.telemetry()));
            row.put("source_ref", sourceRef);
            row.put("emitter_correlation_id", gain.emitterCorrelationId());
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.SourceLifecycle lifecycle) {
            // A lifecycle event without a sound id or instance class only gets a bare reference
            // and does not create or refresh the source definition.
            String sourceRef = sourceRef(lifecycle.sourceId(), lifecycle.sourceGeneration());
            if (lifecycle.soundId() != null || lifecycle.soundInstanceClass() != null) {
                sourceRef = this.ensureSourceDefinition(
                        lifecycle.sourceId(),
                        lifecycle.sourceGeneration(),
                        lifecycle.soundId(),
                        lifecycle.category(),
                        lifecycle.soundInstanceClass(),
                        lifecycle.sourceIdentity(),
                        event.clientGameTick());
            }
            LinkedHashMap<String, Object> row = capturedHeader(event, "source_lifecycle");
            row.put("event", lifecycle.eventKind());
            row.put("source_ref", sourceRef);
            // Generations of zero or less mean no predecessor, so the field is left out rather
            // than written.
            if (lifecycle.previousGeneration() > 0L) {
                row.put("previous_generation", lifecycle.previousGeneration());
            }
            put(row, "position", vec(lifecycle.position()));
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.MultipathLifecycle lifecycle) {
            // Multipath and presentation events know only the parent id and generation, so they
            // pass nulls and depend on a definition already made by an earlier event for that
            // source.
            String sourceRef = this.ensureSourceDefinition(
                    lifecycle.parentSourceId(),
                    lifecycle.parentGeneration(),
                    null,
                    null,
                    null,
                    null,
                    event.clientGameTick());
            LinkedHashMap<String, Object> row = capturedHeader(event, "multipath_lifecycle");
            row.put("event", lifecycle.eventKind());
            row.put("source_ref", sourceRef);
            row.put("group_id", lifecycle.groupId());
            row.put("auxiliary_source_id", lifecycle.auxiliarySourceId());
            row.put("buffer_id", lifecycle.bufferId());
            row.put("route_id", lifecycle.routeId());
            put(row, "previous_route_id", lifecycle.previousRouteId());
            row.put("renderer_ownership_kind", lifecycle.rendererOwnershipKind());
            row.put("renderer_ownership_id", lifecycle.rendererOwnershipId());
            put(row, "physical_lineage_id", lifecycle.physicalLineageId());
            row.put("assignment_type", lifecycle.assignmentType());
            row.put("allocation_epoch", lifecycle.allocationEpoch());
            row.put("parent_sample_offset", lifecycle.parentOffset());
            row.put("auxiliary_sample_offset", lifecycle.auxiliaryOffset());
            put(row, "reason", lifecycle.reason());
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.OpenAlPresentation presentation) {
            String sourceRef = this.ensureSourceDefinition(
                    presentation.parentSourceId(),
                    presentation.parentGeneration(),
                    null,
                    null,
                    null,
                    null,
                    event.clientGameTick());
            LinkedHashMap<String, Object> row = capturedHeader(event, "openal_presentation");
            row.put("presentation_kind", "multipath_auxiliary");
            row.put("source_ref", sourceRef);
            // Written as an explicit null so the column always exists even though this
            // presentation carries no evaluation.
            row.put("evaluation_id", null);
            row.put("group_id", presentation.groupId());
            row.put("route_id", presentation.routeId());
            put(row, "presentation_lineage_predecessor_route_id", presentation.lineagePredecessorRouteId());
            row.put("renderer_ownership_kind", presentation.rendererOwnershipKind());
            row.put("renderer_ownership_id", presentation.rendererOwnershipId());
            put(row, "physical_lineage_id", presentation.physicalLineageId());
            row.put("assignment_type", presentation.assignmentType());
            row.put("auxiliary_source_id", presentation.auxiliarySourceId());
            row.put("allocation_epoch", presentation.allocationEpoch());
            row.put("target_position", vec(presentation.targetPosition()));
            row.put("smoothed_position", vec(presentation.smoothedPosition()));
            row.put("submitted_openal_position", vec(presentation.submittedPosition()));
            put(row, "mouth_constraint_id", presentation.mouthConstraintId());
            put(row, "target_mouth_constraint_satisfied", presentation.targetMouthConstraintSatisfied());
            put(row, "smoothed_mouth_constraint_satisfied", presentation.smoothedMouthConstraintSatisfied());
            put(row, "submitted_mouth_constraint_satisfied", presentation.submittedMouthConstraintSatisfied());
            // These three repeat the mouth-constraint values under a second set of keys, so both
            // names hold identical data.
            put(row, "target_on_physical_mouth", presentation.targetMouthConstraintSatisfied());
            put(row, "smoothed_on_physical_mouth", presentation.smoothedMouthConstraintSatisfied());
            put(row, "submitted_on_physical_mouth", presentation.submittedMouthConstraintSatisfied());
            row.put("listener_image_mode", presentation.listenerImageMode());
            row.put("audible_image_target", vec(presentation.audibleImageTarget()));
            row.put("listener_image_constraint_available", presentation.listenerImageConstraintAvailable());
            put(row, "target_listener_image_constraint_satisfied", presentation.targetListenerImageConstraintSatisfied());
            put(row, "smoothed_listener_image_constraint_satisfied", presentation.smoothedListenerImageConstraintSatisfied());
            put(row, "submitted_listener_image_constraint_satisfied", presentation.submittedListenerImageConstraintSatisfied());
            // A confirmed position is reported only when the write was skipped as unchanged and
            // confirmed; in that case the smoothed position is what OpenAL already holds. Any
            // other action leaves it null.
            row.put("confirmed_position", presentation.positionWriteAction()
                    == SpraFlightRecorderEvent.OpenAlWriteAction.UNCHANGED_CONFIRMED
                    ? vec(presentation.smoothedPosition()) : null);
            // Readback columns are always null here; no OpenAL state is queried while recording.
            row.put("openal_position_readback", null);
            row.put("position_write_action", writeAction(presentation.positionWriteAction()));
            row.put("position_authority", positionAuthority(presentation.positionWriteAction()));
            // Listener angle uses the submitted position when there is one, otherwise the smoothed
            // one, and null when neither is available.
            row.put("listener_space", angleMap(SpraListenerFrame.angle(
                    presentation.listenerFrame(),
                    presentation.submittedPosition() != null
                            ? new Vec3(
                            presentation.submittedPosition().x(),
                            presentation.submittedPosition().y(),
                            presentation.submittedPosition().z()) : presentation.smoothedPosition() == null
                            ? null
                            : new Vec3(
                            presentation.smoothedPosition().x(),
                            presentation.smoothedPosition().y(),
                            presentation.smoothedPosition().z()))));
            row.put("parent_source_gain", presentation.parentSourceGain());
            row.put("distance_compensation", presentation.distanceCompensation());
            row.put("timing_gain", presentation.timingGain());
            row.put("desired_auxiliary_source_gain", presentation.desiredAuxiliarySourceGain());
            row.put("submitted_auxiliary_source_gain", presentation.submittedAuxiliarySourceGain());
            // Same rule as the confirmed position: the desired gain counts as confirmed only for
            // an unchanged-confirmed write.
            row.put("confirmed_auxiliary_source_gain",
                    presentation.gainWriteAction() == SpraFlightRecorderEvent.OpenAlWriteAction.UNCHANGED_CONFIRMED
                            ? presentation.desiredAuxiliarySourceGain() : null);
            row.put("openal_source_gain_readback", null);
            row.put("gain_write_action", writeAction(presentation.gainWriteAction()));
            row.put("desired_pitch", presentation.desiredPitch());
            row.put("submitted_pitch", presentation.submittedPitch());
            row.put("confirmed_pitch", presentation.pitchWriteAction()
                    == SpraFlightRecorderEvent.OpenAlWriteAction.UNCHANGED_CONFIRMED
                    ? presentation.desiredPitch() : null);
            row.put("openal_pitch_readback", null);
            row.put("pitch_write_action", writeAction(presentation.pitchWriteAction()));
            row.put("route_environment_gain", presentation.routeEnvironmentGain());
            row.put("route_cutoff", presentation.routeCutoff());
            row.put("route_air_absorption", presentation.routeAirAbsorption());
            row.put("environment_write_action", writeAction(presentation.environmentWriteAction()));
            row.put("write_succeeded", presentation.writeSucceeded());
            row.put("update_reason", presentation.updateReason());
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.EarlyReflectionPresentation early) {
            String sourceRef = this.ensureSourceDefinition(early.sourceId(), early.generation(), null, null, null, null, event.clientGameTick());
            LinkedHashMap<String, Object> row = capturedHeader(event, early.eventKind());
            row.putAll(earlyReflectionFields(early, sourceRef));
            // A tick is remembered only when the bundle is ready and both the native share and the
            // submitted gain are strictly positive. A zero or negative gain leaves the earlier
            // tick in place, so the row reports the last tick this group was audible natively.
            if (early.bundleReady() && early.nativeShare() > 0.0D && early.submittedGain() > 0.0D) {
                // Keep the map bounded by evicting the oldest group before adding a new one
                if (this.earlyLastPositiveTick.size() >= 256 && !this.earlyLastPositiveTick.containsKey(early.groupId())) {
                    // The map is a LinkedHashMap in insertion order, so the first key is the group
                    // inserted earliest. Re-putting an existing key does not move it, so a group
                    // that stays active is still evicted by age of first insertion, not by last
                    // use.
                    this.earlyLastPositiveTick.remove(this.earlyLastPositiveTick.keySet().iterator().next());
                }
                this.earlyLastPositiveTick.put(early.groupId(), early.clientGameTick());
            }
            // Null when the group has never had a positive tick or was evicted; otherwise it may
            // be older than the current event's tick.
            row.put("last_positive_group_native_tick", this.earlyLastPositiveTick.get(early.groupId()));
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.PortalSpectralPresentation portal) {
            String sourceRef = this.ensureSourceDefinition(
                    portal.sourceId(), portal.sourceGeneration(), null, null, null, null, event.clientGameTick());
            LinkedHashMap<String, Object> row = capturedHeader(event, portal.eventKind());
            PhysicalPortalSpectralTransport.Result transport = portal.transport();
            row.put("source_ref", sourceRef);
            row.put("group_id", portal.groupId());
            row.put("route_id", portal.routeId());
            row.put("auxiliary_source_id", portal.auxiliarySourceId());
            row.put("allocation_epoch", portal.allocationEpoch());
            row.put("native_controls_authoritative", transport.authoritative());
            row.put("native_controls_reason", transport.reason());
            row.put("physical_source_distance", transport.physicalDistance());
            row.put("listener_internal_length", transport.internalLength());
            row.put("listener_excess_length", transport.excessLength());
            row.put("spectral_distance", transport.spectralDistance());
            // Fields that depend on native distance control are null unless the transport result
            // is authoritative, so a non-authoritative row does not show values that never reached
            // OpenAL.
            row.put("presented_image_distance", transport.authoritative()
                    ? Double.valueOf(transport.imageDistance()) : null);
            row.put("native_reference_distance", transport.authoritative()
                    ? Double.valueOf(transport.reference()) : null);
            row.put("native_rolloff", transport.authoritative()
                    ? Double.valueOf(transport.rolloff()) : null);
            row.put("native_meters_per_unit", transport.authoritative()
                    ? Double.valueOf(transport.metersPerUnit()) : null);
            row.put("base_air", transport.baseAir());
            row.put("requested_native_air", transport.requestedNativeAir());
            row.put("submitted_native_air", transport.submittedNativeAir());
            row.put("desired_air_exponent", transport.authoritative()
                    ? Double.valueOf(transport.desiredExponent()) : null);
            row.put("native_air_exponent", transport.authoritative()
                    ? Double.valueOf(transport.nativeExponent()) : null);
            row.put("dry_residual_hf", transport.residualHf());
            row.put("intrinsic_bounded_hf", transport.intrinsicHf());
            row.put("submitted_filter_hf", transport.submittedHf());
            row.put("preserved_send_air_exponent", transport.removedSendExponent());
            row.put("derived_effective_hf_model", transport.authoritative()
                    ? Double.valueOf(transport.effectiveHfModel()) : null);
            // Always false: the spectral figures in this row are computed values, never measured
            // ones.
            row.put("spectral_model_is_measurement", false);
            row.put("environment_write_action", writeAction(portal.action()));
            row.put("write_succeeded", portal.action().succeeded());
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.DirectPresentation direct) {
            String sourceRef = this.ensureSourceDefinition(
                    direct.sourceId(), direct.sourceGeneration(), null, null, null, null, event.clientGameTick());
            LinkedHashMap<String, Object> row = capturedHeader(event, direct.eventKind());
            row.put("source_ref", sourceRef);
            row.put("group_id", direct.groupId());
            row.put("presentation_epoch", direct.presentationEpoch());
            // A direct event that carries group power is written in the power-transfer layout and
            // returns early, so none of the envelope fields below appear in that row.
            if (direct.groupPower() != null) {
                var power = direct.groupPower();
                row.put("control_group_id", power.controlGroupId());
                row.put("presentation_mode", "zero_recovery_physical_transfer");
                row.put("nominal_body_power", power.nominalBodyPower());
                row.put("nominal_portal_power", power.nominalPortalPower());
                row.put("current_total_power_cap", power.totalCap());
                row.put("sampled_body_power", power.presentedBodyPower());
                row.put("sampled_portal_power", power.presentedPortalPower());
                row.put("combined_write_confirmed", power.combinedConfirmed());
                // The combined power is the sum of the sampled body and portal power, for example
                // 0.25 + 0.5 = 0.75, and it is recorded only once the combined write is confirmed.
                row.put("confirmed_combined_power", power.combinedConfirmed()
                        ? Double.valueOf(power.presentedBodyPower() + power.presentedPortalPower()) : null);
                row.put("body_hf", direct.presented().cutoff());
                row.put("directional_route_count", power.currentRouteCount());
                row.put("monitor_direct_scalar", direct.monitorScalar());
                this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
                return;
            }
            PropellerDirectClearingResponse.Envelope environment = direct.envelope();
            row.put("control_group_id", environment.ownerGroupId());
            var handoff = environment.handoff();
            if (handoff != null) {
                row.put("handoff_seed_accepted", handoff.accepted());
                row.put("handoff_seed_reason", handoff.reason());
                row.put("handoff_seed_hf_reason", handoff.hfReason());
                row.put("handoff_seed_original_nanos", handoff.originalPresentedNanos());
                // Nanoseconds are divided by 1e6 to give milliseconds, for example 2,500,000 ns
                // becomes 2.5 ms.
                row.put("handoff_seed_age_ms", handoff.ageNanos() / 1.0e6);
                row.put("handoff_seed_domain", handoff.acousticDomain());
                row.put("handoff_previous_confirmed_power", handoff.previousPower());
            }
            var exposure = environment.exposure();
            row.put("exposure_raw", exposure.raw());
            row.put("exposure_smoothed", exposure.smoothed());
            row.put("tonal_exposure", exposure.selected());
            row.put("tonal_exposure_reason", exposure.reason());
            row.put("exposure_measured_tick", exposure.measuredTick());
            row.put("exposure_age_at_acceptance_ticks", exposure.ageTicks());
            row.put("direct_target_gain", environment.target().gain());
            row.put("direct_target_hf", environment.target().cutoff());
            // The power cap is the square of the target gain, for example a gain of 0.5 gives a
            // cap of 0.25. The float is widened first so the product is taken in double precision.
            row.put("direct_target_power_cap",
                    (double) environment.target().gain() * environment.target().gain());
            // With no write action, the presented gain and cutoff are null, since nothing was
            // sent. Otherwise the gain is scaled by the monitor scalar.
            row.put("presented_environment_gain", direct.action() == null ? null
                    : Float.valueOf(direct.presented().gain() * direct.monitorScalar()));
            row.put("presented_environment_hf", direct.action() == null ? null
                    : Float.valueOf(direct.presented().cutoff()));
            row.put("monitor_scalar", direct.monitorScalar());
            // The age is clamped at zero so that an evaluation time earlier than the envelope
            // start cannot produce a negative age.
            row.put("envelope_age_ms",
                    java.lang.Math.max(0L, direct.evaluatedNanos() - environment.startedNanos()) / 1.0e6);
            row.put("time_constant_ms", 150.0D);
            row.put("environment_write_action", direct.action() == null
                    ? "not_attempted" : writeAction(direct.action()));
            row.put("write_succeeded", direct.action() != null && direct.action().succeeded());
            row.put("update_reason", direct.reason());
            // The envelope layout has no directional routes, so the count is fixed at zero to keep
            // the column the same as in the power layout.
            row.put("directional_route_count", 0);
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.BodyAllocation allocation) {
            LinkedHashMap<String, Object> row = capturedHeader(event, "long_range_body_allocation");
            row.put("train_id", allocation.trainId());
            row.put("dimension", allocation.dimension());
            row.put("desired_power", allocation.desiredPower());
            row.put("native_credited_power", allocation.nativeCreditedPower());
            row.put("virtual_power", allocation.virtualPower());
            row.put("segment_count", allocation.segmentCount());
            row.put("detail", allocation.detail());
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.StopReconciliation reconciliation) {
            LinkedHashMap<String, Object> row = capturedHeader(event, "long_range_stop_reconciliation");
            row.put("train_id", reconciliation.trainId());
            row.put("dimension", reconciliation.dimension());
            row.put("transition_id", reconciliation.transitionId());
            row.put("outcome", reconciliation.outcome());
            row.put("native_tick", reconciliation.nativeTick());
            row.put("server_tick", reconciliation.serverTick());
            row.put("distance", reconciliation.distance());
            row.put("supplemental_weight", reconciliation.supplementalWeight());
            row.put("detail", reconciliation.detail());
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.StationaryWhistleState whistle) {
            LinkedHashMap<String, Object> row = capturedHeader(event, "long_range_stationary_whistle");
            row.put("emitter_key", whistle.emitterKey());
            row.put("dimension", whistle.dimension());
            row.put("revision", whistle.revision());
            row.put("activation_epoch", whistle.activationEpoch());
            row.put("active", whistle.active());
            row.put("detail", whistle.detail());
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.Critical critical) {
            LinkedHashMap<String, Object> row = capturedHeader(event, "critical");
            row.put("event", critical.eventKind());
            put(row, "reason", critical.reason());
            put(row, "detail", critical.detail());
            row.put("count", critical.count());
            // Critical events go to the timeline stream, not the audio stream.
            this.writer.append(SpraFlightRecorderWriter.Stream.TIMELINE, row);
        }
    }

    record CompletedEvaluationRef(long evaluationId, String sourceRef, String groupId, long monotonicMillis,
                                  long gameTick, SpraFlightRecorderMode mode, @Nullable String routeOutcome,
                                  @Nullable String selectionReason, List<String> selectedRouteIds) {
        /**
         * A null route list becomes an empty one. List.copyOf also makes the stored list immutable
         * and rejects null elements.
         */
        CompletedEvaluationRef {
            selectedRouteIds = List.copyOf(selectedRouteIds == null ? List.of() : selectedRouteIds);
        }
    }

    record PendingMarkerCorrelation(int markerNumber, long markerSequence, String reason, long createdMonotonicMillis,
                                    long deadlineMonotonicMillis, LinkedHashMap<String, CompletedEvaluationRef> preByGroup,
                                    LinkedHashMap<String, CompletedEvaluationRef> postByGroup) {
    }

    /**
     * Writes a full source_definition the first time a source_ref is seen, and a source_delta only
     * when the dictionary reports changed fields. Returns the ref that later rows use in place of
     * the static fields.
     */
    private String ensureSourceDefinition(int sourceId, long sourceGeneration, @Nullable String soundId,
                                           @Nullable String category, @Nullable String sourceClass,
                                           @Nullable String sourceIdentity, long gameTick) {
        PropellerLoopIdentity.Snapshot propellerIdentity = PropellerLoopIdentity.snapshotFor(sourceId);
        LinkedHashMap<String, Object> definition = new LinkedHashMap<>();
        String sourceRef = SpraFlightRecorderSession.sourceRef(sourceId, sourceGeneration);
        definition.put("source_ref", sourceRef);
        definition.put("source_id", sourceId);
        definition.put("source_generation", sourceGeneration);
        put(definition, "sound_id", soundId);
        put(definition, "category", category);
        put(definition, "sound_instance_class", sourceClass);
        // A stale generation could otherwise attach the group of whichever source now owns this
        // id.
        put(definition, "source_identity", sourceIdentity);
        // Propeller group identity is only emitted for the source's current generation.
        if (propellerIdentity.groupable()
                && AudioSourceLifecycle.generationFor(sourceId) == sourceGeneration) {
            definition.put("group_id", propellerIdentity.groupIdText());
            definition.put("group_member_count", propellerIdentity.memberCount());
            definition.put("loop_kind", propellerIdentity.loopKind().name().toLowerCase(Locale.ROOT));
            definition.put("acoustic_space_id", propellerIdentity.acousticSpaceId());
        }
        // The dictionary decides between a full definition, a delta or nothing. An unchanged
        // source writes no row.
        SpraSourceDictionary.Reference reference = sourceDictionary.update(sourceId, sourceGeneration, definition);
        if (reference.definitionRequired()) {
            append(SpraFlightRecorderWriter.Stream.AUDIO, "source_definition",
                    "source_definition", gameTick, definition);
        } else if (!reference.changed().isEmpty()) {
            append(SpraFlightRecorderWriter.Stream.AUDIO, "source_delta",
                    "source_delta", gameTick, map(
                            "source_ref", sourceRef,
                            "changed", reference.changed()));
        }
        return sourceRef;
    }

    /**
     * For example, source 12 in generation 3 gives "12@3". Ids are reused, so the generation keeps
     * refs unique.
     */
    private static String sourceRef(int sourceId, long sourceGeneration) {
        return sourceId + "@" + sourceGeneration;
    }

    /**
     * These fields are already carried by the source_definition row, so each sample keeps only the
     * source_ref.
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
     * Positional and compact to keep ray rows small, so the element order is part of the format.
     * Absent values become "" or an empty list because List.of rejects null.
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
     * Only the growth since the last report is written. Math.max keeps the delta at zero if the
     * total ever reads lower than before.
     */
    private void reportQueueDrops(long gameTick) {
        long total = eventBuffer.health().dropped();
        long delta = Math.max(0L, total - lastReportedQueueDrops);
        if (delta == 0L) return;
        // The total is saved only once there is a delta to report.
        lastReportedQueueDrops = total;
        LinkedHashMap<String, Object> loss = new LinkedHashMap<>();
        loss.put("dropped_delta", delta);
        loss.put("dropped_total", total);
        loss.put("by_event_kind", eventBuffer.health().dropsByKind());
        loss.put("by_capture_mode", enumKeyMap(eventBuffer.health().dropsByMode()));
        append(SpraFlightRecorderWriter.Stream.TIMELINE, "dropped_events", "event_queue_drop", gameTick, loss);
    }

    /**
     * Returns the sequence given to the row, or -1 once the session has failed.
     */
    private long append(SpraFlightRecorderWriter.Stream stream, String type, String event, long gameTick,
                        Map<String, ?> fields) {
        // Once the session has failed, no header is built and no sequence is used.
        if (failed) return -1L;
        LinkedHashMap<String, Object> row = generatedHeader(type, gameTick);
        row.put("event", event);
        // Fields are added after the header and can overwrite header keys of the same name.
        row.putAll(fields);
        writer.append(stream, row);
        return (Long) row.get("sequence");
    }

    /**
     * Header for rows made by the session itself. The sequence is reserved now, at write time.
     */
    private LinkedHashMap<String, Object> generatedHeader(String type, long gameTick) {
        // Both clocks are clamped to the last value written. If the wall clock steps back, rows
        // repeat the previous time rather than go backwards.
        long wall = Math.max(lastWallMillis, System.currentTimeMillis());
        long monotonic = Math.max(lastMonoMillis, (System.nanoTime() - startedNanos) / 1_000_000L);
        lastWallMillis = wall;
        lastMonoMillis = monotonic;
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        row.put("schema_version", 3);
        row.put("type", type);
        row.put("session_id", sessionId);
        row.put("sequence", reserveSequences(1));
        row.put("captured_wall_time_ms", wall);
        row.put("session_monotonic_ms", monotonic);
        row.put("game_tick", gameTick);
        row.put("capture_mode", mode.name().toLowerCase(Locale.ROOT));
        row.put("origin_thread", bounded(Thread.currentThread().getName(), 128));
        return row;
    }

    /**
     * Header for rows captured by the hooks. The sequence reserved at capture is kept, so it
     * reflects capture order, not write order.
     */
    private LinkedHashMap<String, Object> capturedHeader(SpraFlightRecorderEvent event, String type) {
        // Wall time is clamped to no earlier than session start or the previous row. Monotonic
        // time is clamped to no less than zero or the previous row.
        long wall = Math.max(lastWallMillis, Math.max(startedWallMillis, event.wallTimeMillis()));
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
     * A count of zero or less still reserves one number. Returns the first number of the reserved
     * block.
     */
    private long reserveSequences(int count) {
        return nextSequence.getAndAdd(Math.max(1, count));
    }

    /**
     * CREATE_NEW makes this fail if session.json already exists, so a directory is never reused
     * for a second session.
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
        metadata.put("config_path", "config/sound_physics_aeronautics/soundphysics.properties");
        metadata.put("relevant_mods", relevantMods());
        metadata.put("critical_config", criticalConfig(config));
        metadata.put("build_provenance", buildProvenance.map());
        // This is null when the worktree evidence copy succeeded.
        metadata.put("worktree_evidence_copy_error", worktreeEvidenceCopyError);
        metadata.put("runtime_artifact", runtimeArtifact.map());
        metadata.put("active_config", activeConfigMap());
        metadata.put("tuning_snapshot", tuningMap(sessionTuning));
        Files.writeString(directory.resolve("session.json"), SpraJson.encode(metadata)
                        + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
    }

    /**
     * The game tick is -1 when no level is loaded. Any failure reading the listener publishes an
     * "unavailable" frame instead, so consumers still get one frame each call.
     */
    private void publishListenerFrame(Minecraft minecraft) {
        long tick = minecraft.level == null ? -1L : minecraft.level.getGameTime();
        // Throwable is caught so a failing audio backend cannot break the caller.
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
        // Any one of these marks the evaluation as a propeller evaluation: the eligible flag, a
        // multipath group id, or a sound id containing "propeller".
        boolean propeller = Boolean.TRUE.equals(snapshot.propellerEligible())
                || snapshot.multipathGroupId() != null
                || snapshot.soundId() != null && snapshot.soundId().contains("propeller");
        if (!propeller) return;
        // The group id falls back in order: multipath group, then the control epoch's group, then
        // a per-source key. Ungrouped sources still correlate on their own.
        String groupId = snapshot.multipathGroupId();
        if (groupId == null && snapshot.propellerGroupControlEpoch() != null) {
            groupId = snapshot.propellerGroupControlEpoch().groupId();
        }
        if (groupId == null || groupId.isBlank()) {
            groupId = "source:" + sourceRef;
        }
        // Measured from the event's capture time, not from now, so pre and post windows reflect
        // when the evaluation happened.
        long monotonic = Math.max(0L, (event.nanoTime() - startedNanos) / 1_000_000L);
        CompletedEvaluationRef reference = new CompletedEvaluationRef(
                snapshot.evaluationId(), sourceRef, groupId, monotonic, event.clientGameTick(),
                event.mode(), snapshot.multipathSearchOutcome(), snapshot.multipathSelectionReason(),
                snapshot.multipathRoutes().stream().map(route -> route.routeId()).toList());
        markerCorrelations.record(reference, event.clientGameTick());
    }

    private void registerMarkerCorrelation(int markerNumber, long markerSequence, String reason,
                                           long gameTick, long monotonicMillis) {
        markerCorrelations.register(markerNumber, markerSequence, reason, gameTick, monotonicMillis);
    }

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
     * Post is satisfied when every group seen before the marker was also seen after it. For
     * example, pre {A,B} and post {A,C} fails, while pre {A} and post {A,B} passes.
     * Detail-transition markers have no pre detail, so any post evaluation satisfies them. An
     * empty pre window overrides the completion reason unless it is a transition.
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
     * delta_millis is negative for evaluations before the marker. For example, an evaluation at
     * 4200 ms with a marker at 5000 ms gives -800.
     */
    static List<Map<String, Object>> correlationReferences(
            Map<String, CompletedEvaluationRef> refs, long markerMonotonicMillis) {
        return refs.values().stream().<Map<String, Object>>map(reference -> map(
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
        // After normalize, a name containing a separator or ".." has a different parent and is
        // rejected. The file must sit directly in the session directory.
        Path output = directory.resolve(file).normalize();
        if (!output.getParent().equals(directory)) throw new IOException("Invalid active config snapshot filename");
        // CREATE_NEW refuses to overwrite. The recorded file name changes only after a successful
        // write.
        Files.write(output, snapshot.bytes(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        activeConfigSnapshotFile = file;
    }

    private String activeConfigSnapshotFile() {
        return activeConfigSnapshotFile;
    }

    private Map<String, Object> activeConfigMap() {
        return map("availability", "available",
                "canonicalization", "sorted_key_value_utf8_lf_v1",
                "entry_count", activeConfig.entryCount(),
                "sha256", activeConfig.sha256(),
                "hash_algorithm", "SHA-256",
                "snapshot_file", activeConfigSnapshotFile);
    }

    /**
     * Failures are returned as a failed correlation so that session start continues without a
     * tuning snapshot.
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
     * Copies the tuning bytes into the session directory. Inputs that are not successful or lack
     * bytes or an id are passed through unchanged. Write errors become a failed correlation rather
     * than an exception.
     */
    private MarkerCorrelation bundleTuning(MarkerCorrelation correlation, String kind, int marker) {
        if (!correlation.succeeded() || correlation.bytes() == null || correlation.id() == null) return correlation;
        // Every character outside letters, digits, '.', '_' and '-' becomes '_', so the id is
        // usable in a file name.
        String entryId = correlation.id().replaceAll("[^A-Za-z0-9._-]", "_");
        // Marker numbers are zero-padded to three digits. For example, marker 7 with id "a b"
        // gives "tuning-marker-007-a_b.log".
        String file = "session".equals(kind)
                ? "tuning-session-" + entryId + ".log"
                : "tuning-marker-" + String.format(Locale.ROOT, "%03d", marker) + "-" + entryId + ".log";
        try {
            Path output = directory.resolve(file).normalize();
            if (!output.getParent().equals(directory)) {
                return MarkerCorrelation.failed("tuning_bundle_invalid_name");
            }
            Files.write(output, correlation.bytes(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            return correlation.withBundle(file,
                    SpraEffectiveConfigSnapshot.sha256(correlation.bytes()),
                    kind);
        } catch (IOException exception) {
            return MarkerCorrelation.failed("tuning_bundle_write_failed");
        }
    }

    private static Map<String, Object> tuningMap(MarkerCorrelation correlation) {
        // A success that was never bundled is also reported as unavailable. A null correlation
        // gives a null capture_kind and a generic reason.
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
     * Metadata rows go straight to the writer without a generated header, so they use no sequence
     * numbers. They are flushed immediately so each stream starts with its metadata.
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

    private Map<String, ?> writerDropNotice(long delta, long total,
                                            Map<String, Long> perStreamTotal, String reason) {
        // The game tick is read from the level held by this session.
        LinkedHashMap<String, Object> row = generatedHeader("dropped_lines", level.getGameTime());
        row.put("event", "writer_drop");
        row.put("dropped_delta", delta);
        row.put("dropped_total", total);
        row.put("per_stream_total", perStreamTotal);
        row.put("reason", reason);
        return row;
    }

    /**
     * Runs only once. The session detaches from the hooks and closes the buffer to new offers
     * before notifying the handler, so no further events arrive while the handler runs.
     */
    private void fail(Throwable throwable) {
        if (failed) return;
        failed = true;
        SpraFlightRecorderHooks.detach(epoch);
        eventBuffer.closeForOffers();
        failureHandler.accept(throwable);
    }

  // Turns one acoustic evaluation snapshot into a flat diagnostic row.
  private static LinkedHashMap<String, Object> evaluationMap(SpraAcousticEvaluationCapture.Snapshot value) {
    LinkedHashMap<String, Object> row = new LinkedHashMap<>();
    row.put("evaluation_id", value.evaluationId());
    row.put("source_id", value.sourceId());
    row.put("source_generation", value.sourceGeneration());
    put(row, "sound_id", value.soundId());
    put(row, "category", value.category());
    put(row, "sound_instance_class", value.soundInstanceClass());
    row.put("relative", value.relative());
    row.put("no_attenuation", value.noAttenuation());
    row.put("streaming", value.streaming());
    row.put("start_event", value.startEvent());
    row.put("tickable", value.tickable());
    put(row, "wrapper_sound_instance_class", value.wrapperSoundInstanceClass());
    put(row, "effective_sound_instance_class", value.effectiveSoundInstanceClass());
    row.put("positional_tickable", value.positionalTickable());
    row.put("underlying_tickable", value.underlyingTickable());
    row.put("underlying_looping", value.underlyingLooping());
    row.put("semantic_resolution", value.semanticResolution());
    row.put("continuity_reason", value.continuityReason());
    row.put("aux_only", value.auxOnly());
    row.put("original_source_position", vec(value.originalSourcePosition()));
    put(row, "final_source_position", vec(value.finalSourcePosition()));
    put(row, "listener_position", vec(value.listenerPosition()));
    // The evaluation id goes to the listener-frame helper along with the frame itself.
    row.put("listener_frame", listenerFrameMap(value.listenerFrame(), value.evaluationId()));
    row.put("source_positions", sourcePositionsMap(value));
    row.put("primary_openal_presentation", primaryOpenAlPresentationMap(value));
    put(row, "distance_blocks", value.distanceBlocks());
    row.put("outcome", value.outcome());
    put(row, "decision_reason", value.decisionReason());
    put(row, "trace_reason", value.traceReason());
    row.put("last_completed_stage", value.lastCompletedStage());
    put(row, "scene_type", value.sceneType());
    row.put("scene_sublevel_aware", value.sceneSublevelAware());
    row.put("scene_provider_fallback", value.sceneProviderFallback());
    put(row, "scene_fallback_reason", value.sceneFallbackReason());
    put(row, "source_underwater", value.sourceUnderwater());
    put(row, "listener_underwater", value.listenerUnderwater());
    put(row, "raw_direct_occlusion", value.rawDirectOcclusion());
    put(row, "effective_direct_occlusion", value.effectiveDirectOcclusion());
    put(row, "absorption_coefficient", value.absorptionCoefficient());
    put(row, "direct_gain", value.directGain());
    put(row, "direct_cutoff", value.directCutoff());
    put(row, "send_gains", value.sendGains());
    put(row, "send_cutoffs", value.sendCutoffs());
    put(row, "air_absorption", value.airAbsorption());
    put(row, "reflection_budget_reason", value.reflectionBudgetReason());
    put(row, "configured_rays", value.configuredRays());
    put(row, "effective_rays", value.effectiveRays());
    put(row, "configured_bounces", value.configuredBounces());
    put(row, "effective_bounces", value.effectiveBounces());
    put(row, "reverb_skipped", value.reverbSkipped());
    // The reflection summary and its computation are read without a null check, so a snapshot must
    // always carry them. A null here throws before any later column is written.
    SpraAcousticEvaluationCapture.ReflectionPathSummary reflectionPaths = value.reflectionPaths();
    row.put("reflection_path_count", reflectionPaths.pathCount());
    SpraAcousticEvaluationCapture.ReflectionComputation reflectionWork = reflectionPaths.computation();
    row.put("reflection_physical_primary_casts", reflectionWork.physicalPrimaryCasts());
    row.put("reflection_physical_bounce_casts", reflectionWork.physicalBounceCasts());
    row.put("reflection_physical_connection_casts", reflectionWork.physicalConnectionCasts());
    row.put("reflection_successful_shared_airspaces", reflectionWork.successfulSharedAirspaces());
    row.put("reflection_field_decision", reflectionWork.fieldDecision());
    row.put("reflection_diagnostics", reflectionWork.diagnostics());
    row.put("reflection_indirect_presentation_position", vec(reflectionWork.indirectPresentationPosition()));
    row.put("reflection_field_measured_tick", reflectionWork.measuredTick());
    row.put("reflection_escape_path_count", reflectionPaths.escapedPathCount());
    row.put("reflection_contained_path_count", reflectionPaths.containedPathCount());
    row.put("reflection_raw_normalized_energy", reflectionPaths.rawNormalizedEnergy());
    row.put("reflection_weighted_normalized_energy", reflectionPaths.weightedNormalizedEnergy());
    row.put("reflection_root_weighted_energy", reflectionPaths.rootWeightedEnergy());
    row.put("reflection_sable_weighted_energy", reflectionPaths.sableWeightedEnergy());
    row.put("reflection_other_weighted_energy", reflectionPaths.otherWeightedEnergy());
    row.put("reflection_escape_weighted_energy", reflectionPaths.escapedWeightedEnergy());
    row.put("reflection_contained_weighted_energy", reflectionPaths.containedWeightedEnergy());
    row.put("reflection_lane_energy", reflectionPaths.laneEnergy());
    row.put("reflection_root_lane_energy", reflectionPaths.rootLaneEnergy());
    row.put("reflection_sable_lane_energy", reflectionPaths.sableLaneEnergy());
    row.put("reflection_other_lane_energy", reflectionPaths.otherLaneEnergy());
    row.put("reflection_escape_lane_energy", reflectionPaths.escapedLaneEnergy());
    row.put("reflection_contained_lane_energy", reflectionPaths.containedLaneEnergy());
    // Each path statistic expands into a group of columns sharing the given prefix. The helper
    // decides the suffixes.
    putPathStatistics(row, "reflection_direct_distance", reflectionPaths.directDistance());
    putPathStatistics(row, "reflection_initial_hit_distance", reflectionPaths.initialHitDistance());
    putPathStatistics(row, "reflection_total_path_distance", reflectionPaths.totalPathDistance());
    putPathStatistics(row, "reflection_excess_path_distance", reflectionPaths.excessPathDistance());
    putPathStatistics(row, "reflection_path_weight", reflectionPaths.pathWeight());
    // The histograms are passed through stringKeyMap before they are stored.
    row.put("reflection_bounce_count_histogram", stringKeyMap(reflectionPaths.bounceCountHistogram()));
    row.put("reflection_bounce_weighted_energy_histogram", stringKeyMap(reflectionPaths.bounceWeightedEnergyHistogram()));
    row.put("reflection_suppression_reason_counts", reflectionPaths.suppressionReasonCounts());
    row.put("reflection_path_samples", reflectionPathSamples(reflectionPaths.samples()));
    put(row, "propeller_eligible", value.propellerEligible());
    put(row, "propeller_radius", value.propellerRadius());
    put(row, "propeller_large_emitter", value.propellerLargeEmitter());
    put(row, "propeller_samples", value.propellerSamples());
    put(row, "propeller_open_samples", value.propellerOpenSamples());
    put(row, "propeller_solid_samples", value.propellerSolidSamples());
    put(row, "propeller_effective_occlusion", value.propellerEffectiveOcclusion());
    put(row, "propeller_near_field_applied", value.propellerNearFieldApplied());
    // The group-control epoch is read twice, once for the nested map and once for its sampled
    // transfer. Both reads guard against null, so a snapshot without an epoch writes no group
    // columns.
    put(row, "propeller_group_control_epoch", value.propellerGroupControlEpoch() == null ? null : propellerGroupControlEpochMap(value.propellerGroupControlEpoch()));
    SpraFlightRecorderEvent.GroupPower transfer = value.propellerGroupControlEpoch() == null ? null : value.propellerGroupControlEpoch().sampledTransfer();
    // These five columns are written only when a sampled transfer exists. The two mode columns are
    // fixed labels, not values taken from the snapshot. group_sample_is_native_confirmation is
    // always false, so consumers must not treat the sampled body and portal powers as native
    // confirmation.
    if (transfer != null) {
      row.put("recovery_power_representation", "nominal_funding_targets");
      row.put("group_presentation_mode", "zero_recovery_physical_transfer");
      row.put("group_sampled_body_power", transfer.presentedBodyPower());
      row.put("group_sampled_portal_power", transfer.presentedPortalPower());
      row.put("group_sample_is_native_confirmation", false);
    }
    // An empty large-emitter propagation value is passed on as null rather than as the empty
    // value.
    put(row, "large_emitter_propagation", value.largeEmitterPropagation().isEmpty() ? null : value.largeEmitterPropagation());
    put(row, "outside_exposure", value.outsideExposure());
    put(row, "effective_shelter", value.effectiveShelter());
    put(row, "listener_enclosure_authoritative", value.listenerEnclosureAuthoritative());
    put(row, "listener_enclosure_reason", value.listenerEnclosureReason());
    put(row, "listener_enclosure_overhead_rays", value.listenerEnclosureOverheadRays());
    put(row, "listener_enclosure_authoritative_overhead_rays", value.listenerEnclosureAuthoritativeOverheadRays());
    put(row, "listener_enclosure_near_overhead_hits", value.listenerEnclosureNearOverheadHits());
    put(row, "listener_enclosure_overhead_coverage", value.listenerEnclosureOverheadCoverage());
    put(row, "listener_enclosure_horizontal_rays", value.listenerEnclosureHorizontalRays());
    put(row, "listener_enclosure_authoritative_horizontal_rays", value.listenerEnclosureAuthoritativeHorizontalRays());
    put(row, "listener_enclosure_near_horizontal_hits", value.listenerEnclosureNearHorizontalHits());
    put(row, "listener_enclosure_horizontal_coverage", value.listenerEnclosureHorizontalCoverage());
    put(row, "listener_enclosure_opposed_pairs", value.listenerEnclosureOpposedPairs());
    put(row, "listener_enclosure_authoritative_opposed_pairs", value.listenerEnclosureAuthoritativeOpposedPairs());
    put(row, "listener_enclosure_blocked_opposed_pairs", value.listenerEnclosureBlockedOpposedPairs());
    put(row, "listener_enclosure_opposed_coverage", value.listenerEnclosureOpposedCoverage());
    put(row, "listener_enclosure_radius", value.listenerEnclosureRadius());
    put(row, "listener_enclosure_raw_confidence", value.listenerEnclosureRawConfidence());
    put(row, "listener_enclosure_smoothed_confidence", value.listenerEnclosureSmoothedConfidence());
    put(row, "listener_enclosure_authorized", value.listenerEnclosureAuthorized());
    put(row, "listener_enclosure_enter_confirmations", value.listenerEnclosureEnterConfirmations());
    put(row, "listener_enclosure_exit_confirmations", value.listenerEnclosureExitConfirmations());
    row.put("enclosure_continuity_diagnostics", enclosureContinuityMap(value.enclosureContinuityDiagnostics()));
    put(row, "listener_exposure_direct_successes", value.listenerExposureDirectSuccesses());
    put(row, "listener_exposure_one_reflection_successes", value.listenerExposureOneReflectionSuccesses());
    put(row, "listener_exposure_two_reflection_successes", value.listenerExposureTwoReflectionSuccesses());
    put(row, "listener_exposure_authority_failures", value.listenerExposureAuthorityFailures());
    put(row, "listener_exposure_legs_cast", value.listenerExposureLegsCast());
    put(row, "listener_exposure_raw", value.listenerExposureRaw());
    put(row, "listener_exposure_required_clear_distance", value.listenerExposureRequiredClearDistance());
    put(row, "listener_exposure_maximum_leg_distance", value.listenerExposureMaximumLegDistance());
    put(row, "listener_exposure_cache_hit", value.listenerExposureCacheHit());
    put(row, "listener_exposure_domain", value.listenerExposureDomain());
    put(row, "listener_exposure_reason", value.listenerExposureReason());
    put(row, "listener_exposure_elapsed_nanos", value.listenerExposureElapsedNanos());
    put(row, "source_authorization_group_id", value.sourceAuthorizationGroupId());
    put(row, "source_authorization_origins_available", value.sourceAuthorizationOriginsAvailable());
    put(row, "source_authorization_origins_selected", value.sourceAuthorizationOriginsSelected());
    put(row, "source_authorization_logical_rays", value.sourceAuthorizationLogicalRays());
    put(row, "source_authorization_legs_cast", value.sourceAuthorizationLegsCast());
    put(row, "source_authorization_successful_depth", value.sourceAuthorizationSuccessfulDepth());
    put(row, "source_authorization_clear_distance", value.sourceAuthorizationClearDistance());
    put(row, "source_authorization_authority_failures", value.sourceAuthorizationAuthorityFailures());
    put(row, "source_authorization_domain", value.sourceAuthorizationDomain());
    put(row, "source_authorization_cache_hit", value.sourceAuthorizationCacheHit());
    put(row, "source_authorization_debounce_failures", value.sourceAuthorizationDebounceFailures());
    put(row, "source_authorization_reason", value.sourceAuthorizationReason());
    // The source_publication object appears only when a source observation exists. It has no
    // placeholder when the observation is absent.
    if (value.sourceObservation() != null) {
      PropellerPortalSourceObservation.DiagnosticSnapshot observation = value.sourceObservation();
      row.put("source_publication", map(
              "requested_tick", observation.requestedTick(),
              "produced_tick", observation.producedTick(),
              "age_ticks", observation.ageTicks(),
              "first_mismatch", observation.firstMismatch(),
              "captured_nanos", observation.capturedNanos(),
              "accepted_epoch", observation.acceptedEpoch(),
              "refresh_pending", observation.refreshPending(),
              "maximum_age_ticks", 2,
              "owner_scene", observation.ownerScene(),
              "owner_reason", observation.ownerReason(),
              "requested", sourceAuthority(observation.requested()),
              "produced", sourceAuthority(observation.produced())));
    }
    // source_observation_state is derived only when a successful depth is present. Any depth of 0
    // or more means authorized_exterior. For a negative depth, && binds tighter than ||, so the
    // state is incomplete_unavailable when there is at least one authority failure, or when the
    // reason contains "unavailable" or "pending". Otherwise the state is authoritative_negative. A
    // null reason becomes the text "unavailable", so a negative depth with no reason is always
    // reported as incomplete. Example: depth -1, failures 0 and reason "refresh_pending" gives
    // incomplete_unavailable. Depth -1, failures 0 and reason "blocked" gives
    // authoritative_negative.
    if (value.sourceAuthorizationSuccessfulDepth() != null) {
      // The default string feeds the contains checks below. It is what turns a missing reason into
      // the incomplete state.
      String sourceReason = Objects.toString(value.sourceAuthorizationReason(), "unavailable");
      put(row, "source_observation_state", value.sourceAuthorizationSuccessfulDepth() >= 0
              ? "authorized_exterior"
              : value.sourceAuthorizationAuthorityFailures() != null
                      && value.sourceAuthorizationAuthorityFailures() > 0
                      || sourceReason.contains("unavailable")
                      || sourceReason.contains("pending") ? "incomplete_unavailable" : "authoritative_negative");
    }
    put(row, "source_authorization_elapsed_nanos", value.sourceAuthorizationElapsedNanos());
    put(row, "thin_shell_sampled_rays", value.thinShellSampledRays());
    put(row, "thin_shell_block_voxels_crossed", value.thinShellBlockVoxelsCrossed());
    put(row, "thin_shell_material_regions_crossed", value.thinShellMaterialRegionsCrossed());
    put(row, "thin_shell_boundary_entries", value.thinShellBoundaryEntries());
    put(row, "thin_shell_boundary_exits", value.thinShellBoundaryExits());
    put(row, "thin_shell_effective_thickness", value.thinShellEffectiveThickness());
    put(row, "thin_shell_attenuation_before_correction", value.thinShellAttenuationBeforeCorrection());
    put(row, "thin_shell_attenuation_after_correction", value.thinShellAttenuationAfterCorrection());
    row.put("thin_shell_materials", value.thinShellMaterials());
    put(row, "propeller_route_class", value.propellerRouteClass());
    put(row, "propeller_best_route_transmission", value.propellerBestRouteTransmission());
    put(row, "propeller_selected_percentile_transmission", value.propellerSelectedRouteTransmission());
    put(row, "propeller_aperture_probe_count", value.propellerApertureProbeCount());
    put(row, "propeller_reachable_aperture_count", value.propellerReachableApertureCount());
    put(row, "propeller_evaluated_route_count", value.propellerEvaluatedRouteCount());
    put(row, "propeller_selected_aperture", vec(value.propellerSelectedAperture()));
    row.put("propeller_selected_obstruction_blocks", value.propellerObstructionBlocks());
    put(row, "propeller_source_outside", value.propellerSourceOutside());
    put(row, "propeller_listener_outside", value.propellerListenerOutside());
    put(row, "propeller_source_open_sky", value.propellerSourceOpenSky());
    put(row, "propeller_listener_open_sky", value.propellerListenerOpenSky());
    put(row, "propeller_source_horizontal_reach_probes", value.propellerSourceHorizontalReach());
    put(row, "propeller_listener_horizontal_reach_probes", value.propellerListenerHorizontalReach());
    put(row, "multipath_eligibility_reason", value.multipathEligibilityReason());
    put(row, "multipath_selection_reason", value.multipathSelectionReason());
    put(row, "multipath_group_id", value.multipathGroupId());
    put(row, "multipath_search_outcome", value.multipathSearchOutcome());
    put(row, "multipath_route_cache_reused", value.multipathRouteCacheReused());
    put(row, "multipath_geometry_cache_hit", value.multipathGeometryCacheHit());
    put(row, "multipath_cross_group_snapshot_reuse", value.multipathCrossGroupSnapshotReuse());
    put(row, "multipath_scene_pose_version", value.multipathScenePoseVersion());
    put(row, "multipath_scene_topology_version", value.multipathSceneTopologyVersion());
    put(row, "multipath_relative_pose_signature", value.multipathRelativePoseSignature());
    put(row, "multipath_relative_pose_revalidated", value.multipathRelativePoseRevalidated());
    put(row, "multipath_cache_invalidation_reason", value.multipathCacheInvalidationReason());
    // The physical inventory capture is dereferenced directly, so it must never be null.
    SpraAcousticEvaluationCapture.MultipathPhysicalInventoryCapture inventory = value.multipathPhysicalInventory();
    put(row, "multipath_physical_inventory_entries", inventory.entryCount());
    put(row, "multipath_physical_inventory_requested", inventory.requested());
    put(row, "multipath_physical_inventory_hit", inventory.hit());
    put(row, "multipath_physical_collar_matched", inventory.localCollarMatched());
    put(row, "multipath_physical_collar_changed", inventory.localCollarChanged());
    put(row, "multipath_physical_targeted_validation_succeeded", inventory.targetedValidationSucceeded());
    put(row, "multipath_physical_targeted_validation_incomplete", inventory.targetedValidationIncomplete());
    put(row, "multipath_physical_targeted_nodes", inventory.targetedNodesExpanded());
    put(row, "multipath_physical_broad_discovery_skipped", inventory.broadDiscoverySkipped());
    put(row, "multipath_physical_broad_discovery_reason", inventory.broadDiscoveryReason());
    put(row, "multipath_physical_final_route_authority", inventory.finalRouteAuthority());
    row.put("multipath_physical_structural_spaces", inventory.structuralParticipatingSpaces());
    put(row, "multipath_physical_inventory_status", inventory.inventoryStatus());
    put(row, "multipath_physical_signed_listener_distance", inventory.signedListenerDistance());
    put(row, "multipath_physical_listener_side", inventory.listenerSide());
    put(row, "multipath_physical_side_authority", inventory.sideAuthority());
    put(row, "multipath_physical_invalidation_reason", inventory.invalidationReason());
    put(row, "multipath_physical_generic_enclosure_fallback_used", inventory.genericEnclosureFallbackUsed());
    // The test-oriented inventory map is merged after the explicit inventory columns. Any key it
    // shares with them overwrites the value written above.
    row.putAll(physicalInventoryMapForTests(inventory));
    // The first-failure object is added only when a failure was recorded. When there is none, the
    // key is absent rather than null.
    if (inventory.firstFailure() != null) {
      row.put("physical_inventory_first_failure", physicalInventoryFirstFailure(inventory.firstFailure()));
    }
    put(row, "multipath_visited_nodes", value.multipathVisitedNodes());
    put(row, "multipath_boundary_seed_count", value.multipathBoundarySeeds());
    put(row, "multipath_ranked_candidate_count", value.multipathRankedCandidates());
    put(row, "multipath_tested_candidate_count", value.multipathTestedCandidates());
    put(row, "multipath_candidate_count", value.multipathCandidateCount());
    put(row, "multipath_cluster_count", value.multipathClusterCount());
    put(row, "multipath_search_nanos", value.multipathSearchNanos());
    put(row, "multipath_listener_geometry_nanos", value.multipathListenerGeometryNanos());
    put(row, "multipath_dynamic_qualification_nanos", value.multipathDynamicQualificationNanos());
    // multipathStructural() is called once per column and dereferenced each time, so it must
    // return a non-null value.
    put(row, "multipath_structural_primitive_reuse", value.multipathStructural().structuralPrimitiveReuse());
    put(row, "multipath_cross_group_structural_reuse", value.multipathStructural().crossGroupStructuralReuse());
    put(row, "multipath_structural_primitive_hits", value.multipathStructural().structuralPrimitiveHits());
    put(row, "multipath_structural_primitive_builds", value.multipathStructural().structuralPrimitiveBuilds());
    put(row, "multipath_block_topology_hits", value.multipathStructural().blockTopologyHits());
    put(row, "multipath_block_topology_builds", value.multipathStructural().blockTopologyBuilds());
    put(row, "multipath_local_face_hits", value.multipathStructural().localFaceHits());
    put(row, "multipath_local_face_builds", value.multipathStructural().localFaceBuilds());
    put(row, "multipath_avoided_topology_lookups", value.multipathStructural().avoidedTopologyLookups());
    put(row, "multipath_anchor_resolutions", value.multipathStructural().anchorResolutions());
    put(row, "multipath_endpoint_solves", value.multipathStructural().endpointSolves());
    put(row, "multipath_qualification_calls", value.multipathStructural().qualificationCalls());
    put(row, "multipath_structural_build_nanos", value.multipathStructural().structuralBuildNanos());
    put(row, "multipath_endpoint_solve_nanos", value.multipathStructural().endpointSolveNanos());
    put(row, "multipath_node_budget_exhausted", value.multipathNodeBudgetExhausted());
    put(row, "multipath_candidate_budget_exhausted", value.multipathCandidateBudgetExhausted());
    put(row, "multipath_path_state_budget_exhausted", value.multipathPathStateBudgetExhausted());
    put(row, "multipath_rejected_topology", value.multipathRejectedTopology());
    put(row, "multipath_rejected_unbounded_portal", value.multipathRejectedUnboundedPortal());
    put(row, "multipath_rejected_source_visibility", value.multipathRejectedVisibility());
    put(row, "multipath_rejected_ownership", value.multipathRejectedOwnership());
    put(row, "multipath_rejected_edge_authorization", value.multipathRejectedEdgeAuthorization());
    put(row, "multipath_rejected_edge_outdoor_evidence", value.multipathRejectedEdgeOutdoorEvidence());
    put(row, "multipath_rejected_edge_missing_blocker", value.multipathRejectedEdgeMissingBlocker());
    put(row, "multipath_rejected_blocker_validation", value.multipathRejectedBlockerValidation());
    put(row, "multipath_rejected_selection", value.multipathRejectedSelection());
    put(row, "multipath_rejected_portal_relevance_unrelated", value.multipathRejectedPortalRelevanceUnrelated());
    put(row, "multipath_rejected_portal_relevance_listener_open", value.multipathRejectedPortalRelevanceListenerOpen());
    put(row, "multipath_rejected_portal_relevance_enclosure_unknown",
            value.multipathRejectedPortalRelevanceEnclosureUnknown());
    put(row, "multipath_listener_ingress_collapsed", value.multipathListenerIngressCollapsed());
    row.put("multipath_participating_spaces", value.multipathParticipatingSpaces());
    put(row, "multipath_pose_sensitive", value.multipathPoseSensitive());
    put(row, "multipath_topology_cache_hits", value.multipathTopologyCacheHits());
    put(row, "multipath_topology_cache_misses", value.multipathTopologyCacheMisses());
    // The portal diagnostics and their counters are read unconditionally, so both must be present
    // in every snapshot.
    MultipathPortalDiagnostics.Snapshot portalDiagnostics = value.multipathPortalDiagnostics();
    MultipathPortalDiagnostics.Counters portalCounters = portalDiagnostics.counters();
    // The finite-portal block is written only when finite authority exists. Inside it, a null
    // region turns both retained_physical_states and publication into empty maps instead of
    // failing.
    if (portalDiagnostics.finiteAuthority() != null) {
      MultipathPortalDiagnostics.FiniteAuthority finite = portalDiagnostics.finiteAuthority();
      FinitePortalRuntime.WorkSnapshot work = finite.work();
      FinitePortalRuntime.RegionWork region = work.region();
      // budget_owner in the nested work map is the fixed label shared_client_tick, not a captured
      // value.
      row.put("finite_portal_authority", map(
              "retained_physical_states", region == null ? Map.of() : region.retainedPhysicalStates(),
              "physical_states", finite.physicalStates(),
              "published_collar_lookups", finite.localLookups(), "published_listener_region_nodes", finite.listenerRegionNodes(),
              "listener_complete", finite.listenerComplete(), "current_listener_region_nodes", finite.listenerRegionNodes(),
              "current_listener_anchor", vec(finite.currentListenerAnchor()), "current_relation_origin", finite.relationOrigin(),
              "current_relation_reused", finite.relationReused(), "first_rejection", finite.firstRejection(),
              "source_coupling", finite.sourceCoupling(), "eligible_contributions", finite.eligibleContributions(),
              "selected_contributions", finite.selectedContributions(), "mouths", finite.mouths().stream().map(mouth -> map(
                      "physical_id", mouth.physicalId(), "lineage_id", mouth.lineageId(), "physical_state", mouth.validationState(),
                      "area", mouth.area(), "local_anchor", vec(mouth.localAnchor()), "exact_faces", mouth.exactFaces(),
                      "collar_references", mouth.collarReferences(),
                      "local_normal", vec(mouth.localNormal()), "structural_reason", mouth.structuralReason(),
                      "collision_witnesses", mouth.collisionWitnesses(), "listener_relation", mouth.listenerRelation(),
                      "mouth_exterior_state", mouth.mouthExteriorState(), "mouth_exterior_reason", mouth.exteriorReason(),
                      "qualification_reason", mouth.qualificationReason())).toList(),
              "work", map("budget_owner", "shared_client_tick", "owner_tick_nanos", work.ownerTickNanos(),
                      "measured_tick", work.measuredTick(),
                      "measured_nanos", work.measuredNanos(),
                      "single_operation_overshoot_nanos", work.singleOperationOvershootNanos(), "operations", work.operations(),
                      "maximum_operation_nanos", work.accounting().maximumOperationNanos(),
                      "maximum_operation_kind",
                      work.accounting().maximumOperationKind(), "whole_tick_overrun_nanos",
                      work.accounting().wholeTickOverrunNanos(),
                      "owner_budget_nanos", work.accounting().ownerBudgetNanos(),
                      "maintenance_nanos", work.accounting().maintenanceNanos(), "unsuccessful_dispatch_nanos", work.accounting().unsuccessfulDispatchNanos(),
                      "publication_nanos", work.accounting().publicationNanos(),
                      "diagnostics_nanos", work.accounting().diagnosticsNanos(), "source_operations", work.accounting().sourceOperations(),
                      "receiver_operations",
                      work.accounting().receiverOperations(), "structural_completions", work.accounting().structuralCompletions(),
                      "materialization_items", work.accounting().materializationItems(),
                      "maximum_materialization_items",
                      work.accounting().maximumMaterializationItems(), "receiver_ready_builds",
                      work.accounting().receiverBatch().builds(), "receiver_ready_slot_visits",
                      work.accounting().receiverBatch().slotVisits(), "receiver_ready_build_nanos",
                      work.accounting().receiverBatch().buildNanos(), "receiver_entry_visits",
                      work.accounting().receiverBatch().entryVisits(), "receiver_stale_entries",
                      work.accounting().receiverBatch().staleEntries(), "receiver_completions",
                      work.accounting().receiverBatch().completions(), "receiver_queue_age_ticks",
                      work.accounting().receiverBatch().maximumQueueAgeTicks(), "receiver_service_age_ticks",
                      work.accounting().receiverBatch().maximumServiceAgeTicks(), "receiver_service_wasted_rays",
                      work.accounting().receiverBatch().wastedRays(), "receiver_service_wasted_nanos",
                      work.accounting().receiverBatch().wastedNanos(), "active_regions", work.activeRegions(),
                      "first_invalidated_key_field", work.firstInvalidation(), "progress_nodes", work.progressNodes(),
                      "oldest_job_nanos", work.oldestJobNanos(), "physical_acquisitions_total", work.physicalAcquisitions(),
                      "physical_resizes_total", work.physicalResizes(), "physical_closures_total", work.physicalClosures()),
              "publication", region == null ? Map.of() : map(
                      "host", region.host(), "region", vec(Vec3.atLowerCornerOf(region.cell())),
                      "job_generation", region.jobGeneration(),
                      "publication_generation", region.publicationGeneration(),
                      "structural_seed_local", vec(region.structuralSeedLocal()),
                      "current_listener_local", vec(region.currentListenerLocal()),
                      "retained_publication_selected", region.retainedPublicationSelected(), "phase", region.phase(),
                      "useful_nodes", region.usefulNodes(),
                      "collar_tiles", region.collarTiles(), "restart_count", region.restartCount(),
                      "restart_reason", region.restartReason(),
                      "canceled_snapshot_builds", region.canceledSnapshotBuilds(), "discarded_snapshot_items", region.discardedSnapshotItems(),
                      "owner_scene", region.ownerScene(),
                      "owner_reason", region.ownerReason(), "owner_tick", region.ownerTick(), "published_nanos", region.publishedNanos(),
                      "captured_nanos", region.capturedNanos())));
    }
    row.put("multipath_portal_hypotheses_formed", portalCounters.hypothesesFormed());
    row.put("multipath_portal_hypotheses_accepted", portalCounters.hypothesesAccepted());
    row.put("multipath_portal_hypotheses_rejected", portalCounters.hypothesesRejected());
    // Enum-keyed counter maps go through lowercaseEnumMap, so stage and failure keys appear in
    // lowercase.
    row.put("multipath_portal_classifier_stages", lowercaseEnumMap(portalCounters.classifierStages()));
    row.put("multipath_portals_ranked", portalCounters.portalsRanked());
    row.put("multipath_portals_scheduled", portalCounters.portalsScheduled());
    row.put("multipath_attachment_failures", lowercaseEnumMap(portalCounters.attachmentFailures()));
    row.put("multipath_one_bend_attempts", portalCounters.oneBendAttempts());
    row.put("multipath_one_bend_successes", portalCounters.oneBendSuccesses());
    row.put("multipath_attachment_ray_calls", portalCounters.attachmentRayCalls());
    row.put("multipath_source_side_sampler_calls", portalCounters.sourceSideSamplerCalls());
    row.put("multipath_canonical_aperture_groups", portalCounters.canonicalApertureGroups());
    row.put("multipath_canonical_raw_variants_collapsed", portalCounters.canonicalRawVariantsCollapsed());
    row.put("multipath_canonical_ambiguous_groups", portalCounters.canonicalAmbiguousGroups());
    row.put("multipath_legacy_ownership_fallbacks", portalCounters.legacyOwnershipFallbacks());
    row.put("multipath_canonical_claimed_legacy_duplicates_suppressed",
            portalCounters.canonicalClaimedLegacyDuplicatesSuppressed());
    row.put("multipath_canonical_proof_attempts_avoided", portalCounters.canonicalProofAttemptsAvoided());
    row.put("multipath_physical_solve_requests", portalCounters.physicalSolveRequests());
    row.put("multipath_physical_structural_cache_reuses", portalCounters.physicalStructuralCacheReuses());
    row.put("multipath_physical_corridor_nodes", portalCounters.physicalCorridorNodes());
    row.put("multipath_physical_corridor_transitions", portalCounters.physicalCorridorTransitions());
    row.put("multipath_physical_candidate_cut_transitions", portalCounters.physicalCandidateCutTransitions());
    row.put("multipath_physical_cut_capacity", portalCounters.physicalCutCapacity());
    row.put("multipath_physical_cut_component_count", portalCounters.physicalCutComponentCount());
    row.put("multipath_physical_faces_retained", portalCounters.physicalFacesRetained());
    row.put("multipath_physical_frontier_rejections", portalCounters.physicalFrontierRejections());
    row.put("multipath_physical_solver_budget_exhaustions", portalCounters.physicalSolverBudgetExhaustions());
    row.put("multipath_physical_ambiguities", portalCounters.physicalAmbiguities());
    row.put("multipath_physical_pass4_fallbacks", portalCounters.physicalPass4Fallbacks());
    // Each physical solve is converted by physicalSolve, and the list keeps the order returned by
    // the diagnostics.
    row.put("multipath_physical_solves", portalDiagnostics.physicalSolves().stream()
            .map(SpraFlightRecorderSession::physicalSolve).toList());
    // This value comes from a static call on the renderer, not from the snapshot. It shows
    // renderer-wide state at the moment the row is built.
    row.put("multipath_constrained_presentation_projections",
            MultipathAudioRenderer.constrainedPresentationProjections());
    // The lineage counters are read from static engine state, not from this evaluation. That is
    // why their keys end in _total. Two rows built at different times can differ even for the same
    // snapshot.
    MultipathEngine.CanonicalLineageCounters lineageCounters = MultipathEngine.canonicalLineageCounters();
    row.put("multipath_canonical_lineages_new_total", lineageCounters.newLineages());
    row.put("multipath_canonical_lineages_reused_total", lineageCounters.lineageReuses());
    row.put("multipath_canonical_lineage_ambiguities_total", lineageCounters.lineageAmbiguities());
    // These physical lineage counters are also process-wide totals read when the row is built.
    MultipathEngine.PhysicalLineageCounters physicalCounters =
            MultipathEngine.physicalLineageCounters();
    row.put("physical_inventory_valid_reuses_total", physicalCounters.validInventoryReuses());
    row.put("physical_inventory_confirmed_resizes_total", physicalCounters.confirmedResizes());
    row.put("physical_inventory_incomplete_revalidations_total", physicalCounters.incompleteRevalidations());
    row.put("physical_inventory_confirmed_closures_total", physicalCounters.confirmedClosures());
    row.put("physical_inventory_confirmed_endpoint_exits_total", physicalCounters.confirmedEndpointExits());
    row.put("physical_inventory_hard_lifecycle_losses_total", physicalCounters.hardLifecycleLosses());
    row.put("legacy_active_lineage_suppressions_total", physicalCounters.legacyActiveSuppressions());
    row.put("legacy_closed_lineage_suppressions_total", physicalCounters.legacyClosedSuppressions());
    row.put("multipath_attachment_budget_exhaustions", portalCounters.attachmentBudgetExhaustions());
    row.put("multipath_boundary_work_budget_exhaustions", portalCounters.boundaryWorkBudgetExhaustions());
    row.put("multipath_boundary_deadline_exhaustions", portalCounters.boundaryDeadlineExhaustions());
    // Locale.ROOT keeps the lowercase form of the reason the same under any default locale. A null
    // reason stays null instead of throwing.
    put(row, "multipath_boundary_first_exhaustion_reason", portalCounters.boundaryFirstExhaustionReason() == null
            ? null : portalCounters.boundaryFirstExhaustionReason().toLowerCase(Locale.ROOT));
    row.put("multipath_boundary_first_exhaustion_used", portalCounters.boundaryFirstExhaustionUsed());
    row.put("multipath_boundary_first_exhaustion_limit", portalCounters.boundaryFirstExhaustionLimit());
    row.put("multipath_boundary_pair_materializations", portalCounters.boundaryPairMaterializations());
    row.put("multipath_boundary_requests_started", portalCounters.boundaryRequestsStarted());
    row.put("multipath_boundary_requests_skipped_by_pair_limit",
            portalCounters.boundaryRequestsSkippedByPairLimit());
    row.put("multipath_boundary_requests_skipped_by_qualification_limit",
            portalCounters.boundaryRequestsSkippedByQualificationLimit());
    row.put("multipath_boundary_candidates_completed", portalCounters.boundaryCandidatesCompleted());
    row.put("multipath_boundary_raw_features_ranked", portalCounters.boundaryRawFeaturesRanked());
    row.put("multipath_boundary_exact_bend_evaluations", portalCounters.boundaryExactBendEvaluations());
    row.put("multipath_boundary_occupancy_tests", portalCounters.boundaryOccupancyTests());
    row.put("multipath_boundary_segment_validations", portalCounters.boundarySegmentValidations());
    // One map is written per boundary request entry, in the order the diagnostics hold them.
    row.put("multipath_boundary_request_distribution", portalDiagnostics.boundaryRequests().stream()
            .map(work -> map("portal_id", work.portalId(),
                    "portal_scheduling_rank", work.portalSchedulingRank(),
                    "emitter_sample_index", work.emitterSampleIndex(),
                    "requests_started", work.requestsStarted(),
                    "requests_skipped_by_pair_limit", work.requestsSkippedByPairLimit(),
                    "requests_skipped_by_qualification_limit", work.requestsSkippedByQualificationLimit(),
                    "candidates_completed", work.candidatesCompleted()))
            .toList());
    row.put("multipath_emitter_portal_pairs_boundary_work_not_tested",
            portalCounters.emitterPortalPairsBoundaryWorkNotTested());
    row.put("multipath_portals_budget_admitted", portalCounters.portalsBudgetAdmitted());
    row.put("multipath_portals_initial_attempted", portalCounters.portalsInitialAttempted());
    row.put("multipath_emitter_portal_pairs", portalCounters.emitterPortalPairs());
    row.put("multipath_emitter_portal_pairs_budget_not_tested",
            portalCounters.emitterPortalPairsBudgetNotTested());
    row.put("multipath_max_bend_attempts_per_pair", portalCounters.maxBendAttemptsPerPair());
    row.put("multipath_obstruction_traversals", portalCounters.obstructionTraversals());
    row.put("multipath_obstruction_traversal_truncations", portalCounters.obstructionTraversalTruncations());
    row.put("multipath_obstruction_components_visited", portalCounters.obstructionComponentsVisited());
    row.put("multipath_obstruction_max_visited", portalCounters.obstructionMaxVisited());
    row.put("multipath_obstruction_traversal_radius", portalCounters.obstructionTraversalRadius());
    row.put("multipath_obstruction_traversal_component_limit",
            portalCounters.obstructionTraversalComponentLimit());
    row.put("multipath_obstruction_max_queued", portalCounters.obstructionMaxQueued());
    row.put("multipath_obstruction_queued_at_truncation", portalCounters.obstructionQueuedAtTruncation());
    // The detail counts sit next to their caps, so a truncated hypothesis, portal or attachment
    // list can be recognized from the row alone.
    row.put("multipath_portal_detail_retained_records", portalDiagnostics.retainedRecordCount());
    row.put("multipath_portal_detail_estimated_bytes", portalDiagnostics.estimatedDetailBytes());
    row.put("multipath_portal_detail_omitted_records", portalDiagnostics.omittedDetailRecords());
    row.put("multipath_portal_detail_record_cap", portalDiagnostics.recordCountCap());
    row.put("multipath_portal_detail_byte_cap", portalDiagnostics.byteCap());
    // The classifier stage is stored as its lowercase enum name with Locale.ROOT. Because stage()
    // is dereferenced, every hypothesis must carry a stage.
    row.put("multipath_portal_hypotheses", portalDiagnostics.hypotheses().stream()
            .map(hypothesis -> map("hypothesis_id", hypothesis.hypothesisId(),
                    "acoustic_space_id", hypothesis.acousticSpaceId(),
                    "plane_axis", hypothesis.planeAxis(), "plane_coordinate", hypothesis.planeCoordinate(),
                    "min_u", hypothesis.minU(), "max_u", hypothesis.maxU(), "min_v", hypothesis.minV(), "max_v", hypothesis.maxV(),
                    "area", hypothesis.area(), "patch_count", hypothesis.patchCount(),
                    "participating_spaces", hypothesis.participatingSpaces(),
                    "support_mask", hypothesis.supportMask(), "supported_side_count", hypothesis.supportedSideCount(),
                    "relieved_support_mask", hypothesis.relievedSupportMask(), "relieved_supported_side_count", hypothesis.relievedSupportedSideCount(), "four_sided", hypothesis.fourSided(),
                    "semi_bounded", hypothesis.semiBounded(),
                    "observed_parallel_planes", hypothesis.observedParallelPlanes(),
                    "fallback_passage_sampled", hypothesis.fallbackPassageSampled(),
                    "neighboring_area", hypothesis.neighboringArea(),
                    "locally_constricted", hypothesis.locallyConstricted(),
                    "node_evidence_incomplete", hypothesis.nodeEvidenceIncomplete(), "classifier_stage",
                    hypothesis.stage().name().toLowerCase(Locale.ROOT)))
            .toList());
    row.put("multipath_portals", portalDiagnostics.portals().stream()
            .map(portal -> map("portal_id", portal.portalId(), "acoustic_space_id", portal.acousticSpaceId(), "plane_axis", portal.planeAxis(),
                    "plane_coordinate", portal.planeCoordinate(), "local_position", vec(portal.localPosition()),
                    "world_position", vec(portal.worldPosition()),
                    "min_u", portal.minU(), "max_u", portal.maxU(), "min_v", portal.minV(), "max_v", portal.maxV(), "area", portal.area(),
                    "patch_count", portal.patchCount(), "scheduling_rank", portal.schedulingRank(), "scheduled", portal.scheduled(),
                    "attachment_budget_admitted", portal.attachmentBudgetAdmitted(),
                    "initial_attempt_received", portal.initialAttemptReceived(),
                    "budget_not_tested_pairs", portal.budgetNotTestedPairs(), "listener_path_throat_ids", portal.listenerPathThroatIds(),
                    "listener_path_throat_areas", portal.listenerPathThroatAreas(),
                    "bottleneck_area", portal.bottleneckArea(), "listener_arrival_id", portal.listenerArrivalId(),
                    "listener_arrival_position", vec(portal.listenerArrivalPosition()),
                    "candidate_formed", portal.candidateFormed(),
                    "owned_fraction", portal.ownedFraction(), "selected", portal.selected(),
                    "boundary_spaces", portal.boundarySpaces(), "participating_spaces", portal.participatingSpaces(),
                    "ownership", portal.ownership(), "relevance_reason", portal.relevanceReason(),
                    "relevance_eligible", portal.relevanceEligible(),
                    "listener_enclosure_authoritative", portal.listenerEnclosureAuthoritative(),
                    "listener_enclosure_authorized", portal.listenerEnclosureAuthorized(),
                    "listener_enclosure_confidence", portal.listenerEnclosureConfidence(),
                    "proof_authorized", portal.proofAuthorized(), "proof_depth", portal.proofDepth(),
                    "proof_cache_hit", portal.proofCacheHit(),
                    "canonical_route_id", portal.canonicalRouteId(),
                    "canonical_aperture_id", portal.canonicalApertureId(),
                    "structural_aperture_id", portal.structuralApertureId(),
                    "canonical_grouping_reason", portal.canonicalGroupingReason()))
            .toList());
    // The attachment kind must never be null because its name is taken directly. A null failure
    // mode is written as null.
    row.put("multipath_attachment_attempts", portalDiagnostics.attachments().stream()
            .map(attachment -> map("portal_id", attachment.portalId(),
                    "scheduling_rank", attachment.schedulingRank(), "emitter_sample_index", attachment.emitterSampleIndex(),
                    "emitter_position", vec(attachment.emitterPosition()), "emitter_weight", attachment.emitterWeight(),
                    "portal_target", vec(attachment.portalTarget()), "attachment_kind", attachment.attachmentKind().name().toLowerCase(Locale.ROOT),
                    "failure_mode", attachment.failureMode() == null ? null : attachment.failureMode().name().toLowerCase(Locale.ROOT),
                    "blocker_id", attachment.blockerId(), "blocker_feature_id", attachment.blockerFeatureId(),
                    "edge_position", vec(attachment.edgePosition()),
                    "emitter_to_edge_length", attachment.emitterToEdgeLength(), "edge_to_target_length", attachment.edgeToTargetLength(),
                    "bend_angle_radians", attachment.bendAngleRadians(), "first_leg_transmission", attachment.firstLegTransmission(),
                    "second_leg_transmission", attachment.secondLegTransmission(),
                    "bend_response", attachment.bendResponse(), "direct_transmission", attachment.directTransmission(),
                    "routed_transmission", attachment.routedTransmission(), "material_crossings", attachment.materialCrossings(),
                    "materials", attachment.materialIds(), "recoverable_ownership", attachment.recoverableOwnership(),
                    "attachment_ray_calls", attachment.attachmentRayCalls(), "recovered", attachment.recovered(),
                    "selected", attachment.selected()))
            .toList());
    row.put("multipath_direct_blockers", value.multipathDirectBlockers().stream()
            .map(blocker -> map("blocker_id", blocker.blockerId(),
                    "material_id", blocker.materialId(), "retained_weight", blocker.retainedWeight(),
                    "weighted_loss", blocker.weightedLoss()))
            .toList());
    row.put("multipath_routes", value.multipathRoutes().stream()
            .map(route -> map(
                    "route_id", route.routeId(), "route_class", route.routeClass(),
                    "arrival_position", vec(route.arrivalPosition()), "local_position", vec(route.localPosition()),
                    "arrival_direction", vec(route.arrivalDirection()), "local_normal", vec(route.localNormal()),
                    "acoustic_space_id", route.acousticSpaceId(), "geometry_id", route.geometryId(), "blocker_id", route.blockerId(),
                    "participating_spaces", route.participatingSpaces(),
                    "pose_sensitive", route.poseSensitive(), "owned_fraction", route.ownedFraction(),
                    "route_length", route.routeLength(), "excess_length", route.excessLength(),
                    "opening_area", route.openingArea(), "bottleneck_area", route.bottleneckArea(),
                    "visible_fraction", route.visibleFraction(), "bend_count", route.bendCount(), "bend_angle_radians", route.bendAngleRadians(),
                    "raw_gain", route.rawGain(), "normalized_gain", route.normalizedGain(),
                    "dry_transport_amplitude", route.dryTransportAmplitude(), "allocated_energy", route.allocatedEnergy(),
                    "cutoff", route.cutoff(), "final_transport_bounded_cutoff", route.finalCutoff(),
                    "score", route.score(), "material_crossings", route.materialCrossings(), "materials", route.materials(),
                    "portal_proof_authorized", route.portalProofAuthorized(), "portal_proof_depth", route.portalProofDepth(),
                    "portal_proof_confidence", route.portalProofConfidence(), "portal_proof_domain", route.portalProofDomain(),
                    "portal_proof_cache_hit", route.portalProofCacheHit(),
                    "portal_proof_logical_rays", route.portalProofLogicalRays(),
                    "portal_proof_physical_legs", route.portalProofPhysicalLegs(),
                    "portal_proof_authority_failures", route.portalProofAuthorityFailures(),
                    "portal_proof_reason", route.portalProofReason(),
                    "portal_proof_elapsed_nanos", route.portalProofElapsedNanos(),
                    "listener_image", listenerAudibleImage(route.listenerAudibleImage()),
                    "canonical_aperture", canonicalAperture(route.canonicalAperture())))
            .toList());
    // The probation capture is dereferenced without a check, so it must always be present.
    SpraAcousticEvaluationCapture.MultipathRouteProbationCapture probation = value.multipathRouteProbation();
    row.put("route_probation", map(
            "supported", probation.supported(), "availability", probation.availability(),
            "outcome", probation.outcome(), "reason", probation.reason(), "age_millis", probation.ageMillis(),
            "completed_miss_count", probation.completedMissCount(), "maximum_age_millis", probation.maximumAgeMillis(),
            "held_lineage_ids", probation.heldLineageIds(), "hold_consumed", probation.holdConsumed(),
            "release_reason", probation.releaseReason(),
            "previous_selected_route_ids", probation.previousSelectedRouteIds(),
            "observed_current_selected_route_ids", probation.observedCurrentSelectedRouteIds(),
            "effective_selected_route_ids", probation.effectiveSelectedRouteIds(),
            "current_selection_empty", probation.currentSelectionEmpty(),
            "effective_selection_empty", probation.effectiveSelectionEmpty(),
            "held_previous_routes", probation.heldPreviousRoutes(),
            "observed_search_outcome", probation.observedSearchOutcome(),
            "observed_search_reason", probation.observedSearchReason(),
            "transport_probation_reused", probation.transportProbationReused(),
            "transport_reuse_reason", probation.transportReuseReason(),
            "transport_presentation_epoch", probation.transportPresentationEpoch(),
            "expected_renderer_action", probation.expectedRendererAction()));
    // Several probation fields are repeated as flat columns beside the nested route_probation map.
    // Both copies come from the same capture, so they always agree within one row.
    row.put("probation_held_lineage_ids", probation.heldLineageIds());
    put(row, "probation_completed_miss_count", probation.completedMissCount());
    // The flat age columns use an _ms suffix, while the nested map uses age_millis and
    // maximum_age_millis for the same values.
    put(row, "probation_age_ms", probation.ageMillis());
    put(row, "probation_maximum_age_ms", probation.maximumAgeMillis());
    put(row, "probation_hold_consumed", probation.holdConsumed());
    put(row, "probation_release_reason", probation.releaseReason());
    put(row, "multipath_energy_cap", value.multipathEnergyCap());
    put(row, "multipath_direct_energy", value.multipathDirectEnergy());
    put(row, "multipath_auxiliary_energy", value.multipathAuxiliaryEnergy());
    put(row, "multipath_combined_energy", value.multipathCombinedEnergy());
    put(row, "recovery_mode", value.recoveryMode());
    put(row, "recovery_blocked_gain", value.recoveryBlockedGain());
    put(row, "recovery_blocked_cutoff", value.recoveryBlockedCutoff());
    put(row, "recovery_target_gain", value.recoveryTargetGain());
    put(row, "recovery_target_cutoff", value.recoveryTargetCutoff());
    put(row, "recovery_effective_exposure", value.recoveryEffectiveExposure());
    put(row, "recovery_blocked_power", value.recoveryBlockedPower());
    put(row, "recovery_target_power", value.recoveryTargetPower());
    put(row, "recovery_recoverable_power", value.recoveryRecoverablePower());
    put(row, "recovery_direct_power", value.recoveryDirectPower());
    put(row, "recovery_portal_power", value.recoveryPortalPower());
    put(row, "recovery_final_direct_power", value.recoveryFinalDirectPower());
    put(row, "recovery_final_combined_power", value.recoveryFinalCombinedPower());
    put(row, "recovery_cap_clamped", value.recoveryCapClamped());
    put(row, "recovery_invariant_passed", value.recoveryInvariantPassed());
    // Recovery routes are sorted by route id and only the first four are kept. The output is
    // therefore the same regardless of the order routes were captured in. Any routes past the
    // fourth id are dropped from the row without any count. For example, routes with ids 1 to 6
    // produce entries for 1, 2, 3 and 4 only.
    row.put("recovery_route_powers", value.recoveryRoutePowers().stream()
            .sorted(Comparator.comparing(SpraAcousticEvaluationCapture.RecoveryRouteCapture::routeId))
            .limit(4)
            .map(route -> map("route_id", route.routeId(),
                    "physical_lineage_id", recoveryPhysicalLineage(value, route.routeId()),
                    "broadband_power", route.power(),
                    "gain", route.gain(), "cutoff", route.cutoff(), "low_frequency_gain", route.lowFrequencyGain(),
                    "low_band_power_proxy", route.lowBandPowerProxy(),
                    "high_band_power_proxy", route.highBandPowerProxy(),
                    "cue_demand", route.cueDemand(), "split_weight", route.splitWeight(),
                    "physical_portal_role", route.physicalPortalRole(),
                    "retained_funding", route.retainedFunding()))
            .toList());
    // Receiver voicing keeps only the two lowest route ids after sorting. Any further receivers
    // are not recorded.
    row.put("portal_receiver_voicing", value.receiverVoicing().stream()
            .sorted(Comparator.comparing(SpraAcousticEvaluationCapture.ReceiverVoicingCapture::routeId))
            .limit(2)
            .map(receiver -> map(
                    "route_id", receiver.routeId(), "available", receiver.available(), "reason", receiver.reason(),
                    "age_ticks", receiver.ageTicks(), "receiver_host", receiver.receiverHost(), "patch_key", receiver.patchKey(),
                    "local_receiver", vec(receiver.localReceiver()), "world_receiver", vec(receiver.worldReceiver()),
                    "aperture_hf", receiver.apertureHf(), "receiver_hf", receiver.receiverHf(), "final_hf", receiver.finalHf(),
                    "fallback", receiver.fallback(), "fallback_reason", receiver.fallbackReason(),
                    "last_job_disposition", receiver.lastJobDisposition(), "last_job_reason", receiver.lastJobReason(),
                    "original_seed_age_ticks", receiver.originalSeedAgeTicks(), "completed_samples", receiver.completedSamples(),
                    "total_samples", receiver.totalSamples(), "exposure_directions", receiver.exposureDirections(),
                    "charged_ray_casts", receiver.chargedRayCasts(), "charged_nanos", receiver.chargedNanos(),
                    "center_occlusion", receiver.centerOcclusion(), "effective_occlusion", receiver.effectiveOcclusion(),
                    "weighted_transmission", receiver.weightedTransmission(), "open_samples", receiver.openSamples(),
                    "solid_blocked_samples", receiver.solidBlockedSamples(),
                    "exposure_raw", receiver.exposureRaw(), "exposure_smoothed", receiver.exposureSmoothed(),
                    "enclosure_confidence", receiver.enclosureConfidence(), "effective_shelter", receiver.effectiveShelter(),
                    "produced_tick", receiver.producedTick(), "demand_tick", receiver.demandTick(),
                    "requested_local_receiver", vec(receiver.requestedLocalReceiver()),
                    "receiver_target_gain", receiver.receiverGain(), "raw_rpm", receiver.rawRpm(),
                    "effective_rpm_influence", receiver.effectiveRpmInfluence()))
            .toList());
    PropellerExposureRecovery.PerceptualOwnershipEvidence ownership = value.perceptualOwnership();
    // The perceptual ownership columns are written only when ownership evidence exists. When it is
    // missing, those keys are absent from the row rather than null.
    if (ownership != null) {
      put(row, "perceptual_policy_applied", ownership.perceptualPolicyApplied());
      put(row, "perceptual_policy_reason", ownership.reason());
      put(row, "requested_portal_share", ownership.requestedPortalShare());
      put(row, "effective_direct_minimum_share", ownership.effectiveDirectMinimumShare());
      put(row, "portal_maximum_share", ownership.policy().portalMaximumPowerShare());
      put(row, "portal_low_frequency_gain", ownership.policy().portalLowFrequencyGain());
      put(row, "monitor_input_valid", ownership.policy().monitorModeInputValid());
      put(row, "steady_state_direct_power_share", ownership.steadyStateDirectPowerShare());
      put(row, "direct_power_share", ownership.directPowerShare());
      put(row, "portal_power_share", ownership.portalPowerShare());
      put(row, "direct_broadband_power", ownership.directBroadbandPower());
      put(row, "portal_broadband_power", ownership.portalBroadbandPower());
      put(row, "combined_broadband_power", ownership.combinedBroadbandPower());
      put(row, "direct_low_band_power_proxy", ownership.directLowBandPowerProxy());
      put(row, "portal_low_band_power_proxy", ownership.portalLowBandPowerProxy());
      put(row, "combined_low_band_power_proxy", ownership.combinedLowBandPowerProxy());
      put(row, "direct_high_band_power_proxy", ownership.directHighBandPowerProxy());
      put(row, "portal_high_band_power_proxy", ownership.portalHighBandPowerProxy());
      put(row, "combined_high_band_power_proxy", ownership.combinedHighBandPowerProxy());
      put(row, "body_floor_satisfied", ownership.bodyFloorSatisfied());
      put(row, "portal_maximum_satisfied", ownership.portalMaximumSatisfied());
      put(row, "spectral_proxy_invariant_passed", ownership.spectralProxyInvariantPassed());
    }
    SpraAcousticEvaluationCapture.PerceptualMonitorCapture monitor = value.perceptualMonitor();
    // The monitor columns appear only when a monitor capture exists. Inside this block, the
    // pre-monitor and submitted direct captures are dereferenced, so both must be present.
    if (monitor != null) {
      put(row, "perceptual_monitor_mode", monitor.mode());
      put(row, "direct_monitor_scalar", monitor.directMonitorScalar());
      put(row, "portal_monitor_scalar", monitor.portalMonitorScalar());
      put(row, "pre_monitor_direct_gain", monitor.preMonitorDirect().directGain());
      put(row, "submitted_direct_gain", monitor.submittedDirect().directGain());
      row.put("pre_monitor_direct_sends", monitor.preMonitorDirect().sendGains());
      row.put("submitted_direct_sends", monitor.submittedDirect().sendGains());
      // Native portal submissions are sorted by route id and capped at four, the same way as
      // recovery routes.
      row.put("portal_native_submissions", monitor.portalSubmissions().stream()
              .sorted(Comparator.comparing(SpraAcousticEvaluationCapture.NativePortalSubmissionCapture::routeId))
              .limit(4)
              .map(route -> map("route_id", route.routeId(), "source_id", route.sourceId(),
                      "pre_monitor_gain", route.preMonitorGain(), "submitted_gain", route.submittedGain(),
                      "pre_monitor_sends", route.preMonitorSends(), "submitted_sends", route.submittedSends(),
                      "requested_filter_kind", route.requestedFilterKind(),
                      "actual_filter_kind", route.actualFilterKind(),
                      "actual_filter_profile", route.actualFilterProfile(),
                      "lowpass_fallback", route.lowpassFallback(), "overall_gain", route.overallGain(),
                      "requested_low_frequency_gain", route.requestedLowFrequencyGain(),
                      "actual_low_frequency_gain", route.actualLowFrequencyGain(),
                      "high_frequency_gain", route.highFrequencyGain()))
              .toList());
    }
    put(row, "multipath_common_dry_baseline", value.multipathCommonBaseline());
    put(row, "multipath_source_family_scalar", value.multipathSourceFamilyScalar());
    put(row, "multipath_physical_distance_scalar", value.multipathPhysicalDistanceScalar());
    put(row, "multipath_downstream_common_scalar", value.multipathDownstreamCommonScalar());
    put(row, "multipath_structural_direct_input", value.multipathStructuralDirectInput());
    put(row, "multipath_direct_owned_input", value.multipathDirectOwnedInput());
    put(row, "multipath_direct_render_gain", value.multipathDirectRenderGain());
    put(row, "multipath_portal_owned_fraction", value.multipathPortalOwnedFraction());
    put(row, "multipath_transferred_direct_fraction", value.multipathTransferredDirectFraction());
    put(row, "far_field_gain_multiplier", value.farFieldGainMultiplier());
    put(row, "far_field_cutoff_multiplier", value.farFieldCutoffMultiplier());
    put(row, "distant_terrain_gain_multiplier", value.distantTerrainGainMultiplier());
    put(row, "distant_terrain_cutoff_multiplier", value.distantTerrainCutoffMultiplier());
    put(row, "distant_terrain_strength", value.distantTerrainStrength());
    row.put("environment_apply_succeeded", value.environmentApplySucceeded());
    row.put("environment_untouched", value.environmentUntouched());
    row.put("environment_reset", value.environmentReset());
    put(row, "fallback_kind", value.fallbackKind());
    row.put("fallback_applied", value.fallbackApplied());
    row.put("fallback_failed", value.fallbackFailed());
    row.put("process_elapsed_nanos", value.processElapsedNanos());
    row.put("evaluation_elapsed_nanos", value.evaluationElapsedNanos());
    row.put("rays_attempted", value.raysAttempted());
    row.put("rays_captured", value.raysCaptured());
    row.put("rays_omitted", value.raysOmitted());
    row.put("root_hits", value.rootHits());
    row.put("root_misses", value.rootMisses());
    row.put("sable_hits", value.sableHits());
    row.put("sable_misses", value.sableMisses());
    row.put("sable_failures", value.sableFailures());
    row.put("candidate_tests", value.candidateTests());
    put(row, "exception_class", value.exceptionClass());
    put(row, "exception_message", value.exceptionMessage());
    // The caller receives the mutable LinkedHashMap itself, with its columns in insertion order.
    return row;
  }

    /**
     * Flattens one ray into a row. Enum names are lowercased with Locale.ROOT so the output does
     * not depend on the default locale; under a Turkish locale "HIT" would otherwise lowercase
     * with a dotless i.
     */
    private static LinkedHashMap<String, Object> rayMap(SpraFlightRecorderRayEvidence ray) {
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        row.put("ray_kind", ray.rayKind().name().toLowerCase(Locale.ROOT));
        row.put("backend", ray.backend().name().toLowerCase(Locale.ROOT));
        // Optional fields go through put rather than row.put, while required fields such as start,
        // hit and distance are always written directly.
        put(row, "acoustic_space_id", ray.acousticSpaceId());
        row.put("start", vec(ray.start()));
        row.put("requested_end", vec(ray.requestedEnd()));
        row.put("actual_end", vec(ray.actualEnd()));
        row.put("hit", ray.hit());
        row.put("bounce_index", ray.bounceIndex());
        row.put("distance", ray.distance());
        put(row, "world_normal", vec(ray.worldNormal()));
        put(row, "block_id", ray.blockId());
        return row;
    }

    /**
     * Nests the trace counters under four fixed groups. The "null" key is the literal string
     * naming the null-scene counter, not a missing value.
     */
    private static Map<String, Object> traceMap(SoundPhysicsTrace.Snapshot value) {
        return map(
                "processing", map(
                        "source_mixin_play", value.processing().sourceMixinPlayCalls(),
                        "source_mixin_missing_position", value.processing().sourceMixinPlayMissingPosition(),
                        "on_play_sound", value.processing().onPlaySoundCalls(),
                        "process_sound", value.processing().processSoundCalls(),
                        "process_disabled", value.processing().processSoundDisabledSkips(),
                        "evaluate_environment", value.processing().evaluateEnvironmentCalls(),
                        "evaluation_skips", value.processing().evaluateEnvironmentSkips(),
                        "calculate_occlusion", value.processing().calculateOcclusionCalls(),
                        "run_occlusion", value.processing().runOcclusionCalls()),
                "scenes", map(
                        "root", value.scenes().root(),
                        "sable", value.scenes().sable(),
                        "null", value.scenes().nullScenes(),
                        "forced_root", value.scenes().forcedRoot(),
                        "provider_failures", value.scenes().providerFailures()),
                "rays", map(
                        "root_hits", value.rays().rootHits(),
                        "root_misses", value.rays().rootMisses(),
                        "sable_hits", value.rays().sableHits(),
                        "sable_misses", value.rays().sableMisses(),
                        "sable_failures", value.rays().sableFailures()),
                "routing", map(
                        "source_mixin", value.routing().sourceMixin(),
                        "sound_engine_fallback", value.routing().soundEngineFallback(),
                        "moving_update", value.routing().movingUpdate(),
                        "duplicate_skips", value.routing().duplicateSkips(),
                        "context_mismatches", value.routing().contextMismatches()));
    }

    /**
     * One row per thruster gain decision. Decision and OpenAL readback fields are always present.
     * The range-authority block is optional, and when it is absent each of its keys is still
     * written with a null value. That keeps the column set identical whether or not range data was
     * captured.
     */
    static LinkedHashMap<String, Object> createPropulsionFinalGainMap(
            CreatePropulsionThrusterAudio.FinalGainTelemetry value)
    {
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        var decision = value.decision();
        row.put("native_sound_instance_volume", decision.nativeSoundInstanceVolume());
        row.put("native_intrinsic_amplitude", decision.nativeIntrinsicAmplitude());
        row.put("native_transition_envelope", decision.nativeTransitionEnvelope());
        row.put("native_proximity_factor", decision.nativeProximityFactor());
        row.put("managed_intrinsic_amplitude", decision.managedIntrinsicAmplitude());
        row.put("group_gain_scalar", decision.groupScalar());
        row.put("category_volume", decision.categoryVolume());
        row.put("master_volume", decision.masterVolume());
        row.put("listener_distance", decision.listenerDistance());
        row.put("volume_submitted_to_channel", decision.volumeSubmittedToChannel());
        row.put("final_openal_gain_readback", value.finalOpenAlGainReadback());
        row.put("openal_distance_model_readback", value.openAlDistanceModelReadback());
        row.put("openal_maximum_distance_readback", value.openAlMaximumDistanceReadback());
        row.put("openal_reference_distance_readback", value.openAlReferenceDistanceReadback());
        row.put("openal_rolloff_readback", value.openAlRolloffReadback());
        row.put("effective_combined_gain", value.effectiveCombinedGain());
        row.put("effective_combined_gain_basis", value.effectiveCombinedGainBasis());
        row.put("volume_authority_reason", value.volumeAuthorityReason());
        row.put("native_distance_fade_removed", value.nativeDistanceFadeRemoved());
        // Every range field below checks range for null on its own line. A new field added here
        // needs the same guard, or a thruster without range data will throw instead of writing
        // null.
        var range = value.rangeAuthority();
        row.put("commanded_redstone", range == null ? null : range.commandedRedstone());
        row.put("commanded_digital", range == null ? null : range.commandedDigital());
        row.put("control_mode", range == null ? null : range.controlMode());
        row.put("commanded_power", range == null ? null : range.commandedPower());
        row.put("effective_throttle", range == null ? null : range.effectiveThrottle());
        row.put("startup_progress", range == null ? null : range.startupProgress());
        row.put("raw_current_thrust", range == null ? null : range.rawCurrentThrust());
        row.put("current_thrust_kn", range == null ? null : range.currentThrustKn());
        row.put("configured_target_thrust", range == null ? null : range.configuredTargetThrust());
        row.put("range_input_thrust_kn", range == null ? null : range.rangeInputThrustKn());
        row.put("range_input_reason", range == null ? null : range.rangeInputReason());
        row.put("target_range", range == null ? null : range.targetRange());
        row.put("smoothed_range", range == null ? null : range.smoothedRange());
        row.put("openal_maximum_target", range == null ? null : range.openAlMaximumTarget());
        row.put("openal_maximum_readback", range == null ? null : range.openAlMaximumReadback());
        row.put("openal_reference_readback", range == null ? null : range.openAlReferenceReadback());
        row.put("range_update_reason", range == null ? null : range.rangeUpdateReason());
        row.put("range_update_suppressed_reason", range == null ? null : range.rangeUpdateSuppressedReason());
        row.put("controller_resolution", range == null ? null : range.controllerResolution());
        // The position is read only when range is non-null; the ternary does not evaluate the map
        // call otherwise. A null controllerPosition on a non-null range is not guarded and would
        // throw.
        row.put("controller_position", range == null ? null : map(
                "x", range.controllerPosition().getX(),
                "y", range.controllerPosition().getY(),
                "z", range.controllerPosition().getZ()));
        row.put("controller_identity", range == null ? null : range.controllerIdentity());
        row.put("lifecycle_state", range == null ? null : range.lifecycleState());
        return row;
    }

    /**
     * Gives tests access to the private evaluationMap without widening its visibility.
     */
    static Map<String, Object> evaluationMapForTests(
            SpraAcousticEvaluationCapture.Snapshot value)
    {
        return evaluationMap(value);
    }

    /**
     * Every key is prefixed so that inventory fields cannot collide with other keys when rows are
     * merged. The anchor block goes through vec and the region id lists are stored as they are, so
     * those keys are always written, while the other fields use put.
     */
    static Map<String, Object> physicalInventoryMapForTests(
            SpraAcousticEvaluationCapture.MultipathPhysicalInventoryCapture inventory)
    {
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        put(row, "physical_inventory_lineage_id", inventory.lineageId());
        put(row, "physical_inventory_previous_structural_id", inventory.previousStructuralId());
        put(row, "physical_inventory_current_structural_id", inventory.currentStructuralId());
        put(row, "physical_inventory_validation_disposition", inventory.validationDisposition());
        put(row, "physical_inventory_revision_action", inventory.revisionAction());
        put(row, "physical_inventory_previous_area", inventory.previousArea());
        put(row, "physical_inventory_current_area", inventory.currentArea());
        put(row, "physical_inventory_successor_probe_attempted", inventory.successorProbeAttempted());
        put(row, "physical_inventory_successor_probe_outcome", inventory.successorProbeOutcome());
        put(row, "physical_inventory_successor_candidate_count", inventory.successorCandidateCount());
        put(row, "physical_inventory_successor_overlap_area", inventory.successorOverlapArea());
        put(row, "physical_inventory_probe_complete", inventory.successorProbeComplete());
        put(row, "physical_inventory_probe_budget_exhausted", inventory.successorProbeBudgetExhausted());
        put(row, "physical_inventory_closure_confirmed", inventory.closureConfirmed());
        put(row, "physical_inventory_closure_evidence_kind", inventory.closureEvidenceKind());
        put(row, "physical_inventory_broad_discovery_required", inventory.broadDiscoveryRequired());
        put(row, "physical_inventory_broad_discovery_reason", inventory.broadDiscoveryReason());
        put(row, "physical_listener_region_membership", inventory.listenerSide());
        put(row, "physical_source_region_membership", inventory.sourceRegionMembership());
        put(row, "physical_endpoint_authority", inventory.endpointAuthority());
        put(row, "physical_listener_anchor_space", inventory.listenerAnchorSpace());
        row.put("physical_listener_anchor_block", vec(inventory.listenerAnchorBlock()));
        put(row, "physical_listener_anchor_component", inventory.listenerAnchorComponent());
        row.put("physical_listener_target_region_ids", inventory.listenerTargetRegionIds());
        row.put("physical_exterior_target_region_ids", inventory.exteriorTargetRegionIds());
        put(row, "physical_endpoint_nodes_expanded", inventory.targetedNodesExpanded());
        put(row, "physical_endpoint_budget_exhausted", inventory.endpointBudgetExhausted());
        put(row, "physical_endpoint_ambiguous", inventory.endpointAmbiguous());
        put(row, "diagnostic_signed_surface_distance", inventory.signedListenerDistance());
        put(row, "legacy_exterior_candidates_seen", inventory.legacyCandidatesSeen());
        put(row, "legacy_exterior_candidates_suppressed", inventory.legacyCandidatesSuppressed());
        put(row, "legacy_exterior_suppression_reason", inventory.legacySuppressionReason());
        row.put("legacy_exterior_claimed_lineage_ids", inventory.legacyClaimedLineageIds());
        put(row, "legacy_exterior_closed_lineage_suppression", inventory.legacyClosedLineageSuppressions());
        return row;
    }

    // Canonical aperture id of the first matching route that has one, otherwise "unavailable".
    private static String recoveryPhysicalLineage(
            SpraAcousticEvaluationCapture.Snapshot value,
            String routeId)
    {
        for (var route : value.multipathRoutes()) {
            if (!Objects.equals(routeId, route.routeId())) {
                continue;
            }
            var aperture = route.canonicalAperture();
            // An aperture counts only if it is non-null, marked available, and its id is non-null
            // and not blank. For example, an id of "  " is rejected and the scan continues.
            if (aperture != null
                    && aperture.available()
                    && aperture.canonicalApertureId() != null
                    && !aperture.canonicalApertureId().isBlank()) {
                return aperture.canonicalApertureId();
            }
        }
        // When no route qualifies, the fixed text "unavailable" is returned instead of null, so
        // callers always get a string.
        return "unavailable";
    }

    /**
     * Writes three keys derived from the prefix; for example, prefix "reflection" gives
     * reflection_count, reflection_median and reflection_maximum. The count is always written,
     * while median and maximum go through put.
     */
    private static void putPathStatistics(
            Map<String, Object> row,
            String prefix,
            SpraAcousticEvaluationCapture.PathStatistics statistics)
    {
        row.put(prefix + "_count", statistics.count());
        put(row, prefix + "_median", statistics.median());
        put(row, prefix + "_maximum", statistics.maximum());
    }

    /**
     * Converts keys with String.valueOf, so a null key becomes "null". Two keys that render to the
     * same text keep only the later value. The insertion order follows the iteration order of the
     * source map.
     */
    private static Map<String, Object> stringKeyMap(Map<?, ?> values) {
        LinkedHashMap<String, Object> mapped = new LinkedHashMap<>();
        values.forEach((key, value) -> mapped.put(String.valueOf(key), value));
        return mapped;
    }

    /**
     * Builds one ordered row per sample. The result is an unmodifiable list from Stream.toList,
     * and an empty input gives an empty list.
     */
    private static List<Map<String, Object>> reflectionPathSamples(
            List<SpraAcousticEvaluationCapture.ReflectionPathSample> samples)
    {
        return samples.stream().map(sample -> {
            Map<String, Object> row = new LinkedHashMap<>();
            // The space id and suppression reason are optional and go through put. The distances,
            // weights and energies are always written.
            put(row, "acoustic_space_id", sample.acousticSpaceId());
            row.put("direct_distance", sample.directDistance());
            row.put("initial_hit_distance", sample.initialHitDistance());
            row.put("total_path_distance", sample.totalPathDistance());
            row.put("excess_path_distance", sample.excessPathDistance());
            row.put("bounce_count", sample.bounceCount());
            row.put("escaped_after_hit", sample.escapedAfterHit());
            row.put("distance_weight", sample.distanceWeight());
            row.put("bounce_weight", sample.bounceWeight());
            row.put("escape_weight", sample.escapeWeight());
            row.put("path_weight", sample.pathWeight());
            put(row, "suppression_reason", sample.suppressionReason());
            row.put("raw_normalized_energy", sample.rawNormalizedEnergy());
            row.put("weighted_normalized_energy", sample.weightedNormalizedEnergy());
            row.put("lane_energy", sample.laneEnergy());
            return row;
        }).toList();
    }

    /**
     * Gives tests access to the private performanceMap.
     */
    static Map<String, Object> performanceMapForTests(
            SoundPhysicsPerfDiagnostics.Snapshot value)
    {
        return performanceMap(value);
    }

    /**
     * Groups the performance snapshot into fixed sections. Timing entries all share the
     * durationMap shape, and the three native OpenAL channels share the openAlWorkMap shape, so
     * every sub-map under a section has the same keys.
     */
    private static Map<String, Object> performanceMap(
            SoundPhysicsPerfDiagnostics.Snapshot value)
    {
        return map(
                "capture", map(
                        "state", value.capture().state(),
                        "requested_seconds", value.capture().requestedSeconds(),
                        "remaining_seconds", value.capture().remainingSeconds()),
                "sound_starts", map(
                        "total", value.soundStarts().total(),
                        "this_tick", value.soundStarts().thisTick(),
                        "max_per_tick", value.soundStarts().maximumPerTick(),
                        "throttled", value.soundStarts().throttled(),
                        "impact_deduped", value.soundStarts().impactDeduped()),
                "timings", map(
                        "process_sound", durationMap(value.timings().processSound()),
                        "evaluate_environment", durationMap(value.timings().evaluateEnvironment()),
                        "calculate_occlusion", durationMap(value.timings().calculateOcclusion()),
                        "run_occlusion", durationMap(value.timings().runOcclusion()),
                        "acoustic_raycast", durationMap(value.timings().acousticRayCast()),
                        "sable_snapshot_build", durationMap(value.timings().sableSnapshotBuild()),
                        "ray_render", durationMap(value.timings().rayRender()),
                        "level_clone_build", durationMap(value.timings().levelCloneBuild()),
                        "multipath_listener_geometry", durationMap(value.timings().multipathListenerGeometry()),
                        "multipath_structural_build", durationMap(value.timings().multipathStructuralBuild()),
                        "multipath_endpoint_solve", durationMap(value.timings().multipathEndpointSolve()),
                        "multipath_dynamic_qualification", durationMap(value.timings().multipathDynamicQualification()),
                        "multipath_recorder_capture", durationMap(value.timings().multipathRecorderCapture())),
                "work", map(
                        "sable_candidate_tests", value.work().sableCandidateTests(),
                        "moving_evaluations", value.work().movingEvaluations(),
                        "snapshot_unchanged_reuses", value.work().snapshotUnchangedReuses(),
                        "snapshot_geometry_rebuilds", value.work().snapshotGeometryRebuilds(),
                        "snapshot_chunks_copied", value.work().snapshotChunksCopied(),
                        "snapshot_chunks_reused", value.work().snapshotChunksReused(),
                        "snapshot_sections_copied", value.work().snapshotSectionsCopied(),
                        "snapshot_sections_reused", value.work().snapshotSectionsReused(),
                        "multipath_geometry_cache_hits", value.work().multipathGeometryCacheHits(),
                        "multipath_geometry_cache_misses", value.work().multipathGeometryCacheMisses(),
                        "multipath_cross_group_snapshot_reuses", value.work().multipathCrossGroupSnapshotReuses(),
                        "multipath_attachment_ray_calls", value.work().multipathAttachmentRayCalls()),
                "multipath_structural", map(
                        "primitive_hits", value.multipathStructural().structuralPrimitiveHits(),
                        "primitive_builds", value.multipathStructural().structuralPrimitiveBuilds(),
                        "block_topology_hits", value.multipathStructural().blockTopologyHits(),
                        "block_topology_builds", value.multipathStructural().blockTopologyBuilds(),
                        "local_face_hits", value.multipathStructural().localFaceHits(),
                        "local_face_builds", value.multipathStructural().localFaceBuilds(),
                        "avoided_topology_lookups", value.multipathStructural().avoidedTopologyLookups(),
                        "anchor_resolutions", value.multipathStructural().anchorResolutions(),
                        "endpoint_solves", value.multipathStructural().endpointSolves(),
                        "qualification_calls", value.multipathStructural().qualificationCalls(),
                        "cross_group_reuses", value.multipathStructural().crossGroupStructuralReuses()),
                "prep", map(
                        "metadata_by_path", value.prep().metadataByPath(),
                        "state_constructed", value.prep().stateConstructed(),
                        "state_refreshed", value.prep().stateRefreshed()),
                "direct", map(
                        "hits", value.direct().hits(),
                        "misses", value.direct().misses(),
                        "invalidation_reasons", value.direct().invalidationReasons()),
                "group", map(
                        "published", value.group().published(),
                        "reused", value.group().reused(),
                        "same_tick_republished", value.group().sameTickRepublished(),
                        "tick_expired", value.group().tickExpired(),
                        "wall_expired", value.group().wallTimeExpired()),
                "rays", map(
                        "center_paths", value.rays().centerPaths(),
                        "disk_samples", value.rays().diskSamples(),
                        "reflection_primary", value.rays().reflectionPrimary(),
                        "reflection_bounce", value.rays().reflectionBounce(),
                        "open_field_logical", value.rays().openFieldLogical(),
                        "open_field_legs", value.rays().openFieldLegs()),
                "portal", map(
                        "listener_builds", value.portal().listenerBuilds(),
                        "listener_hits", value.portal().listenerHits(),
                        "source_qualifications", value.portal().sourceQualifications(),
                        "attachment_rays", value.portal().attachmentRays()),
                "maintenance", map(
                        "identity_scans", value.maintenance().identityEntriesScanned(),
                        "doppler_stale_scans", value.maintenance().dopplerStaleEntriesScanned(),
                        "snapshots", value.maintenance().detailedSnapshotsConstructed(),
                        "fingerprints", value.maintenance().detailedFingerprintsConstructed(),
                        "history", value.maintenance().policyHistoryRecordsConstructed(),
                        "portal_details", value.maintenance().portalDetailRecordsConstructed()),
                "openal", map(
                        "environment_applications", value.openAl().environmentApplications(),
                        "environment_application_failures", value.openAl().environmentApplicationFailures(),
                        "active_source_filters", value.openAl().activeSourceFilters(),
                        "ordinary", openAlWorkMap(value.nativeOpenAl().ordinary()),
                        "multipath_efx", openAlWorkMap(value.nativeOpenAl().multipathEfx()),
                        "renderer", openAlWorkMap(value.nativeOpenAl().renderer())));
    }

    /**
     * One OpenAL work counter set with a fixed four-key layout, used for the ordinary,
     * multipath_efx and renderer channels alike.
     */
    private static Map<String, Object> openAlWorkMap(SoundPhysicsPerfDiagnostics.OpenAlWorkSnapshot value) {
        return map(
                "reads", value.reads(),
                "writes", value.writes(),
                "attachments", value.attachments(),
                "exact_noops", value.exactNoOps());
    }

    /**
     * Timings are kept in nanoseconds. The p50 and p95 values are written as upper bounds, under
     * key names that say so, not as exact percentiles. total_nanos divided by count gives the
     * mean; a count of zero has no mean.
     */
    private static Map<String, Object> durationMap(SoundPhysicsPerfDiagnostics.DurationSnapshot value) {
        return map(
                "count", value.count(),
                "total_nanos", value.totalNanos(),
                "p50_upper_bound_nanos", value.p50UpperBoundNanos(),
                "p95_upper_bound_nanos", value.p95UpperBoundNanos(),
                "max_nanos", value.maxNanos());
    }

    /**
     * Groups the policy counters under one key per subsystem: acoustic, environment, overload,
     * propeller and records. The inner key names are reused across groups, such as "seen" and
     * "start_events", so they are only unique within their group.
     */
    private static Map<String, Object> policyMap(SoundPhysicsPolicyDiagnostics.Snapshot policy) {
        // Nested map calls keep group order and key order as written, since map returns a
        // LinkedHashMap.
        return map(
                "acoustic", map(
                        "skipped_relative", policy.acoustic().skippedRelative(),
                        "skipped_no_attenuation", policy.acoustic().skippedNoAttenuation(),
                        "skipped_category", policy.acoustic().skippedCategory(),
                        "skipped_denylist", policy.acoustic().skippedDenylist(),
                        "allowed_by_allowlist", policy.acoustic().allowedByAllowlist(),
                        "ambient_skipped", policy.acoustic().ambientSkipped(),
                        "ambient_allowed", policy.acoustic().ambientAllowed()
                ),
                "environment", map(
                        "reset_skips", policy.environment().resetSkips(),
                        "untouched_skips", policy.environment().untouchedSkips(),
                        "processed_normally", policy.environment().processedNormally()
                ),
                "overload", map(
                        "nearest_applied", policy.overload().nearestApplied(),
                        "direct_only_applied", policy.overload().directOnlyApplied(),
                        "failed", policy.overload().failed(),
                        "untouched", policy.overload().untouched()
                ),
                "propeller", map(
                        "seen", policy.propeller().seen(),
                        "start_events", policy.propeller().startEvents(),
                        "moving_updates", policy.propeller().movingUpdates(),
                        "processed_acoustic", policy.propeller().processedAcoustic(),
                        "processed_doppler", policy.propeller().processedDoppler(),
                        "muffled_or_filtered", policy.propeller().muffledOrFiltered(),
                        "skipped_untouched", policy.propeller().skippedUntouched()
                ),
                "records", map(
                        "seen", policy.records().seen(),
                        "streaming_events", policy.records().streamingEvents(),
                        "start_events", policy.records().startEvents(),
                        "allowed_by_config", policy.records().allowedByConfig(),
                        "allowed_by_test_mode", policy.records().allowedByTestMode(),
                        "processed_acoustic", policy.records().processedAcoustic(),
                        "processed_doppler", policy.records().processedDoppler(),
                        "skipped_zero_position", policy.records().skippedZeroPosition()
                )
        );
    }

    /**
     * Flat record of EFX state and filter counters; reason fields are copied as they stand and may
     * be whatever the snapshot holds when nothing has happened yet.
     */
    private static Map<String, Object> audioMap(SoundPhysics.AudioSnapshot audio) {
        return map(
                "efx_initialized", audio.efxInitialized(),
                "efx_init_count", audio.efxInitCount(),
                "efx_destroy_count", audio.efxDestroyCount(),
                "efx_last_init_reason", audio.efxLastInitReason(),
                "efx_last_destroy_reason", audio.efxLastDestroyReason(),
                "active_aux_slots", audio.activeAuxSlots(),
                "max_aux_sends", audio.maxAuxSends(),
                "active_per_source_filters", audio.activePerSourceFilters(),
                "per_source_filters_created", audio.perSourceFiltersCreated(),
                "per_source_filters_deleted", audio.perSourceFiltersDeleted(),
                "shared_direct_filter_writes", audio.sharedDirectFilterWrites()
        );
    }

    /**
     * Flat record of source recovery state. Counters and "latest_*" fields are copied together
     * from one snapshot so they describe the same moment.
     */
    private static Map<String, Object> recoveryMap(AudioSourceRecovery.Snapshot recovery) {
        return map(
                "volume_mute_epoch", recovery.volumeMuteEpoch(),
                "muted_update_skips", recovery.mutedUpdateSkips(),
                "invalid_openal_sources", recovery.invalidOpenAlSources(),
                "stale_sources_pruned", recovery.staleSourcesPruned(),
                "recoveries", recovery.recoveries(),
                "tracked_invalid_sources", recovery.trackedInvalidSources(),
                "updates_suspended", recovery.updatesSuspended(),
                "latest_invalid_sound", recovery.latestInvalidSound(),
                "latest_invalid_category", recovery.latestInvalidCategory(),
                "latest_invalid_reason", recovery.latestInvalidReason(),
                "latest_recovery_reason", recovery.latestRecoveryReason(),
                "recovery_pending", recovery.recoveryPending()
        );
    }

    /**
     * When includeSources is false, "sources" is an empty list rather than absent or null, so the
     * record keeps the same shape either way.
     */
    private static Map<String, Object> recordsMap(RecordDiagnostics.Snapshot records, boolean includeSources) {
        return map(
                "start_events", records.startEvents(),
                "moving_updates", records.movingUpdates(),
                "acoustic_processed", records.acousticProcessed(),
                "doppler_registered", records.dopplerRegistered(),
                "doppler_updated", records.dopplerUpdated(),
                "stale_after_reset", records.staleAfterReset(),
                "expired_watches", records.expiredWatches(),
                "watch_active", records.watchActive(),
                "watch_remaining_seconds", records.watchRemainingSeconds(),
                "tracked_sources", records.trackedSources(),
                "latest_message", records.latestMessage(),
                "sources", includeSources ? recordSourcesMap(records.sources()) : List.of()
        );
    }

    /**
     * One map per record source, in the order the snapshot lists them; an empty source list yields
     * an empty list.
     */
    private static List<LinkedHashMap<String, Object>> recordSourcesMap(
            List<RecordDiagnostics.SourceSnapshot> sources
    ) {
        // Position is written inline as x, y, z here, while the Doppler helpers use vectorMap;
        // both give the same three keys.
        return sources.stream()
                .map(source -> map(
                        "source_id", source.sourceId(),
                        "sound_id", source.soundId(),
                        "category", source.category(),
                        "class_name", source.className(),
                        "position", map("x", source.position().x(), "y", source.position().y(), "z", source.position().z()),
                        "streaming", source.streaming(),
                        "start_seen", source.startSeen(),
                        "moving_update_seen", source.movingUpdateSeen(),
                        "acoustic_processed", source.acousticProcessed(),
                        "doppler_registered", source.dopplerRegistered(),
                        "doppler_updated", source.dopplerUpdated(),
                        "invalidated", source.invalidated(),
                        "acoustic_decision", source.acousticDecision(),
                        "doppler_decision", source.dopplerDecision(),
                        "direct_cutoff", source.latestDirectCutoff(),
                        "direct_gain", source.latestDirectGain(),
                        "occlusion", source.latestOcclusion(),
                        "age_ms", source.ageMillis()
                ))
                .toList();
    }

    /**
     * Listener state first, then engine-wide counters, recent skips and optional per-source
     * detail. Recent skips are always included regardless of includeSources.
     */
    private static Map<String, Object> dopplerMap(DopplerEngine.Snapshot doppler, boolean includeSources) {
        // Read once so all listener fields come from the same listener snapshot.
        DopplerEngine.ListenerSnapshot listener = doppler.listener();
        // "velocity" holds the sampled listener velocity, not the difference of the current and
        // previous positions written beside it.
        return map(
                "listener", map(
                        "current_position", vectorMap(listener.currentPosition()),
                        "previous_position", vectorMap(listener.previousPosition()),
                        "velocity", vectorMap(listener.sampledVelocity()),
                        "velocity_source", listener.velocitySource(),
                        "sample_count", listener.sampleCount(),
                        "last_delta_ticks", listener.lastDeltaTicks(),
                        "rejected_reason", listener.rejectedReason(),
                        "reliable", listener.reliable()
                ),
                "tracked_source_count", doppler.trackedSourceCount(),
                "latest_skip_reason", doppler.latestSkipReason(),
                "active_forced_pitches", doppler.activeForcedPitches(),
                "pending_forced_pitches", doppler.pendingForcedPitches(),
                "source_overflow_count", doppler.sourceOverflowCount(),
                "recent_skips", doppler.recentSkips().stream()
                        .map(skip -> map(
                                "wall_time_ms", skip.wallTimeMillis(),
                                "game_tick", skip.gameTick(),
                                "source_id", skip.sourceId(),
                                "sound_id", skip.soundId(),
                                "original_class", skip.originalSoundInstanceClass(),
                                "current_class", skip.currentSoundInstanceClass(),
                                "delegating_class", skip.delegatingSoundInstanceClass(),
                                "policy_reason", skip.policyReason()
                        ))
                        .toList(),
                "sources", includeSources ? dopplerSourcesMap(doppler.sources()) : List.of()
        );
    }

    /**
     * One map per tracked Doppler source in snapshot order. Pitch fields cover the base pitch, the
     * value read before writing, the OpenAL readback and the drift between writes, so a mismatch
     * between them can be read from a single record.
     */
    private static List<LinkedHashMap<String, Object>> dopplerSourcesMap(
            List<DopplerEngine.SourceSnapshot> sources
    ) {
        // Every vector field is passed through vectorMap, so each source snapshot must supply
        // non-null position and velocity vectors.
        return sources.stream()
                .map(source -> map(
                        "source_id", source.sourceId(),
                        "sound_id", source.soundId(),
                        "category", source.category(),
                        "sound_instance_class", source.soundInstanceClass(),
                        "position", vectorMap(source.position()),
                        "velocity", vectorMap(source.velocity()),
                        "velocity_source", source.velocitySource(),
                        "reliable_velocity", source.reliableVelocity(),
                        "velocity_sample_count", source.velocitySampleCount(),
                        "last_update_game_tick", source.lastUpdateGameTick(),
                        "target_multiplier", source.targetMultiplier(),
                        "smoothed_multiplier", source.smoothedMultiplier(),
                        "last_applied_pitch", source.lastAppliedPitch(),
                        "radial_velocity", source.radialVelocity(),
                        "relative_speed_line_of_sight", source.relativeSpeedAlongLineOfSight(),
                        "applied", source.applied(),
                        "age_ms", source.ageMillis(),
                        "source_generation", source.sourceGeneration(),
                        "original_class", source.originalSoundInstanceClass(),
                        "current_class", source.currentSoundInstanceClass(),
                        "delegating_class", source.delegatingSoundInstanceClass(),
                        "base_pitch", source.basePitch(),
                        "pre_write_pitch", source.preWritePitch(),
                        "openal_pitch_readback", source.openAlPitchReadback(),
                        "prior_write_drift", source.priorWriteDrift(),
                        "overwrite_result", source.overwriteResult(),
                        "pitch_decision", source.pitchDecision(),
                        "known_propeller", source.knownPropeller(),
                        "explicitly_targeted", source.explicitlyTargeted()
                ))
                .toList();
    }

    /**
     * Builds the per-source Doppler evaluation record and attaches the train pitch authority state
     * for the same source id and generation. The returned map always carries both
     * "train_doppler_pitch_authority" and "train_whistle_pitch_authority" keys; either may hold
     * null, so readers should test the value, not the key.
     */
    private static Map<String, Object> dopplerEvaluationMap(
            DopplerEngine.DopplerEvaluationSnapshot snapshot
    ) {
        // The authority is looked up by source id and generation together, so a snapshot for a
        // reused source id with a different generation is kept apart from this evaluation.
        TrainDopplerPitchAuthority.Snapshot authority =
                TrainDopplerPitchAuthority.snapshot(snapshot.sourceId(), snapshot.sourceGeneration());
        // Kept as a LinkedHashMap rather than a plain Map because two more keys are put after
        // construction, and insertion order keeps them at the end of the record.
        LinkedHashMap<String, Object> map = map(
                "source_id", snapshot.sourceId(),
                "source_generation", snapshot.sourceGeneration(),
                "sound_id", snapshot.soundId(),
                "category", snapshot.category(),
                "original_class", snapshot.originalClassName(),
                "current_class", snapshot.currentClassName(),
                "delegating_class", snapshot.delegatingClassName(),
                "policy_class", snapshot.policyClassName(),
                "policy_apply", snapshot.policyApply(),
                "policy_reason", snapshot.policyReason(),
                "emitter_family", snapshot.emitterFamily(),
                "configured_strength", snapshot.configuredStrength(),
                "effective_strength", snapshot.effectiveStrength(),
                "diagnostic_strength_override", snapshot.diagnosticStrengthOverride(),
                "source_position", vectorMap(snapshot.sourcePosition()),
                "source_velocity", vectorMap(snapshot.sourceVelocity()),
                "source_presentation_velocity", vectorMap(snapshot.sourceVelocity()),
                "source_authoritative_velocity", vectorMap(snapshot.sourceAuthoritativeVelocity()),
                "listener_position", vectorMap(snapshot.listenerPosition()),
                "listener_velocity", vectorMap(snapshot.listenerVelocity()),
                "source_velocity_epoch", snapshot.sourceVelocityEpoch(),
                "listener_velocity_epoch", snapshot.listenerVelocityEpoch(),
                "source_velocity_reliable", snapshot.sourceVelocityReliable(),
                "source_authoritative_velocity_reliable", snapshot.sourceAuthoritativeVelocityReliable(),
                "listener_velocity_reliable", snapshot.listenerVelocityReliable(),
                "source_velocity_transition_reason", snapshot.sourceVelocityTransitionReason(),
                "source_velocity_reliability_reason", snapshot.sourceVelocityReliabilityReason(),
                "listener_velocity_reliability_reason", snapshot.listenerVelocityReliabilityReason(),
                "radial_relative_velocity_blocks_per_second", snapshot.radialRelativeVelocity(),
                "target_multiplier", snapshot.targetMultiplier(),
                "smoothed_multiplier", snapshot.smoothedMultiplier(),
                "vanilla_base_pitch", snapshot.basePitch(),
                "requested_final_pitch", snapshot.requestedFinalPitch(),
                "final_openal_pitch_readback", snapshot.finalOpenAlPitchReadback(),
                "pre_write_openal_pitch", snapshot.preWriteOpenAlPitch(),
                "prior_write_drift", snapshot.priorWriteDrift(),
                "overwrite_result", snapshot.overwriteResult(),
                "pitch_written", snapshot.pitchWritten()
        );
        // Only a bound authority produces a nested record; otherwise the value is null. Velocity,
        // position and reliability fields here are copied from the evaluation snapshot, while
        // pitch, multiplier and writer fields come from the authority, so the two halves can
        // disagree when they were sampled at different moments.
        Map<String, Object> trainAuthority = authority.bound()
                ? map(
                        "source_identity", authority.identity(),
                        "marker", authority.marker(),
                        "family", authority.family(),
                        "sound_instance_class", authority.soundInstanceClass(),
                        "source_generation", authority.generation(),
                        "logical_emitter_key", authority.emitterKey(),
                        "ownership", authority.managed() ? "managed_spra" : "native_create",
                        "audible_layer", authority.identity(),
                        "source_world_position", vectorMap(snapshot.sourcePosition()),
                        "source_authoritative_velocity", vectorMap(snapshot.sourceAuthoritativeVelocity()),
                        "source_presentation_velocity", vectorMap(snapshot.sourceVelocity()),
                        "listener_world_velocity", vectorMap(snapshot.listenerVelocity()),
                        "source_velocity_reliable", snapshot.sourceVelocityReliable(),
                        "source_authoritative_velocity_reliable", snapshot.sourceAuthoritativeVelocityReliable(),
                        "source_velocity_transition_reason", snapshot.sourceVelocityTransitionReason(),
                        "listener_velocity_reliable", snapshot.listenerVelocityReliable(),
                        "source_velocity_epoch", snapshot.sourceVelocityEpoch(),
                        "listener_velocity_epoch", snapshot.listenerVelocityEpoch(),
                        "radial_direction", radialDirection(snapshot.radialRelativeVelocity()),
                        "radial_relative_velocity", snapshot.radialRelativeVelocity(),
                        "target_multiplier", authority.targetMultiplier(),
                        "smoothed_multiplier", authority.dopplerMultiplier(),
                        "authored_incoming_pitch", authority.authoredPitch(),
                        "provisional_direct_pitch", authority.provisionalDirectPitch(),
                        "provisional_direct_pre_write_pitch", authority.provisionalDirectPreWritePitch(),
                        "provisional_direct_readback_pitch", authority.provisionalDirectReadbackPitch(),
                        "channel_pre_write_observed_pitch", authority.channelPreWriteObservedPitch(),
                        "channel_composed_pitch", authority.channelComposedPitch(),
                        "post_channel_readback_pitch", authority.postChannelReadbackPitch(),
                        "next_update_observed_pitch", authority.nextUpdateObservedPitch(),
                        "provisional_prior_write_drift", authority.provisionalPriorWriteDrift(),
                        "provisional_overwrite_result", authority.provisionalOverwriteResult(),
                        "prior_write_drift", authority.priorWriteDrift(),
                        "prior_write_drift_classification", authority.priorWriteDriftClassification(),
                        "provisional_writer", authority.provisionalWriter(),
                        "channel_overwrite_result", authority.channelOverwriteResult(),
                        "final_writer", authority.lastWriter(),
                        "openal_position", vec(authority.openAlPosition()),
                        "openal_velocity", vec(authority.openAlVelocity()),
                        "openal_listener_velocity", vec(authority.openAlListenerVelocity()),
                        "native_velocity_commanded", authority.nativeVelocityCommanded(),
                        "native_velocity_zero", authority.nativeVelocityZero(),
                        // Inactive when the source velocity is zero and the listener velocity is negligible.
                        "native_doppler_inactive",
                        authority.nativeVelocityZero()
                                && authority.openAlListenerVelocity().lengthSqr() <= 1.0e-10D,
                        "native_doppler_factor", authority.nativeDopplerFactor(),
                        "native_speed_of_sound", authority.nativeSpeedOfSound()
                )
                : null;
        // Written even when null so the key set of every evaluation record stays the same.
        map.put("train_doppler_pitch_authority", trainAuthority);

        // The train authority is repeated under the whistle key for moving whistle identities.
        boolean movingWhistleAuthority = authority.bound()
                && ("managed_train_manual_whistle_release".equals(authority.identity())
                || "managed_train_arrival_whistle".equals(authority.identity()));
        // Shares the very same map instance as the train authority entry instead of a copy, so
        // both keys serialize identical content for the two whistle identities and null for every
        // other identity.
        map.put(
                "train_whistle_pitch_authority",
                movingWhistleAuthority ? trainAuthority : null
        );
        // Callers receive the mutable map, so later puts by a caller would show under both
        // authority keys only if they write into the nested instance.
        return map;
    }

    /**
     * Classifies the radial relative velocity with a dead band of RADIAL_VELOCITY_EPSILON on each
     * side. Negative values mean the gap is closing. For example, -2.0E-6 gives "approach", 2.0E-6
     * gives "recession", and -5.0E-7 or exactly plus or minus 1.0E-6 gives "neutral".
     */
    private static String radialDirection(double radialVelocity) {
        // Strict comparison: a value equal to the negative epsilon falls through to "neutral".
        if (radialVelocity < -RADIAL_VELOCITY_EPSILON) {
            return "approach";
        }
        // Also strict, so the positive epsilon itself stays "neutral".
        if (radialVelocity > RADIAL_VELOCITY_EPSILON) {
            return "recession";
        }
        // Reached for values inside the band and also for NaN, because every comparison with NaN
        // is false.
        return "neutral";
    }

    /**
     * Expects a non-null vector; a null argument fails when its accessors are called.
     */
    private static Map<String, Object> vectorMap(DopplerEngine.VectorSnapshot vector) {
        return map("x", vector.x(), "y", vector.y(), "z", vector.z());
    }

    /**
     * Same includeSources rule as the other helpers: per-source detail or an empty list.
     */
    private static Map<String, Object> propellerRangeMap(
            PropellerLongRangeAudio.Snapshot propellerRange,
            boolean includeSources
    ) {
        // Per-source entries carry the OpenAL distance settings next to the smoothed range and
        // listener distance, so an applied range can be checked against where the listener
        // actually was.
        return map(
                "profile", propellerRange.profile(),
                "seen", propellerRange.seen(),
                "applied", propellerRange.applied(),
                "skipped", propellerRange.skipped(),
                "invalid_source", propellerRange.invalidSource(),
                "profile_fallback", propellerRange.profileFallback(),
                "reflection_profile", propellerRange.reflectionProfile(),
                "far_field_applied", propellerRange.farFieldApplied(),
                "reverb_skipped", propellerRange.reverbSkipped(),
                "tracked_sources", propellerRange.trackedSources(),
                "latest_skip_reason", propellerRange.latestSkipReason(),
                "sources", includeSources
                        ? propellerRange.sources().stream()
                        .map(source -> map(
                                "source_id", source.sourceId(),
                                "sound_id", source.soundId(),
                                "category", source.category(),
                                "class_name", source.soundInstanceClass(),
                                "range_profile", source.rangeProfile(),
                                "smoothed_range", source.smoothedRange(),
                                "pitch", source.pitch(),
                                "volume", source.volume(),
                                "openal_max_distance", source.openAlMaxDistance(),
                                "openal_reference_distance", source.openAlReferenceDistance(),
                                "openal_rolloff", source.openAlRolloff(),
                                "range_applied", source.rangeApplied(),
                                "listener_distance", source.listenerDistance(),
                                "far_field_amount", source.farFieldAmount(),
                                "age_ms", source.ageMillis()
                        ))
                        .toList()
                        : List.of()
        );
    }

    /**
     * Flat record of outside-exposure sampling, compensation and enclosure state. Old and new
     * gain, cutoff and occlusion pairs hold the values before and after compensation for the
     * latest source.
     */
    private static Map<String, Object> exposureMap(PropellerOutsideExposure.Snapshot exposure) {
        return map(
                "sampled", exposure.sampled(),
                "cache_hits", exposure.cacheHits(),
                "fail_closed", exposure.failClosed(),
                "sample_failures", exposure.sampleFailures(),
                "compensation_attempts", exposure.compensationAttempts(),
                "compensation_applied", exposure.compensationApplied(),
                "cached_compensation_applied", exposure.cachedCompensationApplied(),
                "compensation_skipped", exposure.compensationSkipped(),
                "latest_source_id", exposure.latestSourceId(),
                "latest_sound", exposure.latestSound(),
                "raw_exposure", exposure.rawExposure(),
                "smoothed_exposure", exposure.smoothedExposure(),
                "exposure_samples", exposure.exposureSamples(),
                "open_rays", exposure.openRays(),
                "scene_type", exposure.sceneType(),
                "exposure_fail_closed", exposure.exposureFailClosed(),
                "compensation_mode", exposure.compensationMode(),
                "latest_skip_reason", exposure.latestSkipReason(),
                "old_gain", exposure.oldGain(),
                "new_gain", exposure.newGain(),
                "old_cutoff", exposure.oldCutoff(),
                "new_cutoff", exposure.newCutoff(),
                "old_occlusion", exposure.oldOcclusion(),
                "new_occlusion", exposure.newOcclusion(),
                "shelter", exposure.shelter(),
                "outside_exposure", exposure.outsideExposure(),
                "shelter_enclosure_factor", exposure.shelterEnclosureFactor(),
                "effective_shelter", exposure.effectiveShelter(),
                "dh_strength", exposure.dhStrength(),
                "enclosure_authoritative", exposure.enclosureAuthoritative(),
                "enclosure_reason", exposure.enclosureReason(),
                "overhead_rays", exposure.overheadRays(),
                "authoritative_overhead_rays", exposure.authoritativeOverheadRays(),
                "near_overhead_hits", exposure.nearOverheadHits(),
                "overhead_coverage", exposure.overheadCoverage(),
                "horizontal_rays", exposure.horizontalRays(),
                "authoritative_horizontal_rays", exposure.authoritativeHorizontalRays(),
                "near_horizontal_hits", exposure.nearHorizontalHits(),
                "horizontal_coverage", exposure.horizontalCoverage(),
                "opposed_pairs", exposure.opposedPairs(),
                "authoritative_opposed_pairs", exposure.authoritativeOpposedPairs(),
                "blocked_opposed_pairs", exposure.blockedOpposedPairs(),
                "opposed_coverage", exposure.opposedCoverage(),
                "local_enclosure_radius", exposure.localEnclosureRadius(),
                "raw_enclosure_confidence", exposure.rawEnclosureConfidence(),
                "smoothed_enclosure_confidence", exposure.smoothedEnclosureConfidence(),
                "enclosure_authorized", exposure.enclosureAuthorized(),
                "enclosure_enter_confirmations", exposure.enclosureEnterConfirmations(),
                "enclosure_exit_confirmations", exposure.enclosureExitConfirmations()
        );
    }

    /**
     * Flat record of ray renderer counters. The filtered_* counters give the reasons requests did
     * not become drawn rays.
     */
    private static Map<String, Object> rayRendererMap(RaycastRenderer.Snapshot rayRenderer) {
        return map(
                "sound_bounce_requests", rayRenderer.soundBounceRequests(),
                "occlusion_requests", rayRenderer.occlusionRequests(),
                "rays_added", rayRenderer.raysAdded(),
                "queued_rays", rayRenderer.queuedRays(),
                "render_mode", rayRenderer.renderMode(),
                "ray_filter", rayRenderer.rayFilter(),
                "filtered_by_config", rayRenderer.filteredByConfig(),
                "filtered_by_distance", rayRenderer.filteredByDistance(),
                "filtered_missing_client", rayRenderer.filteredMissingClient(),
                "filtered_by_ray_filter", rayRenderer.filteredByRayFilter(),
                "render_calls", rayRenderer.renderCalls(),
                "rays_expired", rayRenderer.raysExpired(),
                "rays_drawn", rayRenderer.raysDrawn(),
                "external_hook_installed", rayRenderer.externalHookInstalled()
        );
    }

    /**
     * This mirrors the runtime override snapshot one field per key, so the record shows which
     * overrides were active.
     */
    private static Map<String, Object> runtimeOverridesMap(
            DiagnosticRuntimeOverrides.Snapshot value) {
        return map(
                "mode", value.mode(),
                "sound_physics_enabled", value.soundPhysicsEnabled(),
                "force_root_acoustic_provider", value.forceRootAcousticProvider(),
                "sable_acoustics_enabled", value.sableAcousticsEnabled(),
                "doppler_enabled", value.dopplerEnabled(),
                "doppler_strength", value.dopplerStrength(),
                "doppler_min_pitch", value.dopplerMinPitch(),
                "doppler_max_pitch", value.dopplerMaxPitch(),
                "doppler_smoothing_ms", value.dopplerSmoothingMillis(),
                "render_occlusion", value.renderOcclusion());
    }

    private static Map<String, Object> sableMap() {
        // The mod-loaded check comes before any call into SableAcousticIntegration, so that class
        // is not touched when the mod is absent. In that case the row holds only "present": false.
        if (!ModList.get().isLoaded("sable")) {
            return map("present", false);
        }
        // Throwable is caught rather than Exception, so any failure while taking the snapshot,
        // including errors, becomes an "available": false row. This keeps the recording going
        // instead of aborting it.
        try {
            SableAcousticIntegration.Snapshot value = SableAcousticIntegration.snapshot();
            return map(
                    "present", true,
                    "initialized", value.initialized(),
                    "enabled", value.enabled(),
                    "snapshot_present", value.snapshotPresent(),
                    "pose_version", value.poseVersion(),
                    "membership_version", value.membershipVersion(),
                    "game_time", value.gameTime(),
                    "spaces", value.spaces(),
                    "chunks", value.chunks(),
                    "snapshots_built", value.snapshotsBuilt(),
                    "skipped_unfinalized", value.skippedUnfinalized(),
                    "skipped_removed", value.skippedRemoved(),
                    "skipped_failed", value.skippedFailed(),
                    "root_rays", value.rootRays(),
                    "sable_rays", value.sableRays(),
                    "candidate_queries", value.candidateQueries(),
                    "candidate_cache_hits", value.candidateCacheHits(),
                    "source_cache_hits", value.sourceCacheHits(),
                    "source_cache_misses", value.sourceCacheMisses(),
                    "provider_root_fallbacks", value.providerRootFallbacks());
        } catch (Throwable throwable) {
            // The exception message may be null. It is passed through bounded with a limit of 256
            // so that one failure cannot bloat the record.
            return map("present", true, "available", false,
                    "error", bounded(throwable.getMessage(), 256));
        }
    }

    /**
     * This builds one row per recent sound snapshot, in input order. An empty input list gives an
     * empty list.
     */
    private static List<LinkedHashMap<String, Object>> recentSoundsMap(
            List<SoundPhysicsPolicyDiagnostics.RecentSoundSnapshot> values) {
        return values.stream().map(value -> map(
                        "original_sound_id", value.originalSoundId(),
                        "original_class", value.originalClass(),
                        "resolved_sound_id", value.resolvedSoundId(),
                        "resolved_class", value.resolvedClass(),
                        "policy_class", value.policyClass(),
                        "category", value.category(),
                        "relative", value.relative(),
                        "no_attenuation", value.noAttenuation(),
                        "tickable", value.positionalTickable(),
                        "positional_tickable", value.positionalTickable(),
                        "underlying_tickable", value.underlyingTickable(),
                        "underlying_looping", value.underlyingLooping(),
                        "semantic_resolution", value.semanticState().name().toLowerCase(Locale.ROOT),
                        "continuity_reason", value.continuityReason().diagnosticName(),
                        "unwrapped", value.unwrapped(),
                        "unwrap_path", value.unwrapPath(),
                        "known_propeller", value.knownPropeller(),
                        "propeller_candidate", value.propellerCandidate(),
                        "decision", value.decision(),
                        "age_ms", value.ageMs()))
                .toList();
    }

    private static Map<String, Object> activeSoundsMap(
            SpraTuningSnapshotCollector.ActiveSoundSnapshot value,
            boolean includeSounds) {
        return map(
                "available", value.available(),
                "active_count", value.activeCount(),
                "active_propeller_like_count", value.activePropellerLikeCount(),
                "source_category_count", value.sourceCategoryCount(),
                "ticking_count", value.tickingCount(),
                "queued_count", value.queuedCount(),
                "error", value.error(),
                "sounds", includeSounds ? value.sounds().stream().map(sound -> map(
                        "sound_id", sound.soundId(),
                        "category", sound.category(),
                        "sound_instance_class", sound.soundInstanceClass(),
                        "position", map("x", sound.x(), "y", sound.y(), "z", sound.z()),
                        "distance_to_listener", sound.distanceToListener(),
                        "relative", sound.relative(),
                        "no_attenuation", sound.noAttenuation(),
                        "tickable", sound.tickable(),
                        "propeller_like", sound.propellerLike(),
                        "recognition_reason", sound.recognitionReason())).toList() : List.of());
    }

    /**
     * This builds one row per applied environment snapshot, in input order. The send gains and
     * cutoffs are written as the snapshot returns them.
     */
    private static List<LinkedHashMap<String, Object>> environmentsMap(
            List<SoundPhysics.AppliedEnvironmentSnapshot> values) {
        return values.stream().map(value -> map(
                        "source_id", value.sourceId(),
                        "sound_id", value.soundId(),
                        "category", value.category(),
                        "position", map("x", value.x(), "y", value.y(), "z", value.z()),
                        "game_time", value.gameTime(),
                        "application_kind", value.applicationKind(),
                        "direct_cutoff", value.directCutoff(),
                        "direct_gain", value.directGain(),
                        "air_absorption", value.airAbsorption(),
                        "send_gains", value.sendGains(),
                        "send_cutoffs", value.sendCutoffs()))
                .toList();
    }

    private static List<LinkedHashMap<String, Object>> propellerOcclusionMap(
            List<PropellerLargeEmitterOcclusion.DiagnosticSnapshot> values) {
        return values.stream().map(value -> {
            LinkedHashMap<String, Object> row = map(
                    "source_id", value.sourceId(),
                    "sound_id", value.sound() == null ? null : value.sound().toString(),
                    "category", value.category() == null ? null : value.category().name(),
                    "sound_instance_class", value.soundInstanceClassName(),
                    "center", vec(value.center()),
                    "axis", vec(value.axis()),
                    "radius", value.radius(),
                    "large", value.large(),
                    "basis_fallback", value.basisFallback(),
                    "rpm", value.rpm(),
                    "has_cached_result", value.hasCachedResult(),
                    "cached_game_time", value.cachedGameTime(),
                    "has_direct_state", value.hasDirectState(),
                    "direct_game_time", value.directGameTime(),
                    "direct_cutoff_before", value.directCutoffBefore(),
                    "direct_gain_before", value.directGainBefore(),
                    "direct_cutoff_after", value.directCutoffAfter(),
                    "direct_gain_after", value.directGainAfter(),
                    "direct_effective_occlusion", value.directEffectiveOcclusion(),
                    "distance_to_listener", value.distanceToListener());
            // The row gets a "result" entry only when a result exists. Rows without one simply
            // lack that key.
            PropellerLargeEmitterOcclusion.Result result = value.result();
            if (result != null) {
                row.put("result", map(
                        "decision_kind", result.decisionKind(),
                        "applied", result.applied(),
                        "cached", result.cached(),
                        "effective_occlusion", result.effectiveOcclusion(),
                        "raw_occlusion", result.rawOcclusion(),
                        "disk_occlusion", result.diskOcclusion(),
                        "samples", result.samples(),
                        "open_samples", result.openSampleCount(),
                        "solid_blocked_samples", result.solidBlockedSampleCount(),
                        "minor_occluder_hits", result.minorOccluderHitCount(),
                        "near_field_applied", result.nearFieldApplied(),
                        "thin_shell", map(
                                "sampled_rays", result.thinShellDiagnostics().sampledRays(),
                                "block_voxels_crossed", result.thinShellDiagnostics().blockVoxelsCrossed(),
                                "material_regions_crossed", result.thinShellDiagnostics().materialRegionsCrossed(),
                                "boundary_entries", result.thinShellDiagnostics().boundaryEntries(),
                                "boundary_exits", result.thinShellDiagnostics().boundaryExits(),
                                "effective_thickness", result.thinShellDiagnostics().effectiveThickness(),
                                "attenuation_before_correction", result.thinShellDiagnostics().attenuationBeforeCorrection(),
                                "attenuation_after_correction", result.thinShellDiagnostics().attenuationAfterCorrection(),
                                "materials", result.thinShellDiagnostics().materials())));
            }
            return row;
        }).toList();
    }

    // Counts block ids in the 7x7x7 cube around the given center.
    private static Map<String, Object> localBlockSummary(@Nullable ClientLevel level, Vec3 center,
            long gameTick) {
        LinkedHashMap<String, Long> counts = new LinkedHashMap<>();
        // A missing level yields only "available": false, without "sampled_game_tick". Consumers
        // must treat that key as optional.
        if (level == null) return map("available", false);
        // BlockPos.containing floors each coordinate, so a center of (-0.5, 64.2, 3.9) gives an
        // origin of (-1, 64, 3). The cube is built around that block, not around the exact point.
        BlockPos origin = BlockPos.containing(center);
        try {
            // Offsets from -3 to 3 on each axis give 7 × 7 × 7 = 343 block lookups per call.
            // Widening the range grows the cost cubically, and the "radius" value written below
            // must change with it.
            for (int y = -3; y <= 3; y++) {
                for (int z = -3; z <= 3; z++) {
                    for (int x = -3; x <= 3; x++) {
                        // Ids are the registry keys in namespaced form, so each distinct block
                        // type gets one entry. States of the same block, such as different
                        // orientations, are counted together.
                        String id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(origin.offset(x, y, z)).getBlock()).toString();
                        // merge starts each new id at 1 and adds 1 on each repeat. The counts
                        // therefore always sum to 343 when the loop completes.
                        counts.merge(id, 1L, Long::sum);
                    }
                }
            }
            return map("available", true, "radius", 3, "sampled_game_tick", gameTick,
                    "origin", map("x", origin.getX(), "y", origin.getY(), "z", origin.getZ()),
                    "block_counts", counts);
        } catch (Throwable throwable) {
            return map("available", false, "sampled_game_tick", gameTick,
                    "error", bounded(throwable.getMessage(), 256));
        }
    }

    /**
     * This flattens every subsystem snapshot into one map of dotted keys, prefixed by subsystem.
     * The keys are the names consumers of the record see, so renaming one changes the output
     * schema.
     */
    private static void flattenCounters(LinkedHashMap<String, Long> counters, SoundPhysicsTrace.Snapshot trace,
                                        SoundPhysicsPerfDiagnostics.Snapshot performance,
                                        SoundPhysicsPolicyDiagnostics.Snapshot policy,
                                        AudioSourceRecovery.Snapshot recovery,
                                        RecordDiagnostics.Snapshot records,
                                        DopplerEngine.Snapshot doppler,
                                        PropellerLongRangeAudio.Snapshot propeller) {
        // The trace counters come first, then the performance counters, then policy, recovery,
        // records, Doppler and propeller. The map is a LinkedHashMap, so insertion order is kept.
        counters.put("trace.process_sound", trace.processing().processSoundCalls());
        counters.put("trace.evaluate_environment", trace.processing().evaluateEnvironmentCalls());
        counters.put("trace.evaluation_skips", trace.processing().evaluateEnvironmentSkips());
        counters.put("trace.root_ray_hits", trace.rays().rootHits());
        counters.put("trace.root_ray_misses", trace.rays().rootMisses());
        counters.put("trace.sable_ray_hits", trace.rays().sableHits());
        counters.put("trace.sable_ray_misses", trace.rays().sableMisses());
        counters.put("trace.sable_ray_failures", trace.rays().sableFailures());
        flattenPerformanceCounters(counters, performance);
        counters.put("policy.processed_normally", policy.environment().processedNormally());
        counters.put("policy.environment_reset", policy.environment().resetSkips());
        counters.put("policy.environment_untouched", policy.environment().untouchedSkips());
        counters.put("recovery.invalid_openal_sources", recovery.invalidOpenAlSources());
        counters.put("recovery.recoveries", recovery.recoveries());
        counters.put("records.start_events", records.startEvents());
        counters.put("records.moving_updates", records.movingUpdates());
        // Counts held as int are widened to long because the counters map stores only Long values.
        // The same applies to the other casts below.
        counters.put("doppler.tracked_sources", (long) doppler.trackedSourceCount());
        counters.put("propeller.seen", propeller.seen());
        counters.put("propeller.applied", propeller.applied());
        counters.put("propeller.skipped", propeller.skipped());
    }

    private static void flattenPerformanceCounters(LinkedHashMap<String, Long> counters,
            SoundPhysicsPerfDiagnostics.Snapshot performance) {
        counters.put("performance.environment_applications",
                performance.openAl().environmentApplications());
        counters.put("performance.environment_application_failures",
                performance.openAl().environmentApplicationFailures());
        // Keys here are built from whatever paths the snapshot holds. The set of counter names can
        // therefore grow between calls as new paths appear.
        performance.prep().metadataByPath().forEach((path, count) ->
                counters.put("performance.prep.metadata_by_path." + path, count));
        counters.put("performance.prep.state_constructed",
                performance.prep().stateConstructed());
        counters.put("performance.prep.state_refreshed",
                performance.prep().stateRefreshed());
        counters.put("performance.direct.hits", performance.direct().hits());
        counters.put("performance.direct.misses", performance.direct().misses());
        // Invalidation reasons also produce dynamic keys, one per reason present in the snapshot.
        // A reason never seen yields no key rather than a zero.
        performance.direct().invalidationReasons().forEach((reason, count) ->
                counters.put("performance.direct.invalidation_reasons." + reason, count));
        counters.put("performance.group.published", performance.group().published());
        counters.put("performance.group.reused", performance.group().reused());
        counters.put("performance.group.same_tick_republished",
                performance.group().sameTickRepublished());
        counters.put("performance.group.tick_expired",
                performance.group().tickExpired());
        counters.put("performance.group.wall_expired",
                performance.group().wallTimeExpired());
        counters.put("performance.reflection_fields.same_tick_reuses",
                performance.reflectionFields().sameTickReuses());
        counters.put("performance.reflection_fields.cross_tick_reuses",
                performance.reflectionFields().crossTickReuses());
        counters.put("performance.reflection_fields.fresh_traces",
                performance.reflectionFields().freshTraces());
        counters.put("performance.reflection_fields.unavailable_authorities",
                performance.reflectionFields().unavailableAuthorities());
        counters.put("performance.reflection_fields.authority_mismatches",
                performance.reflectionFields().authorityMismatches());
        counters.put("performance.reflection_fields.rollback_invalidations",
                performance.reflectionFields().rollbackInvalidations());
        // These snapshots come from static sources, not from the performance argument. The output
        // therefore mixes the passed snapshot with live global state taken at this moment, and
        // that includes calls made through performanceCountersForTests.
        ReflectionWorkBudget.Snapshot earlyWork = ReflectionWorkBudget.snapshot();
        ReceiverReflectionField.Snapshot localFields = ReceiverReflectionField.snapshot();
        counters.put("performance.early_reflection.local_field_probes",
                localFields.probes());
        counters.put("performance.early_reflection.local_field_reuses",
                localFields.reuses());
        counters.put("performance.early_reflection.local_field_measurements",
                localFields.measurements());
        counters.put("performance.early_reflection.local_field_denials",
                localFields.denials());
        // Block distances are fractional, but the counters map holds only Long values. They are
        // scaled to thousandths and rounded, so 2.3456 blocks is stored as 2346 milliblocks.
        // Readers must divide by 1000.
        counters.put("performance.early_reflection.local_requested_milliblocks",
                Math.round(localFields.requestedBlocks() * 1000.0));
        // The same milliblock scaling applies here. Requested and returned values stay directly
        // comparable because both use the factor 1000.
        counters.put("performance.early_reflection.local_returned_milliblocks",
                Math.round(localFields.returnedBlocks() * 1000.0));
        EnvironmentalEarlyReflections.Snapshot earlyFields =
                EnvironmentalEarlyReflections.snapshot();
        MultipathAudioRenderer.EarlySnapshot earlyNative =
                MultipathAudioRenderer.earlySnapshot();
        counters.put("performance.early_reflection.actual_extra_casts",
                earlyWork.totalCasts());
        counters.put("performance.early_reflection.exact_validation_casts",
                earlyWork.validationCasts());
        counters.put("performance.early_reflection.denied_casts_or_admissions",
                earlyWork.deniedCasts());
        // pendingIdentities is widened to long to fit the counters map.
        counters.put("performance.early_reflection.pending_identities",
                (long) earlyWork.pendingIdentities());
        counters.put("performance.early_reflection.maximum_wait_ticks",
                earlyWork.maximumWaitTicks());
        counters.put("performance.early_reflection.receiver_measurements",
                earlyFields.measuredFields());
        counters.put("performance.early_reflection.receiver_reuses",
                earlyFields.reusedFields());
        counters.put("performance.early_reflection.geometry_nanos",
                earlyFields.geometryNanos());
        counters.put("performance.early_reflection.actual_native_sources",
                (long) earlyNative.actualSources());
        counters.put("performance.early_reflection.reserved_native_sources",
                (long) earlyNative.reservedSources());
        counters.put("performance.early_reflection.target_native_sources",
                (long) earlyNative.targetSources());
        counters.put("performance.early_reflection.retiring_native_sources",
                (long) earlyNative.retiringSources());
        counters.put("performance.early_reflection.over_target_draining",
                (long) earlyNative.overTargetDraining());
        counters.put("performance.early_reflection.cleanup_debt",
                (long) earlyNative.cleanupDebt());
        counters.put("performance.early_reflection.casts_per_emission",
                (long) earlyWork.castsPerEmission());
        counters.put("performance.early_reflection.casts_per_tick",
                (long) earlyWork.castsPerTick());
        counters.put("performance.rays.center_paths", performance.rays().centerPaths());
        counters.put("performance.rays.disk_samples", performance.rays().diskSamples());
        counters.put("performance.rays.reflection_primary",
                performance.rays().reflectionPrimary());
        counters.put("performance.rays.reflection_bounce",
                performance.rays().reflectionBounce());
        counters.put("performance.rays.open_field_logical",
                performance.rays().openFieldLogical());
        counters.put("performance.rays.open_field_legs",
                performance.rays().openFieldLegs());
        counters.put("performance.portal.listener_builds",
                performance.portal().listenerBuilds());
        counters.put("performance.portal.listener_hits",
                performance.portal().listenerHits());
        counters.put("performance.portal.source_qualifications",
                performance.portal().sourceQualifications());
        counters.put("performance.portal.attachment_rays",
                performance.portal().attachmentRays());
        counters.put("performance.multipath_structural.primitive_hits",
                performance.multipathStructural().structuralPrimitiveHits());
        counters.put("performance.multipath_structural.primitive_builds",
                performance.multipathStructural().structuralPrimitiveBuilds());
        counters.put("performance.multipath_structural.block_topology_hits",
                performance.multipathStructural().blockTopologyHits());
        counters.put("performance.multipath_structural.block_topology_builds",
                performance.multipathStructural().blockTopologyBuilds());
        counters.put("performance.multipath_structural.local_face_hits",
                performance.multipathStructural().localFaceHits());
        counters.put("performance.multipath_structural.local_face_builds",
                performance.multipathStructural().localFaceBuilds());
        counters.put("performance.multipath_structural.avoided_topology_lookups",
                performance.multipathStructural().avoidedTopologyLookups());
        counters.put("performance.multipath_structural.anchor_resolutions",
                performance.multipathStructural().anchorResolutions());
        counters.put("performance.multipath_structural.endpoint_solves",
                performance.multipathStructural().endpointSolves());
        counters.put("performance.multipath_structural.qualification_calls",
                performance.multipathStructural().qualificationCalls());
        counters.put("performance.multipath_structural.cross_group_reuses",
                performance.multipathStructural().crossGroupStructuralReuses());
        counters.put("performance.maintenance.identity_scans",
                performance.maintenance().identityEntriesScanned());
        counters.put("performance.maintenance.doppler_stale_scans",
                performance.maintenance().dopplerStaleEntriesScanned());
        counters.put("performance.maintenance.snapshots",
                performance.maintenance().detailedSnapshotsConstructed());
        counters.put("performance.maintenance.fingerprints",
                performance.maintenance().detailedFingerprintsConstructed());
        counters.put("performance.maintenance.history",
                performance.maintenance().policyHistoryRecordsConstructed());
        counters.put("performance.maintenance.portal_details",
                performance.maintenance().portalDetailRecordsConstructed());
        // All three OpenAL paths share one key layout. For example, the renderer reads become
        // "performance.openal.renderer.reads".
        flattenOpenAlCounters(counters, "ordinary", performance.nativeOpenAl().ordinary());
        flattenOpenAlCounters(counters, "multipath_efx",
                performance.nativeOpenAl().multipathEfx());
        flattenOpenAlCounters(counters, "renderer", performance.nativeOpenAl().renderer());
    }

    /**
     * The path string becomes part of every key. Two calls with the same path would overwrite each
     * other's counters.
     */
    private static void flattenOpenAlCounters(LinkedHashMap<String, Long> counters,
            String path, SoundPhysicsPerfDiagnostics.OpenAlWorkSnapshot value) {
        String prefix = "performance.openal." + path + ".";
        counters.put(prefix + "reads", value.reads());
        counters.put(prefix + "writes", value.writes());
        counters.put(prefix + "attachments", value.attachments());
        counters.put(prefix + "exact_noops", value.exactNoOps());
    }

    /**
     * This is a package-private entry point that produces only the performance-related counters,
     * without the trace, policy, recovery, record, Doppler or propeller entries. A fresh map is
     * returned on each call.
     */
    static Map<String, Long> performanceCountersForTests(
            SoundPhysicsPerfDiagnostics.Snapshot performance) {
        LinkedHashMap<String, Long> counters = new LinkedHashMap<>();
        flattenPerformanceCounters(counters, performance);
        return counters;
    }

    /**
     * This compares the epoch of the current performance snapshot with the one seen on the
     * previous call. The result is the set of counter keys handed back from
     * performanceResetKeysForEpoch.
     */
    private Set<String> performanceResetKeys(
            SoundPhysicsPerfDiagnostics.Snapshot performance,
            Map<String, Long> counters) {
        long currentEpoch = performance.resetEpoch();
        // On the first call the stored epoch is still the Long.MIN_VALUE starting value.
        Set<String> resetKeys = performanceResetKeysForEpoch(
                lastPerformanceResetEpoch, currentEpoch, counters);
        // The stored epoch is updated only after the comparison, so each call is judged against
        // the previous call's epoch. Calling this twice for one snapshot changes what the second
        // call returns.
        lastPerformanceResetEpoch = currentEpoch;
        return resetKeys;
    }

    /**
     * Test-only entry point. It delegates unchanged, so tests exercise the same epoch rule as
     * recording.
     */
    static Set<String> performanceResetKeysForTests(
            long previousEpoch,
            long currentEpoch,
            Map<String, Long> counters
    ) {
        return performanceResetKeysForEpoch(previousEpoch, currentEpoch, counters);
    }

    /**
     * Returns the counter keys whose baselines must be dropped because the performance epoch
     * moved. For example, previous 3 and current 4 with keys {"performance.ticks", "audio.events"}
     * gives {"performance.ticks"}.
     */
    private static Set<String> performanceResetKeysForEpoch(
            long previousEpoch,
            long currentEpoch,
            Map<String, Long> counters
    ) {
        // Long.MIN_VALUE marks "no previous epoch yet", so the first sample never reports resets.
        // An unchanged epoch also reports none, because the counters have not restarted.
        if (previousEpoch == Long.MIN_VALUE || previousEpoch == currentEpoch) {
            return Set.of();
        }
        // A LinkedHashSet keeps the counters map's iteration order, so the reset keys come out in
        // a stable order rather than hash order.
        LinkedHashSet<String> resetKeys = new LinkedHashSet<>();
        for (String key : counters.keySet()) {
            // Only counters under the "performance." prefix count as reset when the epoch changes.
            // Every other counter is expected to keep accumulating across epochs.
            if (key.startsWith("performance.")) {
                resetKeys.add(key);
            }
        }
        return resetKeys;
    }

    /**
     * Builds the config snapshot written with each session. It uses a LinkedHashMap so the output
     * keys appear in put order. Putting a key again replaces its value but keeps its first
     * position.
     */
    private static Map<String, Object> criticalConfig(SoundPhysicsConfig config) {
        // applied() is read once, so every quality-derived entry below comes from the same applied
        // snapshot and cannot mix two revisions.
        QualityConfiguration.Applied quality = config.quality.applied();
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("quality_revision", quality.revision());
        values.put("quality_profile", quality.namedProfile());
        values.put("quality_base_profile", quality.baseProfile());
        values.put("quality_catalog_version", quality.catalogVersion());
        values.put("quality_reference_version", quality.referenceVersion());
        values.put("effective_quality", SpraQualityPolicyEvidence.map(quality.policy()));
        // Quality-driven settings are taken from requested(), the values the profile asked for.
        // The policy actually in effect is recorded separately under "effective_quality".
        values.put("multipath_owner_work_budget_ms", quality.requested().opening().ownerBudgetMs());
        values.put("early_reflection_local_field_directions", quality.requested().earlyWork().localDirections());
        values.put("early_reflection_local_field_radius", quality.requested().earlyWork().localRadius());
        values.put("early_reflection_supplemental_casts_per_emission", quality.requested().earlyWork().castsPerEmission());
        values.put("early_reflection_supplemental_casts_per_tick", quality.requested().earlyWork().castsPerTick());
        values.put("early_reflection_max_native_sources", quality.requested().earlyWork().maxNativeSources());
        values.put("acoustics_enabled", quality.requested().enabled());
        values.put("early_reflections_enabled", quality.requested().earlyReflections());
        values.put("sable_acoustics_enabled", config.sableAcousticsEnabled.get());
        values.put("create_contraption_acoustics_enabled", config.createContraptionAcousticsEnabled.get());
        values.put("force_root_acoustic_provider", config.forceRootAcousticProvider.get());
        values.put("doppler_enabled", config.dopplerEnabled.get());
        values.put("doppler_apply_to_aeronautics_propellers", config.dopplerApplyToAeronauticsPropellers.get());
        values.put("doppler_apply_to_sable_delegated_sounds", config.dopplerApplyToSableDelegatedSounds.get());
        values.put("doppler_apply_to_ambient_sounds", config.dopplerApplyToAmbientSounds.get());
        values.put("doppler_apply_to_positional_ambient_sounds", config.dopplerApplyToPositionalAmbientSounds.get());
        values.put("doppler_apply_to_positional_ambient_machinery", config.dopplerApplyToPositionalAmbientMachinery.get());
        values.put("sound_physics_apply_to_positional_ambient_sounds", config.soundPhysicsApplyToPositionalAmbientSounds.get());
        values.put("sound_physics_apply_to_positional_ambient_machinery", config.soundPhysicsApplyToPositionalAmbientMachinery.get());
        values.put("long_range_emitters_enabled", config.longRangeEmittersEnabled.get());
        values.put(
                "create_propulsion_thruster_long_range_enabled",
                config.createPropulsionThrusterLongRangeEnabled.get()
        );
        values.put(
                "create_propulsion_thruster_min_distance",
                config.createPropulsionThrusterMinDistance.get()
        );
        values.put(
                "create_propulsion_thruster_max_distance",
                config.createPropulsionThrusterMaxDistance.get()
        );
        values.put(
                "create_propulsion_thruster_absolute_cap_blocks",
                config.createPropulsionThrusterAbsoluteCapBlocks.get()
        );
        values.put(
                "create_propulsion_thruster_thrust_floor_kn",
                config.createPropulsionThrusterThrustFloorKn.get()
        );
        values.put(
                "create_propulsion_thruster_reference_thrust_kn",
                config.createPropulsionThrusterReferenceThrustKn.get()
        );
        values.put(
                "create_propulsion_thruster_power_exponent",
                config.createPropulsionThrusterPowerExponent.get()
        );
        values.put(
                "create_propulsion_thruster_reference_distance_fraction",
                config.createPropulsionThrusterReferenceDistanceFraction.get()
        );
        values.put(
                "create_propulsion_thruster_rolloff_factor",
                config.createPropulsionThrusterRolloffFactor.get()
        );
        values.put("propeller_long_range_enabled", config.propellerLongRangeEnabled.get());
        values.put(
                "train_large_emitter_propagation_enabled",
                config.trainLargeEmitterPropagationEnabled.get()
        );
        // The occlusion switch for large propeller emitters is taken from the quality sampling
        // settings, not from a standalone config flag.
        values.put(
                "propeller_large_emitter_occlusion_enabled",
                quality.requested().sampling().extended()
        );
        values.put("propeller_large_emitter_small_samples", quality.requested().sampling().small());
        values.put("propeller_large_emitter_large_samples", quality.requested().sampling().large());
        values.put(
                "propeller_large_emitter_open_sample_occlusion",
                config.propellerLargeEmitterOpenSampleOcclusion.get()
        );
        values.put("propeller_diffraction_enabled", config.propellerDiffractionEnabled.get());
        values.put("propeller_diffraction_probe_radius", config.propellerDiffractionProbeRadius.get());
        values.put("propeller_diffraction_probe_samples", config.propellerDiffractionProbeSamples.get());
        values.put("propeller_diffraction_max_candidates", config.propellerDiffractionMaxCandidates.get());
        values.put("propeller_diffraction_source_samples", config.propellerDiffractionSourceSamples.get());
        values.put("multipath_enabled", quality.requested().multipath());
        values.put("multipath_max_routes_per_group", quality.requested().opening().maxRoutes());
        values.put("multipath_aperture_enabled", quality.requested().opening().apertureEnabled());
        values.put("multipath_edge_diffraction_enabled", quality.requested().opening().edgeEnabled());
        values.put("multipath_route_attack_ms", config.multipathRouteAttackMs.get());
        values.put("multipath_route_release_ms", config.multipathRouteReleaseMs.get());
        values.put("multipath_route_switch_ms", config.multipathRouteSwitchMs.get());
        values.put("multipath_max_search_distance", quality.requested().opening().maxSearchDistance());
        values.put("multipath_max_search_nodes", quality.requested().opening().maxSearchNodes());
        values.put("multipath_max_candidates", quality.requested().opening().maxCandidates());
        values.put("multipath_min_directional_separation", config.multipathMinDirectionalSeparation.get());
        values.put("multipath_energy_cap", config.multipathEnergyCap.get());
        values.put("multipath_direct_min_energy_share", config.multipathDirectMinEnergyShare.get());
        values.put("multipath_portal_max_energy_share", config.multipathPortalMaxEnergyShare.get());
        values.put("multipath_portal_low_frequency_gain", config.multipathPortalLowFrequencyGain.get());
        values.put("multipath_perceptual_monitor_mode", config.multipathPerceptualMonitorMode.get());
        values.put("multipath_aperture_gain_scale", config.multipathApertureGainScale.get());
        values.put("multipath_aperture_area_exponent", config.multipathApertureAreaExponent.get());
        values.put("multipath_aperture_distance_penalty", config.multipathApertureDistancePenalty.get());
        values.put("multipath_edge_gain_scale", config.multipathEdgeGainScale.get());
        values.put("multipath_edge_bend_penalty", config.multipathEdgeBendPenalty.get());
        values.put("multipath_edge_cutoff_scale", config.multipathEdgeCutoffScale.get());
        values.put("multipath_recorder_detail", config.multipathRecorderDetail.get());
        values.put(
                "propeller_diffraction_route_percentile",
                config.propellerDiffractionRoutePercentile.get()
        );
        values.put(
                "propeller_diffraction_cache_ttl_ticks",
                config.propellerDiffractionCacheTtlTicks.get()
        );
        values.put(
                "propeller_diffraction_switch_margin",
                config.propellerDiffractionSwitchMargin.get()
        );
        values.put(
                "propeller_diffraction_confirmations",
                config.propellerDiffractionConfirmations.get()
        );
        values.put(
                "propeller_heavy_obstruction_outdoor_cutoff_floor",
                config.propellerHeavyObstructionOutdoorCutoffFloor.get()
        );
        values.put(
                "propeller_heavy_obstruction_outdoor_gain_floor",
                config.propellerHeavyObstructionOutdoorGainFloor.get()
        );
        values.put(
                "propeller_heavy_obstruction_enclosed_cutoff_floor",
                config.propellerHeavyObstructionEnclosedCutoffFloor.get()
        );
        values.put(
                "propeller_heavy_obstruction_enclosed_gain_floor",
                config.propellerHeavyObstructionEnclosedGainFloor.get()
        );
        values.put(
                "propeller_occlusion_smoothing_attack_alpha",
                config.propellerOcclusionSmoothingAttackAlpha.get()
        );
        values.put(
                "propeller_occlusion_smoothing_release_alpha",
                config.propellerOcclusionSmoothingReleaseAlpha.get()
        );
        values.put(
                "propeller_occlusion_cutoff_max_ratio_per_update",
                config.propellerOcclusionCutoffMaxRatioPerUpdate.get()
        );
        values.put(
                "propeller_occlusion_gain_max_change_per_update",
                config.propellerOcclusionGainMaxChangePerUpdate.get()
        );
        values.put(
                "propeller_occlusion_cache_ttl_ticks",
                config.propellerOcclusionCacheTtlTicks.get()
        );
        values.put("propeller_outside_exposure_enabled", quality.requested().exposure().propellerEnabled());
        values.put("propeller_outside_exposure_samples", quality.requested().exposure().directions());
        values.put(
                "propeller_outside_exposure_ray_length",
                config.propellerOutsideExposureRayLength.get()
        );
        values.put("propeller_outside_exposure_update_ticks", quality.requested().exposure().interval());
        values.put(
                "propeller_outside_exposure_smoothing_alpha",
                config.propellerOutsideExposureSmoothingAlpha.get()
        );
        values.put(
                "propeller_outside_compensation_mode",
                config.propellerOutsideCompensationMode.get()
        );
        values.put("flight_recorder_enabled", config.flightRecorderEnabled.get());
        values.put(
                "flight_recorder_auto_session_per_world_join",
                config.flightRecorderAutoSessionPerWorldJoin.get()
        );
        values.put(
                "flight_recorder_idle_interval_ticks",
                config.flightRecorderIdleIntervalTicks.get()
        );
        values.put(
                "flight_recorder_high_detail_interval_ticks",
                config.flightRecorderHighDetailIntervalTicks.get()
        );
        values.put(
                "flight_recorder_doppler_aggregate_interval_ticks",
                config.flightRecorderDopplerAggregateIntervalTicks.get()
        );
        values.put(
                "flight_recorder_flush_interval_ticks",
                config.flightRecorderFlushIntervalTicks.get()
        );
        values.put(
                "flight_recorder_max_buffered_lines",
                config.flightRecorderMaxBufferedLines.get()
        );
        values.put(
                "flight_recorder_max_queued_audio_events",
                config.flightRecorderMaxQueuedAudioEvents.get()
        );
        values.put(
                "flight_recorder_max_audio_events_drained_per_tick",
                config.flightRecorderMaxAudioEventsDrainedPerTick.get()
        );
        values.put(
                "flight_recorder_extreme_max_ray_samples_per_evaluation",
                config.flightRecorderExtremeMaxRaySamplesPerEvaluation.get()
        );
        values.put(
                "flight_recorder_high_detail_interval_ticks",
                config.flightRecorderHighDetailIntervalTicks.get()
        );
        values.put(
                "flight_recorder_doppler_aggregate_interval_ticks",
                config.flightRecorderDopplerAggregateIntervalTicks.get()
        );
        return values;
    }

    /**
     * Map.copyOf returns an unmodifiable map without the insertion order. It throws if any value
     * is null, so a test using this expects every entry to be non-null.
     */
    static Map<String, Object> criticalConfigForTests(SoundPhysicsConfig config) {
        return Map.copyOf(criticalConfig(config));
    }

    /**
     * Flattens the event buffer health into plain maps. Drop counts keyed by mode go through
     * enumKeyMap so they serialize with string keys.
     */
    private static Map<String, Object> eventBufferMap(SpraFlightRecorderEventBuffer.Health health) {
        return map(
                "accepting", health.accepting(),
                "capacity", health.capacity(),
                "depth", health.depth(),
                "high_water", health.highWater(),
                "offered", health.offered(),
                "drained", health.drained(),
                "dropped", health.dropped(),
                "rejected_late", health.rejectedLate(),
                "drops_by_kind", health.dropsByKind(),
                "drops_by_mode", enumKeyMap(health.dropsByMode())
        );
    }

    /**
     * Enum names are lowercased with Locale.ROOT so the output does not change with the user's
     * default locale. Under a Turkish locale, for example, "I" would otherwise lowercase to a
     * dotless i.
     */
    private static Map<String, Object> writerMap(SpraFlightRecorderWriter.Health health) {
        return map(
                "max_buffered_lines", health.maxBufferedLines(),
                "pending_lines", health.pendingLines(),
                "total_dropped", health.totalDropped(),
                "failed", health.failed(),
                "closed", health.closed(),
                "quarantined_streams", health.quarantinedStreams().stream()
                        .map(value -> value.name().toLowerCase(Locale.ROOT))
                        .toList(),
                "recent_failures", health.failures().stream()
                        .map(failure -> map(
                                "exception_class", failure.exceptionClass(),
                                "exception_message", failure.exceptionMessage(),
                                "output_path", failure.outputPath().toString(),
                                "stream", failure.stream().name().toLowerCase(Locale.ROOT),
                                "event_type", failure.eventType(),
                                "phase", failure.phase(),
                                "serialization", failure.serialization(),
                                "recoverable", failure.recoverable(),
                                "bounded_stack", failure.boundedStack()
                        ))
                        .toList()
        );
    }

    /**
     * Keeps the baseline, cumulative and delta values together with the keys that were reset or
     * overflowed, so a reader can tell a real drop from a counter restart.
     */
    private static Map<String, Object> deltaMap(SpraCounterDeltaTracker.Sample sample) {
        return map(
                "baseline", sample.baseline(),
                "cumulative", sample.cumulative(),
                "delta", sample.delta(),
                "reset_keys", sample.resetKeys(),
                "overflow_keys", sample.overflowKeys()
        );
    }

    /**
     * The fixed entries come first, in insertion order: this mod, game, loader and Java runtime.
     * The optional mods follow.
     */
    private static Map<String, Object> relevantMods() {
        LinkedHashMap<String, Object> mods = new LinkedHashMap<>();
        // This mod is always reported as present because this code runs inside it. Its version can
        // still be null if the lookup finds no container.
        mods.put("spra", map("present", true, "version", modVersion("sound_physics_remastered")));
        mods.put(
                "minecraft",
                map("present", true, "version", SharedConstants.getCurrentVersion().getName())
        );
        mods.put(
                "neoforge",
                map("present", true, "version", FMLLoader.versionInfo().neoForgeVersion())
        );
        mods.put("java", map("present", true, "version", System.getProperty("java.version")));
        for (String id : List.of(
                "sable",
                "aeronautics",
                "create",
                "createpropulsion",
                "distanthorizons")) {
            // A missing mod gives a null version, and that null alone sets "present" to false.
            String version = modVersion(id);
            mods.put(id, map("present", version != null, "version", version));
        }
        return mods;
    }

    @Nullable
    private static String modVersion(String id) {
        // getModContainerById returns an Optional. The fallback null is what callers use as the
        // "absent" signal.
        return ModList.get()
                .getModContainerById(id)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse(null);
    }

    /**
     * This yields the namespaced dimension id, for example "minecraft:overworld".
     */
    private static String dimensionId(ClientLevel level) {
        return level.dimension().location().toString();
    }

    /**
     * Reports a path relative to the game directory so recordings do not carry the full absolute
     * path. A null path gives null.
     */
    @Nullable
    private static String safeRelativePath(@Nullable Path path) {
        if (path == null) {
            return null;
        }
        try {
            // Both sides are made absolute and normalized before startsWith, so that ".." segments
            // or relative input cannot defeat the containment check. For example, with game /g and
            // path /g/logs/../rec/a.jsonl the result is "rec/a.jsonl".
            Path game = FMLLoader.getGamePath().toAbsolutePath().normalize();
            Path absolute = path.toAbsolutePath().normalize();
            // Backslashes are rewritten so Windows and Unix give the same separator. A path
            // outside the game directory is reduced to its file name alone.
            return absolute.startsWith(game)
                    ? game.relativize(absolute).toString().replace('\\', '/')
                    : path.getFileName().toString();
        } catch (Throwable ignored) {
            return path.getFileName() == null ? null : path.getFileName().toString();
        }
    }

    private static String sanitizeLabel(@Nullable String value) {
        // CR and LF become spaces so a label cannot split a line-oriented record. A null, empty or
        // whitespace-only label becomes "marker".
        String sanitized = value == null ? "marker" : value.replace('\r', ' ').replace('\n', ' ').trim();
        if (sanitized.isEmpty()) {
            sanitized = "marker";
        }
        // Labels are capped at 256 characters. A 300-character label keeps its first 256.
        return bounded(sanitized, 256);
    }

    /**
     * Flattens line breaks and truncates to at most maximum characters. Null passes through as
     * null, and nothing shorter than the limit is padded.
     */
    private static String bounded(@Nullable String value, int maximum) {
        if (value == null) {
            return null;
        }
        String line = value.replace('\r', ' ').replace('\n', ' ');
        // Truncation counts UTF-16 chars, not code points or bytes.
        return line.length() <= maximum ? line : line.substring(0, maximum);
    }

    /**
     * Two caps apply: limit bounds how many entries are kept, and maximum bounds each entry's
     * length. Entries past the limit are dropped silently. For example, with limit 2, the input
     * ["a", "b", "c"] gives ["a", "b"].
     */
    private static List<String> boundedLines(List<String> values, int limit, int maximum) {
        ArrayList<String> result = new ArrayList<>();
        for (String value : values) {
            // The check comes before adding, so the result never holds more than limit entries. A
            // limit of 0 or less gives an empty list.
            if (result.size() >= limit) {
                break;
            }
            result.add(bounded(value, maximum));
        }
        return result;
    }

    /**
     * A null vector maps to null rather than an empty map, so absence stays distinguishable from
     * the origin.
     */
    private static Map<String, Object> vec(@Nullable Vec3 value) {
        return value == null
                ? null
                : map("x", value.x, "y", value.y, "z", value.z);
    }

    private static Map<String, Object> propellerGroupControlEpochMap(
            PropellerGroupControlEpoch.Telemetry event) {
        PropellerGroupControlEpoch.ListenerAnchorEvidence listenerAnchor =
                event.listenerAnchor();
        // The disposition is lower-cased with Locale.ROOT so that the output does not vary with
        // the default locale, for example under a Turkish locale. The loop kinds keep their enum
        // case.
        return map(
                "strategy", event.strategy(),
                "group_id", event.groupId(),
                "epoch_id", event.epochId(),
                "consumer_source_id", event.consumerSourceId(),
                "consumer_generation", event.consumerGeneration(),
                "consumer_loop_kind", event.consumerLoopKind().name(),
                "publisher_source_id", event.publisherSourceId(),
                "publisher_generation", event.publisherGeneration(),
                "published_by_this_callback", event.publishedByThisCallback(),
                "canonical_source_id", event.canonicalSourceId(),
                "canonical_loop_kind", event.canonicalLoopKind().name(),
                "canonical_sound",
                event.canonicalSound() == null
                        ? null
                        : event.canonicalSound().toString(),
                "member_ids", event.memberIds(),
                "member_generations", event.memberGenerations(),
                "member_count", event.memberCount(),
                "decision_reason", event.decisionReason(),
                "disposition", event.disposition().name().toLowerCase(Locale.ROOT),
                "hard_invalidation_reason", event.hardInvalidationReason(),
                "expected_member_count", event.expectedMemberCount(),
                "consumed_member_count_before",
                event.consumedMemberCountBefore(),
                "consumed_member_count_after",
                event.consumedMemberCountAfter(),
                "environmental_evaluation_count",
                event.environmentalEvaluationCount(),
                "independent_sibling_evaluations_prevented",
                event.independentSiblingEvaluationsPrevented(),
                "published_game_time", event.publishedGameTime(),
                "age_ticks", event.ageTicks(),
                "age_millis", event.ageMillis(),
                "captured_listener_position",
                vec(event.listenerPosition()),
                "captured_listener_anchor",
                listenerAnchor == null ? null : map(
                        "available", listenerAnchor.available(),
                        "true_listener_position", vec(listenerAnchor.trueListenerPosition()),
                        "resolved_world_position", vec(listenerAnchor.resolvedWorldPosition()),
                        "resolved_local_position", vec(listenerAnchor.resolvedLocalPosition()),
                        "acoustic_space", listenerAnchor.acousticSpace(),
                        "block", listenerAnchor.block().asLong(),
                        "component", listenerAnchor.component(),
                        "exact", listenerAnchor.exact(),
                        "fallback", listenerAnchor.fallback(),
                        "reason", listenerAnchor.reason(),
                        "displacement", listenerAnchor.displacement()
                ),
                "scene_pose_version",
                event.scenePoseVersion(),
                "scene_topology_version",
                event.sceneTopologyVersion(),
                "relative_pose_signature",
                event.relativePoseSignature(),
                "acoustic_domain",
                event.acousticDomain(),
                "emitter_center", vec(event.emitterCenter()),
                "emitter_axis", vec(event.emitterAxis()),
                "emitter_radius", event.emitterRadius(),
                "large_emitter", event.largeEmitter(),
                "rpm", event.rpm(),
                "emitter_acoustic_space",
                event.emitterAcousticSpace(),
                "observed_source_acoustic_space",
                event.observedSourceAcousticSpace(),
                "effective_source_acoustic_space",
                event.effectiveSourceAcousticSpace(),
                "source_space_observation_authority",
                event.sourceSpaceObservationAuthority(),
                "source_space_downgrade_suppressed",
                event.sourceSpaceDowngradeSuppressed(),
                "source_space_transfer_confirmation_count",
                event.sourceSpaceTransferConfirmationCount(),
                "source_space_transfer_confirmations_required",
                event.sourceSpaceTransferConfirmationsRequired(),
                "source_space_authority_reason",
                event.sourceSpaceAuthorityReason(),
                "emitter_physical_owner_token",
                event.emitterPhysicalOwnerToken(),
                "emitter_sample_count", event.emitterSampleCount(),
                "emitter_geometry_fingerprint",
                event.emitterGeometryFingerprint(),
                "direct_visibility_fingerprint",
                event.directVisibilityFingerprint(),
                "raw_route_evidence_fingerprint",
                event.rawRouteEvidenceFingerprint(),
                "group_epoch_authority_diagnostics",
                authorityDifferenceMap(event.authorityDifference()),
                "cadence_diagnostics",
                map(
                        "comparison_order_version",
                        "group_cadence_v2",
                        "disposition",
                        event.disposition().name().toLowerCase(Locale.ROOT),
                        "hard_lifecycle_invalidation_reason",
                        event.hardInvalidationReason(),
                        "hard_lifecycle_difference",
                        authorityDifferenceMap(
                                event.hardLifecycleDifference()
                        ),
                        "publisher_capture_vs_consumer_environment",
                        authorityDifferenceMap(
                                event.consumerEnvironmentalDifference()
                        ),
                        "previous_capture_vs_new_publisher_environment",
                        authorityDifferenceMap(
                                event
                                        .previousCadenceEnvironmentalDifference()
                        )
                ),
                "shared_transport_control",
                map(
                        "available",
                        event.transportMode() != null,
                        "fingerprint",
                        event.transportControlFingerprint(),
                        "mode",
                        event.transportMode(),
                        "normalized_direct_power",
                        event.normalizedDirectPower(),
                        "normalized_portal_power",
                        event.normalizedPortalPower(),
                        "selected_route_ids",
                        event.selectedRouteIds(),
                        "normalized_route_shares",
                        event.normalizedRouteShares(),
                        "presentation_positions",
                        event.routePresentationPositions().stream()
                                .map(SpraFlightRecorderSession::vec)
                                .toList(),
                        "presentation_epoch",
                        event.presentationEpoch(),
                        "environmental_direct_baseline",
                        map(
                                "cutoff",
                                event.environmentalDirectBaselineCutoff(),
                                "gain",
                                event.environmentalDirectBaselineGain()
                        )
                ),
                "transport_publication",
                transportPublicationMap(
                        event.transportPublication()
                )
        );
    }

    /**
     * Always returns the same keys whether or not a publication was recorded, so consumers can
     * read a fixed set of columns. A null event gives null enums, an empty issue list, zero
     * fingerprints and ages, and false flags.
     */
    private static Map<String, Object> transportPublicationMap(
            @Nullable PropellerGroupControlEpoch.TransportPublicationTelemetry event
    ) {
        // The null branch omits "transport_application_stack" and "transport_validation_evidence",
        // which the populated branch adds. Readers must treat those two keys as optional.
        if (event == null) {
            return map(
                    "transport_publication_disposition", null,
                    "transport_publication_stage", null,
                    "transport_failure_kind", null,
                    "transport_failure_issue_codes", List.of(),
                    "transport_input_fingerprint", 0L,
                    "transport_exception_class", null,
                    "transport_exception_message", null,
                    "transport_stack_fingerprint", 0L,
                    "transport_previous_control_age_ticks", 0L,
                    "transport_previous_control_age_ms", 0L,
                    "transport_previous_authority_matched", false,
                    "transport_hold_consumed", false,
                    "transport_direct_only", false);
        }
        PropellerGroupTransportControl.ValidationEvidence evidence =
                event.validationEvidence();
        return map(
                "transport_publication_disposition",
                event.disposition() == null
                        ? null
                        : event.disposition().name(),
                "transport_publication_stage",
                event.stage() == null ? null : event.stage().name(),
                "transport_failure_kind",
                event.failureKind() == null
                        ? null
                        : event.failureKind().name(),
                "transport_failure_issue_codes",
                event.issueCodes(),
                "transport_input_fingerprint",
                event.inputFingerprint(),
                "transport_exception_class",
                event.exceptionClass(),
                "transport_exception_message",
                event.exceptionMessage(),
                "transport_stack_fingerprint",
                event.stackFingerprint(),
                "transport_previous_control_age_ticks",
                event.previousControlAgeTicks(),
                "transport_previous_control_age_ms",
                event.previousControlAgeMillis(),
                "transport_previous_authority_matched",
                event.previousAuthorityMatched(),
                "transport_hold_consumed",
                event.holdConsumed(),
                "transport_direct_only",
                event.directOnly(),
                "transport_application_stack",
                event.applicationStack(),
                "transport_validation_evidence",
                evidence == null ? null : map(
                        "route_control_ids",
                        evidence.routeControlIds(),
                        "render_plan_route_ids",
                        evidence.renderPlanRouteIds(),
                        "all_presentation_route_ids",
                        evidence.allPresentationRouteIds(),
                        "selected_presentation_route_ids",
                        evidence.selectedPresentationRouteIds(),
                        "allocated_route_ids",
                        evidence.allocatedRouteIds(),
                        "route_control_id_multiplicities",
                        evidence.routeControlIdMultiplicities(),
                        "presentation_id_multiplicities",
                        evidence.presentationIdMultiplicities(),
                        "allocated_route_id_multiplicities",
                        evidence.allocatedRouteIdMultiplicities(),
                        "funded_allocated_route_ids",
                        evidence.fundedAllocatedRouteIds(),
                        "funded_allocated_route_id_multiplicities",
                        evidence
                                .fundedAllocatedRouteIdMultiplicities(),
                        "missing_ids", evidence.missingIds(),
                        "extra_ids", evidence.extraIds(),
                        "funded_allocator_missing_from_render_plan_ids",
                        evidence
                                .fundedAllocatorMissingFromRenderPlanIds(),
                        "render_plan_missing_from_funded_allocator_ids",
                        evidence
                                .renderPlanMissingFromFundedAllocatorIds(),
                        "funded_allocator_missing_from_selected_presentation_ids",
                        evidence
                                .fundedAllocatorMissingFromSelectedPresentationIds(),
                        "selected_presentation_missing_from_funded_allocator_ids",
                        evidence
                                .selectedPresentationMissingFromFundedAllocatorIds(),
                        "funded_allocator_missing_from_route_control_ids",
                        evidence
                                .fundedAllocatorMissingFromRouteControlIds(),
                        "route_control_missing_from_funded_allocator_ids",
                        evidence
                                .routeControlMissingFromFundedAllocatorIds(),
                        "route_target_positions",
                        evidence.routeTargetPositions(),
                        "route_mouth_constraint_ids",
                        evidence.routeMouthConstraintIds(),
                        "normalized_direct_power",
                        evidence.normalizedDirectPower(),
                        "normalized_portal_power",
                        evidence.normalizedPortalPower(),
                        "combined_normalized_power",
                        evidence.combinedNormalizedPower(),
                        "route_owned_sum",
                        evidence.routeOwnedSum(),
                        "route_share_sum",
                        evidence.routeShareSum(),
                        "recovery_target_gain",
                        evidence.recoveryTargetGain(),
                        "recovery_target_cutoff",
                        evidence.recoveryTargetCutoff(),
                        "recovery_target_power",
                        evidence.recoveryTargetPower(),
                        "recovery_portal_power",
                        evidence.recoveryPortalPower(),
                        "control_presentation_epoch",
                        evidence.controlPresentationEpoch(),
                        "presentation_epoch",
                        evidence.presentationEpoch()
                )
        );
    }

    /**
     * With no difference record, this returns "comparison_available" false plus an explicit
     * "unavailable_reason", and leaves out the scene keys. A record whose first differing field is
     * null is also reported as not comparable, but it keeps its other fields.
     */
    private static Map<String, Object> authorityDifferenceMap(
            @Nullable PropellerGroupControlEpoch.AuthorityDifference value
    ) {
        if (value == null) {
            return map(
                    "comparison_available", false,
                    "decision_reason", null,
                    "first_differing_field", null,
                    "previous_value", null,
                    "current_value", null,
                    "all_differing_fields", List.of(),
                    "comparison_order_version", "epoch_authority_v1",
                    "decision_semantics_changed", false,
                    "unavailable_reason", "no_authority_difference");
        }
        return map(
                "comparison_available", value.firstDifferingField() != null,
                "decision_reason", value.reason(),
                "first_differing_field", value.firstDifferingField(),
                "previous_value", value.previousValue(),
                "current_value", value.currentValue(),
                "all_differing_fields", value.allDifferingFields(),
                "comparison_order_version", "epoch_authority_v1",
                "decision_semantics_changed", false,
                "geometry_identity_same_reference",
                value.geometryIdentitySameReference(),
                "previous_scene",
                sceneIdentityDiagnosticsMap(value.previousScene()),
                "current_scene",
                sceneIdentityDiagnosticsMap(value.currentScene())
        );
    }

    /**
     * Unlike the other helpers, this returns null for a null input instead of a placeholder map.
     * The "previous_scene" and "current_scene" values can therefore be null.
     */
    private static Map<String, Object> sceneIdentityDiagnosticsMap(
            @Nullable PropellerGroupControlEpoch.SceneIdentityDiagnostics value
    ) {
        if (value == null) return null;
        return map(
                "geometry_identity_class", value.geometryIdentityClass(),
                "geometry_identity_hash",
                Integer.toUnsignedString(value.geometryIdentityHash()),
                "scene_type", value.sceneType(),
                "sublevel_aware", value.sublevelAware(),
                "provider_fallback", value.providerFallback(),
                "fallback_reason", value.fallbackReason()
        );
    }

    /**
     * Null vectors become null, not zeros, so an unknown position stays distinguishable from the
     * origin.
     */
    private static Map<String, Object> vec(
            @Nullable SpraFlightRecorderRayEvidence.Vec3Value v
    ) {
        return v == null ? null : map("x", v.x(), "y", v.y(), "z", v.z());
    }

    /**
     * A null snapshot gives an empty immutable map, which differs from the null used for other
     * absent records.
     */
    private static Map<String, Object> sourceAuthority(
            PropellerPortalSourceObservation.AuthoritySnapshot value
    ) {
        if (value == null) {
            return Map.of();
        }
        return map(
                "source_id", value.sourceId(),
                "generation", value.generation(),
                "domain", value.domain(),
                "host", value.host(),
                "topology", value.topology(),
                "pose", value.pose(),
                "local_center", vec(value.localCenter()),
                "local_origins_signature", value.origins(),
                "member_generations", value.members().entrySet().stream()
                        .sorted(Map.Entry.comparingByKey())
                        .map(entry -> map(
                                "source_id", entry.getKey(),
                                "generation", entry.getValue()))
                        .toList()
        );
    }

    /**
     * The value must not be null, because its accessors are called directly. Components and proof
     * mappings keep the order of the record's own lists.
     */
    private static Map<String, Object> physicalSolve(
            MultipathPortalDiagnostics.PhysicalSolveRecord value
    ) {
        return map(
                "domain_authority", value.domainAuthority(),
                "acoustic_space_id", value.acousticSpaceId(),
                "available", value.available(),
                "reason", value.reason(),
                "topology_authority_reused", value.topologyAuthorityReused(),
                "pass4_fallback", value.pass4Fallback(),
                "solve_scope_count", value.solveScopeCount(),
                "corridor_seed_transitions", value.corridorSeedTransitions(),
                "corridor_expansion_transitions",
                value.corridorExpansionTransitions(),
                "cut_relative_frontier_safe",
                value.cutRelativeFrontierSafe(),
                "corridor_nodes", value.corridorNodes(),
                "corridor_transitions", value.corridorTransitions(),
                "candidate_cut_transitions", value.candidateCutTransitions(),
                "cut_capacity", value.cutCapacity(),
                "cut_component_count", value.cutComponentCount(),
                "physical_faces_retained", value.physicalFacesRetained(),
                "frontier_touched", value.frontierTouched(),
                "solver_budget_exhausted", value.solverBudgetExhausted(),
                "exact_cut_face_keys", value.exactCutFaceKeys(),
                "components", value.components().stream()
                        .map(component -> map(
                                "structural_aperture_id",
                                component.structuralApertureId(),
                                "physical_area", component.physicalArea(),
                                "assigned_raw_variant_ids",
                                component.assignedRawVariantIds(),
                                "claimed_raw_variant_aliases_suppressed",
                                component
                                        .claimedRawVariantAliasesSuppressed()))
                        .toList(),
                "proof_mappings", value.proofMappings().stream()
                        .map(proof -> map(
                                "evidence_id", proof.evidenceId(),
                                "raw_proof_portal_id",
                                proof.rawProofPortalId(),
                                "acoustic_space_id",
                                proof.acousticSpaceId(),
                                "successful_side",
                                proof.successfulSide(),
                                "proof_origin",
                                vec(proof.proofOrigin()),
                                "proof_direction",
                                vec(proof.proofDirection()),
                                "clear_distance", proof.clearDistance(),
                                "terminal_candidates",
                                proof.terminalCandidates(),
                                "selected_terminal_node",
                                proof.selectedTerminalNode(),
                                "selected_terminal_key",
                                proof.selectedTerminalKey(),
                                "shell_seed_face_keys",
                                proof.shellSeedFaceKeys(),
                                "component_structural_id",
                                proof.componentStructuralId(),
                                "rejection_reason",
                                proof.rejectionReason()))
                        .toList()
        );
    }

    /**
     * Package-private entry point that exposes the private mapping without widening its access.
     */
    static Map<String, Object> physicalSolveMapForTests(
            MultipathPortalDiagnostics.PhysicalSolveRecord value
    ) {
        return physicalSolve(value);
    }

    /**
     * The value must not be null, because its accessors are called directly.
     */
    private static Map<String, Object> canonicalAperture(
            SpraAcousticEvaluationCapture.CanonicalApertureCapture value
    ) {
        return map(
                "available", value.available(),
                "canonical_aperture_id", value.canonicalApertureId(),
                "structural_aperture_id", value.structuralApertureId(),
                "inside_mouth_id", value.insideMouthId(),
                "outside_mouth_id", value.outsideMouthId(),
                "listener_mouth_id", value.listenerMouthId(),
                "exterior_mouth_id", value.exteriorMouthId(),
                "lineage_predecessor_aperture_id",
                value.lineagePredecessorApertureId(),
                "ownership", value.ownership(),
                "ownership_reason", value.ownershipReason(),
                "ownership_authority", value.ownershipAuthority(),
                "raw_mouth_portal_ids", value.rawMouthPortalIds(),
                "raw_portal_ids", value.rawPortalIds(),
                "raw_route_variant_ids",
                value.rawRouteVariantIds(),
                "collapsed_variant_count",
                value.collapsedVariantCount(),
                "selected_proof_variant_id",
                value.selectedProofVariantId(),
                "axis", value.axis(),
                "mouth_plane_coordinates",
                value.mouthPlaneCoordinates(),
                "local_center", vec(value.localCenter()),
                "projected_world_presentation_position",
                vec(value.projectedWorldPresentationPosition()),
                "estimated_thickness", value.estimatedThickness(),
                "area_estimate", value.areaEstimate(),
                "bottleneck_estimate", value.bottleneckEstimate(),
                "area_authority", value.areaAuthority(),
                "physical_area_known", value.physicalAreaKnown(),
                "uncertainty_flags", value.uncertaintyFlags(),
                "lineage_action", value.lineageAction(),
                "resize_detected", value.resizeDetected(),
                "mouth_family_comparison_result",
                value.mouthFamilyComparisonResult(),
                "lineage_patch_overlap_area",
                value.lineagePatchOverlapArea(),
                "lineage_anchor_distance",
                value.lineageAnchorDistance(),
                "lineage_ambiguity_reason",
                value.lineageAmbiguityReason(),
                "unavailable_reason", value.unavailableReason(),
                "pass4_shim_structural_aperture_id",
                value.shimStructuralApertureId(),
                "physical_geometry",
                physicalAperture(value.physicalGeometry())
        );
    }

    /**
     * All keys are prefixed with "listener_image_" except the two anchor points. This keeps them
     * distinct when they are merged beside other capture fields. The value must not be null.
     */
    private static Map<String, Object> listenerAudibleImage(
            SpraAcousticEvaluationCapture.ListenerAudibleImageCapture value
    ) {
        return map(
                "listener_image_available", value.available(),
                "listener_image_mode", value.mode(),
                "physical_mouth_anchor",
                vec(value.physicalMouthAnchor()),
                "audible_image_point",
                vec(value.audibleImagePoint()),
                "listener_image_listener_anchor",
                vec(value.listenerAnchor()),
                "listener_image_reason", value.reason(),
                "listener_image_path_available",
                value.listenerPathAvailable(),
                "listener_image_path_point_count",
                value.listenerPathPointCount(),
                "listener_image_required_path_point_count",
                value.requiredListenerPathPointCount(),
                "listener_image_selected_point_index",
                value.selectedPathPointIndex(),
                "listener_image_selected_point_key",
                value.selectedPathPointKey(),
                "listener_image_visibility_tests",
                value.visibilityTests(),
                "listener_image_mouth_directly_visible",
                value.mouthDirectlyVisible(),
                "listener_image_selected_point_visible",
                value.selectedPointListenerVisible(),
                "listener_image_path_signature",
                value.pathSignature(),
                "listener_image_constraint_start",
                vec(value.constraintStart()),
                "listener_image_constraint_end",
                vec(value.constraintEnd()),
                "listener_image_constraint_available",
                value.constraintAvailable(),
                "listener_image_resolution_elapsed_nanos",
                value.resolutionElapsedNanos(),
                "listener_image_path_waypoints",
                value.pathWaypoints().stream()
                        .map(point -> map(
                                "stable_key", point.stableKey(),
                                "acoustic_space_id",
                                point.acousticSpaceId(),
                                "kind", point.kind(),
                                "world_position",
                                vec(point.worldPosition()),
                                "local_position",
                                vec(point.localPosition())))
                        .toList()
        );
    }

    /**
     * Package-private entry point that exposes the private mapping without widening its access.
     */
    static Map<String, Object> listenerAudibleImageMapForTests(
            SpraAcousticEvaluationCapture.ListenerAudibleImageCapture value
    ) {
        return listenerAudibleImage(value);
    }

    /**
     * Builds the physical aperture map, including the alias keys that repeat the same capture values.
     */
    private static Map<String, Object> physicalAperture(SpraAcousticEvaluationCapture.PhysicalApertureCapture value) {
        // Several keys repeat the same accessor under older or alternate names, for example
        // physical_area, physical_opening_area, exact_opening_area and separator_area all read
        // physicalArea(). These copies must stay in step with each other when a field changes.
        return map(
                "geometry_available", value.geometryAvailable(),
                "physical_structural_aperture_id", value.physicalStructuralApertureId(),
                "physical_opening_structural_id", value.physicalStructuralApertureId(),
                "physical_opening_lineage_id", value.physicalOpeningLineageId(),
                "solve_authority", value.solveAuthority(),
                "physical_area", value.physicalArea(),
                "area_authority", value.areaAuthority(),
                "physical_area_known", value.physicalAreaKnown(),
                "cut_capacity", value.cutCapacity(),
                "physical_opening_area", value.physicalArea(),
                "physical_cut_capacity", value.cutCapacity(),
                "exact_opening_area", value.physicalArea(),
                "exact_opening_cut_capacity", value.cutCapacity(),
                "cut_face_count", value.cutFaceCount(),
                "cut_face_keys", value.cutFaceKeys(),
                "cut_face_planes", value.cutFacePlanes(),
                "separator_structural_id", value.physicalStructuralApertureId(),
                "separator_area", value.physicalArea(),
                "separator_cut_capacity", value.cutCapacity(),
                "axis_distribution", value.axisDistribution(),
                "listener_region_id", value.listenerRegionId(),
                "exterior_region_id", value.exteriorRegionId(),
                "listener_mouth_face_count", value.listenerMouthFaceCount(),
                "exterior_mouth_face_count", value.exteriorMouthFaceCount(),
                "local_listener_mouth_anchor", vec(value.localListenerMouthAnchor()),
                "world_listener_mouth_anchor", vec(value.worldListenerMouthAnchor()),
                "effective_local_normal", vec(value.effectiveLocalNormal()),
                "effective_world_normal", vec(value.effectiveWorldNormal()),
                "local_source_attachment_samples", value.localSourceAttachmentSamples().stream().map(SpraFlightRecorderSession::vec).toList(),
                "world_source_attachment_samples", value.worldSourceAttachmentSamples().stream().map(SpraFlightRecorderSession::vec).toList(),
                "corridor_node_count", value.corridorNodeCount(),
                "corridor_transition_count", value.corridorTransitionCount(),
                "candidate_cut_transition_count", value.candidateCutTransitionCount(),
                "cut_component_count", value.cutComponentCount(),
                "frontier_touched", value.frontierTouched(),
                "solver_budget_exhausted", value.solverBudgetExhausted(),
                "ambiguous", value.ambiguous(),
                "fallback_reason", value.fallbackReason(),
                "previous_anchor_retained", value.previousAnchorRetained(),
                "previous_anchor_projected", value.previousAnchorProjected(),
                "candidate_mouth_constraint_satisfied", value.candidateMouthConstraintSatisfied(),
                "physical_mouth_available", value.physicalMouthAvailable(),
                "physical_mouth_family_id", value.physicalMouthFamilyId(),
                "physical_mouth_selected_raw_portal_id", value.physicalMouthSelectedRawPortalId(),
                "physical_mouth_selection_reason", value.physicalMouthSelectionReason(),
                "physical_mouth_acoustic_space_id", value.physicalMouthAcousticSpaceId(),
                "physical_mouth_axis", value.physicalMouthAxis(),
                "physical_mouth_plane_coordinate", value.physicalMouthPlaneCoordinate(),
                "physical_mouth_patch_count", value.physicalMouthPatchCount(),
                "physical_mouth_witness_count", value.physicalMouthWitnessCount(),
                "physical_mouth_area", value.physicalMouthArea(),
                "physical_mouth_local_anchor", vec(value.physicalMouthLocalAnchor()),
                "physical_mouth_world_anchor", vec(value.physicalMouthWorldAnchor()),
                "physical_mouth_local_outward_normal", vec(value.physicalMouthLocalOutwardNormal()),
                "physical_mouth_world_outward_normal", vec(value.physicalMouthWorldOutwardNormal()),
                "physical_mouth_constraint_available", value.physicalMouthConstraintAvailable(),
                "physical_mouth_constraint_satisfied", value.candidateMouthConstraintSatisfied(),
                "physical_mouth_unavailable_reason", value.physicalMouthUnavailableReason(),
                "physical_surface_authority", value.physicalSurfaceAuthority(),
                "physical_surface_patch_count", value.physicalMouthPatchCount(),
                "physical_surface_face_keys", value.physicalSurfaceFaceKeys(),
                "physical_surface_axis", value.physicalMouthAxis(),
                "physical_surface_plane", value.physicalMouthPlaneCoordinate(),
                "physical_surface_plane_coordinate", value.physicalMouthPlaneCoordinate(),
                "physical_surface_anchor", vec(value.physicalMouthWorldAnchor()),
                "physical_surface_local_anchor", vec(value.physicalMouthLocalAnchor()),
                "physical_surface_world_anchor", vec(value.physicalMouthWorldAnchor()),
                "physical_surface_normal", vec(value.physicalMouthWorldOutwardNormal()),
                "physical_surface_local_normal", vec(value.physicalMouthLocalOutwardNormal()),
                "physical_surface_world_normal", vec(value.physicalMouthWorldOutwardNormal()),
                "public_presentation_anchor_source", value.presentationAnchorSource(),
                "presentation_anchor_source", value.presentationAnchorSource(),
                "raw_throat_evidence_count", value.rawThroatEvidenceCount(),
                "raw_variant_change_observed", value.rawVariantChangeObserved(),
                "representative_raw_portal_id", value.representativeRawPortalId(),
                "representative_raw_proof_id", value.representativeRawProofId(),
                "representative_raw_variant_id", value.representativeRawVariantId(),
                "representative_raw_area", value.representativeRawArea(),
                "representative_raw_axis", value.representativeRawAxis(),
                "representative_raw_plane", value.representativeRawPlaneCoordinate(),
                "representative_raw_plane_coordinate", value.representativeRawPlaneCoordinate(),
                "representative_raw_anchor", vec(value.representativeRawWorldAnchor()),
                "representative_raw_local_anchor", vec(value.representativeRawLocalAnchor()),
                "representative_raw_world_anchor", vec(value.representativeRawWorldAnchor()));
    }

    /** Test hook for exercising the production canonical-aperture projection. */
    static Map<String, Object> canonicalApertureMapForTests(SpraAcousticEvaluationCapture.CanonicalApertureCapture value) {
        // Passes straight through to the private projection so tests check the same map the
        // recorder writes.
        return canonicalAperture(value);
    }

    /** Builds the map describing the first failure found while validating the physical inventory. */
    private static Map<String, Object> physicalInventoryFirstFailure(
            SpraAcousticEvaluationCapture.PhysicalInventoryFirstFailureCapture value
    ) {
        return map(
                "entry_key", value.entryKey(),
                "physical_structural_aperture_id", value.physicalStructuralApertureId(),
                "validation_state", value.validationState(),
                "reason", value.reason(),
                "collar_reference_count", value.collarReferenceCount(),
                "validated_reference_count", value.validatedReferenceCount(),
                "kind", value.kind(),
                "exception_class", value.exceptionClass(),
                "expected_domain", value.expectedDomain(),
                "actual_domain", value.actualDomain(),
                "collar_index", value.collarIndex(),
                "origin_cut_face_key", value.originCutFaceKey(),
                "origin_sample_side", value.originSampleSide(),
                "origin_center_sample", value.originCenterSample(),
                "origin_neighbor_direction", value.originNeighborDirection(),
                "expected_acoustic_space_id", value.expectedAcousticSpaceId(),
                "expected_local_block", vec(value.expectedLocalBlock()),
                "projected_world_sample", vec(value.projectedWorldSample()),
                "actual_acoustic_space_id", value.actualAcousticSpaceId(),
                "actual_local_block", vec(value.actualLocalBlock()),
                "expected_topology_fingerprint", value.expectedTopologyFingerprint(),
                "actual_topology_fingerprint", value.actualTopologyFingerprint(),
                "mouth_witness_index", value.mouthWitnessIndex(),
                "mouth_witness_transition_id", value.mouthWitnessTransitionId(),
                "mouth_witness_face_id", value.mouthWitnessFaceId(),
                "expected_listener_side_id", value.expectedListenerSideId(),
                "expected_exterior_side_id", value.expectedExteriorSideId(),
                "expected_listener_component_id", value.expectedListenerComponentId(),
                "expected_exterior_component_id", value.expectedExteriorComponentId(),
                "actual_component_id", value.actualComponentId(),
                "mouth_mismatch_kind", value.mouthMismatchKind()
        );
    }

    /** Test hook for exercising the first-failure projection. */
    static Map<String, Object> physicalInventoryFirstFailureMapForTests(
            SpraAcousticEvaluationCapture.PhysicalInventoryFirstFailureCapture value
    ) {
        return physicalInventoryFirstFailure(value);
    }

    /**
     * Keeps the source map's iteration order and lowercases each enum name with Locale.ROOT so
     * keys do not change under locales with special casing rules. Two constants whose names differ
     * only by case would collide, with the later value winning.
     */
    private static Map<String, Object> enumKeyMap(Map<? extends Enum<?>, Long> source) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        source.forEach((key, value) -> result.put(key.name().toLowerCase(Locale.ROOT), value));
        return result;
    }

    /**
     * Returns a LinkedHashMap so keys keep the order they are passed in; a later duplicate key
     * overwrites the earlier value but keeps the first position. Null values are stored as
     * explicit nulls, unlike put.
     */
    private static LinkedHashMap<String, Object> map(Object... pairs) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        // Walks the array two slots at a time as key/value pairs; a trailing unpaired element is
        // silently dropped, and every even slot must be a String or the cast throws
        // ClassCastException.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // Values may be null, so callers can emit a key with a null value to keep the same set
            // of keys whether or not data is present.
            result.put((String) pairs[i], pairs[i + 1]);
        }
        return result;
    }

    /**
     * Copies the map with lowercase enum-name keys, ordered by enum name.
     *
     * @param values enum-keyed counts.
     * @return a lowercase-keyed copy.
     */
    private static Map<String, Integer> lowercaseEnumMap(Map<? extends Enum<?>, Integer> values) {
        LinkedHashMap<String, Integer> mapped = new LinkedHashMap<>();
        // Sorts by the enum constant name before lowercasing, so output order is alphabetical by
        // name rather than by declaration order or by the source map's iteration order.
        values.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().name()))
                .forEach(entry -> mapped.put(entry.getKey().name().toLowerCase(Locale.ROOT), entry.getValue()));
        return mapped;
    }

    /**
     * Adds the key only when the value is non-null, so the key is absent rather than mapped to
     * null, unlike entries written through map.
     */
    private static void put(Map<String, Object> map, String key, @Nullable Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /** Outcome of correlating an export with a marker capture. */
    public record MarkerCorrelation(
            boolean succeeded,
            @Nullable String id,
            @Nullable Path path,
            @Nullable byte[] bytes,
            @Nullable String bundledFile,
            @Nullable String sha256,
            @Nullable String captureKind,
            @Nullable String error
    ) {
        /**
         * Clones the array on the way in so later changes to the caller's array do not alter the
         * recorded capture.
         */
        public MarkerCorrelation {
            bytes = bytes == null ? null : bytes.clone();
        }
        /**
         * Returns a copy of the captured bytes.
         *
         * @return the bytes, or null; arrays are cloned for callers.
         */

        public byte[] bytes() {
            // Clones again on the way out so callers cannot change the bytes held by the record; a
            // null stays null.
            return bytes == null ? null : bytes.clone();
        }
        /** Returns an empty correlation. */

        public static MarkerCorrelation none() {
            return new MarkerCorrelation(false, null, null, null, null, null, null, null);
        }
        /** Returns a successful correlation for the given marker capture. */

        public static MarkerCorrelation success(String id, Path path, byte[] bytes) {
            return new MarkerCorrelation(true, id, path, bytes, null, null, null, null);
        }
        /** Returns a failed correlation described by the throwable's class and message.
         * @param throwable throwable for this call.*/

        public static MarkerCorrelation failed(Throwable throwable) {
            // Combines the simple class name and message, for example "IOException: disk full"; a
            // null message appears as the text "null". The result is bounded to 512 characters
            // here and bounded again by the String overload.
            return failed(bounded(throwable.getClass().getSimpleName() + ": " + throwable.getMessage(), 512));
        }
        /** Returns a failed correlation with the given reason, bounded to 512 characters.
         * @param reason reason for this call.*/

        public static MarkerCorrelation failed(String reason) {
            // Failed correlations always carry succeeded=false and only the error field; the id,
            // path, bytes and bundle fields are all null.
            return new MarkerCorrelation(false, null, null, null, null, null, null, bounded(reason, 512));
        }

        /**
         * Keeps the id, path and bytes of this correlation and records the bundle file, digest and
         * kind. It always marks the result as succeeded and clears any error, even when called on
         * a failed correlation.
         */
        MarkerCorrelation withBundle(String file, String digest, String kind) {
            return new MarkerCorrelation(true, id, path, bytes, file, digest, kind, null);
        }
    }

    private static Map<String, Object> enclosureContinuityMap(
            @Nullable PropellerOutsideExposure.ContinuityDiagnostics value
    ) {
        // Without diagnostics, this branch still emits the main keys with fixed placeholder values
        // so consumers see the same fields. It omits keys that only exist in the populated branch,
        // such as previous_state_present.
        if (value == null) {
            return map(
                    "availability", "unavailable",
                    "unavailable_reason", "enclosure_not_sampled",
                    "policy", "legacy_exact_scene_identity_v1",
                    "continuity_policy", "acoustic_domain_listener_space_lifecycle_v1",
                    "future_continuity_key_available", false,
                    "future_continuity_key_unavailable_reason", "enclosure_not_sampled",
                    "continuity_key_available", false,
                    "continuity_key_unavailable_reason", "enclosure_not_sampled",
                    "continuity_identity_equal", false,
                    "continuity_break_reason", "enclosure_not_sampled",
                    "geometry_cache_action", "unknown",
                    "enclosure_history_action", "unknown",
                    "revalidation_supported", true,
                    "revalidation_requested", false,
                    "revalidation_reason", null
            );
        }

        // Previous and current results may each be null; every enclosure field derived from them
        // falls back to null instead of throwing.
        var prior = value.previousResult();
        var current = value.currentResult();
        return map(
                "availability", "available",
                "policy", value.policy(),
                "continuity_policy", value.continuityPolicy(),
                "future_continuity_key_available", value.continuityKeyAvailable(),
                "future_continuity_key_unavailable_reason", value.continuityKeyUnavailableReason(),
                "continuity_key_available", value.continuityKeyAvailable(),
                "continuity_key_unavailable_reason", value.continuityKeyUnavailableReason(),
                "previous_state_present", value.previousStatePresent(),
                "legacy_scene_identity_equal", value.previousStatePresent() && value.allDifferingFields().isEmpty(),
                "first_differing_field", value.firstDifferingField(),
                "previous_value", value.previousValue(),
                "current_value", value.firstDifferingField() != null && value.currentIdentity() != null
                        ? value.currentIdentity().valueFor(value.firstDifferingField()) : null,
                "all_differing_fields", value.allDifferingFields(),
                "history_action", value.historyAction(),
                "history_action_reason", value.historyActionReason(),
                "continuity_identity_equal", value.continuityIdentityEqual(),
                "continuity_break_reason", value.continuityBreakReason(),
                "previous_continuity", continuityIdentityMap(value.previousContinuity()),
                "current_continuity", continuityIdentityMap(value.currentContinuity()),
                "geometry_cache_action", value.geometryCacheAction(),
                "enclosure_history_action", value.enclosureHistoryAction(),
                "revalidation_supported", value.revalidationSupported(),
                "revalidation_requested", value.revalidationRequested(),
                "revalidation_reason", value.revalidationReason(),
                "previous_enclosure_history_carried", value.previousEnclosureHistoryCarried(),
                "previous_authorization_carried", value.previousAuthorizationCarried(),
                "previous_enclosure_authoritative", prior == null ? null : prior.enclosure().authoritative(),
                "previous_enclosure_authorized", prior == null ? null : prior.enclosure().authorized(),
                "previous_raw_confidence", prior == null ? null : prior.enclosure().rawConfidence(),
                "previous_smoothed_confidence", prior == null ? null : prior.enclosure().smoothedConfidence(),
                "previous_enter_confirmations", prior == null ? null : prior.enclosure().enterConfirmations(),
                "previous_exit_confirmations", prior == null ? null : prior.enclosure().exitConfirmations(),
                "current_enclosure_authoritative", current == null ? null : current.enclosure().authoritative(),
                "current_enclosure_authorized", current == null ? null : current.enclosure().authorized(),
                "current_reason", current == null ? null : current.enclosure().reason(),
                "current_enclosure_reason", current == null ? null : current.enclosure().reason(),
                "current_raw_confidence", current == null ? null : current.enclosure().rawConfidence(),
                "current_enclosure_raw_confidence", current == null ? null : current.enclosure().rawConfidence(),
                "current_smoothed_confidence", current == null ? null : current.enclosure().smoothedConfidence(),
                "current_enclosure_smoothed_confidence", current == null ? null : current.enclosure().smoothedConfidence(),
                "current_enter_confirmations", current == null ? null : current.enclosure().enterConfirmations(),
                "current_enclosure_enter_confirmations", current == null ? null : current.enclosure().enterConfirmations(),
                "current_exit_confirmations", current == null ? null : current.enclosure().exitConfirmations(),
                "current_enclosure_exit_confirmations", current == null ? null : current.enclosure().exitConfirmations()
        );
    }

    /** Test hook for exercising the production enclosure-continuity projection. */
    static Map<String, Object> enclosureContinuityMapForTests(
            @Nullable PropellerOutsideExposure.ContinuityDiagnostics value
    ) {
        return enclosureContinuityMap(value);
    }

    private static Map<String, Object> continuityIdentityMap(
            @Nullable PropellerOutsideExposure.ContinuityIdentitySnapshot value
    ) {
        // Returns the same seven keys as the populated branch with null values, so both shapes of
        // the map line up.
        if (value == null) {
            return map(
                    "availability", "unavailable",
                    "unavailable_reason", "not_sampled",
                    "acoustic_domain_diagnostic_name", null,
                    "acoustic_domain_root_class", null,
                    "acoustic_domain_root_identity_hash", null,
                    "listener_acoustic_space_id", null,
                    "lifecycle_epoch", null
            );
        }
        return map(
                "availability", value.available() ? "available" : "unavailable",
                "unavailable_reason", value.unavailableReason(),
                "acoustic_domain_diagnostic_name", value.acousticDomainDiagnosticName(),
                "acoustic_domain_root_class", value.acousticDomainRootClass(),
                "acoustic_domain_root_identity_hash", value.acousticDomainRootIdentityHash(),
                "listener_acoustic_space_id", value.listenerAcousticSpaceId(),
                "lifecycle_epoch", value.lifecycleEpoch()
        );
    }

    private static Map<String, Object> listenerFrameMap(@Nullable SpraListenerFrame frame, long gameTick) {
        // A missing frame is replaced by an unavailable frame stamped with the current tick, so
        // the output always has availability, reason and age fields.
        SpraListenerFrame safe = frame == null
                ? SpraListenerFrame.unavailable("listener_frame_missing", gameTick)
                : frame;
        // Unavailable frames keep the descriptive convention keys but null out the geometry. The
        // norm and orthogonality error keys appear only for available frames.
        if (!safe.available()) {
            return map(
                    "availability", safe.availability(),
                    "unavailable_reason", safe.unavailableReason(),
                    "source", "sound_manager_listener_transform",
                    "position", null,
                    "forward", null,
                    "right", null,
                    "up", null,
                    "quaternion_xyzw", null,
                    "quaternion_source", "derived_from_audio_basis",
                    "coordinate_system", "minecraft_world_xyz_blocks",
                    "azimuth_convention", "positive_right_degrees",
                    "elevation_convention", "positive_up_degrees",
                    "basis_handedness", "right_handed",
                    "captured_game_tick", safe.capturedGameTick(),
                    "age_ticks", safe.ageTicks(gameTick)
            );
        }
        SpraListenerFrame.Quaternion quaternion = safe.quaternion();
        return map(
                "availability", "available",
                "source", "sound_manager_listener_transform",
                "position", vec(safe.position()),
                "forward", vec(safe.forward()),
                "right", vec(safe.right()),
                "up", vec(safe.up()),
                "quaternion_xyzw", map(
                        "x", quaternion.x(),
                        "y", quaternion.y(),
                        "z", quaternion.z(),
                        "w", quaternion.w()
                ),
                "quaternion_source", "derived_from_audio_basis",
                "coordinate_system", "minecraft_world_xyz_blocks",
                "azimuth_convention", "positive_right_degrees",
                "elevation_convention", "positive_up_degrees",
                "basis_handedness", "right_handed",
                "forward_norm_error", safe.forwardNormError(),
                "right_norm_error", safe.rightNormError(),
                "up_norm_error", safe.upNormError(),
                "maximum_orthogonality_error", safe.maximumOrthogonalityError(),
                "captured_game_tick", safe.capturedGameTick(),
                "age_ticks", safe.ageTicks(gameTick)
        );
    }

    /** Maps the physical, requested, proxy and final OpenAL source positions, with their listener-space angles. */
    private static Map<String, Object> sourcePositionsMap(SpraAcousticEvaluationCapture.Snapshot value) {
        // The requested angle uses finalSourcePosition converted to a Vec3; when that position is
        // null, null is passed and the angle helper decides how to report it.
        SpraListenerFrame.ListenerSpaceAngle requestedAngle =
                SpraListenerFrame.angle(value.listenerFrame(), value.finalSourcePosition() == null ? null
                        : new Vec3(value.finalSourcePosition().x(), value.finalSourcePosition().y(),
                                value.finalSourcePosition().z()));
        SpraListenerFrame.ListenerSpaceAngle finalAngle =
                SpraListenerFrame.angle(value.listenerFrame(), finalPrimaryAnglePosition(value));
        return map(
                "physical_source_world", availablePosition(value.originalSourcePosition(), "physical_emitter_input"),
                "requested_primary_world", availablePosition(value.finalSourcePosition(),
                        "acoustic_pipeline_requested_position"),
                "intended_proxy_world", value.intendedProxyPosition() == null
                        ? unavailablePosition("no_distinct_proxy_requested")
                        : availablePosition(value.intendedProxyPosition(), "selected_route_or_reflection_proxy"),
                "final_openal_primary", finalPrimaryPositionMap(value),
                "requested_primary_listener_space", listenerSpaceMap(requestedAngle,
                        "acoustic_pipeline_requested_position"),
                "final_openal_primary_listener_space", listenerSpaceMap(finalAngle,
                        value.primaryNativePosition() != null ? "native_readback"
                                : value.primarySubmittedPosition() != null && value.primaryPositionWriteSucceeded()
                                ? "successful_submission" : "unavailable")
        );
    }

	public long encodedBytes() {
		return writer.statistics().encodedBytesByStream().values()
				.stream()
				.mapToLong(Long::longValue)
				.sum();
	}

	@FunctionalInterface
	interface MarkerCorrelationSink {
		void complete(PendingMarkerCorrelation marker, long gameTick, String reason);
	}

	static final class MarkerCorrelationTracker {
		private static final int MAX_COMPLETED_EVALUATIONS = 128;
		private static final long MAX_COMPLETED_AGE_MILLIS = 5000L;
		private static final int MAX_GROUPS_PER_MARKER = 8;
		private static final int MAX_PENDING_MARKERS = 16;
		private static final long PRE_WINDOW_MILLIS = 1000L;
		private static final long POST_WINDOW_MILLIS = 2000L;
		private final Deque<CompletedEvaluationRef> completed = new ArrayDeque<>();
		private final Deque<PendingMarkerCorrelation> pending = new ArrayDeque<>();
		private final MarkerCorrelationSink sink;

		MarkerCorrelationTracker(MarkerCorrelationSink sink) {
			this.sink = sink;
		}

		void record(CompletedEvaluationRef reference, long gameTick) {
			completed.addLast(reference);
			trimCompleted(reference.monotonicMillis());
			// A new evaluation counts as post-marker evidence only if its timestamp lies in the
			// marker's window, from creation up to and including the deadline (creation + 2000
			// ms).
			for (PendingMarkerCorrelation marker : pending) {
				if (reference.monotonicMillis() >= marker.createdMonotonicMillis()
						&& reference.monotonicMillis() <= marker.deadlineMonotonicMillis()) {
					// A group seen before the marker is matched by its first later evaluation;
					// putIfAbsent keeps that first one even if more arrive in the window.
					if (marker.preByGroup().containsKey(reference.groupId())) {
						marker.postByGroup().putIfAbsent(reference.groupId(), reference);
					} else if ("detail_transition".equals(marker.reason()) && marker.postByGroup().isEmpty()) {
						marker.postByGroup().put(reference.groupId(), reference);
					}
				}
			}
			completeSatisfied(gameTick);
		}

		void register(int markerNumber,
				long markerSequence,
				String reason,
				long gameTick,
				long monotonicMillis) {
			// Trimming first ensures stale or excess evaluations are never taken as pre-marker
			// evidence.
			trimCompleted(monotonicMillis);
			LinkedHashMap<String, CompletedEvaluationRef> pre = new LinkedHashMap<>();
			// The walk runs newest to oldest, so putIfAbsent keeps the latest evaluation per group
			// at or before the marker time.
			Iterator<CompletedEvaluationRef> descending = completed.descendingIterator();
			while (descending.hasNext()) {
				CompletedEvaluationRef candidate = descending.next();
				long delta = candidate.monotonicMillis() - monotonicMillis;
				// Entries are appended in arrival order, so the walk stops at the first one older
				// than 1000 ms before the marker, e.g. marker at 10000 stops at anything below
				// 9000.
				if (delta < -PRE_WINDOW_MILLIS) {
					break;
				}
				// Evaluations timestamped after the marker (positive delta) are skipped, not
				// collected, and do not end the walk.
				if (delta <= 0L) {
					pre.putIfAbsent(candidate.groupId(), candidate);
				}
				// At most 8 distinct groups are captured per marker; the walk stops as soon as the
				// eighth is added.
				if (pre.size() >= MAX_GROUPS_PER_MARKER) {
					break;
				}
			}
			PendingMarkerCorrelation marker = new PendingMarkerCorrelation(
					markerNumber,
					markerSequence,
					reason,
					monotonicMillis,
					monotonicMillis + POST_WINDOW_MILLIS,
					pre,
					new LinkedHashMap<>());
			// With 16 markers already pending, the oldest is completed early so the queue never
			// grows past 16.
			if (pending.size() >= MAX_PENDING_MARKERS) {
				sink.complete(pending.removeFirst(), gameTick, "pending_marker_limit_evicted");
			}
			pending.addLast(marker);
			// A marker whose pre set is empty is never satisfied by matching, so unless it is a
			// detail transition it waits for its deadline, eviction or flush.
			completeSatisfied(gameTick);
		}

		void expire(long nowMonotonicMillis, long gameTick) {
			trimCompleted(nowMonotonicMillis);
			// Markers are appended with deadlines of creation + 2000 ms, so if creation times
			// arrive in order the head has the earliest deadline and the loop can stop at the
			// first one not yet due. A deadline equal to now counts as expired.
			while (!pending.isEmpty() && pending.peekFirst().deadlineMonotonicMillis() <= nowMonotonicMillis) {
				sink.complete(pending.removeFirst(), gameTick, "no_post_propeller_evaluation_in_window");
			}
			completeSatisfied(gameTick);
		}

		/**
		 * Completes every pending marker with the given reason, whether satisfied or not, and
		 * leaves the completed-evaluation history as it is.
		 */
		void flush(long gameTick, String reason) {
			while (!pending.isEmpty()) {
				sink.complete(pending.removeFirst(), gameTick, reason);
			}
		}

		int completedCountForTests() {
			return completed.size();
		}

		int pendingCountForTests() {
			return pending.size();
		}

		@Nullable
		PendingMarkerCorrelation nextPendingForTests() {
			return pending.peekFirst();
		}

		/**
		 * A marker completes once every group in its pre set has post evidence, or, for detail
		 * transitions, once any post evidence exists. Completion removes it from pending before
		 * the sink is called.
		 */
		private void completeSatisfied(long gameTick) {
			Iterator<PendingMarkerCorrelation> iterator = pending.iterator();
			while (iterator.hasNext()) {
				PendingMarkerCorrelation marker = iterator.next();
				boolean modeTransition = "detail_transition".equals(marker.reason());
				boolean satisfied = !marker.preByGroup().isEmpty()
						&& marker.postByGroup().keySet().containsAll(marker.preByGroup().keySet());
				if (satisfied || (modeTransition && !marker.postByGroup().isEmpty())) {
					iterator.remove();
					sink.complete(marker, gameTick, "satisfied");
				}
			}
		}

		/**
		 * Drops the oldest evaluations while more than 128 are held or the head is older than 5000
		 * ms before now. Only the head is checked for age, so it relies on the deque being in time
		 * order.
		 */
		private void trimCompleted(long nowMonotonicMillis) {
			while (!completed.isEmpty()
					&& (completed.size() > MAX_COMPLETED_EVALUATIONS
							|| completed.peekFirst().monotonicMillis()
									< nowMonotonicMillis - MAX_COMPLETED_AGE_MILLIS)) {
				completed.removeFirst();
			}
		}
	}

	/**
	 * Fields with no sample are reported as unavailable with a reason; no sample in the snapshot
	 * is read as the value being outside detail mode.
	 */
	private static Map<String, Object> primaryOpenAlPresentationMap(
			SpraAcousticEvaluationCapture.Snapshot evaluation) {
		SpraAcousticEvaluationCapture.EnvironmentSubmission environment =
				evaluation.primaryEnvironmentSubmission();
		return map(
				"availability", evaluation.primaryNativePosition() != null ? "available" : "unavailable",
				"unavailable_reason",
				evaluation.primaryNativePosition() == null ? nativePositionReason(evaluation) : null,
				"source_ref", sourceRef(evaluation.sourceId(), evaluation.sourceGeneration()),
				"evaluation_id", evaluation.evaluationId(),
				"primary_position_write", primaryPositionWriteMap(evaluation),
				"final_native_position", finalPrimaryPositionMap(evaluation),
				"requested_environment", environment == null
						? unavailableEnvironment("not_sampled_outside_detail_mode")
						: environmentValuesMap(environment.requested()),
				"applied_environment", environment == null
						? unavailableEnvironment("not_sampled_outside_detail_mode")
						: environmentValuesMap(environment.applied()),
				"environment_submission", environment == null
						? map("succeeded", null, "authority", "unavailable",
								"unavailable_reason", "not_sampled_outside_detail_mode")
						: map("succeeded", environment.succeeded(),
								"authority", environment.succeeded()
										? "successful_environment_submission"
										: "environment_backend_apply_failed",
								"reason", environment.reason()),
				"source_gain", sourceControlMap(
						evaluation.primarySourceGainReadback(), evaluation.primarySourceControlReadStatus()),
				"source_pitch", sourceControlMap(
						evaluation.primarySourcePitchReadback(), evaluation.primarySourceControlReadStatus()),
				// Position authority prefers the native readback, then a successful submission.
				"listener_space", listenerSpaceMap(
						SpraListenerFrame.angle(
								evaluation.listenerFrame(), finalPrimaryAnglePosition(evaluation)),
						evaluation.primaryNativePosition() != null
								? "native_readback"
								: evaluation.primarySubmittedPosition() != null
								&& evaluation.primaryPositionWriteSucceeded()
										? "successful_submission" : "unavailable"),
				"source_control_read_status", evaluation.primarySourceControlReadStatus() == null
						? "not_sampled_outside_detail_mode"
						: evaluation.primarySourceControlReadStatus(),
				"native_position_read_status", evaluation.primaryNativePositionStatus() == null
						? "not_sampled_outside_detail_mode"
						: evaluation.primaryNativePositionStatus());
	}

	static Map<String, Object> primaryOpenAlPresentationMapForTests(
			SpraAcousticEvaluationCapture.Snapshot evaluation) {
		return primaryOpenAlPresentationMap(evaluation);
	}

	/**
	 * A null readback is reported as unavailable. A null status means it was not sampled outside
	 * detail mode; any status with no value is reported as a failed readback.
	 */
	private static Map<String, Object> sourceControlMap(
			@Nullable Float readback, @Nullable String readStatus) {
		return map(
				"requested", null,
				"readback", readback,
				"authority", readback == null ? "unavailable" : "openal_readback",
				"unavailable_reason", readback == null
						? readStatus == null
								? "not_sampled_outside_detail_mode"
								: "openal_control_readback_failed"
						: null);
	}

	@Nullable
	private static String writeAction(@Nullable SpraFlightRecorderEvent.OpenAlWriteAction action) {
		return action == null ? null : action.name().toLowerCase(Locale.ROOT);
	}

	/**
	 * WRITTEN maps to a submission authority and UNCHANGED_CONFIRMED to a mirror authority; null
	 * or any other action is reported as unavailable.
	 */
	private static String positionAuthority(
			@Nullable SpraFlightRecorderEvent.OpenAlWriteAction action) {
		return action == SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN
				? "successful_submission"
				: action == SpraFlightRecorderEvent.OpenAlWriteAction.UNCHANGED_CONFIRMED
						? "confirmed_renderer_mirror" : "unavailable";
	}

	private static Map<String, Object> primaryPositionWriteMap(
			SpraAcousticEvaluationCapture.Snapshot evaluation) {
		// With no attempt there is no position_authority key, unlike the attempted branch.
		if (!evaluation.primaryPositionWriteAttempted()) {
			return map("availability", "unavailable", "write_attempted", false,
					"submitted_position", null, "write_succeeded", false,
					"unavailable_reason", "openal_primary_position_write_not_attempted");
		}
		return map("availability", evaluation.primaryPositionWriteSucceeded() ? "available" : "failed",
				"submitted_position", vec(evaluation.primarySubmittedPosition()),
				"position_authority", evaluation.primaryPositionWriteSucceeded()
						? "successful_submission" : "unavailable",
				"write_attempted", true,
				"write_succeeded", evaluation.primaryPositionWriteSucceeded(),
				"unavailable_reason", evaluation.primaryPositionWriteSucceeded()
						? null : "openal_primary_position_write_failed");
	}

	private static Map<String, Object> finalPrimaryPositionMap(
			SpraAcousticEvaluationCapture.Snapshot evaluation) {
		if (evaluation.primaryNativePosition() == null) {
			return map("availability", "unavailable", "readback_position", null,
					"position_authority", "unavailable",
					"unavailable_reason", nativePositionReason(evaluation));
		}
		return map("availability", "available", "readback_position",
				vec(evaluation.primaryNativePosition()), "position_authority", "native_readback",
				"unavailable_reason", null);
	}

	private static String nativePositionReason(SpraAcousticEvaluationCapture.Snapshot evaluation) {
		return evaluation.primaryNativePositionStatus() == null
				? "not_sampled_outside_detail_mode"
				: evaluation.primaryNativePositionStatus();
	}

	@Nullable
	private static Vec3 finalPrimaryAnglePosition(
			SpraAcousticEvaluationCapture.Snapshot evaluation) {
		SpraFlightRecorderRayEvidence.Vec3Value position = evaluation.primaryNativePosition() != null
				? evaluation.primaryNativePosition()
				: evaluation.primarySubmittedPosition();
		return position == null ? null : new Vec3(position.x(), position.y(), position.z());
	}

	private static Map<String, Object> listenerSpaceMap(
			SpraListenerFrame.ListenerSpaceAngle angle, String positionAuthority) {
		return map("position_authority", positionAuthority, "angle", angleMap(angle));
	}

	private static Map<String, Object> environmentValuesMap(
			SpraAcousticEvaluationCapture.EnvironmentValues values) {
		return map(
				"direct_gain", values.directGain(),
				"direct_cutoff", values.directCutoff(),
				"air_absorption", values.airAbsorption(),
				"send_gains", values.sendGains(),
				"send_cutoffs", values.sendCutoffs(),
				"authority", "backend_input");
	}

	private static Map<String, Object> unavailableEnvironment(String reason) {
		return map(
				"direct_gain", null, "direct_cutoff", null, "air_absorption", null,
				"send_gains", null, "send_cutoffs", null, "authority", "unavailable",
				"unavailable_reason", reason);
	}

	/**
	 * A null value produces the unavailable shape with "position_not_available" instead of an
	 * authority.
	 */
	private static Map<String, Object> availablePosition(
			@Nullable SpraFlightRecorderRayEvidence.Vec3Value value, String authority) {
		return value == null
				? unavailablePosition("position_not_available")
				: map("availability", "available", "position", vec(value), "authority", authority);
	}

	private static Map<String, Object> unavailablePosition(String reason) {
		return map("availability", "unavailable", "position", null, "unavailable_reason", reason);
	}

	private static Map<String, Object> angleMap(SpraListenerFrame.ListenerSpaceAngle angle) {
		return map(
				"availability", angle.availability(), "unavailable_reason", angle.unavailableReason(),
				"distance_blocks", angle.distanceBlocks(), "right_component", angle.rightComponent(),
				"up_component", angle.upComponent(), "forward_component", angle.forwardComponent(),
				"azimuth_degrees", angle.azimuthDegrees(),
				"elevation_degrees", angle.elevationDegrees());
	}
}
