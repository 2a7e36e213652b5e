/*
 * Turns a train speed into a two-voice mix of a body loop and a wheel loop, each carrying a power
 * fraction and a presentation pitch. evaluate cleans the speed, blends the wheel weight with a
 * smoothstep, squares both weights into powers and divides each by their sum. Component.amplitude
 * then scales a logical amplitude by the square root of its fraction, so the squared amplitudes of
 * the two voices add back to the squared input. Pitches come from TrainBodySpeedResponse, while
 * createBodyPitch is a separate formula that bodyPitch simply forwards to.
 */
package com.brivenia.soundphysics.longrange;

import java.util.List;

/**
 * Source-role exterior policy: splits power between a body loop and a wheel loop.
 *
 * <p>The body weight is fixed at 0.5; the wheel weight ramps smoothly from 0.5 at
 * activation speed to 1.5 at 0.25 blocks/tick. The squared weights are normalized
 * so the two power fractions always sum to one.
 */
public final class TrainBodyNativeExteriorMix {
    private static final double BODY_WEIGHT = 0.5;
    private static final double WHEEL_WEIGHT_AT_CRAWL = 0.5;
    private static final double WHEEL_WEIGHT_AT_SPEED = 1.5;
    private static final double FULL_WHEEL_WEIGHT_SPEED = 0.25;

    private TrainBodyNativeExteriorMix() {
    }

    public enum ComponentRole {
        BODY_LOOP,
        WHEEL_LOOP
    }

    /**
     * powerFraction is a share of squared amplitude, so amplitude takes its square root: a
     * fraction of 0.1 with logical amplitude 1.0 gives about 0.316; a NaN or negative input gives
     * 0.
     */
    public record Component(ComponentRole role, double powerFraction, double basePitch) {
        public double amplitude(double logicalAmplitude) {
            double safe = Double.isFinite(logicalAmplitude) ? Math.max(0.0, logicalAmplitude) : 0.0;
            return safe * Math.sqrt(powerFraction);
        }
    }

    public record Result(Component bodyLoop, Component wheelLoop) {
        /**
         * Always 2, because every Result holds exactly one body and one wheel component.
         */
        public int voiceCost() {
            return 2;
        }

        public List<Component> components() {
            return List.of(bodyLoop, wheelLoop);
        }

        public ComponentRole primaryRole() {
            return ComponentRole.BODY_LOOP;
        }

        /**
         * Any role other than BODY_LOOP, null included, returns the wheel component.
         */
        public Component component(ComponentRole role) {
            return role == ComponentRole.BODY_LOOP ? bodyLoop : wheelLoop;
        }

        public double totalPowerFraction() {
            return bodyLoop.powerFraction() + wheelLoop.powerFraction();
        }
    }

    public static Result evaluate(double speedBlocksPerTick) {
        double speed = finiteNonNegative(speedBlocksPerTick);
        // The blend is 0 at or below the 0.012 activation speed and 1 at 0.25 or above. At speed 0
        // both weights are 0.5, so powers are 0.25 each and fractions 0.5/0.5; at 0.25 the wheel
        // weight is 1.5, power 2.25, total 2.5, giving 0.1 body and 0.9 wheel.
        double speedBlend = smoothstep(TrainBodyMath.ACTIVITY_ENTER_SPEED, FULL_WHEEL_WEIGHT_SPEED, speed);
        double wheelWeight = lerp(WHEEL_WEIGHT_AT_CRAWL, WHEEL_WEIGHT_AT_SPEED, speedBlend);
        double bodyPower = BODY_WEIGHT * BODY_WEIGHT;
        double wheelPower = wheelWeight * wheelWeight;
        // Never zero, since the body power is fixed at 0.25.
        double totalPower = bodyPower + wheelPower;
        Component body = new Component(
                ComponentRole.BODY_LOOP,
                bodyPower / totalPower,
                TrainBodySpeedResponse.bodyPresentationPitch(speed));
        Component wheel = new Component(
                ComponentRole.WHEEL_LOOP,
                wheelPower / totalPower,
                TrainBodySpeedResponse.wheelPresentationPitch(speed));
        return new Result(body, wheel);
    }

    /**
     * Body presentation pitch: {@code 1.5 * clamp(0.25 + speed * 2, 0.75, 1.95)},
     * not limited to vanilla's pitch range.
     */
    public static double createBodyPitch(double speedBlocksPerTick) {
        double speed = finiteNonNegative(speedBlocksPerTick);
        // Ranges from 1.125 at speed 0 (0.25 lifted to the 0.75 floor) to 2.925 once speed reaches
        // 0.85 (the 1.95 ceiling).
        return 1.5 * clamp(0.25 + speed * 2.0, 0.75, 1.95);
    }

    public static double bodyPitch(double speedBlocksPerTick) {
        return createBodyPitch(speedBlocksPerTick);
    }

    private static double smoothstep(double start, double end, double value) {
        double t = clamp((value - start) / (end - start), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lerp(double start, double end, double fraction) {
        return start + (end - start) * fraction;
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
