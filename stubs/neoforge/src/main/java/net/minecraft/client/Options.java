// Stand-in for the game's Options: the per-category volume sliders (all at 100% until set).
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public class Options {
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    public float getSoundSourceVolume(SoundSource source) { return volumes.getOrDefault(source, 1.0F); }

}
