// Stand-in for the game's AbstractSoundInstance: the plain field-backed sound instance.
package net.minecraft.client.resources.sounds;

import javax.annotation.Nullable;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound sound;
    protected final SoundSource source;
    protected final ResourceLocation location;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected boolean relative;
    protected RandomSource random;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this(event.getLocation(), source, random);
    }

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.location = location;
        this.source = source;
        this.random = random;
    }

    @Override
    public ResourceLocation getLocation() { return location; }

    @Override
    @Nullable
    public WeighedSoundEvents resolve(SoundManager manager) {
        WeighedSoundEvents events = manager.getSoundEvent(location);
        sound = events == null ? SoundManager.EMPTY_SOUND : events.getSound(random);
        return events;
    }

    @Override
    public Sound getSound() { return sound; }

    @Override
    public SoundSource getSource() { return source; }

    @Override
    public boolean isLooping() { return looping; }

    @Override
    public boolean isRelative() { return relative; }

    @Override
    public int getDelay() { return delay; }

    /**
     * Before resolve has run, the sound is null and this stub uses a factor of 1, and getPitch
     * does the same; the game's AbstractSoundInstance samples the sound's volume and pitch without
     * that check, so resolve must come first there.
     */
    @Override
    public float getVolume() { return volume * (sound == null ? 1.0F : sound.getVolume().sample(random)); }

    @Override
    public float getPitch() { return pitch * (sound == null ? 1.0F : sound.getPitch().sample(random)); }

    @Override
    public double getX() { return x; }

    @Override
    public double getY() { return y; }

    @Override
    public double getZ() { return z; }

    @Override
    public SoundInstance.Attenuation getAttenuation() { return attenuation; }

    @Override
    public String toString() { return "SoundInstance[" + location + "]"; }
}
