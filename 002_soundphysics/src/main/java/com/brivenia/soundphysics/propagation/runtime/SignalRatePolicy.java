/*
 * Converts the exact Doppler ratio rho into the playback rate actually applied, under limits read
 * from the mod config or the fixed EXACT defaults. configured builds a policy for an emitter
 * family. apply picks one branch in priority order, may then smooth the result, and reports the
 * physical and applied rates with a reason tag.
 */
package com.brivenia.soundphysics.propagation.runtime;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.doppler.DopplerMath;
import com.brivenia.soundphysics.longrange.LongRangeDopplerPolicy;
import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;

import net.minecraft.world.phys.Vec3;

/** Configurable Doppler rate policy for emitted signals. */
public record SignalRatePolicy(
    boolean enabled,
    double strength,
    double minimum,
    double maximum,
    double smoothingSeconds,
    double maxSourceSpeed,
    double maxListenerSpeed
) {
    /** Physical and applied playback rates with the applied multiplier and its reason. */
    public record Applied(
        double physicalRate,
        double rate,
        double multiplier,
        String reason
    ) {
        /**
         * Exact only when no branch and no smoothing changed rho. Smoothing replaces the reason,
         * so a smoothed result is never exact even if the multiplier is unchanged.
         */
        public boolean exact() {
            return reason.equals("exact");
        }
    }

    /**
     * Fallback policy: full strength, no smoothing, and wide rate bounds of 0.01 to 100.
     */
    public static final SignalRatePolicy EXACT = new SignalRatePolicy(
        true,
        1.0,
        0.01,
        100.0,
        0.0,
        2_000.0,
        2_000.0
    );

    public static SignalRatePolicy configured(LongRangeEmitterFamily family) {
        SoundPhysicsConfig c = SoundPhysicsMod.CONFIG;
        // Without a loaded config, every family gets EXACT.
        if (c == null) {
            return EXACT;
        }
        // The smoothing time is configured in milliseconds and converted to seconds, so 50 becomes
        // 0.05.
        return new SignalRatePolicy(
            c.dopplerEnabled.get(),
            LongRangeDopplerPolicy.select(c, family).effectiveStrength(),
            c.dopplerMinPitchMultiplier.get(),
            c.dopplerMaxPitchMultiplier.get(),
            c.dopplerSmoothingTimeMs.get() / 1000.0,
            c.dopplerMaxSourceSpeed.get(),
            c.dopplerMaxListenerSpeed.get()
        );
    }

    /**
     * Apply the emitter's base pitch and the Doppler multiplier under this
     * policy. Disabled Doppler or motion over the speed limits gives 1, a
     * reduced strength recomputes the multiplier, an out-of-range exact
     * multiplier is clamped, and smoothing is applied last.
     */
    public Applied apply(
        double rho,
        double pitch,
        Vec3 source,
        Vec3 velocity,
        Vec3 listener,
        Vec3 receiverVelocity,
        double c,
        double previousMultiplier,
        double dt
    ) {
        // Only the first matching branch applies: disabled, then over the speed limits, then
        // reduced strength, then clamping.
        double requested = rho;
        String reason = "exact";
        if (!enabled) {
            requested = 1.0;
            reason = "doppler_disabled";
        } else if (velocity.length() > maxSourceSpeed
            || receiverVelocity.length() > maxListenerSpeed) {
            requested = 1.0;
            reason = "configured_motion_limit";
        } else if (strength != 1.0) {
            // A non-unit strength recomputes the multiplier from positions and velocities instead
            // of using rho, with the configured bounds passed along.
            requested = DopplerMath.computeMultiplier(
                source,
                velocity,
                listener,
                receiverVelocity,
                c,
                strength,
                minimum,
                maximum
            );
            reason = "doppler_strength";
        } else if (rho < minimum || rho > maximum) {
            // For example, rho 150 with a maximum of 100 gives 100.
            requested = Math.max(
                minimum,
                Math.min(maximum, rho)
            );
            reason = "configured_rate_clamp";
        }
        // Smoothing runs after any branch, including the disabled-free motion-limit case, but is
        // skipped when the previous multiplier is not finite.
        if (enabled && smoothingSeconds > 0.0 && Double.isFinite(
            previousMultiplier
        )) {
            requested = DopplerMath.smoothMultiplier(
                previousMultiplier,
                requested,
                dt,
                smoothingSeconds
            );
            reason = "configured_smoothing";
        }
        // The physical rate always uses rho and the applied rate uses the chosen multiplier. For
        // example, pitch 1.5 and rho 1.2 with Doppler disabled give a physical rate of 1.8 and an
        // applied rate of 1.5.
        return new Applied(
            pitch * rho,
            pitch * requested,
            requested,
            reason
        );
    }
}
