/*
 * Admits sonic boom arrivals as playable sounds, limits how many may sound at once and starts them
 * through a backend in a fixed order. offer checks for duplicate keys, lateness, per-owner and
 * total limits, a prepared PCM lease and gain headroom, then registers the sound in both active
 * and pending. advance sorts pending and plays each entry. A stopped sound that still holds a
 * native channel reservation moves to retiring and keeps counting against the limits. expire frees
 * those slots and removes finished sounds, and it runs only inside offer, advance and maintain.
 */
package com.brivenia.soundphysics.propagation.presentation;

import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.propagation.AcousticReceiveClock;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.SonicBoomArrival;
import com.brivenia.soundphysics.propagation.SonicBoomEnergyBudget;
import com.brivenia.soundphysics.propagation.SonicBoomEventKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public final class SonicBoomPresentationController {
    public static final int MAX_CORES = 4;
    public static final int MAX_PER_OWNER = 2;
    public static final int MAX_PENDING = 16;
    public static final double PEAK_RESERVE = 0.75;
    /**
     * Earliest receive time plays first; every key field then breaks ties in turn, so sounds with
     * equal times start in a repeatable order.
     */
    private static final java.util.Comparator<ManagedSonicBoomSound> ORDER =
        java.util.Comparator.comparingDouble(
                (ManagedSonicBoomSound sound) -> sound.arrival().receiveTimeSeconds()
            )
            .thenComparing(sound -> sound.arrival().key().owner().kind().name())
            .thenComparing(sound -> sound.arrival().key().owner().stableIdentity())
            .thenComparingLong(sound -> sound.arrival().key().ownerIncarnation())
            .thenComparingLong(sound -> sound.arrival().key().motionEpoch())
            .thenComparingLong(sound -> sound.arrival().key().supportStartOrdinal())
            .thenComparingLong(sound -> sound.arrival().key().supportEndOrdinal())
            .thenComparingLong(sound -> sound.arrival().key().crossingOrdinal())
            .thenComparingLong(sound -> sound.arrival().key().listenerAcousticEpoch())
            .thenComparingLong(sound -> sound.arrival().key().mediumEpoch());
    private final SonicBoomPresentationBackend backend;
    private final PreparedBoomBank bank;
    /**
     * Admitted sounds that have not been stopped yet, keyed by event; pending holds those among
     * them still waiting for their first play.
     */
    private final LinkedHashMap<SonicBoomEventKey, ManagedSonicBoomSound> active =
        new LinkedHashMap<>();
    /**
     * Insertion-ordered record of offered keys, capped at 256, used to reject a repeat key even
     * after its sound has ended.
     */
    private final LinkedHashMap<SonicBoomEventKey, Boolean> consumed = new LinkedHashMap<>();
    private final ArrayList<ManagedSonicBoomSound> pending = new ArrayList<>();
    /**
     * Stopped sounds still holding a channel reservation; they count toward MAX_CORES and
     * MAX_PER_OWNER but not toward gain headroom.
     */
    private final ArrayList<ManagedSonicBoomSound> retiring = new ArrayList<>();
    private long acceptedEvents;
    private long duplicateRejects;
    private long ownerActiveRejects;
    private long capacityRejects;
    private long backendFailures;
    private long preparationMisses;
    private long lateRejects;

    public SonicBoomPresentationController(final SonicBoomPresentationBackend backend) {
        this(backend, PreparedBoomBank.INSTANCE);
    }

    public SonicBoomPresentationController(
        final SonicBoomPresentationBackend backend,
        final PreparedBoomBank bank
    ) {
        this.backend = Objects.requireNonNull(backend);
        this.bank = Objects.requireNonNull(bank);
    }

    /** Wraps a bare arrival in a request with a tick-derived compatibility clock. */
    public OfferResult offer(final SonicBoomArrival arrival, final long tick) {
        // One tick is taken as 1/20 s, so tick 100 becomes 5.0 receive seconds; the snapshot uses
        // rate 1.0 and the current nanoTime, with zero vectors and audition off.
        if (arrival == null || tick < 0L) {
            return this.result(OfferStatus.INVALID, null);
        }
        return this.offer(new BoomRequest(
            arrival,
            new AcousticReceiveClock.Snapshot(
                tick / 20.0,
                System.nanoTime(),
                1.0,
                1L,
                "compatibility"
            ),
            Vec3.ZERO,
            Vec3.ZERO,
            "compatibility_context",
            BoomSignature.from(arrival),
            0L,
            com.brivenia.soundphysics.OpenAlContextLifecycle.epoch(),
            false
        ));
    }

    public OfferResult offer(final BoomRequest request) {
        if (request == null) {
            return this.result(OfferStatus.INVALID, null);
        }
        this.expire(System.nanoTime());
        final SonicBoomEventKey key = request.arrival().key();
        // The key is recorded before any other check, so an offer later rejected as disabled,
        // late, over a limit or without headroom still makes a retry of the same key a duplicate.
        if (this.consumed.putIfAbsent(key, Boolean.TRUE) != null) {
            ++this.duplicateRejects;
            return this.result(OfferStatus.DUPLICATE_REJECTED, key);
        }
        // Keep only the most recent consumed keys.
        while (this.consumed.size() > 256) {
            // Re-offering a stored key does not move it, so eviction removes the key that was
            // first offered longest ago.
            this.consumed.remove(this.consumed.keySet().iterator().next());
        }
        if (!BoomRuntime.enabled()) return this.result(OfferStatus.DISABLED, key);
        if (BoomNativeControl.tooLate(System.nanoTime(), request.frontHostNanos(), 0L, 0L)) {
            ++this.lateRejects;
            return this.result(OfferStatus.LATE, key);
        }
        // The owner count spans active and retiring; with MAX_PER_OWNER at 2, a third overlapping
        // boom from one owner is rejected while two are still sounding or releasing.
        long ownerCount = this.active.keySet().stream()
            .filter(k -> k.owner().equals(key.owner()))
            .count();
        ownerCount += this.retiring.stream()
            .filter(s -> s.arrival().key().owner().equals(key.owner()))
            .count();
        if (ownerCount >= MAX_PER_OWNER) {
            ++this.ownerActiveRejects;
            return this.result(OfferStatus.OWNER_ALREADY_ACTIVE, key);
        }
        if (this.active.size() + this.retiring.size() >= MAX_CORES
            || this.pending.size() >= MAX_PENDING) {
            ++this.capacityRejects;
            return this.result(OfferStatus.OWNER_CAPACITY_REJECTED, key);
        }
        // The controller owns this lease until the sound is built; a headroom rejection closes it,
        // and on acceptance it passes to the new sound.
        final PreparedBoomBank.Lease lease = this.bank.acquire(request.signature());
        if (lease == null) {
            ++this.preparationMisses;
            return this.result(OfferStatus.PREPARATION_UNAVAILABLE, key);
        }
        double occupied = 0.0;
        // Only active sounds count toward the peak budget, each as authored gain times PCM peak.
        for (final ManagedSonicBoomSound sound : this.active.values()) {
            occupied += sound.authoredGain() * sound.lease().pcm().peak();
        }
        final float desired = request.audition()
            ? 0.24F
            : SonicBoomEnergyBudget.allocate(request.arrival()).boomGain();
        // Leave a minimum gain's worth of headroom for each slot still free after this one.
        final int remainingSlots = MAX_CORES - this.active.size() - this.retiring.size() - 1;
        final double reservedFloor = Math.max(0, remainingSlots) * 0.04;
        // Example: one active sound and none retiring leaves two free slots and a 0.08 floor; with
        // 0.3 occupied, 0.37 remains, and a 0.9 peak allows 0.411, so a desired 0.5 is cut to
        // 0.411.
        final float gain = (float) Math.min(
            desired,
            Math.max(0.0, PEAK_RESERVE - occupied - reservedFloor) / lease.pcm().peak()
        );
        // Counted under capacityRejects even though the status returned is HEADROOM_REJECTED.
        if (gain < 0.04F) {
            lease.close();
            ++this.capacityRejects;
            return this.result(OfferStatus.HEADROOM_REJECTED, key);
        }
        final ManagedSonicBoomSound sound = new ManagedSonicBoomSound(request, lease, gain);
        this.active.put(key, sound);
        this.pending.add(sound);
        ++this.acceptedEvents;
        return this.result(OfferStatus.ACCEPTED, key);
    }

    public AdvanceResult advance(final long tick) {
        // A negative tick dispatches nothing and leaves pending untouched, reporting it as an
        // invalid tick.
        if (tick < 0L) {
            return new AdvanceResult(0, this.pending.size(), this.activeOwnerCount(), true);
        }
        this.expire(System.nanoTime());
        int requested = 0;
        this.pending.sort(ORDER);
        for (final ManagedSonicBoomSound sound : this.pending) {
            try {
                // The sound is marked dispatched before play. If play throws, the sound is
                // finished and its source marked destroyed, but it stays in active until expire
                // finds it terminal.
                sound.nativeControl().dispatched();
                this.backend.play(sound);
                ++requested;
            } catch (final RuntimeException failure) {
                ++this.backendFailures;
                sound.finish();
                sound.nativeControl().sourceDestroyed();
            }
        }
        // Pending is emptied whether each play succeeded or not, so a failed sound is never
        // retried.
        this.pending.clear();
        return new AdvanceResult(requested, 0, this.activeOwnerCount(), false);
    }

    private void expire(final long now) {
        // Retiring sounds leave only once their channel reservation is released, which frees their
        // slot for the capacity check.
        this.retiring.removeIf(sound -> !sound.nativeControl().holdsChannelReservation());
        final java.util.Iterator<ManagedSonicBoomSound> iterator = active.values().iterator();
        while (iterator.hasNext()) {
            final ManagedSonicBoomSound sound = iterator.next();
            // Sounds that passed their start window without starting are removed like terminal
            // ones and counted as late.
            final boolean unboundLate = sound.nativeControl().expiredUnstarted(now);
            if (sound.nativeControl().terminal() || unboundLate) {
                if (unboundLate) ++this.lateRejects;
                this.stop(sound);
                this.pending.remove(sound);
                iterator.remove();
            }
        }
    }

    private void stop(final ManagedSonicBoomSound sound) {
        // The sound is finished before the backend stop, and a backend failure is counted, not
        // rethrown, so cleanup continues for the remaining sounds.
        sound.finish();
        try {
            this.backend.stop(sound);
        } catch (final RuntimeException failure) {
            ++this.backendFailures;
        }
        if (sound.nativeControl().holdsChannelReservation() && !this.retiring.contains(sound)) {
            this.retiring.add(sound);
        }
    }

    public void clear() {
        // Retiring sounds are kept, so their reserved channels still count against the limits.
        for (final ManagedSonicBoomSound sound : this.active.values()) this.stop(sound);
        this.active.clear();
        this.pending.clear();
    }

    public void pause(final boolean paused, final long now) {
        for (final ManagedSonicBoomSound sound : this.active.values()) {
            sound.nativeControl().pause(paused, now);
        }
    }

    public void maintain() {
        this.expire(System.nanoTime());
    }

    public void stopAuditions() {
        final java.util.Iterator<ManagedSonicBoomSound> iterator = this.active.values().iterator();
        while (iterator.hasNext()) {
            final ManagedSonicBoomSound sound = iterator.next();
            if (sound.request().audition()) {
                this.stop(sound);
                this.pending.remove(sound);
                iterator.remove();
            }
        }
    }

    /**
     * Stops this owner's sounds from any other incarnation and keeps only those matching the given
     * one.
     */
    public void retainOwnerIncarnation(
        final PhysicalAcousticOwnerKey owner,
        final long incarnation
    ) {
        final java.util.Iterator<ManagedSonicBoomSound> iterator = this.active.values().iterator();
        while (iterator.hasNext()) {
            final ManagedSonicBoomSound sound = iterator.next();
            if (sound.arrival().key().owner().equals(owner)
                && sound.arrival().key().ownerIncarnation() != incarnation) {
                this.stop(sound);
                this.pending.remove(sound);
                iterator.remove();
            }
        }
    }

    /**
     * No backend stop calls are made; all three collections are emptied, including retiring, which
     * frees every slot at once.
     */
    public void invalidate() {
        for (final ManagedSonicBoomSound sound : this.active.values()) {
            sound.nativeControl().sourceDestroyed();
        }
        for (final ManagedSonicBoomSound sound : this.retiring) {
            sound.nativeControl().sourceDestroyed();
        }
        this.active.clear();
        this.pending.clear();
        this.retiring.clear();
    }

    public int activeOwnerCount() {
        // Counts distinct owners among active sounds only; retiring sounds are left out.
        return (int) this.active.keySet().stream()
            .map(SonicBoomEventKey::owner)
            .distinct()
            .count();
    }

    public int pendingLayerCount() {
        return this.pending.size();
    }

    /**
     * cores is active plus retiring, the same total that the capacity check uses.
     */
    public Diagnostics diagnostics() {
        return new Diagnostics(
            this.activeOwnerCount(),
            this.pending.size(),
            this.acceptedEvents,
            this.duplicateRejects,
            this.ownerActiveRejects,
            this.capacityRejects,
            this.backendFailures,
            this.preparationMisses,
            this.lateRejects,
            this.active.size() + this.retiring.size()
        );
    }

    private OfferResult result(final OfferStatus status, final SonicBoomEventKey key) {
        // The budget field is always null in results built here.
        return new OfferResult(status, key, null, this.activeOwnerCount(), this.pending.size());
    }

    public enum OfferStatus {
        ACCEPTED,
        INVALID,
        DUPLICATE_REJECTED,
        OWNER_ALREADY_ACTIVE,
        OWNER_CAPACITY_REJECTED,
        PREPARATION_UNAVAILABLE,
        HEADROOM_REJECTED,
        LATE,
        DISABLED
    }

    public record OfferResult(
        OfferStatus status,
        SonicBoomEventKey key,
        SonicBoomEnergyBudget budget,
        int activeOwners,
        int pendingLayers
    ) {
        public boolean accepted() {
            return this.status == OfferStatus.ACCEPTED;
        }
    }

    public record AdvanceResult(
        int requestedLayers,
        int pendingLayers,
        int activeOwners,
        boolean invalidTick
    ) {
    }

    public record Diagnostics(
        int activeOwners,
        int pendingLayers,
        long acceptedEvents,
        long duplicateRejects,
        long ownerActiveRejects,
        long capacityRejects,
        long backendFailures,
        long preparationMisses,
        long lateRejects,
        int cores
    ) {
    }
}
