// Stand-in for the ship mod's sound wrapper: plays the sound of a block stored in a sub-level's plot
// at the place the sub-level's pose puts that block in the world.
package dev.ryanhcode.sable.sound;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public class MovingSoundInstanceDelegate extends AbstractTickableSoundInstance {
    private final SoundInstance delegate;
    private final SubLevel subLevel;

    public MovingSoundInstanceDelegate(SoundInstance delegate, SubLevel subLevel) {
        super(SoundEvent.createVariableRangeEvent(delegate.getLocation()), delegate.getSource(), RandomSource.create());
        this.delegate = delegate;
        this.subLevel = subLevel;
        this.looping = delegate.isLooping();
        this.attenuation = delegate.getAttenuation();
        follow();
    }

    @Override
    public WeighedSoundEvents resolve(SoundManager manager) {
        WeighedSoundEvents events = delegate.resolve(manager);
        sound = delegate.getSound();
        return events;
    }

    @Override
    public void tick() {
        if (delegate instanceof TickableSoundInstance tickable) {
            tickable.tick();
            if (tickable.isStopped()) stop();
        }
        follow();
    }

    private void follow() {
        Vec3 world = subLevel.logicalPose().transformPosition(new Vec3(delegate.getX(), delegate.getY(), delegate.getZ()));
        x = world.x;
        y = world.y;
        z = world.z;
        volume = delegate.getVolume();
        pitch = delegate.getPitch();
    }
}
