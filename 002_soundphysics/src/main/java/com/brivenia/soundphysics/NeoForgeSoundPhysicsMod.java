package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import java.nio.file.Path;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The mod's start on NeoForge: migrates and loads the configs, joins config reloads to the mod's
 * lifecycle, registers the config screen and the mod's event handlers.
 */
@Mod(SoundPhysicsMod.MODID)
public class NeoForgeSoundPhysicsMod extends SoundPhysicsMod {

    public NeoForgeSoundPhysicsMod(IEventBus modEventBus, ModContainer container) {
        init();
        SoundPhysicsConfig.setReloadListener((config, qualityChange) -> {
            // Config reload -> lifecycle (when SpraLifecycleCoordinator compiles):
            // SpraLifecycleCoordinator.onConfigurationReload(SoundPhysicsConfig.clientReloadGeneration(),
            //         config.acousticPropagationEnabled.get(), config.acousticSpeedOfSound.get(), qualityChange, qualityChange == null);
        });
        // Config screen (when SpraConfigScreen compiles):
        // container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> new SpraConfigScreen(parent));

        // Handlers, on the mod bus (modEventBus) and the game bus (NeoForge.EVENT_BUS); each part adds its lines here.
    }

    @Override
    public Path getConfigFolder() {
        return FMLPaths.CONFIGDIR.get();
    }
}
