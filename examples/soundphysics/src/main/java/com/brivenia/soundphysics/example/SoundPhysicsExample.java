package com.brivenia.soundphysics.example;

import com.brivenia.soundphysics.SpraLifecycleCoordinator;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Does the loader's and the game's part for 002_soundphysics on the stand-ins and prints what the
 * mod did. Each part adds its own small class here and one call line below.
 */
public final class SoundPhysicsExample {
    private SoundPhysicsExample() {
    }

    public static void main(String[] args) throws Exception {
        // A fresh temporary game directory, so config files from earlier runs are never read.
        Path gameDir = Files.createTempDirectory("spra-example");
        // Set before the mod is loaded, so its config folder is resolved under this directory.
        System.setProperty("fml.gameDir", gameDir.toString());
        CreateTrainExample.createPresent();
        SableShipExample.sablePresent();
        StartExample.run(gameDir);
        ResourceReloadExample.run();
        LevelAccessExample.run();
        MovingSourceExample.run();
        CreateTrainExample.run();
        OpeningsExample.run();
        SoundPathExample.run();
        PropellerThrusterExample.run();
        SableShipExample.run();
        RecorderExample.run(gameDir);
        ConfigScreenExample.run(gameDir);
    }

    /** The sound library's cleanup, with what LibraryMixin adds around it. */
    static void cleanup(Runnable library) {
        // The before and after calls bracket the library's own cleanup, just as the library hook
        // places them.
        SpraLifecycleCoordinator.beforeOrderlyLibraryCleanup("Library.cleanup");
        library.run();
        SpraLifecycleCoordinator.afterOrderlyLibraryCleanup("Library.cleanup");
    }
}
