/*
 * Records a flight-recorder session's acoustic evaluations and links user markers to the
 * evaluations around them. The tracker keeps a bounded, time-trimmed history of completed
 * evaluations and a queue of pending markers. When a marker is registered, it takes the latest
 * evaluation per group from the preceding window. Later evaluations from the same groups then fill
 * its post side, and each marker is handed to a sink once it is satisfied, evicted, expired or
 * flushed. The static helpers turn an evaluation snapshot into nested string-keyed maps in which
 * each value carries an availability, an authority and, when missing, an unavailable_reason.
 */
package com.brivenia.soundphysics.flightrecorder;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;
import net.minecraft.world.phys.Vec3;

public final class SpraFlightRecorderSession implements SpraFlightRecorderHooks.EventSink, AutoCloseable {
	private final SpraFlightRecorderWriter writer;
	private int markerNumber;

	/**
	 * Adds up the encoded byte counts of every stream in the writer's statistics; a writer with no
	 * streams gives 0.
	 */
	public long encodedBytes() {
		return writer.statistics().encodedBytesByStream().values()
				.stream()
				.mapToLong(Long::longValue)
				.sum();
	}

	/**
	 * Snapshot of one finished evaluation, kept only for marker correlation; groupId is the key
	 * used to pair evaluations before and after a marker.
	 */
	record CompletedEvaluationRef(long evaluationId,
			String sourceRef,
			String groupId,
			long monotonicMillis,
			long gameTick,
			SpraFlightRecorderMode mode,
			@Nullable String routeOutcome,
			@Nullable String selectionReason,
			List<String> selectedRouteIds) {
		CompletedEvaluationRef {
			// A null route list is treated as empty; the stored list is always an immutable copy.
			selectedRouteIds = List.copyOf(selectedRouteIds == null ? List.of() : selectedRouteIds);
		}
	}

	/**
	 * The deadline is createdMonotonicMillis plus the post window, and the tracker fills
	 * postByGroup in place as evaluations arrive, so these maps are shared mutable state even
	 * though the record itself is not.
	 */
	record PendingMarkerCorrelation(int markerNumber,
			long markerSequence,
			String reason,
			long createdMonotonicMillis,
			long deadlineMonotonicMillis,
			LinkedHashMap<String, CompletedEvaluationRef> preByGroup,
			LinkedHashMap<String, CompletedEvaluationRef> postByGroup) {
	}

	/**
	 * Receives each marker at the moment it leaves the pending queue, with the reason it left;
	 * every removal path in the tracker calls it once.
	 */
	@FunctionalInterface
	interface MarkerCorrelationSink {
		void complete(PendingMarkerCorrelation marker, long gameTick, String reason);
	}

	/**
	 * Both deques are kept in arrival order, and the trimming, pre-window scan and expiry loops
	 * all assume that arrival order matches monotonic time, oldest first.
	 */
	static final class MarkerCorrelationTracker {
		private static final int MAX_COMPLETED_EVALUATIONS = 128;
		/**
		 * Evaluations older than this, measured from the time passed to trimCompleted, are
		 * dropped; for example, with now at 12000 an entry at 6999 is removed but one at 7000
		 * stays.
		 */
		private static final long MAX_COMPLETED_AGE_MILLIS = 5000L;
		private static final int MAX_GROUPS_PER_MARKER = 8;
		private static final int MAX_PENDING_MARKERS = 16;
		/**
		 * An evaluation counts as "pre" when it falls at or before the marker time and at most
		 * this many milliseconds earlier.
		 */
		private static final long PRE_WINDOW_MILLIS = 1000L;
		private static final long POST_WINDOW_MILLIS = 2000L;
		private final Deque<CompletedEvaluationRef> completed = new ArrayDeque<>();
		private final Deque<PendingMarkerCorrelation> pending = new ArrayDeque<>();
		private final MarkerCorrelationSink sink;

		MarkerCorrelationTracker(MarkerCorrelationSink sink) {
			this.sink = sink;
		}

		/**
		 * Appends the evaluation, trims history, then offers it to every pending marker whose
		 * window [created, deadline] contains its time, and finally completes any markers this
		 * made satisfied.
		 */
		void record(CompletedEvaluationRef reference, long gameTick) {
			completed.addLast(reference);
			trimCompleted(reference.monotonicMillis());
			for (PendingMarkerCorrelation marker : pending) {
				if (reference.monotonicMillis() >= marker.createdMonotonicMillis()
						&& reference.monotonicMillis() <= marker.deadlineMonotonicMillis()) {
					// Only groups already seen before the marker are matched, and putIfAbsent
					// keeps the first post evaluation per group rather than the latest.
					if (marker.preByGroup().containsKey(reference.groupId())) {
						marker.postByGroup().putIfAbsent(reference.groupId(), reference);
					} else if ("detail_transition".equals(marker.reason()) && marker.postByGroup().isEmpty()) {
						marker.postByGroup().put(reference.groupId(), reference);
					}
				}
			}
			completeSatisfied(gameTick);
		}

		/**
		 * Builds the pre map by walking history from newest to oldest, so putIfAbsent keeps the
		 * newest evaluation of each group.
		 */
		void register(int markerNumber,
				long markerSequence,
				String reason,
				long gameTick,
				long monotonicMillis) {
			trimCompleted(monotonicMillis);
			LinkedHashMap<String, CompletedEvaluationRef> pre = new LinkedHashMap<>();
			Iterator<CompletedEvaluationRef> descending = completed.descendingIterator();
			while (descending.hasNext()) {
				CompletedEvaluationRef candidate = descending.next();
				// Example: a marker at 10000 takes an entry at 9500 (delta -500), skips one at
				// 10200 (delta +200) and stops at 8900 (delta -1100).
				long delta = candidate.monotonicMillis() - monotonicMillis;
				if (delta < -PRE_WINDOW_MILLIS) {
					break;
				}
				if (delta <= 0L) {
					pre.putIfAbsent(candidate.groupId(), candidate);
				}
				// Caps the pre side at eight groups, so markers registered during busy periods
				// only track the most recent groups.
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
			// When sixteen markers are already waiting, the oldest is handed to the sink
			// unsatisfied to make room.
			if (pending.size() >= MAX_PENDING_MARKERS) {
				sink.complete(pending.removeFirst(), gameTick, "pending_marker_limit_evicted");
			}
			pending.addLast(marker);
			completeSatisfied(gameTick);
		}

		/**
		 * Removes markers from the front while their deadline has passed; it stops at the first
		 * marker still open, so correct expiry relies on markers being registered in time order.
		 */
		void expire(long nowMonotonicMillis, long gameTick) {
			trimCompleted(nowMonotonicMillis);
			while (!pending.isEmpty() && pending.peekFirst().deadlineMonotonicMillis() <= nowMonotonicMillis) {
				sink.complete(pending.removeFirst(), gameTick, "no_post_propeller_evaluation_in_window");
			}
			completeSatisfied(gameTick);
		}

		/**
		 * Drains every pending marker with the caller's reason, regardless of whether it was
		 * satisfied; completed history is left untouched.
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
		 * A normal marker is satisfied once its post map covers every pre group. For example, pre
		 * {a, b} with post {a} stays pending until a b evaluation arrives. A marker with an empty
		 * pre map can never be satisfied this way and leaves only through expiry, eviction or
		 * flush.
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
		 * Drops from the front while history holds more than 128 entries or the oldest entry is
		 * older than the age limit; the count check guarantees at most 128 entries after each
		 * call.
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

	public record Status(boolean active, boolean failed, String sessionId, SpraFlightRecorderMode mode, Path directory,
			@Nullable String detailSegmentId,
			SpraFlightRecorderEventBuffer.Health eventBuffer,
			SpraFlightRecorderWriter.Health writer) {
	}

	public record Transition(int markerNumber, String label, SpraFlightRecorderMode mode,
			@Nullable String segmentId, MarkerCorrelation tuning) {
	}

	/**
	 * The environment sections and read statuses are only present in detail mode; when the
	 * environment submission is null, every environment entry reports
	 * not_sampled_outside_detail_mode. The submission's authority depends on whether the backend
	 * apply succeeded.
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

	/**
	 * Exposes the private builder so tests can check the exact map shape.
	 */
	static Map<String, Object> primaryOpenAlPresentationMapForTests(
			SpraAcousticEvaluationCapture.Snapshot evaluation) {
		return primaryOpenAlPresentationMap(evaluation);
	}

	/**
	 * The requested value is always reported as null. A missing readback is explained as not
	 * sampled when there is no read status, and as a failed readback when a status is present.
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
		// Locale.ROOT keeps the lowercase name stable whatever the default locale is, for example
		// avoiding the Turkish dotless i.
		return action == null ? null : action.name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Maps WRITTEN to successful_submission and UNCHANGED_CONFIRMED to confirmed_renderer_mirror;
	 * any other action, including null, gives unavailable.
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
		// When no write was attempted, the map has no position_authority key, unlike the attempted
		// case below.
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

	/**
	 * A null native-position status means the readback was not sampled outside detail mode;
	 * otherwise the status string itself is the reason.
	 */
	private static String nativePositionReason(SpraAcousticEvaluationCapture.Snapshot evaluation) {
		return evaluation.primaryNativePositionStatus() == null
				? "not_sampled_outside_detail_mode"
				: evaluation.primaryNativePositionStatus();
	}

	/**
	 * Prefers the native readback and falls back to the submitted position, returning null when
	 * neither exists.
	 */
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

	/**
	 * Every value here is labelled backend_input because it comes from the environment values
	 * passed in, not from a readback.
	 */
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

	/**
	 * Uses the same keys as environmentValuesMap, set to null, so consumers see one key set
	 * whether or not values were sampled.
	 */
	private static Map<String, Object> unavailableEnvironment(String reason) {
		return map(
				"direct_gain", null, "direct_cutoff", null, "air_absorption", null,
				"send_gains", null, "send_cutoffs", null, "authority", "unavailable",
				"unavailable_reason", reason);
	}

	/**
	 * A null value becomes an unavailable entry with reason position_not_available; otherwise the
	 * caller's authority is attached.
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
