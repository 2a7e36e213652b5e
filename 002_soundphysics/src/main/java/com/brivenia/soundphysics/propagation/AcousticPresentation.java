/*
 * Pairs one emission frame with the time it is heard and the delays that account for that time.
 * The constructor requires the receive time minus the frame's source time to equal direct plus
 * route-excess delay within a tolerance. Most accessors forward to the emission frame.
 * presentationAmplitude scales the authored amplitude by the envelope, and dopplerMotion builds a
 * new ManagedDopplerMotion from velocity, epoch and reliability on each call.
 */
package com.brivenia.soundphysics.propagation;

import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record AcousticPresentation(
        AcousticVoiceKey voiceKey,
        AcousticEmissionFrame emissionFrame,
        double receiveTimeSeconds,
        double directDelaySeconds,
        double routeExcessDelaySeconds,
        int branchOrdinal,
        double equationResidual,
        double arrivalDerivative,
        boolean branchTrusted) {
    /**
     * The tolerance is 1e-7 + 1e-9 * max(1, |represented delay|, total delay). For a 2 s total
     * delay that gives 1.02e-7 s.
     */
    private static final double DELAY_ABSOLUTE_TOLERANCE_SECONDS = 1.0e-7D;
    private static final double DELAY_RELATIVE_TOLERANCE = 1.0e-9D;

    public AcousticPresentation {
        voiceKey = Objects.requireNonNull(voiceKey, "voiceKey");
        emissionFrame = Objects.requireNonNull(emissionFrame, "emissionFrame");
        // Only branch ordinals 0 and 1 pass, and the residual must be finite and non-negative. The
        // arrival derivative only needs to be finite and may be negative.
        if (!Double.isFinite(receiveTimeSeconds)
                || !Double.isFinite(directDelaySeconds)
                || directDelaySeconds < 0.0D
                || !Double.isFinite(routeExcessDelaySeconds)
                || routeExcessDelaySeconds < 0.0D
                || branchOrdinal < 0
                || branchOrdinal >= 2
                || !Double.isFinite(equationResidual)
                || equationResidual < 0.0D
                || !Double.isFinite(arrivalDerivative)) {
            throw new IllegalArgumentException("Invalid acoustic presentation timing or diagnostics");
        }
        double representedDelay = receiveTimeSeconds - emissionFrame.sourceTimeSeconds();
        double totalDelay = directDelaySeconds + routeExcessDelaySeconds;
        double tolerance = DELAY_ABSOLUTE_TOLERANCE_SECONDS
                + DELAY_RELATIVE_TOLERANCE * Math.max(1.0D, Math.max(
                        Math.abs(representedDelay),
                        totalDelay));
        // Example: source time 10.0, receive 10.5, direct 0.4 and excess 0.1 gives a represented
        // delay of 0.5, which matches. With excess 0.2 the mismatch is 0.1, which exceeds the
        // tolerance and throws.
        if (representedDelay < -tolerance || Math.abs(representedDelay - totalDelay) > tolerance) {
            throw new IllegalArgumentException(
                    "Presentation delays must identify the emission frame's receive time");
        }
    }

    public Vec3 position() {
        return emissionFrame.position();
    }

    public Vec3 acousticSourcePosition() {
        return emissionFrame.position();
    }

    public Vec3 emissionVelocity() {
        return emissionFrame.velocity();
    }

    public LongRangeEmitterGeometry geometry() {
        return emissionFrame.geometry();
    }

    public float authoredPitch() {
        return emissionFrame.authoredPitch();
    }

    public float authoredAmplitude() {
        return emissionFrame.authoredAmplitude();
    }

    public float envelope() {
        return emissionFrame.envelope();
    }

    public float presentationAmplitude() {
        return authoredAmplitude() * envelope();
    }

    public PlaybackState playbackState() {
        return emissionFrame.playbackState();
    }

    public ResourceKey<Level> dimension() {
        return emissionFrame.dimension();
    }

    public long motionEpoch() {
        return emissionFrame.motionEpoch();
    }

    public double totalDelaySeconds() {
        return directDelaySeconds + routeExcessDelaySeconds;
    }

    public ManagedDopplerMotion dopplerMotion() {
        return new ManagedDopplerMotion(emissionVelocity(), motionEpoch(), emissionFrame.velocityReliable());
    }
}
