// Stand-in for the Create mod's WhistleSoundInstance: a whistle's looping sound at its block that
// swells while kept alive and fades out a quarter per tick once it is not.
package com.simibubi.create.content.decoration.steamWhistle;

import com.simibubi.create.AllSoundEvents;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class WhistleSoundInstance extends AbstractTickableSoundInstance {
    private boolean active = true;
    private int keepAlive;

    public WhistleSoundInstance(WhistleBlock.WhistleSize size, BlockPos worldPosition) {
        super((size == WhistleBlock.WhistleSize.SMALL ? AllSoundEvents.WHISTLE_HIGH
                : size == WhistleBlock.WhistleSize.MEDIUM ? AllSoundEvents.WHISTLE_MEDIUM
                : AllSoundEvents.WHISTLE_LOW).getMainEvent(), SoundSource.RECORDS, RandomSource.create());
        this.looping = true;
        this.volume = 0.05F;
        this.x = worldPosition.getX() + 0.5;
        this.y = worldPosition.getY() + 0.5;
        this.z = worldPosition.getZ() + 0.5;
    }

    public void keepAlive() { keepAlive = 2; }

    public void fadeOut() { active = false; }

    @Override
    public void tick() {
        if (active && --keepAlive <= 0) active = false;
        volume = active ? Math.min(1.0F, volume + 0.25F) : volume - 0.25F;
        if (volume <= 0) stop();
    }
}
