/*
 * Turns looping aeronautics propeller sounds into propagated voices, delayed by the distance to
 * the listener, driving a managed proxy sound and a gain override on each native source. Source
 * bind and destroy callbacks are only queued in sourceEvents. They are applied at the start of
 * each client tick or clear, so the tick-owned maps are changed on the tick path and by clear.
 * Each tick discovers native candidates, keeps one per voice key, appends an emission frame to
 * that voice's signal ledger, and resolves what the listener hears. It then publishes immutable
 * gain and wait maps that composeFinalVolume reads through volatile fields. A level change, time
 * rollback, speed-of-sound change, world change, disconnect or config reload clears all state.
 */
package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.AudioSourceGenerationCarrier;
import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.SpraLifecycleCoordinator;
import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.mixin.ChannelAccessor;
import com.brivenia.soundphysics.mixin.SoundEngineAccessor;
import com.brivenia.soundphysics.mixin.SoundManagerAccessor;
import com.brivenia.soundphysics.propagation.AcousticEmissionFrame;
import com.brivenia.soundphysics.propagation.AcousticEmissionHistory;
import com.brivenia.soundphysics.propagation.AcousticMotionEpochTracker;
import com.brivenia.soundphysics.propagation.AcousticPresentation;
import com.brivenia.soundphysics.propagation.AcousticPropagationDescriptor;
import com.brivenia.soundphysics.propagation.AcousticReceiveClock;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.EmittedSignalLedger;
import com.brivenia.soundphysics.propagation.ListenerAcousticEpochTracker;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.PlaybackState;
import com.brivenia.soundphysics.propagation.SampleQuality;
import com.brivenia.soundphysics.propagation.SignalDiagnostics;
import com.brivenia.soundphysics.propagation.SonicBoomDetector;
import com.brivenia.soundphysics.propagation.SonicBoomProfile;
import com.brivenia.soundphysics.propagation.SoundEngineManagedProxyBackend;
import com.brivenia.soundphysics.propagation.presentation.BoomRuntime;
import com.brivenia.soundphysics.propagation.presentation.ManagedPropagatedLoopSound;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyController;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyRuntimeState;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyTakeover;
import com.brivenia.soundphysics.propagation.presentation.PropagatedProxySound;
import com.brivenia.soundphysics.propagation.presentation.SignalNativeControl;
import com.brivenia.soundphysics.propagation.presentation.SignalPresentationSpan;
import com.brivenia.soundphysics.propagation.presentation.SonicBoomPresentationController;
import com.brivenia.soundphysics.propagation.presentation.StaticSignalResources;
import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationCursor;
import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationStatus;
import com.brivenia.soundphysics.propagation.runtime.EmittedSignalPresentation;
import com.brivenia.soundphysics.propagation.runtime.ManagedAcousticPresentationRegistry;
import com.brivenia.soundphysics.propagation.runtime.SignalRatePolicy;
import com.brivenia.soundphysics.propeller.PropellerAcousticIdentity;
import com.brivenia.soundphysics.propeller.PropellerEmitterObservation;
import com.brivenia.soundphysics.propeller.PropellerEmitterObservationResolver;
import com.brivenia.soundphysics.propeller.PropellerInferredMotionTracker;
import com.brivenia.soundphysics.propeller.PropellerLongRangeAudio;
import com.brivenia.soundphysics.propeller.PropellerLoopIdentity;
import com.brivenia.soundphysics.propeller.PropellerPropagationBridge;
import com.brivenia.soundphysics.propeller.PropellerPropagationProjection;
import com.brivenia.soundphysics.propeller.PropellerRangeSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

final class SablePropellerPropagationClient implements PropellerPropagationBridge.Provider {
    /**
     * Number of game ticks an unobserved or draining voice keeps resolving after its last
     * observation before it is removed or disposed.
     */
    private static final int MAX_TAIL_TICKS = 127;
    /**
     * Speed cap passed to the owner and voice continuity trackers when motion is inferred from
     * successive positions rather than supplied by exact motion authority.
     */
    private static final double ROOT_MAX_INFERRED_SPEED = 350.0;
    /**
     * Speed cap used instead of ROOT_MAX_INFERRED_SPEED when the candidate carries exact motion
     * authority.
     */
    private static final double EXACT_MAX_SPEED = 2000.0;
    private static final SablePropellerPropagationClient INSTANCE = new SablePropellerPropagationClient();
    private final SoundEngineManagedProxyBackend backend = new SoundEngineManagedProxyBackend();
    private final PropellerSourceEvents sourceEvents = new PropellerSourceEvents();
    /**
     * Gains published for composeFinalVolume, tagged with the source-event epoch current when the
     * tick began, so a snapshot from before a context invalidation can be told apart.
     */
    private volatile GainSnapshot publishedGains = new GainSnapshot(0L, Map.of());
    /**
     * Native sounds whose voice is waiting for its propagated signal to arrive, mapped to the
     * resource they wait on; composeFinalVolume silences them while the sound still uses that
     * resource.
     */
    private volatile Map<SoundInstance, StaticSignalResources.Resource> publishedSignalWaits = Map.of();

    /**
     * A gain multiplier bound to the source id and generation it was computed for, so it is
     * ignored once the source has been reused.
     */
    private record NativeGain(double gain, int sourceId, long generation) {}

    private record GainSnapshot(
            long epoch,
            Map<SoundInstance, NativeGain> gains) {}

    /**
     * Live voices, at most 64, enforced by acquireVoice.
     */
    private final Map<AcousticVoiceKey, VoiceState> voices = new HashMap<>();
    /**
     * Voices displaced by a new sound resource; they are no longer in voices but keep resolving
     * until MAX_TAIL_TICKS past their last observation.
     */
    private final List<VoiceState> drainingSignals = new ArrayList<>();
    private Vec3 receiveVelocity = Vec3.ZERO;
    private long receiveEpoch;
    private long receiveNanos;
    private final AcousticReceiveClock receiveClock = new AcousticReceiveClock();
    private AcousticReceiveClock.Snapshot clockSnapshot;
    /**
     * Per-owner motion state shared by every voice of one physical owner, at most 32, enforced by
     * acquireOwner.
     */
    private final Map<PhysicalAcousticOwnerKey, VoiceOwnerState> voiceOwners = new HashMap<>();
    private final SablePropellerOwnerVoiceReferences ownerVoiceReferences = new SablePropellerOwnerVoiceReferences();
    private final SablePropellerObservationGeneration observations = new SablePropellerObservationGeneration();
    /**
     * Tick-thread working set of native gain overrides, copied into publishedGains at the end of
     * each tick.
     */
    private final IdentityHashMap<SoundInstance, NativeGain> nativeGains = new IdentityHashMap<>();
    private final ManagedEmitterInstanceRegistry managedInstances = new ManagedEmitterInstanceRegistry();
    private final ListenerAcousticEpochTracker listenerTracker = new ListenerAcousticEpochTracker();
    private final SonicBoomPresentationController boomPresentation = BoomRuntime.PRESENTATION;
    private ClientLevel observedLevel;
    /**
     * Long.MIN_VALUE means no tick has been processed since the last reset, so rollback detection
     * is skipped.
     */
    private long lastTick = Long.MIN_VALUE;
    /**
     * Raw bits of the last speed of sound, compared bitwise to detect a configuration change.
     */
    private long speedBits;
    private boolean speedObserved;
    private boolean active;
    /**
     * Stamp given to voices and owners observed in the current tick; a voice whose stamp differs
     * was not seen this tick.
     */
    private long observationGeneration;
    private long voiceEvictions;
    private long ownerEvictions;
    private long duplicateNativeVoices;
    private long exactFrames;
    private long inferredFrames;
    private long fallbackFrames;
    private long listenerContextResets;
    private long boomArrivals;
    private long boomPresentationRejects;

    private SablePropellerPropagationClient() {}

    /**
     * Registers the singleton with the bridge so composeFinalVolume and the source callbacks reach
     * it.
     */
    static void install() {
        PropellerPropagationBridge.installProvider(INSTANCE);
    }

    /**
     * State is cleared before the provider is detached, so no gain override or proxy outlives the
     * registration.
     */
    static void uninstall() {
        INSTANCE.clear("provider_uninstalled");
        PropellerPropagationBridge.clearProvider(INSTANCE);
    }

    /**
     * Client tick entry point; all propagation work runs here on the client thread.
     */
    static void onClientTick(ClientTickEvent.Post event) {
        INSTANCE.tick(Minecraft.getInstance());
    }

    static void resetForLifecycle(String reason) { INSTANCE.clear(reason); }

    static void onConfigChanged() { INSTANCE.clear("config_changed"); }

    static String diagnosticsSummaryText() { return INSTANCE.diagnostics(); }

    @Override
    public float composeFinalVolume(@Nullable SoundInstance sound, float existingVolume) {
        if (!enabled() || sound == null || !Float.isFinite(existingVolume)) {
            return existingVolume;
        }
        var knownGain = publishedGains.gains().get(sound);
        if (knownGain != null && AudioSourceLifecycle.isCurrentGeneration(knownGain.sourceId(), knownGain.generation())) {
            SignalNativeControl.expectNativeBase(knownGain.sourceId(), knownGain.generation(), existingVolume);
        }
        var waiting = publishedSignalWaits.get(sound);
        if (waiting != null && waiting.matches(sound.getSound())) return 0.0F;
        // The snapshot is read once into a local so that the epoch and the gain map come from the
        // same publication.
        var snapshot = publishedGains;
        if (snapshot.epoch() != sourceEvents.epoch()) {
            return existingVolume;
        }
        var gain = snapshot.gains().get(sound);
        if (gain == null || !AudioSourceLifecycle.isCurrentGeneration(gain.sourceId(), gain.generation())) return existingVolume;
        double composed = existingVolume * gain.gain();
        return Double.isFinite(composed) ? (float) composed : existingVolume;
    }

    @Override
    public void onSourceBound(
            @Nullable SoundInstance sound,
            @Nullable SoundInstanceResolver.ResolvedSound resolved,
            int sourceId,
            long generation) {
        // Only proxies and native propeller loops are queued; the event is applied later by
        // drainSourceEvents rather than on the calling thread.
        if (managedProxy(sound, resolved) != null || managedNativeCandidate(sound, resolved)) {
            sourceEvents.bound(sound, resolved, sourceId, generation);
        }
    }

    /**
     * Applies a queued bind. An event whose generation is no longer current is dropped, because
     * the source id has since been rebound. Proxy sounds go to the backend. Native candidates are
     * registered in managedInstances, which discover reads each tick.
     */
    private void applySourceBound(
            @Nullable SoundInstance sound,
            @Nullable SoundInstanceResolver.ResolvedSound resolved,
            int sourceId,
            long generation) {
        if (!AudioSourceLifecycle.isCurrentGeneration(sourceId, generation)) return;
        var proxy = managedProxy(sound, resolved);
        if (proxy != null) {
            backend.observeSource(proxy, sourceId, generation);
            return;
        }
        if (managedNativeCandidate(sound, resolved)) {
            managedInstances.register(sound, sourceId, generation);
        }
    }

    @Override
    public void onSourceDestroyed(int sourceId, long generation) {
        sourceEvents.destroyed(sourceId, generation);
    }

    /**
     * A generation of zero or less matches every generation of that source id. Both the native
     * side and the proxy side of each voice are checked, because one destroyed source can be
     * either.
     */
    private void applySourceDestroyed(int sourceId, long generation) {
        managedInstances.unregister(sourceId, generation);
        backend.onSourceDestroyed(sourceId, generation);
        for (var state : voices.values()) {
            var nativeSource = state.nativeSource;
            if (nativeSource != null
                    && nativeSource.sourceId() == sourceId
                    && (generation <= 0L || nativeSource.generation() == generation)) {
                releaseNative(state);
            }
            var proxySource = state.controller.takeover().proxySource();
            if (proxySource != null
                    && proxySource.sourceId() == sourceId
                    && (generation <= 0L || proxySource.generation() == generation)) {
                state.controller.onSourceDestroyed(proxySource);
            }
        }
    }

    @Override
    public void onAudioContextLost() { sourceEvents.invalidate(); }

    @Override
    public void onAudioLibraryReset() { sourceEvents.invalidate(); }

    @Override
    public void onWorldChanged(SpraLifecycleCoordinator.WorldChangedContext context) {
        resetForLifecycle("world_changed: " + context.reason());
    }

    @Override
    public void onDisconnect(SpraLifecycleCoordinator.DisconnectContext context) {
        resetForLifecycle("disconnect: " + context.reason());
    }

    @Override
    public void onConfigurationReload(SpraLifecycleCoordinator.ConfigurationReloadContext context) { onConfigChanged(); }

    /**
     * Queued source events are applied first, so the registrations used by discover reflect every
     * bind and destroy seen so far. When the feature or the level is unavailable, state is cleared
     * only if something is held, which avoids clearing on every idle tick. A level change,
     * rollback or speed change clears the state and then continues in the same tick, because clear
     * resets observedLevel and lastTick.
     */
    private void tick(Minecraft minecraft) {
        drainSourceEvents();
        var level = minecraft == null ? null : minecraft.level;
        if (!enabled() || minecraft == null || level == null || minecraft.player == null) {
            if (active || !voices.isEmpty() || !managedInstances.isEmpty()) {
                clear("feature_or_level_unavailable");
            }
            return;
        }
        long gameTick = level.getGameTime();
        long currentSpeedBits = Double.doubleToLongBits(speedOfSound());
        boolean levelChanged = observedLevel != null && observedLevel != level;
        boolean timeRollback = lastTick != Long.MIN_VALUE && gameTick < lastTick;
        boolean speedChanged = speedObserved && speedBits != currentSpeedBits;
        if (levelChanged || timeRollback || speedChanged) {
            clear(levelChanged ? "level_changed" : timeRollback ? "time_rollback" : "speed_changed");
        }
        // A second call within the same game tick on the same level does nothing, so each game
        // tick is observed at most once.
        if (observedLevel == level && lastTick == gameTick) return;
        observedLevel = level;
        lastTick = gameTick;
        speedBits = currentSpeedBits;
        speedObserved = true;
        // Captured before any observation, so the published gains carry the epoch that was current
        // when they were computed.
        long updateEpoch = sourceEvents.epoch();
        active = true;
        // begin returns this tick's stamp; the callback it receives zeroes every voice and owner
        // stamp.
        observationGeneration = observations.begin(() -> {
            voices.values().forEach(voice -> voice.lastObservedGeneration = 0L);
            voiceOwners.values().forEach(owner -> owner.lastObservedGeneration = 0L);
        });
        // Exact authority is owner state, not receiver state. Clearing it here
        // prevents blocks that left the emitter scan from preserving stale exact motion.
        voiceOwners.values().forEach(owner -> owner.exactAuthority = false);
        // The listener position is the main camera, while the camera entity, or the player when
        // there is none, decides attachment and receiver motion.
        var listener = minecraft.gameRenderer.getMainCamera().getPosition();
        var snapshot = SableAcousticSnapshotManager.currentForLevel(level);
        var cameraTarget = minecraft.getCameraEntity() == null
                ? minecraft.player
                : minecraft.getCameraEntity();
        var attachedOwner = SableCraftOwnerObserver.attachedOwner(cameraTarget);
        // Refresh same-owner attachment for every live and draining voice
        // before this tick's observations are applied.
        refreshReceiverAttachment(attachedOwner);
        // Listener acoustic space is "root" when detached, or "sable:" followed by the owning
        // craft UUID.
        String listenerSpace = attachedOwner == null
                ? "root"
                : "sable:" + attachedOwner;
        SableCraftOwnerObserver.INSTANCE.maintainReceiveTick(
                level, level.dimension(), gameTick, speedOfSound());
        var listenerObservation = listenerTracker.observe(gameTick, level.dimension(), cameraTarget,
                listener, listenerSpace, SableCraftOwnerObserver.receiverMotion(
                        cameraTarget, listener, level, gameTick));
        // An unreliable listener velocity is treated as zero, so it adds no motion term to signal
        // resolution.
        receiveVelocity = listenerObservation.velocityReliable() ? listenerObservation.velocity() : Vec3.ZERO;
        receiveEpoch = listenerObservation.epoch();
        receiveNanos = System.nanoTime();
        // Receive time in seconds at 20 ticks per second, so tick 200 maps to 10.0 s.
        clockSnapshot = receiveClock.capture(gameTick / 20.0, receiveNanos);
        // Any listener reset except the initial one clears pending booms and both cursors of every
        // voice, so no voice resolves against listener history from before the break.
        if (listenerObservation.reset()
                && listenerObservation.reason() != ListenerAcousticEpochTracker.ResetReason.INITIAL) {
            boomPresentation.clear();
            voices.values().forEach(voice -> {
                voice.cursor.reset();
                voice.spanCursor.reset();
            });
            listenerContextResets++;
        }
        // Candidates that lose selection are forgotten by the backend, so only one native sound
        // per voice key stays tracked.
        var candidates = discover(minecraft, snapshot, gameTick);
        var selected = selectOnePerVoice(candidates);
        var selectedSounds = new IdentityHashMap<SoundInstance, Boolean>();
        selected.values().forEach(candidate -> selectedSounds.put(candidate.sound, Boolean.TRUE));
        candidates.stream()
                .filter(candidate -> !selectedSounds.containsKey(candidate.sound))
                .forEach(candidate -> backend.forget(candidate.sound));
        // Voices are observed in voice-key string order, so capacity eviction inside acquireVoice
        // happens in the same order every tick.
        for (var candidate : selected.values().stream().sorted(Comparator.comparing(value ->
                value.identity.voiceKey().toString())).toList()) {
            observe(candidate, listener, attachedOwner, gameTick);
        }
        // Voices not stamped this tick lose their native binding and keep resolving their retained
        // signal. Each is removed once its tail completes or MAX_TAIL_TICKS ticks pass since its
        // last observation. Removal is collected first because removeVoice changes the map being
        // iterated.
        var completed = new ArrayList<AcousticVoiceKey>();
        for (var entry : voices.entrySet()) {
            var state = entry.getValue();
            if (state.lastObservedGeneration == observationGeneration) continue;
            // An unobserved voice keeps resolving its retained signal until
            // its tail completes or expires.
            releaseNative(state);
            appendStoppedTail(state, gameTick);
            resolveAndApply(state, listener, null, gameTick, false);
            if (state.tailComplete || gameTick - state.lastObservedTick > MAX_TAIL_TICKS) completed.add(entry.getKey());
        }
        completed.forEach(key -> removeVoice(key, "tail_complete"));
        // Voices replaced by a new resource keep resolving outside the
        // active-voice capacity until their tail expires.
        drainingSignals.removeIf(draining -> {
            resolveAndApply(draining, listener, null, gameTick, false);
            if (gameTick - draining.lastObservedTick <= MAX_TAIL_TICKS) return false;
            disposeSignal(draining, "resource_epoch_drained");
            return true;
        });
        // Thruster propagation gets the same receiver snapshot computed above: position, velocity,
        // attachment, epoch, speed and clock.
        SableThrusterPropagationClient.INSTANCE.update(new ThrusterSignalVoice.Receiver(
                listener, receiveVelocity, attachedOwner, gameTick / 20.0, gameTick, receiveNanos,
                receiveEpoch, speedOfSound(), clockSnapshot));
        evaluateSonicBooms(listenerObservation, attachedOwner, gameTick);
        SableCraftOwnerObserver.INSTANCE.recordRequested(boomPresentation.advance(gameTick).requestedLayers());
        // An owner is kept while it has live voices or any draining signal of its own; otherwise
        // its continuity state is dropped.
        voiceOwners.entrySet().removeIf(ownerEntry ->
                !ownerVoiceReferences.hasLiveVoices(ownerEntry.getKey())
                        && drainingSignals.stream().noneMatch(signal ->
                        signal.key.owner().equals(ownerEntry.getKey())));
        // Overrides are kept only for sounds that are still candidates this tick, which bounds
        // nativeGains to live native loops.
        nativeGains.keySet().removeIf(sound -> candidates.stream().noneMatch(candidate -> candidate.sound == sound));
        publishNativeGains(updateEpoch);
    }

    /**
     * Builds both maps anew and swaps the references, so a reader in composeFinalVolume sees
     * either the old or the new maps and never a half-written one. Only voices that are waiting,
     * bound to a native sound and holding a resource contribute wait entries.
     */
    private void publishNativeGains(long epoch) {
        var waiting = new IdentityHashMap<SoundInstance, StaticSignalResources.Resource>();
        for (var state : voices.values()) {
            if (state.waitForArrival && state.nativeSound != null && state.resource != null) {
                waiting.put(state.nativeSound, state.resource);
            }
        }
        publishedSignalWaits = Collections.unmodifiableMap(waiting);
        publishedGains = new GainSnapshot(epoch, Collections.unmodifiableMap(new IdentityHashMap<>(nativeGains)));
    }

    /**
     * Recomputed every tick for live and draining voices, because the receiver can board or leave
     * a craft between ticks.
     */
    private void refreshReceiverAttachment(@Nullable UUID attachedOwner) {
        voices.values().forEach(state -> state.sameOwnerAttached =
                isAttachedToVoiceOwner(state.key.owner(), attachedOwner));
        drainingSignals.forEach(state -> state.sameOwnerAttached =
                isAttachedToVoiceOwner(state.key.owner(), attachedOwner));
    }

    /**
     * Only aeronautics craft owners can match, by comparing the owner's stable identity with the
     * attached owner UUID in string form. A null attachment never matches.
     */
    private static boolean isAttachedToVoiceOwner(
            PhysicalAcousticOwnerKey owner,
            @Nullable UUID attachedOwner) {
        return attachedOwner != null
                && owner.kind() == OwnerKind.AERONAUTICS_CRAFT
                && owner.stableIdentity().equals(attachedOwner.toString());
    }

    /**
     * Builds one Candidate per registered native sound that still resolves to a propeller loop
     * with an observation and an acoustic identity. Exact motion comes from the snapshot when
     * available and is null otherwise. Attenuation falls back to LINEAR if the sound throws.
     * Processing distance is raised to at least 1.0. Any failure skips that sound for this tick.
     */
    private List<Candidate> discover(
            Minecraft minecraft,
            @Nullable SableAcousticSnapshot snapshot,
            long gameTick) {
        var candidates = new ArrayList<Candidate>();
        // The registry takes a snapshot for this tick and is given reconcile, so registrations can
        // be rebuilt from the engine's active channels.
        var registrations = managedInstances.snapshotForTick(
                gameTick, registry -> reconcile(minecraft, registry));
        for (var registration : registrations) {
            SoundInstance sound = registration.sound();
            try {
                var resolved = SoundInstanceResolver.resolve(sound);
                if (!managedNativeCandidate(sound, resolved)) continue;
                SoundInstance effective = resolved.effective() == null ? sound : resolved.effective();
                var resourceLocation = resolved.soundId();
                var context = SoundPhysicsSoundPolicy.SoundContext.fromResolved(
                        resolved, sound, sound.getSource(), false, false);
                var observationResult = PropellerEmitterObservationResolver.resolve(sound, context);
                if (!observationResult.resolved()) continue;
                var observation = observationResult.observation();
                var identity = PropellerAcousticIdentity.resolve(observation);
                if (identity == null) continue;
                var source = new ManagedProxyTakeover.SourceIdentity(
                        registration.sourceId(), registration.generation());
                var exact = SablePropellerMotionAuthority.resolve(snapshot, observation);
                SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
                try {
                    attenuation = sound.getAttenuation();
                } catch (RuntimeException ignored) { }
                double processingDistance = PropellerLongRangeAudio.processingDistanceFor(source.sourceId(), context);
                var range = PropellerLongRangeAudio.rangeForPropagation(source.sourceId(), source.generation());
                candidates.add(new Candidate(
                        sound, observation, identity, source, exact, attenuation,
                        Math.max(1.0, processingDistance), range));
            } catch (Throwable ignored) {
                // A sound that fails to resolve is skipped for this tick.
            }
        }
        return candidates;
    }

    /**
     * Keeps only registrations whose sound is still in the engine's instance-to-channel map, then
     * re-emits a bind for each managed sound that is playing. The bind is taken inside the
     * channel's execute callback and passes through onSourceBound's queue, so it is applied on a
     * later drain and not here.
     */
    private void reconcile(Minecraft minecraft, ManagedEmitterInstanceRegistry registry) {
        var engine = ((SoundManagerAccessor) minecraft.getSoundManager()).getSoundEngine();
        var active = ((SoundEngineAccessor) engine).getInstanceToChannel();
        var activeIdentities = new IdentityHashMap<SoundInstance, Boolean>();
        active.keySet().forEach(activeSound -> activeIdentities.put(activeSound, Boolean.TRUE));
        registry.retainActive(activeIdentities);
        for (var entry : active.entrySet()) {
            var sound = entry.getKey();
            if (sound == null) continue;
            SoundInstanceResolver.ResolvedSound resolved;
            try {
                resolved = SoundInstanceResolver.resolve(sound);
                if (managedProxy(sound, resolved) == null && !managedNativeCandidate(sound, resolved)) continue;
            } catch (Throwable ignored) {
                // Unresolvable sounds are skipped.
                continue;
            }
            entry.getValue().execute(channel -> {
                if (channel instanceof ChannelAccessor accessor
                        && channel instanceof AudioSourceGenerationCarrier carrier) {
                    onSourceBound(sound, resolved, accessor.getSource(), carrier.spra$sourceGeneration());
                }
            });
        }
    }

    /**
     * Returns the proxy when the sound itself, or the sound it resolves to, is a managed
     * propagated loop; otherwise returns null.
     */
    @Nullable
    private static ManagedPropagatedLoopSound managedProxy(
            @Nullable SoundInstance sound,
            @Nullable SoundInstanceResolver.ResolvedSound resolved) {
        if (sound instanceof ManagedPropagatedLoopSound proxy) {
            return proxy;
        }
        return resolved != null
                && resolved.effective() instanceof ManagedPropagatedLoopSound effectiveProxy
                ? effectiveProxy : null;
    }

    /**
     * A native candidate is a non-proxy sound, both directly and after resolution, whose id is an
     * aeronautics loop and whose underlying sound loops. A null sound or resolution never
     * qualifies.
     */
    private static boolean managedNativeCandidate(
            @Nullable SoundInstance sound,
            @Nullable SoundInstanceResolver.ResolvedSound resolved) {
        if (sound == null || resolved == null || sound instanceof PropagatedProxySound) {
            return false;
        }
        SoundInstance effective = resolved.effective();
        return !(effective instanceof PropagatedProxySound)
                && PropellerLoopIdentity.isAeronauticsLoop(resolved.soundId())
                && resolved.underlyingLooping();
    }

    /**
     * Candidates are ordered by voice key, then source id with null sources last, then identity
     * hash, and the first per key is kept. A later candidate replaces it only if it is the native
     * sound the voice already owns, which keeps a voice on its current source. Every extra
     * candidate increments duplicateNativeVoices. Example: key K with A (source 5) and B (source
     * 7) while the voice owns B: A is taken, then B replaces it. If the voice owns neither, A
     * stays and B is dropped.
     */
    private Map<AcousticVoiceKey, Candidate> selectOnePerVoice(List<Candidate> candidates) {
        var selected = new HashMap<AcousticVoiceKey, Candidate>();
        candidates.stream()
                .sorted(Comparator.comparing((Candidate value) -> value.identity.voiceKey().toString())
                        .thenComparingInt(value -> value.source == null ? Integer.MAX_VALUE : value.source.sourceId())
                        .thenComparingInt(value -> System.identityHashCode(value.sound)))
                .forEach(candidate -> {
                    var existing = selected.get(candidate.identity.voiceKey());
                    var state = voices.get(candidate.identity.voiceKey());
                    if (existing != null && (state == null || state.nativeSound != candidate.sound)) {
                        duplicateNativeVoices++;
                        return;
                    }
                    if (existing != null) duplicateNativeVoices++;
                    // Keep the currently owned native source.
                    selected.put(candidate.identity.voiceKey(), candidate);
                });
        return selected;
    }

    /**
     * Records one observation of a selected candidate and resolves it. If the voice's resource no
     * longer matches the sound, the old state moves to drainingSignals and a fresh voice is
     * acquired under the same key. Owner motion continuity is checked before the voice's own
     * continuity; an owner rejection restores native playback and records nothing. A null state
     * means the voice could not be admitted, so the candidate is ignored this tick.
     */
    private void observe(Candidate candidate, Vec3 listener, @Nullable UUID attachedOwner, long gameTick) {
        var state = acquireVoice(candidate.identity.voiceKey(), gameTick);
        if (state == null) return;
        var selected = candidate.sound.getSound();
        if (state.resource != null && selected != null
                && !state.resource.matches(selected)) {
            // A changed sound resource starts a new voice; the old one keeps
            // draining separately.
            voices.remove(state.key);
            ownerVoiceReferences.voiceRemoved(state.key);
            releaseNative(state);
            state.signal.missingObservation();
            drainingSignals.add(state);
            state = acquireVoice(candidate.identity.voiceKey(), gameTick);
            if (state == null) return;
        }
        state.sameOwnerAttached =
                isAttachedToVoiceOwner(state.key.owner(), attachedOwner);
        // The resource is acquired only once per voice, so later ticks compare against it to
        // detect a resource change.
        if (state.resource == null && selected != null) {
            state.resource = StaticSignalResources.acquire(selected);
        }
        state.attenuation = candidate.attenuation;
        var owner = acquireOwner(candidate.identity.ownerKey(), gameTick);
        state.lastObservedGeneration = observationGeneration;
        state.lastObservedTick = gameTick;
        state.tailComplete = false;
        state.stopFrameStarted = false;
        bindNative(state, candidate);
        // Exact motion uses the higher speed cap; inferred motion uses the root cap.
        var motion = motion(candidate, state, gameTick);
        var ownerContinuity = owner.continuity.observe(
                gameTick,
                motion.ownerPosition,
                motion.ownerVelocity,
                motion.ownerReliable,
                motion.exact ? EXACT_MAX_SPEED : ROOT_MAX_INFERRED_SPEED);
        if (!ownerContinuity.accepted()) {
            fallbackFrames++;
            restoreNative(state, "invalid_owner_motion");
            return;
        }
        // A non-initial owner discontinuity resets every voice of that owner, not only the current
        // one.
        if (ownerContinuity.reset() && ownerContinuity.reason() != AcousticMotionEpochTracker.ResetReason.INITIAL) {
            resetOwnerVoices(owner.key, "owner_motion_discontinuity");
        }
        owner.lastObservedGeneration = observationGeneration;
        owner.lastObservedTick = gameTick;
        // OR-accumulated across this tick's voices of the owner; it was cleared at the start of
        // the tick.
        owner.exactAuthority |= motion.exact && motion.ownerReliable;
        owner.acousticSpaceId = candidate.observation.acousticSpaceId();
        var voiceContinuity = state.continuity.observe(
                gameTick,
                candidate.observation.center(),
                motion.sourceVelocity,
                motion.sourceReliable,
                motion.exact ? EXACT_MAX_SPEED : ROOT_MAX_INFERRED_SPEED);
        if (voiceContinuity.reset() && voiceContinuity.reason() != AcousticMotionEpochTracker.ResetReason.INITIAL) {
            state.resetHistory("source_discontinuity");
        }
        // A frame is reliable only if the motion source and the voice continuity tracker both
        // accept the velocity. An unreliable frame carries zero velocity and UNRELIABLE quality.
        boolean reliable = motion.sourceReliable && voiceContinuity.velocityReliable();
        var frame = new AcousticEmissionFrame(
                gameTick / 20.0,
                gameTick,
                observedLevel.dimension(),
                ownerContinuity.epoch(),
                state.controlEpoch(PlaybackState.PLAYING),
                candidate.observation.center(),
                reliable ? motion.sourceVelocity : Vec3.ZERO,
                reliable,
                new LongRangeEmitterGeometry.Disc(
                        candidate.observation.center(),
                        candidate.observation.axis(),
                        candidate.observation.radius()),
                Math.max(0.0F, candidate.observation.authoredPitch()),
                Math.max(0.0F, candidate.observation.authoredVolume()),
                1.0F,
                PlaybackState.PLAYING,
                candidate.observation.acousticSpaceId(),
                reliable ? SampleQuality.INTERPOLATED : SampleQuality.UNRELIABLE);
        // A rejected append returns the voice to native playback without updating descriptor,
        // range or counters.
        var append = state.signal.append(frame);
        if (!append.accepted()) {
            restoreNative(state, "history_append_rejected");
            return;
        }
        state.lastObservation = candidate.observation;
        state.processingDistance = candidate.processingDistance;
        state.range = candidate.range;
        state.descriptor = descriptor(candidate.identity, motion);
        // Each appended frame is counted once, as exact and reliable, inferred and reliable, or
        // fallback.
        if (motion.exact && reliable) exactFrames++;
        else if (reliable) inferredFrames++;
        else fallbackFrames++;
        resolveAndApply(state, listener, candidate, gameTick, true);
    }

    /**
     * Exact authority is used as given. Otherwise velocity is inferred from the voice's successive
     * centers, and the observation center stands in for the owner position. The inferred effective
     * length is max(2, 2 × radius) and the radius is max(1, radius). Example: radius 0.5 gives
     * length 2 and radius 1; radius 3 gives length 6 and radius 3.
     */
    private MotionSample motion(Candidate candidate, VoiceState state, long gameTick) {
        if (candidate.exact != null) {
            var exact = candidate.exact;
            return new MotionSample(
                    exact.sourceVelocity(), exact.sourceVelocityReliable(),
                    exact.ownerPosition(), exact.ownerVelocity(), exact.ownerVelocityReliable(),
                    exact.effectiveLength(), exact.effectiveRadius(), true);
        }
        var inferred = state.inferred.observe(gameTick, candidate.observation.center());
        return new MotionSample(
                inferred.velocity(), inferred.reliable(),
                candidate.observation.center(), inferred.velocity(), inferred.reliable(),
                Math.max(2.0, candidate.observation.radius() * 2.0),
                Math.max(1.0, candidate.observation.radius()), false);
    }

    /**
     * Booms are swept only for an accepted listener sample on a known level. The counters copy the
     * observer's running totals rather than adding to them.
     */
    private void evaluateSonicBooms(
            ListenerAcousticEpochTracker.Observation listener,
            @Nullable UUID attached,
            long gameTick) {
        if (!listener.accepted() || observedLevel == null) return;
        SableCraftOwnerObserver.INSTANCE.sweep(
                SonicBoomDetector.ListenerSample.observed(
                        gameTick / 20.0, observedLevel.dimension(), listener),
                attached, boomPresentation, clockSnapshot, receiveVelocity);
        boomArrivals = SableCraftOwnerObserver.INSTANCE.detectedEvents();
        boomPresentationRejects = SableCraftOwnerObserver.INSTANCE.presentationRejects();
    }

    /**
     * A sonic boom profile is attached only for craft owners with exact, reliable owner motion;
     * every other descriptor carries a null profile.
     */
    private AcousticPropagationDescriptor descriptor(
            PropellerAcousticIdentity.Resolution identity,
            MotionSample motion) {
        var profile = identity.craftOwner() && motion.exact && motion.ownerReliable
                ? new SonicBoomProfile(motion.effectiveLength, motion.effectiveRadius)
                : null;
        return new AcousticPropagationDescriptor(identity.ownerKey(), identity.capabilities(), profile);
    }

    /**
     * Decides, in priority order, between native playback, silence and the delayed proxy.
     * Same-owner audio stays native. Causal silence with no possible retained emission completes
     * the drain. A missing descriptor or a pending native range falls back to native. An
     * unrenderable signal mutes both paths. A non-arrival that is not causal silence plays native,
     * muted while waiting. Only the remaining cases build the projection, publish a span to the
     * proxy and let the controller compute native and proxy gains.
     */
    private void resolveAndApply(
            VoiceState state,
            Vec3 listener,
            @Nullable Candidate candidate,
            long gameTick,
            boolean nativePlaying) {
        if (state.sameOwnerAttached) {
            state.waitForArrival = false;
            state.validatedAcousticShadow = false;
            // Same-owner audio is always native; any delayed carrier is reset.
            restoreNative(state, "same_owner_attached");
            state.lastStatus = CoherentDelayedPresentationStatus.CURRENT_NATIVE;
            return;
        }
        double receive = gameTick / 20.0;
        var policy = SignalRatePolicy.configured(LongRangeEmitterFamily.AERONAUTICS_PROPELLER);
        var result = state.cursor.resolveSignal(
                state.key, state.signal, listener, receiveVelocity, receive,
                speedOfSound(), policy);
        SignalDiagnostics.record(state.key, state.signal, state.signalResult, result,
                state.resource == null ? -1L : state.resource.epoch(), receiveEpoch, gameTick);
        state.signalResult = result;
        state.lastRootCount = result.mathematicalRoots();
        // Waiting also covers a non-arrival whose newest emitted frame is no longer active in the
        // ledger, so the native source is not heard ahead of the delayed signal.
        state.waitForArrival = result.causalSilence()
                // Causal silence and merely incomplete history stay distinct;
                // only the former marks a validated acoustic shadow.
                || !result.arrived() && state.history.newestFrame() != null
                && !EmittedSignalLedger.active(state.history.newestFrame());
        state.validatedAcousticShadow = result.causalSilence();
        state.lastStatus = result.arrived()
                ? CoherentDelayedPresentationStatus.EXACT_PROPAGATED
                : result.causalSilence()
                ? CoherentDelayedPresentationStatus.NO_CAUSAL_ROOT
                : CoherentDelayedPresentationStatus.INSUFFICIENT_HISTORY;
        // Silent now and nothing retained can still arrive, so the proxy drain is completed and
        // the native source is muted.
        if (result.causalSilence() && !state.signal.retainedEmissionPossible(receive)) {
            removePresentationBinding(state);
            state.controller.completeDrain();
            setNativeGain(state, 0.0);
            return;
        }
        if (state.lastObservation == null || state.descriptor == null) {
            restoreNative(state, "missing_signal_descriptor");
            return;
        }
        if (PropellerLongRangeAudio.isEligible(state.lastObservation.context())
                && !PropellerLongRangeAudio.validRetainedRange(state.range)) {
            state.waitForArrival = false;
            state.validatedAcousticShadow = false;
            // Propagation waits until the native range has been installed;
            // until then the native source plays.
            restoreNative(state, "native_range_pending");
            return;
        }
        if (result.outcome() == EmittedSignalPresentation.Outcome.UNRENDERABLE) {
            removePresentationBinding(state);
            if (state.controller.proxySound() != null) {
                state.controller.proxySound().signalControl().release("signal_branch_recovery");
            }
            // Silence both the proxy and the native source until the signal
            // can be rendered again.
            setNativeGain(state, 0.0);
            return;
        }
        if (!result.arrived() && !result.causalSilence()) {
            restoreNative(state, result.reason());
            if (state.waitForArrival) {
                setNativeGain(state, 0.0);
            }
            return;
        }
        if (state.resource == null) {
            restoreNative(state, "installed_signal_resource_unavailable");
            if (result.causalSilence()) setNativeGain(state, 0.0);
            return;
        }
        var presentation = result.presentation();
        // Reached only under causal silence without a presentation; a neutral presentation is
        // built from the newest frame so that the projection still has a position. With no frame
        // at all, nothing is applied.
        if (presentation == null) {
            var frame = state.history.newestFrame();
            if (frame == null) return;
            presentation = new AcousticPresentation(
                    state.key, frame, frame.sourceTimeSeconds(), 0.0, 0.0, 0,
                    0.0, 1.0, false);
        }
        var projection = PropellerPropagationProjection.project(
                presentation, state.lastObservation, state.descriptor,
                proxyBearingToken(state.key.owner(), state.key.logicalEmitter()),
                state.processingDistance, state.range);
        // On arrival the delay comes from the projection; otherwise it is straight-line distance
        // over the speed of sound, so 686 blocks at 343 gives 2.0 s.
        double delay = result.arrived()
                ? projection.delaySeconds()
                : state.history.newestFrame().position().distanceTo(listener) / speedOfSound();
        state.lastDelaySeconds = delay;
        var nativeSource = state.nativeSource;
        // A native source whose generation is no longer current is released, so neither the span
        // nor the controller refers to a reused source id.
        if (nativeSource != null
                && !AudioSourceLifecycle.isCurrentGeneration(nativeSource.sourceId(), nativeSource.generation())) {
            releaseNative(state);
            nativeSource = null;
        }
        var proxy = state.controller.proxySound();
        boolean created = proxy == null;
        // The proxy is created once per controller and bound to the voice's resource; later ticks
        // only update its position, volume, pitch, motion and metadata.
        if (created) {
            proxy = new ManagedPropagatedLoopSound(
                    state.lastObservation.soundId(), state.resource.location(),
                    state.lastObservation.context().category(), state.attenuation,
                    projection.position(), projection.motion(), projection.metadata());
            proxy.useSignalResource(state.resource);
        }
        proxy.update(projection.position(), projection.authoredVolume(), projection.authoredPitch(),
                proxy.proxyGain(), projection.motion(), projection.metadata());
        proxy.updatePropellerObservation(projection.managedObservation());
        proxy.updatePropellerRange(projection.range());
        SignalPresentationSpan packet;
        // On arrival the span is captured from the signal history through spanCursor. Otherwise an
        // explicit span is published: two knots 0.075 s apart with the same values.
        if (result.arrived()) {
            packet = SignalPresentationSpan.capture(
                    state.spanCursor, state.key, state.signal,
                    state.resource, listener, receiveVelocity, receive,
                    receiveNanos, ++state.signalSequence,
                    receiveEpoch, OpenAlContextLifecycle.epoch(),
                    speedOfSound(), policy);
        } else {
            // Without an arrival, publish a short explicit span instead of
            // capturing one from history.
            packet = new SignalPresentationSpan(
                    ++state.signalSequence, state.signal.epoch(),
                    state.resource.epoch(), state.history.motionEpoch(),
                    receiveEpoch, OpenAlContextLifecycle.epoch(),
                    receive, receiveNanos, false, true, true, false,
                    List.of(
                            new SignalPresentationSpan.Knot(receive, 0.0, 1.0, 0.0, false),
                            new SignalPresentationSpan.Knot(receive + 0.075, 0.0, 1.0, 0.0, false)));
        }
        if (packet != null && clockSnapshot != null) {
            packet = packet.withClock(clockSnapshot, listener, receiveVelocity);
        }
        double category = SignalPresentationSpan.categoryGain(proxy.getSource());
        if (packet != null) {
            // The first publish carries the controller's previous native gain, with zero under
            // causal silence; the native fallback delay is added only while a playing native
            // source exists and the outcome is ARRIVED.
            packet = packet.withRenderControls(category, 1.0,
                    result.causalSilence() ? 0.0 : state.controller.nativeGain(),
                    proxy.proxyGain(), false);
        }
        if (packet != null && nativePlaying && nativeSource != null
                && result.outcome() == EmittedSignalPresentation.Outcome.ARRIVED) {
            packet = packet.withNativeFallback(delay);
        }
        proxy.signalControl().publish(packet);
        proxy.signalControl().nativeSource(nativeSource);
        // Runtime retention and beginSignal happen after the first publish, so the new proxy
        // already has a span when the controller starts it.
        if (created) {
            ManagedProxyRuntimeState.retainSignal(state.runtimeKey, state.controller.takeover(), gameTick);
            state.controller.beginSignal(nativeSource, proxy);
        }
        // The handoff window defaults to 0.06 s without a packet.
        var update = state.controller.tickSignal(
                delay, receiveNanos * 1e-9, nativeSource != null,
                !result.causalSilence(),
                packet == null ? 0.06 : packet.handoffWindowSeconds(),
                proxy.signalControl().coherence());
        // The span is republished with the gains the controller just computed and its handoff
        // envelope. Under causal silence the envelope is null and the native gain is zero.
        if (packet != null) {
            proxy.signalControl().publish(packet
                    .withRenderControls(category, 1.0,
                            result.causalSilence() ? 0.0 : update.gains().nativeGain(),
                            update.gains().proxyGain(), false)
                    .withHandoff(result.causalSilence()
                            ? null
                            : state.controller.takeover().handoffEnvelope()));
        }
        setNativeGain(state, result.causalSilence() ? 0.0 : update.gains().nativeGain());
        var proxySource = state.controller.takeover().proxySource();
        // A presentation is registered for the proxy source only while the signal has arrived and
        // the proxy source generation is current; otherwise any earlier registration is removed.
        if (result.arrived() && proxySource != null
                && AudioSourceLifecycle.isCurrentGeneration(proxySource.sourceId(), proxySource.generation())) {
            ManagedAcousticPresentationRegistry.observe(
                    proxySource.sourceId(), proxySource.generation(), result.presentation(), gameTick);
        } else {
            removePresentationBinding(state);
        }
    }

    /**
     * Marks a tick without observation in the signal ledger.
     */
    private void appendStoppedTail(VoiceState state, long gameTick) {
        state.signal.missingObservation();
    }

    /**
     * Returns the existing voice or creates one. At 64 voices the least recently observed voice is
     * evicted, ties broken by key string. A new voice whose ledger is not admitted returns null
     * and is not stored. Only stored voices are counted in ownerVoiceReferences.
     */
    private VoiceState acquireVoice(AcousticVoiceKey key, long gameTick) {
        var existing = voices.get(key);
        if (existing != null) return existing;
        if (voices.size() >= 64) {
            voices.entrySet().stream()
                    .min(Comparator.comparingLong((Map.Entry<AcousticVoiceKey, VoiceState> entry) ->
                            entry.getValue().lastObservedTick)
                            .thenComparing(entry -> entry.getKey().toString()))
                    .ifPresent(entry -> removeVoice(entry.getKey(), "voice_capacity_evicted"));
            voiceEvictions++;
        }
        var created = new VoiceState(key, gameTick, true);
        if (!created.signal.admitted()) return null;
        voices.put(key, created);
        ownerVoiceReferences.voiceInserted(key);
        return created;
    }

    /**
     * Returns the existing owner or creates one. At 32 owners the least recently observed owner is
     * evicted, ties broken by key string. Evicting an owner also removes all of its voices through
     * removeOwner.
     */
    private VoiceOwnerState acquireOwner(PhysicalAcousticOwnerKey key, long gameTick) {
        var existing = voiceOwners.get(key);
        if (existing != null) return existing;
        if (voiceOwners.size() >= 32) {
            voiceOwners.entrySet().stream()
                    .min(Comparator.comparingLong((Map.Entry<PhysicalAcousticOwnerKey, VoiceOwnerState> entry) ->
                            entry.getValue().lastObservedTick)
                            .thenComparing(entry -> entry.getKey().toString()))
                    .ifPresent(entry -> removeOwner(entry.getKey(), "owner_capacity_evicted"));
            ownerEvictions++;
        }
        var created = new VoiceOwnerState(key, gameTick);
        voiceOwners.put(key, created);
        return created;
    }

    /**
     * Switching to a different native instance or source releases the old binding and drops the
     * cached range, so the range is taken again from the new candidate. The controller is told of
     * a new source only when it differs from the current one.
     */
    private void bindNative(VoiceState state, Candidate candidate) {
        boolean instanceChanged = state.nativeSound != null && state.nativeSound != candidate.sound;
        boolean sourceChanged = state.nativeSource != null && candidate.source != null
                && !state.nativeSource.equals(candidate.source);
        if (instanceChanged || sourceChanged) {
            releaseNative(state);
            // The previous range belonged to the old source; drop it so it is
            // taken again from the new candidate.
            state.range = null;
        }
        state.nativeSound = candidate.sound;
        if (candidate.source != null && !candidate.source.equals(state.nativeSource)) {
            state.controller.observeSignalNative(candidate.source);
            state.nativeSource = candidate.source;
        }
    }

    /**
     * Drops the gain override and the backend entry for the native sound, and tells the controller
     * that the native source is gone.
     */
    private void releaseNative(VoiceState state) {
        if (state.nativeSound != null) {
            nativeGains.remove(state.nativeSound);
            backend.forget(state.nativeSound);
            state.nativeSound = null;
        }
        if (state.nativeSource != null) {
            state.controller.onSourceDestroyed(state.nativeSource);
            state.nativeSource = null;
        }
    }

    /**
     * Returns the voice to plain native playback. The presentation binding is dropped, the
     * controller is reset, and the native gain is raised to full. The source is cleared, so the
     * next bindNative reports it to the controller again.
     */
    private void restoreNative(VoiceState state, String reason) {
        removePresentationBinding(state);
        state.controller.reset(reason);
        setNativeGain(state, 1.0);
        state.nativeSource = null;
    }

    /**
     * Clamps the gain to 0 through 1, and a non-finite gain becomes 1. A full gain removes the
     * override unless a support layer owns the proxy. A sound without a managedInstances
     * registration never gets an override. Example: 1.4 is clamped to 1.0 and the entry is
     * removed; 0.3 is stored with the registration's source id and generation.
     */
    private void setNativeGain(VoiceState state, double gain) {
        if (state.nativeSound == null) return;
        double safe = Double.isFinite(gain)
                ? Math.max(0.0, Math.min(1.0, gain))
                : 1.0;
        var allocation = managedInstances.registration(state.nativeSound);
        boolean supportOwned = state.controller.proxySound() != null
                && state.controller.proxySound().signalControl().supportOwnership() != null;
        // Full native gain maps to no override at all, unless a support layer
        // currently owns the proxy.
        if (safe >= 1.0 && !supportOwned || allocation == null) {
            nativeGains.remove(state.nativeSound);
        } else {
            nativeGains.put(state.nativeSound, new NativeGain(
                    safe, allocation.sourceId(), allocation.generation()));
        }
    }

    /**
     * Breaks motion history for every live voice of the owner; draining signals are left
     * untouched.
     */
    private void resetOwnerVoices(PhysicalAcousticOwnerKey owner, String reason) {
        voices.values().stream()
                .filter(state -> state.key.owner().equals(owner))
                .forEach(state -> state.resetHistory(reason));
    }

    /**
     * Keys are copied to a list first, because removeVoice mutates voices during the loop.
     */
    private void removeOwner(PhysicalAcousticOwnerKey owner, String reason) {
        voices.keySet().stream()
                .filter(key -> key.owner().equals(owner))
                .toList()
                .forEach(key -> removeVoice(key, reason));
        voiceOwners.remove(owner);
    }

    /**
     * Full teardown: reference count, native binding, presentation binding, controller, resource,
     * ledger and runtime entry, in that order. A missing key does nothing.
     */
    private void removeVoice(AcousticVoiceKey key, String reason) {
        var removed = voices.remove(key);
        if (removed == null) return;
        ownerVoiceReferences.voiceRemoved(key);
        releaseNative(removed);
        removePresentationBinding(removed);
        removed.controller.reset(reason);
        StaticSignalResources.release(removed.resource);
        removed.signal.close();
        ManagedProxyRuntimeState.remove(removed.runtimeKey, reason);
    }

    /**
     * Teardown for draining signals; their native binding was already released when they left
     * voices.
     */
    private void disposeSignal(VoiceState state, String reason) {
        removePresentationBinding(state);
        state.controller.reset(reason);
        StaticSignalResources.release(state.resource);
        state.signal.close();
        ManagedProxyRuntimeState.remove(state.runtimeKey, reason);
    }

    /**
     * Returns one marker token per owner and emitter, kept for as long as that owner state exists,
     * so a recreated owner gets new markers. An unknown owner yields 0.
     */
    private long proxyBearingToken(PhysicalAcousticOwnerKey owner, LongRangeEmitterKey emitter) {
        var state = voiceOwners.get(owner);
        if (state == null) return 0L;
        var marker = state.proxyBearingMarkers.computeIfAbsent(
                emitter, ignored -> new Object());
        return PropellerLoopIdentity.physicalOwnerToken(marker);
    }

    /**
     * Pending events are applied before the queue is cleared, so destroys already received still
     * release their sources. An empty gain snapshot tagged with the current epoch is published
     * before the voices are torn down. A null or blank reason becomes "clear". Voice keys are
     * copied because removeVoice mutates the map.
     */
    private void clear(String reason) {
        drainSourceEvents();
        sourceEvents.clear();
        publishedGains = new GainSnapshot(sourceEvents.epoch(), Map.of());
        publishedSignalWaits = Map.of();
        var safeReason = reason == null || reason.isBlank() ? "clear" : reason;
        boomPresentation.clear();
        SableCraftOwnerObserver.INSTANCE.clear();
        voices.keySet().stream().toList().forEach(key -> removeVoice(key, safeReason));
        voices.clear();
        drainingSignals.forEach(state -> disposeSignal(state, safeReason));
        drainingSignals.clear();
        voiceOwners.clear();
        ownerVoiceReferences.clear();
        nativeGains.clear();
        managedInstances.clear();
        backend.clear();
        resetRuntimeState();
    }

    /**
     * Applies the queued bind and destroy events in order. Events tagged with an older epoch than
     * the queue's current one are skipped, because their source ids belong to an invalidated
     * context.
     */
    private void drainSourceEvents() {
        ManagedProxyRuntimeState.drainLifecycleEvents();
        var batch = sourceEvents.drain();
        if (batch.invalidation()) invalidateAfterContextLoss();
        for (var event : batch.events()) {
            if (event.epoch() != sourceEvents.epoch()) continue;
            if (event.destroyed()) {
                applySourceDestroyed(event.sourceId(), event.generation());
            } else {
                applySourceBound(
                        event.sound(), event.resolved(), event.sourceId(), event.generation());
            }
        }
    }

    /**
     * Voices, histories and owners survive, but native and proxy source bindings are dropped
     * without release calls, and the registrations are cleared. reconcile and the next binds then
     * repopulate them from live channels.
     */
    private void invalidateAfterContextLoss() {
        publishedGains = new GainSnapshot(sourceEvents.epoch(), Map.of());
        boomPresentation.invalidate();
        backend.invalidate();
        // The logical state remains continuous, but every generation-bound
        // identity is now invalid and is rebuilt from current state.
        for (var state : voices.values()) {
            state.controller.reset("audio_context_lost");
            state.nativeSource = null;
            state.nativeSound = null;
        }
        for (var state : drainingSignals) state.controller.reset("audio_context_lost");
        nativeGains.clear();
        managedInstances.clear();
    }

    /**
     * A null observedLevel and the MIN_VALUE tick make the next tick start fresh, without counting
     * as a level change or a rollback.
     */
    private void resetRuntimeState() {
        observedLevel = null;
        lastTick = Long.MIN_VALUE;
        speedBits = 0L;
        speedObserved = false;
        active = false;
        observationGeneration = 0L;
        observations.clear();
        listenerTracker.clear();
        receiveClock.clear();
        clockSnapshot = null;
    }

    /**
     * One line of counts and capacities; the evicted, duplicate, frame and boom figures are
     * running totals since construction.
     */
    private String diagnostics() {
        long attached = voices.values().stream().filter(state -> state.sameOwnerAttached).count();
        long shadowed = voices.values().stream().filter(state -> state.validatedAcousticShadow).count();
        long exactOwners = voiceOwners.values().stream().filter(state -> state.exactAuthority).count();
        var boomDiagnostics = boomPresentation.diagnostics();
        return "propellerPropagation enabled=" + enabled()
                + " voices=" + voices.size() + "/64"
                + " voiceOwners=" + voiceOwners.size() + "/32"
                + " exactOwners=" + exactOwners
                + " attached=" + attached
                + " acousticShadowVoices=" + shadowed
                + " routePresentations=" + ManagedAcousticPresentationRegistry.size()
                + " managedInstances=" + managedInstances.size()
                + " nativeSuppressed=" + nativeGains.size()
                + " " + backend.readinessSummary()
                + " callbackDrops=" + sourceEvents.dropped()
                + " lifecycleExitDrops=" + ManagedProxyRuntimeState.droppedLifecycleExits()
                + " voiceEvictions=" + voiceEvictions
                + " ownerEvictions=" + ownerEvictions
                + " duplicateNativeVoices=" + duplicateNativeVoices
                + " exactFrames=" + exactFrames
                + " inferredFrames=" + inferredFrames
                + " fallbackFrames=" + fallbackFrames
                + " listenerContextResets=" + listenerContextResets
                + " boomArrivals=" + boomArrivals
                + " boomPresentationRejects=" + boomPresentationRejects
                + " boomActiveOwners=" + boomDiagnostics.activeOwners() + "/2"
                + " boomPendingLayers=" + boomDiagnostics.pendingLayers()
                + " boomBackendFailures=" + boomDiagnostics.backendFailures()
                + " " + SableCraftOwnerObserver.INSTANCE.diagnostics();
    }

    /**
     * Requires a loaded config, the quality policy, Sable acoustics and acoustic propagation all
     * to be enabled.
     */
    static boolean enabled() {
        return SoundPhysicsMod.CONFIG != null
                && SoundPhysicsMod.CONFIG.quality.policy().enabled()
                && DiagnosticRuntimeOverrides.sableAcousticsEnabled(SoundPhysicsMod.CONFIG)
                && SoundPhysicsMod.CONFIG.acousticPropagationEnabled.get();
    }

    /**
     * Falls back to 343.0 when the config is missing or the configured value is non-finite or not
     * positive.
     */
    static double speedOfSound() {
        if (SoundPhysicsMod.CONFIG == null) return 343.0;
        double value = SoundPhysicsMod.CONFIG.acousticSpeedOfSound.get();
        return Double.isFinite(value) && value > 0.0 ? value : 343.0;
    }

    /**
     * Removes the route presentation registered for the voice's current proxy source, if it has
     * one.
     */
    private static void removePresentationBinding(VoiceState state) {
        var proxySource = state.controller.takeover().proxySource();
        if (proxySource != null) {
            ManagedAcousticPresentationRegistry.remove(proxySource.sourceId(), proxySource.generation());
        }
    }

    /**
     * One discovered native sound for a tick, with its source identity and optional exact motion
     * authority.
     */
    private record Candidate(
            SoundInstance sound,
            PropellerEmitterObservation observation,
            PropellerAcousticIdentity.Resolution identity,
            @Nullable ManagedProxyTakeover.SourceIdentity source,
            @Nullable SablePropellerMotionAuthority.Authority exact,
            SoundInstance.Attenuation attenuation,
            double processingDistance,
            @Nullable PropellerRangeSnapshot range) {}

    /**
     * Motion used for one frame, taken from exact authority or inferred from successive centers;
     * exact tells which.
     */
    private record MotionSample(
            Vec3 sourceVelocity,
            boolean sourceReliable,
            Vec3 ownerPosition,
            Vec3 ownerVelocity,
            boolean ownerReliable,
            double effectiveLength,
            double effectiveRadius,
            boolean exact) {}

    /**
     * Per-voice signal, cursors, continuity and native/proxy binding. It is an inner class because
     * construction uses the enclosing backend and resetHistory calls setNativeGain.
     */
    private final class VoiceState {
        private final AcousticVoiceKey key;
        private final AcousticEmissionHistory history = new AcousticEmissionHistory();
        /**
         * The ledger wraps this voice's history, so frames appended through it are visible via
         * history.newestFrame().
         */
        private final EmittedSignalLedger signal = new EmittedSignalLedger(history);
        /**
         * spanCursor is used for span capture and cursor for signal resolution; both are reset
         * together on listener or motion breaks.
         */
        private final CoherentDelayedPresentationCursor spanCursor =
                new CoherentDelayedPresentationCursor();
        /**
         * Runtime key whose layer is suffixed with the signal epoch, so a replacement voice under
         * the same key gets its own runtime entry, for example "loop@3".
         */
        private final AcousticVoiceKey runtimeKey;
        private StaticSignalResources.Resource resource;
        private SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
        private EmittedSignalPresentation signalResult;
        private long signalSequence;
        private boolean waitForArrival;
        private final CoherentDelayedPresentationCursor cursor =
                new CoherentDelayedPresentationCursor();
        private final AcousticMotionEpochTracker continuity = new AcousticMotionEpochTracker();
        private final PropellerInferredMotionTracker inferred = new PropellerInferredMotionTracker();
        private final ManagedProxyController controller;
        private long lastObservedTick;
        private long controlEpoch;
        private PlaybackState lastPlaybackState;
        private long lastObservedGeneration;
        private boolean stopFrameStarted;
        private boolean tailComplete;
        private boolean sameOwnerAttached;
        private boolean validatedAcousticShadow;
        private double processingDistance = 1024.0;
        @Nullable private PropellerRangeSnapshot range;
        @Nullable private SoundInstance nativeSound;
        @Nullable private ManagedProxyTakeover.SourceIdentity nativeSource;
        @Nullable private PropellerEmitterObservation lastObservation;
        @Nullable private AcousticPropagationDescriptor descriptor;
        private CoherentDelayedPresentationStatus lastStatus =
                CoherentDelayedPresentationStatus.INSUFFICIENT_HISTORY;
        /**
         * NaN until the first delay is computed for this voice.
         */
        private double lastDelaySeconds = Double.NaN;
        private int lastRootCount;

        /**
         * Creates a voice whose controller uses a plain takeover without acquiring runtime state.
         */
        private VoiceState(AcousticVoiceKey key, long gameTick) {
            this(key, gameTick, false);
        }

        /**
         * Field initializers run before this body, so signal already exists when runtimeKey is
         * built. Runtime state is acquired only when registering and the ledger admits the signal;
         * otherwise a plain takeover is used.
         */
        private VoiceState(AcousticVoiceKey key, long gameTick, boolean register) {
            this.key = key;
            this.lastObservedTick = gameTick;
            this.runtimeKey = new AcousticVoiceKey(
                    key.owner(),
                    key.logicalEmitter(),
                    key.layer() + "@" + signal.epoch());
            this.controller = new ManagedProxyController(
                    backend,
                    register && signal.admit()
                            ? ManagedProxyRuntimeState.acquire(runtimeKey, gameTick)
                            : new ManagedProxyTakeover(),
                    40);
        }

        /**
         * The epoch advances only when the playback state changes, and wraps from Long.MAX_VALUE
         * to 1. The first PLAYING call on a new voice returns 1, and later PLAYING calls keep
         * returning 1.
         */
        private long controlEpoch(PlaybackState state) {
            if (lastPlaybackState != state) {
                controlEpoch = controlEpoch == Long.MAX_VALUE ? 1L : controlEpoch + 1L;
                lastPlaybackState = state;
            }
            return Math.max(0L, controlEpoch);
        }

        /**
         * Marks a motion break in the ledger and clears both cursors and the inferred tracker. The
         * voice then returns to native playback at full gain until a signal resolves again.
         */
        private void resetHistory(String reason) {
            signal.motionBreak();
            cursor.reset();
            spanCursor.reset();
            inferred.clear();
            stopFrameStarted = false;
            tailComplete = false;
            removePresentationBinding(this);
            controller.reset(reason);
            setNativeGain(this, 1.0);
        }
    }

    /**
     * Owner-level state shared by all voices of one physical owner; it holds no reference to the
     * enclosing client.
     */
    private static final class VoiceOwnerState {
        private final PhysicalAcousticOwnerKey key;
        private final AcousticMotionEpochTracker continuity = new AcousticMotionEpochTracker();
        /**
         * Lazily created identity markers per emitter, read only through proxyBearingToken.
         */
        private final Map<LongRangeEmitterKey, Object> proxyBearingMarkers = new HashMap<>();
        private long lastObservedTick;
        private long lastObservedGeneration;
        private boolean exactAuthority;
        /**
         * Replaced with the observation's acoustic space whenever an owner observation is
         * accepted.
         */
        private String acousticSpaceId = "unknown";

        private VoiceOwnerState(PhysicalAcousticOwnerKey key, long gameTick) {
            this.key = key;
            this.lastObservedTick = gameTick;
        }
    }
}
