/*
 * Turns a propagated presentation into managed long-range emitter inputs for a propeller. These
 * are metadata describing the disc emitter, a managed observation copied partly from the native
 * one, and a Projection holding position, pitch, volume, Doppler motion, delay and an optional
 * range. The five-argument overload passes a null range. The input must carry disc geometry, a
 * positive bearing token and a finite, positive processing distance, or an
 * IllegalArgumentException is thrown.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterProfile;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.propagation.AcousticPresentation;
import com.brivenia.soundphysics.propagation.AcousticPropagationDescriptor;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Builds long-range emitter authority from an already-propagated source emission. */
public final class PropellerPropagationProjection {
  private PropellerPropagationProjection() {}

  public static Projection project(
      AcousticPresentation presentation,
      PropellerEmitterObservation nativeObservation,
      AcousticPropagationDescriptor propagationDescriptor,
      long managedBearingToken,
      double processingDistance) {
    return project(
        presentation,
        nativeObservation,
        propagationDescriptor,
        managedBearingToken,
        processingDistance,
        null);
  }

  public static Projection project(
      AcousticPresentation presentation,
      PropellerEmitterObservation nativeObservation,
      AcousticPropagationDescriptor propagationDescriptor,
      long managedBearingToken,
      double processingDistance,
      PropellerRangeSnapshot range) {
    Objects.requireNonNull(presentation, "presentation");
    Objects.requireNonNull(nativeObservation, "nativeObservation");
    Objects.requireNonNull(propagationDescriptor, "propagationDescriptor");
    // The pattern match both checks the geometry and binds the disc whose center, axis and radius
    // are used below.
    if (!(presentation.geometry() instanceof LongRangeEmitterGeometry.Disc disc)
        || managedBearingToken <= 0
        || !Double.isFinite(processingDistance)
        || processingDistance <= 0.0) {
      throw new IllegalArgumentException("Propeller projection requires delayed disc authority");
    }
    final float authoredVolume = presentation.authoredAmplitude();
    final ManagedDopplerMotion motion = presentation.dopplerMotion();
    // The profile's second distance is processingDistance capped at 384: 200 stays 200, while 600
    // becomes 384.
    final ManagedLongRangeEmitterMetadata metadata =
        new ManagedLongRangeEmitterMetadata(
            presentation.voiceKey().logicalEmitter(),
            LongRangeEmitterFamily.AERONAUTICS_PROPELLER,
            disc,
            LongRangeEmitterProfile.point(
                "propagated_propeller_disc_v1",
                processingDistance,
                Math.min(384.0, processingDistance)),
            null,
            null,
            presentation.authoredAmplitude(),
            propagationDescriptor);
    // Context, sound id and size come from the native observation, while geometry comes from the
    // propagated disc; the last flag is true whenever the emission space id is anything other than
    // root.
    final PropellerEmitterObservation managedObservation =
        new PropellerEmitterObservation(
            nativeObservation.context(),
            nativeObservation.soundId(),
            disc.center(),
            disc.axis(),
            disc.radius(),
            nativeObservation.large(),
            false,
            // Cadence stays neutral on the managed observation; the pitch is carried separately.
            0.0,
            presentation.authoredPitch(),
            authoredVolume,
            presentation.emissionFrame().acousticSpaceId(),
            managedBearingToken,
            !"root".equals(presentation.emissionFrame().acousticSpaceId()));
    return new Projection(
        disc.center(),
        presentation.authoredPitch(),
        authoredVolume,
        motion,
        metadata,
        managedObservation,
        presentation.totalDelaySeconds(),
        range);
  }

  public record Projection(
      Vec3 position,
      float authoredPitch,
      float authoredVolume,
      ManagedDopplerMotion motion,
      ManagedLongRangeEmitterMetadata metadata,
      PropellerEmitterObservation managedObservation,
      double delaySeconds,
      PropellerRangeSnapshot range) {
    /**
     * range is the only reference component allowed to be null; a presentation without Doppler
     * motion fails here with a NullPointerException.
     */
    public Projection {
      Objects.requireNonNull(position, "position");
      Objects.requireNonNull(motion, "motion");
      Objects.requireNonNull(metadata, "metadata");
      Objects.requireNonNull(managedObservation, "managedObservation");
    }
  }
}
