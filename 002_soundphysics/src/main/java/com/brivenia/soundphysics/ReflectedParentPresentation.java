package com.brivenia.soundphysics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Holds at most one reflected presentation position for each OpenAL source and generation.
 * The revision invalidates publications evaluated before a clear or configuration change.
 */
final class ReflectedParentPresentation {
    private static final ConcurrentMap<Integer, Presentation> ACTIVE = new ConcurrentHashMap<>();
    private static volatile long revision;

    private ReflectedParentPresentation() {}

    static long revision() { return revision; }

    static synchronized boolean publish(
            int source, long generation, long evaluatedRevision, Vec3 physical, Vec3 reflected) {
        // The revision check rejects results computed before a clear or configuration change, even
        // when the source generation still matches.
        if (evaluatedRevision != revision
                || !AudioSourceLifecycle.isCurrentGeneration(source, generation)) return false;
        Presentation published = new Presentation(generation, physical, reflected);
        // Generation is checked again inside compute, so a source recycled after the first check
        // keeps its previous entry rather than receiving a stale presentation.
        Presentation current = ACTIVE.compute(source, (ignored, previous) ->
                AudioSourceLifecycle.isCurrentGeneration(source, generation) ? published : previous);
        return current == published;
    }

    /** Records the physical position and returns the reflected one while the presentation is active. */
    static Vec3 position(int source, long generation, Vec3 physical) {
        Presentation current = ACTIVE.get(source);
        if (current == null || current.generation != generation
                || !AudioSourceLifecycle.isCurrentGeneration(source, generation)) return physical;
        // Position is stored even on inactive entries, so the scheduled reset restores the latest
        // physical position.
        current.physical = physical;
        if (!current.active) {
            // Deactivated presentations are dropped on their next use.
            ACTIVE.remove(source, current);
            return physical;
        }
        return current.reflected;
    }

    /** Removes this generation's presentation and returns its last physical position, or null. */
    static @Nullable Vec3 revoke(int source, long generation) {
        Presentation current = ACTIVE.get(source);
        // Removal is conditional on this exact instance, so revoking an older generation never
        // removes a newer generation's entry.
        return current != null && current.generation == generation
                && ACTIVE.remove(source, current) ? current.physical : null;
    }

    static synchronized void clear() {
        revision++;
        ACTIVE.clear();
    }

    /** Deactivates every presentation and schedules restoring its physical position on the OpenAL thread. */
    static synchronized void configurationChanged() {
        // Entries are flagged inactive immediately, so position() stops returning reflected
        // positions before the OpenAL-thread reset runs.
        revision++;
        long epoch = OpenAlContextLifecycle.epoch();
        ACTIVE.forEach((source, current) -> {
            current.active = false;
            OpenAlContextLifecycle.schedule(epoch, "ordinary reflection reset", () -> {
                // The reset runs only if the entry is still present and current. When position()
                // or revoke() removed it first, the physical position has already been restored by
                // the caller.
                if (ACTIVE.remove(source, current) && AudioSourceLifecycle.isCurrentGeneration(
                        source, current.generation)) {
                    SoundPhysics.setSoundPos(source, current.physical, null, null);
                }
            });
        });
    }

    private static final class Presentation {
        final long generation;
        final Vec3 reflected;
        volatile Vec3 physical;
        volatile boolean active = true;

        Presentation(long generation, Vec3 physical, Vec3 reflected) {
            this.generation = generation;
            this.physical = physical;
            this.reflected = reflected;
        }
    }
}
