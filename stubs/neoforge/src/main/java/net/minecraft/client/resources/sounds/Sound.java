// Stand-in for the game's Sound: one weighted sound file (or event reference) of a sound event.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.SampledFloat;

public class Sound {
    private final ResourceLocation location;
    private final SampledFloat volume;
    private final SampledFloat pitch;
    private final int weight;
    private final Type type;
    private final boolean stream;
    /**
     * Stored but never read here; the game exposes it through shouldPreload.
     */
    private final boolean preload;
    private final int attenuationDistance;

    public Sound(ResourceLocation location, SampledFloat volume, SampledFloat pitch, int weight, Type type,
                 boolean stream, boolean preload, int attenuationDistance) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.type = type;
        this.stream = stream;
        this.preload = preload;
        this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation getLocation() { return location; }

    /** The file the sound is read from: sounds/&lt;path&gt;.ogg in the same namespace. */
    public ResourceLocation getPath() {
        return ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }

    public SampledFloat getVolume() { return volume; }
    public SampledFloat getPitch() { return pitch; }
    public int getWeight() { return weight; }
    public Type getType() { return type; }
    public boolean shouldStream() { return stream; }
    public int getAttenuationDistance() { return attenuationDistance; }

    @Override
    public String toString() { return "Sound[" + location + "]"; }

    public enum Type {
        FILE,
        SOUND_EVENT
    }
}
