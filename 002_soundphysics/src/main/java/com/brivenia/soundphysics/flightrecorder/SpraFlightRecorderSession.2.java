/*
 * Builds periodic diagnostic samples by pulling snapshots from many audio subsystems into one
 * ordered field map and appending it to a writer stream. Each collector runs through
 * collectIsolated, so a failing source is left out of the sample and logged as a
 * recorder_collection_error on the timeline instead of aborting the sample. The mode field decides
 * snapshot sizes and which heavier collectors run, and counterDeltas turns the flattened counters
 * into the recorder_counters field. configDelta compares two configuration maps, and
 * earlyReflectionFields flattens one early-reflection presentation into a row map.
 */
package com.brivenia.soundphysics.flightrecorder;
import com.brivenia.soundphysics.AudioSourceRecovery;
import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.EarlyReflection;
import com.brivenia.soundphysics.RecordDiagnostics;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.SoundPhysicsPolicyDiagnostics;
import com.brivenia.soundphysics.SoundPhysicsTrace;
import com.brivenia.soundphysics.TerminalReflectionLevel;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Acts as an event sink for the recorder hooks and is AutoCloseable, so it can be used in
 * try-with-resources.
 */
public final class SpraFlightRecorderSession implements SpraFlightRecorderHooks.EventSink, AutoCloseable {

	private final ClientLevel level;
	private final SpraFlightRecorderEventBuffer eventBuffer;
	private final SpraFlightRecorderWriter writer;
	/**
	 * Each sample feeds it the flattened counters plus the keys the performance snapshot reports
	 * as reset; its result is written under recorder_counters.
	 */
	private final SpraCounterDeltaTracker counterDeltas = new SpraCounterDeltaTracker();
	/**
	 * Starts IDLE; only EXTREME enlarges snapshot limits and turns on the exhaustive collectors in
	 * collect.
	 */
	private SpraFlightRecorderMode mode = SpraFlightRecorderMode.IDLE;
	private long lastLocalBlockSummaryTick = Long.MIN_VALUE;
	/**
	 * Cached between refreshes and re-emitted on every EXTREME sample; stays empty until the first
	 * collection succeeds.
	 */
	private Map<String, Object> localBlockSummary = Map.of();
	/**
	 * Passed to DopplerEngine.snapshot to pick which targets it reports.
	 */
	private Set<String> diagnosticTargets = Set.of();

	/**
	 * Keys whose values differ under Objects.equals go into changed (new value) and previous (old
	 * value); keys only in prior appear in changed with null. Example: prior {a=1,b=2,d=5},
	 * current {a=1,b=3,c=4} gives changed {b=3,c=4,d=null} and previous {b=2,c=null,d=5}. A key
	 * that is absent in prior and null in current counts as unchanged.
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
		// Removed keys are added after the changed keys, so both maps list current's order first.
		for (String key : prior.keySet()) {
			if (!current.containsKey(key)) {
				changed.put(key, null);
				previous.put(key, prior.get(key));
			}
		}
		return new ConfigDelta(Collections.unmodifiableMap(previous), Collections.unmodifiableMap(changed));
	}

	record ConfigDelta(Map<String, Object> previous, Map<String, Object> changed) {}

	@FunctionalInterface
	public interface MarkerCapture {
		/**
		 * Receives a slot number and a reason, and may throw checked exceptions.
		 */
		MarkerCorrelation capture(int slot, String reason) throws Exception;
	}

	/**
	 * Gathers one sample: basic world and camera state, then the isolated subsystem snapshots, the
	 * mode-gated extras and the counter deltas, in that order, and appends everything to the given
	 * stream under type.
	 */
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
		// Any failure reading the camera position is swallowed, so the field is simply missing;
		// later camera reads sit inside collectors and are logged instead.
		try {
			Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
			fields.put("camera_position", vec(camera));
		} catch (Throwable ignored) {
		}
		fields.put("paused", minecraft.isPaused());
		fields.put("audio_event_buffer", eventBufferMap(eventBuffer.health()));
		fields.put("writer", writerMap(writer.health()));
		// Each snapshot is null if its supplier threw, and the matching field is then omitted
		// below.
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
			// Refreshes when nothing is cached yet or the idle interval has passed. Example:
			// interval 100, last refresh at 1000 keeps the cache at tick 1099 and refreshes at
			// 1100. A failed refresh leaves the cache and its tick unchanged, so it is retried on
			// the next sample.
			if (lastLocalBlockSummaryTick == Long.MIN_VALUE || gameTick - lastLocalBlockSummaryTick >=
					config.flightRecorderIdleIntervalTicks.get()) {
				Map<String, Object> collected = collectValue("local_block_summary",
						() -> localBlockSummary(currentLevel,
								minecraft.gameRenderer.getMainCamera().getPosition(), gameTick), gameTick);
				if (collected != null) {
					localBlockSummary = collected;
					lastLocalBlockSummaryTick = gameTick;
				}
			}
			fields.put("local_block_summary", localBlockSummary);
		}
		LinkedHashMap<String, Long> counters = new LinkedHashMap<>();
		// Subsystem counters are flattened only when all seven snapshots succeeded; otherwise only
		// the queue and writer counters below are sampled.
		if (trace != null && performance != null && policy != null && recovery != null
				&& records != null && doppler != null && propellerRange != null) {
			flattenCounters(counters, trace, performance, policy, recovery, records, doppler, propellerRange);
		}
		counters.put("queue_offered", eventBuffer.health().offered());
		counters.put("queue_drained", eventBuffer.health().drained());
		counters.put("queue_dropped", eventBuffer.health().dropped());
		counters.put("writer_dropped", writer.health().totalDropped());
		// Without a performance snapshot no keys are treated as explicitly reset.
		Set<String> explicitResetKeys = performance == null ? Set.of() : performanceResetKeys(performance, counters);
		fields.put("recorder_counters", deltaMap(counterDeltas.sample(counters, explicitResetKeys)));
		fields.put("active_sound_limit", activeLimit);
		// Needs both EXTREME mode and the config flag; each text goes through bounded with a 2048
		// or 1024 limit, and line lists through boundedLines with a line-count cap.
		if (exhaustive && config.flightRecorderIncludeHumanSummaries.get()) {
			putCollected(fields, "human_summaries", "human_summaries", () -> {
				ArrayList<String> summaries = new ArrayList<>();
				summaries.add(bounded(SoundPhysicsTrace.diagnosticsSummaryText(), 2048));
				summaries.add(bounded(SoundPhysicsPolicyDiagnostics.diagnosticsSummaryText(), 2048));
				summaries.add(bounded(SoundPhysicsPerfDiagnostics.shortSummaryText(), 2048));
				summaries.add(bounded(DopplerEngine.listenerDiagnosticsText(), 1024));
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
		// The same string serves as both type arguments of append.
		append(stream, type, type, gameTick, fields);
	}

	/**
	 * Tags any failure with the collector name and tick, so the timeline shows which source broke;
	 * the caller gets null.
	 */
	@Nullable private <T> T collectValue(String collector, Supplier<T> supplier, long gameTick) {
		return collectIsolated(supplier, throwable -> recordCollectionError(collector, throwable, gameTick));
	}

	/**
	 * Catches Throwable, Errors included, and returns null. A supplier that returns null on
	 * purpose looks the same as a failure, and callers treat both as absent.
	 */
	@Nullable static <T> T collectIsolated(Supplier<T> supplier, Consumer<Throwable> failureConsumer) {
		try {
			return supplier.get();
		} catch (Throwable throwable) {
			failureConsumer.accept(throwable);
			return null;
		}
	}

	/**
	 * Adds the field only when collection returned non-null; every call in collect uses the same
	 * string for field and collector.
	 */
	private void putCollected(Map<String, Object> fields, String field, String collector, Supplier<?> supplier, long gameTick) {
		Object value = collectValue(collector, supplier, gameTick);
		if (value != null) fields.put(field, value);
	}

	/**
	 * Writes to the TIMELINE stream rather than the sample's stream, marked as a recoverable
	 * failure of periodic collection.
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
	 * Holds the throwable's toString followed by at most 16 frames, each prefixed with "at "; a
	 * 40-frame trace gives 17 lines. The result is an immutable copy.
	 */
	private static List<String> boundedStack(Throwable throwable) {
		ArrayList<String> lines = new ArrayList<>();
		lines.add(bounded(throwable.toString(), 1024));
		StackTraceElement[] stack = throwable.getStackTrace();
		for (int i = 0; i < Math.min(16, stack.length); i++) lines.add(bounded("at " + stack[i], 1024));
		return List.copyOf(lines);
	}

	private final Map<String, Long> earlyLastPositiveTick = new LinkedHashMap<>();

	/**
	 * Static, so it uses only the presentation and sourceRef and none of the session's state.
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
		// Clamped at zero; client tick 100 and measured tick 103 give 0 rather than -3.
		row.put("measurement_age_ticks",
				Math.max(0L, early.clientGameTick() - path.measuredTick()));
		// Product of submitted gain and dry level, for example 0.5 × 0.8 = 0.4; the next field
		// marks it as an estimate, not a PCM measurement.
		row.put("effective_broadband_coefficient_estimate",
				early.submittedGain() * early.submittedDry());
		row.put("coefficient_estimate_is_pcm_measurement", false);
		row.put("terminal_transfer_policy", "dry_material_path_v2");
		// Non-finite values and missing evidence both become null, so the row never carries NaN or
		// infinity here.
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
		// Set to the emission id only for receiving emissions.
		row.put("upstream_mouth", emission.receiving() ? emission.emissionId() : null);
		row.put("upstream_source_owner", emission.prefixEvidence() == null
				? null : emission.prefixEvidence().sourceGroup());
		// A reason is reported as a retirement only while ownership is "withdrawing";
		// withheld_reason at the end carries it in every state.
		row.put("retirement_reason", early.ownershipState().equals("withdrawing")
				? early.reason() : null);
		// Converts nanoseconds to milliseconds: 2,500,000 ns gives 2.5.
		row.put("retirement_age_ms", early.retirementAgeNanos() / 1_000_000.0);
		if (evidence != null) {
			row.put("acoustic_domain", evidence.domain());
			row.put("acoustic_space", evidence.space());
			row.put("surface_normal", vec(evidence.normal()));
			row.put("source_to_bounce_length", evidence.sourceLeg());
			row.put("bounce_to_listener_length", evidence.listenerLeg());
			row.put("excess_length", evidence.excessLength());
			row.put("candidate_origin", evidence.candidateOrigin());
			// Virtual means reflected paths exist but no support data backs them.
			row.put("presentation_is_virtual", !evidence.paths().isEmpty() && evidence.support() == null);
			// Support data wins; otherwise no paths means a single collision path, and any paths
			// mean inverse-square weighted paths.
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
			// Path 0 is named the representative path whenever any path exists.
			row.put("representative_path_index", evidence.paths().isEmpty()
					? null : 0);
			// Each length is the sum of its segment distances: points (0,0,0), (3,4,0), (3,4,12)
			// give 5 + 12 = 17, and a single point gives 0.
			row.put("physical_path_lengths", evidence.paths().stream()
					.map(points -> {
						double length = 0.0D;
						for (int index = 1; index < points.size(); index++) {
							length += points.get(index - 1).distanceTo(points.get(index));
						}
						return length;
					})
					.toList());
			// Emits every point of every path through vec, in the same order as the lengths above.
			row.put("physical_reflected_paths", evidence.paths().stream()
					.map(points -> points.stream().map(SpraFlightRecorderSession::vec).toList())
					.toList());
		}
		row.put("auxiliary_source_id", early.auxiliarySourceId());
		row.put("allocation_epoch", early.allocationEpoch());
		row.put("bundle_ready", early.bundleReady());
		row.put("ownership_state", early.ownershipState());
		row.put("native_share", early.nativeShare());
		// An auxiliary source id of 0 means there is no native source: the gain is reported as
		// null and gain_authority says no_native_source.
		row.put("submitted_auxiliary_source_gain",
				early.auxiliarySourceId() == 0 ? null : early.submittedGain());
		row.put("gain_authority", early.auxiliarySourceId() == 0
				? "no_native_source" : "confirmed_renderer_mirror");
		row.put("withheld_reason", early.reason());
		return row;
	}
}
