// Stand-in for the game's SoundManager: the registry of sound events in front of the sound engine.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.ListenerTransform;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.ConstantFloat;

public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(ResourceLocation.withDefaultNamespace("empty"),
            ConstantFloat.of(1.0F), ConstantFloat.of(1.0F), 1, Sound.Type.FILE, false, false, 16);
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final SoundEngine soundEngine;

    public SoundManager() {
        this.soundEngine = new SoundEngine(this);
    }

    /** Stands in for the resource reload that fills the registry from sounds.json. */
    public void registerEvent(WeighedSoundEvents events) {
        registry.put(events.getLocation(), events);
    }

    @Nullable
    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        return registry.get(location);
    }

    /** Stands in for the resource reload that (re)opens the sound engine. */
    public void reload() { soundEngine.reload(); }

    public void play(SoundInstance sound) { soundEngine.play(sound); }

    public void stop(SoundInstance sound) { soundEngine.stop(sound); }

    public void stop() { soundEngine.stopAll(); }

    public boolean isActive(SoundInstance sound) { return soundEngine.isActive(sound); }

    public void tick(boolean paused) { soundEngine.tick(paused); }

    public ListenerTransform getListenerTransform() { return soundEngine.getListenerTransform(); }

    public void destroy() { soundEngine.destroy(); }
}
