/*
 * Loads the NeoForge mod class through the loader, posts common setup and then client setup on its
 * bus, and prints the mod id, the config files under the game directory, whether a config screen
 * is registered and some config values. It then edits soundphysics.properties on disk, reloads the
 * config, prints what changed and returns the container.
 */
package com.brivenia.soundphysics.example;

import com.brivenia.soundphysics.NeoForgeSoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SpraLifecycleCoordinator;
import com.brivenia.soundphysics.config.QualityConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** The start: the loader creates the mod, posts setup, and a config file edit is reloaded. */
final class StartExample {
    private StartExample() {
    }

    static ModContainer run(Path gameDir) throws IOException {
        ModContainer container = ModLoader.load(NeoForgeSoundPhysicsMod.class, "1.0.0");
        container.getEventBus().post(new FMLCommonSetupEvent());
        container.getEventBus().post(new FMLClientSetupEvent());
        Path folder = gameDir.resolve("config").resolve(SoundPhysicsMod.CONFIG_FOLDER);
        System.out.println("Mod loaded: " + container.getModId());
        // Files.list gives no set order, so sorting keeps the printed list stable. The try closes
        // the directory stream. Files.list throws if the folder does not exist by this point.
        try (Stream<Path> files = Files.list(folder)) {
            files.sorted().forEach(file -> System.out.println("Config file: " + gameDir.relativize(file)));
        }
        System.out.println("Config screen registered: " + container.getCustomExtension(IConfigScreenFactory.class).isPresent());
        System.out.println("enabled=" + SoundPhysicsMod.CONFIG.enabled.get()
                + ", environment_evaluation_ray_count=" + SoundPhysicsMod.CONFIG.environmentEvaluationRayCount.get()
                + ", reflectivity entries=" + SoundPhysicsMod.REFLECTIVITY_CONFIG.snapshot().definitions());
        System.out.println(SoundPhysicsMod.CONFIG.quality.describe().get(0));

        // A player edits the file: fewer rays. The reload reports what changed.
        Path main = folder.resolve("soundphysics.properties");
        // String.replace changes only the exact text environment_evaluation_ray_count=32. If the
        // file holds another value, say 24, the file is written back unchanged and the reload sees
        // no new ray count.
        Files.writeString(main, Files.readString(main).replace("environment_evaluation_ray_count=32", "environment_evaluation_ray_count=16"));
        QualityConfiguration.Change change = SoundPhysicsMod.CONFIG.reload();
        // The null checks print false for both flags when reload returns null instead of a Change.
        System.out.println("After editing the file: environment_evaluation_ray_count=" + SoundPhysicsMod.CONFIG.environmentEvaluationRayCount.get()
                + ", reflection changed=" + (change != null && change.reflection())
                + ", master changed=" + (change != null && change.master()));
        System.out.println("Lifecycle dispatches: " + SpraLifecycleCoordinator.lifecycleDiagnosticsText());
        return container;
    }
}
