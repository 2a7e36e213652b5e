/*
 * Works out what a listener hears from a moving sound source, given that the sound left the source
 * at an earlier emission time and travels at a finite speed. There are two paths that share one
 * cached search hint. resolve() works from an emission history and keeps branch continuity through
 * the tracker. resolveSignal() works from a signal ledger and keeps its own continuation state,
 * which predicts the next emission time from the previous delivered sample. Each path commits the
 * hint after a usable root and clears it on most failure paths, so the next call can search
 * locally before falling back to a full solve. A change of voice key or ledger epoch discards the
 * continuity state.
 */
package com.brivenia.soundphysics.propagation.runtime;

import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.propagation.AcousticEmissionFrame;
import com.brivenia.soundphysics.propagation.AcousticEmissionHistory;
import com.brivenia.soundphysics.propagation.AcousticPresentation;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.EmittedSignalLedger;
import com.brivenia.soundphysics.propagation.PropagationBranchTracker;
import com.brivenia.soundphysics.propagation.RetardedRoot;
import com.brivenia.soundphysics.propagation.RetardedSolutionSet;
import com.brivenia.soundphysics.propagation.RetardedTimeSolver;
import com.brivenia.soundphysics.propagation.SampleQuality;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves the delayed presentation of one voice from its emission history, keeping branch continuity
 * between calls.
 */
public final class CoherentDelayedPresentationCursor {
	/**
	 * At or below this delay, 35 ms, the newest frame is presented natively and no retarded-time
	 * solve is done.
	 */
	public static final double DEFAULT_NATIVE_DELAY_THRESHOLD_SECONDS = 0.035D;

	private final RetardedTimeSolver solver;
	private final PropagationBranchTracker branchTracker;
	/**
	 * Cached local search state shared by both resolve paths; commit() stores the last accepted
	 * root so the next solve can try the previous or a neighbouring segment first.
	 */
	private final RetardedTimeSolver.HistorySearchState historySearchState = new RetardedTimeSolver.HistorySearchState();
	/**
	 * Voice the branch tracker and hint currently belong to; a call with a different key resets
	 * both before solving.
	 */
	private AcousticVoiceKey voiceKeyIdentity;
	/**
	 * Locality counters reported by localityStatistics(); only resolve() updates the hit and
	 * fallback counts, and hintInvalidations counts only clears made through invalidateHistoryHint
	 * that actually dropped a hint.
	 */
	private long previousSegmentHits;
	private long neighborHits;
	private long exhaustiveFallbacks;
	private long hintInvalidations;

	public CoherentDelayedPresentationCursor() {
		this(new RetardedTimeSolver(), new PropagationBranchTracker());
	}

	public CoherentDelayedPresentationCursor(
		RetardedTimeSolver solver,
		PropagationBranchTracker branchTracker
	) {
		this.solver = Objects.requireNonNull(solver, "solver");
		// solver is null-checked first, so a null solver fails with the named exception; the scan
		// state is an inner instance bound to this solver.
		this.signalScan = solver.new OwnerScanState();
		this.branchTracker = Objects.requireNonNull(branchTracker, "branchTracker");
	}

	/**
	 * Direct-path overload: no route excess delay and the default native threshold.
	 */
	public CoherentDelayedPresentationResult resolve(
		AcousticVoiceKey voiceKey,
		AcousticEmissionHistory history,
		Vec3 listenerPosition,
		double receiveTimeSeconds,
		double speedOfSound,
		ResourceKey<Level> expectedDimension,
		long expectedMotionEpoch
	) {
		return resolve(
			voiceKey,
			history,
			listenerPosition,
			receiveTimeSeconds,
			speedOfSound,
			expectedDimension,
			expectedMotionEpoch,
			0.0D,
			DEFAULT_NATIVE_DELAY_THRESHOLD_SECONDS
		);
	}

	public CoherentDelayedPresentationResult resolve(
		AcousticVoiceKey voiceKey,
		AcousticEmissionHistory history,
		Vec3 listenerPosition,
		double receiveTimeSeconds,
		double speedOfSound,
		ResourceKey<Level> expectedDimension,
		long expectedMotionEpoch,
		double routeExcessDelaySeconds,
		double nativeDelayThresholdSeconds
	) {
		// Read before validation so that even INVALID_INPUT results carry the newest frame when
		// the history exists.
		AcousticEmissionFrame current = history == null ? null : history.newestFrame();
		// Speed must be positive because distances are divided by it; negative epochs, delays and
		// thresholds are rejected.
		if (
			voiceKey == null
				|| history == null
				|| !finite(listenerPosition)
				|| !Double.isFinite(receiveTimeSeconds)
				|| !Double.isFinite(speedOfSound)
				|| speedOfSound <= 0.0D
				|| expectedDimension == null
				|| expectedMotionEpoch < 0L
				|| !Double.isFinite(routeExcessDelaySeconds)
				|| routeExcessDelaySeconds < 0.0D
				|| !Double.isFinite(nativeDelayThresholdSeconds)
				|| nativeDelayThresholdSeconds < 0.0D
		) {
			invalidateHistoryHint();
			return result(CoherentDelayedPresentationStatus.INVALID_INPUT, current, null, null, 0, 0);
		}
		// At least two frames are needed to form one segment to solve over.
		if (current == null || history.size() < 2) {
			invalidateHistoryHint();
			return result(CoherentDelayedPresentationStatus.INSUFFICIENT_HISTORY, current, null, null, 0, 0);
		}
		if (voiceKeyIdentity != null && !voiceKeyIdentity.equals(voiceKey)) {
			branchTracker.reset();
			invalidateHistoryHint();
		}
		voiceKeyIdentity = voiceKey;
		boolean dimensionMismatch = !expectedDimension.equals(history.dimension());
		boolean epochMismatch = expectedMotionEpoch != history.motionEpoch();
		if (dimensionMismatch || epochMismatch) {
			branchTracker.reset();
			invalidateHistoryHint();
			CoherentDelayedPresentationStatus status = dimensionMismatch && epochMismatch
				? CoherentDelayedPresentationStatus.DIMENSION_EPOCH_MISMATCH
				: dimensionMismatch
					? CoherentDelayedPresentationStatus.DIMENSION_MISMATCH
					: CoherentDelayedPresentationStatus.EPOCH_MISMATCH;
			return result(status, current, null, null, 0, 0);
		}

		// Example: the closest geometry point is 10 m away at 343 m/s, which gives about 0.029 s
		// and plays natively; at 17.15 m the delay is 0.05 s and the path goes on to propagation.
		double currentDelay = current.geometry().closestPoint(listenerPosition).distanceTo(listenerPosition)
			/ speedOfSound
			+ routeExcessDelaySeconds;
		if (Double.isFinite(currentDelay) && currentDelay <= nativeDelayThresholdSeconds) {
			// The delay is short enough to play the current frame natively; the history hint is dropped.
			invalidateHistoryHint();
			return result(CoherentDelayedPresentationStatus.CURRENT_NATIVE, current, null, null, history.size() - 1, 0);
		}

		// The solver sees only the direct path, so the route excess is taken off first; for
		// example, receive 10.0 s with 0.2 s excess solves for 9.8 s, and a negative result is
		// invalid.
		double directReceiveTime = receiveTimeSeconds - routeExcessDelaySeconds;
		if (!Double.isFinite(directReceiveTime) || directReceiveTime < 0.0D) {
			invalidateHistoryHint();
			return result(CoherentDelayedPresentationStatus.INVALID_INPUT, current, null, null, 0, 0);
		}
		// One segment per pair of adjacent frames.
		int segmentCount = history.size() - 1;
		// Cheap local attempt using the cached hint; a null result sends the call to the
		// exhaustive solve below.
		RetardedRoot hintedRoot = solver.trySolveHintedUnique(
			history,
			listenerPosition,
			directReceiveTime,
			speedOfSound,
			expectedDimension,
			expectedMotionEpoch,
			historySearchState
		);
		RetardedSolutionSet roots;
		// A hinted root the branch tracker cannot continue from is discarded, and the hint with
		// it, so the full solve can offer other branches.
		if (hintedRoot != null && !branchTracker.canContinue(hintedRoot)) {
			invalidateHistoryHint();
			hintedRoot = null;
		}
		if (hintedRoot != null) {
			// Any hint hit other than PREVIOUS_SEGMENT is counted as a neighbour hit.
			RetardedTimeSolver.HistorySearchState.Hit hit = historySearchState.lastHit();
			if (hit == RetardedTimeSolver.HistorySearchState.Hit.PREVIOUS_SEGMENT) {
				previousSegmentHits++;
			} else {
				neighborHits++;
			}
			// The single hinted root is wrapped as a solution set so that branch selection treats
			// it like exhaustive results.
			roots = RetardedSolutionSet.of(List.of(hintedRoot), false, hintedRoot.tangent());
		} else {
			exhaustiveFallbacks++;
			roots = solver.solve(
				history,
				listenerPosition,
				directReceiveTime,
				speedOfSound,
				expectedDimension,
				expectedMotionEpoch
			);
		}
		// No root: either the history does not reach back far enough, or the solver's rejection
		// reason is mapped to a status.
		if (roots.isEmpty()) {
			branchTracker.reset();
			invalidateHistoryHint();
			CoherentDelayedPresentationStatus status = insufficient(history, listenerPosition, directReceiveTime, speedOfSound)
				? CoherentDelayedPresentationStatus.INSUFFICIENT_HISTORY
				: mapRejection(roots.rejectionReason());
			return result(status, current, null, null, segmentCount, 0);
		}

		PropagationBranchTracker.Selection selection = branchTracker.select(roots);
		RetardedRoot root = selection.root();
		// Both segmentIndex and segmentIndex + 1 are read, so the index must lie in [0, size - 2].
		if (root == null || root.segmentIndex() < 0 || root.segmentIndex() >= history.size() - 1) {
			invalidateHistoryHint();
			return result(CoherentDelayedPresentationStatus.NO_CAUSAL_ROOT, current, null, selection, segmentCount, roots.size());
		}
		AcousticEmissionFrame start = history.frameAt(root.segmentIndex());
		AcousticEmissionFrame end = history.frameAt(root.segmentIndex() + 1);
		// Both bracketing frames need reliable velocity and quality no worse than EXTRAPOLATED;
		// otherwise the continuity is reset.
		if (!reliableForPropagation(start) || !reliableForPropagation(end)) {
			branchTracker.reset();
			invalidateHistoryHint();
			return result(CoherentDelayedPresentationStatus.UNRELIABLE_MOTION, current, root, selection, segmentCount, roots.size());
		}
		// A change of acoustic space inside the segment is reported as EPOCH_MISMATCH and breaks
		// continuity.
		if (!start.acousticSpaceId().equals(end.acousticSpaceId())) {
			branchTracker.reset();
			invalidateHistoryHint();
			return result(CoherentDelayedPresentationStatus.EPOCH_MISMATCH, current, root, selection, segmentCount, roots.size());
		}

		AcousticEmissionFrame emission = interpolate(start, end, root);
		final AcousticPresentation presentation;
		// The presentation constructor may reject values with IllegalArgumentException; that
		// becomes INVALID_INPUT rather than propagating.
		try {
			presentation = new AcousticPresentation(
				voiceKey,
				emission,
				receiveTimeSeconds,
				root.delaySeconds(),
				routeExcessDelaySeconds,
				root.branchOrdinal(),
				root.equationResidual(),
				root.arrivalDerivative(),
				selection.trusted()
			);
		} catch (IllegalArgumentException exception) {
			invalidateHistoryHint();
			return result(CoherentDelayedPresentationStatus.INVALID_INPUT, current, root, selection, segmentCount, roots.size());
		}
		// The hint is committed only once a presentation has been built, so no failed call leaves
		// a hint on a rejected root.
		historySearchState.commit(
			history,
			root,
			speedOfSound,
			expectedDimension,
			expectedMotionEpoch
		);
		return new CoherentDelayedPresentationResult(
			CoherentDelayedPresentationStatus.EXACT_PROPAGATED,
			presentation,
			current,
			root,
			selection,
			segmentCount,
			roots.size()
		);
	}

	/**
	 * Clears both continuity paths; previousRho is kept, but prediction only reads it when
	 * previousSignalEmission is finite. The locality counters are not cleared.
	 */
	public void reset() {
		branchTracker.reset();
		invalidateHistoryHint();
		voiceKeyIdentity = null;
		previousAppliedMultiplier = Double.NaN;
		previousSignalReceive = Double.NaN;
		previousSignalEmission = Double.NaN;
		previousSignalEpoch = -1L;
	}

	// Signal-domain continuation state. Emission and receive times stay NaN until the first delivered sample.
	private final RetardedTimeSolver.OwnerScanState signalScan;
	private double previousSignalEmission = Double.NaN;
	private double previousSignalReceive = Double.NaN;
	/**
	 * Transport rate at the last delivered sample, used as the slope of emission time against
	 * receive time when predicting.
	 */
	private double previousRho = 1.0D;
	private double previousAppliedMultiplier = Double.NaN;
	/**
	 * -1 means no ledger epoch has been seen yet.
	 */
	private long previousSignalEpoch = -1L;
	/**
	 * Scratch cursor, created on first use and reused by probeSignalFrom.
	 */
	private CoherentDelayedPresentationCursor signalProbe;

	/**
	 * Picks the renderable retarded root whose emission time is closest to the one predicted from the
	 * previous delivered sample, or the latest emission time when there is no prediction.
	 */
	public EmittedSignalPresentation resolveSignal(
		AcousticVoiceKey voice,
		EmittedSignalLedger ledger,
		Vec3 listener,
		Vec3 listenerVelocity,
		double receive,
		double c,
		SignalRatePolicy policy
	) {
		AcousticEmissionHistory history = ledger.history();
		// Unlike resolve(), invalid input here leaves all continuation state untouched.
		if (!finite(listener) || !finite(listenerVelocity) || !Double.isFinite(receive) || c <= 0.0D || !Double.isFinite(c)) {
			return signalMissing(EmittedSignalPresentation.Outcome.INCOMPLETE_FALLBACK, 0, false, "invalid_receive");
		}
		// reset() sets the epoch to -1, so the new epoch must be stored after it.
		if (previousSignalEpoch != ledger.epoch()) {
			reset();
			previousSignalEpoch = ledger.epoch();
		}
		// Example: previous emission 5.0 s received at 5.5 s with rho 0.9; a receive at 5.55 s
		// predicts 5.0 + 0.9 × 0.05 = 5.045 s.
		double predicted = Double.isFinite(previousSignalEmission)
			? previousSignalEmission + previousRho * (receive - previousSignalReceive)
			: Double.NaN;
		// Single-element arrays let the lambda below update the running best.
		RetardedRoot[] best = {null};
		double[] bestScore = {Double.POSITIVE_INFINITY};
		int[] unrenderable = {0};
		// Candidates the ledger cannot sample, or with a delay over 6 s, are skipped without
		// counting as unrenderable. The playback rate is intrinsic pitch times transport rate, and
		// it must lie in [0.25, 4]. With no prediction the score is minus the emission time, so
		// roots at 3.0 s and 4.0 s score -3 and -4 and the later one wins. On ties the first
		// candidate stays.
		Consumer<RetardedRoot> consider = candidate -> {
			EmittedSignalLedger.Phase candidatePhase = ledger.sample(candidate);
			if (candidatePhase == null || candidate.delaySeconds() > 6.0D) {
				return;
			}
			double candidateRate = transportRate(
				candidate,
				listener,
				listenerVelocity,
				c
			);
			double rate = candidatePhase.intrinsicPitch() * candidateRate;
			if (candidateRate <= 0.0D || !Double.isFinite(rate) || rate < 0.25D || rate > 4.0D) {
				unrenderable[0]++;
				return;
			}
			double score = Double.isFinite(predicted) ? Math.abs(candidate.emissionTime() - predicted) : -candidate.emissionTime();
			if (best[0] == null || score < bestScore[0]) {
				best[0] = candidate;
				bestScore[0] = score;
			}
		};
		// The hint is only tried when the history spans a single motion epoch.
		RetardedRoot hint = history.singleMotionEpoch()
			? solver.trySolveHintedUnique(
				history,
				listener,
				receive,
				c,
				history.dimension(),
				history.motionEpoch(),
				historySearchState
			)
			: null;
		int count;
		// The hint counts as one root, and only if the ledger supports its segment.
		if (hint != null && ledger.supportedSegment(hint.segmentIndex())) {
			consider.accept(hint);
			count = 1;
		} else {
			// Otherwise each mathematical root in the history is reported to the callback and
			// offered to consider.
			RetardedTimeSolver.OwnerScan scan = solver.scanEmission(
				history,
				listener,
				receive,
				c,
				signalScan,
				(e, i, epoch, residual, derivative) -> {
					AcousticEmissionFrame a = history.frameAt(i);
					AcousticEmissionFrame b = history.frameAt(i + 1);
					// h is the segment's duration in source time; velocity is the segment
					// displacement divided by h.
					double h = b.sourceTimeSeconds() - a.sourceTimeSeconds();
					Vec3 velocity = b.position().subtract(a.position()).scale(1.0D / h);
					// Example: frames at t=1 (0,0,0) and t=2 (10,0,0) give velocity (10,0,0), so a
					// root at e=1.3 lies at (3,0,0). The branch ordinal is always 0.
					consider.accept(new RetardedRoot(e, receive, receive - e, i, 0, residual, derivative, a.position().add(velocity.scale(e - a.sourceTimeSeconds())), velocity, a.dimension(), epoch));
				}
			);
			// This counts mathematical roots, including ones consider() skipped or rejected.
			count = scan.mathematicalCount();
		}
		// Completeness is only queried when no root was chosen.
		boolean complete = best[0] == null && ledger.completeDomain(receive);
		// Clearing the emission time makes the next delivered sample re-anchor. Unrenderable roots
		// take priority, then an incomplete domain, then waiting versus true absence.
		if (best[0] == null) {
			previousSignalEmission = Double.NaN;
			historySearchState.invalidate();
			if (unrenderable[0] > 0) {
				return signalMissing(EmittedSignalPresentation.Outcome.UNRENDERABLE, count, complete, "reverse_or_rate_boundary");
			}
			if (!complete) {
				return signalMissing(EmittedSignalPresentation.Outcome.INCOMPLETE_FALLBACK, count, false, "incomplete_emission_domain");
			}
			return signalMissing(
				ledger.knownWait(receive) && !ledger.ended()
					? EmittedSignalPresentation.Outcome.KNOWN_WAIT
					: EmittedSignalPresentation.Outcome.COMPLETE_ABSENCE,
				count,
				true,
				"complete_emission_domain_absence"
			);
		}
		RetardedRoot root = best[0];
		EmittedSignalLedger.Phase phase = ledger.sample(root);
		double rho = transportRate(
			root,
			listener,
			listenerVelocity,
			c
		);
		// The step is zero on the first sample and never negative when the receive time goes
		// backwards.
		double dt = Double.isFinite(previousSignalReceive) ? Math.max(0.0D, receive - previousSignalReceive) : 0.0D;
		SignalRatePolicy.Applied applied = policy.apply(
			rho,
			phase.intrinsicPitch(),
			root.position(),
			root.velocity(),
			listener,
			listenerVelocity,
			c,
			previousAppliedMultiplier,
			dt
		);
		// Re-anchor when there was no prediction or the chosen root missed it by more than 100 ms.
		boolean reanchor = !Double.isFinite(previousSignalEmission) || bestScore[0] > 0.100D;
		AcousticEmissionFrame emission = interpolate(history.frameAt(root.segmentIndex()), history.frameAt(root.segmentIndex() + 1), root);
		// The signal path has no route excess and branch ordinal 0, and it marks the selection
		// trusted.
		AcousticPresentation presentation = new AcousticPresentation(voice, emission, receive, root.delaySeconds(), 0.0D, 0, root.equationResidual(), root.arrivalDerivative(), true);
		// Stores the continuation state that the next call's prediction and rate policy read.
		previousSignalEmission = root.emissionTime();
		previousSignalReceive = receive;
		previousRho = rho;
		previousAppliedMultiplier = applied.multiplier();
		historySearchState.commit(history, root, c, history.dimension(), history.motionEpoch());
		return new EmittedSignalPresentation(
			ledger.ended() ? EmittedSignalPresentation.Outcome.ENDED_DRAINING : EmittedSignalPresentation.Outcome.ARRIVED,
			presentation,
			phase,
			root,
			rho,
			applied,
			count,
			complete,
			reanchor,
			applied.reason()
		);
	}

	/**
	 * Ratio (c − n·listenerVelocity) / (c − n·sourceVelocity), where n points from source to
	 * listener. Example: c = 343 and the source approaches at 34.3 m/s with the listener still
	 * gives 343 / 308.7 ≈ 1.111. Coincident positions give 1, and a near-zero denominator gives
	 * NaN, which the rate check rejects.
	 */
	private static double transportRate(RetardedRoot root, Vec3 listener, Vec3 velocity, double c) {
		Vec3 displacement = listener.subtract(root.position());
		if (displacement.lengthSqr() < 1.0e-16D) {
			return 1.0D;
		}
		Vec3 n = displacement.normalize();
		double denominator = c - n.dot(root.velocity());
		return Math.abs(denominator) < c * 1.0e-7D
			? Double.NaN
			: (c - n.dot(velocity)) / denominator;
	}

	/** Continues the signal state from a delivered sample; samples that did not arrive are ignored. */
	public void continueSignalFrom(EmittedSignalLedger ledger, EmittedSignalPresentation sample, double c) {
		// Unlike resolveSignal, this does not reset on an epoch change; it overwrites the epoch
		// and the continuation fields directly.
		if (sample == null || !sample.arrived()) {
			return;
		}
		previousSignalEpoch = ledger.epoch();
		previousSignalEmission = sample.root().emissionTime();
		previousSignalReceive = sample.root().receiveTime();
		previousRho = sample.rho();
		previousAppliedMultiplier = sample.rate().multiplier();
		historySearchState.commit(ledger.history(), sample.root(), c, ledger.history().dimension(), ledger.history().motionEpoch());
	}

	/** Returns a reused scratch cursor seeded with this cursor's signal state and continued from the given sample. */
	public CoherentDelayedPresentationCursor probeSignalFrom(EmittedSignalLedger ledger, EmittedSignalPresentation actual, double c) {
		// The same instance is returned on every call, so each probe overwrites the previous one.
		// Its hint starts cleared by reset() and is only set from the given sample.
		if (signalProbe == null) {
			signalProbe = new CoherentDelayedPresentationCursor();
		}
		signalProbe.reset();
		signalProbe.previousSignalEpoch = previousSignalEpoch;
		signalProbe.previousSignalEmission = previousSignalEmission;
		signalProbe.previousSignalReceive = previousSignalReceive;
		signalProbe.previousRho = previousRho;
		signalProbe.previousAppliedMultiplier = previousAppliedMultiplier;
		signalProbe.continueSignalFrom(ledger, actual, c);
		return signalProbe;
	}

	/**
	 * No presentation, NaN rho and no re-anchor; only the outcome, root count, completeness and
	 * reason are meaningful.
	 */
	private static EmittedSignalPresentation signalMissing(EmittedSignalPresentation.Outcome outcome, int roots, boolean complete, String reason) {
		return new EmittedSignalPresentation(outcome, null, null, null, Double.NaN, null, roots, complete, false, reason);
	}

	/**
	 * Snapshot of the counters at call time.
	 */
	LocalityStatistics localityStatistics() {
		return new LocalityStatistics(
			previousSegmentHits,
			neighborHits,
			exhaustiveFallbacks,
			hintInvalidations
		);
	}

	/**
	 * Counts only invalidations that actually dropped a hint.
	 */
	private void invalidateHistoryHint() {
		if (historySearchState.invalidate()) {
			hintInvalidations++;
		}
	}

	record LocalityStatistics(
		long previousSegmentHits,
		long neighborHits,
		long exhaustiveFallbacks,
		long hintInvalidations
	) {}

	/**
	 * Example: a 0.05 s segment with emission 0.02 s after start gives fraction 0.4, and ticks 100
	 * and 101 round to 100. Discrete fields come from the end frame only when the fraction is at
	 * least 0.999999999. Pitch, amplitude and envelope are interpolated only within one control
	 * epoch; otherwise they step to start or end. The quality is the worse of the two.
	 */
	public static AcousticEmissionFrame interpolate(
		AcousticEmissionFrame start,
		AcousticEmissionFrame end,
		RetardedRoot root
	) {
		double duration = end.sourceTimeSeconds() - start.sourceTimeSeconds();
		double fraction = duration <= 0.0D ? 0.0D : clamp((root.emissionTime() - start.sourceTimeSeconds()) / duration);
		boolean atEnd = fraction >= 0.999999999D;
		AcousticEmissionFrame discrete = atEnd ? end : start;
		long sourceTick = Math.round(lerp(start.sourceTick(), end.sourceTick(), fraction));
		// Uses the root's bracketing segment velocity rather than interpolating the frame velocities.
		Vec3 velocity = root.sourceVelocity();
		LongRangeEmitterGeometry geometry = interpolateGeometry(start.geometry(), end.geometry(), fraction, root.emissionPosition());
		return new AcousticEmissionFrame(
			root.emissionTime(),
			Math.max(0L, sourceTick),
			start.dimension(),
			start.motionEpoch(),
			discrete.controlEpoch(),
			root.emissionPosition(),
			velocity,
			true,
			geometry,
			(float) lerp(start.authoredPitch(), end.authoredPitch(), start.controlEpoch() == end.controlEpoch() ? fraction : atEnd ? 1.0D : 0.0D),
			(float) lerp(start.authoredAmplitude(), end.authoredAmplitude(), start.controlEpoch() == end.controlEpoch() ? fraction : atEnd ? 1.0D : 0.0D),
			(float) lerp(start.envelope(), end.envelope(), start.controlEpoch() == end.controlEpoch() ? fraction : atEnd ? 1.0D : 0.0D),
			discrete.playbackState(),
			discrete.acousticSpaceId(),
			worse(start.quality(), end.quality())
		);
	}

	/**
	 * Point, sphere, capsule and disc pairs are interpolated; mismatched or other types keep the
	 * start geometry.
	 */
	private static LongRangeEmitterGeometry interpolateGeometry(
		LongRangeEmitterGeometry start,
		LongRangeEmitterGeometry end,
		double fraction,
		Vec3 emissionPosition
	) {
		if (start instanceof LongRangeEmitterGeometry.Point && end instanceof LongRangeEmitterGeometry.Point) {
			return new LongRangeEmitterGeometry.Point(emissionPosition);
		}
		if (start instanceof LongRangeEmitterGeometry.Sphere first && end instanceof LongRangeEmitterGeometry.Sphere second) {
			return new LongRangeEmitterGeometry.Sphere(
				first.center().lerp(second.center(), fraction),
				lerp(first.radius(), second.radius(), fraction)
			);
		}
		if (start instanceof LongRangeEmitterGeometry.Capsule firstCapsule && end instanceof LongRangeEmitterGeometry.Capsule secondCapsule) {
			AcousticCapsule capsule = firstCapsule.capsule().lerp(secondCapsule.capsule(), fraction);
			return new LongRangeEmitterGeometry.Capsule(capsule);
		}
		if (start instanceof LongRangeEmitterGeometry.Disc firstDisc && end instanceof LongRangeEmitterGeometry.Disc secondDisc) {
			// If the end axis points to the opposite hemisphere it is flipped so the blend does
			// not pass near zero; for example, (0,1,0) and (0,-1,0) stay (0,1,0). A degenerate
			// blend falls back to the first axis.
			Vec3 endAxis = firstDisc.axis().dot(secondDisc.axis()) < 0.0D
				? secondDisc.axis().scale(-1.0D)
				: secondDisc.axis();
			Vec3 axis = firstDisc.axis().lerp(endAxis, fraction);
			if (axis.lengthSqr() <= 1.0e-12D) {
				axis = firstDisc.axis();
			}
			return new LongRangeEmitterGeometry.Disc(
				emissionPosition,
				axis,
				lerp(firstDisc.radius(), secondDisc.radius(), fraction)
			);
		}
		return start;
	}

	/**
	 * True when the history cannot reach back to the needed emission time, as opposed to the
	 * solver rejecting the roots for another reason.
	 */
	private static boolean insufficient(
		AcousticEmissionHistory history,
		Vec3 listener,
		double directReceiveTime,
		double speedOfSound
	) {
		AcousticEmissionFrame oldest = history.oldestFrame();
		AcousticEmissionFrame newest = history.newestFrame();
		if (oldest == null || newest == null) {
			return true;
		}
		double currentGeometricDelay = newest.geometry().closestPoint(listener).distanceTo(listener) / speedOfSound;
		// If receiving now with the current delay needs an emission older than the history, the
		// history is too short, within a 1e-8 s tolerance.
		double earliestRequired = directReceiveTime - currentGeometricDelay;
		if (earliestRequired < history.oldestSourceTimeSeconds() - 1.0e-8D) {
			return true;
		}
		// Example: the oldest frame at t=0, a receive at 1.0 s and a distance of 400 m at 343 m/s;
		// sound from even the oldest frame has not arrived yet, so the result is true.
		double age = directReceiveTime - oldest.sourceTimeSeconds();
		return age >= 0.0D && oldest.geometry().closestPoint(listener).distanceTo(listener) > speedOfSound * age + 1.0e-7D;
	}

	/**
	 * Any reason not listed maps to NO_CAUSAL_ROOT.
	 */
	private static CoherentDelayedPresentationStatus mapRejection(RetardedSolutionSet.RejectionReason reason) {
		return switch (reason) {
			case DIMENSION_MISMATCH -> CoherentDelayedPresentationStatus.DIMENSION_MISMATCH;
			case EPOCH_MISMATCH -> CoherentDelayedPresentationStatus.EPOCH_MISMATCH;
			case INVALID_INPUT, INVALID_SEGMENT, DEGENERATE_EQUATION -> CoherentDelayedPresentationStatus.INVALID_INPUT;
			default -> CoherentDelayedPresentationStatus.NO_CAUSAL_ROOT;
		};
	}

	/**
	 * Every non-exact result has no presentation.
	 */
	private static CoherentDelayedPresentationResult result(
		CoherentDelayedPresentationStatus status,
		AcousticEmissionFrame current,
		RetardedRoot root,
		PropagationBranchTracker.Selection selection,
		int segments,
		int roots
	) {
		return new CoherentDelayedPresentationResult(status, null, current, root, selection, segments, roots);
	}

	/**
	 * A higher ordinal is treated as worse; on equal ordinals the first is returned.
	 */
	private static SampleQuality worse(SampleQuality first, SampleQuality second) {
		return first.ordinal() >= second.ordinal() ? first : second;
	}

	private static boolean reliableForPropagation(AcousticEmissionFrame frame) {
		return frame.velocityReliable() && frame.quality().ordinal() <= SampleQuality.EXTRAPOLATED.ordinal();
	}

	private static double lerp(double start, double end, double fraction) {
		return start + (end - start) * fraction;
	}

	private static double clamp(double value) {
		return Math.max(0.0D, Math.min(1.0D, value));
	}

	/**
	 * Null counts as not finite.
	 */
	private static boolean finite(Vec3 value) {
		return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
	}
}
