/*
 * Checks that a managed train body loop, placed at the point of a distant carriage capsule nearest
 * the listener, goes through the same per-source start and update hooks a real channel uses. The
 * class sets up a fresh config, an OpenAL library, a current context and EFX once, and tears them
 * down in reverse order. The test starts the sound on a new source and generation and compares its
 * start parameters with the far-field evaluation for that distance. It then counts how many of six
 * ticks produce an update, and finally releases the source.
 */
package com.brivenia.soundphysics.integration.create.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundHooks;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.SoundStartOwnership;
import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.TrainBodyAcousticDescriptor;
import com.brivenia.soundphysics.longrange.TrainBodyFarField;
import com.brivenia.soundphysics.longrange.TrainBodyNativeExteriorMix;
import com.mojang.blaze3d.audio.Library;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.openal.AL10;

/** A managed train body loop through the per-sound path a channel start and the engine's updates take. */
class ManagedTrainSoundTest {
    /**
     * JUnit creates this static folder before the BeforeAll method runs, so every test in the
     * class shares one config.
     */
    @TempDir
    static Path configFolder;
    /**
     * One OpenAL library for the whole class; start initialises it and stop cleans it up.
     */
    private static final Library LIBRARY = new Library();

    @BeforeAll
    static void start() {
        // The config is loaded first, so later reads of SoundPhysicsMod.CONFIG see the defaults in
        // this fresh folder.
        SoundHooks.startMod(configFolder);
        LIBRARY.init(null, false);
        // EFX is initialised only after a current context has been opened on the initialised
        // library.
        OpenAlContextLifecycle.openCurrentContext("test", null);
        SoundPhysics.initEFX("test");
    }

    @AfterAll
    static void stop() {
        // EFX is torn down before the library that owns its context is cleaned up.
        SoundPhysics.destroyEFX("test");
        LIBRARY.cleanup();
        // The static client level is cleared so later test classes do not see this test's
        // ClientLevel.
        Minecraft.getInstance().level = null;
    }

    @Test
    void distantTrainBodyIsDulledByItsFarFieldAndUpdatedOnItsCadence() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Minecraft.getInstance().level = level;
        // The listener sits at the same block centre that is passed to closestPoint, so the
        // sound's distance is measured from where OpenAL hears it.
        AL10.alListener3f(AL10.AL_POSITION, 0.5F, 64.5F, 0.5F);
        // A 10-block carriage 300 blocks away in open air.
        AcousticCapsule capsule = new AcousticCapsule(new Vec3(300.5, 64.5, -4.5), new Vec3(300.5, 64.5, 5.5));
        // The listener's z of 0.5 lies inside the carriage's z range of -4.5 to 5.5, so the
        // nearest point is about 300 blocks away along x, the distance also given to the
        // descriptor.
        Vec3 nearest = capsule.closestPoint(new Vec3(0.5, 64.5, 0.5));
        TrainBodyManagedSound sound = new TrainBodyManagedSound(nearest, TrainBodyNativeExteriorMix.ComponentRole.BODY_LOOP);
        sound.update(nearest, 1.0F, 1.0F, new ManagedDopplerMotion(Vec3.ZERO, 0L, false), 1024.0,
                new TrainBodyAcousticDescriptor(capsule, "train:0", 300.0), null);
        int source = AL10.alGenSources();
        // The generation ties every later start, update and destroy call to this allocation of the
        // source id.
        long generation = AudioSourceLifecycle.onSourceCreated(source);

        SoundPhysics.EnvironmentParameters started = SoundPhysics.onPlaySound(source, generation,
                new SoundStartOwnership.Resolution(SoundStartOwnership.capture(SoundInstanceResolver.resolve(sound),
                        sound, SoundSource.NEUTRAL, false), SoundStartOwnership.ResolutionPath.CHANNEL_BOUND));
        assertNotNull(started, "the train's own range admits it");
        // The expected cutoff comes from the configured train tone for a body loop at 300 blocks,
        // so the test follows config changes; 0.02 is the allowed difference.
        float far = TrainBodyFarField.evaluate(300.0, SoundPhysicsMod.CONFIG.trainBodyTone.get(),
                TrainBodyNativeExteriorMix.ComponentRole.BODY_LOOP).cutoffMultiplier();
        assertEquals(far, started.directCutoff(), 0.02F);
        // Distance must add absorption on top of the configured base value.
        assertTrue(started.airAbsorption() > SoundPhysicsMod.CONFIG.airAbsorption.get().floatValue());

        // At 300 blocks a body is evaluated every third tick, whatever the engine offers.
        SoundPhysicsSoundPolicy.SoundContext context = SoundPhysicsSoundPolicy.SoundContext.fromResolved(
                SoundInstanceResolver.resolve(sound), sound, SoundSource.NEUTRAL, false, false);
        assertTrue(SoundPhysics.updateDue(context, level.getGameTime() + 1));
        int evaluated = 0;
        for (int tick = 0; tick < 6; tick++) {
            level.tick();
            // A tick that is not due returns null, so only evaluated ticks are counted; six ticks
            // at a three-tick cadence give 2.
            if (SoundPhysics.onSoundUpdate(source, generation, context, sound) != null) evaluated++;
        }
        assertEquals(2, evaluated);
        // The generation is released before the OpenAL source id is deleted and can be reused.
        AudioSourceLifecycle.onSourceDestroyed(source, generation);
        AL10.alDeleteSources(source);
    }
}
