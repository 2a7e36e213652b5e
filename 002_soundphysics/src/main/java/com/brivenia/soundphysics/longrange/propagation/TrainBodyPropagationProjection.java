/*
 * Converts an AcousticPresentation of one train body component into the playback data a managed
 * long-range emitter needs. project accepts only capsule geometry and places the audible point at
 * the capsule point nearest the listener. It derives a marker volume from that distance and the
 * presentation amplitude. It then wraps a TrainBodyAcousticDescriptor inside
 * ManagedLongRangeEmitterMetadata, tagged TRAIN_BODY and the BODY recovery family. The returned
 * Projection bundles position, volume, pitch, Doppler motion, metadata, playback state, both
 * amplitudes and the presentation's total delay.
 */
package com.brivenia.soundphysics.longrange.propagation;

import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterProfile;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.TrainBodyAcousticDescriptor;
import com.brivenia.soundphysics.longrange.TrainBodyMath;
import com.brivenia.soundphysics.longrange.TrainBodyNativeExteriorMix;
import com.brivenia.soundphysics.propagation.AcousticPresentation;
import com.brivenia.soundphysics.propagation.AcousticPropagationDescriptor;
import com.brivenia.soundphysics.propagation.PlaybackState;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public final class TrainBodyPropagationProjection {
   private TrainBodyPropagationProjection() {
   }

   public static Projection project(
      AcousticPresentation presentation,
      Vec3 listenerPosition,
      String segmentKey,
      TrainBodyNativeExteriorMix.ComponentRole role,
      AcousticPropagationDescriptor propagationDescriptor
   ) {
      Objects.requireNonNull(presentation, "presentation");
      Objects.requireNonNull(listenerPosition, "listenerPosition");
      Objects.requireNonNull(segmentKey, "segmentKey");
      Objects.requireNonNull(role, "role");
      Objects.requireNonNull(propagationDescriptor, "propagationDescriptor");
      // Geometry of any type other than a capsule throws IllegalArgumentException instead of
      // falling back to a point source.
      if (!(presentation.geometry() instanceof LongRangeEmitterGeometry.Capsule delayedGeometry)) {
         throw new IllegalArgumentException("Train body propagation requires delayed capsule geometry");
      } else {
         AcousticCapsule delayedCapsule = delayedGeometry.capsule();
         // Distance is measured to the nearest point on the capsule, not to one fixed point, so it
         // shrinks as the listener moves alongside the body.
         Vec3 audiblePosition = delayedCapsule.closestPoint(listenerPosition);
         double distance = audiblePosition.distanceTo(listenerPosition);
         boolean active = presentation.playbackState().active();
         // When playback is inactive, both amplitudes become zero, so the volume and descriptor
         // carry silence while position and metadata are still built.
         double componentAmplitude = active ? presentation.presentationAmplitude() : 0.0;
         double logicalAmplitude = active ? presentation.authoredAmplitude() : 0.0;
         float markerVolume = (float)TrainBodyMath.markerVolumeForDirect(distance, componentAmplitude);
         // Only the BODY_LOOP role is flagged primary; other roles share the same capsule but are
         // marked non-primary.
         boolean primary = role == TrainBodyNativeExteriorMix.ComponentRole.BODY_LOOP;
         // The suffix keeps the propagated key apart from the caller's key, e.g. "car3" becomes
         // "car3#propagated".
         String delayedSegmentKey = segmentKey + "#propagated";
         TrainBodyAcousticDescriptor trainDescriptor = new TrainBodyAcousticDescriptor(
            delayedCapsule,
            delayedSegmentKey,
            distance,
            role,
            primary,
            componentAmplitude,
            logicalAmplitude
         );
         // Metadata records the logical (authored) amplitude, not the presentation amplitude,
         // together with the caller's propagation descriptor.
         ManagedLongRangeEmitterMetadata metadata = new ManagedLongRangeEmitterMetadata(
            presentation.voiceKey().logicalEmitter(),
            LongRangeEmitterFamily.TRAIN_BODY,
            delayedGeometry,
            LongRangeEmitterProfile.trainBody(1024.0),
            trainDescriptor,
            TrainExposureRecovery.Family.BODY,
            logicalAmplitude,
            propagationDescriptor
         );
         return new Projection(
            audiblePosition,
            markerVolume,
            presentation.authoredPitch(),
            presentation.dopplerMotion(),
            metadata,
            presentation.playbackState(),
            componentAmplitude,
            logicalAmplitude,
            presentation.totalDelaySeconds()
         );
      }
   }

   public static record Projection(
      Vec3 audiblePosition,
      float markerVolume,
      float authoredPitch,
      ManagedDopplerMotion dopplerMotion,
      ManagedLongRangeEmitterMetadata metadata,
      PlaybackState playbackState,
      double componentAmplitude,
      double logicalAmplitude,
      double delaySeconds
   ) {
      /**
       * Only the four object components are null-checked; the amplitudes and the delay are stored
       * without any range check.
       */
      public Projection {
         Objects.requireNonNull(audiblePosition, "audiblePosition");
         Objects.requireNonNull(dopplerMotion, "dopplerMotion");
         Objects.requireNonNull(metadata, "metadata");
         Objects.requireNonNull(playbackState, "playbackState");
      }
   }
}
