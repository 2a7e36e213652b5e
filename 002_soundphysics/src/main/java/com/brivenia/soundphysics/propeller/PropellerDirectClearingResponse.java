/*
 * Models how a propeller's direct-path gain and low-pass cutoff glide toward a new target instead
 * of jumping. retarget builds or reuses an immutable Envelope, and callers sample its at method
 * with nowNanos. select turns an outside-exposure measurement into a TonalExposure that records
 * the chosen value and why it was or was not eligible. The swappable clock is the only mutable
 * state.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import java.util.Objects;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;

public final class PropellerDirectClearingResponse {
    /**
     * After one constant of 150 ms about 63% of the power gap is closed, and after three constants
     * about 95%.
     */
    public static final long CLEARING_TIME_CONSTANT_NANOS = 150_000_000L;

    public record Value(float gain, float cutoff) {}

    /**
     * One ramp from start to target that began at startedNanos; tuningGeneration ties it to the
     * configuration reload it was built under.
     */
    public record Envelope(Value start, Value target, long startedNanos, long tuningGeneration,
                           TonalExposure exposure, @Nullable String ownerGroupId, @Nullable HandoffSeed handoff) {
        public Envelope(Value start, Value target, long startedNanos, long tuningGeneration,
                        TonalExposure exposure, @Nullable String ownerGroupId) {
            this(start, target, startedNanos, tuningGeneration, exposure, ownerGroupId, null);
        }

        public Envelope withHandoff(HandoffSeed seed) {
            return new Envelope(this.start, this.target, this.startedNanos, this.tuningGeneration,
                    this.exposure, this.ownerGroupId, seed);
        }

        public Envelope ownedBy(String sourceGroupId) {
            if (Objects.equals(ownerGroupId, sourceGroupId)) {
                return this;
            }
            return new Envelope(start, target, startedNanos, tuningGeneration, exposure, sourceGroupId, handoff);
        }

        public Value at(long nanos) {
            // A time at or before startedNanos gives age zero, so start is returned unchanged.
            final double age = nanos <= startedNanos ? 0.0D : (double) nanos - startedNanos;
            if (age == 0.0D) return start;
            final double remaining = Math.exp(-age / (double) CLEARING_TIME_CONSTANT_NANOS);
            // Gain is interpolated in the power domain rather than as amplitude.
            final double power = square(target.gain()) + (square(start.gain()) - square(target.gain())) * remaining;
            // Cutoff is interpolated on a log scale with both ends floored at 1e-6. At 150 ms,
            // where remaining is about 0.368, a cutoff ramp from 0.1 to 1.0 gives about 0.43, and
            // a gain ramp from 0 to 1 gives sqrt(0.632) ≈ 0.80.
            final double cutoff = target.cutoff() <= 0.0F
                    ? 0.0D
                    : Math.exp(Math.log(Math.max(1.0E-6D, target.cutoff()))
                    + (Math.log(Math.max(1.0E-6D, start.cutoff())) - Math.log(Math.max(1.0E-6D, target.cutoff())))
                    * remaining);
            // A zero target cutoff stays exactly zero, and neither value ever exceeds its target.
            return new Value((float) Math.min(target.gain(), Math.sqrt(Math.max(0.0D, power))),
                    (float) Math.min(target.cutoff(), cutoff));
        }

        /**
         * True only while the envelope's generation equals the configuration's current reload
         * generation.
         */
        public boolean currentConfiguration() {
            return tuningGeneration == SoundPhysicsConfig.clientReloadGeneration();
        }
    }

    public record HandoffSeed(boolean accepted, String reason, String hfReason,
                              long originalPresentedNanos, long ageNanos,
                              String acousticDomain, double previousPower) {}

    /**
     * Current outside evidence chooses the target; presented state chooses the start.
     * The start never exceeds the target.
     */
    public static Envelope retarget(@Nullable Envelope presented, Value currentPresented,
                                    Value rawTarget, long nowNanos, long tuningGeneration,
                                    TonalExposure exposure) {
        final Value safeTarget = safe(rawTarget);
        // With the same generation, the same sanitised target and a clock not behind the start,
        // the running ramp is returned as is. It keeps its start time and its earlier exposure, so
        // repeated calls with an unchanged target do not restart it.
        if (presented != null
                && presented.tuningGeneration() == tuningGeneration
                && presented.target().equals(safeTarget)
                && nowNanos >= presented.startedNanos()) {
            return presented;
        }
        // With a previous envelope, the new ramp starts from that envelope's value at nowNanos;
        // without one, it starts from the caller's sanitised value.
        final Value evaluated = presented == null ? safe(currentPresented) : presented.at(nowNanos);
        // Capping each component at the new target makes a drop immediate: gain 0.9 with target
        // 0.4 starts at 0.4 and stays there.
        final Value start = new Value(Math.min(evaluated.gain(), safeTarget.gain()),
                Math.min(evaluated.cutoff(), safeTarget.cutoff()));
        // Owner and handoff carry over from the previous envelope when there is one.
        return new Envelope(start, safeTarget, nowNanos, tuningGeneration, exposure,
                presented == null ? null : presented.ownerGroupId(),
                presented == null ? null : presented.handoff());
    }

    private static Value safe(Value value) {
        return new Value((float) unit(value.gain()), (float) unit(value.cutoff()));
    }

    /** Raw and smoothed outside exposure, the selected value, and why it was (not) eligible. */
    public record TonalExposure(double raw, double smoothed, double selected,
                                long measuredTick, long ageTicks, boolean eligible, String reason) {}

    public static TonalExposure select(@Nullable PropellerOutsideExposure.ExposureResult exposure,
                                       boolean sourceAuthorized, boolean noDirectionalSelection,
                                       boolean guarded, long tick, int updateTicks) {
        final double smoothed = exposure == null || exposure.failClosed()
                ? 0.0D
                : unit(exposure.smoothed());
        final double raw = exposure == null ? 0.0D : unit(exposure.raw());
        // Counts ticks since the last update, or -1 without a result; a future timestamp gives a
        // negative age that fails the freshness test.
        final long age = exposure == null ? -1L : tick - exposure.lastUpdateGameTime();
        final PropellerOutsideExposure.EnclosureEvidence enclosure = exposure == null
                ? null : exposure.enclosure();
        // Reasons take priority in this order: guarded, directional selection, source
        // authorization, completeness and freshness of the measurement, then enclosure evidence.
        // Freshness needs age below updateTicks floored at 1, so updateTicks 0 accepts only age 0.
        final String reason = guarded
                ? "guarded"
                : !noDirectionalSelection
                ? "directional_selection"
                : !sourceAuthorized
                ? "source_unavailable"
                : exposure != null
                && !exposure.failClosed()
                && exposure.samples() > 0
                && Double.isFinite(exposure.raw())
                && Double.isFinite(exposure.smoothed())
                && exposure.authorityFailures() == 0
                && age >= 0L
                && age < Math.max(1, updateTicks)
                ? enclosure == null || !enclosure.authoritative() || !Double.isFinite(enclosure.rawConfidence())
                ? "enclosure_unavailable"
                : enclosure.rawConfidence() > 0.0D ? "current_enclosed" : "current_locally_open"
                : "exposure_incomplete_or_expired";
        final boolean eligible = "current_locally_open".equals(reason);
        // An eligible, rising raw reading is taken at once: raw 0.8 over smoothed 0.3 selects 0.8
        // with reason current_raw_clearing. Otherwise, eligible or not, selected is the smoothed
        // value.
        final boolean rising = eligible && raw > smoothed;
        return new TonalExposure(raw, smoothed, rising ? raw : smoothed,
                exposure == null ? -1L : exposure.lastUpdateGameTime(),
                age, eligible, rising ? "current_raw_clearing" : reason);
    }

    private static double unit(double value) {
        return Double.isFinite(value) ? Mth.clamp(value, 0.0D, 1.0D) : 0.0D;
    }

    private static double square(double value) {
        return value * value;
    }

    private PropellerDirectClearingResponse() {}

    /**
     * Volatile so that a clock set by the test hook is seen by every thread calling nowNanos.
     */
    private static volatile LongSupplier clock = System::nanoTime;

    public static long nowNanos() {
        return clock.getAsLong();
    }

    /** Test hook; production retains the monotonic JVM clock. */
    public static void setClockForTests(@Nullable LongSupplier supplier) {
        clock = supplier == null ? System::nanoTime : supplier;
    }
}
