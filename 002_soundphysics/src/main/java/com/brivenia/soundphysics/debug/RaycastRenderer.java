package com.brivenia.soundphysics.debug;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.phys.Vec3;

/**
 * Collects the sound-bounce rays the acoustic path traced, for drawing in the world when the
 * render_sound_bounces setting is on. At most sound_physics_max_debug_rays_per_tick rays are
 * queued; older rays expire first.
 */
public final class RaycastRenderer {
    /**
     * Guarded by the class lock, like the counters; every method that touches them is
     * synchronized.
     */
    private static final Deque<Ray> RAYS = new ArrayDeque<>();
    private static long soundBounceRequests;
    private static long raysAdded;
    private static long filteredByConfig;
    private static long raysExpired;

    private RaycastRenderer() {
    }

    public record Ray(Vec3 from, Vec3 to, int color) {
    }

    public record Snapshot(long soundBounceRequests, long occlusionRequests, long raysAdded, int queuedRays,
                           String renderMode, String rayFilter, long filteredByConfig, long filteredByDistance,
                           long filteredMissingClient, long filteredByRayFilter, long renderCalls, long raysExpired,
                           long raysDrawn, boolean externalHookInstalled) {
    }

    public static boolean soundBounceRenderingActive() {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        return config != null && config.renderSoundBounces.get();
    }

    public static synchronized void addSoundBounceRay(Vec3 from, Vec3 to, int color) {
        soundBounceRequests++;
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (config == null || !config.renderSoundBounces.get()) {
            filteredByConfig++;
            return;
        }
        // A negative setting counts as zero, so every ray is queued and immediately expired, and
        // both counters still rise.
        int limit = Math.max(0, config.soundPhysicsMaxDebugRaysPerTick.get());
        RAYS.addLast(new Ray(from, to, color));
        raysAdded++;
        // The limit is read on each add, so lowering it trims the oldest rays on the next add, not
        // at once.
        while (RAYS.size() > limit) {
            RAYS.removeFirst();
            raysExpired++;
        }
    }

    /** No world renderer draws here, so the render counters stay at zero. */
    public static synchronized Snapshot snapshot() {
        return new Snapshot(soundBounceRequests, 0L, raysAdded, RAYS.size(),
                soundBounceRenderingActive() ? "sound_bounces" : "off", "all", filteredByConfig, 0L,
                0L, 0L, 0L, raysExpired, 0L, false);
    }
}
