package com.brivenia.soundphysics.doppler;

import net.minecraft.world.phys.Vec3;

/** The Doppler pitch ratio of a moving source heard by a moving listener, and its smoothing. */
public final class DopplerMath {
    private DopplerMath() {
    }

    /**
     * Doppler ratio (c - n·v_listener) / (c - n·v_source) along the source-to-listener direction
     * n, with both velocities scaled by strength (0 gives no shift, 1 the physical one), clamped
     * to [minimum, maximum]. Example: c = 340, source approaching at 34, listener still and
     * strength 1 gives 340 / 306 ≈ 1.11; strength 0.5 gives 340 / 323 ≈ 1.05. A listener on top
     * of the source, a non-positive speed of sound or non-finite input gives 1; a source at or
     * above the speed of sound toward the listener gives the maximum.
     */
    public static double computeMultiplier(Vec3 source, Vec3 sourceVelocity, Vec3 listener, Vec3 listenerVelocity,
            double speedOfSound, double strength, double minimum, double maximum) {
        if (!Double.isFinite(speedOfSound) || speedOfSound <= 0.0 || !Double.isFinite(strength) || strength <= 0.0) {
            return clamp(1.0, minimum, maximum);
        }
        Vec3 displacement = listener.subtract(source);
        // A squared length of 1e-12 is a distance of 1e-6 blocks; normalizing anything shorter
        // would give a direction dominated by rounding.
        if (displacement.lengthSqr() < 1.0e-12) {
            return clamp(1.0, minimum, maximum);
        }
        Vec3 n = displacement.normalize();
        double numerator = speedOfSound - strength * n.dot(listenerVelocity);
        double denominator = speedOfSound - strength * n.dot(sourceVelocity);
        if (!Double.isFinite(numerator) || !Double.isFinite(denominator)) {
            return clamp(1.0, minimum, maximum);
        }
        // A denominator near zero or negative means the source closes at or above the speed of
        // sound, where the ratio would blow up or flip sign.
        if (denominator <= speedOfSound * 1.0e-6) {
            return maximum;
        }
        // A listener receding faster than sound would give a negative ratio; flooring at 0 lets
        // the clamp map it to the minimum.
        return clamp(Math.max(0.0, numerator) / denominator, minimum, maximum);
    }

    /**
     * Moves previous toward target with time constant smoothingSeconds: after dt seconds the gap
     * shrinks by exp(-dt / smoothingSeconds). No smoothing time, or a non-finite previous value,
     * gives the target; no elapsed time keeps the previous value.
     */
    public static double smoothMultiplier(double previous, double target, double dtSeconds, double smoothingSeconds) {
        // The negated comparison also sends a NaN smoothing time to the target.
        if (!Double.isFinite(previous) || !(smoothingSeconds > 0.0)) {
            return target;
        }
        if (!(dtSeconds > 0.0)) {
            return previous;
        }
        // Example: dt 0.05 s and smoothing 0.1 s give keep ≈ 0.61, so about 39% of the gap closes
        // this step.
        double keep = Math.exp(-dtSeconds / smoothingSeconds);
        return target + (previous - target) * keep;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
