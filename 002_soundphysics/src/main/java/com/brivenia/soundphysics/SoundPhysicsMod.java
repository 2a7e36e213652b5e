package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.OcclusionConfig;
import com.brivenia.soundphysics.config.PropellerOcclusionOverrideConfig;
import com.brivenia.soundphysics.config.ReflectivityConfig;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.config.SoundRateConfig;
import com.brivenia.soundphysics.config.SpraConfigMigration;

import de.maxhenkel.sound_physics_remastered.configbuilder.ConfigBuilder;

import java.nio.file.Path;

/**
 * Holds the mod's configurations; the loader's start class creates them through {@link #init()}.
 */
public abstract class SoundPhysicsMod {

    public static final String MODID = "sound_physics_remastered";
    /** The folder under the game's config folder that holds every file of the mod. */
    public static final String CONFIG_FOLDER = "sound_physics_aeronautics";

    /**
     * These fields stay null until init() runs, so code that can run earlier checks CONFIG for
     * null, as richDiagnosticsActive() does.
     */
    public static SoundPhysicsConfig CONFIG;
    public static ReflectivityConfig REFLECTIVITY_CONFIG;
    public static OcclusionConfig OCCLUSION_CONFIG;
    public static SoundRateConfig SOUND_RATE_CONFIG;
    public static PropellerOcclusionOverrideConfig PROPELLER_OCCLUSION_OVERRIDE_CONFIG;

    /**
     * Migrates the config folder if its schema is older than the current one, then loads (and
     * creates with defaults) every config file.
     */
    public void init() {
        Path folder = getConfigFolder().resolve(CONFIG_FOLDER);
        // Migration runs before any config file is opened, so every loader below reads files
        // already in the current schema.
        SpraConfigMigration.migrateIfNeeded(folder);
        CONFIG = ConfigBuilder.builder(SoundPhysicsConfig::new)
                .path(folder.resolve("soundphysics.properties"))
                .saveSyncAfterBuild(true)
                .build();
        CONFIG.loaded();
        // These files are read only after CONFIG is built and loaded() has run.
        REFLECTIVITY_CONFIG = new ReflectivityConfig(folder.resolve("reflectivity.properties"));
        OCCLUSION_CONFIG = new OcclusionConfig(folder.resolve("occlusion.properties"));
        SOUND_RATE_CONFIG = new SoundRateConfig(folder.resolve("sound_rates.properties"));
        PROPELLER_OCCLUSION_OVERRIDE_CONFIG = new PropellerOcclusionOverrideConfig(folder.resolve("propeller_occlusion_overrides.properties"));
    }

    /** The game's config folder. */
    public abstract Path getConfigFolder();
}
