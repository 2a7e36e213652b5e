/*
 * Holds the immutable value records that carry aperture, mouth, open-field proof, throat and
 * rejection-count data between the stages of the multipath route search. The compact constructors
 * turn null text into "unknown", null vectors into Vec3.ZERO and null lists into empty lists, and
 * they copy non-null lists, so readers of these records seldom need null checks. A
 * CanonicalApertureDescriptor is refined through copy methods: withLineage applies a
 * CanonicalLineageAssignment, withPhysicalAperture swaps in exact opening geometry once an
 * ownership decision is VALID, and reproject refreshes world positions from an AcousticScene.
 * ExteriorApertureEvidence wraps a PortalOpenFieldProof and can gain a canonical descriptor later
 * through withCanonicalAperture. Every with* and reproject call returns a new instance, so callers
 * must keep the returned value.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {

    /**
     * Which side of an exterior opening a piece of evidence belongs to; both
     * ExteriorApertureEvidence and CanonicalApertureDescriptor fall back to UNRELATED when given
     * null.
     */
    public enum ExteriorOwnership {
        SOURCE_SIDE,
        LISTENER_INGRESS,
        UNRELATED
    }

    /**
     * One face of a canonical aperture, kept in both the acoustic space's local frame and world
     * coordinates so it can be reprojected when the space moves.
     */
    public record CanonicalMouthDescriptor(
            String mouthId,
            int planeCoordinate,
            Vec3 localPosition,
            Vec3 worldPosition,
            Direction localNormal,
            List<String> rawPortalIds
    ) {
        /**
         * planeCoordinate is a primitive and gets no default. List.copyOf throws
         * NullPointerException if rawPortalIds holds a null element, so callers must pass lists
         * without null entries.
         */
        public CanonicalMouthDescriptor {
            mouthId = mouthId == null ? "unknown" : mouthId;
            localPosition = localPosition == null ? Vec3.ZERO : localPosition;
            worldPosition = worldPosition == null ? Vec3.ZERO : worldPosition;
            localNormal = localNormal == null ? Direction.NORTH : localNormal;
            rawPortalIds = rawPortalIds == null ? List.of() : List.copyOf(rawPortalIds);
        }

        /**
         * Used by withLineage to rename mouths after the canonical id, e.g. "ap7:inside". A null
         * value goes through the compact constructor and becomes "unknown".
         */
        CanonicalMouthDescriptor withMouthId(String value) {
            return new CanonicalMouthDescriptor(
                    value,
                    planeCoordinate,
                    localPosition,
                    worldPosition,
                    localNormal,
                    rawPortalIds);
        }
    }

    /**
     * Validity of an ownership decision; withPhysicalAperture accepts only VALID and ignores the
     * three other states.
     */
    private enum CurrentAuthorityState {
        VALID,
        DORMANT,
        INCOMPLETE,
        HARD_INVALID
    }

    /**
     * A raw portal found by the search, with its plane bounds, patches and the spaces it touches;
     * RouteThroat.from reduces it to the fields a route needs.
     */
    private record PortalComponent(
            String stableId,
            AcousticBlockRef ref,
            PortalPlaneKey plane,
            Vec3 localPosition,
            Vec3 worldPosition,
            Direction localNormal,
            double area,
            double listenerPathLength,
            Vec3 listenerAnchorWorldPosition,
            Vec3 listenerAnchorLocalPosition,
            int representativeNodeIndex,
            double minU,
            double maxU,
            double minV,
            double maxV,
            List<PortalPatch> patches,
            List<String> boundarySpaces,
            List<String> participatingSpaces,
            @Nullable PathLabel pathLabel
    ) {
        /**
         * Unlike the public records, the list fields get no null default here: List.copyOf throws
         * on a null list, so every PortalComponent must be built with non-null lists.
         */
        private PortalComponent {
            patches = List.copyOf(patches);
            boundarySpaces = List.copyOf(boundarySpaces);
            participatingSpaces = List.copyOf(participatingSpaces);
        }
    }

    /**
     * The merged, stable view of one exterior opening. It combines structural identity, lineage
     * across rebuilds, mouth geometry, area and bottleneck estimates, ownership and the physical
     * aperture result. Nullable components (predecessor, axis, proof variant, lineage
     * measurements) are kept as given.
     */
    public record CanonicalApertureDescriptor(
            String canonicalApertureId,
            String structuralApertureId,
            @Nullable String lineagePredecessorApertureId,
            String domainAuthority,
            String acousticSpaceId,
            @Nullable Direction.Axis axis,
            List<Integer> mouthPlaneCoordinates,
            CanonicalMouthDescriptor insideMouth,
            CanonicalMouthDescriptor outsideMouth,
            Vec3 localCenter,
            Vec3 presentationPosition,
            double estimatedThickness,
            double minU,
            double maxU,
            double minV,
            double maxV,
            double areaEstimate,
            double bottleneckEstimate,
            String areaAuthority,
            boolean physicalAreaKnown,
            List<String> rawMouthPortalIds,
            List<String> rawPortalIds,
            List<String> rawRouteVariantIds,
            @Nullable String selectedProofVariantId,
            ExteriorOwnership ownership,
            String ownershipReason,
            String ownershipAuthority,
            List<String> uncertaintyFlags,
            String lineageAction,
            boolean resizeDetected,
            String mouthFamilyComparisonResult,
            @Nullable Double lineagePatchOverlapArea,
            @Nullable Double lineageAnchorDistance,
            @Nullable String lineageAmbiguityReason,
            String shimStructuralApertureId,
            PhysicalApertureDescriptor physicalAperture
    ) {
        // insideMouth and outsideMouth are not defaulted, yet withLineage and reproject call
        // methods on them, so those two must be non-null before either copy method is used.
        public CanonicalApertureDescriptor {
            canonicalApertureId = canonicalApertureId == null ? "unknown" : canonicalApertureId;
            structuralApertureId = structuralApertureId == null ? "unknown" : structuralApertureId;
            domainAuthority = domainAuthority == null ? "unknown" : domainAuthority;
            acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
            mouthPlaneCoordinates = mouthPlaneCoordinates == null ? List.of() : List.copyOf(mouthPlaneCoordinates);
            localCenter = localCenter == null ? Vec3.ZERO : localCenter;
            presentationPosition = presentationPosition == null ? Vec3.ZERO : presentationPosition;
            areaAuthority = areaAuthority == null ? "unknown" : areaAuthority;
            rawMouthPortalIds = rawMouthPortalIds == null ? List.of() : List.copyOf(rawMouthPortalIds);
            rawPortalIds = rawPortalIds == null ? List.of() : List.copyOf(rawPortalIds);
            rawRouteVariantIds = rawRouteVariantIds == null ? List.of() : List.copyOf(rawRouteVariantIds);
            ownership = ownership == null ? ExteriorOwnership.UNRELATED : ownership;
            ownershipReason = ownershipReason == null ? "unknown" : ownershipReason;
            ownershipAuthority = ownershipAuthority == null ? "unknown" : ownershipAuthority;
            uncertaintyFlags = uncertaintyFlags == null ? List.of() : List.copyOf(uncertaintyFlags);
            lineageAction = lineageAction == null ? "unknown" : lineageAction;
            mouthFamilyComparisonResult = mouthFamilyComparisonResult == null ? "unknown"
                    : mouthFamilyComparisonResult;
            // Runs after structuralApertureId has been defaulted, so when both are null the shim
            // id becomes "unknown" instead of null.
            shimStructuralApertureId = shimStructuralApertureId == null ? structuralApertureId
                    : shimStructuralApertureId;
            // Without a physical result, a geometry-free descriptor with reason "not_evaluated" is
            // stored, so physicalAperture is never null and later calls such as withPreviousAnchor
            // and reproject need no guard.
            physicalAperture = physicalAperture == null
                    ? PhysicalApertureDescriptor.unavailable(
                    "not_evaluated",
                    PhysicalApertureResolver.Diagnostics.empty(),
                    false)
                    : physicalAperture;
        }

        // Shorter constructor without lineage-comparison or physical data. It fills the comparison
        // result with "legacy_not_compared", the overlap, distance and ambiguity with null, the
        // shim id with structuralApertureId and the physical aperture with an unavailable
        // descriptor whose reason is "pass4_fixture". A null structuralApertureId still ends as
        // "unknown" for both ids, because the shim check in the compact constructor runs after the
        // structural default.
        public CanonicalApertureDescriptor(
                String canonicalApertureId,
                String structuralApertureId,
                @Nullable String lineagePredecessorApertureId,
                String domainAuthority,
                String acousticSpaceId,
                Direction.Axis axis,
                List<Integer> mouthPlaneCoordinates,
                CanonicalMouthDescriptor insideMouth,
                CanonicalMouthDescriptor outsideMouth,
                Vec3 localCenter,
                Vec3 presentationPosition,
                double estimatedThickness,
                double minU,
                double maxU,
                double minV,
                double maxV,
                double areaEstimate,
                double bottleneckEstimate,
                String areaAuthority,
                boolean physicalAreaKnown,
                List<String> rawMouthPortalIds,
                List<String> rawPortalIds,
                List<String> rawRouteVariantIds,
                @Nullable String selectedProofVariantId,
                ExteriorOwnership ownership,
                String ownershipReason,
                String ownershipAuthority,
                List<String> uncertaintyFlags,
                String lineageAction,
                boolean resizeDetected
        ) {
            this(
                    canonicalApertureId,
                    structuralApertureId,
                    lineagePredecessorApertureId,
                    domainAuthority,
                    acousticSpaceId,
                    axis,
                    mouthPlaneCoordinates,
                    insideMouth,
                    outsideMouth,
                    localCenter,
                    presentationPosition,
                    estimatedThickness,
                    minU,
                    maxU,
                    minV,
                    maxV,
                    areaEstimate,
                    bottleneckEstimate,
                    areaAuthority,
                    physicalAreaKnown,
                    rawMouthPortalIds,
                    rawPortalIds,
                    rawRouteVariantIds,
                    selectedProofVariantId,
                    ownership,
                    ownershipReason,
                    ownershipAuthority,
                    uncertaintyFlags,
                    lineageAction,
                    resizeDetected,
                    "legacy_not_compared",
                    null,
                    null,
                    null,
                    structuralApertureId,
                    PhysicalApertureDescriptor.unavailable(
                            "pass4_fixture",
                            PhysicalApertureResolver.Diagnostics.empty(),
                            false));
        }

        // Returns a copy that takes its canonical id, predecessor and every lineage field from the
        // assignment and renames both mouths after the new id. Geometry, area, ownership and raw
        // ids are carried over unchanged. An assignment built with a null id has already become
        // "unknown", so the mouths become "unknown:inside" and "unknown:outside".
        CanonicalApertureDescriptor withLineage(CanonicalLineageAssignment assignment) {
            String canonicalId = assignment.canonicalApertureId();
            PhysicalApertureDescriptor updatedPhysical = physicalAperture.withPreviousAnchor(
                    assignment.previousLocalAnchor());
            // If the updated physical aperture has geometry, the presentation point moves to its
            // world listener-mouth anchor; otherwise the old presentation position is kept.
            Vec3 updatedPresentation = updatedPhysical.geometryAvailable()
                    ? updatedPhysical.worldListenerMouthAnchor()
                    : presentationPosition;
            return new CanonicalApertureDescriptor(
                    canonicalId,
                    structuralApertureId,
                    assignment.predecessorApertureId(),
                    domainAuthority,
                    acousticSpaceId,
                    axis,
                    mouthPlaneCoordinates,
                    insideMouth.withMouthId(canonicalId + ":inside"),
                    outsideMouth.withMouthId(canonicalId + ":outside"),
                    localCenter,
                    updatedPresentation,
                    estimatedThickness,
                    minU,
                    maxU,
                    minV,
                    maxV,
                    areaEstimate,
                    bottleneckEstimate,
                    areaAuthority,
                    physicalAreaKnown,
                    rawMouthPortalIds,
                    rawPortalIds,
                    rawRouteVariantIds,
                    selectedProofVariantId,
                    ownership,
                    ownershipReason,
                    ownershipAuthority,
                    uncertaintyFlags,
                    assignment.lineageAction(),
                    assignment.resizeDetected(),
                    assignment.mouthFamilyComparisonResult(),
                    assignment.lineagePatchOverlapArea(),
                    assignment.lineageAnchorDistance(),
                    assignment.lineageAmbiguityReason(),
                    shimStructuralApertureId,
                    updatedPhysical);
        }

        // Replaces the estimated geometry with the measured physical opening, but only when the
        // physical descriptor has geometry and the ownership decision is VALID. Any other
        // combination, including null arguments, returns this same instance unchanged.
        CanonicalApertureDescriptor withPhysicalAperture(
                PhysicalApertureDescriptor physical,
                OwnershipDecision physicalOwnership) {
            if (physical == null || !physical.geometryAvailable() || physicalOwnership == null
                    || physicalOwnership.state() != CurrentAuthorityState.VALID) {
                return this;
            }
            // The mouth's plane coordinate is rounded to the nearest whole number with Math.round,
            // e.g. 12.5 becomes 13 and -2.5 becomes -2. A null plane gives an empty coordinate
            // list.
            PhysicalMouthDescriptor surface = physical.physicalMouth();
            List<Integer> surfacePlanes = surface.planeCoordinate() == null
                    ? List.of()
                    : List.of((int) Math.round(surface.planeCoordinate()));
            // The U/V bounds are the extreme values over all surface patches. Without an axis, or
            // with no patches (through orElse), each bound is 0.0.
            double surfaceMinU = surface.axis() == null ? 0.0 : surface.patches().stream()
                    .mapToDouble(PhysicalMouthDescriptor.Patch::minU).min().orElse(0.0);
            double surfaceMaxU = surface.axis() == null ? 0.0 : surface.patches().stream()
                    .mapToDouble(PhysicalMouthDescriptor.Patch::maxU).max().orElse(0.0);
            double surfaceMinV = surface.axis() == null ? 0.0 : surface.patches().stream()
                    .mapToDouble(PhysicalMouthDescriptor.Patch::minV).min().orElse(0.0);
            double surfaceMaxV = surface.axis() == null ? 0.0 : surface.patches().stream()
                    .mapToDouble(PhysicalMouthDescriptor.Patch::maxV).max().orElse(0.0);
            // Acoustic space, axis, planes, centre and presentation come from the physical mouth
            // surface. Thickness is set to 0.0, the area authority becomes
            // "exact_physical_opening_area" and physicalAreaKnown becomes true. The bottleneck can
            // only shrink: an old estimate of 4.0 with physical area 2.5 and cut capacity 3.0
            // gives 2.5. Ownership, reason and authority are replaced by the decision's values,
            // while both mouths, lineage and raw ids are kept.
            return new CanonicalApertureDescriptor(
                    canonicalApertureId,
                    structuralApertureId,
                    lineagePredecessorApertureId,
                    domainAuthority,
                    surface.acousticSpaceId(),
                    surface.axis(),
                    surfacePlanes,
                    insideMouth,
                    outsideMouth,
                    surface.localAnchor(),
                    surface.worldAnchor(),
                    0.0,
                    surfaceMinU,
                    surfaceMaxU,
                    surfaceMinV,
                    surfaceMaxV,
                    physical.physicalArea(),
                    Math.min(bottleneckEstimate, Math.min(physical.physicalArea(), physical.cutCapacity())),
                    "exact_physical_opening_area",
                    true,
                    rawMouthPortalIds,
                    rawPortalIds,
                    rawRouteVariantIds,
                    selectedProofVariantId,
                    physicalOwnership.ownership(),
                    physicalOwnership.reason(),
                    physicalOwnership.authority(),
                    uncertaintyFlags,
                    lineageAction,
                    resizeDetected,
                    mouthFamilyComparisonResult,
                    lineagePatchOverlapArea,
                    lineageAnchorDistance,
                    lineageAmbiguityReason,
                    shimStructuralApertureId,
                    physical);
        }

        // Recomputes world positions from the stored local positions for the current scene. It
        // returns null when the scene cannot place either mouth or when the physical aperture
        // cannot be reprojected, so callers must handle a dropped aperture.
        @Nullable
        CanonicalApertureDescriptor reproject(AcousticScene scene) {
            Vec3 insideWorld = scene.toWorldPosition(acousticSpaceId, insideMouth.localPosition());
            Vec3 outsideWorld = scene.toWorldPosition(acousticSpaceId, outsideMouth.localPosition());
            if (insideWorld == null || outsideWorld == null) {
                return null;
            }
            // Mouths are checked first, so the physical reprojection runs only when both mouths
            // have a world position.
            PhysicalApertureDescriptor projectedPhysical = physicalAperture.reproject(scene);
            if (projectedPhysical == null) {
                return null;
            }
            // Only the world position changes; id, plane, local position, normal and portal ids
            // are copied from the old mouth.
            CanonicalMouthDescriptor projectedInside = new CanonicalMouthDescriptor(
                    insideMouth.mouthId(),
                    insideMouth.planeCoordinate(),
                    insideMouth.localPosition(),
                    insideWorld,
                    insideMouth.localNormal(),
                    insideMouth.rawPortalIds());
            CanonicalMouthDescriptor projectedOutside = new CanonicalMouthDescriptor(
                    outsideMouth.mouthId(),
                    outsideMouth.planeCoordinate(),
                    outsideMouth.localPosition(),
                    outsideWorld,
                    outsideMouth.localNormal(),
                    outsideMouth.rawPortalIds());
            // Without physical geometry the presentation point falls back to the newly projected
            // inside mouth, not to the previous presentation position as withLineage does.
            Vec3 projectedPresentation = projectedPhysical.geometryAvailable()
                    ? projectedPhysical.worldListenerMouthAnchor()
                    : insideWorld;
            return new CanonicalApertureDescriptor(
                    canonicalApertureId,
                    structuralApertureId,
                    lineagePredecessorApertureId,
                    domainAuthority,
                    acousticSpaceId,
                    axis,
                    mouthPlaneCoordinates,
                    projectedInside,
                    projectedOutside,
                    localCenter,
                    projectedPresentation,
                    estimatedThickness,
                    minU,
                    maxU,
                    minV,
                    maxV,
                    areaEstimate,
                    bottleneckEstimate,
                    areaAuthority,
                    physicalAreaKnown,
                    rawMouthPortalIds,
                    rawPortalIds,
                    rawRouteVariantIds,
                    selectedProofVariantId,
                    ownership,
                    ownershipReason,
                    ownershipAuthority,
                    uncertaintyFlags,
                    lineageAction,
                    resizeDetected,
                    mouthFamilyComparisonResult,
                    lineagePatchOverlapArea,
                    lineageAnchorDistance,
                    lineageAmbiguityReason,
                    shimStructuralApertureId,
                    projectedPhysical);
        }
    }

    /**
     * Result of matching a new aperture to a previous one: the stable canonical id, the
     * predecessor, the action taken, whether a resize was seen and optional match measurements.
     * Null id, action and comparison text become "unknown".
     */
    record CanonicalLineageAssignment(
            String canonicalApertureId,
            @Nullable String predecessorApertureId,
            String lineageAction,
            boolean resizeDetected,
            @Nullable Vec3 previousLocalAnchor,
            String mouthFamilyComparisonResult,
            @Nullable Double lineagePatchOverlapArea,
            @Nullable Double lineageAnchorDistance,
            @Nullable String lineageAmbiguityReason
    ) {
        CanonicalLineageAssignment {
            canonicalApertureId = canonicalApertureId == null ? "unknown" : canonicalApertureId;
            lineageAction = lineageAction == null ? "unknown" : lineageAction;
            mouthFamilyComparisonResult = mouthFamilyComparisonResult == null
                    ? "unknown"
                    : mouthFamilyComparisonResult;
        }

        /**
         * Shorter form without match measurements: no previous anchor, comparison result
         * "not_compared" and null overlap, distance and ambiguity.
         */
        CanonicalLineageAssignment(
                String canonicalApertureId,
                @Nullable String predecessorApertureId,
                String lineageAction,
                boolean resizeDetected
        ) {
            this(
                    canonicalApertureId,
                    predecessorApertureId,
                    lineageAction,
                    resizeDetected,
                    null,
                    "not_compared",
                    null,
                    null,
                    null);
        }
    }

    /**
     * Evidence that an open-field proof supports an exterior aperture. It holds the proof, the
     * ownership side, the proof and arrival portal ids with their boundary spaces, three response
     * strengths and, when available, the canonical aperture.
     */
    public record ExteriorApertureEvidence(
            PortalOpenFieldProof proof,
            ExteriorOwnership ownership,
            String proofPortalId,
            String arrivalPortalId,
            List<String> proofBoundarySpaces,
            List<String> arrivalBoundarySpaces,
            double listenerPathResponse,
            double apertureResponse,
            double rawStrength,
            @Nullable CanonicalApertureDescriptor canonicalAperture,
            @Nullable String canonicalUnavailableReason
    ) {
        /**
         * Builds evidence without a canonical aperture; the unavailable reason is set to
         * "canonical_passage_unavailable".
         */
        public ExteriorApertureEvidence(
                PortalOpenFieldProof proof,
                ExteriorOwnership ownership,
                String proofPortalId,
                String arrivalPortalId,
                List<String> proofBoundarySpaces,
                List<String> arrivalBoundarySpaces,
                double listenerPathResponse,
                double apertureResponse,
                double rawStrength
        ) {
            this(
                    proof,
                    ownership,
                    proofPortalId,
                    arrivalPortalId,
                    proofBoundarySpaces,
                    arrivalBoundarySpaces,
                    listenerPathResponse,
                    apertureResponse,
                    rawStrength,
                    null,
                    "canonical_passage_unavailable");
        }

        /**
         * Minimal form with only the proof and strengths: ownership UNRELATED, both portal ids
         * "unknown" and no boundary spaces.
         */
        public ExteriorApertureEvidence(
                PortalOpenFieldProof proof,
                double listenerPathResponse,
                double apertureResponse,
                double rawStrength
        ) {
            this(
                    proof,
                    ExteriorOwnership.UNRELATED,
                    "unknown",
                    "unknown",
                    List.of(),
                    List.of(),
                    listenerPathResponse,
                    apertureResponse,
                    rawStrength,
                    null,
                    "canonical_passage_unavailable");
        }

        /**
         * The proof is not defaulted and may stay null. Exactly one of canonicalAperture and
         * canonicalUnavailableReason ends non-null: a present aperture clears any given reason,
         * and a missing one always has a reason.
         */
        public ExteriorApertureEvidence {
            ownership = ownership == null ? ExteriorOwnership.UNRELATED : ownership;
            proofPortalId = proofPortalId == null ? "unknown" : proofPortalId;
            arrivalPortalId = arrivalPortalId == null ? "unknown" : arrivalPortalId;
            proofBoundarySpaces = proofBoundarySpaces == null ? List.of() : List.copyOf(proofBoundarySpaces);
            arrivalBoundarySpaces = arrivalBoundarySpaces == null ? List.of() : List.copyOf(arrivalBoundarySpaces);
            if (canonicalAperture != null) {
                canonicalUnavailableReason = null;
            } else {
                canonicalUnavailableReason = canonicalUnavailableReason == null
                        ? "canonical_passage_unavailable"
                        : canonicalUnavailableReason;
            }
        }

        /**
         * Attaching a descriptor clears the unavailable reason. Passing null yields a copy with
         * reason "canonical_passage_unavailable" through the compact constructor.
         */
        ExteriorApertureEvidence withCanonicalAperture(CanonicalApertureDescriptor descriptor) {
            return new ExteriorApertureEvidence(
                    proof,
                    ownership,
                    proofPortalId,
                    arrivalPortalId,
                    proofBoundarySpaces,
                    arrivalBoundarySpaces,
                    listenerPathResponse,
                    apertureResponse,
                    rawStrength,
                    descriptor,
                    null);
        }
    }

    /**
     * Outcome of an open-field proof run: whether it was authorized, depth and confidence, ray and
     * leg counts, authority failures, cache use, the successful direction with its clear distance,
     * the raw portal and space ids, and the time taken in nanoseconds.
     */
    public record PortalOpenFieldProof(
            boolean authorized,
            AcousticDomainKey domain,
            int successfulDepth,
            double confidence,
            int logicalRaysTested,
            int legsCast,
            int authorityFailures,
            boolean cacheHit,
            String reason,
            int successfulSide,
            Vec3 proofOrigin,
            Vec3 successfulWorldDirection,
            double successfulClearDistance,
            String rawProofPortalId,
            String acousticSpaceId,
            long elapsedNanos
    ) {
        /**
         * domain and reason are not defaulted. A negative clear distance is clamped to 0.0, e.g.
         * -3.0 becomes 0.0, while NaN passes through because Math.max returns NaN.
         */
        public PortalOpenFieldProof {
            proofOrigin = proofOrigin == null ? Vec3.ZERO : proofOrigin;
            successfulWorldDirection = successfulWorldDirection == null
                    ? Vec3.ZERO
                    : successfulWorldDirection;
            successfulClearDistance = Math.max(0.0, successfulClearDistance);
            rawProofPortalId = rawProofPortalId == null ? "unknown" : rawProofPortalId;
            acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
        }

        /**
         * Form without ray geometry: origin and direction are Vec3.ZERO, clear distance 0.0 and
         * both ids "unknown".
         */
        public PortalOpenFieldProof(
                boolean authorized,
                AcousticDomainKey domain,
                int successfulDepth,
                double confidence,
                int logicalRaysTested,
                int legsCast,
                int authorityFailures,
                boolean cacheHit,
                String reason,
                int successfulSide,
                long elapsedNanos
        ) {
            this(authorized, domain, successfulDepth, confidence, logicalRaysTested, legsCast,
                    authorityFailures, cacheHit, reason, successfulSide, Vec3.ZERO, Vec3.ZERO, 0.0,
                    "unknown", "unknown", elapsedNanos);
        }

        /**
         * Form without a side as well; successfulSide is 0.
         */
        public PortalOpenFieldProof(
                boolean authorized,
                AcousticDomainKey domain,
                int successfulDepth,
                double confidence,
                int logicalRaysTested,
                int legsCast,
                int authorityFailures,
                boolean cacheHit,
                String reason,
                long elapsedNanos
        ) {
            this(authorized, domain, successfulDepth, confidence, logicalRaysTested, legsCast,
                    authorityFailures, cacheHit, reason, 0, elapsedNanos);
        }

        /**
         * Cache-hit copy that keeps the stored portal and space ids.
         */
        PortalOpenFieldProof withCacheHit(long elapsed) {
            return withCacheHit(elapsed, rawProofPortalId, acousticSpaceId);
        }

        /**
         * Copies every proof result unchanged but marks cacheHit true, replaces elapsedNanos with
         * the given time and attaches the ids of the current lookup. Null ids become "unknown".
         */
        PortalOpenFieldProof withCacheHit(long elapsed, String currentRawProofPortalId,
                                          String currentAcousticSpaceId) {
            return new PortalOpenFieldProof(authorized, domain, successfulDepth, confidence,
                    logicalRaysTested, legsCast, authorityFailures, true, reason,
                    successfulSide, proofOrigin, successfulWorldDirection, successfulClearDistance,
                    currentRawProofPortalId, currentAcousticSpaceId, elapsed);
        }
    }

    /**
     * Compact description of a route's narrowest portal in its acoustic space's local frame.
     */
    public record RouteThroat(String stableId, String acousticSpaceId, BlockPos localCell,
                              Vec3 localPosition, Vec3 localNormal, double area) {
        /**
         * The cell is the block containing the local position, so coordinates are floored: (3.7,
         * -0.2, 5.0) gives (3, -1, 5). The Direction normal becomes a unit vector, e.g. NORTH
         * gives (0, 0, -1). The space id comes from portalSpaceId.
         */
        private static RouteThroat from(PortalComponent portal) {
            return new RouteThroat(portal.stableId(), portalSpaceId(portal),
                    BlockPos.containing(portal.localPosition()), portal.localPosition(),
                    new Vec3(portal.localNormal().step()), portal.area());
        }
    }

    /**
     * Tallies of candidates rejected at each stage, thirteen counters in total.
     */
    public record RejectionCounts(
            int apertureTopology,
            int unboundedPortal,
            int sourceVisibility,
            int ownership,
            int edgeAuthorization,
            int edgeOutdoorEvidence,
            int edgeMissingBlocker,
            int edgeBlockerValidation,
            int selection,
            int portalRelevanceUnrelated,
            int portalRelevanceListenerOpen,
            int portalRelevanceEnclosureUnknown,
            int listenerIngressCollapsed
    ) {
        /**
         * Six-count form: the unbounded-portal, edge outdoor-evidence, edge missing-blocker, three
         * portal-relevance and listener-ingress-collapsed counters are all 0.
         */
        public RejectionCounts(
                int apertureTopology,
                int sourceVisibility,
                int ownership,
                int edgeAuthorization,
                int edgeBlockerValidation,
                int selection
        ) {
            this(
                    apertureTopology,
                    0,
                    sourceVisibility,
                    ownership,
                    edgeAuthorization,
                    0,
                    0,
                    edgeBlockerValidation,
                    selection,
                    0,
                    0,
                    0,
                    0);
        }

        /**
         * Seven-count form that also takes unboundedPortal; the other six newer counters stay 0.
         */
        public RejectionCounts(
                int apertureTopology,
                int unboundedPortal,
                int sourceVisibility,
                int ownership,
                int edgeAuthorization,
                int edgeBlockerValidation,
                int selection
        ) {
            this(
                    apertureTopology,
                    unboundedPortal,
                    sourceVisibility,
                    ownership,
                    edgeAuthorization,
                    0,
                    0,
                    edgeBlockerValidation,
                    selection,
                    0,
                    0,
                    0,
                    0);
        }

        /**
         * All thirteen counters are zero.
         */
        static RejectionCounts none() {
            return new RejectionCounts(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }
}
