/*
 * Forwards NeoForge client events (logging out, client level load and unload) to
 * SpraLifecycleCoordinator. It also acts as the provider that ClientRuntimeLifecycleBridge calls
 * back with one Owner at a time. Each provider callback switches on that owner and calls only that
 * integration's reset or reconfigure method. A world change or disconnect runs the full per-owner
 * reset, while the hook before orderly library cleanup runs only the audio-presentation reset.
 * Every Create call is gated on CreateTrainCompatibility.supported() and every Sable call on the
 * "sable" mod being loaded, so an integration is never reached when its mod is absent.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderService;
import com.brivenia.soundphysics.integration.create.CreateTrainCompatibility;
import com.brivenia.soundphysics.integration.create.client.CreateStationaryWhistleClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainLongRangeClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainSoundscapeMixClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainSteamChuffClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainStopClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainWhistleClient;
import com.brivenia.soundphysics.integration.create.contraption.CreateContraptionAcousticIntegration;
import com.brivenia.soundphysics.integration.sable.SableAcousticIntegration;
import com.brivenia.soundphysics.integration.sable.SableWindrushClient;

import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class NeoForgeClientLifecycle implements ClientRuntimeLifecycleBridge.Provider {
   /**
    * The private constructor keeps this the only instance, so install always hands the bridge the
    * same provider object.
    */
   private static final NeoForgeClientLifecycle INSTANCE = new NeoForgeClientLifecycle();

   private NeoForgeClientLifecycle() {
   }

   /**
    * Registers INSTANCE with the bridge; until this runs, the provider callbacks below cannot be
    * reached through the bridge. The static event handlers do not depend on it.
    */
   public static void install() {
      ClientRuntimeLifecycleBridge.installProvider(INSTANCE);
   }

   /**
    * The event object is not read; the coordinator gets a fixed reason string naming the event.
    */
   public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
      SpraLifecycleCoordinator.onDisconnect("NeoForge ClientPlayerNetworkEvent.LoggingOut");
   }

   /**
    * A client level's unload reaches the coordinator with that level; the levels of a server in
    * the same game unload through the same event and are left out.
    */
   public static void onLevelUnload(final LevelEvent.Unload event) {
      if (event.getLevel() instanceof ClientLevel level) {
         SpraLifecycleCoordinator.onClientLevelUnload(level);
      }
   }

   /**
    * A new client level (a world joined, another dimension entered) is a world change, tagged with
    * the event name as its reason.
    */
   public static void onLevelLoad(final LevelEvent.Load event) {
      if (event.getLevel() instanceof ClientLevel) {
         SpraLifecycleCoordinator.onWorldChanged("NeoForge LevelEvent.Load");
      }
   }

   @Override
   public void onWorldChanged(final ClientRuntimeLifecycleBridge.Owner owner, final SpraLifecycleCoordinator.WorldChangedContext context) {
      // The combined string, e.g. "world_changed: NeoForge LevelEvent.Load" for a context with
      // that reason, is only used by the FLIGHT_RECORDER branch of resetOwner.
      resetOwner(owner, "world_changed: " + context.reason());
   }

   @Override
   public void onDisconnect(final ClientRuntimeLifecycleBridge.Owner owner, final SpraLifecycleCoordinator.DisconnectContext context) {
      resetOwner(owner, "disconnect: " + context.reason());
   }

   @Override
   public void onConfigurationReload(final ClientRuntimeLifecycleBridge.Owner owner, final SpraLifecycleCoordinator.ConfigurationReloadContext context) {
      // Long-range teardown runs only when this reload changed long-range quality and the
      // long-range emitter option is now off. A reload with no quality change, or one that leaves
      // the option on, skips straight to the Sable step. Steam chuff is cleared outright rather
      // than told that long range is off, and owners other than the five train ones fall to the
      // empty default.
      if (context.qualityChange() != null
         && context.qualityChange().longRange()
         && !SoundPhysicsMod.CONFIG.longRangeEmittersEnabled.get()
         && createTrainsSupported()) {
         switch (owner) {
            case CREATE_TRAIN_LONG_RANGE -> CreateTrainLongRangeClient.onLongRangeDisabled();
            case CREATE_TRAIN_STEAM_CHUFF -> CreateTrainSteamChuffClient.clear();
            case CREATE_TRAIN_WHISTLE -> CreateTrainWhistleClient.onLongRangeDisabled();
            case CREATE_TRAIN_STOP -> CreateTrainStopClient.onLongRangeDisabled();
            case CREATE_STATIONARY_WHISTLE -> CreateStationaryWhistleClient.onLongRangeDisabled();
            default -> {
            }
         }
      }

      // Without Sable nothing remains to do for any owner, so the method returns here.
      if (!sableLoaded()) {
         return;
      }

      // Example: a narrow reload whose master quality change leaves the policy disabled only
      // resets the windrush client. A broad reload, a reload with no quality change or no master
      // change, or one that leaves the policy enabled reapplies the snapshot configuration
      // instead.
      if (owner == ClientRuntimeLifecycleBridge.Owner.SABLE_ACOUSTIC_SNAPSHOTS) {
         if (!context.broadReload()
            && context.qualityChange() != null
            && context.qualityChange().master()
            && !context.qualityChange().after().policy().enabled()) {
               SableWindrushClient.reset();
            } else {
               SableAcousticIntegration.applySnapshotConfigurationForLifecycle();
            }
      }
   }

   @Override
   public void beforeOrderlyLibraryCleanup(
      final ClientRuntimeLifecycleBridge.Owner owner, final SpraLifecycleCoordinator.OrderlyLibraryPreCleanupContext context
   ) {
      // This stage calls each owner's audio-presentation reset rather than its full
      // resetForLifecycle. FLIGHT_RECORDER and CREATE_CONTRAPTION_ACOUSTICS hit the default here
      // and get nothing.
      resetLiveAudioOwner(owner);
   }

   private static void resetLiveAudioOwner(final ClientRuntimeLifecycleBridge.Owner owner) {
      switch (owner) {
         case CREATE_TRAIN_LONG_RANGE:
            if (createTrainsSupported()) {
               CreateTrainLongRangeClient.resetAudioPresentationForLifecycle();
            }
            break;
         case CREATE_TRAIN_STEAM_CHUFF:
            if (createTrainsSupported()) {
               CreateTrainSteamChuffClient.resetAudioPresentationForLifecycle();
            }
            break;
         case CREATE_TRAIN_WHISTLE:
            if (createTrainsSupported()) {
               CreateTrainWhistleClient.resetAudioPresentationForLifecycle();
            }
            break;
         case CREATE_TRAIN_STOP:
            if (createTrainsSupported()) {
               CreateTrainStopClient.resetAudioPresentationForLifecycle();
            }
            break;
         case CREATE_STATIONARY_WHISTLE:
            if (createTrainsSupported()) {
               CreateStationaryWhistleClient.resetAudioPresentationForLifecycle();
            }
            break;
         case SABLE_ACOUSTIC_SNAPSHOTS:
            if (sableLoaded()) {
               // For Sable, the live-audio reset is the windrush client reset, the same call a
               // narrow master-disable reload makes, not the snapshot reset used by resetOwner.
               SableWindrushClient.reset();
            }
            break;
         case CREATE_TRAIN_SOUNDSCAPE_MIX:
            if (createTrainsSupported()) {
               CreateTrainSoundscapeMixClient.resetAudioPresentationForLifecycle();
            }
         default:
            break;
      }
   }

   /**
    * reason reaches only the flight recorder; every other owner resets without it.
    */
   private static void resetOwner(final ClientRuntimeLifecycleBridge.Owner owner, final String reason) {
      switch (owner) {
         case CREATE_TRAIN_LONG_RANGE:
            if (createTrainsSupported()) {
               CreateTrainLongRangeClient.resetForLifecycle();
            }
            break;
         case CREATE_TRAIN_STEAM_CHUFF:
            if (createTrainsSupported()) {
               CreateTrainSteamChuffClient.resetForLifecycle();
            }
            break;
         case CREATE_TRAIN_WHISTLE:
            if (createTrainsSupported()) {
               CreateTrainWhistleClient.resetForLifecycle();
            }
            break;
         case CREATE_TRAIN_STOP:
            if (createTrainsSupported()) {
               CreateTrainStopClient.resetForLifecycle();
            }
            break;
         case CREATE_STATIONARY_WHISTLE:
            if (createTrainsSupported()) {
               CreateStationaryWhistleClient.resetForLifecycle();
            }
            break;
         case SABLE_ACOUSTIC_SNAPSHOTS:
            if (sableLoaded()) {
               SableAcousticIntegration.resetSnapshotsForLifecycle();
            }
            break;
         case CREATE_TRAIN_SOUNDSCAPE_MIX:
            if (createTrainsSupported()) {
               CreateTrainSoundscapeMixClient.resetForLifecycle();
            }
         // Case labels match by value wherever default sits, so FLIGHT_RECORDER and
         // CREATE_CONTRAPTION_ACOUSTICS below it are still dispatched.
         default:
            break;
         case FLIGHT_RECORDER:
            // The flight recorder lives in this mod's own package, so it resets with no mod check.
            SpraFlightRecorderService.onLifecycleReset(reason);
            break;
         case CREATE_CONTRAPTION_ACOUSTICS:
            // Contraption acoustics reuse the Create train compatibility check rather than a
            // separate one.
            if (createTrainsSupported()) {
               CreateContraptionAcousticIntegration.resetForLifecycle();
            }
      }
   }

   private static boolean createTrainsSupported() {
      return CreateTrainCompatibility.supported();
   }

   private static boolean sableLoaded() {
      // Asks the mod list for the id "sable" on every call; the answer is not cached here.
      return ModList.get().isLoaded("sable");
   }
}
