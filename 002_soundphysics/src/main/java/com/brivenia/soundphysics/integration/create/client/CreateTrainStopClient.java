/*
 * Resolves server-reported train stop transitions on the client into supplemental stop sounds.
 * `accept` filters each payload for staleness and duplicate sequences, then queues it in
 * `PENDING`. Each client tick, `processPending` waits for a matching native sound observation or a
 * heartbeat. It then computes a direct amplitude from `TrainStopMath` and either records a muted
 * decision or starts a composite of component voices. `submitMixGroups` hands active composites to
 * the soundscape mix budget and logs the first applied scale. All state is static and tied to
 * `observedLevel`; a level change, lifecycle reset or disabled config clears or stops parts of it.
 */
package com.brivenia.soundphysics.integration.create.client;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.integration.create.network.CreateTrainStopPayload;
import com.brivenia.soundphysics.longrange.TrainSoundscapeEnergyBudget;
import com.brivenia.soundphysics.longrange.TrainStopMath;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class CreateTrainStopClient {
    /**
     * Caps both the queued transitions in `PENDING` and the number of train/dimension entries kept
     * in `LATEST`.
     */
    private static final int MAX_TRACKED_TRANSITIONS = 256;
    /**
     * Highest sequence seen per train and dimension, with the game tick it was recorded at;
     * `accept` rejects any sequence at or below it, and entries expire after 400 ticks.
     */
    private static final Map<TrainDimensionKey, SeenEvent> LATEST = new HashMap<>();
    /**
     * A `LinkedHashMap`, so `processPending` walks queued transitions in the order they arrived.
     */
    private static final LinkedHashMap<TransitionKey, PendingEvent> PENDING = new LinkedHashMap<>();
    /**
     * Transitions already resolved or rejected at the cap, keyed to the tick they were closed;
     * they block a redelivered payload for 400 ticks.
     */
    private static final Map<TransitionKey, Long> TOMBSTONES = new HashMap<>();
    /**
     * Composites currently sounding; `playSupplemental` keeps this at no more than 2 composites
     * and 6 component voices in total.
     */
    private static final List<ActiveComposite> ACTIVE = new ArrayList<>();
    /**
     * Bounded history of per-observation detail strings shown by `diagnosticsLines`, trimmed to
     * `MAX_RECENT_NATIVE_OBSERVATIONS` oldest-first.
     */
    private static final Deque<String> RECENT_NATIVE_OBSERVATIONS = new ArrayDeque<>();
    private static final int MAX_RECENT_NATIVE_OBSERVATIONS = 64;
    /**
     * The level all other state belongs to; a different level instance wipes the state so
     * sequences from one world never dedupe another's.
     */
    private static ClientLevel observedLevel;

    /**
     * Running counters for diagnostics; `clear` leaves them untouched, so they accumulate across
     * worlds.
     */
    private static long received;
    private static long played;
    private static long nativeReconciled;
    private static long duplicateNativeReview;
    private static long staleDropped;
    private static long duplicateDropped;
    private static long pendingDropped;
    private static long voiceDropped;
    /**
     * Written from the client tick paths and read by `diagnosticsLines`; volatile makes the latest
     * write visible to any reading thread.
     */
    private static volatile String lastReason = "none";

    private CreateTrainStopClient() {
    }

    /**
     * Entry point for a received payload. It is ignored with no counter change when there is no
     * level or player, the dimension differs from the current one, or the feature is disabled.
     */
    public static void accept(CreateTrainStopPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null
                || !minecraft.level.dimension().location().equals(payload.dimension()) || !enabled()) {
            return;
        }
        // Compared by reference, so rejoining or changing dimension yields a new level object and
        // triggers a full reset before this payload is counted.
        if (observedLevel != minecraft.level) {
            clear();
            observedLevel = minecraft.level;
        }
        received++;
        long now = minecraft.level.getGameTime();
        // Only past ticks can be stale: at `now`=1000 a payload stamped 950 is 50 ticks old and
        // dropped, while one stamped 1010 passes. The observer window is closed so that transition
        // is not matched later.
        if (now >= payload.serverTick() && now - payload.serverTick() > 40L) {
            staleDropped++;
            lastReason = "stale_event";
            CreateTrainStopNativeObserver.closeWindow(payload.trainId(), payload.dimension(), payload.serverTick(), now);
            return;
        }
        TrainDimensionKey dimensionKey = new TrainDimensionKey(payload.trainId(), payload.dimension());
        TransitionKey transitionKey = new TransitionKey(
                payload.trainId(), payload.dimension(), payload.sequence());
        SeenEvent latest = LATEST.get(dimensionKey);
        // `&&` binds tighter than `||`, so the sequence test applies only when a latest entry
        // exists. With latest sequence 7, a payload with sequence 7 or 5 is dropped.
        if (TOMBSTONES.containsKey(transitionKey) || PENDING.containsKey(transitionKey)
                || latest != null && payload.sequence() <= latest.sequence()) {
            duplicateDropped++;
            lastReason = "duplicate_sequence";
            return;
        }
        // Recorded before the ceiling check, so even a rejected transition advances `LATEST` and a
        // resend of it is treated as a duplicate.
        observe(dimensionKey, payload.sequence(), now);
        // At the ceiling the transition is tombstoned instead of queued, so it can neither be
        // queued nor played later.
        if (PENDING.size() >= MAX_TRACKED_TRANSITIONS) {
            pendingDropped++;
            TOMBSTONES.put(transitionKey, now);
            lastReason = "pending_transition_ceiling";
            CreateTrainStopNativeObserver.closeWindow(payload.trainId(), payload.dimension(), payload.serverTick(), now);
            return;
        }
        PENDING.put(transitionKey, new PendingEvent(transitionKey, payload, now));
    }

    /**
     * Per-tick driver. The level check runs even when the level is null, so leaving a world clears
     * all state. The steps run in order: resolve queued events, free finished composites, then
     * push the remaining ones to the mix budget.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != observedLevel) {
            clear();
            observedLevel = minecraft.level;
        }
        if (minecraft.level == null) {
            return;
        }
        // Disabling mid-session stops any playing voices and drops queued events every tick while
        // the config stays off.
        if (!enabled()) {
            onLongRangeDisabled();
            return;
        }
        long gameTick = minecraft.level.getGameTime();
        processPending(minecraft, gameTick);
        pruneVoices(minecraft);
        submitMixGroups();
        // Expiry uses the same 400-tick window for tombstones and latest sequences; a tombstone
        // written at tick 1000 is removed at tick 1401.
        TOMBSTONES.entrySet().removeIf(entry -> gameTick - entry.getValue() > 400L);
        LATEST.entrySet().removeIf(entry -> gameTick - entry.getValue().gameTick() > 400L);
    }

    /**
     * Clears everything and forgets the level, so the next tick or payload adopts whatever level
     * is current at that point.
     */
    public static void resetForLifecycle() {
        clear();
        observedLevel = null;
    }

    /** Long-range rollback stops owned Minecraft sound instances. */
    public static void onLongRangeDisabled() {
        // Each component sound is stopped through the sound manager and also marked finished.
        // Queued events are dropped without tombstones, but `accept` already stored their
        // sequences in `LATEST`, so a redelivery within the expiry window is still rejected.
        Minecraft minecraft = Minecraft.getInstance();
        ACTIVE.stream().flatMap(active -> active.components.stream())
                .forEach(component -> {
                    minecraft.getSoundManager().stop(component.sound);
                    component.sound.finish();
                });
        ACTIVE.clear();
        PENDING.clear();
        lastReason = "long_range_disabled";
    }

    /** Resets only client audio presentation; durable receipt tombstones prevent duplicate play. */
    public static void resetAudioPresentationForLifecycle() {
        // Unlike `clear`, this keeps `PENDING`, `TOMBSTONES`, `LATEST` and the counters. Only
        // playing sounds and native/heartbeat evidence are discarded.
        Minecraft minecraft = Minecraft.getInstance();
        ACTIVE.stream().flatMap(active -> active.components.stream())
                .forEach(component -> {
                    minecraft.getSoundManager().stop(component.sound);
                    component.sound.finish();
                });
        ACTIVE.clear();
        // Because the heartbeat store is cleared below, queued events forget their earlier
        // heartbeat evidence and must observe it again before being treated as loaded.
        PENDING.values().forEach(pending -> {
            pending.loadedHeartbeatObserved = false;
            pending.bestHeartbeatAge = Long.MAX_VALUE;
        });
        CreateNativeAudioHeartbeat.clear();
        CreateTrainStopNativeObserver.clear();
        RECENT_NATIVE_OBSERVATIONS.clear();
    }

    /**
     * Produces one summary line followed by up to 64 recent native observation lines. The `/2` and
     * `/6` figures are written as literals that match the ceilings in `playSupplemental`. The
     * returned list is unmodifiable.
     */
    public static List<String> diagnosticsLines() {
        int activeComponents = ACTIVE.stream().mapToInt(active -> active.components.size()).sum();
        CreateTrainStopNativeObserver.Diagnostics nativeDiagnostics =
                CreateTrainStopNativeObserver.diagnostics();
        ArrayList<String> lines = new ArrayList<>();
        lines.add("Create train stop client: received=" + received
                + " played=" + played + " nativeReconciled=" + nativeReconciled
                + " duplicateNativeReview=" + duplicateNativeReview
                + " staleDropped=" + staleDropped
                + " duplicateDropped=" + duplicateDropped
                + " pendingDropped=" + pendingDropped
                + " voiceDropped=" + voiceDropped
                + " pending=" + PENDING.size() + "/" + MAX_TRACKED_TRANSITIONS
                + " tombstones=" + TOMBSTONES.size()
                + " activeComposites=" + ACTIVE.size() + "/2"
                + " componentVoices=" + activeComponents
                + "/6"
                + " nativeObservations=" + nativeDiagnostics.observations()
                + " consumedClusters=" + nativeDiagnostics.consumedTransitions()
                + " closedWindows=" + nativeDiagnostics.closedWindowCount()
                + " duplicateClusters=" + nativeDiagnostics.duplicateNativeComposites()
                + " lateObservations=" + nativeDiagnostics.lateObservations()
                + " consumedLateObservations=" + nativeDiagnostics.consumedObservations()
                + " observationOnly=true nativeCallsControlled=false"
                + " lastReason=" + lastReason);
        RECENT_NATIVE_OBSERVATIONS.forEach(value -> lines.add("nativeStopObservation: " + value));
        return List.copyOf(lines);
    }

    /**
     * Test hook that runs the same reset as a world change, but without touching `observedLevel`.
     */
    static void clearForTests() {
        clear();
    }

    /**
     * Without a player nothing resolves, and queued events simply age until a player exists.
     */
    private static void processPending(Minecraft minecraft, long now) {
        if (minecraft.player == null) {
            return;
        }
        Iterator<Map.Entry<TransitionKey, PendingEvent>> iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TransitionKey, PendingEvent> entry = iterator.next();
            PendingEvent pending = entry.getValue();
            CreateTrainStopPayload payload = pending.payload;
            CreateNativeAudioHeartbeat.Snapshot heartbeat = CreateNativeAudioHeartbeat.snapshot(
                    payload.trainId(), payload.dimension(), now);
            // Heartbeat evidence accumulates across ticks; once seen, the event counts as loaded
            // even if later snapshots are absent.
            if (heartbeat.present()) {
                pending.observeHeartbeat(heartbeat.ageTicks());
            }
            CreateTrainStopNativeObserver.Match match = CreateTrainStopNativeObserver.match(
                    payload.trainId(), payload.dimension(), payload.serverTick(), payload.position(), now);
            // Clamped so that a game time below the receive tick gives an age of 0 rather than a
            // negative value.
            long pendingAge = Math.max(0L, now - pending.receivedClientTick);
            // The event stays queued while no native match exists and `waitingForNative` still
            // asks to wait; a match ends the wait at once.
            if (match == null
                    && TrainStopMath.waitingForNative(pendingAge, pending.loadedHeartbeatObserved)) {
                continue;
            }
            // Removal goes through the iterator, because removing from the map directly while
            // iterating would throw `ConcurrentModificationException`.
            iterator.remove();
            // Every resolved transition is tombstoned, whatever the outcome below, so a resend
            // cannot play it a second time.
            TOMBSTONES.put(entry.getKey(), now);
            if (match == null) {
                CreateTrainStopNativeObserver.closeWindow(
                        payload.trainId(), payload.dimension(), payload.serverTick(), now);
            }

            // Distance is measured from the camera position to the payload's stop position, not
            // from the player entity.
            Vec3 listener = minecraft.gameRenderer.getMainCamera().getPosition();
            double logicalDistance = payload.position().distanceTo(listener);
            boolean nativeObserved = match != null;
            // A native match counts as proof the train is loaded on this client, even without a
            // heartbeat.
            boolean heartbeatLoaded = nativeObserved || pending.loadedHeartbeatObserved;
            if (nativeObserved) {
                nativeReconciled++;
            }
            if (match != null && match.duplicateNativeComposite()) {
                duplicateNativeReview++;
            }
            // A negative configured level is clamped to 0, which later yields the
            // `stop_level_muted` reason.
            double stopLevel = Math.max(0.0D,
                    SoundPhysicsMod.CONFIG.trainStopLevel.get().doubleValue());
            // The baseline is the configured attenuation factor only while the quality policy is
            // enabled; otherwise it is 1.0.
            double targetBaseline = SoundPhysicsMod.CONFIG.quality.policy().enabled()
                    ? SoundPhysicsMod.CONFIG.attenuationFactor.get().floatValue() : 1.0D;
            List<Double> nativeAmplitudes = match == null
                    ? List.of()
                    : nativeAmplitudes(pending, match, listener, targetBaseline, now);
            // `loadedDecision` stays null for unloaded trains; every later use of it is guarded by
            // `heartbeatLoaded`.
            TrainStopMath.LoadedSteamDecision loadedDecision = heartbeatLoaded
                    ? TrainStopMath.loadedSteamSupplement(
                    logicalDistance, payload.releaseScale(), stopLevel, nativeAmplitudes, targetBaseline)
                    : null;
            double direct = heartbeatLoaded
                    ? loadedDecision.supplementAmplitude()
                    : TrainStopMath.unloadedDirectAmplitude(
                    logicalDistance, payload.releaseScale(), stopLevel);
            // Reasons are checked in priority order: muted level first, then a missing observation
            // inside native range, then native power already covering the target, otherwise an
            // unloaded event out of range.
            if (direct <= 0.0D) {
                lastReason = stopLevel <= 0.0D
                        ? "stop_level_muted"
                        : heartbeatLoaded
                        && loadedDecision.missingObservationWithinNativeRange()
                        ? "loaded_missing_observation_within_native_range"
                        : heartbeatLoaded
                        ? "loaded_native_power_covers_target"
                        : "outside_component_ranges";
                recordDecision(pending, match, logicalDistance, 0.0D, List.of(), lastReason, now,
                        0.0D, loadedDecision);
                continue;
            }
            // Names the path that produced a positive amplitude; it is stored on the composite and
            // reported when the mix budget first applies.
            String reason = heartbeatLoaded
                    ? (nativeObserved
                    ? "loaded_complementary_steam"
                    : "loaded_missing_observation_half_complement")
                    : "unloaded_fallback";
            playSupplemental(minecraft, pending, match, logicalDistance, direct, heartbeatLoaded,
                    reason, now, loadedDecision, targetBaseline);
        }
    }

    /**
     * Splits `direct` into per-component voices and admits them as a single unit. For example, a
     * direct amplitude of 0.8 and a share of 0.25 give a component amplitude of 0.2.
     */
    private static void playSupplemental(Minecraft minecraft, PendingEvent pending,
                                         CreateTrainStopNativeObserver.Match match,
                                         double logicalDistance, double direct,
                                         boolean heartbeatLoaded, String reason, long now,
                                         TrainStopMath.LoadedSteamDecision loadedDecision,
                                         double targetBaseline) {
        // Pruning first frees capacity held by composites whose voices have all finished.
        pruneVoices(minecraft);
        Map<TrainStopMath.Component, Double> shares =
                TrainStopMath.normalizedComponentShares(logicalDistance, heartbeatLoaded);
        ArrayList<ComponentSpec> specs = new ArrayList<>();
        shares.forEach((component, share) -> {
            double amplitude = direct * share;
            float markerVolume = heartbeatLoaded
                    ? TrainStopMath.loadedSteamMarkerVolume(logicalDistance, amplitude, targetBaseline)
                    : TrainStopMath.markerVolume(component, logicalDistance, amplitude);
            // Components whose marker volume is not positive are left out entirely, so a composite
            // can have fewer voices than there are shares.
            if (markerVolume > 0.0F) {
                specs.add(new ComponentSpec(component, share, amplitude, markerVolume));
            }
        });
        int activeComponents = ACTIVE.stream().mapToInt(active -> active.components.size()).sum();
        if (specs.isEmpty()) {
            lastReason = "outside_component_ranges";
            recordDecision(pending, match, logicalDistance, 0.0D, List.of(),
                    lastReason, now, 0.0D, loadedDecision);
            return;
        }
        // At most 2 composites and 6 component voices; a composite is admitted whole or not at all.
        if (ACTIVE.size() >= 2
                || activeComponents + specs.size() > 6) {
            voiceDropped++;
            lastReason = "supplemental_voice_ceiling_atomic_reject";
            // A rejected composite is logged with `direct` squared as its pre-power and 0 as its
            // post-power; its transition is already tombstoned, so it is never retried.
            recordDecision(pending, match, logicalDistance, direct * direct, specs,
                    lastReason, now, 0.0D, loadedDecision);
            return;
        }
        // Sounds are constructed only after admission passes, so a rejection creates no sound
        // objects.
        ArrayList<ComponentVoice> voices = new ArrayList<>(specs.size());
        for (ComponentSpec spec : specs) {
            ManagedTrainStopSound sound = new ManagedTrainStopSound(
                    pending.payload.position(), spec.component, spec.markerVolume);
            voices.add(new ComponentVoice(sound, spec));
        }
        ActiveComposite active = new ActiveComposite(
                pending, match, logicalDistance, direct, reason, now, voices, loadedDecision);
        ACTIVE.add(active);
        voices.forEach(component -> minecraft.getSoundManager().play(component.sound));
        // Counts composites, not individual voices.
        played++;
        lastReason = reason;
    }

    /**
     * Re-submitted every tick for each active composite. Voice weights are powers, meaning
     * amplitude squared. The callback applies the returned scale to every voice of the composite.
     */
    private static void submitMixGroups() {
        for (ActiveComposite composite : ACTIVE) {
            ArrayList<TrainSoundscapeEnergyBudget.VoiceShare> voices = new ArrayList<>();
            composite.components.forEach(component -> voices.add(new TrainSoundscapeEnergyBudget.VoiceShare(
                    component.spec.component.name().toLowerCase(Locale.ROOT),
                    component.spec.directAmplitude * component.spec.directAmplitude)));
            TrainSoundscapeEnergyBudget.LogicalRequest request =
                    TrainSoundscapeEnergyBudget.LogicalRequest.fromVoices(
                            composite.logicalKey(),
                            TrainSoundscapeEnergyBudget.Pool.TRANSIENT,
                            new TrainSoundscapeEnergyBudget.LogicalOwner(
                                    composite.pending.payload.trainId(), composite.pending.payload.dimension()),
                            voices);
            CreateTrainSoundscapeMixClient.submit(request, scale -> {
                composite.components.forEach(component -> component.sound.applyBudgetScale(scale));
                // Only the first applied scale is logged. With a logical amplitude of 0.5 and a
                // scale of 0.8, pre-power is 0.25 and post-power is 0.25 × 0.64 = 0.16.
                if (!composite.budgetRecorded) {
                    composite.budgetRecorded = true;
                    // Pre-power comes from the composite's single logical amplitude, not from the
                    // sum of its component powers.
                    double prePower = composite.logicalDirectAmplitude * composite.logicalDirectAmplitude;
                    double postPower = prePower * scale * scale;
                    recordDecision(composite.pending, composite.match, composite.distance, prePower,
                            composite.components.stream().map(component -> component.spec).toList(),
                            composite.reason, composite.resolvedClientTick, postPower,
                            composite.loadedSteam);
                }
            });
        }
    }

    /**
     * Converts each member of a matched native cluster into an amplitude at the listener. Each
     * member is also logged to the recent list and the flight recorder, so diagnostics show
     * exactly what fed the loaded decision.
     */
    private static List<Double> nativeAmplitudes(PendingEvent pending,
                                                 CreateTrainStopNativeObserver.Match match,
                                                 Vec3 listener, double targetBaseline, long now) {
        ArrayList<Double> amplitudes = new ArrayList<>(match.observations().size());
        for (var observation : match.observations()) {
            double listenerDistance = listener.distanceTo(observation.exactSoundLocation());
            // Distance between the server-reported stop position and the native sound location;
            // used only in the diagnostic detail.
            double payloadDelta = pending.payload.position().distanceTo(observation.exactSoundLocation());
            double amplitude = TrainStopMath.runtimeNativeSteamAmplitude(
                    listenerDistance, observation.releaseScale(), targetBaseline);
            // A non-finite result is replaced by 0 so it cannot turn the loaded-steam sums into
            // NaN or infinity.
            if (!Double.isFinite(amplitude)) {
                amplitude = 0.0D;
            }
            amplitudes.add(amplitude);
            String detail = "cluster=" + match.key().diagnosticId()
                    + " observation=" + observation.observationId()
                    + " nativeTick=" + match.key().nativeGameTick()
                    + " tickDelta=" + match.tickDelta()
                    + " geometryDelta=" + format(payloadDelta)
                    + " exactPosition=" + observation.exactSoundLocation()
                    + " listenerDistance=" + format(listenerDistance)
                    + " carriage=" + observation.carriageIndex()
                    + " entity=" + observation.entityId()
                    + " release=" + format(observation.releaseScale())
                    + " amplitude=" + format(amplitude)
                    + " power=" + format(amplitude * amplitude)
                    + " duplicate=" + observation.duplicateNativeAtObservation()
                    + " late=" + observation.lateAtObservation()
                    + " consumedAtObservation=" + observation.consumedAtObservation()
                    + " consumedCluster=true";
            rememberNativeObservation(detail);
            SpraFlightRecorderHooks.stopReconciliation(
                    pending.payload.trainId().toString(),
                    pending.payload.dimension().toString(),
                    match.key().diagnosticId(),
                    "native_observation_member",
                    match.key().nativeGameTick(),
                    pending.payload.serverTick(),
                    listenerDistance,
                    amplitude * amplitude,
                    detail,
                    now);
        }
        // Returned as an unmodifiable copy, in the same order as `match.observations()`.
        return List.copyOf(amplitudes);
    }

    /**
     * Keeps the newest 64 entries; adding a 65th removes the oldest.
     */
    private static void rememberNativeObservation(String detail) {
        RECENT_NATIVE_OBSERVATIONS.addLast(detail);
        while (RECENT_NATIVE_OBSERVATIONS.size() > MAX_RECENT_NATIVE_OBSERVATIONS) {
            RECENT_NATIVE_OBSERVATIONS.removeFirst();
        }
    }

    /**
     * Convenience overload that records no post-budget power and no loaded-steam decision.
     */
    private static void recordDecision(PendingEvent pending,
                                       CreateTrainStopNativeObserver.Match match,
                                       double distance, double prePower,
                                       List<ComponentSpec> components, String reason,
                                       long now) {
        recordDecision(pending, match, distance, prePower, components, reason, now, 0.0D, null);
    }

    /**
     * Writes one reconciliation record. A native tick of -1 and the text "none" mark the absence
     * of a match; `heartbeatAge` reads "none" while it still holds `Long.MAX_VALUE`. The
     * loaded-steam fields are appended only when a decision exists.
     */
    private static void recordDecision(PendingEvent pending,
                                       CreateTrainStopNativeObserver.Match match,
                                       double distance, double prePower,
                                       List<ComponentSpec> components, String reason,
                                       long now, double postPower,
                                       TrainStopMath.LoadedSteamDecision loadedDecision) {
        // Lists the admitted components as `name:share`, for example `[steam:0.25000000]`; the
        // list is empty for muted or out-of-range decisions.
        String admitted = components.stream().map(component -> component.component.name()
                        .toLowerCase(Locale.ROOT) + ":" + format(component.normalizedShare))
                .toList().toString();
        SpraFlightRecorderHooks.stopReconciliation(
                pending.payload.trainId().toString(),
                pending.payload.dimension().toString(),
                transitionId(pending.key),
                reason,
                match == null ? -1L : match.key().nativeGameTick(),
                pending.payload.serverTick(),
                distance,
                prePower,
                "payloadSequence=" + pending.payload.sequence()
                        + " nativeDelta=" + (match == null ? "none" : match.tickDelta())
                        + " clusterKey=" + (match == null ? "none" : match.key().diagnosticId())
                        + " clusterMembers=" + (match == null ? 0 : match.observations().size())
                        + " minimumGeometryDelta=" + (match == null ? "none"
                        : format(match.minimumPositionDelta()))
                        + " duplicateCluster=" + (match != null && match.duplicateNativeComposite())
                        + " heartbeatAge=" + (pending.bestHeartbeatAge == Long.MAX_VALUE
                        ? "none" : pending.bestHeartbeatAge)
                        + " loaded=" + (match != null || pending.loadedHeartbeatObserved)
                        + (loadedDecision == null ? ""
                        : " desiredAmplitude=" + format(loadedDecision.desiredTotalAmplitude())
                        + " desiredPower=" + format(loadedDecision.desiredTotalPower())
                        + " nativeAmplitude=" + format(loadedDecision.nativeAmplitude())
                        + " nativePower=" + format(loadedDecision.nativePower())
                        + " rawNativePower=" + format(loadedDecision.rawNativePower())
                        + " supplementAmplitude=" + format(loadedDecision.supplementAmplitude())
                        + " supplementPower=" + format(loadedDecision.supplementPower())
                        + " nativeObserved=" + loadedDecision.nativeObserved()
                        + " halfStrength=" + loadedDecision.halfStrengthExtension()
                        + " missingWithinNativeRange="
                        + loadedDecision.missingObservationWithinNativeRange()
                        + " effectiveNativeRange=" + format(loadedDecision.effectiveNativeRange())
                        + " payloadReleaseScale=" + format(loadedDecision.releaseScale()))
                        + " components=" + admitted
                        + " prePower=" + format(prePower) + " postPower=" + format(postPower),
                now);
    }

    /**
     * When the map is full and the key is new, the entry with the oldest game tick is evicted
     * first, so the size never grows past the cap. An existing key is simply overwritten.
     */
    private static void observe(TrainDimensionKey key, long sequence, long gameTick) {
        if (LATEST.size() >= MAX_TRACKED_TRANSITIONS && !LATEST.containsKey(key)) {
            LATEST.entrySet().stream()
                    .min(Comparator.comparingLong(entry -> entry.getValue().gameTick()))
                    .ifPresent(entry -> LATEST.remove(entry.getKey(), entry.getValue()));
        }
        LATEST.put(key, new SeenEvent(sequence, gameTick));
    }

    /**
     * A composite is removed only when none of its voices is active, so one that has partly
     * finished still counts all of its components toward the 6-voice ceiling.
     */
    private static void pruneVoices(Minecraft minecraft) {
        ACTIVE.removeIf(active -> active.components.stream()
                .noneMatch(component -> minecraft.getSoundManager().isActive(component.sound)));
    }

    /**
     * Full reset for a new world or connection. It stops sounds through the sound manager, empties
     * every queue and dedupe map, and clears the native observer. The counters and the heartbeat
     * store are left as they are.
     */
    private static void clear() {
        Minecraft minecraft = Minecraft.getInstance();
        ACTIVE.stream().flatMap(active -> active.components.stream())
                .forEach(component -> minecraft.getSoundManager().stop(component.sound));
        ACTIVE.clear();
        PENDING.clear();
        TOMBSTONES.clear();
        LATEST.clear();
        CreateTrainStopNativeObserver.clear();
        RECENT_NATIVE_OBSERVATIONS.clear();
        lastReason = "world_or_connection_cleared";
    }

    /**
     * All three long-range flags must be on, and the config must be loaded, for payloads to be
     * accepted or ticks to be processed.
     */
    private static boolean enabled() {
        return SoundPhysicsMod.CONFIG != null
                && SoundPhysicsMod.CONFIG.longRangeEmittersEnabled.get()
                && SoundPhysicsMod.CONFIG.createTrainLongRangeEnabled.get()
                && SoundPhysicsMod.CONFIG.trainStopLongRangeEnabled.get();
    }

    private static String transitionId(TransitionKey key) {
        return key.trainId + "@" + key.dimension + "@sequence:" + key.sequence;
    }

    /**
     * Uses eight decimals with `Locale.ROOT`, so 0.5 is always written as `0.50000000` with a dot,
     * whatever the user's locale.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.8f", value);
    }

    /**
     * Record equality makes this usable as a per-train, per-dimension map key.
     */
    private record TrainDimensionKey(UUID trainId, ResourceLocation dimension) {
    }

    /**
     * Identifies one stop transition; a train can have several pending at once under different
     * sequences.
     */
    private record TransitionKey(UUID trainId, ResourceLocation dimension, long sequence) {
    }

    private record SeenEvent(long sequence, long gameTick) {
    }

    /**
     * A queued transition together with the heartbeat evidence it gathers over the ticks it spends
     * waiting.
     */
    private static final class PendingEvent {
        private final TransitionKey key;
        private final CreateTrainStopPayload payload;
        private final long receivedClientTick;
        private boolean loadedHeartbeatObserved;
        private long bestHeartbeatAge = Long.MAX_VALUE;

        private PendingEvent(TransitionKey key, CreateTrainStopPayload payload,
                             long receivedClientTick) {
            this.key = key;
            this.payload = payload;
            this.receivedClientTick = receivedClientTick;
        }

        /**
         * Keeps the freshest heartbeat seen; ages 12 and then 5 leave a best age of 5.
         */
        private void observeHeartbeat(long ageTicks) {
            loadedHeartbeatObserved = true;
            bestHeartbeatAge = Math.min(bestHeartbeatAge, ageTicks);
        }
    }

    /**
     * One admitted component: its share of the direct amplitude, the resulting amplitude, and the
     * marker volume used to create its sound.
     */
    private record ComponentSpec(TrainStopMath.Component component, double normalizedShare,
                                 double directAmplitude,
                                 float markerVolume) {
    }

    private record ComponentVoice(ManagedTrainStopSound sound, ComponentSpec spec) {
    }

    /**
     * Holds a playing composite along with everything needed to log its decision once the mix
     * budget returns a scale.
     */
    private static final class ActiveComposite {
        private final PendingEvent pending;
        private final CreateTrainStopNativeObserver.Match match;
        private final double distance;
        private final double logicalDirectAmplitude;
        private final String reason;
        private final long resolvedClientTick;
        private final List<ComponentVoice> components;
        private final TrainStopMath.LoadedSteamDecision loadedSteam;
        private boolean budgetRecorded;

        private ActiveComposite(PendingEvent pending,
                                CreateTrainStopNativeObserver.Match match, double distance,
                                double logicalDirectAmplitude, String reason,
                                long resolvedClientTick, List<ComponentVoice> components,
                                TrainStopMath.LoadedSteamDecision loadedSteam) {
            this.pending = pending;
            this.match = match;
            this.distance = distance;
            this.logicalDirectAmplitude = logicalDirectAmplitude;
            this.reason = reason;
            this.resolvedClientTick = resolvedClientTick;
            // The voice list is copied, so later changes to the caller's list do not affect this
            // composite.
            this.components = List.copyOf(components);
            this.loadedSteam = loadedSteam;
        }

        /**
         * Stable for the transition, so the mix client receives the same key on every tick the
         * composite is submitted.
         */
        private String logicalKey() {
            return "stop:" + transitionId(pending.key);
        }
    }
}
