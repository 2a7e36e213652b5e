/*
 * Turns a train's per-tick speed into stop events and sizes the long-range stop sounds for them.
 * TransitionState is the only stateful part: it accumulates a release while the train moves and,
 * when the train halts after the cooldown, returns an Emission whose releaseScale drives the other
 * methods. The amplitude methods map distance through fixed control-point tables, scaled by
 * release and configured level. loadedSteamSupplement then adds only the energy that observed
 * native steam lacks, in power terms. Component shares and marker volumes turn a target gain into
 * per-layer sound volumes by dividing out a linear distance falloff.
 */
package com.brivenia.soundphysics.longrange;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class TrainStopMath {
    /**
     * Speed must exceed this to enter the moving state, but only a drop to STOP_SPEED or below
     * ends it, so speeds in between keep the current state.
     */
    public static final double MOVING_ENTER_SPEED = 0.012;
    public static final double STOP_SPEED = 0.002;
    /**
     * The accumulated release must be strictly greater than this for a stop to emit.
     */
    public static final double MINIMUM_ACCUMULATED_RELEASE = 1.0;
    public static final int COOLDOWN_TICKS = 100;
    public static final int STALE_EVENT_TICKS = 40;
    public static final int MAX_LOGICAL_COMPOSITES = 2;
    public static final int MAX_COMPONENT_VOICES = 6;
    public static final int MAX_VOICES = 2;
    public static final double HARD_RANGE = 256.0;
    public static final double INTEREST_RANGE = 448.0;
    /**
     * Grace periods used by waitingForNative: 2 ticks normally, 36 once a loaded heartbeat has
     * arrived.
     */
    public static final int UNLOADED_SETTLEMENT_TICKS = 2;
    public static final int LOADED_OBSERVATION_GRACE_TICKS = 36;

    public static final float CREATE_STEAM_PITCH = 0.50F;
    public static final float CREATE_EXTINGUISH_PITCH = 0.78F;
    public static final float CREATE_TRAPDOOR_PITCH = 1.50F;
    public static final double CREATE_NATIVE_STEAM_ATTENUATION_DISTANCE = 32.0;
    public static final double CREATE_NATIVE_STOP_STEAM_VOLUME = 0.75;

    private TrainStopMath() {}

    /**
     * Control points for interpolate, paired by index with ascending distances. Example: 48 blocks
     * lies halfway between 0.100 and 0.045, so the exponential blend gives sqrt(0.1 × 0.045) ≈
     * 0.067.
     */
    private static final double[] UNLOADED_DISTANCE = {0, 32, 64, 96, 128, 192, 256};
    private static final double[] UNLOADED_GAIN = {0.180, 0.100, 0.045, 0.018, 0.007, 0.0015, 0};

    /**
     * Flat at 0.030 out to 24 blocks, so a near listener gets the same desired total; the final 0
     * makes the curve reach zero at 256.
     */
    private static final double[] LOADED_STEAM_DISTANCE = {0, 16, 24, 32, 48, 64, 96, 128, 192, 256};
    private static final double[] LOADED_STEAM_TOTAL_GAIN = {
            0.030, 0.030, 0.030, 0.025, 0.015, 0.010, 0.008, 0.004, 0.0008, 0
    };

    /**
     * The result is the table gain times the release clamped to 0..1 and the level clamped to
     * 0..2. At 0 blocks with release 1 and level 1 it is 0.18.
     */
    public static double unloadedDirectAmplitude(double distanceBlocks, double releaseScale, double configuredMultiplier) {
        double releaseProgress = clamp01(releaseScale);
        double configuredGain = clampLevel(configuredMultiplier);
        return interpolate(distanceBlocks, UNLOADED_DISTANCE, UNLOADED_GAIN)
                * releaseProgress
                * configuredGain;
    }

    public static double loadedSteamDesiredTotalAmplitude(
            double distanceBlocks,
            double releaseScale,
            double configuredMultiplier
    ) {
        double releaseProgress = clamp01(releaseScale);
        double configuredGain = clampLevel(configuredMultiplier);
        return interpolate(distanceBlocks, LOADED_STEAM_DISTANCE, LOADED_STEAM_TOTAL_GAIN)
                * releaseProgress
                * configuredGain;
    }

    /**
     * Amplitude of Create's native stop steam at its fixed volume, scaled by the release and the runtime linear
     * attenuation over the native steam attenuation distance.
     */
    public static double runtimeNativeSteamAmplitude(
            double distanceBlocks,
            double releaseScale,
            double attenuationFactor
    ) {
        // The native volume of 0.75 is scaled by the clamped release and by the runtime gain over
        // a 32-block attenuation distance.
        return CREATE_NATIVE_STOP_STEAM_VOLUME
                * clamp01(releaseScale)
                * RuntimeLinearAttenuation.gain(
                        distanceBlocks,
                        CREATE_NATIVE_STEAM_ATTENUATION_DISTANCE,
                        attenuationFactor);
    }

    /**
     * This distance decides whether a missing native observation is treated as a real absence or
     * as the listener being out of native range.
     */
    public static double effectiveNativeSteamRange(double attenuationFactor) {
        return RuntimeLinearAttenuation.parameters(
                CREATE_NATIVE_STEAM_ATTENUATION_DISTANCE,
                attenuationFactor).maximumDistance();
    }

    /**
     * The long-range repeater supplies only the energy gap between the desired total and the observed native tokens.
     * With no token observed, nothing is added inside the native range; beyond it, half of the desired amplitude
     * is used.
     */
    public static LoadedSteamDecision loadedSteamSupplement(
            double presentationDistanceBlocks,
            double payloadReleaseScale,
            double configuredMultiplier,
            List<Double> nativeTokenAmplitudes,
            double attenuationFactor
    ) {
        final double desired = loadedSteamDesiredTotalAmplitude(
                presentationDistanceBlocks,
                payloadReleaseScale,
                configuredMultiplier);
        List<Double> tokens = nativeTokenAmplitudes == null ? List.of() : nativeTokenAmplitudes;
        double highPrecisionNativePower = 0.0D;
        // Null, non-finite and negative tokens count as zero. The amplitudes are summed as
        // squares, so separate native sounds combine in power rather than linearly.
        for (Double tokenAmplitude : tokens) {
            double amplitude = tokenAmplitude == null || !Double.isFinite(tokenAmplitude)
                    ? 0.0D
                    : Math.max(0.0D, tokenAmplitude);
            highPrecisionNativePower += amplitude * amplitude;
            // On overflow the raw power is pinned to MAX_VALUE; the clamp below still limits the
            // usable value to 1.
            if (!Double.isFinite(highPrecisionNativePower)) {
                highPrecisionNativePower = Double.MAX_VALUE;
                break;
            }
        }
        // Native power is capped at full scale.
        double nativePower = Math.min(1.0D, highPrecisionNativePower);
        // Any non-empty list counts as observed, even when every token is zero, and then the full
        // desired amplitude is supplied.
        boolean observed = !tokens.isEmpty();
        boolean fallback = false;
        double effectiveNativeRange = effectiveNativeSteamRange(attenuationFactor);
        // A NaN or negative distance never counts as inside the native range, so it takes the
        // half-strength branch.
        boolean missingInsideNativeRange = !observed
                && Double.isFinite(presentationDistanceBlocks)
                && presentationDistanceBlocks >= 0.0D
                && presentationDistanceBlocks <= effectiveNativeRange;
        double supplement;
        if (observed) {
            // Example: desired 0.03 with one token of 0.02 gives sqrt(0.0009 − 0.0004) ≈ 0.0224.
            // Native power at or above the desired power yields zero.
            supplement = Math.sqrt(Math.max(0.0D, desired * desired - nativePower));
        } else if (missingInsideNativeRange) {
            supplement = 0.0D;
        } else {
            // The fallback flag is set only when the halved amplitude is positive, so a zero
            // desired value at long range reports no extension.
            supplement = desired * 0.5D;
            fallback = supplement > 0.0D;
        }
        return new LoadedSteamDecision(
                desired,
                highPrecisionNativePower,
                nativePower,
                supplement,
                observed,
                fallback,
                missingInsideNativeRange,
                clamp01(payloadReleaseScale),
                effectiveNativeRange);
    }

    /** Estimates a one-token native state from Create's fixed steam volume. */
    public static LoadedSteamDecision loadedSteamSupplement(
            double presentationDistanceBlocks,
            double payloadReleaseScale,
            double configuredMultiplier,
            boolean nativeObserved
    ) {
        // With an attenuation factor of 1.0, the single estimated token is what the native sound
        // would give at this distance and release.
        List<Double> tokens = nativeObserved
                ? List.of(runtimeNativeSteamAmplitude(presentationDistanceBlocks, payloadReleaseScale, 1.0D))
                : List.of();
        return loadedSteamSupplement(
                presentationDistanceBlocks,
                payloadReleaseScale,
                configuredMultiplier,
                tokens,
                1.0D);
    }

    public static double estimatedNativeSteamAmplitude(double distanceBlocks, double releaseScale) {
        return runtimeNativeSteamAmplitude(distanceBlocks, releaseScale, 1.0D);
    }

    public static double loadedSteamDirectAmplitude(double distanceBlocks, boolean nativeObserved) {
        // Uses full release and level 1, so the result depends only on distance and whether native
        // steam was seen.
        return loadedSteamSupplement(distanceBlocks, 1.0, 1.0, nativeObserved).supplementAmplitude();
    }

    public static double directGain(double distanceBlocks) {
        return unloadedDirectAmplitude(distanceBlocks, 1.0, 1.0);
    }

    public static boolean waitingForNative(long clientTicksSinceEvent, boolean loadedHeartbeatArrived) {
        // Example: 10 ticks after an event with a heartbeat, 10 < 36, so the caller keeps waiting.
        // Without a heartbeat, waiting stops at 2 ticks.
        long grace = loadedHeartbeatArrived
                ? LOADED_OBSERVATION_GRACE_TICKS
                : UNLOADED_SETTLEMENT_TICKS;
        return clientTicksSinceEvent < grace;
    }

    /**
     * Full gain up to fullRange, zero from hardRange on, with a smoothstep fall between them.
     * Example: STEAM at 224 blocks has progress 0.5, smooth 0.5 and gain 0.5. Invalid distances
     * give zero.
     */
    public static double componentDistanceGain(Component component, double distanceBlocks) {
        if (component == null || !Double.isFinite(distanceBlocks) || distanceBlocks < 0.0D) {
            return 0.0D;
        }
        if (distanceBlocks >= component.hardRange()) {
            return 0.0D;
        }
        if (distanceBlocks <= component.fullRange()) {
            return 1.0D;
        }
        double progress = (distanceBlocks - component.fullRange())
                / (component.hardRange() - component.fullRange());
        double smooth = progress * progress * (3.0D - 2.0D * progress);
        return 1.0D - smooth;
    }

    /**
     * Gives each layer's amplitude divided by the root of the summed powers, so the squares of the
     * shares add up to 1. Example at 0 blocks: raw 0.25, 0.20, 0.75 have norm ≈ 0.8155, giving ≈
     * 0.307, 0.245 and 0.920. In loaded range only STEAM is kept, so its share is 1. At 256 blocks
     * or more the map is empty.
     */
    public static Map<Component, Double> normalizedComponentShares(double distanceBlocks, boolean loadedRange) {
        EnumMap<Component, Double> mutable = new EnumMap<>(Component.class);
        for (Component component : Component.values()) {
            if (loadedRange && component != Component.STEAM) {
                continue;
            }
            double amplitude = component.volumeRatio() * componentDistanceGain(component, distanceBlocks);
            if (amplitude > 0.0D) {
                mutable.put(component, amplitude);
            }
        }
        double power = mutable.values().stream().mapToDouble(value -> value * value).sum();
        if (power <= 0.0D) {
            return Map.of();
        }
        double normalizationFactor = Math.sqrt(power);
        EnumMap<Component, Double> normalized = new EnumMap<>(Component.class);
        mutable.forEach((component, amplitude) -> normalized.put(component, amplitude / normalizationFactor));
        // The returned map cannot be modified.
        return Map.copyOf(normalized);
    }

    /**
     * Divides the target by the linear falloff 1 − d/hardRange, so that after that falloff the
     * heard gain matches the target, capped at 1. Example: TRAPDOOR at 64 blocks with target 0.1
     * has falloff 0.5 and volume 0.2. Near hardRange the falloff falls below 0.0001 and the volume
     * is 0.
     */
    public static float markerVolume(Component component, double listenerDistanceBlocks, double targetDirectGain) {
        if (component == null || !Double.isFinite(targetDirectGain) || targetDirectGain <= 0.0D) {
            return 0.0F;
        }
        // Negative distances are treated as 0, and distances past hardRange as hardRange.
        double distance = Math.max(0.0D, Math.min(
                component.hardRange(), listenerDistanceBlocks));
        double linearAttenuation = 1.0D - distance / component.hardRange();
        if (linearAttenuation <= 0.0001D) {
            return 0.0F;
        }
        double additionalGain = targetDirectGain / linearAttenuation;
        return (float) Math.max(0.0D, Math.min(1.0D, additionalGain));
    }

    /**
     * Works like markerVolume, but takes the falloff from the runtime attenuation over the steam
     * hard range of 256 and cuts off below 1e-8.
     */
    public static float loadedSteamMarkerVolume(
            double listenerDistanceBlocks,
            double targetDirectGain,
            double attenuationFactor
    ) {
        if (!Double.isFinite(targetDirectGain) || targetDirectGain <= 0.0D) {
            return 0.0F;
        }
        double linearAttenuation = RuntimeLinearAttenuation.gain(
                listenerDistanceBlocks,
                Component.STEAM.hardRange(),
                attenuationFactor);
        if (linearAttenuation <= 1.0E-8D) {
            return 0.0F;
        }
        double additionalGain = targetDirectGain / linearAttenuation;
        return (float) Math.max(0.0D, Math.min(1.0D, additionalGain));
    }

    /**
     * Each layer has a relative loudness, a pitch, a full-gain range, a cutoff range and a marker
     * sound path.
     */
    public enum Component {
        EXTINGUISH(0.25, CREATE_EXTINGUISH_PITCH, 64.0D, 128.0D, "create_train_stop_extinguish_long_range"),
        TRAPDOOR(0.20, CREATE_TRAPDOOR_PITCH, 64.0D, 128.0D, "create_train_stop_trapdoor_long_range"),
        STEAM(0.75, CREATE_STEAM_PITCH, 192.0D, 256.0D, "create_train_stop_steam_long_range");

        private final double volumeRatio;
        private final float pitch;
        private final double fullRange;
        private final double hardRange;
        private final String markerPath;

        Component(double volumeRatio, float pitch, double fullRange, double hardRange, String markerPath) {
            this.volumeRatio = volumeRatio;
            this.pitch = pitch;
            this.fullRange = fullRange;
            this.hardRange = hardRange;
            this.markerPath = markerPath;
        }

        public double volumeRatio() {
            return volumeRatio;
        }

        public float pitch() {
            return pitch;
        }

        public double fullRange() {
            return fullRange;
        }

        public double hardRange() {
            return hardRange;
        }

        public String markerPath() {
            return markerPath;
        }
    }

    /**
     * Sequence numbers start at 1 and rise by one per emitted stop of the same TransitionState.
     */
    public record Emission(long sequence, long gameTick, double releaseScale) {}

    /**
     * Holds mutable per-train state, so update is expected once per game tick with a
     * non-decreasing gameTime.
     */
    public final static class TransitionState {
        private boolean moving;
        private double accumulatedRelease;
        private long lastEventTick = Long.MIN_VALUE;
        private long sequence;

        public Emission update(double speedBlocksPerTick, long gameTime) {
            // Invalid input returns null and leaves all state unchanged.
            if (!Double.isFinite(speedBlocksPerTick) || gameTime < 0L) {
                return null;
            }
            double speed = Math.abs(speedBlocksPerTick);
            if (speed > MOVING_ENTER_SPEED) {
                moving = true;
            }
            if (moving && speed > STOP_SPEED) {
                // Each moving tick adds a tenth of the speed, at most 0.5, up to a total of 10.
                // Example: at 0.5 blocks per tick, 0.05 is added each tick, so 200 ticks reach the
                // cap.
                accumulatedRelease = Math.min(10.0D, accumulatedRelease + Math.min(0.5D, speed / 10.0D));
                return null;
            }
            // Execution goes past here only for a moving train whose speed has dropped to
            // STOP_SPEED or below.
            if (!moving || speed > STOP_SPEED) {
                return null;
            }
            moving = false;
            // Checking the sentinel first avoids the overflowing subtraction gameTime −
            // Long.MIN_VALUE on the first stop.
            boolean cooldownReady = lastEventTick == Long.MIN_VALUE || gameTime - lastEventTick >= COOLDOWN_TICKS;
            if (accumulatedRelease <= MINIMUM_ACCUMULATED_RELEASE || !cooldownReady) {
                // Suppressed stops still decay the accumulated release.
                accumulatedRelease *= 0.5D;
                return null;
            }
            // Example: an accumulated 6 gives a release scale of 0.6 and leaves 3 for the next
            // run.
            double releaseScale = clamp01(accumulatedRelease / 10.0D);
            accumulatedRelease *= 0.5D;
            lastEventTick = gameTime;
            return new Emission(++sequence, gameTime, releaseScale);
        }

        public boolean moving() {
            return moving;
        }

        public double accumulatedRelease() {
            return accumulatedRelease;
        }

        public long lastEventTick() {
            return lastEventTick;
        }
    }

    private static double clamp01(double value) {
        // NaN and infinities become 0 before clamping to 0..1.
        return Math.max(0.0D, Math.min(1.0D, Double.isFinite(value) ? value : 0.0D));
    }

    private static double clampLevel(double value) {
        // Levels are limited to 0.0..2.0.
        return Math.max(0.0D, Math.min(2.0D, Double.isFinite(value) ? value : 0.0D));
    }

    /**
     * Expects xs in ascending order and the same length as ys. Values below the first point or
     * past the last give 0, but exactly the last point returns its y.
     */
    private static double interpolate(double value, double[] xs, double[] ys) {
        if (!Double.isFinite(value) || value < xs[0]) {
            return 0.0D;
        }
        if (value >= xs[xs.length - 1]) {
            return value == xs[xs.length - 1] ? ys[ys.length - 1] : 0.0D;
        }
        if (value == xs[0]) {
            return ys[0];
        }
        for (int i = 1; i < xs.length; i++) {
            if (value <= xs[i]) {
                double progress = (value - xs[i - 1]) / (xs[i] - xs[i - 1]);
                double start = ys[i - 1];
                double end = ys[i];
                if (start > 0.0D && end > 0.0D) {
                    // Between two non-zero control points the curve is interpolated exponentially.
                    return Math.exp(Math.log(start) + (Math.log(end) - Math.log(start)) * progress);
                }
                // When either end is zero, a logarithm is impossible, so a smoothstep blend is
                // used instead. Example: unloaded 192 to 256 goes from 0.0015 to 0 and gives
                // 0.00075 at 224.
                double smooth = progress * progress * (3.0D - 2.0D * progress);
                return start + (end - start) * smooth;
            }
        }
        return 0.0D;
    }

    /**
     * rawNativePower is the unclamped sum of squares, and nativePower is that sum capped at 1.
     */
    public record LoadedSteamDecision(
            double desiredTotalAmplitude,
            double rawNativePower,
            double nativePower,
            double supplementAmplitude,
            boolean nativeObserved,
            boolean halfStrengthExtension,
            boolean missingObservationWithinNativeRange,
            double releaseScale,
            double effectiveNativeRange) {
        public double desiredTotalPower() {
            return desiredTotalAmplitude * desiredTotalAmplitude;
        }

        public double nativeAmplitude() {
            return Math.sqrt(nativePower);
        }

        public double supplementPower() {
            return supplementAmplitude * supplementAmplitude;
        }

        /** Estimate of the combined native and supplement amplitude. */
        public double estimatedCombinedAmplitude() {
            // When native power is observed and at most the desired power, this equals the desired
            // total, because the supplement fills exactly the gap.
            return Math.sqrt(nativePower() + supplementPower());
        }
    }
}
