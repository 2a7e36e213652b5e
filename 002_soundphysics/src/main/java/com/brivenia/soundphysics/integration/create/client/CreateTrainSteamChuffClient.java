/*
 * Replaces Create train steam pulses with client-managed sounds. A pulse is admitted either from a
 * loaded pulse passed to tryPlayLoaded or by synthesis on each client tick from representative
 * train frames, and it is then kept moving, re-levelled and budgeted until it ends. Shared static
 * state ties the two paths together: per-train sequencers hold cadence claims so the paths respect
 * each pulse kind's handoff gap, and ACTIVE holds every live voice under a cap of six.
 * onClientTick drops stale voices and sequencers, picks synthesized candidates, then calls
 * updateAndSubmit, which repositions each voice and submits its energy to the soundscape budget. A
 * level change, an OpenAL epoch change or disabled settings clear everything, and the first tick
 * after such a clear admits no synthesized pulses.
 */
package com.brivenia.soundphysics.integration.create.client;

import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.integration.create.CreateTrainCompatibility;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.TrainSoundscapeEnergyBudget;
import com.brivenia.soundphysics.longrange.TrainSteamChuffMath;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Client-owned steam-pulse voice replacement with bounded lifecycle/cadence suppression. */
public final class CreateTrainSteamChuffClient {
    /**
     * Cap on live voices across both paths. tryPlayLoaded may free a slot by displacing a
     * synthesized SOFT pulse, while synthesized candidates past the cap are only counted as
     * suppressed.
     */
    private static final int MAX_ACTIVE = 6;
    /**
     * Cap on tracked trains. Once it is reached, sequencer() returns null for a new train, which
     * rejects that train's loaded pulses and skips its synthesis until an entry is dropped.
     */
    private static final int MAX_SEQUENCERS = 64;
    /**
     * One cadence sequencer per train and dimension. Entries are removed in onClientTick when the
     * train no longer has a representative frame, and all are removed by clear().
     */
    private static final Map<TrainKey, Sequencer> SEQUENCERS = new HashMap<>();
    /**
     * Every voice this class has started and not yet released. It is the only handle used to stop,
     * update and budget those voices.
     */
    private static final List<ActivePulse> ACTIVE = new ArrayList<>();
    /**
     * Filled for every PulseKind in the static block below, so diagnostics(kind) returns null only
     * for a null kind.
     */
    private static final EnumMap<TrainSteamChuffMath.PulseKind, PulseDiagnostics> DIAGNOSTICS =
        new EnumMap<>(TrainSteamChuffMath.PulseKind.class);

    /**
     * Level seen on the last tick. A different level, including null, makes onClientTick clear all
     * state.
     */
    private static ClientLevel observedLevel;
    /**
     * OpenAL context epoch seen last. A value of 0 means not yet observed or just reset, and in
     * that case the next epoch is adopted without clearing.
     */
    private static long observedAudioEpoch;
    /**
     * Increasing counter that makes each pulse's logical key unique, even for repeated pulses of
     * the same train.
     */
    private static long nextPulseId = 1;
    /**
     * Set by every clear. onClientTick reads it once to skip synthesis on that tick, then resets
     * it.
     */
    private static boolean lifecycleReset = true;

    static {
        for (TrainSteamChuffMath.PulseKind kind : TrainSteamChuffMath.PulseKind.values()) {
            DIAGNOSTICS.put(kind, new PulseDiagnostics());
        }
    }

    private CreateTrainSteamChuffClient() {
    }

    /**
     * Tries to take over a loaded pulse and returns true only when a managed voice was started and
     * the cadence claimed. The checks run in order: arguments and readiness, an exact pitch match
     * with the kind, the audio epoch, motion reliability, sequencer and handoff cadence, marker
     * representability, then the voice cap. Every false return records one rejection reason for
     * the kind. A RuntimeException from startPulse propagates after the voice has been unwound.
     */
    public static boolean tryPlayLoaded(
        UUID trainId,
        ResourceLocation dimensionId,
        Level level,
        Vec3 sourcePos,
        TrainSteamChuffMath.PulseKind kind,
        float originalPitch,
        float originalVolume,
        double rawCreateBaseScale,
        double pulseStrength
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!ready(minecraft, level) || trainId == null || dimensionId == null || sourcePos == null || kind == null) {
            rejected(kind, Rejection.INVALID);
            return false;
        }
        // The pitch must equal the kind's own pitch within 0.0001. Any other pitch is refused as
        // INVALID.
        if (Math.abs(originalPitch - kind.pitch()) > 0.0001f) {
            rejected(kind, Rejection.INVALID);
            return false;
        }
        // An epoch that differs from a non-zero observed epoch drops every voice and sequencer and
        // refuses this pulse. A zero observed epoch only adopts the new value.
        long newAudioEpoch = OpenAlContextLifecycle.epoch();
        if (observedAudioEpoch != 0L && observedAudioEpoch != newAudioEpoch) {
            clear();
            observedLevel = minecraft.level;
            observedAudioEpoch = newAudioEpoch;
            rejected(kind, Rejection.LIFECYCLE);
            return false;
        }
        observedAudioEpoch = newAudioEpoch;
        // Client game time keys the frame lookup and the diagnostics windows, while cadence uses
        // the frame's estimated server tick.
        long clientTick = minecraft.level.getGameTime();
        CreateTrainLongRangeClient.RepresentativeFrame frame =
            CreateTrainLongRangeClient.representativeFrame(trainId, dimensionId, clientTick);
        // Without a reliable velocity, the Doppler motion and the speed-dependent loudness have no
        // basis, so the pulse is refused.
        if (frame == null || !frame.velocityReliable()) {
            rejected(kind, Rejection.UNRELIABLE_MOTION);
            return false;
        }
        TrainKey key = new TrainKey(trainId, dimensionId);
        // This call may replace the sequencer and stop this train's voices if the motion epoch
        // changed. It returns null at the sequencer cap.
        Sequencer sequencer = sequencer(key, frame.motionEpoch(), clientTick);
        if (sequencer == null || !handoffReady(sequencer, kind, frame.estimatedServerTick())) {
            rejected(kind, Rejection.HANDOFF_CADENCE);
            return false;
        }

        // Distance is measured from the pulse's own source position to the camera. Synthesized
        // pulses use the train's leading position instead.
        double distance = sourcePos.distanceTo(minecraft.gameRenderer.getMainCamera().getPosition());
        double globalChuff = SoundPhysicsMod.CONFIG.trainChuffLevel.get();
        TrainSteamChuffMath.LoadedAudibleDecision loadedDecision =
            TrainSteamChuffMath.loadedAudibleDecision(
                kind,
                distance,
                originalVolume,
                rawCreateBaseScale,
                frame.speedBlocksPerTick(),
                pulseStrength,
                globalChuff,
                SoundPhysicsMod.CONFIG.attenuationFactor.get().floatValue()
            );
        // Recorded before the representability check, so unrepresentable decisions are counted
        // too.
        diagnostics(kind).loadedDecision(loadedDecision);
        if (!loadedDecision.representable()) {
            rejected(kind, Rejection.MARKER_UNREPRESENTABLE);
            return false;
        }
        // At the cap, a loaded pulse may evict the quietest synthesized SOFT voice. If there is
        // none, the pulse is refused and a ceiling event is counted.
        if (ACTIVE.size() >= MAX_ACTIVE && !displaceSynthesizedSoft(minecraft, kind)) {
            diagnostics(kind).ceilingEvent();
            rejected(kind, Rejection.VOICE_CEILING);
            return false;
        }

        startPulse(
            minecraft,
            key,
            frame,
            sourcePos,
            kind,
            originalPitch,
            rawCreateBaseScale,
            pulseStrength,
            true,
            loadedDecision.targetAudible(),
            loadedDecision.appliedMarker(),
            originalVolume
        );
        // Claimed only after startPulse returned, so a failed start leaves the handoff gap open
        // for the next pulse.
        claim(sequencer, kind, frame.estimatedServerTick());
        diagnostics(kind).loadedManagedAdmission(clientTick, loadedDecision);
        return true;
    }

    /**
     * Counts one exact call for the kind and keeps its volume. diagnosticsLines balances this
     * total against loaded managed admissions plus native fail-open calls. A null kind is ignored.
     */
    public static void recordExactCall(
        TrainSteamChuffMath.PulseKind kind,
        float originalVolume,
        long clientTick
    ) {
        PulseDiagnostics pulseDiagnostics = diagnostics(kind);
        if (pulseDiagnostics != null) {
            pulseDiagnostics.exactCall(clientTick, originalVolume);
        }
    }

    /**
     * Counts a native fail-open for the kind. It advances the rolling tick but adds to no
     * per-second window.
     */
    public static void recordNativeFailOpen(TrainSteamChuffMath.PulseKind kind, long clientTick) {
        PulseDiagnostics pulseDiagnostics = diagnostics(kind);
        if (pulseDiagnostics != null) {
            pulseDiagnostics.nativeFailOpen(clientTick);
        }
    }

    /**
     * Counts a caught runtime failure as a RUNTIME_FAILURE rejection for the kind; a null kind is
     * not counted.
     */
    public static void recordCaughtRuntimeFailure(TrainSteamChuffMath.PulseKind kind) {
        rejected(kind, Rejection.RUNTIME_FAILURE);
    }

    /**
     * Per-tick driver that resets on a level or epoch change, prunes finished and stale voices,
     * drops sequencers of absent trains, admits synthesized pulses for trains without native
     * audio, then updates and budgets every live voice. Synthesis runs in two passes: it first
     * collects all due candidates, then admits them in priority order up to the voice cap.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        long currentAudioEpoch = OpenAlContextLifecycle.epoch();
        // Unlike tryPlayLoaded, a lifecycle change here clears state and still carries on.
        // lifecycleReset then blocks synthesis for this tick.
        if (level != observedLevel || (observedAudioEpoch != 0L && observedAudioEpoch != currentAudioEpoch)) {
            clear();
            observedLevel = level;
        }
        observedAudioEpoch = currentAudioEpoch;
        // A disabled feature or a missing player releases everything on each tick, so turning the
        // settings off stops the voices at once.
        if (level == null || minecraft.player == null || !enabled()) {
            clear();
            return;
        }
        long clientTick = level.getGameTime();
        // Drops voices the sound manager has already finished, before the stale check below runs.
        pruneInactive(minecraft);
        List<CreateTrainLongRangeClient.RepresentativeFrame> frames =
            CreateTrainLongRangeClient.representativeFrames(clientTick);
        Map<TrainKey, CreateTrainLongRangeClient.RepresentativeFrame> framesByTrain =
            new HashMap<>();
        // If two frames share a train and dimension, the later one in the list wins.
        frames.forEach(frame -> framesByTrain.put(new TrainKey(frame.trainId(), frame.dimension()), frame));
        // A voice is stale once its train has no frame, loses reliable velocity, changes motion
        // epoch, or slows to 0.002 blocks per tick or less. Such voices are stopped and finished
        // before removal.
        ACTIVE.removeIf(active -> {
            CreateTrainLongRangeClient.RepresentativeFrame owner = framesByTrain.get(active.owner);
            boolean stale = owner == null
                || !owner.velocityReliable()
                || owner.motionEpoch() != active.motionEpoch
                || owner.speedBlocksPerTick() <= 0.002;
            if (stale) {
                minecraft.getSoundManager().stop(active.sound);
                active.sound.finish();
                return true;
            }
            return false;
        });
        // Sequencers live only as long as their train has a frame, so cadence claims are forgotten
        // once a train leaves the frame set.
        SEQUENCERS.entrySet().removeIf(entry -> !framesByTrain.containsKey(entry.getKey()));
        // Read once and then cleared, so only the first tick after a reset skips synthesis.
        // Sequencers are still created on that tick.
        boolean allowSynthesis = !lifecycleReset;
        lifecycleReset = false;
        List<SynthCandidate> candidates = new ArrayList<>();
        Vec3 listener = minecraft.gameRenderer.getMainCamera().getPosition();
        for (CreateTrainLongRangeClient.RepresentativeFrame frame : frames) {
            // Uses the same speed threshold as the stale check, so a train at or below it gets no
            // synthesized pulse.
            if (!frame.velocityReliable() || frame.speedBlocksPerTick() <= 0.002) {
                continue;
            }
            TrainKey key = new TrainKey(frame.trainId(), frame.dimension());
            Sequencer sequencer = sequencer(key, frame.motionEpoch(), clientTick);
            // No synthesis when the sequencer cap is hit, when native audio for the train is still
            // reported present, or on the reset tick.
            if (sequencer == null
                || CreateNativeAudioHeartbeat.present(frame.trainId(), frame.dimension(), clientTick)
                || !allowSynthesis) {
                continue;
            }
            double distance = frame.leadingPosition().distanceTo(listener);
            for (TrainSteamChuffMath.PulseKind kind
                : TrainSteamChuffMath.PulseKind.values()) {
                // The estimated server tick can stay the same over several client ticks, so this
                // guard evaluates each kind once per server tick. The tick is marked before the
                // due test, so a not-due result is not retried.
                if (examined(sequencer, kind, frame.estimatedServerTick())) {
                    continue;
                }
                markExamined(sequencer, kind, frame.estimatedServerTick());
                // A pulse must be due at this server tick for the train's phase and distance. It
                // must also respect the handoff gap since the last claim of its kind, whichever
                // path made that claim.
                if (!TrainSteamChuffMath.due(
                    kind,
                    frame.estimatedServerTick(),
                    sequencer.phase,
                    distance
                ) || !handoffReady(sequencer, kind, frame.estimatedServerTick())) {
                    continue;
                }
                diagnostics(kind).synthesizedDue();
                double pulseStrength = TrainSteamChuffMath.pulseStrength(
                    kind,
                    frame.estimatedServerTick(),
                    sequencer.phase
                );
                // The speed scale rises linearly to full at 0.12 blocks per tick: 0.06 gives 0.5,
                // and 0.24 is capped at 1.0. It fills the rawCreateBaseScale slot of direct() and
                // of the candidate, so later updates reuse it.
                double speedScale = Math.min(1.0, frame.speedBlocksPerTick() / 0.12);
                double nativeAudible = direct(
                    kind,
                    distance,
                    speedScale,
                    frame.speedBlocksPerTick(),
                    pulseStrength
                );
                // A zero or negative amplitude is counted as suppressed and never takes a voice.
                if (nativeAudible <= 0.0) {
                    diagnostics(kind).synthesizedSuppressed(Rejection.ZERO_AMPLITUDE);
                    continue;
                }
                candidates.add(new SynthCandidate(
                    key,
                    frame,
                    sequencer,
                    kind,
                    distance,
                    speedScale,
                    pulseStrength,
                    nativeAudible
                ));
            }
        }
        // Priority order: ACCENT first (false sorts before true), then higher direct amplitude,
        // then shorter distance, then owner text, so ties resolve the same way on every tick.
        candidates.sort(Comparator
            .comparing((SynthCandidate c) -> c.kind != TrainSteamChuffMath.PulseKind.ACCENT)
            .thenComparing(Comparator.comparingDouble(
                (SynthCandidate c) -> c.directAmplitude
            ).reversed())
            .thenComparingDouble((SynthCandidate c) -> c.distance)
            .thenComparing((SynthCandidate c) -> c.owner.toString()));
        for (SynthCandidate candidate : candidates) {
            // Synthesized candidates never displace another voice; past the cap they are only
            // counted.
            if (ACTIVE.size() >= MAX_ACTIVE) {
                diagnostics(candidate.kind).ceilingEvent();
                diagnostics(candidate.kind).synthesizedSuppressed(Rejection.VOICE_CEILING);
                continue;
            }
            // Marker volume depends only on distance and direct amplitude, and updateAndSubmit
            // recomputes it on every tick.
            float markerVolume = TrainSteamChuffMath.markerVolume(
                candidate.distance,
                candidate.directAmplitude
            );
            try {
                startPulse(
                    minecraft,
                    candidate.owner,
                    candidate.frame,
                    candidate.frame.leadingPosition(),
                    candidate.kind,
                    candidate.kind.pitch(),
                    candidate.rawCreateBaseScale,
                    candidate.pulseStrength,
                    false,
                    candidate.directAmplitude,
                    markerVolume,
                    0.0
                );
            } catch (RuntimeException ignored) {
                // startPulse has already unwound the failed voice. The candidate is counted as
                // suppressed and its cadence is not claimed.
                diagnostics(candidate.kind).synthesizedSuppressed(Rejection.RUNTIME_FAILURE);
                continue;
            }
            claim(candidate.sequencer, candidate.kind, candidate.frame.estimatedServerTick());
            // Used only for diagnostics: the applied figure is the marker volume times the managed
            // runtime gain at this distance.
            double managedRuntimeGain = TrainSteamChuffMath.managedRuntimeGain(
                candidate.distance,
                SoundPhysicsMod.CONFIG.attenuationFactor.get().floatValue()
            );
            double applied = markerVolume * managedRuntimeGain;
            diagnostics(candidate.kind).synthesizedAdmission(
                clientTick,
                candidate.directAmplitude,
                markerVolume,
                applied
            );
        }
        // Runs after admission, so newly started voices are positioned and budgeted on the same
        // tick.
        updateAndSubmit(minecraft, framesByTrain);
    }

    /**
     * Performs clear() and also forgets the observed level, so the next tick with a level differs
     * from null and clears again.
     */
    public static void resetForLifecycle() {
        clear();
        observedLevel = null;
    }

    /** Releases all audible pulses while keeping sequencers and the observed level. */
    public static void resetAudioPresentationForLifecycle() {
        // Unlike clear(), this keeps sequencers and their cadence claims. The zero epoch lets the
        // next epoch be adopted without another clear, and lifecycleReset still blocks synthesis
        // for one tick.
        Minecraft minecraft = Minecraft.getInstance();
        ACTIVE.forEach(active -> {
            minecraft.getSoundManager().stop(active.sound);
            active.sound.finish();
        });
        ACTIVE.clear();
        CreateNativeAudioHeartbeat.clear();
        observedAudioEpoch = 0L;
        lifecycleReset = true;
    }

    /**
     * Builds one summary line and one line per kind from per-kind snapshots. Taking a snapshot
     * also prunes that kind's rolling windows to the current tick.
     */
    public static List<String> diagnosticsLines() {
        long loadedManaged = ACTIVE.stream().filter(active -> active.loaded).count();
        // Long.MIN_VALUE when no level is loaded, which makes each snapshot fall back to its last
        // rolling tick.
        long nowTick = currentGameTick();
        List<PulseSnapshot> snapshots = new ArrayList<>();
        for (TrainSteamChuffMath.PulseKind kind : TrainSteamChuffMath.PulseKind.values()) {
            snapshots.add(diagnostics(kind).snapshot(nowTick));
        }
        long exact = snapshots.stream().mapToLong(PulseSnapshot::exactCalls).sum();
        long managed = snapshots.stream()
            .mapToLong(PulseSnapshot::loadedManagedAdmissions)
            .sum();
        long nativeFailOpen = snapshots.stream()
            .mapToLong(PulseSnapshot::nativeFailOpenCalls)
            .sum();
        // Counts exact calls not matched by a managed admission or a native fail-open: with 10
        // exact, 7 managed and 2 fail-open, this gives 1. A negative difference is shown as 0.
        long outstandingExact = exact - managed - nativeFailOpen;
        if (outstandingExact < 0L) {
            outstandingExact = 0L;
        }
        List<String> lines = new ArrayList<>();
        lines.add(
            "Create train steam chuff: sequencers=" + SEQUENCERS.size()
                + "/" + MAX_SEQUENCERS
                + " voices=" + ACTIVE.size() + "/" + MAX_ACTIVE
                + " loadedActive=" + loadedManaged
                + " exactObserved=" + exact
                + " managedAdmissions=" + managed
                + " nativeFailOpen=" + nativeFailOpen
                + " silentExactDrops=" + outstandingExact
                + " accountingBalanced=" + (exact == managed + nativeFailOpen)
                + " packets=0"
        );
        // Snapshots were added in PulseKind.values() order, so the index maps each snapshot back
        // to its kind.
        for (int index = 0; index < snapshots.size(); index++) {
            PulseSnapshot snapshot = snapshots.get(index);
            TrainSteamChuffMath.PulseKind kind = TrainSteamChuffMath.PulseKind.values()[index];
            lines.add(
                "Create train steam chuff kind=" + kind.name()
                    + " exact=" + snapshot.exactCalls()
                    + " loadedManaged=" + snapshot.loadedManagedAdmissions()
                    + " nativeFailOpen=" + snapshot.nativeFailOpenCalls()
                    + " synthesized[due/admitted/suppressed]="
                    + snapshot.synthesizedDue() + "/"
                    + snapshot.synthesizedAdmitted() + "/"
                    + snapshot.synthesizedSuppressed()
                    + " ceiling=" + snapshot.ceilingEvents()
                    + " displacedSynthSoft=" + snapshot.displacements()
                    + " marker[yes/no]=" + snapshot.markerRepresentable()
                    + "/" + snapshot.markerUnrepresentable()
                    + " pps[exact/managed/synth]="
                    + snapshot.exactPps() + "/"
                    + snapshot.managedPps() + "/"
                    + snapshot.synthesizedPps()
                    + " lastPath=" + snapshot.lastPath()
                    + " originalVolume=" + format(snapshot.lastOriginalVolume())
                    + " amplitude[native/far/target/applied]="
                    + format(snapshot.lastNativeAudible())
                    + "/" + format(snapshot.lastRestrainedAudible())
                    + "/" + format(snapshot.lastTargetAudible())
                    + "/" + format(snapshot.lastAppliedAudible())
                    + " marker/attenuation="
                    + format(snapshot.lastMarker())
                    + "/" + format(snapshot.lastManagedAttenuation())
                    + " representability=" + snapshot.lastRepresentabilityReason()
                    + " rejects=" + snapshot.rejections()
            );
        }
        // Returned as an unmodifiable copy.
        return List.copyOf(lines);
    }

    /**
     * Clears every kind's counters, windows and last values. Voices and sequencers are left
     * untouched.
     */
    public static void resetDiagnostics() {
        DIAGNOSTICS.values().forEach(PulseDiagnostics::reset);
    }

    /**
     * Re-levels every live voice from its train's current frame. Loaded voices re-run the loaded
     * decision, and synthesized voices recompute their direct amplitude. Each voice then gets a
     * new position, marker volume and Doppler motion, plus a budget request whose callback scales
     * it.
     */
    private static void updateAndSubmit(
        Minecraft minecraft,
        Map<TrainKey, CreateTrainLongRangeClient.RepresentativeFrame> framesByTrain
    ) {
        Vec3 listener = minecraft.gameRenderer.getMainCamera().getPosition();
        for (ActivePulse active : ACTIVE) {
            CreateTrainLongRangeClient.RepresentativeFrame frame = framesByTrain.get(active.owner);
            // A voice whose owner has no frame here is left without an update this tick.
            if (frame == null) {
                continue;
            }
            // Loaded pulses pass their starting source position, their starting leading position
            // and the current leading position to preserveLoadedOffset. Synthesized pulses sit at
            // the leading position.
            Vec3 position = active.loaded
                ? TrainSteamChuffMath.preserveLoadedOffset(
                    active.initialSourcePosition,
                    active.initialLeadingPosition,
                    frame.leadingPosition()
                )
                : frame.leadingPosition();
            double distance = position.distanceTo(listener);
            double directAmplitude;
            float markerVolume;
            if (active.loaded) {
                TrainSteamChuffMath.LoadedAudibleDecision decision =
                    TrainSteamChuffMath.loadedAudibleDecision(
                        active.kind,
                        distance,
                        active.originalCreateVolume,
                        active.rawCreateBaseScale,
                        frame.speedBlocksPerTick(),
                        active.pulseStrength,
                        SoundPhysicsMod.CONFIG.trainChuffLevel.get(),
                        SoundPhysicsMod.CONFIG.attenuationFactor.get().floatValue()
                    );
                directAmplitude = decision.targetAudible();
                markerVolume = decision.appliedMarker();
                // Updates the last-value diagnostics without touching the representability
                // counters.
                diagnostics(active.kind).loadedAmplitude(decision);
            } else {
                // For synthesized voices, rawCreateBaseScale holds the speed scale stored at
                // admission.
                directAmplitude = direct(
                    active.kind,
                    distance,
                    active.rawCreateBaseScale,
                    frame.speedBlocksPerTick(),
                    active.pulseStrength
                );
                markerVolume = TrainSteamChuffMath.markerVolume(distance, directAmplitude);
                double managedRuntimeGain = TrainSteamChuffMath.managedRuntimeGain(
                    distance,
                    SoundPhysicsMod.CONFIG.attenuationFactor.get().floatValue()
                );
                diagnostics(active.kind).synthesizedAmplitude(
                    directAmplitude,
                    markerVolume,
                    markerVolume * managedRuntimeGain
                );
            }
            // Stored so that displaceSynthesizedSoft compares current loudness rather than
            // loudness at admission.
            active.directAmplitude = directAmplitude;
            ManagedDopplerMotion motion = new ManagedDopplerMotion(
                frame.authoritativeVelocity(),
                frame.motionEpoch(),
                true
            );
            active.sound.update(position, markerVolume, motion);
            // Silent voices are muted through the budget scale and make no budget request.
            if (directAmplitude <= 0.0) {
                active.sound.applyBudgetScale(0.0);
                continue;
            }
            // Energy is the squared amplitude in the TRANSIENT pool, so an amplitude of 0.5
            // requests 0.25. The request is keyed by the pulse's unique logical key, so each voice
            // is budgeted on its own.
            TrainSoundscapeEnergyBudget.LogicalRequest request =
                TrainSoundscapeEnergyBudget.LogicalRequest.fromVoices(
                    active.logicalKey,
                    TrainSoundscapeEnergyBudget.Pool.TRANSIENT,
                    new TrainSoundscapeEnergyBudget.LogicalOwner(active.owner.trainId, active.owner.dimension),
                    List.of(new TrainSoundscapeEnergyBudget.VoiceShare(
                        "steam",
                        directAmplitude * directAmplitude
                    ))
                );
            // applyBudgetScale is handed over as the callback that receives this voice's budget
            // scale.
            CreateTrainSoundscapeMixClient.submit(request, active.sound::applyBudgetScale);
        }
    }

    /**
     * Creates the managed sound and its ActivePulse, gives the sound its first position and
     * volume, registers it in ACTIVE, then plays it. If play throws, the entry is removed, the
     * sound is finished and the exception is rethrown, so ACTIVE keeps no voice that failed to
     * start.
     */
    private static void startPulse(
        Minecraft minecraft,
        TrainKey owner,
        CreateTrainLongRangeClient.RepresentativeFrame frame,
        Vec3 sourcePos,
        TrainSteamChuffMath.PulseKind kind,
        float pitch,
        double rawCreateBaseScale,
        double pulseStrength,
        boolean loaded,
        double directAmplitude,
        float markerVolume,
        double originalCreateVolume
    ) {
        // The key combines train, dimension and a unique id, so two pulses of a train never share
        // a budget entry.
        long id = nextPulseId++;
        String logicalKey = "chuff:" + owner.trainId + "@" + owner.dimension + "@" + id;
        ManagedDopplerMotion motion = new ManagedDopplerMotion(
            frame.authoritativeVelocity(),
            frame.motionEpoch(),
            true
        );
        ManagedTrainSteamChuffSound sound = new ManagedTrainSteamChuffSound(
            logicalKey,
            sourcePos,
            pitch,
            kind.lifetimeTicks(),
            motion
        );
        // Sets position, marker volume and motion before the sound manager receives the sound.
        sound.update(sourcePos, markerVolume, motion);
        ActivePulse active = new ActivePulse(
            owner,
            logicalKey,
            kind,
            loaded,
            frame.motionEpoch(),
            rawCreateBaseScale,
            pulseStrength,
            directAmplitude,
            originalCreateVolume,
            sourcePos,
            frame.leadingPosition(),
            sound
        );
        // Added before play so that the rollback below can find and remove it.
        ACTIVE.add(active);
        try {
            minecraft.getSoundManager().play(sound);
        } catch (RuntimeException exception) {
            ACTIVE.remove(active);
            sound.finish();
            throw exception;
        }
    }

    /**
     * Returns this train's sequencer. It replaces the sequencer when the motion epoch differs,
     * refreshes its last-seen tick otherwise, or creates a new one if the cap allows. A
     * replacement stops the train's voices and starts fresh claims with the same stable phase.
     * Replacement is allowed even at the cap, since it adds no entry.
     */
    private static Sequencer sequencer(TrainKey key, long motionEpoch, long now) {
        Sequencer existing = SEQUENCERS.get(key);
        if (existing != null && existing.motionEpoch != motionEpoch) {
            stopOwner(key);
            existing = new Sequencer(
                TrainSteamChuffMath.stablePhase(key.trainId, key.dimension),
                motionEpoch,
                now
            );
            SEQUENCERS.put(key, existing);
            return existing;
        }
        if (existing != null) {
            existing.lastSeenClientTick = now;
            return existing;
        }
        // Null here means the cap is reached, and both callers treat it as a refusal.
        if (SEQUENCERS.size() >= MAX_SEQUENCERS) {
            return null;
        }
        Sequencer created = new Sequencer(
            TrainSteamChuffMath.stablePhase(key.trainId, key.dimension),
            motionEpoch,
            now
        );
        SEQUENCERS.put(key, created);
        return created;
    }

    /**
     * Frees a slot for a loaded pulse by stopping the synthesized SOFT voice with the lowest
     * current direct amplitude; only synthesized SOFT voices are candidates. Returns false when no
     * such voice exists. The displacement is counted under the admitting kind.
     */
    private static boolean displaceSynthesizedSoft(
        Minecraft minecraft,
        TrainSteamChuffMath.PulseKind admittingKind
    ) {
        ActivePulse victim = ACTIVE.stream()
            .filter(active -> !active.loaded && active.kind == TrainSteamChuffMath.PulseKind.SOFT)
            .min(Comparator.comparingDouble(active -> active.directAmplitude))
            .orElse(null);
        if (victim == null) {
            return false;
        }
        minecraft.getSoundManager().stop(victim.sound);
        victim.sound.finish();
        ACTIVE.remove(victim);
        diagnostics(admittingKind).displacement();
        return true;
    }

    private static void pruneInactive(Minecraft minecraft) {
        // A voice whose sound the manager no longer reports as active is dropped without a stop
        // call.
        ACTIVE.removeIf(active -> !minecraft.getSoundManager().isActive(active.sound));
    }

    /**
     * Checks the handoff gap against the kind's claim slot: SOFT uses the soft slot and any other
     * kind uses the accent slot. Long.MIN_VALUE means never claimed and is tested first, since
     * subtracting it from serverTick would overflow. With a claim at tick 100 and a gap of g,
     * every tick from 100 + g onward is ready.
     */
    private static boolean handoffReady(
        Sequencer sequencer,
        TrainSteamChuffMath.PulseKind kind,
        long serverTick
    ) {
        long last = kind == TrainSteamChuffMath.PulseKind.SOFT
            ? sequencer.lastSoftClaim
            : sequencer.lastAccentClaim;
        return last == Long.MIN_VALUE || serverTick - last >= kind.handoffGap();
    }

    /**
     * Records the server tick of an admitted pulse in the same slot that handoffReady reads.
     */
    private static void claim(
        Sequencer sequencer,
        TrainSteamChuffMath.PulseKind kind,
        long serverTick
    ) {
        if (kind == TrainSteamChuffMath.PulseKind.SOFT) {
            sequencer.lastSoftClaim = serverTick;
        } else {
            sequencer.lastAccentClaim = serverTick;
        }
    }

    /**
     * True when this kind has already been evaluated at this server tick for this train.
     */
    private static boolean examined(
        Sequencer sequencer,
        TrainSteamChuffMath.PulseKind kind,
        long serverTick
    ) {
        return (kind == TrainSteamChuffMath.PulseKind.SOFT
            ? sequencer.lastSoftExamined
            : sequencer.lastAccentExamined) == serverTick;
    }

    /**
     * Uses the same split between SOFT and other kinds as claim, but in the separate examined
     * slots.
     */
    private static void markExamined(
        Sequencer sequencer,
        TrainSteamChuffMath.PulseKind kind,
        long serverTick
    ) {
        if (kind == TrainSteamChuffMath.PulseKind.SOFT) {
            sequencer.lastSoftExamined = serverTick;
        } else {
            sequencer.lastAccentExamined = serverTick;
        }
    }

    /**
     * Direct amplitude for synthesized pulses, with the global chuff level read from config on
     * each call.
     */
    private static double direct(
        TrainSteamChuffMath.PulseKind kind,
        double distance,
        double rawCreateBaseScale,
        double speedBlocksPerTick,
        double pulseStrength
    ) {
        return TrainSteamChuffMath.directAmplitude(
            kind,
            distance,
            rawCreateBaseScale,
            speedBlocksPerTick,
            pulseStrength,
            SoundPhysicsMod.CONFIG.trainChuffLevel.get()
        );
    }

    /**
     * The caller's level must be the current client level, so pulses for any other level are
     * refused.
     */
    private static boolean ready(Minecraft minecraft, Level level) {
        return minecraft.level != null
            && minecraft.level == level
            && enabled()
            && CreateTrainLongRangeClient.channelReady();
    }

    /**
     * Every switch must be on and the chuff level must be above zero. A null CONFIG counts as
     * disabled.
     */
    private static boolean enabled() {
        return SoundPhysicsMod.CONFIG != null
            && SoundPhysicsMod.CONFIG.longRangeEmittersEnabled.get()
            && SoundPhysicsMod.CONFIG.createTrainLongRangeEnabled.get()
            && SoundPhysicsMod.CONFIG.trainChuffLevel.get() > 0.0
            && CreateTrainCompatibility.supported();
    }

    /**
     * Collects the matching voices into a list first, so removing them from ACTIVE does not
     * disturb the stream being read.
     */
    private static void stopOwner(TrainKey owner) {
        Minecraft minecraft = Minecraft.getInstance();
        ACTIVE.stream().filter(active -> active.owner.equals(owner)).toList().forEach(active -> {
            minecraft.getSoundManager().stop(active.sound);
            active.sound.finish();
            ACTIVE.remove(active);
        });
    }

    /**
     * Stops and finishes every voice, forgets all sequencers, marks the epoch unobserved and
     * blocks synthesis for the next tick. The observed level is kept.
     */
    public static void clear() {
        Minecraft minecraft = Minecraft.getInstance();
        ACTIVE.forEach(active -> {
            minecraft.getSoundManager().stop(active.sound);
            active.sound.finish();
        });
        ACTIVE.clear();
        SEQUENCERS.clear();
        observedAudioEpoch = 0L;
        lifecycleReset = true;
    }

    /**
     * Lookup that returns null for a null kind.
     */
    private static PulseDiagnostics diagnostics(TrainSteamChuffMath.PulseKind kind) {
        return kind == null ? null : DIAGNOSTICS.get(kind);
    }

    /**
     * Rejections for a null kind are dropped, since there is no kind to count them under.
     */
    private static void rejected(TrainSteamChuffMath.PulseKind kind, Rejection reason) {
        PulseDiagnostics data = diagnostics(kind);
        if (data != null) {
            data.rejected(reason);
        }
    }

    /**
     * Long.MIN_VALUE is the no-level sentinel that the tick windows also ignore.
     */
    private static long currentGameTick() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == null ? Long.MIN_VALUE : minecraft.level.getGameTime();
    }

    /**
     * Locale.ROOT keeps a dot as the separator, so 0.5 prints as 0.50000.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.5f", value);
    }

    /**
     * Reasons a pulse was refused or suppressed. The ordinals index PulseDiagnostics.rejections,
     * and declaration order is the report order.
     */
    private enum Rejection {
        INVALID,
        LIFECYCLE,
        UNRELIABLE_MOTION,
        HANDOFF_CADENCE,
        VOICE_CEILING,
        MARKER_UNREPRESENTABLE,
        ZERO_AMPLITUDE,
        RUNTIME_FAILURE
    }

    /**
     * Counters, 20-tick windows and last-seen amplitudes for one pulse kind. The package-level
     * methods are synchronized on the instance, and the private helpers are called only from them.
     */
    private static final class PulseDiagnostics {
        private final long[] rejections = new long[Rejection.values().length];
        /**
         * Client ticks of recent events, oldest first. The window sizes are reported as per-second
         * rates.
         */
        private final ArrayDeque<Long> exactTicks = new ArrayDeque<>();
        private final ArrayDeque<Long> managedTicks = new ArrayDeque<>();
        private final ArrayDeque<Long> synthesizedTicks = new ArrayDeque<>();
        private long exactCalls;
        private long loadedManagedAdmissions;
        private long nativeFailOpenCalls;
        private long synthesizedDue;
        private long synthesizedAdmitted;
        private long synthesizedSuppressed;
        private long ceilingEvents;
        private long displacements;
        private long markerRepresentable;
        private long markerUnrepresentable;
        /**
         * Newest client tick seen. A smaller tick arriving later clears all three windows.
         */
        private long lastRollingTick = Long.MIN_VALUE;
        private double lastOriginalVolume;
        private double lastNativeAudible;
        private double lastRestrainedAudible;
        private double lastTargetAudible;
        private double lastAppliedAudible;
        private double lastMarker;
        private double lastManagedAttenuation;
        private String lastPath = "none";
        private String lastRepresentabilityReason = "none";

        synchronized void exactCall(long clientTick, float originalVolume) {
            exactCalls++;
            // Non-finite volumes are stored as 0, so the report stays numeric.
            lastOriginalVolume = Float.isFinite(originalVolume) ? originalVolume : 0.0;
            append(exactTicks, clientTick);
        }

        synchronized void nativeFailOpen(long clientTick) {
            nativeFailOpenCalls++;
            // Advances the rolling tick without adding to any window.
            normalizeRollingTick(clientTick);
        }

        synchronized void loadedDecision(TrainSteamChuffMath.LoadedAudibleDecision decision) {
            if (decision == null) {
                return;
            }
            if (decision.representable()) {
                markerRepresentable++;
            } else {
                markerUnrepresentable++;
            }
            // Copies the decision's values into the last-value fields.
            loadedAmplitude(decision);
        }

        synchronized void loadedManagedAdmission(
            long clientTick,
            TrainSteamChuffMath.LoadedAudibleDecision decision
        ) {
            loadedManagedAdmissions++;
            append(managedTicks, clientTick);
            loadedAmplitude(decision);
        }

        synchronized void loadedAmplitude(TrainSteamChuffMath.LoadedAudibleDecision decision) {
            if (decision == null) {
                return;
            }
            lastPath = "loaded";
            lastOriginalVolume = decision.originalCreateVolume();
            lastNativeAudible = decision.nativeAudible();
            lastRestrainedAudible = decision.restrainedAudible();
            lastTargetAudible = decision.targetAudible();
            lastAppliedAudible = decision.appliedAudible();
            lastMarker = decision.appliedMarker();
            lastManagedAttenuation = decision.managedAttenuation();
            lastRepresentabilityReason = decision.reason();
        }

        synchronized void synthesizedDue() {
            synthesizedDue++;
        }

        synchronized void synthesizedAdmission(
            long clientTick,
            double directAmplitude,
            float markerVolume,
            double managedRuntimeGain
        ) {
            synthesizedAdmitted++;
            append(synthesizedTicks, clientTick);
            synthesizedAmplitude(directAmplitude, markerVolume, managedRuntimeGain);
        }

        synchronized void synthesizedAmplitude(
            double directAmplitude,
            float markerVolume,
            double managedRuntimeGain
        ) {
            lastPath = "synthesized";
            lastOriginalVolume = 0.0;
            lastNativeAudible = 0.0;
            // Synthesized pulses have no native or original volume. The third argument fills both
            // the restrained and the applied slots.
            lastRestrainedAudible = managedRuntimeGain;
            lastTargetAudible = directAmplitude;
            lastAppliedAudible = managedRuntimeGain;
            lastMarker = markerVolume;
            // Divides the marker back out: with a marker of 0.5 and an applied value of 0.2, this
            // records 0.4. A zero marker records 0 instead of dividing by zero.
            lastManagedAttenuation = markerVolume > 0.0f
                ? managedRuntimeGain / markerVolume
                : 0.0;
            lastRepresentabilityReason = "not_applicable";
        }

        /**
         * Counts the suppression and its reason together.
         */
        synchronized void synthesizedSuppressed(Rejection reason) {
            synthesizedSuppressed++;
            rejected(reason);
        }

        synchronized void rejected(Rejection reason) {
            if (reason != null) {
                rejections[reason.ordinal()]++;
            }
        }

        synchronized void ceilingEvent() {
            ceilingEvents++;
        }

        synchronized void displacement() {
            displacements++;
        }

        synchronized PulseSnapshot snapshot(long clientTick) {
            // With no level, the windows are pruned against the last rolling tick instead.
            long tick = clientTick == Long.MIN_VALUE ? lastRollingTick : clientTick;
            prune(exactTicks, tick);
            prune(managedTicks, tick);
            prune(synthesizedTicks, tick);
            // Lists only non-zero reasons as NAME:count joined by commas, for example
            // INVALID:2,VOICE_CEILING:1, or none when all are zero.
            StringBuilder nonzero = new StringBuilder();
            for (Rejection reason : Rejection.values()) {
                long count = rejections[reason.ordinal()];
                if (count > 0L) {
                    if (!nonzero.isEmpty()) {
                        nonzero.append(',');
                    }
                    nonzero.append(reason.name()).append(':').append(count);
                }
            }
            return new PulseSnapshot(
                exactCalls,
                loadedManagedAdmissions,
                nativeFailOpenCalls,
                synthesizedDue,
                synthesizedAdmitted,
                synthesizedSuppressed,
                ceilingEvents,
                displacements,
                markerRepresentable,
                markerUnrepresentable,
                exactTicks.size(),
                managedTicks.size(),
                synthesizedTicks.size(),
                lastOriginalVolume,
                lastNativeAudible,
                lastRestrainedAudible,
                lastTargetAudible,
                lastAppliedAudible,
                lastMarker,
                lastManagedAttenuation,
                lastPath,
                lastRepresentabilityReason,
                nonzero.isEmpty() ? "none" : nonzero.toString()
            );
        }

        /**
         * Restores every field to its initial value, including the rolling-tick sentinel.
         */
        synchronized void reset() {
            Arrays.fill(rejections, 0L);
            exactTicks.clear();
            managedTicks.clear();
            synthesizedTicks.clear();
            exactCalls = 0L;
            loadedManagedAdmissions = 0L;
            nativeFailOpenCalls = 0L;
            synthesizedDue = 0L;
            synthesizedAdmitted = 0L;
            synthesizedSuppressed = 0L;
            ceilingEvents = 0L;
            displacements = 0L;
            markerRepresentable = 0L;
            markerUnrepresentable = 0L;
            lastRollingTick = Long.MIN_VALUE;
            lastOriginalVolume = 0.0;
            lastNativeAudible = 0.0;
            lastRestrainedAudible = 0.0;
            lastTargetAudible = 0.0;
            lastAppliedAudible = 0.0;
            lastMarker = 0.0;
            lastManagedAttenuation = 0.0;
            lastPath = "none";
            lastRepresentabilityReason = "none";
        }

        /**
         * Ignores the no-level sentinel, checks for a backwards clock before appending, then trims
         * entries that fall outside the window.
         */
        private void append(ArrayDeque<Long> ticks, long clientTick) {
            if (clientTick == Long.MIN_VALUE) {
                return;
            }
            normalizeRollingTick(clientTick);
            ticks.addLast(clientTick);
            prune(ticks, clientTick);
        }

        /**
         * A tick lower than the last one empties all three windows, so entries from before and
         * after the jump are never counted together.
         */
        private void normalizeRollingTick(long clientTick) {
            if (clientTick == Long.MIN_VALUE) {
                return;
            }
            if (lastRollingTick != Long.MIN_VALUE && clientTick < lastRollingTick) {
                exactTicks.clear();
                managedTicks.clear();
                synthesizedTicks.clear();
            }
            lastRollingTick = clientTick;
        }

        /**
         * Keeps a 20-tick window: at tick 100 the oldest kept tick is 81, so ticks 81 through 100
         * remain. At 20 ticks per second, the window size gives events per second.
         */
        private static void prune(ArrayDeque<Long> ticks, long tick) {
            if (tick == Long.MIN_VALUE) {
                return;
            }
            long oldest = tick - 19L;
            while (!ticks.isEmpty() && ticks.peekFirst() < oldest) {
                ticks.removeFirst();
            }
        }
    }

    /**
     * Immutable copy of one kind's diagnostics. The three pps fields are window sizes, meaning
     * events in the last 20 ticks.
     */
    private record PulseSnapshot(
        long exactCalls,
        long loadedManagedAdmissions,
        long nativeFailOpenCalls,
        long synthesizedDue,
        long synthesizedAdmitted,
        long synthesizedSuppressed,
        long ceilingEvents,
        long displacements,
        long markerRepresentable,
        long markerUnrepresentable,
        int exactPps,
        int managedPps,
        int synthesizedPps,
        double lastOriginalVolume,
        double lastNativeAudible,
        double lastRestrainedAudible,
        double lastTargetAudible,
        double lastAppliedAudible,
        double lastMarker,
        double lastManagedAttenuation,
        String lastPath,
        String lastRepresentabilityReason,
        String rejections
    ) {
    }

    /**
     * Record equality on train id and dimension lets it serve as the map key for sequencers and
     * frame lookups.
     */
    private record TrainKey(UUID trainId, ResourceLocation dimension) {
    }

    /**
     * Cadence state for one train: a fixed phase from stablePhase, the motion epoch it was made
     * for, and per-kind last claimed and last examined server ticks, where Long.MIN_VALUE means
     * none.
     */
    private static final class Sequencer {
        private final int phase;
        private final long motionEpoch;
        private long lastSeenClientTick;
        private long lastSoftClaim = Long.MIN_VALUE;
        private long lastAccentClaim = Long.MIN_VALUE;
        private long lastSoftExamined = Long.MIN_VALUE;
        private long lastAccentExamined = Long.MIN_VALUE;

        private Sequencer(int phase, long motionEpoch, long lastSeenClientTick) {
            this.phase = phase;
            this.motionEpoch = motionEpoch;
            this.lastSeenClientTick = lastSeenClientTick;
        }
    }

    /**
     * One live voice. Its owner and motion epoch tie it to a train for the stale check, and the
     * two initial positions feed preserveLoadedOffset for loaded pulses.
     */
    private static final class ActivePulse {
        private final TrainKey owner;
        private final String logicalKey;
        private final TrainSteamChuffMath.PulseKind kind;
        private final boolean loaded;
        private final long motionEpoch;
        private final double rawCreateBaseScale;
        private final double pulseStrength;
        /**
         * Mutable: rewritten on each tick by updateAndSubmit and read when choosing a SOFT voice
         * to displace.
         */
        private double directAmplitude;
        private final double originalCreateVolume;
        private final Vec3 initialSourcePosition;
        private final Vec3 initialLeadingPosition;
        private final ManagedTrainSteamChuffSound sound;

        private ActivePulse(
            TrainKey owner,
            String logicalKey,
            TrainSteamChuffMath.PulseKind kind,
            boolean loaded,
            long motionEpoch,
            double rawCreateBaseScale,
            double pulseStrength,
            double directAmplitude,
            double originalCreateVolume,
            Vec3 initialSourcePosition,
            Vec3 initialLeadingPosition,
            ManagedTrainSteamChuffSound sound
        ) {
            this.owner = owner;
            this.logicalKey = logicalKey;
            this.kind = kind;
            this.loaded = loaded;
            this.motionEpoch = motionEpoch;
            this.rawCreateBaseScale = rawCreateBaseScale;
            this.pulseStrength = pulseStrength;
            this.directAmplitude = directAmplitude;
            this.originalCreateVolume = originalCreateVolume;
            this.initialSourcePosition = initialSourcePosition;
            this.initialLeadingPosition = initialLeadingPosition;
            this.sound = sound;
        }
    }

    /**
     * A due synthesized pulse waiting for the priority sort. Its rawCreateBaseScale holds the
     * speed scale computed for it.
     */
    private record SynthCandidate(
        TrainKey owner,
        CreateTrainLongRangeClient.RepresentativeFrame frame,
        Sequencer sequencer,
        TrainSteamChuffMath.PulseKind kind,
        double distance,
        double rawCreateBaseScale,
        double pulseStrength,
        double directAmplitude
    ) {
    }
}
