/*
 * Value types and inputs for a multipath sound route search between a source and a listener:
 * tuning settings, the request, per-segment path samples with blocker evidence, outcome codes and
 * the resolved listener audible image. Request's compact constructor normalizes everything the
 * search reads (emitter weights, blocker list, qualification mode, exterior context). The shorter
 * Request constructors fill in defaults and delegate to it. A PathSampler turns a segment into a
 * PathSample. ListenerAudibleImage records where the sound should appear to the listener and
 * derives adjusted copies when the physical mouth anchor moves or a projection must be recomputed.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Final holder class whose members are nested records and enums plus one private helper at the
 * end.
 */
public final class MultipathRouteSearch {

    /**
     * Each constant carries a snake_case code returned by code(); the code does not always match
     * the constant name, e.g. DIRECT_ONLY reports "direct_only_same_region".
     */
    public enum Outcome {
        ROUTES_FOUND("routes_found"),
        DIRECT_ONLY("direct_only_same_region"),
        EMPTY_BUDGET("empty_budget"),
        LISTENER_LOOKUP_FAILED("listener_lookup_failed"),
        LISTENER_NOT_IN_FREE_COMPONENT("listener_not_in_free_component"),
        NO_PORTAL("no_portal_component"),
        SOURCE_VISIBILITY_REJECTED("source_visibility_rejected"),
        PORTAL_OWNERSHIP_REJECTED("portal_ownership_rejected"),
        EDGE_AUTHORIZATION_REJECTED("edge_authorization_rejected"),
        NO_VALID_ROUTE("no_valid_route");

        private final String code;
        Outcome(String code) { this.code = code; }
        public String code() { return code; }
    }

    /**
     * Request substitutes LEGACY_SOURCE_ATTACHED_DIAGNOSTIC when this mode is null or omitted by
     * one of the shorter constructors.
     */
    public enum ApertureQualificationMode {
        EXTERIOR_OPEN_FIELD,
        EXTERIOR_AND_LOCAL_CONNECTED_AIR,
        SOURCE_ATTACHED,
        LEGACY_SOURCE_ATTACHED_DIAGNOSTIC
    }

    /**
     * Package-private record with no compact constructor, so its list components are stored
     * exactly as passed, without copying or null replacement.
     */
    record CanonicalPassageProbe(
        String insideMouthPortalId,
        String outsideMouthPortalId,
        @Nullable String structuralApertureId,
        double areaEstimate,
        Vec3 listenerMouthPosition,
        @Nullable String domainAuthority,
        @Nullable ExteriorOwnership ownership,
        boolean ownershipEligible,
        @Nullable String ownershipReason,
        @Nullable String ownershipAuthority,
        List<String> rawPortalIds,
        List<String> rawRouteVariantIds,
        int collapsedVariantCount,
        List<String> rankedProofVariantIds,
        int proofAttempts,
        int proofAttemptsAvoided,
        @Nullable String selectedProofVariantId
    ) {
    }

    record CanonicalizationProbe(
        List<CanonicalPassageProbe> passages,
        int legacyFallbackCount,
        int ambiguousCount,
        int claimedLegacyDuplicatesSuppressed,
        List<String> retainedFallbackVariantIds,
        List<String> retainedFallbackReasons
    ) {
        /**
         * The three lists are copied with List.copyOf, so the probe cannot change after
         * construction; a null list or null element throws NullPointerException here.
         */
        CanonicalizationProbe {
            passages = List.copyOf(passages);
            retainedFallbackVariantIds = List.copyOf(retainedFallbackVariantIds);
            retainedFallbackReasons = List.copyOf(retainedFallbackReasons);
        }
    }

    /**
     * Only the two-point method is abstract, so a lambda can implement the sampler; the
     * three-argument overload ignores the blocker by default and samples the plain segment unless
     * an implementation overrides it.
     */
    @FunctionalInterface
    public interface PathSampler {
        PathSample sample(Vec3 from, Vec3 to);

        default PathSample sample(Vec3 from, Vec3 to, @Nullable AcousticBlockRef ignoredBlocker) {
            return sample(from, to);
        }
    }

    public record BlockerEvidence(
        AcousticBlockRef ref,
        String materialId,
        double lossContribution,
        @Nullable Vec3 worldHitPosition
    ) {
        /**
         * A null material becomes "unknown" and a negative loss becomes 0; unlike
         * DirectBlocker.weightedLoss there is no upper bound, so a loss above 1 is kept.
         */
        public BlockerEvidence {
            materialId = materialId == null ? "unknown" : materialId;
            lossContribution = Math.max(0.0, lossContribution);
        }

        /**
         * Builds the key as space id, ":blocker:", then x:y:z, e.g. space "s" at (1,-2,3) gives
         * "s:blocker:1:-2:3"; DirectBlocker.stableId uses the same format, so the same block
         * yields the same key from either record.
         */
        public String stableId() {
            net.minecraft.core.BlockPos pos = ref.pos();
            return ref.space().acousticId() + ":blocker:" + pos.getX() + ":" + pos.getY() + ":" + pos.getZ();
        }
    }

    public record PathSample(double transmission, boolean geometricallyClear,
        int materialCrossings, List<String> materials, List<BlockerEvidence> blockers,
        boolean samplerFailure) {
        /**
         * Null lists become empty, and only the first four blockers are kept in their given order;
         * List.copyOf rejects null elements, and transmission is stored without clamping.
         */
        public PathSample { materials = materials == null ? List.of() : List.copyOf(materials); blockers = blockers == null ? List.of() : List.copyOf(blockers.stream().limit(4).toList()); }
        /**
         * Shorthand for a sample with no blocker evidence that is not marked as a sampler failure.
         */
        public PathSample(double transmission, boolean geometricallyClear, int materialCrossings, List<String> materials) { this(transmission, geometricallyClear, materialCrossings, materials, List.of(), false); }
        /**
         * A genuine obstruction: zero transmission and not clear, but samplerFailure stays false,
         * which separates it from failedSample().
         */
        public static PathSample blocked() { return new PathSample(0.0, false, 0, List.of(), List.of(), false); }
        public static PathSample blocked(BlockerEvidence blocker) { return new PathSample(0.0, false, 0, List.of(), List.of(blocker), false); }
        /**
         * Same zero values as blocked() except samplerFailure is true, so callers can tell an
         * unusable sample from a real block.
         */
        public static PathSample failedSample() { return new PathSample(0.0, false, 0, List.of(), List.of(), true); }
        /**
         * Returns the first of the at most four retained blockers, or null when none were
         * recorded.
         */
        public @Nullable BlockerEvidence firstBlocker() { return blockers.isEmpty() ? null : blockers.getFirst(); }
    }

    public record DirectBlocker(AcousticBlockRef ref, String materialId,
        double retainedWeight, double weightedLoss) {
        /**
         * A null material becomes "unknown", retainedWeight is floored at 0, and weightedLoss is
         * held in [0, 1].
         */
        public DirectBlocker { materialId = materialId == null ? "unknown" : materialId; retainedWeight = Math.max(0.0, retainedWeight); weightedLoss = Mth.clamp(weightedLoss, 0.0, 1.0); }
        public String stableId() {
            net.minecraft.core.BlockPos pos = ref.pos();
            return ref.space().acousticId() + ":blocker:" + pos.getX() + ":" + pos.getY() + ":" + pos.getZ();
        }
    }

    public record Settings(
        double maxDistance,
        int maxNodes,
        int maxCandidates,
        int maxRoutes,
        double minDirectionalSeparationDegrees,
        boolean apertureEnabled,
        boolean edgeEnabled,
        double apertureGainScale,
        double apertureAreaExponent,
        double apertureDistancePenalty,
        double edgeGainScale,
        double edgeBendPenalty,
        double edgeCutoffScale,
        double visibleTransmission
    ) {
        /**
         * Only the listed components are clamped; the gain scales, penalties and cutoff scale pass
         * through unchanged. For example, maxDistance 100 becomes 64 and maxRoutes 5 becomes 2,
         * while maxRoutes 0 stays 0.
         */
        public Settings {
            maxDistance = Mth.clamp(maxDistance, 1.0, 64.0);
            maxNodes = Mth.clamp(maxNodes, 1, 16_384);
            maxCandidates = Mth.clamp(maxCandidates, 1, 256);
            maxRoutes = Mth.clamp(maxRoutes, 0, 2);
            minDirectionalSeparationDegrees = Mth.clamp(minDirectionalSeparationDegrees, 0.0, 180.0);
            apertureAreaExponent = Mth.clamp(apertureAreaExponent, 0.05, 4.0);
            visibleTransmission = Mth.clamp(visibleTransmission, 0.0, 1.0);
        }
    }

    public record Request(
        AcousticScene scene,
        Vec3 sourcePosition,
        Vec3 listenerPosition,
        List<Vec3> emitterPoints,
        boolean directClear,
        boolean sourceOutside,
        boolean listenerOutside,
        Settings settings,
        PathSampler pathSampler,
        List<DirectBlocker> directBlockers,
        List<Double> emitterWeights,
        boolean detailedDiagnostics,
        ApertureQualificationMode qualificationMode,
        ExteriorApertureContext exteriorContext
    ) {
        /**
         * emitterPoints is copied first, so normalizedWeights sizes its result against the copied
         * list; a null emitterPoints throws here, while null blockers, mode and context are
         * replaced with defaults.
         */
        public Request {
            emitterPoints = List.copyOf(emitterPoints);
            directBlockers = directBlockers == null ? List.of() : List.copyOf(directBlockers);
            emitterWeights = normalizedWeights(emitterPoints, emitterWeights);
            qualificationMode = qualificationMode == null
                ? ApertureQualificationMode.LEGACY_SOURCE_ATTACHED_DIAGNOSTIC
                : qualificationMode;
            exteriorContext = exteriorContext == null
                ? ExteriorApertureContext.unauthorized()
                : exteriorContext;
        }

        /**
         * Adds no parameters of its own; it fixes the qualification mode to the legacy diagnostic
         * value and the exterior context to unauthorized.
         */
        public Request(
            AcousticScene scene,
            Vec3 sourcePosition,
            Vec3 listenerPosition,
            List<Vec3> emitterPoints,
            boolean directClear,
            boolean sourceOutside,
            boolean listenerOutside,
            Settings settings,
            PathSampler pathSampler,
            List<DirectBlocker> directBlockers,
            List<Double> emitterWeights,
            boolean detailedDiagnostics
        ) {
            this(scene, sourcePosition, listenerPosition, emitterPoints, directClear, sourceOutside,
                listenerOutside, settings, pathSampler, directBlockers, emitterWeights,
                detailedDiagnostics, ApertureQualificationMode.LEGACY_SOURCE_ATTACHED_DIAGNOSTIC,
                ExteriorApertureContext.unauthorized());
        }

        public Request(
            AcousticScene scene,
            Vec3 sourcePosition,
            Vec3 listenerPosition,
            List<Vec3> emitterPoints,
            boolean directClear,
            boolean sourceOutside,
            boolean listenerOutside,
            Settings settings,
            PathSampler pathSampler,
            List<DirectBlocker> directBlockers,
            List<Double> emitterWeights
        ) {
            this(scene, sourcePosition, listenerPosition, emitterPoints, directClear, sourceOutside,
                listenerOutside, settings, pathSampler, directBlockers, emitterWeights, false,
                ApertureQualificationMode.LEGACY_SOURCE_ATTACHED_DIAGNOSTIC,
                ExteriorApertureContext.unauthorized());
        }

        /**
         * Passes an empty weight list, which mismatches any non-empty emitter list, so every
         * emitter gets the uniform weight 1/n.
         */
        public Request(
            AcousticScene scene,
            Vec3 sourcePosition,
            Vec3 listenerPosition,
            List<Vec3> emitterPoints,
            boolean directClear,
            boolean sourceOutside,
            boolean listenerOutside,
            Settings settings,
            PathSampler pathSampler,
            List<DirectBlocker> directBlockers
        ) {
            this(scene, sourcePosition, listenerPosition, emitterPoints, directClear,
                sourceOutside, listenerOutside, settings, pathSampler, directBlockers, List.of(),
                false, ApertureQualificationMode.LEGACY_SOURCE_ATTACHED_DIAGNOSTIC,
                ExteriorApertureContext.unauthorized());
        }

        /**
         * The shortest form: no direct blockers, uniform weights, diagnostics off, and the same
         * legacy mode and unauthorized context as the other shorthand constructors.
         */
        public Request(
            AcousticScene scene,
            Vec3 sourcePosition,
            Vec3 listenerPosition,
            List<Vec3> emitterPoints,
            boolean directClear,
            boolean sourceOutside,
            boolean listenerOutside,
            Settings settings,
            PathSampler pathSampler
        ) {
            this(scene, sourcePosition, listenerPosition, emitterPoints, directClear,
                sourceOutside, listenerOutside, settings, pathSampler, List.of(), List.of(),
                false, ApertureQualificationMode.LEGACY_SOURCE_ATTACHED_DIAGNOSTIC,
                ExteriorApertureContext.unauthorized());
        }

        /**
         * Produces one weight per emitter point that sums to 1. Null, non-finite and negative
         * values count as 0. A missing or wrongly sized list, or an all-zero total, gives uniform
         * weights. For example, three points with values [2, null, -1] become [2, 0, 0], total 2,
         * result [1, 0, 0]; four points with no values give 0.25 each.
         */
        private static List<Double> normalizedWeights(List<Vec3> points, List<Double> values) {
            if (points.isEmpty()) return List.of();
            if (values == null || values.size() != points.size()) {
                return Collections.nCopies(points.size(), 1.0 / points.size());
            }
            ArrayList<Double> normalized = new ArrayList<>(values.size());
            double total = 0.0;
            for (Double value : values) {
                double weight = value == null || !Double.isFinite(value) ? 0.0 : Math.max(0.0, value);
                normalized.add(weight);
                total += weight;
            }
            // Treats a total at or below 1e-12 as zero, so the division below never runs on a
            // vanishing denominator.
            if (total <= 1.0e-12) {
                return Collections.nCopies(points.size(), 1.0 / points.size());
            }
            // An effectively final copy of the total is needed for the lambda; Stream.toList
            // returns an unmodifiable list.
            double denominator = total;
            return normalized.stream().map(value -> value / denominator).toList();
        }
    }

    public record ListenerAudibleImage(boolean available, Mode mode, Vec3 physicalMouthAnchor,
        Vec3 audibleImagePoint, Vec3 listenerAnchor, boolean listenerPathAvailable,
        int listenerPathPointCount, int requiredListenerPathPointCount,
        int selectedPathPointIndex, @Nullable String selectedPathPointKey,
        boolean mouthDirectlyVisible, boolean selectedPointListenerVisible, int visibilityTests,
        long pathSignature, String reason, VisibleSegment presentationConstraint,
        List<PathWaypoint> pathWaypoints, long resolutionElapsedNanos) {
        /**
         * audibleImagePoint falls back to physicalMouthAnchor only after that anchor has been
         * defaulted, so the order matters. The required count is raised to at least the actual
         * count, index -1 means no point selected, visibility tests are held to 0..12, and at most
         * 16 waypoints are kept.
         */
        public ListenerAudibleImage {
            mode = mode == null ? Mode.UNAVAILABLE : mode;
            physicalMouthAnchor = physicalMouthAnchor == null ? Vec3.ZERO : physicalMouthAnchor;
            audibleImagePoint = audibleImagePoint == null ? physicalMouthAnchor : audibleImagePoint;
            listenerAnchor = listenerAnchor == null ? Vec3.ZERO : listenerAnchor;
            listenerPathPointCount = Math.max(0, listenerPathPointCount);
            requiredListenerPathPointCount = Math.max(listenerPathPointCount, requiredListenerPathPointCount);
            selectedPathPointIndex = Math.max(-1, selectedPathPointIndex);
            visibilityTests = Mth.clamp(visibilityTests, 0, 12);
            reason = reason == null ? "unknown" : reason;
            presentationConstraint = presentationConstraint == null
                ? VisibleSegment.unavailable()
                : presentationConstraint;
            pathWaypoints = pathWaypoints == null ? List.of() : List.copyOf(pathWaypoints.stream().limit(16).toList());
            resolutionElapsedNanos = Math.max(0L, resolutionElapsedNanos);
        }

        /**
         * True only for one of the four visible modes, with the image marked available, an
         * available presentation constraint and a usable image point; UNRESOLVED and UNAVAILABLE
         * never count as resolved.
         */
        public boolean resolved() {
            return available && (mode == Mode.MOUTH_VISIBLE
                || mode == Mode.MOUTH_VISIBLE_PORTION
                || mode == Mode.LISTENER_EDGE_VISIBLE
                || mode == Mode.PATH_VISIBLE_WAYPOINT)
                && presentationConstraint.available()
                && finite(audibleImagePoint);
        }

        /**
         * Uses the mouth for both anchor and image point when it is finite, otherwise Vec3.ZERO;
         * counts are zeroed, the index is -1 and the constraint is unavailable.
         */
        static ListenerAudibleImage unavailable(Vec3 mouth, String reason) {
            Vec3 anchor = finite(mouth) ? mouth : Vec3.ZERO;
            return new ListenerAudibleImage(false, Mode.UNAVAILABLE, anchor, anchor,
                Vec3.ZERO, false, 0, 0, -1, null, false, false, 0, 0L, reason,
                VisibleSegment.unavailable(), List.of(), 0L);
        }

        /**
         * Returns this unchanged when the new mouth is not finite or lies within 1e-5 of the
         * current anchor (squared distance at most about 1e-10). Otherwise the result depends on
         * the mode, handled in the branches below.
         */
        ListenerAudibleImage withPhysicalMouthAnchor(Vec3 mouth) {
            if (!finite(mouth) || physicalMouthAnchor.distanceToSqr(mouth) <= 1.0000000000000002e-10) return this;
            // An unavailable image is rebuilt at the new mouth and keeps its reason.
            if (mode == Mode.UNAVAILABLE) return unavailable(mouth, reason);
            // MOUTH_VISIBLE and MOUTH_VISIBLE_PORTION images, and any unresolved image, are
            // downgraded to UNRESOLVED at the new mouth. They keep their path counts, signature
            // and waypoints but lose the selected point and the constraint.
            if ((mode != Mode.PATH_VISIBLE_WAYPOINT && mode != Mode.LISTENER_EDGE_VISIBLE) || !resolved()) {
                return new ListenerAudibleImage(false, Mode.UNRESOLVED, mouth, mouth,
                    listenerAnchor, listenerPathAvailable, listenerPathPointCount,
                    requiredListenerPathPointCount, -1, null, false, false, visibilityTests,
                    pathSignature, "physical_mouth_anchor_reconciled", VisibleSegment.unavailable(),
                    pathWaypoints, resolutionElapsedNanos);
            }
            // A resolved path-waypoint or listener-edge image keeps its mode, image point and
            // constraint; only the anchor moves, and mouthDirectlyVisible is cleared.
            return new ListenerAudibleImage(true, mode, mouth, audibleImagePoint,
                listenerAnchor, listenerPathAvailable, listenerPathPointCount,
                requiredListenerPathPointCount, selectedPathPointIndex, selectedPathPointKey,
                false, selectedPointListenerVisible, visibilityTests, pathSignature, reason,
                presentationConstraint, pathWaypoints, resolutionElapsedNanos);
        }

        /**
         * Always yields an unavailable image, keeping UNAVAILABLE and otherwise using UNRESOLVED,
         * and clears all path data. A non-finite mouth falls back to the current
         * physicalMouthAnchor rather than to Vec3.ZERO as in unavailable().
         */
        ListenerAudibleImage invalidatedForProjection(Vec3 mouth) {
            Vec3 anchor = finite(mouth) ? mouth : physicalMouthAnchor;
            return new ListenerAudibleImage(false,
                mode == Mode.UNAVAILABLE ? Mode.UNAVAILABLE : Mode.UNRESOLVED,
                anchor, anchor, Vec3.ZERO, false, 0, 0, -1, null, false, false, 0,
                0L, "listener_image_requires_current_evaluation",
                VisibleSegment.unavailable(), List.of(), 0L);
        }

        public enum Mode {
            MOUTH_VISIBLE,
            MOUTH_VISIBLE_PORTION,
            LISTENER_EDGE_VISIBLE,
            PATH_VISIBLE_WAYPOINT,
            UNRESOLVED,
            UNAVAILABLE
        }

        /**
         * A segment counts as available only if requested, both ends are finite, and the squared
         * length exceeds 1e-12, so the ends must be more than about 1e-6 apart; null ends become
         * Vec3.ZERO.
         */
        public record VisibleSegment(boolean available, Vec3 start, Vec3 end) {
            public VisibleSegment {
                start = start == null ? Vec3.ZERO : start;
                end = end == null ? Vec3.ZERO : end;
                available = available
                    && finite(start) && finite(end) && start.distanceToSqr(end) > 1e-12;
            }

            static VisibleSegment between(Vec3 start, Vec3 end) {
                return new VisibleSegment(true, start, end);
            }

            static VisibleSegment unavailable() {
                return new VisibleSegment(false, Vec3.ZERO, Vec3.ZERO);
            }

            /**
             * Clamps the projection parameter to [0, 1], so points beyond either end snap to that
             * end. For example, segment (0,0,0)-(2,0,0) and position (3,1,0) give dot 6 over
             * length squared 4, which is 1.5, clamped to 1, giving (2,0,0). An unavailable segment
             * returns the input unchanged.
             */
            public Vec3 projectWorld(Vec3 position) {
                if (!available || !finite(position)) return position;
                Vec3 axis = end.subtract(start);
                double denominator = axis.lengthSqr();
                // The constructor already rejects segments this short when available, so this
                // check only guards the division.
                if (denominator <= 1e-12) return start;
                double parameter = Mth.clamp(position.subtract(start).dot(axis) / denominator, 0.0, 1.0);
                return start.add(axis.scale(parameter));
            }

            /**
             * Tests whether the point lies within epsilon of its clamped projection, with a
             * negative epsilon treated as 0. For example, (3,1,0) against (0,0,0)-(2,0,0) lies
             * sqrt(2) away and is rejected.
             */
            public boolean containsWorld(Vec3 position, double epsilon) {
                if (!available || !finite(position)) return false;
                Vec3 projected = projectWorld(position);
                double tolerance = Math.max(0.0, epsilon);
                return projected != null && projected.distanceToSqr(position) <= tolerance * tolerance;
            }

            public boolean containsWorld(Vec3 position) {
                return containsWorld(position, 1e-05);
            }
        }

        /**
         * Null key or space id becomes "unknown", a null world position becomes Vec3.ZERO and a
         * null kind becomes TURN; localPosition alone may stay null.
         */
        public record PathWaypoint(String stableKey, String acousticSpaceId, Vec3 worldPosition,
            @Nullable Vec3 localPosition, Kind kind) {
            public PathWaypoint {
                stableKey = stableKey == null ? "unknown" : stableKey;
                acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
                worldPosition = worldPosition == null ? Vec3.ZERO : worldPosition;
                kind = kind == null ? Kind.TURN : kind;
            }

            public enum Kind { LISTENER_ANCHOR, TURN, TRANSITION, MOUTH_SIDE }
        }
    }

    // Resolves the listener image without a mouth-surface constraint.
    private static ListenerAudibleImage resolveListenerAudibleImage(Request request, Vec3 physicalMouthAnchor,
        @Nullable TargetedPath path) {
        // Forwards with null as the final argument; it is private and the only member of the outer
        // class outside the nested types.
        return resolveListenerAudibleImage(request, physicalMouthAnchor, path, null);
    }

}
