/*
 * Computes when a spherical wavefront, emitted from a fixed point and growing at the speed of
 * sound, reaches a listener moving at constant velocity from its position at the current receive
 * time. nextCrossing does the work; the overloads and nextCrossingTime delegate to it, and radius
 * is a separate helper. A listener already inside the sphere gets ALREADY_ARRIVED at the current
 * time. Otherwise the method solves |p + v·t| = c·(age + t) for the earliest t ≥ 0 in rescaled
 * units, then checks that root again in world units. The result is INVALID for non-finite input or
 * overflow, and NO_CROSSING when no non-negative root exists or the check fails.
 */
package com.brivenia.soundphysics.propagation;

import java.util.OptionalDouble;

import net.minecraft.world.phys.Vec3;

/** Moving-listener crossing of a radial wavefront emitted from a spatial point. */
public final class WavefrontCrossingMath {
    /**
     * Tolerances are relative, multiplied by max(1, the magnitude involved). For example, at a
     * distance of 1000 the tolerance is 1e-7.
     */
    private static final double RELATIVE_TOLERANCE = 1.0e-10;
    private static final double TIME_TOLERANCE = 1.0e-9;

    private WavefrontCrossingMath() {}

    /**
     * Example: a speed of 343 with times 2.0 and 2.5 gives 171.5. The result is NaN for a
     * non-positive speed, reversed or non-finite times, or an overflowing product.
     */
    public static double radius(double emissionTime, double receiveTime, double speedOfSound) {
        if (!Double.isFinite(emissionTime) || !Double.isFinite(receiveTime)
                || !Double.isFinite(speedOfSound) || speedOfSound <= 0.0
                || receiveTime < emissionTime) {
            return Double.NaN;
        }
        final double result = speedOfSound * (receiveTime - emissionTime);
        return Double.isFinite(result) ? result : Double.NaN;
    }

    public enum CrossingKind {
        INVALID,
        NO_CROSSING,
        FUTURE_CROSSING,
        ALREADY_ARRIVED
    }

    /**
     * residual is |distance − radius| at the reported time. tangent is true only when the
     * quadratic has a double root.
     */
    public record Crossing(
            CrossingKind kind, double crossingTime, double residual, boolean tangent) {
        private static Crossing invalid() {
            return new Crossing(CrossingKind.INVALID, Double.NaN, Double.NaN, false);
        }

        private static Crossing noCrossing() {
            return new Crossing(CrossingKind.NO_CROSSING, Double.NaN, Double.NaN, false);
        }

        /**
         * Unlike crossed(), this also requires a finite time.
         */
        public boolean hasTime() {
            return Double.isFinite(crossingTime)
                    && (kind == CrossingKind.FUTURE_CROSSING || kind == CrossingKind.ALREADY_ARRIVED);
        }

        public boolean crossed() {
            return kind == CrossingKind.FUTURE_CROSSING || kind == CrossingKind.ALREADY_ARRIVED;
        }

        public boolean isFuture() {
            return kind == CrossingKind.FUTURE_CROSSING;
        }

        public double time() {
            return crossingTime;
        }
    }

    public static Crossing nextCrossing(
            double emissionTime,
            Vec3 emissionPosition,
            double currentReceiveTime,
            Vec3 listenerPositionAtReceive,
            Vec3 listenerVelocityAtReceive,
            double speedOfSound) {
        if (!finite(emissionPosition) || !finite(listenerPositionAtReceive)
                || !finite(listenerVelocityAtReceive)
                || !Double.isFinite(emissionTime) || !Double.isFinite(currentReceiveTime)
                || !Double.isFinite(speedOfSound) || speedOfSound <= 0.0
                || currentReceiveTime < emissionTime) {
            return Crossing.invalid();
        }
        final double age = currentReceiveTime - emissionTime;
        final double currentRadius = speedOfSound * age;
        final Vec3 relative = listenerPositionAtReceive.subtract(emissionPosition);
        final double currentDistance = norm(relative);
        if (!Double.isFinite(currentRadius) || !Double.isFinite(currentDistance)) {
            return Crossing.invalid();
        }
        final double tolerance = RELATIVE_TOLERANCE
                * Math.max(1.0, Math.max(currentDistance, currentRadius));
        // Inside the sphere already, or on its surface within tolerance: the crossing time is the
        // current receive time.
        if (currentDistance <= currentRadius + tolerance) {
            return new Crossing(CrossingKind.ALREADY_ARRIVED,
                    currentReceiveTime, Math.abs(currentDistance - currentRadius), false);
        }

        // Normalize by distance and by elapsed time so extreme time and coordinate scales
        // keep usable root ratios instead of overflowing radius² or underflowing the t²
        // coefficient. The crossing equation is invariant under this uniform scaling.
        final double ageScale = Math.max(1.0, Math.abs(age));
        // The largest distance either the wavefront or the listener covers in one ageScale of
        // time. Taking the maximum of this and the current distance keeps the scaled position and
        // the scaled speeds at or below 1.
        final double displacementScale = safeMultiply(
                Math.max(speedOfSound, norm(listenerVelocityAtReceive)), ageScale);
        if (!Double.isFinite(displacementScale)) return Crossing.invalid();
        final double distanceScale =
                Math.max(Math.max(1.0, currentDistance), displacementScale);
        // Positions are divided by distanceScale and times by ageScale, so velocities are
        // multiplied by ageScale/distanceScale.
        final Vec3 from = relative.scale(1.0 / distanceScale);
        final Vec3 listenerVelocityScaled =
                listenerVelocityAtReceive.scale(ageScale / distanceScale);
        final double speedOfSoundScaled = speedOfSound / distanceScale * ageScale;
        final double elapsedScaled = age / ageScale;
        if (!finite(from) || !finite(listenerVelocityScaled)
                || !Double.isFinite(speedOfSoundScaled) || !Double.isFinite(elapsedScaled)) {
            return Crossing.invalid();
        }

        // Squaring |from + v·t| = c·(elapsed + t) gives a·t² + b·t + c = 0 with these
        // coefficients. Example: stationary listener at distance 10, c = 1, age 2. The scales are
        // 2 and 10, giving from of length 1, a scaled speed of 0.2 and elapsedScaled = 1. Then a =
        // −0.04, b = −0.08 and c = 0.96, with roots −6 and 4. The root 4 means 8 seconds later,
        // when the radius is 1·(2+8) = 10.
        final double radiusRate2 = speedOfSoundScaled * speedOfSoundScaled;
        final double a = dot(listenerVelocityScaled, listenerVelocityScaled) - radiusRate2;
        final double b = 2.0
                * (dot(from, listenerVelocityScaled) - radiusRate2 * elapsedScaled);
        final double c = dot(from, from) - radiusRate2 * elapsedScaled * elapsedScaled;
        if (!Double.isFinite(a) || !Double.isFinite(b) || !Double.isFinite(c)) {
            return Crossing.invalid();
        }
        final double normalizedListenerMach =
                norm(listenerVelocityAtReceive) / speedOfSound;
        final double listenerMach2 =
                normalizedListenerMach * normalizedListenerMach;
        // The sonic test uses unscaled speeds. When the listener moves at the speed of sound, a is
        // only rounding noise, so the equation is treated as linear.
        final boolean physicallySonicListener =
                Double.isFinite(listenerMach2) && Math.abs(1.0 - listenerMach2) <= RELATIVE_TOLERANCE;

        double root = Double.NaN;
        boolean tangent = false;
        if (physicallySonicListener || a == 0.0) {
            // If b is also 0, the root stays NaN and the result is NO_CROSSING.
            if (b != 0.0) root = -c / b;
        } else {
            final double fourAC = 4.0 * a * c;
            final double discriminant = b * b - fourAC;
            // The discriminant tolerance is relative to the larger of b² and 4ac, because its
            // rounding error grows with those terms.
            final double scale = Math.max(1.0,
                    Math.max(Math.abs(b * b), Math.abs(fourAC)));
            final double epsilon = RELATIVE_TOLERANCE * scale;
            if (discriminant < -epsilon) return Crossing.noCrossing();
            if (Math.abs(discriminant) <= epsilon) {
                root = -b / (2.0 * a);
                tangent = true;
            } else {
                final double sqrt = Math.sqrt(Math.max(0.0, discriminant));
                // This is the stable form of the quadratic formula, with roots q/a and c/q. It
                // avoids subtracting nearly equal values when b² is much larger than 4ac. q is 0
                // only when b and the square root are both 0; that case falls back to the textbook
                // form.
                final double q = -0.5 * (b + Math.copySign(sqrt, b));
                final double r0 = q == 0.0 ? (-b - sqrt) / (2.0 * a) : q / a;
                final double r1 = q == 0.0 ? (-b + sqrt) / (2.0 * a) : c / q;
                root = earliestNonnegative(r0, r1);
            }
        }
        if (!Double.isFinite(root)) return Crossing.noCrossing();
        // TIME_TOLERANCE is in seconds, so it is divided by ageScale to convert it to scaled time.
        // Small negative roots caused by rounding are clamped to 0.
        final double rootEpsilon =
                TIME_TOLERANCE / ageScale + RELATIVE_TOLERANCE * Math.max(1.0, Math.abs(root));
        if (root < -rootEpsilon) return Crossing.noCrossing();
        if (root < 0.0) root = 0.0;

        // Multiplying by ageScale converts the scaled root back to seconds.
        final double futureElapsed = root * ageScale;
        final double crossingTime = currentReceiveTime + futureElapsed;
        if (!Double.isFinite(futureElapsed) || !Double.isFinite(crossingTime)) {
            return Crossing.invalid();
        }

        // Validate the returned physical quantities rather than accepting a derived algebraic root
        // blindly. This catches overflow/cancellation and returns INVALID instead of a lie.
        final Vec3 listenerAtCrossing =
                listenerPositionAtReceive.add(listenerVelocityAtReceive.scale(futureElapsed));
        final double distance = norm(listenerAtCrossing.subtract(emissionPosition));
        final double radius = speedOfSound * (crossingTime - emissionTime);
        if (!Double.isFinite(distance) || !Double.isFinite(radius)) return Crossing.invalid();
        final double residual = Math.abs(distance - radius);
        final double residualTolerance = RELATIVE_TOLERANCE
                * Math.max(1.0, Math.max(distance, radius));
        // The crossing is confirmed only if the listener's world-space distance matches the
        // wavefront radius at that time. Otherwise the result is NO_CROSSING.
        if (residual > residualTolerance) return Crossing.noCrossing();
        return new Crossing(CrossingKind.FUTURE_CROSSING, crossingTime, residual, tangent);
    }

    /** Stationary-listener convenience overload. */
    public static Crossing nextCrossing(
            double emissionTime,
            Vec3 emissionPosition,
            double currentReceiveTime,
            Vec3 listenerPositionAtReceive,
            double speedOfSound) {
        // A zero velocity turns the t² coefficient into −c², so the equation stays quadratic.
        return nextCrossing(emissionTime, emissionPosition, currentReceiveTime,
                listenerPositionAtReceive, Vec3.ZERO, speedOfSound);
    }

    /** Alias of {@link #nextCrossing(double, Vec3, double, Vec3, Vec3, double)}. */
    public static Crossing crossing(
            double emissionTime,
            Vec3 emissionPosition,
            double currentReceiveTime,
            Vec3 listenerPositionAtReceive,
            Vec3 listenerVelocityAtReceive,
            double speedOfSound) {
        return nextCrossing(emissionTime, emissionPosition, currentReceiveTime,
                listenerPositionAtReceive, listenerVelocityAtReceive, speedOfSound);
    }

    public static OptionalDouble nextCrossingTime(
            double emissionTime,
            Vec3 emissionPosition,
            double currentReceiveTime,
            Vec3 listenerPositionAtReceive,
            Vec3 listenerVelocityAtReceive,
            double speedOfSound) {
        final Crossing crossing = nextCrossing(emissionTime, emissionPosition, currentReceiveTime,
                listenerPositionAtReceive, listenerVelocityAtReceive, speedOfSound);
        // The result is empty for INVALID and NO_CROSSING. For ALREADY_ARRIVED it is the current
        // receive time.
        return crossing.hasTime() ? OptionalDouble.of(crossing.crossingTime()) : OptionalDouble.empty();
    }

    /**
     * Returns the smaller of the finite, non-negative arguments, or NaN when there is none.
     */
    private static double earliestNonnegative(double a, double b) {
        double result = Double.NaN;
        if (Double.isFinite(a) && a >= 0.0) result = a;
        if (Double.isFinite(b) && b >= 0.0
                && (!Double.isFinite(result) || b < result)) result = b;
        return result;
    }

    /**
     * Returns NaN instead of infinity so that callers' isFinite checks reject the overflow.
     */
    private static double safeMultiply(double a, double b) {
        if (!Double.isFinite(a) || !Double.isFinite(b)) return Double.NaN;
        final double value = a * b;
        return Double.isFinite(value) ? value : Double.NaN;
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x)
                && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * Nested hypot avoids the overflow that squaring large coordinates would cause. Null or
     * non-finite vectors give NaN.
     */
    private static double norm(Vec3 value) {
        if (!finite(value)) return Double.NaN;
        return Math.hypot(value.x, Math.hypot(value.y, value.z));
    }

    private static double dot(Vec3 a, Vec3 b) {
        // Null or non-finite input gives NaN, which the callers' finiteness checks turn into
        // INVALID.
        if (!finite(a) || !finite(b)) return Double.NaN;
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }
}
