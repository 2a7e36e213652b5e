/*
 * Describes the projected state of one thruster sound event, combining its owner, controller and
 * instance ids, its phase, positions, range, the factors that make up its loudness, and its
 * control readings. The compact constructor rejects any instance whose fields are null, non-finite
 * or out of range. From a valid instance, metadata builds the long-range emitter description and
 * snapshot flattens the state into a CreatePropulsionThrusterSnapshot that links back to this
 * record.
 */
package com.brivenia.soundphysics.thruster;

import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.longrange.LongRangeEmitterProfile;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Projected presentation state for one thruster sound event. */
public record ProjectedThrusterPresentation(
        PhysicalAcousticOwnerKey owner,
        long controller,
        long instance,
        ThrusterPhase phase,
        BlockPos localPosition,
        String sourceSpace,
        int width,
        Vec3 position,
        double range,
        float intrinsic,
        float envelope,
        float group,
        float resourceVolume,
        long sourceTick,
        long revision,
        boolean selfGeometryCurrent,
        Controls controls) {

    /**
     * Control readings captured at the time of the source. snapshot copies them into the power,
     * throttle and thrust fields.
     */
    public record Controls(double power, double throttle, double thrustKn) {}

    public ProjectedThrusterPresentation {
        // The width must be 1 to 3, range must be finite and greater than zero, envelope and group
        // must lie in [0, 1], and intrinsic and resourceVolume must be finite and not negative.
        // NaN fails every isFinite check, so NaN is rejected too.
        if (owner == null || phase == null || localPosition == null || sourceSpace == null
                || position == null || controls == null || width < 1 || width > 3
                || !Double.isFinite(range) || range <= 0.0
                || !Float.isFinite(intrinsic) || intrinsic < 0.0f
                || !Float.isFinite(envelope) || envelope < 0.0f || envelope > 1.0f
                || !Float.isFinite(group) || group < 0.0f || group > 1.0f
                || !Float.isFinite(resourceVolume) || resourceVolume < 0.0f) {
            throw new IllegalArgumentException("invalid projected thruster");
        }
    }

    public float amplitude() {
        // For example, intrinsic 0.8, envelope 0.5, group 1 and resourceVolume 0.5 give an
        // amplitude of 0.2.
        return intrinsic * envelope * group * resourceVolume;
    }

    public ManagedLongRangeEmitterMetadata metadata() {
        // The last three distances are capped by range. A range of 1000 gives 1000, 256, 512 and
        // 512, while a range of 300 gives 300, 256, 300 and 300.
        LongRangeEmitterProfile profile = new LongRangeEmitterProfile(
                phase.style().acousticProfile(),
                range,
                Math.min(range, 256.0),
                Math.min(range, 512.0),
                Math.min(range, 512.0));
        // The key is made from the instance id, not the controller. The sphere radius is half the
        // width, so a width of 3 gives a radius of 1.5.
        return new ManagedLongRangeEmitterMetadata(
                LongRangeEmitterKey.of("createpropulsion_signal", instance),
                LongRangeEmitterFamily.CREATE_PROPULSION_THRUSTER,
                new LongRangeEmitterGeometry.Sphere(position, width * 0.5),
                profile,
                null,
                null,
                amplitude());
    }

    public CreatePropulsionThrusterSnapshot snapshot(SoundInstance proxy) {
        // NaN stands for the native volume, since no native volume was sampled.
        return snapshot(proxy, Float.NaN);
    }

    public CreatePropulsionThrusterSnapshot snapshot(SoundInstance proxy, float nativeFallbackVolume) {
        // Native-only fields are left as NaN or -1, and the controller id becomes the identity
        // token. The managed amplitude is intrinsic times envelope, without group or
        // resourceVolume. Both target and smoothed range are set to range. proxy.getClass() means
        // proxy must not be null.
        return new CreatePropulsionThrusterSnapshot(
                proxy, null, controller, phase.event(), phase.style(), width, -1, Double.NaN,
                "emitted_not_sampled_native_controls", controls.power(), Double.NaN,
                controls.throttle(), false, phase.release(), phase.name(), envelope, Double.NaN,
                Double.NaN, controls.thrustKn(), Double.NaN, controls.thrustKn(),
                "source_time_range", nativeFallbackVolume, intrinsic, intrinsic * envelope,
                range, range, position, localPosition, sourceSpace,
                "exact_producer_membership", owner + "/controller:" + controller,
                "source_time_projection",
                selfGeometryCurrent ? "none" : "historical_self_geometry_unavailable",
                null, null, proxy.getClass().getName(), "1.1.5", sourceTick, this);
    }
}
