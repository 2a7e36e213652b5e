/*
 * Records four seconds of an emitter moving at 50 blocks per second along x, 300 blocks out on z.
 * It then resolves what a listener at the origin hears at 4 s. The result must be an exact
 * propagated presentation, placed where the emitter was when the sound left it, with a delay equal
 * to that distance over the speed of sound.
 */
package com.brivenia.soundphysics.propagation.runtime;

import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.propagation.AcousticEmissionHistory;
import com.brivenia.soundphysics.propagation.AcousticPresentation;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.PlaybackState;
import com.brivenia.soundphysics.propagation.SampleQuality;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FiniteSpeedPresentationTest {
    private static final double C = 343.0;
    private static final Vec3 START = new Vec3(-100.0, 0.0, 300.0);
    private static final Vec3 VELOCITY = new Vec3(50.0, 0.0, 0.0);

    @Test
    void movingEmitterIsHeardWhereItWasWhenTheSoundLeftIt() {
        AcousticEmissionHistory history = new AcousticEmissionHistory();
        // 81 samples, one per 20 Hz tick from 0 to 4 s, each holding the emitter's position at
        // that time.
        for (int tick = 0; tick <= 80; tick++) {
            Vec3 position = START.add(VELOCITY.scale(tick / 20.0));
            history.append(tick / 20.0, tick, Level.OVERWORLD, 1L, 1L, position, VELOCITY, true,
                    new LongRangeEmitterGeometry.Point(position), 1.0F, 1.0F, 1.0F, PlaybackState.PLAYING,
                    "overworld", SampleQuality.AUTHORITATIVE);
        }
        AcousticVoiceKey voice = new AcousticVoiceKey(new PhysicalAcousticOwnerKey(OwnerKind.GENERIC, "test"),
                LongRangeEmitterKey.of("test_emitter", 1), "body");

        // The receive time equals the last sample's time, so the emission moment falls inside the
        // recorded history.
        double receive = 4.0;
        CoherentDelayedPresentationResult result = new CoherentDelayedPresentationCursor()
                .resolve(voice, history, Vec3.ZERO, receive, C, Level.OVERWORLD, 1L);

        assertEquals(CoherentDelayedPresentationStatus.EXACT_PROPAGATED, result.status());
        AcousticPresentation presentation = result.presentation();
        double delay = presentation.totalDelaySeconds();
        // The sound left the emitter at receive - delay, from where the emitter was then, and the
        // delay is that distance over the speed of sound (about 0.9 s for these ~320 blocks).
        Vec3 retarded = START.add(VELOCITY.scale(receive - delay));
        // Solving it, the delay comes to about 0.89 s: the sound left at about 3.11 s from x ≈
        // 55.5, about 305 blocks away, and 305 / 343 ≈ 0.89.
        assertEquals(0.0, presentation.position().distanceTo(retarded), 1.0e-3);
        assertEquals(retarded.length() / C, delay, 1.0e-4);
        assertEquals(0.9, delay, 0.05);
    }
}
