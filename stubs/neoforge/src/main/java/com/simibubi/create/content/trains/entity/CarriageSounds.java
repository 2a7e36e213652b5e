// Stand-in for the Create mod's CarriageSounds: a loaded carriage's sounds on the client. Steam
// pulses follow the speed (a soft pulse every 4 ticks, an accent every 16), a steam release plays
// when the train comes to a stop, and the shared loop volume follows the speed factor.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.AllSoundEvents;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CarriageSounds {
    CarriageContraptionEntity entity;
    LerpedFloat speedFactor = new LerpedFloat();
    LerpedFloat seatCrossfade = new LerpedFloat();
    int tick;
    private double lastSpeed;
    private float sharedVolume;

    public CarriageSounds(CarriageContraptionEntity entity) { this.entity = entity; }

    public void tick() {
        Carriage carriage = entity.getCarriage();
        if (carriage == null || carriage.train == null) return;
        Train train = carriage.train;
        Level level = entity.level();
        Vec3 position = entity.position();
        double speed = Math.abs(train.speed);
        speedFactor.setValue(Math.min(1.5, speed * 2));
        tick++;
        finalizeSharedVolume(Math.min(1, speedFactor.getValue()));
        if (speed > 0 && tick % 4 == 1) {
            float fraction = (tick + 7) % 8 == 0 ? .75f : .45f;
            AllSoundEvents.STEAM.playAt(level, position, sharedVolume * fraction, 1.17f, true);
        }
        if (speed > 0 && tick % 16 == 9) {
            AllSoundEvents.STEAM.playAt(level, position, sharedVolume * 1.5f, .8f, true);
        }
        if (lastSpeed > 0 && speed == 0) {
            level.playLocalSound(position.x, position.y, position.z, AllSoundEvents.STEAM.getMainEvent(),
                    SoundSource.NEUTRAL, train.accumulatedSteamRelease / 10f, .5f, false);
        }
        lastSpeed = speed;
    }

    void finalizeSharedVolume(float baseVolume) { sharedVolume = baseVolume; }

    public void stop() {
        sharedVolume = 0;
        speedFactor.setValue(0);
    }
}
