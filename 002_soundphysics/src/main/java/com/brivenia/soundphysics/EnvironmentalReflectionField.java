/*
 * Holds one traced environmental reflection result that can be replayed into an audio evaluation
 * any number of times without casting rays again. The shorter constructors fill in defaults and
 * chain to the full constructor, which copies every list and the array. replay feeds the airspace
 * vectors, reflection contributions, per-bounce reflectivity and early return into the caller's
 * accumulators and draws debug rays when rendering is on. The authoritative flag decides whether
 * the field may be reused across ticks and which outcome a missing early return reports.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.debug.RaycastRenderer;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.multipath.TerminalReflectionPlan;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public final class EnvironmentalReflectionField {
    private final @Nullable Vec3 directAirspace;
    private final List<SharedAirspaceContribution> sharedAirspaces;
    private final List<ReflectionContribution> reflections;
    private final float[] bounceReflectivitySums;
    private final boolean authoritative;
    private final @Nullable EarlyReflection early;
    private final Work work;
    private final List<DebugRay> primaryDisplay;

    /**
     * Defaults to an authoritative field with no early return, zero work counts and no debug rays.
     */
    EnvironmentalReflectionField(
            @Nullable Vec3 directAirspace,
            List<SharedAirspaceContribution> sharedAirspaces,
            List<ReflectionContribution> reflections,
            float[] bounceReflectivitySums
    ) {
        this(directAirspace, sharedAirspaces, reflections, bounceReflectivitySums, true);
    }

    EnvironmentalReflectionField(
            @Nullable Vec3 directAirspace,
            List<SharedAirspaceContribution> sharedAirspaces,
            List<ReflectionContribution> reflections,
            float[] bounceReflectivitySums,
            boolean authoritative
    ) {
        this(directAirspace, sharedAirspaces, reflections, bounceReflectivitySums, authoritative, null);
    }

    EnvironmentalReflectionField(
            @Nullable Vec3 directAirspace,
            List<SharedAirspaceContribution> sharedAirspaces,
            List<ReflectionContribution> reflections,
            float[] bounceReflectivitySums,
            boolean authoritative,
            @Nullable EarlyReflection early
    ) {
        this(directAirspace, sharedAirspaces, reflections, bounceReflectivitySums, authoritative, early, new Work(0, 0, 0));
    }

    EnvironmentalReflectionField(
            @Nullable Vec3 directAirspace,
            List<SharedAirspaceContribution> sharedAirspaces,
            List<ReflectionContribution> reflections,
            float[] bounceReflectivitySums,
            boolean authoritative,
            @Nullable EarlyReflection early,
            Work work
    ) {
        this(directAirspace, sharedAirspaces, reflections, bounceReflectivitySums, authoritative, early, work, List.of());
    }

    EnvironmentalReflectionField(
            @Nullable Vec3 directAirspace,
            List<SharedAirspaceContribution> sharedAirspaces,
            List<ReflectionContribution> reflections,
            float[] bounceReflectivitySums,
            boolean authoritative,
            @Nullable EarlyReflection early,
            Work work,
            List<DebugRay> primaryDisplay
    ) {
        this.directAirspace = directAirspace;
        // Copies are taken so that later changes by the caller cannot alter what a cached field
        // replays.
        this.sharedAirspaces = List.copyOf(sharedAirspaces);
        this.reflections = List.copyOf(reflections);
        this.bounceReflectivitySums = bounceReflectivitySums.clone();
        this.authoritative = authoritative;
        this.early = early; this.work = work;
        this.primaryDisplay = List.copyOf(primaryDisplay);
    }

    /**
     * Replay without an observer.
     */
    void replay(float reciprocalTotalRays, ReflectedAudio audioDirection,
                AcousticCore.Evaluation acousticEvaluation, float[] bounceReflectivityRatio) {
        replay(reciprocalTotalRays, audioDirection, acousticEvaluation, bounceReflectivityRatio, null);
    }

    /**
     * Adds this field's contributions on top of whatever the caller has already accumulated, so
     * several fields or replays can be summed.
     */
    void replay(float reciprocalTotalRays, ReflectedAudio audioDirection,
                AcousticCore.Evaluation acousticEvaluation, float[] bounceReflectivityRatio,
                @Nullable ReflectionApplicationObserver observer) {
        // The caller's array must have one slot per traced bounce; a different length means the
        // bounce setting changed after tracing.
        if (bounceReflectivityRatio.length != bounceReflectivitySums.length) {
            throw new IllegalArgumentException("Reflection bounce budget changed during field replay");
        }

        if (directAirspace != null) {
            audioDirection.addDirectAirspace(directAirspace);
        }

        for (var contribution : sharedAirspaces) {
            audioDirection.addSharedAirspace(contribution.vector(), contribution.totalRayDistance());
        }

        // Each contribution is scaled by the reciprocal ray count and uses weighted rather than
        // raw energy; single-bounce paths are also reported as first order.
        for (var contribution : reflections) {
            var lanes = acousticEvaluation.addReflection(
                    contribution.totalRayDistance(), contribution.blockReflectivity(),
                    contribution.weightedEnergyTowardsPlayer(), reciprocalTotalRays
            );
            if (contribution.pathWeight().bounceCount() == 1) acousticEvaluation.firstOrder(lanes);
            if (observer != null) observer.applied(contribution, lanes, reciprocalTotalRays);
        }

        // Zero sums are skipped; the others are added into the caller's array rather than assigned
        // to it.
        for (int index = 0; index < bounceReflectivitySums.length; index++) {
            float reflectivity = bounceReflectivitySums[index];
            if (reflectivity != 0.0f) {
                bounceReflectivityRatio[index] += reflectivity;
            }
        }
        // Always forwarded, even when null.
        acousticEvaluation.earlyReturn(early);
        if (RaycastRenderer.soundBounceRenderingActive()) {
            for (var ray : primaryDisplay) RaycastRenderer.addSoundBounceRay(ray.from(), ray.to(), 0x339966);
        }
        // A flight-recorder capture, when active, records that this whole stored field was
        // consumed.
        var capture = SpraFlightRecorderHooks.currentEvaluation();
        if (capture != null) {
            capture.reflectionConsumption(sharedAirspaces.size(), early, "whole_field_replay");
        }
    }

    public int reflectionCount() {
        return reflections.size();
    }

    public int sharedAirspaceCount() {
        return sharedAirspaces.size();
    }

    /**
     * Only authoritative fields are reused across ticks by the shared-field cache.
     */
    boolean exactCrossTickReusable() { return authoritative; }

    /** How many primary rays hit something (the enclosure of the traced field). */
    int primaryHits() { return primaryDisplay.size(); }

    /**
     * VALID when an early return exists; otherwise ABSENT for an authoritative field, and DEFERRED
     * for one whose absence is not conclusive.
     */
    public TerminalReflectionPlan.Outcome earlyOutcome() {
        return early != null ? TerminalReflectionPlan.Outcome.VALID
                : authoritative ? TerminalReflectionPlan.Outcome.ABSENT
                : TerminalReflectionPlan.Outcome.DEFERRED;
    }
    @Nullable public EarlyReflection earlyReturn() { return early; } public Work work() { return work; }

    /**
     * Cast counts spent tracing this field; zero when not supplied.
     */
    public record Work(int primaryCasts, int bounceCasts, int connectionCasts) {}

    /**
     * Segment drawn during replay when sound-bounce rendering is active.
     */
    record DebugRay(Vec3 from, Vec3 to) {}

    record SharedAirspaceContribution(Vec3 vector, double totalRayDistance) {
    }

    record ReflectionContribution(
            float totalRayDistance,
            float blockReflectivity,
            float rawEnergyTowardsPlayer,
            float weightedEnergyTowardsPlayer,
            AcousticCore.ReflectionPathWeight pathWeight,
            String acousticSpaceId
    ) {
        /**
         * Sets raw and weighted energy equal, uses a single-bounce default path weight (so replay
         * treats it as first order), and sets the space id to "other".
         */
        ReflectionContribution(
                float totalRayDistance,
                float blockReflectivity,
                float energyTowardsPlayer
        ) {
            this(totalRayDistance, blockReflectivity, energyTowardsPlayer, energyTowardsPlayer,
                    new AcousticCore.ReflectionPathWeight(totalRayDistance, 0.0, totalRayDistance, 0.0, 1,
                            false, 1.0, 1.0, 1.0, 1.0, AcousticCore.ReflectionSuppressionReason.NONE, true), "other");
        }
    }

    /**
     * Called once per replayed reflection with the lanes it produced.
     */
    @FunctionalInterface
    interface ReflectionApplicationObserver {
        void applied(ReflectionContribution contribution,
                     AcousticCore.ReflectionLaneContribution lanes, float reciprocalTotalRays);
    }
}
