/*
 * Names the bundled defaults resource and header lines for the per-material reflectivity file,
 * passes them with the file path to the base class, and supplies the value used for unlisted
 * blocks.
 */
package com.brivenia.soundphysics.config;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.blocksound.BlockSoundConfigBase;

import java.nio.file.Path;
import java.util.List;

/** reflectivity.properties: how strongly each material reflects sound. */
public class ReflectivityConfig extends BlockSoundConfigBase {

    public static final String DEFAULTS_RESOURCE = "assets/sound_physics_remastered/block_sound_defaults/reflectivity.properties";

    public ReflectivityConfig(Path file) {
        super(file, DEFAULTS_RESOURCE, List.of(
                "Block reflectivity.",
                "Keys: block id, #block_tag, or a sound type name such as STONE.",
                "Values: reflectivity, 0 absorbs everything; unlisted blocks use default_block_reflectivity."));
    }

    @Override
    public float getDefaultValue() {
        // With no main config loaded yet the fallback is 0.5, the same as
        // default_block_reflectivity's own default, so early and later lookups agree until that
        // entry is edited.
        return SoundPhysicsMod.CONFIG == null ? 0.5F : SoundPhysicsMod.CONFIG.defaultBlockReflectivity.get().floatValue();
    }
}
