/*
 * Holds the process-wide sonic-boom presentation controller and relays config, resource-reload and
 * pause events to it and to the prepared boom bank. The controller's backend plays and stops
 * sounds through Minecraft's SoundManager. A resource reload picks one fixed sound per size tier,
 * reloads the bank on the non-critical IO pool, then calls policyChanged so the bank picks up the
 * current enable state.
 */
package com.brivenia.soundphysics.propagation.presentation;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.RandomSource;

/**
 * Processwide bridge for the resource/config reload boundary.
 */
public final class BoomRuntime {
    public static final SonicBoomPresentationController PRESENTATION =
        new SonicBoomPresentationController(new SonicBoomPresentationBackend() {
            @Override public void play(ManagedSonicBoomSound sound) {
                SoundManager manager = Minecraft.getInstance().getSoundManager();
                manager.play(sound);
                // A sound that did not become active releases its native source at once.
                if (!manager.isActive(sound)) sound.nativeControl().sourceDestroyed();
            }
            @Override public void stop(ManagedSonicBoomSound sound) {
                Minecraft.getInstance().getSoundManager().stop(sound);
            }
        });

    private BoomRuntime() {}

    /**
     * Needs a loaded config, an enabled quality policy and both toggles; a null config reads as
     * disabled.
     */
    public static boolean enabled() {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        return config != null && config.quality.policy().enabled()
            && config.acousticPropagationEnabled.get() && config.sonicBoomEnabled.get();
    }

    public static float volume() {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // Clamped to 0–1; a null config gives 0, which policyChanged treats like disabled.
        return config == null ? 0.0f : (float) Math.clamp(config.sonicBoomVolume.get(), 0.0, 1.0);
    }

    /**
     * Reloads prepared bytes for every size tier, then reapplies the current policy.
     */
    public static void resourcesReloaded(ResourceProvider resources, SoundManager soundManager) {
        BoomSignature.SizeTier[] defaults = BoomSignature.SizeTier.values();
        // Indexed by tier ordinal. Slots stay null for a tier with no event or a weighted list,
        // and the nulls are passed to the bank as they are.
        Sound[] selected = new Sound[defaults.length];
        for (BoomSignature.SizeTier tier : defaults) {
            WeighedSoundEvents vanillaSelection = soundManager.getSoundEvent(PreparedBoomBank.eventId(tier));
            // Any rule that makes a tier variable suppresses that tier rather
            // than approximating its weighted-list distribution.
            if (vanillaSelection != null && vanillaSelection.getWeight() == 1) {
                // A total weight of 1 leaves a single entry to pick, and the fixed seed keeps the
                // call deterministic.
                selected[tier.ordinal()] = vanillaSelection.getSound(RandomSource.create(0L));
            }
        }
        PreparedBoomBank.INSTANCE.reload(resources, Util.nonCriticalIoPool(), selected);
        policyChanged();
    }

    /**
     * Runs after every reload and should follow any config change.
     */
    public static void policyChanged() {
        boolean enabled = enabled();
        PreparedBoomBank.INSTANCE.enabled(enabled);
        // Active presentations are dropped when nothing would be audible.
        if (!enabled || volume() == 0.0f) PRESENTATION.clear();
        // Native maintenance is scheduled only when the bank reports it is needed.
        if (PreparedBoomBank.INSTANCE.maintenanceNeeded()) SignalNativeControl.schedule();
    }

    public static void pause(boolean paused, long nanos) {
        // Native control hears of the pause first, then the controller, both with the same
        // timestamp.
        BoomNativeControl.gamePause(paused, nanos);
        PRESENTATION.pause(paused, nanos);
    }
}
