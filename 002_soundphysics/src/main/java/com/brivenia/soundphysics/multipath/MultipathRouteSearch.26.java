/*
 * Immutable value records describing the opening through which multipath routing reaches a
 * listener. A PhysicalApertureDescriptor holds solver diagnostics, cut faces and a nested
 * PhysicalMouthDescriptor, and it mirrors the mouth's anchor, previous-anchor flags and constraint
 * in its own fields. Each canonical constructor replaces null inputs with sentinel strings or zero
 * vectors and copies the collections, so readers rarely need null checks. withPreviousAnchor snaps
 * an earlier local anchor onto the mouth constraint. reproject maps local geometry to world space
 * through an AcousticScene and returns null when a required transform fails. The aperture-level
 * methods always update the mouth first and then copy its results outward, so the two levels stay
 * consistent.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticScene;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Serves as a namespace for the descriptor records below; none of them depends on outer-class
 * state.
 */
public final class MultipathRouteSearch {

    /**
     * Describes the listener-side mouth surface. Anchors and normals come as pairs: a local vector
     * in the acoustic space and its world image. The outward normals, axis, planeCoordinate and
     * constraint stay nullable, while the anchor normals fall back to the zero vector.
     */
    public record PhysicalMouthDescriptor(boolean available, String mouthFamilyId,
                                          PhysicalMouthDescriptor.SurfaceAuthority surfaceAuthority,
                                          String presentationAnchorSource,
                                          String selectionReason, String selectedRawPortalId,
                                          String acousticSpaceId, @Nullable Direction.Axis axis,
                                          @Nullable Double planeCoordinate,
                                          List<PhysicalMouthDescriptor.Patch> patches, Vec3 localAnchor,
                                          Vec3 worldAnchor, @Nullable Vec3 localOutwardNormal,
                                          @Nullable Vec3 worldOutwardNormal, Vec3 anchorLocalNormal,
                                          Vec3 anchorWorldNormal, double area,
                                          @Nullable ApertureMouthConstraint constraint,
                                          List<PhysicalMouthDescriptor.TransitionWitness> witnesses,
                                          List<PhysicalMouthDescriptor.RawThroatEvidence> rawThroatEvidence,
                                          String unavailableReason,
                                          boolean previousAnchorRetained, boolean previousAnchorProjected) {

        /**
         * Replaces nulls with sentinels ("unknown", "unavailable", "none", UNAVAILABLE, Vec3.ZERO)
         * and copies the lists into immutable ones; List.copyOf throws if an element is null. Raw
         * evidence is sorted on the negated representative flag because Boolean orders false
         * before true, which puts representative entries first. Every rebuild by
         * withPreviousAnchor or reproject runs this sort and the cap of 8 again.
         */
        public PhysicalMouthDescriptor {
            mouthFamilyId = mouthFamilyId == null ? "unknown" : mouthFamilyId;
            surfaceAuthority = surfaceAuthority == null ? SurfaceAuthority.UNAVAILABLE : surfaceAuthority;
            presentationAnchorSource = presentationAnchorSource == null ? "unavailable" : presentationAnchorSource;
            selectionReason = selectionReason == null ? "unknown" : selectionReason;
            selectedRawPortalId = selectedRawPortalId == null ? "unknown" : selectedRawPortalId;
            acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
            patches = List.copyOf(patches == null ? List.of() : patches);
            localAnchor = localAnchor == null ? Vec3.ZERO : localAnchor;
            worldAnchor = worldAnchor == null ? Vec3.ZERO : worldAnchor;
            anchorLocalNormal = anchorLocalNormal == null ? Vec3.ZERO : anchorLocalNormal;
            anchorWorldNormal = anchorWorldNormal == null ? Vec3.ZERO : anchorWorldNormal;
            witnesses = List.copyOf(witnesses == null ? List.of() : witnesses);
            // Representative evidence first, then stable id order, capped at 8 entries
            rawThroatEvidence = rawThroatEvidence == null
                    ? List.of()
                    : rawThroatEvidence.stream()
                    .sorted(Comparator.comparing((RawThroatEvidence value) -> !value.representative())
                            .thenComparing(RawThroatEvidence::rawPortalId)
                            .thenComparing(RawThroatEvidence::rawProofId)
                            .thenComparing(RawThroatEvidence::rawVariantId))
                    .limit(8L)
                    .toList();
            unavailableReason = unavailableReason == null ? "none" : unavailableReason;
        }

        /**
         * Convenience form for surface-derived mouths. When available it sets
         * EXACT_BOUNDARY_SURFACE with source "topology_surface", otherwise UNAVAILABLE with
         * "unavailable". It reuses the outward normals as anchor normals and attaches no raw
         * evidence. A null localOutwardNormal therefore becomes a zero anchor normal, which later
         * makes reproject return null.
         */
        public PhysicalMouthDescriptor(boolean available, String mouthFamilyId, String selectionReason,
                                       String selectedRawPortalId, String acousticSpaceId,
                                       Direction.Axis axis, double planeCoordinate, List<Patch> patches,
                                       Vec3 localAnchor, Vec3 worldAnchor, Vec3 localOutwardNormal,
                                       Vec3 worldOutwardNormal, double area,
                                       @Nullable ApertureMouthConstraint constraint,
                                       List<TransitionWitness> witnesses, String unavailableReason,
                                       boolean previousAnchorRetained, boolean previousAnchorProjected) {
            this(available, mouthFamilyId,
                    available ? SurfaceAuthority.EXACT_BOUNDARY_SURFACE : SurfaceAuthority.UNAVAILABLE,
                    available ? "topology_surface" : "unavailable", selectionReason,
                    selectedRawPortalId, acousticSpaceId, axis, planeCoordinate, patches, localAnchor,
                    worldAnchor, localOutwardNormal, worldOutwardNormal, localOutwardNormal, worldOutwardNormal,
                    area, constraint, witnesses, List.of(), unavailableReason, previousAnchorRetained,
                    previousAnchorProjected);
        }

        /**
         * Sentinel descriptor with zero area, no constraint and no lists. Only the given reason is
         * kept, in unavailableReason.
         */
        static PhysicalMouthDescriptor unavailable(String reason) {
            return new PhysicalMouthDescriptor(false, "unknown", SurfaceAuthority.UNAVAILABLE, "unavailable",
                    "unavailable", "unknown", "unknown", null, null, List.of(), Vec3.ZERO, Vec3.ZERO, null, null,
                    Vec3.ZERO, Vec3.ZERO, 0.0D, null, List.of(), List.of(), reason, false, false);
        }

        /**
         * Keeps the anchor stable across re-solves. It returns this unchanged when the mouth is
         * unavailable, has no constraint or has no previous anchor. Otherwise the previous point
         * is projected onto the constraint and becomes both the local and world anchor, and the
         * constraint is re-anchored there. The normals stay as they were.
         */
        PhysicalMouthDescriptor withPreviousAnchor(@Nullable Vec3 previousLocalAnchor) {
            if (!available || constraint == null || previousLocalAnchor == null) {
                return this;
            }

            // Containment is tested before projecting. retained and projected are each other's
            // negation, so exactly one flag is true on the result.
            final boolean retained = constraint.containsLocal(previousLocalAnchor);
            final ApertureMouthConstraint.Projection projection = constraint.projectLocal(previousLocalAnchor);
            final ApertureMouthConstraint updated = constraint.withAnchor(projection.worldPosition());
            return new PhysicalMouthDescriptor(true, mouthFamilyId, surfaceAuthority,
                    presentationAnchorSource, selectionReason, selectedRawPortalId, acousticSpaceId, axis,
                    planeCoordinate, patches, projection.localPosition(), projection.worldPosition(),
                    localOutwardNormal, worldOutwardNormal, anchorLocalNormal, anchorWorldNormal, area,
                    updated, witnesses, rawThroatEvidence, unavailableReason, retained, !retained);
        }

        /**
         * Maps the mouth into world space for the current scene. It returns this unchanged when
         * the mouth is unavailable or has no constraint. It returns null when the constraint
         * cannot be reprojected or when a needed normal is missing or degenerate. The local anchor
         * is kept, and the world anchor is recomputed by projecting it onto the reprojected
         * constraint. The previous-anchor flags carry over unchanged.
         */
        @Nullable PhysicalMouthDescriptor reproject(AcousticScene scene) {
            if (!available || constraint == null) {
                return this;
            }
            final ApertureMouthConstraint projected = constraint.reproject(scene);
            final Vec3 worldSurfaceNormal = localOutwardNormal == null
                    ? null
                    : scene.toWorldDirection(acousticSpaceId, localOutwardNormal);
            final Vec3 projectedAnchorNormal = scene.toWorldDirection(acousticSpaceId, anchorLocalNormal);
            // A squared length at or below 1e-12 means a length of at most 1e-6; such a vector is
            // rejected rather than normalized. The outward normal is checked only when a local one
            // exists, so a mouth without one can still reproject.
            if (projected == null || projectedAnchorNormal == null
                    || projectedAnchorNormal.lengthSqr() <= 1.0E-12D
                    || (localOutwardNormal != null && (worldSurfaceNormal == null
                    || worldSurfaceNormal.lengthSqr() <= 1.0E-12D))) {
                return null;
            }
            final ApertureMouthConstraint.Projection anchorProjection = projected.projectLocal(localAnchor);
            final ApertureMouthConstraint anchored = projected.withAnchor(anchorProjection.worldPosition());
            // Evidence whose anchor cannot be mapped is dropped rather than failing the whole
            // mouth. If every representative entry drops, representativeRawEvidence returns null
            // afterwards.
            final List<RawThroatEvidence> projectedRawEvidence = rawThroatEvidence.stream()
                    .map(value -> value.reproject(scene, acousticSpaceId))
                    .filter(Objects::nonNull)
                    .toList();
            return new PhysicalMouthDescriptor(true, mouthFamilyId, surfaceAuthority,
                    presentationAnchorSource, selectionReason, selectedRawPortalId, acousticSpaceId, axis,
                    planeCoordinate, patches, localAnchor, anchorProjection.worldPosition(), localOutwardNormal,
                    worldSurfaceNormal == null ? null : worldSurfaceNormal.normalize(), anchorLocalNormal,
                    projectedAnchorNormal.normalize(), area, anchored, witnesses, projectedRawEvidence,
                    unavailableReason, previousAnchorRetained, previousAnchorProjected);
        }

        /**
         * Relies on the constructor's sort. The first match is the representative entry with the
         * lowest portal, proof and variant ids, or null if no retained entry is representative.
         */
        @Nullable
        public RawThroatEvidence representativeRawEvidence() {
            return rawThroatEvidence.stream()
                    .filter(RawThroatEvidence::representative)
                    .findFirst()
                    .orElse(null);
        }

        /**
         * True once two distinct geometry keys are seen; limit(2) stops the scan at the second.
         * The check covers only the at most 8 retained entries. Two entries with different variant
         * ids but identical axis, plane, area and local anchor count as no change.
         */
        public boolean rawVariantChangeObserved() {
            return rawThroatEvidence.stream().map(RawThroatEvidence::geometryKey).distinct().limit(2L).count() > 1L;
        }

        /**
         * Within this code only EXACT_BOUNDARY_SURFACE and UNAVAILABLE are set automatically; the
         * other values arrive only through the canonical constructor.
         */
        public enum SurfaceAuthority {
            EXACT_BOUNDARY_SURFACE,
            EXACT_SEPARATOR_SURFACE,
            UNRESOLVED,
            UNAVAILABLE
        }

        enum WitnessState {
            MATCH,
            INCOMPLETE,
            MISMATCH
        }

        /**
         * Result of checking a witness against observed state. The factories are private, so only
         * code inside MultipathRouteSearch can build them. MATCH always uses "none" as
         * mismatchKind, and the component id is a plain int with no sentinel.
         */
        record WitnessValidation(WitnessState state, String mismatchKind,
                                 @Nullable String actualAcousticSpaceId,
                                 @Nullable BlockPos actualLocalBlock, int actualComponentId) {
            private static WitnessValidation match(String actualAcousticSpaceId, BlockPos actualLocalBlock,
                                                   int actualComponentId) {
                return new WitnessValidation(WitnessState.MATCH, "none", actualAcousticSpaceId, actualLocalBlock,
                        actualComponentId);
            }

            private static WitnessValidation incomplete(String mismatchKind,
                                                        @Nullable String actualAcousticSpaceId,
                                                        @Nullable BlockPos actualLocalBlock, int actualComponentId) {
                return new WitnessValidation(WitnessState.INCOMPLETE, mismatchKind, actualAcousticSpaceId,
                        actualLocalBlock, actualComponentId);
            }

            private static WitnessValidation mismatch(String mismatchKind,
                                                      @Nullable String actualAcousticSpaceId,
                                                      @Nullable BlockPos actualLocalBlock, int actualComponentId) {
                return new WitnessValidation(WitnessState.MISMATCH, mismatchKind, actualAcousticSpaceId,
                        actualLocalBlock, actualComponentId);
            }
        }

        /**
         * One raw throat candidate behind the mouth. A null axis becomes X, which also shows up in
         * geometryKey. Area and planeCoordinate are primitives and are never defaulted.
         */
        public record RawThroatEvidence(String rawPortalId, String rawProofId, String rawVariantId,
                                        double area, Direction.Axis axis, double planeCoordinate,
                                        Vec3 localAnchor, Vec3 worldAnchor, boolean representative) {
            public RawThroatEvidence {
                rawPortalId = rawPortalId == null ? "unknown" : rawPortalId;
                rawProofId = rawProofId == null ? "unknown" : rawProofId;
                rawVariantId = rawVariantId == null ? "unknown" : rawVariantId;
                axis = axis == null ? Direction.Axis.X : axis;
                localAnchor = localAnchor == null ? Vec3.ZERO : localAnchor;
                worldAnchor = worldAnchor == null ? Vec3.ZERO : worldAnchor;
            }

            /**
             * Joins the three ids with "|"; for example, ids p1, a, v2 give "p1|a|v2".
             */
            private String stableKey() {
                return rawPortalId + "|" + rawProofId + "|" + rawVariantId;
            }

            /**
             * Identifies geometry without ids or world anchor, so reprojection never changes it.
             * Double.toHexString encodes the exact value, so any bit difference counts as a
             * change; for example, 0.0 and -0.0 give different keys. The local anchor enters
             * through Vec3's string form.
             */
            private String geometryKey() {
                return axis.getName() + ":" + Double.toHexString(planeCoordinate) + ":"
                        + Double.toHexString(area) + ":" + localAnchor;
            }

            /**
             * Only the world anchor is recomputed. The result is null when the scene cannot map
             * the position in that acoustic space.
             */
            @Nullable private RawThroatEvidence reproject(AcousticScene scene, String acousticSpaceId) {
                final Vec3 projected = scene.toWorldPosition(acousticSpaceId, localAnchor);
                return projected == null
                        ? null
                        : new RawThroatEvidence(rawPortalId, rawProofId, rawVariantId, area, axis,
                        planeCoordinate, localAnchor, projected, representative);
            }
        }

        /**
         * Face on the plane of axis at coordinate, with u and v bounds and local basis vectors.
         * The constructor only substitutes defaults and does not check that min is at most max or
         * that area matches the bounds.
         */
        public record Patch(String stableKey, String acousticSpaceId, Direction.Axis axis,
                            double coordinate, double minU, double maxU, double minV, double maxV,
                            double area, Vec3 localOrigin, Vec3 localU, Vec3 localV) {
            public Patch {
                stableKey = stableKey == null ? "unknown" : stableKey;
                acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
                axis = axis == null ? Direction.Axis.X : axis;
                localOrigin = localOrigin == null ? Vec3.ZERO : localOrigin;
                localU = localU == null ? Vec3.ZERO : localU;
                localV = localV == null ? Vec3.ZERO : localV;
            }
        }

        /**
         * Identifies one side of a transition. immutable() stores a fixed copy, so later changes
         * to a mutable BlockPos passed in do not leak into the record.
         */
        public record SideIdentity(String stableNodeKey, String acousticSpaceId, BlockPos localBlock,
                                   int componentId, Vec3 localCenter) {
            public SideIdentity {
                stableNodeKey = stableNodeKey == null ? "unknown" : stableNodeKey;
                acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
                localBlock = localBlock == null ? BlockPos.ZERO : localBlock.immutable();
                localCenter = localCenter == null ? Vec3.ZERO : localCenter;
            }
        }

        /**
         * Records one crossing between listener and exterior sides. Only the keys and direction
         * are defaulted, with NORTH for a null direction; listenerSide, exteriorSide and face may
         * remain null.
         */
        public record TransitionWitness(String transitionKey, String faceKey, String rawPortalId,
                                        SideIdentity listenerSide, SideIdentity exteriorSide,
                                        Patch face, Direction outwardDirection, boolean crossSpace) {

            public TransitionWitness {
                transitionKey = transitionKey == null ? "unknown" : transitionKey;
                faceKey = faceKey == null ? "unknown" : faceKey;
                rawPortalId = rawPortalId == null ? "unknown" : rawPortalId;
                outwardDirection = outwardDirection == null ? Direction.NORTH : outwardDirection;
            }
        }
    }

    /**
     * Aperture-level solver result. The anchor, previous-anchor flags and mouthConstraint repeat
     * the mouth's values, and this record's methods copy them from the mouth so the two stay in
     * sync.
     */
    public record PhysicalApertureDescriptor(boolean geometryAvailable, String physicalStructuralApertureId,
                                             String solveAuthority, double physicalArea, String areaAuthority,
                                             boolean physicalAreaKnown, double cutCapacity,
                                             List<PhysicalCutFaceDescriptor> cutFaces,
                                             Map<String, Integer> axisDistribution,
                                             String listenerRegionId, String exteriorRegionId,
                                             int listenerMouthFaceCount, int exteriorMouthFaceCount,
                                             Vec3 localListenerMouthAnchor, Vec3 worldListenerMouthAnchor,
                                             Vec3 effectiveLocalNormal,
                                             Vec3 effectiveWorldNormal,
                                             List<Vec3> localSourceAttachmentSamples,
                                             List<Vec3> worldSourceAttachmentSamples, int corridorNodeCount,
                                             int corridorTransitionCount, int candidateCutTransitionCount,
                                             int cutComponentCount, boolean frontierTouched,
                                             boolean solverBudgetExhausted, boolean ambiguous,
                                             String fallbackReason, boolean previousAnchorRetained,
                                             boolean previousAnchorProjected,
                                             @Nullable ApertureMouthConstraint mouthConstraint,
                                             PhysicalMouthDescriptor physicalMouth) {

        // Defaults match the mouth record, and maps and lists are copied immutably. A null mouth
        // becomes unavailable("not_evaluated"), even when geometryAvailable is true.
        // mouthConstraint is left nullable.
        public PhysicalApertureDescriptor {
            physicalStructuralApertureId = physicalStructuralApertureId == null ? "unknown" : physicalStructuralApertureId;
            solveAuthority = solveAuthority == null ? "unknown" : solveAuthority;
            areaAuthority = areaAuthority == null ? "unknown" : areaAuthority;
            cutFaces = cutFaces == null ? List.of() : List.copyOf(cutFaces);
            axisDistribution = axisDistribution == null ? Map.of() : Map.copyOf(axisDistribution);
            listenerRegionId = listenerRegionId == null ? "unknown" : listenerRegionId;
            exteriorRegionId = exteriorRegionId == null ? "unknown" : exteriorRegionId;
            localListenerMouthAnchor = localListenerMouthAnchor == null ? Vec3.ZERO : localListenerMouthAnchor;
            worldListenerMouthAnchor = worldListenerMouthAnchor == null ? Vec3.ZERO : worldListenerMouthAnchor;
            effectiveLocalNormal = effectiveLocalNormal == null ? Vec3.ZERO : effectiveLocalNormal;
            effectiveWorldNormal = effectiveWorldNormal == null ? Vec3.ZERO : effectiveWorldNormal;
            localSourceAttachmentSamples = localSourceAttachmentSamples == null ? List.of()
                    : List.copyOf(localSourceAttachmentSamples);
            worldSourceAttachmentSamples = worldSourceAttachmentSamples == null ? List.of()
                    : List.copyOf(worldSourceAttachmentSamples);
            fallbackReason = fallbackReason == null ? "none" : fallbackReason;
            physicalMouth = physicalMouth == null ? PhysicalMouthDescriptor.unavailable("not_evaluated") : physicalMouth;
        }

        // Failure result that still carries the solver's counters, so diagnostics show how far the
        // search got. The reason is stored both as fallbackReason and as the mouth's
        // unavailableReason.
        static PhysicalApertureDescriptor unavailable(String reason,
                                                      PhysicalApertureResolver.Diagnostics diagnostics,
                                                      boolean ambiguous) {
            return new PhysicalApertureDescriptor(false, "unknown",
                    "bounded_collision_shape_separator_v1", 0.0D,
                    "physical_area_unavailable", false, diagnostics.cutCapacity(), List.of(),
                    Map.of(),
                    "unknown", "unknown", 0, 0, Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, List.of(), List.of(),
                    diagnostics.corridorNodes(), diagnostics.corridorTransitions(),
                    diagnostics.candidateCutTransitions(), diagnostics.cutComponentCount(),
                    diagnostics.frontierTouched(), diagnostics.solverBudgetExhausted(), ambiguous, reason, false,
                    false, null, PhysicalMouthDescriptor.unavailable(reason));
        }

        // Delegates to the mouth, then copies its new anchors, flags and constraint into the
        // aperture fields. Normals, samples and cut faces are untouched, and the method is a no-op
        // when either level is unavailable.
        PhysicalApertureDescriptor withPreviousAnchor(@Nullable Vec3 previousLocalAnchor) {
            if (!geometryAvailable || !physicalMouth.available() || previousLocalAnchor == null) {
                return this;
            }

            final PhysicalMouthDescriptor updatedMouth = physicalMouth.withPreviousAnchor(previousLocalAnchor);
            return new PhysicalApertureDescriptor(geometryAvailable, physicalStructuralApertureId, solveAuthority,
                    physicalArea, areaAuthority, physicalAreaKnown,
                    cutCapacity, cutFaces, axisDistribution, listenerRegionId, exteriorRegionId,
                    listenerMouthFaceCount, exteriorMouthFaceCount, updatedMouth.localAnchor(),
                    updatedMouth.worldAnchor(), effectiveLocalNormal, effectiveWorldNormal,
                    localSourceAttachmentSamples, worldSourceAttachmentSamples, corridorNodeCount,
                    corridorTransitionCount, candidateCutTransitionCount, cutComponentCount, frontierTouched,
                    solverBudgetExhausted, ambiguous, fallbackReason, updatedMouth.previousAnchorRetained(),
                    updatedMouth.previousAnchorProjected(), updatedMouth.constraint(), updatedMouth);
        }

        // Returns this when there is no geometry, no available mouth or no cut faces. Unlike mouth
        // evidence, failures here are all-or-nothing: a failed mouth reprojection, a degenerate
        // effective normal or any unmappable sample yields null. For example, with three samples
        // where the second fails, the whole result is null. Local fields and cut faces are kept as
        // they are.
        @Nullable
        PhysicalApertureDescriptor reproject(AcousticScene scene) {
            if (!geometryAvailable || !physicalMouth.available() || cutFaces.isEmpty()) {
                return this;
            }

            final PhysicalMouthDescriptor projectedMouth = physicalMouth.reproject(scene);
            if (projectedMouth == null) {
                return null;
            }

            // The effective normal and the samples are all mapped in the mouth's acoustic space,
            // not in any cut face's own acousticSpaceId.
            final String space = physicalMouth.acousticSpaceId();
            final Vec3 projectedEffectiveNormal = scene.toWorldDirection(space, effectiveLocalNormal);
            if (projectedEffectiveNormal == null || projectedEffectiveNormal.lengthSqr() <= 1.0E-12D) {
                return null;
            }

            final ArrayList<Vec3> projectedSamples = new ArrayList<>(localSourceAttachmentSamples.size());
            for (Vec3 localSample : localSourceAttachmentSamples) {
                final Vec3 worldSample = scene.toWorldPosition(space, localSample);
                if (worldSample == null) {
                    return null;
                }
                projectedSamples.add(worldSample);
            }

            return new PhysicalApertureDescriptor(geometryAvailable, physicalStructuralApertureId, solveAuthority,
                                                  physicalArea, areaAuthority, physicalAreaKnown,
                                                  cutCapacity, cutFaces,
                    axisDistribution, listenerRegionId, exteriorRegionId, listenerMouthFaceCount,
                    exteriorMouthFaceCount, projectedMouth.localAnchor(), projectedMouth.worldAnchor(),
                    effectiveLocalNormal, projectedEffectiveNormal.normalize(), localSourceAttachmentSamples,
                    List.copyOf(projectedSamples), corridorNodeCount, corridorTransitionCount,
                    candidateCutTransitionCount, cutComponentCount, frontierTouched, solverBudgetExhausted,
                    ambiguous, fallbackReason, previousAnchorRetained, previousAnchorProjected,
                    projectedMouth.constraint(), projectedMouth);
        }
    }

    /**
     * Cut-face geometry like Patch, plus the listener-facing direction. It has no compact
     * constructor, so null fields are stored as given.
     */
    public record PhysicalCutFaceDescriptor(String stableFaceKey, String acousticSpaceId, Direction.Axis axis,
                                            double coordinate, double minU, double maxU, double minV, double maxV,
                                            double area, Direction listenerNormal, Vec3 localOrigin,
                                            Vec3 localU, Vec3 localV) {
    }
}
