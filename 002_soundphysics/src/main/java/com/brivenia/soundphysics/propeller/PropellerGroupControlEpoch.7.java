/*
 * Keeps one control snapshot per propeller group in a concurrent map keyed by group id, plus the
 * records that make up a snapshot: member keys, listener anchor, emitter geometry, occlusion and
 * route evidence, and optional transport control fields with a failure record. Lookups here
 * synchronize on each group's state object before reading its snapshot or confirmations.
 * reflectionMonitorGroup and reflectionMonitorGroups check stored members against the source
 * lifecycle and report only groups whose members are all current. permitsPhysicalTransfer compares
 * an allocation's target power with the power confirmed for the last successful transport
 * control's presentation.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Per-group control snapshots published for propeller loop sources, keyed by group id.
 */
public final class PropellerGroupControlEpoch {
	/**
	 * Maps group id to mutable per-group state; the concurrent map allows iteration without a
	 * global lock, while each value serves as the monitor for its own fields.
	 */
	private static final java.util.concurrent.ConcurrentMap<String, GroupState> GROUPS = new java.util.concurrent.ConcurrentHashMap<>();

	/** Last transport control published by one group, with the snapshot it was published for. */
	private record LastSuccessfulTransportControl(PropellerGroupTransportControl control, ControlSnapshot snapshot) {
		/**
		 * Returns true when group id, acoustic domain, owner token, publisher generation,
		 * canonical source, loop kind and sound, and the member list all agree; listener position,
		 * occlusion and route evidence are not compared, so a change in those alone still matches.
		 */
		boolean matches(ControlSnapshot current) {
			// A null current snapshot never matches; members use List.equals, so order and each
			// key's source, generation and loop kind all count.
			return current != null
				&& java.util.Objects.equals(snapshot.groupId(), current.groupId())
				&& java.util.Objects.equals(snapshot.acousticDomain(), current.acousticDomain())
				&& snapshot.physicalOwnerToken() == current.physicalOwnerToken()
				&& snapshot.publisherGeneration() == current.publisherGeneration()
				&& snapshot.canonicalSourceId() == current.canonicalSourceId()
				&& snapshot.canonicalLoopKind() == current.canonicalLoopKind()
				&& java.util.Objects.equals(snapshot.canonicalSound(), current.canonicalSound())
				&& snapshot.members().equals(current.members());
		}
	}

	/**
	 * Record equality makes two keys equal only when source id, generation and loop kind all
	 * agree.
	 */
	public record MemberKey(int sourceId, long sourceGeneration, PropellerLoopIdentity.LoopKind loopKind) {
	}

	public record EnvironmentalDirectBaseline(float cutoff, float gain) {
		/** Validates the baseline's finite normalized ranges. */
		public boolean valid() {
			// Both values must be finite and within 0 to 1; NaN fails isFinite, so cutoff 1.0 with
			// gain 0.5 is valid while gain 1.2 is not.
			return Float.isFinite(cutoff) && Float.isFinite(gain)
				&& cutoff >= 0.0f && cutoff <= 1.0f
				&& gain >= 0.0f && gain <= 1.0f;
		}
	}

	/** Direct blocker copied out of the route-search record. */
	public record DirectBlockerSnapshot(String stableId, String materialId, double retainedWeight, double weightedLoss) {
		/**
		 * Copies the four field values into a new record instead of holding the route-search
		 * object.
		 */
		static DirectBlockerSnapshot from(MultipathRouteSearch.DirectBlocker blocker) {
			return new DirectBlockerSnapshot(blocker.stableId(), blocker.materialId(), blocker.retainedWeight(),
				blocker.weightedLoss());
		}
	}

	public record ControlLease(
		@Nullable ControlSnapshot snapshot,
		boolean published,
		String decisionReason,
		long ageTicks,
		long ageMillis,
		AcquisitionDisposition disposition,
		@Nullable String hardInvalidationReason,
		@Nullable AuthorityDifference hardLifecycleDifference,
		@Nullable AuthorityDifference consumerEnvironmentalDifference,
		@Nullable AuthorityDifference previousCadenceEnvironmentalDifference,
		int expectedMemberCount,
		int consumedMemberCountBefore,
		int consumedMemberCountAfter
	) {
		/** Authority difference that explains the decision; hard lifecycle wins over the consumer environmental one. */
		public @Nullable AuthorityDifference authorityDifference() {
			// Returns null only when both differences are null.
			return hardLifecycleDifference != null ? hardLifecycleDifference : consumerEnvironmentalDifference;
		}

		/**
		 * Copies every other field unchanged, so only the snapshot is replaced.
		 */
		public ControlLease withSnapshot(ControlSnapshot value) {
			return new ControlLease(value, published, decisionReason, ageTicks, ageMillis, disposition,
				hardInvalidationReason, hardLifecycleDifference, consumerEnvironmentalDifference,
				previousCadenceEnvironmentalDifference, expectedMemberCount, consumedMemberCountBefore,
				consumedMemberCountAfter);
		}
	}

	public enum AcquisitionDisposition {
		PUBLICATION,
		SIBLING_REUSE,
		REPEAT_MEMBER_REUSE,
		FAILURE
	}

	/**
	 * Stages are listed in declaration order; StageFailure and TransportFailure record which one a
	 * failure belongs to.
	 */
	public enum TransportStage {
		DRAFT_COMPUTATION,
		PROVISIONAL_FINALIZATION,
		PRESENTATION_SIGNATURE,
		PRESENTATION_ADVANCE,
		CONSTRAINT_PROJECTION,
		FINAL_CONTROL_CONSTRUCTION,
		RICH_FINGERPRINT,
		VALIDATION,
		STATE_COMMIT
	}

	/**
	 * TransportLease.failure always uses DIRECT_ONLY_CURRENT.
	 */
	public enum TransportDisposition {
		PUBLISHED_CURRENT,
		REUSED_CURRENT,
		HELD_LAST_KNOWN_GOOD,
		DIRECT_ONLY_CURRENT
	}

	public enum TransportFailureKind {
		EXCEPTION,
		VALIDATION
	}

	/** Hook invoked at a transport stage. */
	@FunctionalInterface
	interface TransportStageFault {
		void at(TransportStage stage);
	}

	/**
	 * Wraps the original cause together with the stage it was raised in, which stage() exposes.
	 */
	private static final class StageFailure extends RuntimeException {
		private final TransportStage stage;

		private StageFailure(TransportStage stage, Throwable cause) {
			super(cause);
			this.stage = stage;
		}

		private TransportStage stage() {
			return stage;
		}
	}

	/**
	 * Bounded record of one transport failure, with its validation issue codes and a filtered application stack.
	 */
	public record TransportFailure(
		String groupId,
		long gameTime,
		long monotonicNanos,
		int publisherSourceId,
		long publisherGeneration,
		int canonicalSourceId,
		PropellerLoopIdentity.LoopKind canonicalLoopKind,
		long transportInputFingerprint,
		long authorityFingerprint,
		TransportStage stage,
		TransportFailureKind kind,
		List<String> validationIssueCodes,
		@Nullable PropellerGroupTransportControl.ValidationEvidence validationEvidence,
		@Nullable String exceptionClass,
		@Nullable String exceptionMessage,
		long stackFingerprint,
		List<String> applicationStack,
		long previousControlAgeTicks,
		long previousControlAgeMillis,
		boolean previousAuthorityMatched,
		boolean holdPreviouslyConsumed,
		TransportDisposition disposition
	) {
		/**
		 * Null lists become empty and others are copied into unmodifiable lists; List.copyOf
		 * throws NullPointerException if a list holds a null element.
		 */
		public TransportFailure {
			validationIssueCodes = List.copyOf(validationIssueCodes == null ? List.of() : validationIssueCodes);
			applicationStack = List.copyOf(applicationStack == null ? List.of() : applicationStack);
		}

		/**
		 * Builds a failure record from the snapshot's identity and fingerprints, the optional
		 * validation result and the optional throwable.
		 */
		private static TransportFailure capture(
			ControlSnapshot snapshot,
			TransportStage stage,
			TransportFailureKind kind,
			@Nullable PropellerGroupTransportControl.ValidationResult validation,
			@Nullable Throwable throwable,
			long ageTicks,
			long ageMillis,
			boolean authorityMatched,
			boolean holdConsumed,
			TransportDisposition disposition
		) {
			Throwable safe = throwable;
			ArrayList<String> frames = new ArrayList<>();
			// Fixed seed for the stack hash; with no throwable it is stored unchanged.
			long stackHash = -3750763034362895579L;
			if (safe != null) {
				int retained = 0;
				for (StackTraceElement element : safe.getStackTrace()) {
					String className = element.getClassName();
					// Frames from java., jdk. and sun. classes are left out of both the hash and
					// the retained list, so the fingerprint depends only on application frames.
					if (className.startsWith("java.") || className.startsWith("jdk.") || className.startsWith("sun.")) continue;
					String frame = className + "." + element.getMethodName() + "("
						+ (element.getFileName() == null ? "Unknown" : element.getFileName()) + ":" + element.getLineNumber() + ")";
					// Every application frame is hashed, even past the retention cap, so stacks
					// that differ only in deep frames still feed different input into the hash.
					stackHash = mix(stackHash, frame);
					// Post-increment keeps the first 12 application frames: retained is 0 to 11
					// when a frame is added, so the 13th and later are hashed but not stored.
					if (retained++ < 12) frames.add(frame);
				}
				// When the trace is empty or every frame was skipped, the exception class name
				// becomes the single frame and is mixed into the hash.
				if (frames.isEmpty()) {
					String frame = safe.getClass().getName();
					stackHash = mix(stackHash, frame);
					frames.add(frame);
				}
			}
			// Issue names are deduplicated, sorted as strings and capped at 32, so repeated issues
			// appear once and the order is stable.
			List<String> issueCodes = validation == null ? List.of()
				: validation.issues().stream().map(Enum::name).distinct().sorted().limit(32L).toList();
			// The message goes through boundedMessage; a null throwable or message leaves the
			// class and message fields null.
			return new TransportFailure(snapshot.groupId(), snapshot.publishedGameTime(), snapshot.publishedNanos(),
				snapshot.publisherSourceId(), snapshot.publisherGeneration(), snapshot.canonicalSourceId(),
				snapshot.canonicalLoopKind(), transportInputFingerprint(snapshot), authorityFingerprint(snapshot),
				stage, kind, issueCodes, validation == null ? null : validation.evidence(),
				safe == null ? null : safe.getClass().getName(),
				safe == null || safe.getMessage() == null ? null : boundedMessage(safe.getMessage()),
				stackHash, frames, ageTicks, ageMillis, authorityMatched, holdConsumed, disposition);
		}
	}

	/**
	 * Result of a transport request: the snapshot carrying the control, whether it was published,
	 * a reason, the disposition and any failure record.
	 */
	public record TransportLease(
		@Nullable ControlSnapshot snapshot,
		boolean published,
		String reason,
		TransportDisposition disposition,
		@Nullable TransportFailure failure
	) {
		static TransportLease failure(String reason) {
			// No snapshot is attached, so control() returns null for this lease.
			return new TransportLease(null, false, reason, TransportDisposition.DIRECT_ONLY_CURRENT, null);
		}

		public @Nullable PropellerGroupTransportControl control() {
			// Null when there is no snapshot or the snapshot carries no transport control.
			return snapshot == null ? null : snapshot.transportControl();
		}
	}

	/**
	 * Immutable per-group publication; the transport fields at the end are filled in through
	 * withTransportControl.
	 */
	public record ControlSnapshot(
		String strategy,
		String groupId,
		long epochId,
		long publishedGameTime,
		long publishedNanos,
		int publisherSourceId,
		long publisherGeneration,
		int canonicalSourceId,
		PropellerLoopIdentity.LoopKind canonicalLoopKind,
		@Nullable ResourceLocation canonicalSound,
		List<MemberKey> members,
		Vec3 listenerPosition,
		ListenerAnchorEvidence listenerAnchor,
		long scenePoseVersion,
		long sceneTopologyVersion,
		long relativePoseSignature,
		String acousticDomain,
		long physicalOwnerToken,
		boolean underwater,
		EmitterGeometry emitterGeometry,
		double centerOcclusion,
		double blockedOcclusion,
		@Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
		@Nullable PropellerOutsideExposure.ShelterResult listenerShelter,
		SoundSource environmentalCategory,
		EnvironmentalDirectBaseline environmentalDirectBaseline,
		PropellerLargeEmitterOcclusion.Result directVisibility,
		PropellerObstructedPath.RouteResult rawRouteEvidence,
		List<PropellerExteriorReceiverVoicing.Observation> exteriorReceiverVoicing,
		List<DirectBlockerSnapshot> directBlockers,
		long directVisibilityFingerprint,
		long rawRouteEvidenceFingerprint,
		@Nullable PropellerGroupTransportControl transportControl,
		long transportControlFingerprint,
		@Nullable TransportDisposition transportDisposition,
		@Nullable String transportReason,
		@Nullable TransportFailure transportFailure
	) {
		public ControlSnapshot {
			// members and directBlockers must be non-null because List.copyOf throws on null; only
			// exteriorReceiverVoicing accepts null and becomes empty.
			members = List.copyOf(members);
			exteriorReceiverVoicing = List.copyOf(exteriorReceiverVoicing == null ? List.of() : exteriorReceiverVoicing);
			directBlockers = List.copyOf(directBlockers);
		}

		/**
		 * Returns a copy with only the transport fields replaced; control must be non-null because
		 * its fingerprint is read into transportControlFingerprint.
		 */
		ControlSnapshot withTransportControl(
			PropellerGroupTransportControl control,
			TransportDisposition disposition,
			String reason,
			@Nullable TransportFailure failure
		) {
			return new ControlSnapshot(strategy, groupId, epochId, publishedGameTime, publishedNanos,
				publisherSourceId, publisherGeneration, canonicalSourceId, canonicalLoopKind, canonicalSound, members,
				listenerPosition, listenerAnchor, scenePoseVersion, sceneTopologyVersion, relativePoseSignature,
				acousticDomain, physicalOwnerToken, underwater, emitterGeometry, centerOcclusion, blockedOcclusion,
				listenerExposure, listenerShelter, environmentalCategory, environmentalDirectBaseline,
				directVisibility, rawRouteEvidence, exteriorReceiverVoicing, directBlockers, directVisibilityFingerprint,
				rawRouteEvidenceFingerprint, control, control.fingerprint(), disposition, reason, failure);
		}
	}

	public record ListenerAnchorEvidence(
		boolean available,
		Vec3 trueListenerPosition,
		Vec3 resolvedWorldPosition,
		Vec3 resolvedLocalPosition,
		String acousticSpace,
		BlockPos block,
		int component,
		boolean exact,
		boolean fallback,
		String reason,
		double displacement
	) {
		public static ListenerAnchorEvidence unavailable(String reason, Vec3 listenerPosition) {
			// Keeps only the true listener position and the reason; resolved positions and block
			// are zero, space is "unknown", component is -1, both flags are false and displacement
			// is 0.
			return new ListenerAnchorEvidence(false, listenerPosition, Vec3.ZERO, Vec3.ZERO, "unknown", BlockPos.ZERO,
				-1, false, false, reason, 0.0d);
		}
	}

	/**
	 * Emitter geometry resolved in the receiver-local space: physical center, sample center, axis and sample points.
	 */
	public record LocalReceiverEmitter(
		Vec3 physicalCenter,
		Vec3 sampleCenter,
		Vec3 axis,
		List<Vec3> points
	) {
		public LocalReceiverEmitter {
			// Copies the points into an unmodifiable list; a null list or null point throws.
			points = List.copyOf(points);
		}
	}

	public record EmitterGeometry(
		Vec3 center,
		Vec3 sampleCenter,
		Vec3 axis,
		double radius,
		boolean largeEmitter,
		double rpm,
		String acousticSpaceId,
		long physicalOwnerToken,
		PropellerLargeEmitterOcclusion.DirectSamplePattern directSamplePattern,
		List<Vec3> routeSamplePoints,
		List<Double> routeSampleWeights,
		@Nullable LocalReceiverEmitter localReceiverEmitter
	) {
		/**
		 * Normalizes nulls so every other constructor, and any caller, gets a usable sample
		 * center, pattern, route lists and space id.
		 */
		public EmitterGeometry {
			// A null sample center falls back to the physical center.
			sampleCenter = sampleCenter == null ? center : sampleCenter;
			directSamplePattern = directSamplePattern == null
				? PropellerLargeEmitterOcclusion.DirectSamplePattern.empty() : directSamplePattern;
			// Null route lists become empty; points and weights are copied independently of each
			// other.
			routeSamplePoints = List.copyOf(routeSamplePoints == null ? List.of() : routeSamplePoints);
			routeSampleWeights = List.copyOf(routeSampleWeights == null ? List.of() : routeSampleWeights);
			// A null space id becomes "unknown", the same text ListenerAnchorEvidence.unavailable
			// uses.
			acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
		}

		/**
		 * Form without receiver-local geometry; it passes null for localReceiverEmitter.
		 */
		public EmitterGeometry(
			Vec3 center,
			Vec3 sampleCenter,
			Vec3 axis,
			double radius,
			boolean largeEmitter,
			double rpm,
			String acousticSpaceId,
			long physicalOwnerToken,
			PropellerLargeEmitterOcclusion.DirectSamplePattern directSamplePattern,
			List<Vec3> routeSamplePoints,
			List<Double> routeSampleWeights
		) {
			this(center, sampleCenter, axis, radius, largeEmitter, rpm, acousticSpaceId, physicalOwnerToken,
				directSamplePattern, routeSamplePoints, routeSampleWeights, null);
		}

		/**
		 * Shortest form: the sample center equals the center and the direct-sample pattern is the
		 * empty one.
		 */
		public EmitterGeometry(
			Vec3 center,
			Vec3 axis,
			double radius,
			boolean largeEmitter,
			double rpm,
			String acousticSpaceId,
			long physicalOwnerToken,
			List<Vec3> routeSamplePoints,
			List<Double> routeSampleWeights
		) {
			this(center, center, axis, radius, largeEmitter, rpm, acousticSpaceId, physicalOwnerToken,
				PropellerLargeEmitterOcclusion.DirectSamplePattern.empty(), routeSamplePoints, routeSampleWeights);
		}

		/**
		 * Uses the center as the sample center but keeps the given direct-sample pattern.
		 */
		public EmitterGeometry(
			Vec3 center,
			Vec3 axis,
			double radius,
			boolean largeEmitter,
			double rpm,
			String acousticSpaceId,
			long physicalOwnerToken,
			PropellerLargeEmitterOcclusion.DirectSamplePattern directSamplePattern,
			List<Vec3> routeSamplePoints,
			List<Double> routeSampleWeights
		) {
			this(center, center, axis, radius, largeEmitter, rpm, acousticSpaceId, physicalOwnerToken,
				directSamplePattern, routeSamplePoints, routeSampleWeights);
		}
	}

	/**
	 * Group id with each member's source id mapped to its generation.
	 */
	public record ReflectionMonitorGroup(String group, Map<Integer, Long> members) {
	}

	/** Returns the group holding the given source generation, only when every member of it is still current. */
	public static @Nullable ReflectionMonitorGroup reflectionMonitorGroup(int source, long generation) {
		// A stale source generation yields null before any group is scanned.
		if (!AudioSourceLifecycle.isCurrentGeneration(source, generation)) return null;
		PropellerLoopIdentity.Snapshot physicalGroup = PropellerLoopIdentity.snapshotFor(source);
		for (var entry : GROUPS.entrySet()) {
			synchronized (entry.getValue()) {
				// A groupable source is matched only against the entry whose key equals its group
				// id; a non-groupable source is tried against every group.
				if (physicalGroup.groupable() && !physicalGroup.groupIdText().equals(entry.getKey())) continue;
				ControlSnapshot snapshot = entry.getValue().snapshot;
				if (snapshot == null) continue;
				// Skips groups whose snapshot does not list this exact source id and generation
				// pair.
				if (snapshot.members().stream().noneMatch(member ->
					member.sourceId() == source && member.sourceGeneration() == generation)) continue;
				var members = new java.util.LinkedHashMap<Integer, Long>();
				for (MemberKey member : snapshot.members()) {
					// One stale member makes the whole lookup return null, without trying other
					// groups.
					if (!AudioSourceLifecycle.isCurrentGeneration(member.sourceId(), member.sourceGeneration())) return null;
					members.put(member.sourceId(), member.sourceGeneration());
				}
				// Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so
				// the LinkedHashMap order is not kept; a repeated source id keeps its later
				// generation.
				return new ReflectionMonitorGroup(entry.getKey(), Map.copyOf(members));
			}
		}
		// Reached only when no stored snapshot lists the source generation.
		return null;
	}

	/**
	 * Returns text lines for groups whose members are all current and still belong to that group,
	 * or one placeholder line when none qualify.
	 */
	public static List<String> reflectionMonitorGroups() {
		ArrayList<String> lines = new ArrayList<>();
		for (var entry : GROUPS.entrySet()) {
			// Checked before each entry, so at most 20 lines are produced, in the concurrent map's
			// iteration order.
			if (lines.size() == 20) break;
			ControlSnapshot snapshot;
			synchronized (entry.getValue()) {
				// Only the reference is read under the lock; the checks below use it after the
				// lock is released.
				snapshot = entry.getValue().snapshot;
			}
			if (snapshot == null || snapshot.members().isEmpty()) continue;
			// A member counts as current when its generation is live and it is either not
			// groupable or still reports this group's id; one failing member hides the whole
			// group.
			boolean current = snapshot.members().stream().allMatch(member ->
				AudioSourceLifecycle.isCurrentGeneration(member.sourceId(), member.sourceGeneration())
					&& (!PropellerLoopIdentity.snapshotFor(member.sourceId()).groupable()
					|| PropellerLoopIdentity.snapshotFor(member.sourceId()).groupIdText().equals(entry.getKey())));
			if (current) {
				// Each member prints as id@generation followed by its loop kind, so source 12 at
				// generation 3 appears as 12@3 and its kind.
				lines.add("group=" + entry.getKey() + " components=" + snapshot.members().stream()
					.map(member -> member.sourceId() + "@" + member.sourceGeneration() + " " + member.loopKind()).toList());
			}
		}
		return lines.isEmpty() ? List.of("No current propeller groups") : List.copyOf(lines);
	}

	/** Direct-path value confirmed for a source generation and presentation. */
	private record DirectConfirmation(int sourceId, long generation, long contextEpoch, long nanos,
		PropellerDirectClearingResponse.Value value, @Nullable MultipathAudioRenderer.GroupPresentation presentation) {
	}

	private record PhysicalConfirmation(int sourceId, long generation, long contextEpoch, long nanos,
		MultipathAudioRenderer.GroupPresentation presentation, double power, double highPower,
		@Nullable MultipathAudioRenderer.HandoffSpectralDomain spectralDomain) {
	}

	/**
	 * Allows a physical transfer only when the target power does not exceed the power confirmed for the
	 * preceding, recent and compatible presentation.
	 */
	public static boolean permitsPhysicalTransfer(ControlSnapshot current,
		PropellerExposureRecovery.RecoveryAllocation allocation, List<MultipathRouteSearch.Candidate> selected) {
		// Refused unless the allocation is transport-owned, its perceptual policy was applied,
		// recoverable power is at most 1e-9, target power exceeds 1e-9, and every selected
		// contribution is physical.
		if (!allocation.transportOwned() || !allocation.perceptualOwnership().perceptualPolicyApplied()
			|| allocation.recoverablePower() > 1.0e-9d
			|| allocation.targetPower() <= 1.0e-9d
			|| !PropellerExposureRecovery.onlyPhysicalContributions(allocation, selected)) return false;
		// With no state for the group there is no previous control to compare against, so the
		// transfer is refused.
		GroupState state = GROUPS.get(current.groupId());
		if (state == null) return false;
		synchronized (state) {
			LastSuccessfulTransportControl last = state.transport.lastSuccessfulTransportControl();
			// The last control must be compatible, carry a presentation, be published no later
			// than the current snapshot and at most 7 game-time units before it, and be within 350
			// ms of now; published at 100, current 107 passes and 108 fails.
			if (last == null || !compatiblePreviousPresentation(last, current)
				|| last.control().groupPresentation() == null
				|| current.publishedGameTime() < last.snapshot().publishedGameTime()
				|| current.publishedGameTime() - last.snapshot().publishedGameTime() > 7L
				|| !recent(PropellerDirectClearingResponse.nowNanos(), last.snapshot().publishedNanos())) return false;
			MultipathAudioRenderer.GroupPresentation preceding = last.control().groupPresentation();
			// Every route of the preceding presentation must be selected and have a route control
			// with the same id and a physical portal role; an empty route list passes this check.
			if (preceding.routes().stream().anyMatch(route -> !route.selected()
				|| last.control().routes().stream().noneMatch(control -> control.routeId().equals(route.routeId())
					&& control.physicalPortalRole()))) return false;
			// Stays 0 when neither confirmation applies, which lets through only a target power of
			// at most 2e-8.
			double previousPower = 0.0d;
			PhysicalConfirmation physical = state.physicalConfirmation;
			DirectConfirmation direct = state.directConfirmation;
			long now = PropellerDirectClearingResponse.nowNanos();
			// The target may not exceed the power confirmed for the preceding presentation; equality is allowed.
			if (physical != null && physical.presentation() == preceding && recent(now, physical.nanos())) {
				// The physical confirmation must hold the same presentation object, compared by
				// reference, and be recent; its power counts only while the renderer still reports
				// that handoff context as current, otherwise 0.
				previousPower = MultipathAudioRenderer.currentHandoffContext(physical.sourceId(), physical.generation(),
					physical.contextEpoch()) ? physical.power() : 0.0d;
			} else if (preceding.routes().isEmpty() && direct != null && direct.presentation() == preceding
				&& recent(now, direct.nanos()) && direct.contextEpoch() == MultipathAudioRenderer.currentContextEpoch()) {
				// The direct fallback applies only to a route-less presentation with a recent
				// direct confirmation from the current context epoch; power is gain squared, so
				// gain 0.8 allows a target up to 0.64 plus the tolerance.
				previousPower = Math.pow(direct.value().gain(), 2.0d);
			}
			// With previous power 0.64, a target of 0.64000001 still passes because of the 2e-8
			// tolerance, while 0.6401 fails.
			return allocation.targetPower() <= previousPower + 2.0e-8d;
		}
	}

	/** True when {@code then} is not after {@code now} and at most 350 ms before it. */
	private static boolean recent(long now, long then) {
		// Both values are nanoseconds; a then later than now fails, and so does a gap above
		// 350000000, so a 300 ms gap passes and a 400 ms gap fails.
		return now >= then && now - then <= 350000000L;
	}
}
