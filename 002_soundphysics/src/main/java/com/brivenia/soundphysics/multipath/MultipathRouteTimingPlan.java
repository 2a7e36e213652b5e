/*
 * Turns a direct-path acoustic presentation and a multipath render plan's routes into timing
 * targets. Each route's length beyond the direct path becomes an extra delay when divided by the
 * speed of sound. from keeps at most two valid routes in plan order and counts invalid ones as
 * rejected. The records' compact constructors check the same limits again, so plans and targets
 * built any other way hold them too. Targets are looked up by stable id.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.propagation.AcousticPresentation;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public record MultipathRouteTimingPlan(AcousticVoiceKey voiceKey, double receiveTimeSeconds,
		double directEmissionTimeSeconds, double directDelaySeconds, long motionEpoch, List<Target> routes,
		int rejectedRoutes) {
	public static final double MAX_EXCESS_DELAY_SECONDS = 6.35;
	private static final double LENGTH_TOLERANCE = 1.0e-7;

	public MultipathRouteTimingPlan {
		voiceKey = Objects.requireNonNull(voiceKey, "voiceKey");
		// List.copyOf makes routes immutable and throws on a null list or element. A plan holds at
		// most two routes, and emission may not come after reception beyond the tolerance.
		routes = List.copyOf(routes);
		if (!Double.isFinite(receiveTimeSeconds) || !Double.isFinite(directEmissionTimeSeconds)
				|| !Double.isFinite(directDelaySeconds) || directDelaySeconds < 0.0
				|| directEmissionTimeSeconds > receiveTimeSeconds + LENGTH_TOLERANCE
				|| motionEpoch < 0L || rejectedRoutes < 0 || routes.size() > 2)
			throw new IllegalArgumentException("Invalid multipath route timing plan");
	}

	public static MultipathRouteTimingPlan from(AcousticPresentation presentation,
			MultipathEngine.RenderPlan renderPlan, double speedOfSound) {
		Objects.requireNonNull(presentation, "presentation");
		Objects.requireNonNull(renderPlan, "renderPlan");
		// Route delays are stored as excess over this presentation's timing, so it must carry no
		// excess delay of its own.
		if (!Double.isFinite(speedOfSound) || speedOfSound <= 0.0 || presentation.routeExcessDelaySeconds() != 0.0)
			throw new IllegalArgumentException("Route timing requires a direct presentation and finite medium");
		ArrayList<Target> targets = new ArrayList<>(Math.min(2, renderPlan.routes().size()));
		int rejected = 0;
		for (MultipathEngine.RenderRoute route : renderPlan.routes()) {
			// Once two targets are accepted the loop stops, so later routes are neither kept nor
			// counted as rejected.
			if (targets.size() >= 2)
				break;
			MultipathRouteSearch.Candidate candidate = route.candidate();
			Target target = target(candidate, speedOfSound);
			if (target == null)
				rejected++;
			else
				targets.add(target);
		}
		return new MultipathRouteTimingPlan(presentation.voiceKey(), presentation.receiveTimeSeconds(),
				presentation.emissionFrame().sourceTimeSeconds(), presentation.directDelaySeconds(),
				presentation.motionEpoch(), targets, rejected);
	}

	public @Nullable Target target(String stableId) {
		if (stableId == null)
			return null;
		// The first matching target wins, and an unknown id gives null.
		for (Target target : routes)
			if (target.routeStableId().equals(stableId))
				return target;
		return null;
	}

	private static @Nullable Target target(MultipathRouteSearch.Candidate candidate, double speedOfSound) {
		if (candidate == null || candidate.stableId() == null || candidate.stableId().isBlank()
				|| !Double.isFinite(candidate.routeLength()) || candidate.routeLength() < 0.0 || !Double.isFinite(
				candidate.excessLength()) || candidate.excessLength() < 0.0 || candidate.excessLength() > candidate.routeLength() + LENGTH_TOLERANCE)
			return null;
		// The tolerance lets excess exceed route length by up to 1e-7, so it is capped there and
		// direct length cannot go negative. Direct plus excess then equals routeLength, which
		// Target's constructor checks.
		double excess = Math.min(candidate.routeLength(), candidate.excessLength());
		double direct = Math.max(0.0, candidate.routeLength() - excess);
		// Example: 10 m of excess at 343 m/s gives about 0.029 s; at that speed the 6.35 s cap
		// matches about 2178 m of extra path.
		double excessDelay = excess / speedOfSound;
		if (!Double.isFinite(excessDelay) || excessDelay < 0.0 || excessDelay > MAX_EXCESS_DELAY_SECONDS)
			return null;
		return new Target(candidate.stableId(), candidate.routeLength(), direct, excess, excessDelay);
	}

	public record Target(String routeStableId, double routeLength, double directLength, double excessLength,
			double excessDelaySeconds) {
		public Target {
			routeStableId = Objects.requireNonNull(routeStableId, "routeStableId");
			if (routeStableId.isBlank() || !Double.isFinite(routeLength) || routeLength < 0.0 || !Double.isFinite(
					directLength) || directLength < 0.0 || !Double.isFinite(excessLength) || excessLength < 0.0 || !Double.isFinite(
					excessDelaySeconds) || excessDelaySeconds < 0.0 || excessDelaySeconds > MAX_EXCESS_DELAY_SECONDS || Math.abs(
					routeLength - directLength - excessLength) > LENGTH_TOLERANCE)
				throw new IllegalArgumentException("Invalid route timing target");
		}
	}
}
