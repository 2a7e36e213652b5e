/*
 * Flies a source along x at 40 blocks per second, 30 blocks to the side of a listener at the
 * origin, over 121 ticks. Each tick appends the source's true position to an emission history. A
 * delayed-presentation cursor then works out where the listener hears the source from, given the
 * configured speed of sound. Next, the source's OpenAL position and pitch are reset, as the game's
 * engine would, and the Doppler engine runs on the same OpenAL source. At the end the level is
 * unloaded, the count of sources the Doppler engine still tracks is printed, and the source is
 * destroyed.
 */
package com.brivenia.soundphysics.example;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.doppler.DopplerEngine;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.propagation.AcousticEmissionHistory;
import com.brivenia.soundphysics.propagation.AcousticPresentation;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.PlaybackState;
import com.brivenia.soundphysics.propagation.SampleQuality;
import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationCursor;
import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationResult;
import com.mojang.blaze3d.audio.Library;

import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;

/**
 * A source flies past the player at 40 blocks per second, 30 blocks to the side: each half second
 * prints where it is, where it is heard from (where it was when the sound left it), the delay, and
 * the Doppler pitch the engine wrote to the sound's OpenAL source.
 */
final class MovingSourceExample {
    private MovingSourceExample() {
    }

    static void run() {
        // The speed of sound in blocks per second. The cursor turns the distance into a delay with
        // it.
        double c = SoundPhysicsMod.CONFIG.acousticSpeedOfSound.get();
        Vec3 listener = Vec3.ZERO;
        // The source starts at x=-120 and passes closest, 30 blocks away at x=0, at t = 120 / 40 =
        // 3 s (tick 60). It ends at x=+120 on tick 120.
        Vec3 start = new Vec3(-120.0, 0.0, 30.0);
        Vec3 velocity = new Vec3(40.0, 0.0, 0.0);
        AcousticEmissionHistory history = new AcousticEmissionHistory();
        CoherentDelayedPresentationCursor cursor = new CoherentDelayedPresentationCursor();
        // Using the same voice key on every tick lets the cursor continue one presentation instead
        // of starting fresh.
        AcousticVoiceKey voice = new AcousticVoiceKey(new PhysicalAcousticOwnerKey(OwnerKind.GENERIC, "flyby"),
                LongRangeEmitterKey.of("example_flyby", 1), "engine");
        Library library = new Library();
        // OpenAL must be initialised before alGenSources can make a source. The generation
        // returned for the source goes to the Doppler engine and back to onSourceDestroyed.
        library.init(null, false);
        int source = AL10.alGenSources();
        long generation = AudioSourceLifecycle.onSourceCreated(source);
        // The sound instance only gives the Doppler engine a sound to attach to the source. Its
        // empty tick leaves it unchanged.
        SoundInstance sound = new AbstractTickableSoundInstance(
                SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("example", "flyby")),
                SoundSource.NEUTRAL, SoundInstance.createUnseededRandom()) {
            @Override
            public void tick() {
            }
        };
        System.out.println("Moving source passing the player, speed of sound " + c + " blocks/s:");
        for (int tick = 0; tick <= 120; tick++) {
            // Time in seconds is tick / 20. For example, tick 30 gives 1.5 s and a source x of
            // -120 + 40 × 1.5 = -60.
            double time = tick / 20.0;
            Vec3 position = start.add(velocity.scale(time));
            history.append(time, tick, Level.OVERWORLD, 1L, 1L, position, velocity, true,
                    new LongRangeEmitterGeometry.Point(position), 1.0F, 1.0F, 1.0F, PlaybackState.PLAYING,
                    "overworld", SampleQuality.AUTHORITATIVE);
            // The listener time passed here is the same time as the emission just appended, so the
            // history already holds the newest sample when the cursor resolves it.
            CoherentDelayedPresentationResult result = cursor.resolve(voice, history, listener, time, c,
                    Level.OVERWORLD, 1L, 0.0, 0.0);
            // The engine moves the sound's channel and writes its own pitch; Doppler shifts it.
            AL10.alSource3f(source, AL10.AL_POSITION, (float) position.x, (float) position.y, (float) position.z);
            // Each tick starts from pitch 1.0 before the update, so the value read back is what
            // the Doppler engine makes of a base pitch of 1.0.
            AL10.alSourcef(source, AL10.AL_PITCH, 1.0F);
            // The nanosecond time is 50,000,000 ns (50 ms) per tick, matching the
            // 20-ticks-per-second clock used for the positions.
            float pitch = DopplerEngine.update(source, generation, sound, 1.0F, tick, tick * 50_000_000L)
                    .readbackPitch();
            AcousticPresentation heard = result.presentation();
            // A tick with no presentation is skipped before printing, even when it falls on a
            // multiple of 10.
            if (heard == null) continue;
            // Every 10th tick, that is each half second, prints a line. The delay is shown in
            // milliseconds, converted from seconds.
            if (tick % 10 == 0) {
                System.out.println(String.format(Locale.ROOT,
                        "  tick %3d: source x=%7.1f, heard from x=%7.1f, delay %5.0f ms, pitch %.3f",
                        tick, position.x, heard.position().x, heard.totalDelaySeconds() * 1000.0, pitch));
            }
        }
        // Unloading the level comes before the snapshot, so the printed count is what the engine
        // still tracks after the unload.
        Minecraft.getInstance().setLevel(null);
        System.out.println("  the level unloads: Doppler now tracks " + DopplerEngine.snapshot(0, Set.of()).trackedSourceCount() + " sources");
        // The source's lifecycle ends before OpenAL deletes it, and the library is cleaned up
        // last, after its sources are gone.
        AudioSourceLifecycle.onSourceDestroyed(source, generation);
        AL10.alDeleteSources(source);
        library.cleanup();
    }
}
