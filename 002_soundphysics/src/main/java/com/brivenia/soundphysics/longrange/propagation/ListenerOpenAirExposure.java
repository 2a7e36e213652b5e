/*
 * Routes listener-side open-air exposure sampling to PropellerOutsideExposure through two entry
 * points. The propeller entry point calls sampleExposure, and the large-emitter entry point calls
 * sampleExposureForSharedConsumer. Each entry point has an overload that takes an explicit
 * EffectiveQualityPolicy and one that reads EffectiveQualityPolicy.current() and passes it on, so
 * a caller can choose between a fixed policy and the current one.
 */
package com.brivenia.soundphysics.longrange.propagation;

import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.propeller.PropellerOutsideExposure;

import net.minecraft.world.phys.Vec3;

/**
 * Listener-side facade feeding the train/logical-emitter exposure path.
 */
public final class ListenerOpenAirExposure {
   private ListenerOpenAirExposure() {
   }

   /**
    * Samples listener-side exposure for the given logical emitter inputs
    * through the propeller exposure path.
    */
   public static PropellerOutsideExposure.ExposureResult sampleForPropeller(AcousticScene scene, Vec3 listenerPosition, long gameTick) {
      return sampleForPropeller(EffectiveQualityPolicy.current(), scene, listenerPosition, gameTick);
   }

   public static PropellerOutsideExposure.ExposureResult sampleForPropeller(
           EffectiveQualityPolicy quality,
           AcousticScene scene,
           Vec3 listenerPosition,
           long gameTick
   ) {
      return PropellerOutsideExposure.sampleExposure(quality, scene, listenerPosition, gameTick);
   }
   public static PropellerOutsideExposure.ExposureResult sampleForLargeEmitter(AcousticScene scene, Vec3 listenerPosition, long gameTick) {
      return sampleForLargeEmitter(EffectiveQualityPolicy.current(), scene, listenerPosition, gameTick);
   }


   public static PropellerOutsideExposure.ExposureResult sampleForLargeEmitter(
      EffectiveQualityPolicy quality,
      AcousticScene scene,
      Vec3 listenerPosition,
      long gameTick
   ) {
      // Large emitters go through the shared-consumer sampler rather than sampleExposure, so their
      // results come from a different entry point than the propeller overloads.
      return PropellerOutsideExposure.sampleExposureForSharedConsumer(quality, scene, listenerPosition, gameTick);
   }
}
