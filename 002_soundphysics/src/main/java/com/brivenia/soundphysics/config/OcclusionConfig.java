/*
 * Names the bundled defaults resource and header lines for the per-material occlusion file, passes
 * them with the file path to the base class, and supplies the factor used for blocks the file does
 * not list.
 */
package com.brivenia.soundphysics.config;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.blocksound.BlockSoundConfigBase;

import java.nio.file.Path;
import java.util.List;

/** occlusion.properties: how much each material blocks sound passing through it. */
public class OcclusionConfig extends BlockSoundConfigBase {

    public static final String DEFAULTS_RESOURCE = "assets/sound_physics_remastered/block_sound_defaults/occlusion.properties";

    public OcclusionConfig(Path file) {
        super(file, DEFAULTS_RESOURCE, List.of(
                "Block occlusion.",
                "Keys: block id, #block_tag, or a sound type name such as WOOL.",
                "Values: occlusion factor, 0 lets sound through; unlisted blocks use default_block_occlusion_factor."));
    }

    @Override
    public float getDefaultValue() {
        // With no main config loaded yet the fallback is 1.0, the same as
        // default_block_occlusion_factor's own default, so early and later lookups agree until
        // that entry is edited.
        return SoundPhysicsMod.CONFIG == null ? 1.0F : SoundPhysicsMod.CONFIG.defaultBlockOcclusionFactor.get().floatValue();
    }
}
