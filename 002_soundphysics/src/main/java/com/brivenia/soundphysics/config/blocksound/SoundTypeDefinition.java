package com.brivenia.soundphysics.config.blocksound;

import com.brivenia.soundphysics.config.SoundTypes;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.SoundType;

/** Every block with a sound type, written by the type's name, e.g. "STONE". */
public class SoundTypeDefinition extends BlockDefinition {

    private final SoundType soundType;

    public SoundTypeDefinition(SoundType soundType) {
        this.soundType = soundType;
    }

    public SoundType getSoundType() {
        return soundType;
    }

    /**
     * loadBlockDefinition upper-cases a key before looking up a sound type, so this name is read
     * back in any case.
     */
    @Override
    public String getConfigString() {
        return SoundTypes.getName(soundType);
    }

    @Override
    public Component getName() {
        return Component.literal(getConfigString());
    }
}
