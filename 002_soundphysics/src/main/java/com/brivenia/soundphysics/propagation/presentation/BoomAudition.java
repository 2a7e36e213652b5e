/*
 * Builds a synthetic sonic boom arrival four blocks in front of the camera and offers it to the
 * shared presentation controller, so a boom can be heard without any physical crossing. play
 * checks several gates in order: boom enablement and level, a two-second real-time cooldown, an
 * active world, and the game not being paused. It then builds the event key, the arrival, the
 * signature and the request, in that order, and advances the controller at the current game tick.
 * status combines distinct auxiliary source ids with native core bindings, and stop asks the
 * controller to drop audition-owned events.
 */
package com.brivenia.soundphysics.propagation.presentation;

import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.propagation.AcousticReceiveClock;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.SonicBoomArrival;
import com.brivenia.soundphysics.propagation.SonicBoomEventKey;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Audition path for boom presentation, independent of physical crossing detection. */
public final class BoomAudition {
    /**
     * Two seconds in nanoseconds; nextAllowed is set to this far past the nanoTime of an accepted
     * preview.
     */
    private static final long INTERVAL_NANOS = 2_000_000_000L;
    private static final String[] PROFILES = {"small", "medium", "large"};
    /**
     * Starts at zero, so the first call passes the cooldown check. It is only moved forward after
     * the controller accepts a request, so a rejected offer never starts a cooldown.
     */
    private static long nextAllowed;
    /**
     * Pre-incremented when each key is built, so the first preview gets sequence 1 and each later
     * one gets a new key.
     */
    private static long sequence;

    private BoomAudition() {
    }

    /**
     * category indexes PROFILES, scales and scarps, so only 0, 1 and 2 are valid. Any other value
     * throws when the arrival is built, after sequence has already been incremented.
     */
    public static String play(int category) {
        if (!BoomRuntime.enabled() || BoomRuntime.volume() == 0.0F) {
            return "Boom audition requires acoustic master, sound travel delay, sonic booms and a positive boom level.";
        }
        long real = System.nanoTime();
        if (real < nextAllowed) {
            return "Boom audition cooldown: two seconds between previews.";
        }
        Minecraft minecraft = Minecraft.getInstance();
        Entity camera = minecraft.getCameraEntity();
        if (minecraft.level == null || camera == null) {
            return "Boom audition requires an active world.";
        }
        if (BoomNativeControl.gamePaused()) {
            return "Boom audition waits until the game is resumed.";
        }
        // Game ticks divided by 20 gives seconds; for example, tick 24000 becomes 1200.0.
        double simulation = minecraft.level.getGameTime() / 20.0;
        Vec3 receiver = camera.getEyePosition();
        // The source sits 4 blocks along the view direction from the eye position.
        Vec3 source = receiver.add(camera.getLookAngle().scale(4.0));
        SonicBoomEventKey key = new SonicBoomEventKey(
                new PhysicalAcousticOwnerKey(OwnerKind.AERONAUTICS_CRAFT, "developer-pressure-preview"),
                1L, 1L, ++sequence, 1L);
        double[] scales = {16.0, 64.0, 96.0};
        double[] scarps = {4.0, 16.0, 24.0};
        // The second time argument is one second before reception, clamped to 0.0 so that an early
        // world time cannot go negative.
        SonicBoomArrival arrival = new SonicBoomArrival(
                key, simulation, Math.max(0.0, simulation - 1.0), source, new Vec3(411.6, 0.0, 0.0), 1.2,
                scales[category], scarps[category], 4.0, 0.0, 0.12, 2, true);
        // The signature is derived from the finished arrival because the request carries both of
        // them.
        BoomSignature signature = BoomSignature.from(arrival);
        BoomRequest request = new BoomRequest(
                arrival,
                new AcousticReceiveClock.Snapshot(simulation, real, 1.0, 1L, "developer_preview"),
                receiver, Vec3.ZERO, "audition_not_physical_detection", signature, 0L,
                OpenAlContextLifecycle.epoch(), true);
        SonicBoomPresentationController.OfferResult result = BoomRuntime.PRESENTATION.offer(request);
        // On refusal, returns the controller status with bank diagnostics and leaves the cooldown
        // untouched.
        if (!result.accepted()) {
            return "Boom audition: " + result.status() + "; " + PreparedBoomBank.INSTANCE.diagnostics();
        }
        nextAllowed = real + INTERVAL_NANOS;
        // Advances the controller to the current game tick only after acceptance.
        BoomRuntime.PRESENTATION.advance(minecraft.level.getGameTime());
        return "Boom preview requested: " + PROFILES[category]
                + ". This auditions the sound; physical crossing detection is a separate flight check.";
    }

    public static String status() {
        // Counts distinct positive auxiliary source ids across all multipath parents; ids of zero
        // or below are skipped, and a source shared by several parents counts once.
        long ordinarySources = MultipathAudioRenderer.snapshot().parents().stream()
                .flatMap(parent -> parent.auxiliaries().stream())
                .filter(auxiliary -> auxiliary.sourceId() > 0)
                .map(auxiliary -> auxiliary.sourceId())
                .distinct().count();
        // The observed total adds native core bindings, the size of the source map in
        // BoomNativeControl, to the auxiliary count.
        return "Boom enabled=" + BoomRuntime.enabled() + " level=" + BoomRuntime.volume() + " "
                + BoomRuntime.PRESENTATION.diagnostics()
                + " nativeCoreBindings=" + BoomNativeControl.allocatedCount()
                + " tails=0 allEnvironmentAuxSources=" + ordinarySources
                + " observedCoreAndEnvironmentSources=" + (ordinarySources + BoomNativeControl.allocatedCount()) + " "
                + PreparedBoomBank.INSTANCE.diagnostics();
    }

    public static String stop() {
        BoomRuntime.PRESENTATION.stopAuditions();
        return "Stopped preview-owned pressure events.";
    }
}
