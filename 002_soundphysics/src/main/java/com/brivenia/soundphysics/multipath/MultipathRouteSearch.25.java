/*
 * Immutable records here describe sound routes: mouth and cut-face geometry, portal throats, and
 * scored route candidates sorted into three route classes. Each Candidate change goes through a
 * copy method that rebuilds the whole record, so callers always get a new value and the original
 * is never altered. The copy methods cover several steps: reprojecting the world arrival point,
 * snapping it onto a mouth constraint, adopting canonical aperture geometry, lowering the cutoff,
 * and rescaling amplitude and score from per-sample ownership. That last step takes the
 * ownedFraction the candidate already carries as its baseline. withMaxNodes rebuilds a search
 * Request with a bounded node limit.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {

/**
 * Route kinds a candidate can carry; the short Candidate constructor stores the given class, and
 * the copy methods never change it.
 */
public enum RouteClass { EXTERIOR_APERTURE, APERTURE, EDGE_DIFFRACTION }

public record CanonicalMouthDescriptor(String mouthId, int planeCoordinate, Vec3 localPosition,
		Vec3 worldPosition, Direction localNormal, List<String> rawPortalIds) {
	/**
	 * Nullable components get fixed defaults, so readers need no null checks; planeCoordinate is a
	 * primitive and needs none. List.copyOf also makes the portal id list unmodifiable and rejects
	 * null elements.
	 */
	public CanonicalMouthDescriptor {
		mouthId = mouthId == null ? "unknown" : mouthId;
		localPosition = localPosition == null ? Vec3.ZERO : localPosition;
		worldPosition = worldPosition == null ? Vec3.ZERO : worldPosition;
		localNormal = localNormal == null ? Direction.NORTH : localNormal;
		rawPortalIds = rawPortalIds == null ? List.of() : List.copyOf(rawPortalIds);
	}

	/**
	 * Only the id changes. The value still passes through the compact constructor, so a null id
	 * comes back as "unknown".
	 */
	CanonicalMouthDescriptor withMouthId(String value) {
		return new CanonicalMouthDescriptor(value, planeCoordinate, localPosition, worldPosition,
				localNormal, rawPortalIds);
	}
}

/**
 * Plain carrier for an axis-aligned face: the plane is coordinate along axis, with extents in the
 * U and V directions. Nothing checks that min is at most max or that area matches the extents.
 */
public record PhysicalCutFaceDescriptor(String stableFaceKey, String acousticSpaceId, Direction.Axis axis,
		double coordinate, double minU, double maxU, double minV, double maxV, double area,
		Direction listenerNormal, Vec3 localOrigin, Vec3 localU, Vec3 localV) {}

/**
 * Compact snapshot of a portal that a route passes through; Candidate keeps these as its
 * routeThroats list.
 */
public record RouteThroat(String stableId, String acousticSpaceId, BlockPos localCell, Vec3 localPosition,
		Vec3 localNormal, double area) {
	/**
	 * BlockPos.containing floors each coordinate to find the cell, so (2.7, 64.0, -0.3) lands in
	 * cell (2, 64, -1). The normal is the unit step of the portal's Direction, e.g. NORTH gives
	 * (0, 0, -1).
	 */
	private static RouteThroat from(PortalComponent portal) {
		return new RouteThroat(portal.stableId(), portalSpaceId(portal),
				BlockPos.containing(portal.localPosition()), portal.localPosition(),
				new Vec3(portal.localNormal().step()), portal.area());
	}
}

/**
 * One scored route. The local fields are in the acoustic space's frame, while arrivalPosition and
 * arrivalDirection are the world-side projection that the copy methods update.
 */
public record Candidate(String stableId, RouteClass routeClass, String acousticSpaceId, BlockPos localCell,
		Vec3 localPosition, Vec3 arrivalPosition, Vec3 arrivalDirection, Vec3 localNormal,
		String geometryId, @Nullable String blockerId, List<String> participatingSpaces,
		boolean poseSensitive, double routeLength, double excessLength, double openingArea,
		double bottleneckArea, double visibleFraction, int bendCount, double bendAngleRadians,
		int materialCrossings, List<String> materials, double rawAmplitude, double cutoff, double score,
		int solidNeighbors, double ownedFraction, List<SampleRecovery> sampleRecoveries, List<RouteThroat> routeThroats,
		@Nullable ExteriorApertureEvidence exteriorEvidence,
		@Nullable ApertureMouthConstraint mouthConstraint,
		ListenerAudibleImage listenerAudibleImage) {

	/**
	 * materials and participatingSpaces are copied with no null guard, so a null list fails here.
	 * The other two lists fall back to empty, and a missing audible image becomes an unavailable
	 * one anchored at the arrival position.
	 */
	public Candidate {
		materials = List.copyOf(materials);
		participatingSpaces = List.copyOf(participatingSpaces);
		sampleRecoveries = sampleRecoveries == null ? List.of() : List.copyOf(sampleRecoveries);
		routeThroats = routeThroats == null ? List.of() : List.copyOf(routeThroats);
		listenerAudibleImage = listenerAudibleImage == null
				? ListenerAudibleImage.unavailable(arrivalPosition, "not_evaluated") : listenerAudibleImage;
	}

	/**
	 * Each shorter constructor below drops the trailing component of the next longer one and
	 * supplies its default. This one omits the audible image, which is set to the same
	 * "not_evaluated" placeholder.
	 */
	public Candidate(String stableId, RouteClass routeClass, String acousticSpaceId, BlockPos localCell,
			Vec3 localPosition, Vec3 arrivalPosition, Vec3 arrivalDirection, Vec3 localNormal,
			String geometryId, @Nullable String blockerId, List<String> participatingSpaces,
			boolean poseSensitive, double routeLength, double excessLength, double openingArea,
			double bottleneckArea, double visibleFraction, int bendCount, double bendAngleRadians,
			int materialCrossings, List<String> materials, double rawAmplitude, double cutoff,
			double score, int solidNeighbors, double ownedFraction,
			List<SampleRecovery> sampleRecoveries, List<RouteThroat> routeThroats,
			@Nullable ExteriorApertureEvidence exteriorEvidence,
			@Nullable ApertureMouthConstraint mouthConstraint) {
		this(stableId, routeClass, acousticSpaceId, localCell, localPosition, arrivalPosition,
				arrivalDirection, localNormal, geometryId, blockerId, participatingSpaces,
				poseSensitive, routeLength, excessLength, openingArea, bottleneckArea,
				visibleFraction, bendCount, bendAngleRadians, materialCrossings, materials,
				rawAmplitude, cutoff, score, solidNeighbors, ownedFraction, sampleRecoveries,
				routeThroats, exteriorEvidence, mouthConstraint,
				ListenerAudibleImage.unavailable(arrivalPosition, "not_evaluated"));
	}

	/**
	 * Omits the mouth constraint, which is left null.
	 */
	public Candidate(String stableId, RouteClass routeClass, String acousticSpaceId, BlockPos localCell,
			Vec3 localPosition, Vec3 arrivalPosition, Vec3 arrivalDirection, Vec3 localNormal,
			String geometryId, @Nullable String blockerId, List<String> participatingSpaces,
			boolean poseSensitive, double routeLength, double excessLength, double openingArea,
			double bottleneckArea, double visibleFraction, int bendCount, double bendAngleRadians,
			int materialCrossings, List<String> materials, double rawAmplitude, double cutoff,
			double score, int solidNeighbors, double ownedFraction,
			List<SampleRecovery> sampleRecoveries, List<RouteThroat> routeThroats,
			@Nullable ExteriorApertureEvidence exteriorEvidence) {
		this(stableId, routeClass, acousticSpaceId, localCell, localPosition, arrivalPosition,
				arrivalDirection, localNormal, geometryId, blockerId, participatingSpaces,
				poseSensitive, routeLength, excessLength, openingArea, bottleneckArea,
				visibleFraction, bendCount, bendAngleRadians, materialCrossings, materials,
				rawAmplitude, cutoff, score, solidNeighbors, ownedFraction, sampleRecoveries,
				routeThroats, exteriorEvidence, null);
	}

	/**
	 * Omits exterior evidence, which is left null.
	 */
	public Candidate(String stableId, RouteClass routeClass, String acousticSpaceId, BlockPos localCell,
			Vec3 localPosition, Vec3 arrivalPosition, Vec3 arrivalDirection, Vec3 localNormal,
			String geometryId, @Nullable String blockerId, List<String> participatingSpaces,
			boolean poseSensitive, double routeLength, double excessLength, double openingArea,
			double bottleneckArea, double visibleFraction, int bendCount, double bendAngleRadians,
			int materialCrossings, List<String> materials, double rawAmplitude, double cutoff,
			double score, int solidNeighbors, double ownedFraction,
			List<SampleRecovery> sampleRecoveries, List<RouteThroat> routeThroats) {
		this(stableId, routeClass, acousticSpaceId, localCell, localPosition, arrivalPosition,
				arrivalDirection, localNormal, geometryId, blockerId, participatingSpaces,
				poseSensitive, routeLength, excessLength, openingArea, bottleneckArea,
				visibleFraction, bendCount, bendAngleRadians, materialCrossings, materials,
				rawAmplitude, cutoff, score, solidNeighbors, ownedFraction, sampleRecoveries,
				routeThroats, null);
	}

	/**
	 * Omits throats: an empty throat list and no exterior evidence.
	 */
	public Candidate(String stableId, RouteClass routeClass, String acousticSpaceId, BlockPos localCell,
			Vec3 localPosition, Vec3 arrivalPosition, Vec3 arrivalDirection, Vec3 localNormal,
			String geometryId, @Nullable String blockerId, List<String> participatingSpaces,
			boolean poseSensitive, double routeLength, double excessLength, double openingArea,
			double bottleneckArea, double visibleFraction, int bendCount, double bendAngleRadians,
			int materialCrossings, List<String> materials, double rawAmplitude, double cutoff,
			double score, int solidNeighbors, double ownedFraction,
			List<SampleRecovery> sampleRecoveries) {
		this(stableId, routeClass, acousticSpaceId, localCell, localPosition, arrivalPosition,
				arrivalDirection, localNormal, geometryId, blockerId, participatingSpaces,
				poseSensitive, routeLength, excessLength, openingArea, bottleneckArea,
				visibleFraction, bendCount, bendAngleRadians, materialCrossings, materials,
				rawAmplitude, cutoff, score, solidNeighbors, ownedFraction, sampleRecoveries,
				List.of(), null);
	}

	/**
	 * Omits the sample recoveries as well, so an ownership assignment on the result returns it
	 * unchanged.
	 */
	public Candidate(String stableId, RouteClass routeClass, String acousticSpaceId, BlockPos localCell,
			Vec3 localPosition, Vec3 arrivalPosition, Vec3 arrivalDirection, Vec3 localNormal,
			String geometryId, @Nullable String blockerId, List<String> participatingSpaces,
			boolean poseSensitive, double routeLength, double excessLength, double openingArea,
			double bottleneckArea, double visibleFraction, int bendCount, double bendAngleRadians,
			int materialCrossings, List<String> materials, double rawAmplitude, double cutoff,
			double score, int solidNeighbors, double ownedFraction) {
		this(stableId, routeClass, acousticSpaceId, localCell, localPosition, arrivalPosition,
				arrivalDirection, localNormal, geometryId, blockerId, participatingSpaces,
				poseSensitive, routeLength, excessLength, openingArea, bottleneckArea,
				visibleFraction, bendCount, bendAngleRadians, materialCrossings, materials,
				rawAmplitude, cutoff, score, solidNeighbors, ownedFraction, List.of(), List.of(), null);
	}

	/**
	 * Minimal form. Direction and normal are zero vectors, the geometry id reuses stableId, and
	 * the only participating space is the candidate's own. The route is not pose-sensitive, and
	 * ownedFraction starts at 0.0, which makes a later ownership assignment keep the score as is.
	 */
	public Candidate(String stableId, RouteClass routeClass, String acousticSpaceId, BlockPos localCell,
			Vec3 localPosition, Vec3 arrivalPosition, double routeLength, double excessLength,
			double openingArea, double bottleneckArea, double visibleFraction, int bendCount,
			double bendAngleRadians, int materialCrossings, List<String> materials,
			double rawAmplitude, double cutoff, double score, int solidNeighbors) {
		this(stableId, routeClass, acousticSpaceId, localCell, localPosition, arrivalPosition,
				Vec3.ZERO, Vec3.ZERO, stableId, null, List.of(acousticSpaceId), false,
				routeLength, excessLength, openingArea, bottleneckArea,
				visibleFraction, bendCount, bendAngleRadians, materialCrossings, materials,
				rawAmplitude, cutoff, score, solidNeighbors, 0.0, List.of(), List.of(), null);
	}

	/**
	 * Only the world-side arrival changes; local geometry, evidence and scores stay. The audible
	 * image is invalidated for the new position because its earlier result no longer matches.
	 */
	Candidate withProjection(Vec3 worldPosition, Vec3 worldDirection) {
		return new Candidate(stableId, routeClass, acousticSpaceId, localCell, localPosition,
				worldPosition, worldDirection, localNormal, geometryId, blockerId,
				participatingSpaces, poseSensitive, routeLength, excessLength, openingArea,
				bottleneckArea, visibleFraction, bendCount, bendAngleRadians, materialCrossings,
				materials, rawAmplitude, cutoff, score, solidNeighbors, ownedFraction,
				sampleRecoveries, routeThroats, exteriorEvidence, mouthConstraint,
				listenerAudibleImage.invalidatedForProjection(worldPosition));
	}

	/**
	 * Same reprojection, but the evidence and constraint are replaced outright; passing null
	 * clears them rather than keeping the old values.
	 */
	Candidate withProjection(Vec3 worldPosition, Vec3 worldDirection,
			@Nullable ExteriorApertureEvidence updatedEvidence,
			@Nullable ApertureMouthConstraint updatedConstraint) {
		return new Candidate(stableId, routeClass, acousticSpaceId, localCell, localPosition,
				worldPosition, worldDirection, localNormal, geometryId, blockerId,
				participatingSpaces, poseSensitive, routeLength, excessLength, openingArea,
				bottleneckArea, visibleFraction, bendCount, bendAngleRadians, materialCrossings,
				materials, rawAmplitude, cutoff, score, solidNeighbors, ownedFraction,
				sampleRecoveries, routeThroats, updatedEvidence, updatedConstraint,
				listenerAudibleImage.invalidatedForProjection(worldPosition));
	}

	/**
	 * The result is clamped into [0, 1], so 1.3 is stored as 1.0 and -0.2 as 0.0.
	 */
	Candidate withOwnedFraction(double value) {
		return new Candidate(stableId, routeClass, acousticSpaceId, localCell, localPosition,
				arrivalPosition, arrivalDirection, localNormal, geometryId, blockerId,
				participatingSpaces,
				poseSensitive, routeLength, excessLength, openingArea, bottleneckArea,
				visibleFraction, bendCount, bendAngleRadians, materialCrossings, materials,
				rawAmplitude, cutoff, score, solidNeighbors, Mth.clamp(value, 0.0, 1.0),
				sampleRecoveries, routeThroats, exteriorEvidence, mouthConstraint, listenerAudibleImage);
	}

	/**
	 * A null or unavailable constraint leaves the candidate as it is. Otherwise the current world
	 * arrival is projected through the constraint, and the local cell, local position, world
	 * arrival, constraint anchor and audible-image anchor all move to that single projected point
	 * so they stay consistent.
	 */
	public Candidate withMouthConstraint(ApertureMouthConstraint constraint) {
		if (constraint == null || !constraint.available()) return this;
		ApertureMouthConstraint.Projection projection = constraint.projectWorld(arrivalPosition);
		return new Candidate(stableId, routeClass, acousticSpaceId,
				BlockPos.containing(projection.localPosition()), projection.localPosition(),
				projection.worldPosition(), arrivalDirection, localNormal, geometryId,
				blockerId, participatingSpaces, poseSensitive, routeLength, excessLength,
				openingArea, bottleneckArea, visibleFraction, bendCount, bendAngleRadians,
				materialCrossings, materials, rawAmplitude, cutoff, score, solidNeighbors,
				ownedFraction, sampleRecoveries, routeThroats, exteriorEvidence,
				constraint.withAnchor(projection.worldPosition()),
				listenerAudibleImage.withPhysicalMouthAnchor(projection.worldPosition()));
	}

	/**
	 * Null is replaced with the unavailable "not_evaluated" image, keeping the component non-null.
	 */
	public Candidate withListenerAudibleImage(ListenerAudibleImage value) {
		return new Candidate(stableId, routeClass, acousticSpaceId, localCell, localPosition,
				arrivalPosition, arrivalDirection, localNormal, geometryId, blockerId,
				participatingSpaces, poseSensitive, routeLength, excessLength, openingArea,
				bottleneckArea, visibleFraction, bendCount, bendAngleRadians,
				materialCrossings, materials, rawAmplitude, cutoff, score, solidNeighbors,
				ownedFraction, sampleRecoveries, routeThroats, exteriorEvidence,
				mouthConstraint, value == null ? ListenerAudibleImage.unavailable(
						arrivalPosition, "not_evaluated") : value);
	}

	/**
	 * The cutoff can only go down. A non-finite value falls back to the current cutoff, and the
	 * value is clamped to [0, 1] before taking the minimum. With cutoff 0.8: 0.5 gives 0.5, 1.4
	 * clamps to 1.0 and leaves 0.8, and NaN leaves 0.8.
	 */
	public Candidate withTonalCutoff(double value) {
		double voiced = Mth.clamp(Double.isFinite(value) ? value : cutoff, 0.0, 1.0);
		return new Candidate(stableId, routeClass, acousticSpaceId, localCell, localPosition,
				arrivalPosition, arrivalDirection, localNormal, geometryId, blockerId,
				participatingSpaces, poseSensitive, routeLength, excessLength, openingArea,
				bottleneckArea, visibleFraction, bendCount, bendAngleRadians,
				materialCrossings, materials, rawAmplitude, Math.min(cutoff, voiced), score,
				solidNeighbors, ownedFraction, sampleRecoveries, routeThroats, exteriorEvidence,
				mouthConstraint, listenerAudibleImage);
	}

	/**
	 * Nothing changes unless an assignment is given and the exterior evidence carries a canonical
	 * aperture. The lineage is stored in that descriptor, and the candidate id is rederived from
	 * the canonical aperture id.
	 */
	Candidate withCanonicalApertureLineage(CanonicalLineageAssignment assignment) {
		if (assignment == null || exteriorEvidence == null || exteriorEvidence.canonicalAperture() == null) {
			return this;
		}
		CanonicalApertureDescriptor descriptor =
				exteriorEvidence.canonicalAperture().withLineage(assignment);
		ExteriorApertureEvidence updated = exteriorEvidence.withCanonicalAperture(descriptor);
		PhysicalApertureDescriptor physical = descriptor.physicalAperture();
		// When the physical aperture has no geometry, every positional field and area keeps its
		// current value, and only the id and evidence change.
		Vec3 updatedLocal = physical.geometryAvailable() ? physical.localListenerMouthAnchor() : localPosition;
		Vec3 updatedWorld = physical.geometryAvailable() ? physical.worldListenerMouthAnchor() : arrivalPosition;
		Vec3 updatedDirection = physical.geometryAvailable()
				? physical.physicalMouth().anchorWorldNormal() : arrivalDirection;
		Vec3 updatedLocalNormal = physical.geometryAvailable()
				? physical.physicalMouth().anchorLocalNormal() : localNormal;
		double updatedOpeningArea = physical.geometryAvailable() ? physical.physicalArea() : openingArea;
		// The bottleneck only narrows. Existing 2.0 with physical area 1.5 and cut capacity 1.0
		// gives 1.0; it never grows to the physical area.
		double updatedBottleneckArea = physical.geometryAvailable()
				? Math.min(bottleneckArea, Math.min(physical.physicalArea(), physical.cutCapacity()))
				: bottleneckArea;
		return new Candidate(canonicalRouteId(descriptor.canonicalApertureId()), routeClass,
				acousticSpaceId,
				BlockPos.containing(updatedLocal), updatedLocal, updatedWorld,
				updatedDirection, updatedLocalNormal,
				geometryId, blockerId, participatingSpaces, poseSensitive, routeLength,
				excessLength, updatedOpeningArea, updatedBottleneckArea,
				visibleFraction, bendCount, bendAngleRadians, materialCrossings, materials,
				rawAmplitude, cutoff, score, solidNeighbors, ownedFraction, sampleRecoveries,
				routeThroats, updated,
				physical.geometryAvailable() ? physical.mouthConstraint() : mouthConstraint,
				listenerAudibleImage.withPhysicalMouthAnchor(updatedWorld));
	}

	/**
	 * Re-weights the sample recoveries by the final per-sample ownership. Indices missing from the
	 * map count as 0.0 ownership. The sum of assigned ownership becomes the new ownedFraction, and
	 * amplitude and score are rescaled from the change in mean transmission.
	 */
	Candidate withAssignedOwnership(Map<Integer, Double> assignments) {
		if (sampleRecoveries.isEmpty()) return this;
		ArrayList<SampleRecovery> assigned = new ArrayList<>(sampleRecoveries.size());
		double total = 0.0;
		double provisionalWeight = 0.0;
		double provisionalTransmission = 0.0;
		double assignedTransmission = 0.0;
		for (SampleRecovery recovery : sampleRecoveries) {
			double value = assignments.getOrDefault(recovery.sampleIndex(), 0.0);
			SampleRecovery updated = recovery.withAssignedOwnership(value);
			assigned.add(updated);
			total += updated.assignedOwnership();
			provisionalWeight += recovery.sampleWeight();
			provisionalTransmission += recovery.routeTransmission() * recovery.sampleWeight();
			assignedTransmission += recovery.routeTransmission() * updated.assignedOwnership();
		}
		// Two weighted means of route transmission: the old mean uses the provisional sample
		// weights, the new mean uses assigned ownership. Each guards against a near-zero
		// denominator by returning 0.0.
		double oldMean = provisionalWeight <= 1.0E-12
				? 0.0 : provisionalTransmission / provisionalWeight;
		double newMean = total <= 1.0E-12
				? 0.0 : assignedTransmission / total;
		// Ownership only partitions the directional sound-field response. It must not
		// treat each unreciprocated visibility ray as an independent wave energy unit;
		// otherwise one strong direction receives every regional transmission factor.
		double responseScale = oldMean <= 1.0E-12 ? 0.0 : rawAmplitude / oldMean;
		// Example: two samples with weight 1 and transmission 0.8 and 0.4 give oldMean 0.6. With
		// rawAmplitude 0.3 the scale is 0.5. If the assignment is 0.5 and 0, total is 0.5 and
		// newMean is 0.8, so the amplitude becomes 0.4, clamped to at most 1.
		double finalizedAmplitude = Mth.clamp(newMean * responseScale, 0.0, 1.0);
		// Score follows the amplitude ratio times the square root of the ownership ratio. With
		// ownedFraction 0.5 and total 0.5 in the example above, the score is multiplied by 0.4 /
		// 0.3. It is left unchanged when the old amplitude or ownership is near zero.
		double finalizedScore = rawAmplitude <= 1.0E-12 || ownedFraction <= 1.0E-12
				? score
				: score * finalizedAmplitude / rawAmplitude * Math.sqrt(total / ownedFraction);
		return new Candidate(stableId, routeClass, acousticSpaceId, localCell, localPosition,
				arrivalPosition, arrivalDirection, localNormal, geometryId, blockerId,
				participatingSpaces, poseSensitive, routeLength, excessLength, openingArea,
				bottleneckArea, visibleFraction, bendCount, bendAngleRadians, materialCrossings,
				materials, finalizedAmplitude, cutoff,
				finalizedScore, solidNeighbors, Mth.clamp(total, 0.0, 1.0),
				List.copyOf(assigned), routeThroats, exteriorEvidence, mouthConstraint, listenerAudibleImage);
	}

	/**
	 * Returns a copy whose exterior proof domain is passed through the given sanitizer.
	 */
	public Candidate detached(UnaryOperator<AcousticDomainKey> domainSanitizer) {
		ExteriorApertureEvidence detachedExterior = exteriorEvidence;
		// Only the proof's domain key goes through the sanitizer; every other proof and evidence
		// field is passed on as it is. Without evidence or a proof, the same evidence reference is
		// kept.
		if (exteriorEvidence != null && exteriorEvidence.proof() != null) {
			PortalOpenFieldProof proof = exteriorEvidence.proof();
			detachedExterior = new ExteriorApertureEvidence(new PortalOpenFieldProof(
					proof.authorized(), domainSanitizer.apply(proof.domain()),
					proof.successfulDepth(), proof.confidence(), proof.logicalRaysTested(),
					proof.legsCast(), proof.authorityFailures(), proof.cacheHit(),
					proof.reason(), proof.successfulSide(), proof.proofOrigin(),
					proof.successfulWorldDirection(), proof.successfulClearDistance(),
					proof.rawProofPortalId(), proof.acousticSpaceId(), proof.elapsedNanos()),
					exteriorEvidence.ownership(), exteriorEvidence.proofPortalId(),
					exteriorEvidence.arrivalPortalId(), exteriorEvidence.proofBoundarySpaces(),
					exteriorEvidence.arrivalBoundarySpaces(),
					exteriorEvidence.listenerPathResponse(), exteriorEvidence.apertureResponse(),
					exteriorEvidence.rawStrength(), exteriorEvidence.canonicalAperture(),
					exteriorEvidence.canonicalUnavailableReason());
		}
		// All other components, lists included, are handed over unchanged, and the compact
		// constructor re-copies the lists.
		return new Candidate(stableId, routeClass, acousticSpaceId, localCell, localPosition,
				arrivalPosition, arrivalDirection, localNormal, geometryId, blockerId,
				participatingSpaces, poseSensitive, routeLength, excessLength, openingArea,
				bottleneckArea, visibleFraction, bendCount, bendAngleRadians, materialCrossings,
				materials, rawAmplitude, cutoff, score, solidNeighbors, ownedFraction,
				sampleRecoveries, routeThroats, detachedExterior, mouthConstraint, listenerAudibleImage);
	}
}

/**
 * Rebuilds the request with only the node limit replaced, floored at 1, so 0 or -5 become 1. Every
 * other setting and request component is carried over in its original order.
 */
static Request withMaxNodes(Request request, int maxNodes) {
	Settings source = request.settings();
	Settings limited = new Settings(source.maxDistance(), Math.max(1, maxNodes),
			source.maxCandidates(), source.maxRoutes(), source.minDirectionalSeparationDegrees(),
			source.apertureEnabled(), source.edgeEnabled(), source.apertureGainScale(),
			source.apertureAreaExponent(), source.apertureDistancePenalty(),
			source.edgeGainScale(), source.edgeBendPenalty(), source.edgeCutoffScale(),
			source.visibleTransmission());
	return new Request(request.scene(), request.sourcePosition(), request.listenerPosition(),
			request.emitterPoints(), request.directClear(), request.sourceOutside(),
			request.listenerOutside(), limited, request.pathSampler(),
			request.directBlockers(), request.emitterWeights(), request.detailedDiagnostics(),
			request.qualificationMode(), request.exteriorContext());
}

}
