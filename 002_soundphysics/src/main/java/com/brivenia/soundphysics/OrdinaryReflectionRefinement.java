/*
 * Decides, for one emission, whether to spend extra validation casts refining the ordinary
 * reflected transfer (the "fan"), and which transfer to keep. evaluate maps the quality policy to
 * a Tier, asks trigger whether the fan is missing, incoherent or weak, reserves casts from
 * OrdinaryReflectionRefinementBudget and checks the shared ReflectionWorkBudget. It then gathers
 * proposals into an EarlyReflectionSolver.Collector and solves them. A found candidate becomes an
 * OrdinaryTransfer through candidateToTransfer and is weighed against the fan in select. Every
 * exit returns an Outcome, and its diagnostics map records which gate stopped the work.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.config.QualitySettings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

final class OrdinaryReflectionRefinement {
    static final double CREDIBLE_FOCUS = 0.50;
    static final double CREDIBLE_LOCAL_AMPLITUDE = 0.05;
    /**
     * trigger treats a fan with at most one contribution and an amplitude below this value as too
     * weak to trust.
     */
    static final double WEAK_TRANSFER_AMPLITUDE = 0.04;

    /**
     * perSource caps the casts one evaluation may reserve, and perTick caps reserved plus used
     * casts within one tick; HIGH, for example, serves at most 16 full allowances of 4 in a tick.
     */
    enum Tier {
        OFF(0, 0),
        HIGH(4, 64),
        EPIC(8, 128);

        private final int perSource;
        private final int perTick;

        Tier(int perSource, int perTick) {
            this.perSource = perSource;
            this.perTick = perTick;
        }

        int perSource() {
            return perSource;
        }

        int perTick() {
            return perTick;
        }

        String diagnosticName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * requested tells evaluate to refine, and reason names the rule that decided it.
     */
    record Trigger(boolean requested, String reason) {
    }

    /**
     * transfer is what select keeps, sameSurface says whether the candidate hit the fan's surface,
     * and name is reported as "selection".
     */
    record Selection(ReflectedArrivalCollector.OrdinaryTransfer transfer, boolean sameSurface, String name) {
    }

    /**
     * transfer is the result callers should use; fan keeps the original arrival, and the other
     * fields exist for diagnostics.
     */
    record Outcome(
        @Nullable ReflectedArrivalCollector.OrdinaryTransfer transfer,
        @Nullable ReflectedArrivalCollector.OrdinaryTransfer fan,
        ReflectedArrivalCollector.OrdinaryCoverage coverage,
        Tier tier,
        Trigger trigger,
        boolean receiverFieldComplete,
        int receiverFieldOffered,
        boolean incumbentOffered,
        int validationLimit,
        int validationCasts,
        @Nullable EarlyReflection candidate,
        boolean sameSurface,
        String selection,
        String result,
        String reason,
        int numRays
    ) {
        /**
         * An insertion-ordered map keeps the diagnostic keys in a fixed order, and an absent fan
         * or candidate is reported as zero or an empty string. trigger_reason takes the outcome's
         * reason, so it can name a gate such as "sub_budget_denied" rather than the trigger rule.
         * The budget figures are read live when this is called, not when the outcome was made.
         */
        Map<String, Object> diagnostics() {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("quality_class", tier.diagnosticName());
            values.put("triggered", trigger.requested());
            values.put("trigger_reason", reason);
            values.put("fan_present", fan != null);
            values.put("fan_amplitude", fan == null ? 0.0 : fan.amplitude());
            values.put("fan_contribution_count", fan == null ? 0 : fan.contributionCount());
            values.put("fan_best_focus", coverage.bestFocus());
            values.put("fan_best_local_amplitude", coverage.bestLocalAmplitude());
            values.put("fan_surface", coverage.surface() == null ? "" : coverage.surface());
            values.put("receiver_field_complete", receiverFieldComplete);
            values.put("receiver_field_offered", receiverFieldOffered);
            values.put("incumbent_offered", incumbentOffered);
            values.put("validation_cast_limit", validationLimit);
            values.put("validation_casts_used", validationCasts);
            values.put("candidate_found", candidate != null);
            values.put("candidate_surface", candidate == null ? "" : candidate.surfaceId());
            values.put("candidate_raw_amplitude", candidate == null ? 0.0 : candidate.amplitude());
            values.put("candidate_normalized_amplitude", candidate == null ? 0.0 : normalizedAmplitude(candidate, numRays));
            values.put("candidate_route_length", candidate == null ? 0.0 : candidate.pathLength());
            values.put("candidate_material", candidate == null ? 0.0 : candidate.evidence().mappedMaterial());
            values.put("candidate_lf", candidate == null
                ? 0.0
                : OrdinaryReflectionTone.lowFrequencyScale(candidate.evidence().mappedMaterial()));
            values.put("candidate_hf", candidate == null ? 0.0 : candidate.highFrequency());
            values.put("same_surface_as_fan", sameSurface);
            values.put("selection", selection);
            values.put("result", result);
            OrdinaryReflectionRefinementBudget.Snapshot budget = OrdinaryReflectionRefinementBudget.snapshot();
            values.put("tick_validation_casts", budget.used());
            values.put("tick_validation_reserved", budget.reserved());
            values.put("tick_validation_cap", tier.perTick());
            values.put("shared_work_casts", ReflectionWorkBudget.snapshot().casts());
            return values;
        }
    }

    private OrdinaryReflectionRefinement() {
    }

    /**
     * Both thresholds must hold for a tier: 16 directions with 48 casts gives HIGH, 12 directions
     * with 64 casts gives HIGH, and 10 directions gives OFF whatever the cast count.
     */
    static Tier tier(EffectiveQualityPolicy quality) {
        if (!quality.enabled() || !quality.earlyReflections()) return Tier.OFF;
        QualitySettings.EarlyReflectionWork work = quality.earlyWork();
        if (work.localDirections() >= 16 && work.castsPerEmission() >= 64) return Tier.EPIC;
        if (work.localDirections() >= 12 && work.castsPerEmission() >= 48) return Tier.HIGH;
        return Tier.OFF;
    }

    /**
     * The checks run in order, so a missing fan is reported before coverage is looked at.
     */
    static Trigger trigger(
        @Nullable ReflectedArrivalCollector.OrdinaryTransfer fan,
        ReflectedArrivalCollector.OrdinaryCoverage coverage
    ) {
        if (fan == null) return new Trigger(true, "fan_missing");
        if (!coverage.credible()) return new Trigger(true, "no_credible_coherent_arrival");
        // Both conditions are needed: one contribution at 0.05, or two contributions at 0.01, does
        // not trigger.
        if (fan.contributionCount() <= 1 && fan.amplitude() < WEAK_TRANSFER_AMPLITUDE) {
            return new Trigger(true, "sparse_weak_transfer");
        }
        return new Trigger(false, "not_needed");
    }

    static Outcome evaluate(
        EffectiveQualityPolicy quality,
        AcousticScene scene,
        Vec3 source,
        Vec3 listener,
        @Nullable AcousticBlockRef self,
        int numRays,
        ReflectedArrivalCollector arrivals,
        @Nullable ReflectedArrivalCollector.OrdinaryTransfer fan
    ) {
        Tier tier = tier(quality);
        ReflectedArrivalCollector.OrdinaryCoverage coverage = arrivals.ordinaryCoverage();
        // With OFF the trigger is never consulted, so its reason is always "not_needed".
        Trigger trigger = tier == Tier.OFF ? new Trigger(false, "not_needed") : trigger(fan, coverage);
        // Every early exit returns the fan unchanged as the chosen transfer; a ray count of zero
        // or less stops here because the amplitude normalization would reject it later anyway.
        if (tier == Tier.OFF || !trigger.requested() || numRays <= 0) {
            return new Outcome(
                fan, fan, coverage, tier, trigger, false, 0, false, 0, 0, null,
                false, fan == null ? "none" : "fan", "not_requested", trigger.reason(), numRays
            );
        }
        // reserve returns null for OFF or for an allowance below 2, and try-with-resources skips
        // close for a null resource. Otherwise close runs on every return below and on exceptions,
        // handing back the reservation and committing the casts used.
        try (OrdinaryReflectionRefinementBudget.Reservation reservation =
                 OrdinaryReflectionRefinementBudget.reserve(tier)) {
            if (reservation == null) {
                return new Outcome(
                    fan, fan, coverage, tier, trigger, false, 0, false, 0, 0, null,
                    false, fan == null ? "none" : "fan", "unknown",
                    "sub_budget_denied", numRays
                );
            }

            ReflectionWorkBudget.Snapshot shared = ReflectionWorkBudget.snapshot();
            // At least two casts must remain both in the overall shared budget and in its per-tick
            // cap, matching the sub-budget's minimum allowance of 2.
            if (ReflectionWorkBudget.remaining() < 2 || shared.castsPerTick() - shared.casts() < 2) {
                return new Outcome(
                    fan, fan, coverage, tier, trigger, false, 0, false, reservation.maximum(), 0, null,
                    false, fan == null ? "none" : "fan", "unknown",
                    "shared_budget_denied", numRays
                );
            }
            EarlyReflectionSolver.Collector collector = new EarlyReflectionSolver.Collector(listener);
            // The same identity, a fixed tag combined with the current emission, is passed to
            // incumbent and to Casts.
            Object identity = List.of("ordinary-refinement", ReflectionWorkBudget.emission());
            collector.incumbent(scene, source, identity);
            // The size is read before the field proposes anything, so it tells whether the
            // incumbent alone offered a candidate.
            boolean incumbent = collector.size() > 0;
            // complete says whether the receiver field finished proposing; below, it separates a
            // true "empty" result from an "unknown" one.
            boolean complete = ReceiverReflectionField.propose(quality, scene, source, listener, collector);
            int offered = collector.fieldOffers();
            if (collector.size() == 0) {
                return new Outcome(
                    fan, fan, coverage, tier, trigger, complete, offered, incumbent, reservation.maximum(), 0, null,
                    false, fan == null ? "none" : "fan", complete ? "empty" : "unknown",
                    complete ? "validation_failed" : "proposal_unavailable", numRays
                );
            }
            EarlyReflectionSolver.Casts casts =
                new EarlyReflectionSolver.Casts(identity, reservation.maximum());
            EarlyReflection candidate;
            // The finally block records the casts even if solve throws, and it runs before the
            // reservation closes, so the tick's used count stays correct.
            try {
                candidate = collector.solve(scene, source, listener, self, casts);
            } finally {
                reservation.used(casts.count());
            }
            if (candidate == null) {
                Map<String, Integer> rejections = casts.rejections();
                // The result is "unknown" rather than "empty" whenever the miss may come from
                // missing work or authority rather than from no valid reflection existing.
                boolean unknown = !complete
                    || casts.exhausted()
                    || casts.unavailable()
                    || rejections.get("authority_unavailable") > 0
                    || rejections.get("work_deferred") > 0;
                // If the cast budget ran out before a single cast, the cause is reported as the
                // shared budget; otherwise it depends on whether proposing completed.
                String reason = casts.exhausted() && casts.count() == 0
                    ? "shared_budget_denied"
                    : complete ? "validation_failed" : "proposal_unavailable";
                return new Outcome(
                    fan, fan, coverage, tier, trigger, complete, offered, incumbent,
                    reservation.maximum(), casts.count(), null,
                    false, fan == null ? "none" : "fan",
                    unknown ? "unknown" : "empty", reason, numRays
                );
            }

            // select returns null when the candidate cannot be turned into a usable transfer.
            Selection selected = select(fan, coverage.surface(), candidate, listener, numRays);
            if (selected == null) {
                return new Outcome(
                    fan, fan, coverage, tier, trigger, complete, offered, incumbent,
                    reservation.maximum(), casts.count(), null,
                    false, fan == null ? "none" : "fan", "empty",
                    "validation_failed", numRays
                );
            }
            return new Outcome(
                selected.transfer(), fan, coverage, tier, trigger, complete, offered, incumbent,
                reservation.maximum(), casts.count(), candidate,
                selected.sameSurface(), selected.name(), "validated", "validated", numRays
            );
        }
    }

    /**
     * Divides by the square root of the ray count: an amplitude of 0.8 with 64 rays gives 0.1.
     */
    static double normalizedAmplitude(EarlyReflection candidate, int numRays) {
        return numRays > 0 ? candidate.amplitude() / Math.sqrt(numRays) : 0.0;
    }

    @Nullable
    static Selection select(
        @Nullable ReflectedArrivalCollector.OrdinaryTransfer fan,
        @Nullable String fanSurface,
        EarlyReflection candidate,
        Vec3 listener,
        int numRays
    ) {
        // On the fan's surface, the candidate keeps the fan's amplitude and contribution count, so
        // only its direction, length, tone and evidence change. On a different surface it gets the
        // normalized amplitude and one contribution, and it wins only if it is strictly louder: a
        // fan at 0.1 against a refined 0.1 keeps the fan.
        boolean same = fan != null && candidate.surfaceId().equals(fanSurface);
        ReflectedArrivalCollector.OrdinaryTransfer refined = candidateToTransfer(
            candidate,
            listener,
            numRays,
            same ? fan.amplitude() : normalizedAmplitude(candidate, numRays),
            same ? fan.contributionCount() : 1
        );
        if (refined == null) return null;
        if (same) return new Selection(refined, true, "refined_same_surface");
        if (fan != null && fan.amplitude() >= refined.amplitude()) {
            return new Selection(fan, false, "fan");
        }
        return new Selection(refined, false, "refined_different_surface");
    }

    @Nullable
    static ReflectedArrivalCollector.OrdinaryTransfer candidateToTransfer(
        EarlyReflection candidate,
        Vec3 listener,
        int numRays,
        double amplitude,
        int contributions
    ) {
        EarlyReflection.Evidence evidence = candidate.evidence();
        // A missing evidence record, no rays, or a non-positive or non-finite amplitude or path
        // length gives no transfer.
        if (evidence == null || numRays <= 0 || amplitude <= 0.0
                || !Double.isFinite(amplitude)
                || !Double.isFinite(candidate.pathLength())
                || candidate.pathLength() <= 0.0) {
            return null;
        }
        // The direction points from the listener to the reflection point; a zero or non-finite
        // result is rejected.
        Vec3 direction = candidate.position().subtract(listener).normalize();
        if (!Double.isFinite(direction.x) || !Double.isFinite(direction.y)
                || !Double.isFinite(direction.z)
                || direction.lengthSqr() <= 1.0e-12) return null;
        // The evidence is rebuilt with a single path from source to reflection point to listener,
        // and every other field is copied from the candidate's evidence.
        EarlyReflection.Evidence physical = new EarlyReflection.Evidence(
            evidence.domain(), evidence.space(), evidence.normal(), evidence.source(),
            evidence.listener(), evidence.sourceLeg(), evidence.listenerLeg(),
            evidence.excessLength(), evidence.candidateOrigin(),
            List.of(List.of(evidence.source(), candidate.position(), listener)),
            evidence.mappedMaterial(), evidence.pathLoss(),
            evidence.support()
        );
        // Low-frequency gain comes from the mapped material, and high-frequency gain comes from
        // the candidate itself.
        return new ReflectedArrivalCollector.OrdinaryTransfer(
            direction, candidate.pathLength(), amplitude,
            OrdinaryReflectionTone.lowFrequencyScale(evidence.mappedMaterial()),
            candidate.highFrequency(), contributions, physical
        );
    }
}
