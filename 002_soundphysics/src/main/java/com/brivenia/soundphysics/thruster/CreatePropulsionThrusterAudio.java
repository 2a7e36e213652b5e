/*
 * Decides, on the client, whether a thruster sound becomes a managed long-range emitter, and
 * follows that sound from identity lookup through OpenAL playback and release. resolveView
 * reflects over the sound, maps its block entity to a token, advances per-emitter range smoothing
 * in EMITTERS, and returns a view that carries metadata and a snapshot. calculateFinalVolume then
 * replaces the channel volume using per-sound GainState, which is shared under the GAIN_STATES
 * lock. bindBeforeSourceStart has to run before applyAttenuationBeforePlay, observeChannelVolume
 * and afterAlSourcePlay, because each of those finds its SourceState by source id and generation
 * and does nothing when no current state exists. observeSource and tickMaintenance keep
 * attenuation ownership, group scaling and pruning up to date, while ceaseSource, level unload,
 * context loss and config reload return sources to native gain.
 */
package com.brivenia.soundphysics.thruster;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.OpenAlOperations;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.acoustic.AcousticCadenceAuthority;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.doppler.DopplerAudioPath;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.longrange.LongRangeEmitterProfile;
import com.brivenia.soundphysics.longrange.LongRangeFarFieldResult;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterView;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSourceRegistry;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.propeller.PropellerAttenuationOwnership;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/** Client-only identity authority, lifecycle state, and subordinate long-range wrapper. */
public final class CreatePropulsionThrusterAudio {
    /**
     * Caps SOURCES. bindBeforeSourceStart refuses a new source id once 128 are tracked, but an id
     * that is already present can still be re-bound, because the put only replaces an existing
     * entry.
     */
    private static final int MAX_SOURCE_STATES = 128;
    /**
     * Caps GAIN_STATES. ensureGainState returns false at 512 entries, and resolveView then falls
     * back to native audio instead of evicting an older sound.
     */
    private static final int MAX_GAIN_STATES = 512;
    /**
     * pruneGainStates drops a gain state once more than 40 ticks have passed since its
     * lastSeenTick. For example, a state last seen at tick 100 survives through tick 140 and is
     * removed from tick 141 on.
     */
    private static final long GAIN_STATE_STALE_TICKS = 40L;
    /**
     * A squared block distance, so 32 blocks. Two thrusters in the same acoustic space join one
     * group when the distance between their block centres, squared, is at most this value.
     */
    private static final double GROUP_CONNECTION_DISTANCE_SQR = 1024.0;
    /**
     * A fixed label carried in every FinalGainTelemetry. It names the factors that
     * updateEffectiveCombinedGain multiplies to estimate the combined gain, so telemetry readers
     * know the basis of the number.
     */
    public static final String EFFECTIVE_COMBINED_GAIN_BASIS =
            "computed_mixer_estimate:verified_AL_GAIN"
                    + "(includes_intrinsic*envelope*group*BLOCKS)*listener_master*linear_distance*far_field*direct_acoustic_transmission";

    /**
     * Range smoothing state per emitter, keyed by identity token. Entries are removed when the
     * identity layer reports reclaimed or collected tokens, and they are cleared on level unload
     * and on audio context loss.
     */
    private static final ConcurrentMap<Long, EmitterState> EMITTERS = new ConcurrentHashMap<>();
    /**
     * State per OpenAL source, keyed by source id. Each entry remembers the generation it was
     * bound for, and currentState treats any other generation as absent.
     */
    private static final ConcurrentMap<Integer, SourceState> SOURCES = new ConcurrentHashMap<>();
    /**
     * Gain state per sound, weakly keyed by the sound instance. WeakHashMap is not thread-safe, so
     * every use of this map in this class runs while holding the map's own monitor;
     * updateGroupScalars relies on its caller already holding that lock.
     */
    private static final Map<SoundInstance, GainState> GAIN_STATES = new WeakHashMap<>();
    /**
     * The single attenuation owner for all thruster sources. The backend performs raw OpenAL reads
     * and writes, the validity check consults source generations and context epochs, and the
     * observer passes restored or lost attenuation on to the multipath renderer.
     */
    private static final PropellerAttenuationOwnership ATTENUATION = new PropellerAttenuationOwnership(
            "createpropulsion_thruster",
            new OwnershipBackend(),
            new OwnershipValidity(),
            new AttenuationMirrorObserver());

    /**
     * Diagnostic counters. diagnosticsLines reports them and resetDiagnostics zeroes them, and no
     * audio decision in this class reads them.
     */
    private static final AtomicLong seen = new AtomicLong();
    private static final AtomicLong validated = new AtomicLong();
    private static final AtomicLong combustion = new AtomicLong();
    private static final AtomicLong ion = new AtomicLong();
    private static final AtomicLong volumeOverrides = new AtomicLong();
    private static final AtomicLong rangeCalculations = new AtomicLong();
    private static final AtomicLong ownershipAcquisitions = new AtomicLong();
    private static final AtomicLong ownershipFailures = new AtomicLong();
    private static final AtomicLong nativeFallbacks = new AtomicLong();
    private static final AtomicLong reflectionFailures = new AtomicLong();
    private static final AtomicLong restorationRequests = new AtomicLong();
    private static final AtomicLong contextLosses = new AtomicLong();
    private static final AtomicLong budgetRejections = new AtomicLong();

    /**
     * Set by enableCompatibility. eligibleByConfig requires this flag as well as the two config
     * toggles, so clearing it makes every currentState lookup return null.
     */
    private static volatile boolean compatibilityEnabled;
    private static volatile String compatibilityVersion = "absent";
    /**
     * The most recent reason for falling back to native handling. Each new reason overwrites the
     * last one, and no history is kept.
     */
    private static volatile String latestFallbackReason = "none";

    private CreatePropulsionThrusterAudio() {
    }

    /**
     * A null or blank version is recorded as unknown. Enabling also resets the stored fallback
     * reason before the signal bridge is told that the policy changed.
     */
    public static void enableCompatibility(String version) {
        compatibilityVersion = version == null || version.isBlank() ? "unknown" : version;
        compatibilityEnabled = true;
        latestFallbackReason = "none";
        ThrusterSignalBridge.policyChanged();
    }

    /**
     * The flag is cleared first, so eligibleByConfig is already false for everything that follows.
     * requestReleaseAll still walks SOURCES directly and asks the attenuation owner to release
     * each source.
     */
    public static void disableCompatibility(String reason) {
        compatibilityEnabled = false;
        latestFallbackReason = safeReason(reason);
        requestReleaseAll(reason);
        CreatePropulsionThrusterPortalTransport.clear();
    }

    public static boolean compatibilityEnabled() {
        return compatibilityEnabled;
    }

    public static boolean hasTrackedSources() {
        return !SOURCES.isEmpty();
    }

    /** Whether the sound currently has tracked gain state. */
    public static boolean hasTrackedSound(@Nullable SoundInstance sound) {
        // WeakHashMap accepts a null key, so a null sound is rejected explicitly instead of being
        // looked up.
        if (sound == null) {
            return false;
        }
        synchronized (GAIN_STATES) {
            return GAIN_STATES.containsKey(sound);
        }
    }

    /**
     * Returns a view only when the config allows it and the resolved sound id maps to a thruster
     * style. A view that the signal bridge already holds is reused after its gain snapshot is
     * refreshed. Otherwise the sound is captured by reflection, given an identity token, has its
     * range advanced in EMITTERS, and is wrapped in a new snapshot and new metadata. Each
     * rejection on that second path counts a native fallback and records a reason; the bridge path
     * returns null without counting.
     */
    @Nullable
    public static ManagedLongRangeEmitterView resolveView(SoundInstance original,
            SoundInstanceResolver.ResolvedSound resolved) {
        if (!eligibleByConfig()) {
            return null;
        }
        if (resolved == null
                || CreatePropulsionThrusterReflection.style(resolved.soundId()) == null) {
            return null;
        }

        ManagedLongRangeEmitterView sourceView = ThrusterSignalBridge.view(resolved.effective());
        if (sourceView != null) {
            if (!ensureGainState(resolved.effective())) {
                return null;
            }
            updateGainSnapshot(sourceView.thruster());
            return sourceView;
        }

        // Counted only on the reflection path, so views served by the bridge do not raise the seen
        // total.
        seen.incrementAndGet();
        CreatePropulsionThrusterReflection.Capture capture =
                CreatePropulsionThrusterReflection.capture(original, resolved);
        if (!capture.valid()) {
            reflectionFailures.incrementAndGet();
            nativeFallbacks.incrementAndGet();
            latestFallbackReason = capture.reason();
            return null;
        }
        CreatePropulsionThrusterReflection.Values values = capture.values();
        CreatePropulsionThrusterIdentity.Result identity =
                CreatePropulsionThrusterIdentity.tokenFor(values.blockEntity());
        // Tokens that the identity layer reclaimed during this lookup are purged from EMITTERS
        // before the availability check. Their old range state is therefore dropped even when this
        // call is rejected.
        for (Long reclaimed : identity.reclaimedTokens()) {
            EMITTERS.remove(reclaimed);
        }
        if (!identity.available()) {
            budgetRejections.incrementAndGet();
            nativeFallbacks.incrementAndGet();
            latestFallbackReason = identity.reason();
            return null;
        }
        // A sound needs a GainState slot before it can be managed, because calculateFinalVolume
        // returns the vanilla volume whenever that slot is missing.
        if (!ensureGainState(values.effectiveSound())) {
            budgetRejections.incrementAndGet();
            nativeFallbacks.incrementAndGet();
            latestFallbackReason = "gain_state_budget_exhausted";
            return null;
        }

        // The range is advanced once per resolve. EmitterState.update is synchronized on the
        // emitter, so concurrent resolves of the same token run one after the other.
        long gameTick = currentTick();
        CreatePropulsionThrusterRangeMath.Profile profile = configuredProfile();
        // The token is the key, so all sounds that share one thruster identity also share one
        // range smoothing history.
        EmitterState emitter = EMITTERS.computeIfAbsent(identity.token(), ignored -> new EmitterState());
        RangeState range = emitter.update(values, profile, gameTick,
                SoundPhysicsConfig.clientReloadGeneration());
        CreatePropulsionThrusterSnapshot snapshot =
                new CreatePropulsionThrusterSnapshot(values.effectiveSound(), values.blockEntity(),
                        identity.token(), values.soundId(), values.style(), values.width(),
                        values.commandedRedstone(), values.commandedDigital(), values.controlMode(),
                        values.power(), values.startupProgress(), values.effectiveThrottle(),
                        values.startingUp(), values.fadingOut(), values.lifecycleState(),
                        values.envelope(), values.rawThrust(), values.thrustUnitsPerKn(),
                        values.thrustKn(), values.configuredTargetThrustKn(),
                        values.rangeInputThrustKn(), values.rangeInputReason(),
                        values.nativeVolume(), values.nativeIntrinsicAmplitude(),
                        values.managedIntrinsicAmplitude(), range.targetRange(), range.smoothedRange(),
                        values.projectedWorldPosition(), values.localBlockPosition(),
                        values.acousticSpaceIdentity(), values.controllerResolution(),
                        values.controllerIdentity(), range.updateReason(), range.suppressedReason(),
                        values.originalClassName(), values.wrapperClassName(),
                        values.effectiveClassName(), compatibilityVersion, gameTick);
        // Stores the snapshot and refreshes lastSeenTick. This keeps the sound safe from pruning
        // and inside the 2-tick activity window that updateGroupScalars uses.
        updateGainSnapshot(snapshot);
        ManagedLongRangeEmitterMetadata metadata = metadata(snapshot);
        validated.incrementAndGet();
        // Only the ION style counts as ion; every other style is counted as combustion.
        if (snapshot.style() == CreatePropulsionThrusterSnapshot.Style.ION) {
            ion.incrementAndGet();
        } else {
            combustion.incrementAndGet();
        }
        return new ManagedLongRangeEmitterView(metadata, null, snapshot);
    }

    /** Final AL_GAIN boundary; managed sources bypass native proximity attenuation. */
    public static float calculateFinalVolume(SoundInstance original, float vanillaVolume,
            float categoryVolume, float masterVolume) {
        // A missing sound, a non-finite vanilla volume or an ineligible config all return the
        // vanilla volume unchanged. The master volume is only recorded in the decision and is
        // never multiplied in here.
        if (original == null || !Float.isFinite(vanillaVolume) || !eligibleByConfig()) {
            return vanillaVolume;
        }
        SoundInstanceResolver.ResolvedSound resolved = SoundInstanceResolver.resolve(original);
        ManagedLongRangeEmitterView view = resolveView(original, resolved);
        CreatePropulsionThrusterSnapshot snapshot = view == null ? null : view.thruster();
        if (snapshot == null) {
            return vanillaVolume;
        }
        // A projected presentation brings its own amplitude and group value. The amplitude is
        // submitted with a group scalar of 1, so with amplitude 0.6 and category 0.5 the result is
        // 0.3. No listener distance is sampled, so the decision holds NaN for proximity and
        // distance, and volumeOverrides is not counted on this path.
        if (snapshot.projection() != null) {
            synchronized (GAIN_STATES) {
                GainState state = GAIN_STATES.get(snapshot.effectiveSound());
                // The blocked flag is set by ceaseSource and by release-all, and it is cleared
                // only after attenuation ownership succeeds. While it is set, or when no gain
                // state exists, the vanilla volume passes through untouched.
                if (state == null || state.authorityBlocked) {
                    return vanillaVolume;
                }
                ProjectedThrusterPresentation projection = snapshot.projection();
                float submitted = submittedVolume(projection.amplitude(), 1.0f, categoryVolume);
                state.groupScalar = projection.group();
                state.decision = new FinalGainDecision(true,
                        snapshot.nativeVolume(), snapshot.nativeIntrinsicAmplitude(),
                        snapshot.envelope(), Double.NaN,
                        projection.intrinsic() * projection.envelope() * projection.resourceVolume(),
                        projection.group(), sanitizeVolume(categoryVolume),
                        sanitizeVolume(masterVolume), submitted, Double.NaN,
                        "producer_controls_native_distance_not_sampled", snapshot.gameTick());
                return submitted;
            }
        }
        synchronized (GAIN_STATES) {
            GainState state = GAIN_STATES.get(snapshot.effectiveSound());
            if (state == null || state.authorityBlocked) {
                return vanillaVolume;
            }
            // Group scalars for all recently seen sounds are recomputed under the same lock before
            // this sound's scalar is read. For example, amplitude 0.8 with group 0.75 and category
            // 0.5 submits 0.3.
            updateGroupScalars(snapshot.gameTick());
            double listenerDistance = listenerDistance(snapshot.projectedWorldPosition());
            float submitted = submittedVolume(snapshot.managedIntrinsicAmplitude(),
                    state.groupScalar, categoryVolume);
            // The native proximity factor is recorded only for telemetry. The submitted volume
            // does not include it, because distance fading is left to the OpenAL attenuation that
            // the owner sets.
            state.decision = new FinalGainDecision(true,
                    snapshot.nativeSoundInstanceVolume(), snapshot.nativeIntrinsicAmplitude(),
                    snapshot.envelope(),
                    CreatePropulsionThrusterReflection.nativeProximityFactor(snapshot.width(),
                            listenerDistance),
                    snapshot.managedIntrinsicAmplitude(), state.groupScalar,
                    sanitizeVolume(categoryVolume), sanitizeVolume(masterVolume), submitted,
                    listenerDistance, "managed_final_boundary", snapshot.gameTick());
            volumeOverrides.incrementAndGet();
            return submitted;
        }
    }

    /** Binds a source generation to the thruster view before playback starts. */
    public static boolean bindBeforeSourceStart(int sourceId, long generation,
            @Nullable ManagedLongRangeEmitterView view, long gameTick) {
        // Binding is refused when the generation is not positive or no longer current for this id.
        // This prevents a late caller from attaching state to a source that has already been
        // reused.
        CreatePropulsionThrusterSnapshot snapshot = view == null ? null : view.thruster();
        if (!eligibleByConfig() || snapshot == null || generation <= 0L
                || !AudioSourceLifecycle.isCurrentGeneration(sourceId, generation)) {
            return false;
        }
        // The budget applies only to new ids; replacing the state of an id that is already tracked
        // is still allowed at the cap.
        if (!SOURCES.containsKey(sourceId) && SOURCES.size() >= MAX_SOURCE_STATES) {
            budgetRejections.incrementAndGet();
            nativeFallbacks.incrementAndGet();
            latestFallbackReason = "source_state_budget_exhausted";
            return false;
        }
        // A fresh SourceState replaces any earlier one for this id. It takes over the latest gain
        // decision, so verification has something to compare against before observeChannelVolume
        // first runs.
        SourceState state = new SourceState(sourceId, generation, view.metadata(), snapshot, gameTick);
        synchronized (GAIN_STATES) {
            GainState gain = GAIN_STATES.get(snapshot.effectiveSound());
            if (gain != null) {
                state.finalGainDecision = gain.decision;
            }
        }
        SourceState displaced = SOURCES.put(sourceId, state);
        // Only a displaced state of a different generation is reported dead to the attenuation
        // owner. Re-binding the same generation keeps its ownership record in place.
        if (displaced != null && displaced.generation != generation) {
            ATTENUATION.generationDead(sourceId, displaced.generation);
        }
        // The result is the long-range registry's answer. The local SourceState stays in SOURCES
        // even when the registry refuses the bind.
        return ManagedLongRangeSourceRegistry.bindBeforeSourceStart(
                sourceId, generation, view.metadata(), gameTick);
    }

    /** Applies attenuation ownership before playback; reverts to native gain on failure. */
    public static boolean applyAttenuationBeforePlay(int sourceId, long generation) {
        // Without a current state this returns false and does nothing. On failure, the AL gain is
        // first set back to the native level and the source is then ceased, which blocks the
        // managed decision. On success, the block is lifted and the gain is read back at once
        // against whatever volume the channel was last given.
        SourceState state = currentState(sourceId, generation);
        if (state == null) {
            return false;
        }
        PropellerAttenuationOwnership.ApplyOutcome outcome = applyTargets(state);
        if (!outcome.success()) {
            ownershipFailures.incrementAndGet();
            rollbackToNativeGain(state);
            ceaseSource(sourceId, generation, "initial_attenuation_ownership_failed");
            return false;
        }
        state.ownershipConfirmed = true;
        unblockFinalGain(state.snapshot.effectiveSound());
        ownershipAcquisitions.incrementAndGet();
        verifyFinalGain(state, state.volumeSubmittedToChannel);
        return true;
    }

    /** Records the volume submitted to the channel and verifies it against AL_GAIN. */
    public static void observeChannelVolume(int sourceId, long generation, float submittedVolume) {
        SourceState state = currentState(sourceId, generation);
        if (state == null) {
            return;
        }
        // Stored so that later readbacks in applyAttenuationBeforePlay and afterAlSourcePlay
        // compare against the volume actually handed to the channel, not a recomputed one.
        state.volumeSubmittedToChannel = submittedVolume;
        // Picks up the newest decision from calculateFinalVolume. A missing decision leaves the
        // state's earlier decision in place rather than clearing it.
        synchronized (GAIN_STATES) {
            GainState gain = GAIN_STATES.get(state.snapshot.effectiveSound());
            if (gain != null && gain.decision != null) {
                state.finalGainDecision = gain.decision;
            }
        }
        verifyFinalGain(state, submittedVolume);
        // Not forced, so shouldEmitTelemetry decides whether this submission is different enough
        // to report.
        emitFinalGainTelemetry(state, false);
    }

    /** Reads AL_GAIN back after alSourcePlay() and forces telemetry. */
    public static void afterAlSourcePlay(int sourceId, long generation) {
        // Called once playback has started. The readback and the forced telemetry capture the gain
        // that OpenAL holds after play, even if nothing else changed.
        SourceState state = currentState(sourceId, generation);
        if (state == null) {
            return;
        }
        verifyFinalGain(state, state.volumeSubmittedToChannel);
        emitFinalGainTelemetry(state, true);
    }

    /** Records direct acoustic and far-field gains for the combined-gain estimate. */
    public static void recordAcousticPresentation(int sourceId, float directAcousticGain,
            float farFieldGain) {
        // The caller gives no generation, so the id's current generation is used. Both gains are
        // clamped to 0..1, and non-finite values become 1, meaning they leave the estimate
        // unchanged.
        SourceState state = currentState(sourceId, AudioSourceLifecycle.generationFor(sourceId));
        if (state == null) {
            return;
        }
        state.directAcousticGain = sanitizeVolume(directAcousticGain);
        state.farFieldGain = sanitizeVolume(farFieldGain);
        updateEffectiveCombinedGain(state);
        emitFinalGainTelemetry(state, false);
    }

    /** Effective audibility stays separate from the managed amplitude and native command. */
    @Nullable
    public static FinalGainTelemetry finalGainTelemetry(int sourceId) {
        // Null until a gain decision exists. The telemetry keeps the OpenAL readback and the
        // combined estimate apart from the submitted volume and the native command.
        SourceState state = currentState(sourceId, AudioSourceLifecycle.generationFor(sourceId));
        return state == null || state.finalGainDecision == null ? null : state.telemetry();
    }

    /**
     * Without a cadence authority, a placeholder named not_supplied is passed. It still takes part
     * in the equality check in acousticDue, so switching between the two overloads forces an
     * evaluation.
     */
    public static Observation observeSource(int sourceId, long generation,
            @Nullable ManagedLongRangeEmitterView view, @Nullable Vec3 listenerPosition,
            long gameTick) {
        return observeSource(sourceId, generation, view, listenerPosition, gameTick,
                AcousticCadenceAuthority.unavailable("not_supplied"));
    }

    public static Observation observeSource(int sourceId, long generation,
            @Nullable ManagedLongRangeEmitterView view, @Nullable Vec3 listenerPosition,
            long gameTick, AcousticCadenceAuthority cadenceAuthority) {
        // If the config becomes ineligible or the view loses its thruster snapshot, the source is
        // ceased, which does nothing when no current state exists, and the observation is reported
        // unavailable.
        CreatePropulsionThrusterSnapshot snapshot = view == null ? null : view.thruster();
        if (!eligibleByConfig() || snapshot == null) {
            ceaseSource(sourceId, generation, "source_became_ineligible");
            return Observation.unavailable();
        }
        SourceState state = currentState(sourceId, generation);
        // A source first seen here is bound late. If that bind is refused, the observation is
        // unavailable and nothing else happens.
        if (state == null) {
            if (!bindBeforeSourceStart(sourceId, generation, view, gameTick)) {
                return Observation.unavailable();
            }
            state = currentState(sourceId, generation);
        }
        // The emitter key is fixed for the life of a bound generation. A different key means the
        // sound now belongs to another thruster, so the source is ceased rather than retargeted.
        if (state == null || !state.metadata.key().equals(view.metadata().key())) {
            ceaseSource(sourceId, generation, "logical_emitter_changed");
            return Observation.unavailable();
        }

        // Metadata and snapshot are replaced on every observation, so later readers such as
        // farField and routeAuthority see the current range and position.
        state.metadata = view.metadata();
        state.snapshot = snapshot;
        synchronized (GAIN_STATES) {
            GainState gain = GAIN_STATES.get(snapshot.effectiveSound());
            if (gain != null && gain.decision != null) {
                state.finalGainDecision = gain.decision;
            }
        }
        ManagedLongRangeSourceRegistry.ObservationResult registry =
                ManagedLongRangeSourceRegistry.observe(sourceId, view.metadata(), gameTick);

        // Attenuation is re-applied when ownership is still unconfirmed, every 2 ticks while the
        // target and smoothed range differ by more than 0.25 blocks, and otherwise every 20 ticks.
        // For example, after an apply at tick 100, a converging range re-applies at tick 102 and a
        // settled range at tick 120.
        boolean changing = Math.abs(snapshot.targetRange() - snapshot.smoothedRange()) > 0.25D;
        boolean attenuationDue = !state.ownershipConfirmed
                || (changing && gameTick - state.lastAttenuationTick >= 2L)
                || gameTick - state.lastAttenuationTick >= 20L;
        if (attenuationDue) {
            PropellerAttenuationOwnership.ApplyOutcome outcome = applyTargets(state);
            state.lastAttenuationTick = gameTick;
            // A failed update ceases the source directly. Unlike the pre-play path, this does not
            // first write native gain back through rollbackToNativeGain.
            if (!outcome.success()) {
                ownershipFailures.incrementAndGet();
                ceaseSource(sourceId, generation, "attenuation_update_failed");
                return Observation.unavailable();
            }
            state.ownershipConfirmed = true;
            unblockFinalGain(state.snapshot.effectiveSound());
        }

        // With no listener position the distance is infinite. acousticDue then treats the source
        // as inaudible, and the listener cannot count as having moved.
        double distance = listenerPosition == null
                ? Double.POSITIVE_INFINITY
                : listenerPosition.distanceTo(snapshot.projectedWorldPosition());
        boolean acousticDue = state.acousticDue(listenerPosition, distance, gameTick,
                registry.forceImmediateEvaluation(), SoundPhysicsConfig.clientReloadGeneration(),
                cadenceAuthority);
        return new Observation(true, acousticDue, distance, view.metadata(), snapshot);
    }

    /**
     * Acts only on the current generation. It tears down portal and multipath children and blocks
     * the managed gain, so calculateFinalVolume returns the vanilla volume. It then either queues
     * an attenuation release or, when the owner holds no record for the id, removes the state at
     * once; a state with a queued release stays until tickMaintenance sees its terminal record.
     */
    public static void ceaseSource(int sourceId, long generation, String reason) {
        SourceState state = currentState(sourceId, generation);
        if (state == null) {
            return;
        }
        CreatePropulsionThrusterPortalTransport.onSourceDestroyed(sourceId, generation);
        MultipathAudioRenderer.destroyParent(sourceId, generation,
                "thruster_" + safeReason(reason));
        blockFinalGain(state.snapshot.effectiveSound());
        if (ATTENUATION.requestRelease(sourceId, generation, currentTick(), reason)) {
            restorationRequests.incrementAndGet();
        } else if (ATTENUATION.snapshot(sourceId).isEmpty()) {
            SOURCES.remove(sourceId, state);
        }
        // Registry removal and the cleared ownership flag apply whichever branch was taken above,
        // so attenuationReady reports false from here on.
        ManagedLongRangeSourceRegistry.remove(sourceId, generation);
        state.ownershipConfirmed = false;
        state.latestFallbackReason = safeReason(reason);
        nativeFallbacks.incrementAndGet();
        latestFallbackReason = state.latestFallbackReason;
    }

    /**
     * Without a current state the far-field result is neutral. Otherwise the result depends on
     * distance, smoothed range and style.
     */
    public static LongRangeFarFieldResult farField(int sourceId, double distance) {
        SourceState state = currentState(sourceId, AudioSourceLifecycle.generationFor(sourceId));
        if (state == null) {
            return LongRangeFarFieldResult.neutral();
        }
        return CreatePropulsionThrusterFarField.evaluate(distance, state.snapshot.smoothedRange(),
                state.snapshot.style());
    }

    @Nullable
    public static CreatePropulsionThrusterSnapshot snapshotForSource(int sourceId) {
        SourceState state = currentState(sourceId, AudioSourceLifecycle.generationFor(sourceId));
        return state == null ? null : state.snapshot;
    }

    /** Generation-bound route facts for this thruster's source. */
    @Nullable
    public static RouteAuthority routeAuthority(int sourceId,
            @Nullable ManagedLongRangeEmitterMetadata metadata) {
        // Returns null unless the caller's metadata equals the bound metadata, belongs to the
        // thruster family, and describes a finite sphere with a positive radius. The snapshot also
        // needs a finite positive range and amplitude, and its sound id must still map to the same
        // style. The generation is the id's current one.
        long generation = AudioSourceLifecycle.generationFor(sourceId);
        SourceState state = currentState(sourceId, generation);
        if (state == null || metadata == null || !state.metadata.equals(metadata)
                || metadata.family() != LongRangeEmitterFamily.CREATE_PROPULSION_THRUSTER
                || !state.metadata.key().equals(metadata.key())
                || !(metadata.geometry() instanceof LongRangeEmitterGeometry.Sphere sphere)
                || !Double.isFinite(sphere.center().x)
                || !Double.isFinite(sphere.center().y)
                || !Double.isFinite(sphere.center().z)
                || !Double.isFinite(sphere.radius())
                || sphere.radius() <= 0.0D
                || !Double.isFinite(state.snapshot.smoothedRange())
                || state.snapshot.smoothedRange() <= 0.0D
                || !Float.isFinite(state.snapshot.managedIntrinsicAmplitude())
                || state.snapshot.managedIntrinsicAmplitude() <= 0.0f
                || CreatePropulsionThrusterReflection.style(state.snapshot.soundId())
                        != state.snapshot.style()) {
            return null;
        }
        // Starts at 1, takes the gain state's value clamped to 0..1, and is overridden by the
        // projection's group when a projection exists. The scaled amplitude is amplitude times
        // this scalar, for example 0.8 × 0.5 = 0.4.
        float groupScalar = 1.0f;
        synchronized (GAIN_STATES) {
            GainState gain = GAIN_STATES.get(state.snapshot.effectiveSound());
            if (gain != null) {
                groupScalar = Mth.clamp(gain.groupScalar, 0.0f, 1.0f);
            }
        }
        if (state.snapshot.projection() != null) {
            groupScalar = state.snapshot.projection().group();
        }
        return new RouteAuthority(sourceId, generation, metadata.key(), sphere,
                state.snapshot.selfGeometryPosition(), state.snapshot.width(),
                state.snapshot.acousticSpaceIdentity(), state.snapshot.managedIntrinsicAmplitude(),
                groupScalar, state.snapshot.managedIntrinsicAmplitude() * groupScalar,
                state.snapshot.smoothedRange(), state.snapshot.style(),
                state.snapshot.gameTick());
    }

    /**
     * Blank ids and ids ending in ':unknown' are ignored, so an unresolved space never overwrites
     * a known one. The stored id is what connected compares when it forms groups.
     */
    public static void observeAcousticSpace(int sourceId, long generation, String acousticSpaceId) {
        SourceState state = currentState(sourceId, generation);
        if (state == null || acousticSpaceId == null || acousticSpaceId.isBlank()
                || acousticSpaceId.endsWith(":unknown")) {
            return;
        }
        synchronized (GAIN_STATES) {
            GainState gain = GAIN_STATES.get(state.snapshot.effectiveSound());
            if (gain != null) {
                gain.acousticSpaceId = acousticSpaceId;
            }
        }
    }

    /**
     * Removes only the portal and multipath children. The source, its attenuation ownership and
     * its gain state all stay in place.
     */
    public static void onAcousticRangeExit(int sourceId, long generation) {
        if (currentState(sourceId, generation) == null) {
            return;
        }
        CreatePropulsionThrusterPortalTransport.onSourceDestroyed(sourceId, generation);
        MultipathAudioRenderer.destroyParent(sourceId, generation, "thruster_range_exit");
    }

    /**
     * Order matters here. Stale gain state is pruned first, then the attenuation owner advances
     * and dispatches actions through the Doppler path, then SOURCES entries with a terminal
     * ownership record are dropped, and finally emitter state for collected tokens is purged.
     */
    public static void tickMaintenance() {
        pruneGainStates(currentTick());
        // The Doppler path's result is converted into the owner's DispatchResult by constant name,
        // so both enums must share constant names or valueOf throws.
        ATTENUATION.tick(currentTick(), (sourceId, generation, action) ->
                PropellerAttenuationOwnership.DispatchResult.valueOf(
                        DopplerAudioPath.dispatchWithInvalidation(
                                sourceId, generation, action, action).name()));
        for (PropellerAttenuationOwnership.RecordSnapshot ownership : ATTENUATION.snapshots()) {
            if (ownership.state().terminal()) {
                // The generation check keeps a newer state that was bound under the same id after
                // the terminal record's generation.
                SOURCES.computeIfPresent(ownership.sourceId(), (ignored, state) ->
                        state.generation == ownership.generation() ? null : state);
            }
        }
        for (Long reclaimed : CreatePropulsionThrusterIdentity.drainCollectedTokens()) {
            EMITTERS.remove(reclaimed);
        }
    }

    /**
     * Unlike ceaseSource, this does not check eligibility. The sound's gain state is removed only
     * when the destroyed generation is the one that is bound.
     */
    public static void onSourceDestroyed(int sourceId, long generation) {
        CreatePropulsionThrusterPortalTransport.onSourceDestroyed(sourceId, generation);
        ATTENUATION.generationDead(sourceId, generation);
        SOURCES.computeIfPresent(sourceId, (ignored, state) -> {
            if (state.generation != generation) {
                return state;
            }
            synchronized (GAIN_STATES) {
                GAIN_STATES.remove(state.snapshot.effectiveSound());
            }
            return null;
        });
    }

    /**
     * SOURCES is not cleared here. requestReleaseAll removes only states that have no ownership
     * record, and the rest leave through tickMaintenance once their release becomes terminal.
     */
    public static void onLevelUnload() {
        ThrusterSignalBridge.clear();
        requestReleaseAll("level unload");
        CreatePropulsionThrusterPortalTransport.clear();
        EMITTERS.clear();
        synchronized (GAIN_STATES) {
            GAIN_STATES.clear();
        }
        CreatePropulsionThrusterIdentity.clear();
    }

    /**
     * Unlike unload, this drops SOURCES, EMITTERS and gain state at once instead of queuing
     * releases, and tells the attenuation owner about the loss separately.
     */
    public static void onAudioContextLost() {
        ThrusterSignalBridge.contextLost();
        ATTENUATION.contextLost();
        CreatePropulsionThrusterPortalTransport.clear();
        SOURCES.clear();
        EMITTERS.clear();
        synchronized (GAIN_STATES) {
            GAIN_STATES.clear();
        }
        CreatePropulsionThrusterIdentity.clear();
        contextLosses.incrementAndGet();
        latestFallbackReason = "audio_context_lost";
    }

    /**
     * Only a reload that makes the feature ineligible triggers a release. Changes to the range
     * profile reach EmitterState through the reload generation instead.
     */
    public static void onConfigReload() {
        ThrusterSignalBridge.policyChanged();
        if (!eligibleByConfig()) {
            requestReleaseAll("config disabled compatibility");
            CreatePropulsionThrusterPortalTransport.clear();
        }
    }

    public static List<String> diagnosticsLines(int limit) {
        // The per-source line count is clamped to 1..32, so a limit of 0 gives 1 and 100 gives 32.
        // The returned list cannot be modified.
        int safeLimit = Math.max(1, Math.min(32, limit));
        ArrayList<String> lines = new ArrayList<>();
        lines.add(ThrusterSignalBridge.status());
        lines.add("createPropulsionThruster enabled=" + compatibilityEnabled
                + " version=" + compatibilityVersion
                + " seen=" + seen.get()
                + " validated=" + validated.get()
                + " active=" + SOURCES.size()
                + " activeCombustion=" + activeStyleCount(CreatePropulsionThrusterSnapshot.Style.COMBUSTION)
                + " activeIon=" + activeStyleCount(CreatePropulsionThrusterSnapshot.Style.ION)
                + " validatedCombustion=" + combustion.get()
                + " validatedIon=" + ion.get()
                + " volumeOverrides=" + volumeOverrides.get()
                + " rangeCalculations=" + rangeCalculations.get()
                + " exactAttenuationNoops=" + ATTENUATION.exactNoopSuppressions()
                + " ownershipAcquisitions=" + ownershipAcquisitions.get()
                + " ownershipFailures=" + ownershipFailures.get()
                + " nativeFallbacks=" + nativeFallbacks.get()
                + " reflectionFailures=" + reflectionFailures.get()
                + " restorationRequests=" + restorationRequests.get()
                + " pendingRestorations=" + ATTENUATION.pendingCount()
                + " contextLosses=" + contextLosses.get()
                + " budgetRejections=" + budgetRejections.get()
                + " weakIdentities=" + CreatePropulsionThrusterIdentity.liveCount()
                + " latestFallback=" + latestFallbackReason);
        // Sources are listed in ascending id order, so the limit keeps the lowest ids.
        SOURCES.values().stream()
                .sorted(Comparator.comparingInt(value -> value.sourceId))
                .limit(safeLimit)
                .forEach(state -> lines.add(state.diagnosticsLine()));
        return List.copyOf(lines);
    }

    /**
     * Leaves the compatibility flag and version untouched; only counters and the global fallback
     * reason are reset.
     */
    public static void resetDiagnostics() {
        seen.set(0L);
        validated.set(0L);
        combustion.set(0L);
        ion.set(0L);
        volumeOverrides.set(0L);
        rangeCalculations.set(0L);
        ownershipAcquisitions.set(0L);
        ownershipFailures.set(0L);
        nativeFallbacks.set(0L);
        reflectionFailures.set(0L);
        restorationRequests.set(0L);
        contextLosses.set(0L);
        budgetRejections.set(0L);
        latestFallbackReason = "none";
    }

    /**
     * Also resets the attenuation owner and reflection caches and disables compatibility, so a
     * test starts with eligibleByConfig false.
     */
    public static void clearForTests() {
        SOURCES.clear();
        EMITTERS.clear();
        synchronized (GAIN_STATES) {
            GAIN_STATES.clear();
        }
        CreatePropulsionThrusterIdentity.clear();
        CreatePropulsionThrusterReflection.clearForTests();
        CreatePropulsionThrusterPortalTransport.clear();
        ATTENUATION.resetForTests();
        resetDiagnostics();
        compatibilityEnabled = false;
        compatibilityVersion = "absent";
    }

    private static ManagedLongRangeEmitterMetadata metadata(
            CreatePropulsionThrusterSnapshot snapshot) {
        // The full-strength and half-strength distances are the smoothed range capped at 256 and
        // 512. For example, a range of 700 gives 256 and 512, and a range of 100 gives 100 for all
        // of them. The sphere's radius is half the thruster width.
        double range = snapshot.smoothedRange();
        double full = Math.min(range, 256.0D);
        double half = Math.min(range, 512.0D);
        LongRangeEmitterProfile profile = new LongRangeEmitterProfile(
                snapshot.style().acousticProfile(), range, full, half, half);
        return new ManagedLongRangeEmitterMetadata(
                LongRangeEmitterKey.of("createpropulsion_thruster", snapshot.identityToken()),
                LongRangeEmitterFamily.CREATE_PROPULSION_THRUSTER,
                new LongRangeEmitterGeometry.Sphere(snapshot.projectedWorldPosition(),
                        snapshot.width() * 0.5D),
                profile, null, null, snapshot.managedIntrinsicAmplitude());
    }

    /**
     * All three must hold. A missing CONFIG makes the feature ineligible even when compatibility
     * is enabled.
     */
    public static boolean eligibleByConfig() {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        return compatibilityEnabled && config != null
                && config.longRangeEmittersEnabled.get().booleanValue()
                && config.createPropulsionThrusterLongRangeEnabled.get().booleanValue();
    }

    /**
     * The config is read again on every call. The normalized profile is compared with the raw
     * values only to record range_config_normalized as the fallback reason.
     */
    private static CreatePropulsionThrusterRangeMath.Profile configuredProfile() {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (config == null) {
            return CreatePropulsionThrusterRangeMath.DEFAULTS;
        }
        CreatePropulsionThrusterRangeMath.Profile configured =
                new CreatePropulsionThrusterRangeMath.Profile(
                        config.createPropulsionThrusterMinDistance.get(),
                        config.createPropulsionThrusterMaxDistance.get(),
                        config.createPropulsionThrusterAbsoluteCapBlocks.get(),
                        config.createPropulsionThrusterThrustFloorKn.get(),
                        config.createPropulsionThrusterReferenceThrustKn.get(),
                        config.createPropulsionThrusterPowerExponent.get(),
                        config.createPropulsionThrusterReferenceDistanceFraction.get(),
                        config.createPropulsionThrusterRolloffFactor.get());
        CreatePropulsionThrusterRangeMath.Profile normalized =
                CreatePropulsionThrusterRangeMath.normalize(configured);
        if (!normalized.equals(configured)) {
            latestFallbackReason = "range_config_normalized";
        }
        return normalized;
    }

    public static boolean attenuationReady(int sourceId, long generation) {
        SourceState state = currentState(sourceId, generation);
        return state != null && state.ownershipConfirmed;
    }

    public static CreatePropulsionThrusterRangeMath.Profile sourceRangeProfile() {
        return configuredProfile();
    }

    public static float controllerGroupScalar(float... amplitudes) {
        return groupTargetScalar(amplitudes);
    }

    /**
     * The context epoch is recorded before the apply, so rollbackToNativeGain can later refuse to
     * touch a source that belongs to an older context. Only confirmed targets update the mirrored
     * values and notify the multipath renderer.
     */
    private static PropellerAttenuationOwnership.ApplyOutcome applyTargets(SourceState state) {
        CreatePropulsionThrusterRangeMath.Profile profile = configuredProfile();
        double range = state.snapshot.smoothedRange();
        PropellerAttenuationOwnership.Targets requested = attenuationTargets(range, profile);
        long contextEpoch = OpenAlContextLifecycle.epoch();
        state.ownershipContextEpoch = contextEpoch;
        PropellerAttenuationOwnership.ApplyOutcome outcome =
                ATTENUATION.apply(state.sourceId, state.generation, contextEpoch, requested);
        if (outcome.success() && outcome.confirmedTargets() != null) {
            PropellerAttenuationOwnership.Targets targets = outcome.confirmedTargets();
            state.openAlMaximum = targets.maximumDistance();
            state.openAlReference = targets.referenceDistance();
            state.openAlRolloff = targets.rolloffFactor();
            MultipathAudioRenderer.onParentAttenuation(state.sourceId, state.generation,
                    targets.referenceDistance(), targets.maximumDistance(), targets.rolloffFactor());
        }
        return outcome;
    }

    static PropellerAttenuationOwnership.Targets attenuationTargets(double smoothedRange,
            CreatePropulsionThrusterRangeMath.Profile profile) {
        // Maximum distance is the smoothed range, at least 1, and a non-finite range becomes 1.
        // Reference is range × fraction clamped to 1..24, kept 0.01 below the maximum and at least
        // 0.01. Rolloff is always 1 with the clamped linear model. For example, range 200 with
        // fraction 0.1 gives max 200 and reference 20, and range 1 gives max 1 and reference 0.99.
        double finiteRange = Double.isFinite(smoothedRange) ? Math.max(1.0D, smoothedRange) : 1.0D;
        float maximum = (float) finiteRange;
        float reference = (float) Math.min(maximum - 0.01f,
                Mth.clamp(finiteRange * profile.referenceDistanceFraction(), 1.0D, 24.0D));
        return new PropellerAttenuationOwnership.Targets(
                maximum, Math.max(0.01f, reference), 1.0f, AL11.AL_LINEAR_DISTANCE_CLAMPED);
    }

    private static void rollbackToNativeGain(SourceState state) {
        CreatePropulsionThrusterSnapshot snapshot = state.snapshot;
        FinalGainDecision decision = state.finalGainDecision;
        // Native gain is written back only when a positive managed volume was submitted, the
        // native volume is finite, the generation and context are still current, and a finite gain
        // can be read first.
        if (decision == null || decision.volumeSubmittedToChannel() <= 0.0f
                || !Float.isFinite(snapshot.nativeVolume())
                || !AudioSourceLifecycle.isCurrentGeneration(state.sourceId, state.generation)
                || !OpenAlContextLifecycle.isCurrent(state.ownershipContextEpoch)) {
            return;
        }
        OpenAlOperations.Result<Float> current = OpenAlOperations.al(
                "createpropulsion_thruster.rollback_gain.read",
                () -> AL10.alGetSourcef(state.sourceId, AL10.AL_GAIN));
        if (!current.success() || current.value().filter(Float::isFinite).isEmpty()) {
            return;
        }
        // Native gain is the sound instance volume times the category volume, clamped to 0..1, for
        // example 0.8 × 0.5 = 0.4.
        float nativeGain = Mth.clamp(
                snapshot.nativeSoundInstanceVolume() * decision.categoryVolume(), 0.0f, 1.0f);
        OpenAlOperations.al("createpropulsion_thruster.rollback_gain.write", () ->
                AL10.alSourcef(state.sourceId, AL10.AL_GAIN, nativeGain));
    }

    private static void requestReleaseAll(String reason) {
        // The owner's count of release requests is added to the diagnostics before any local state
        // is touched.
        int requested = ATTENUATION.requestReleaseAll(currentTick(), safeReason(reason));
        restorationRequests.addAndGet(requested);
        for (SourceState state : SOURCES.values()) {
            CreatePropulsionThrusterPortalTransport.onSourceDestroyed(
                    state.sourceId, state.generation);
            String cleanupReason = "thruster_" + safeReason(reason);
            // Every tracked source is marked as unowned, which makes attenuationReady false and
            // allows the queued teardown below to proceed.
            state.ownershipConfirmed = false;
            DopplerAudioPath.dispatch(state.sourceId, state.generation, () -> {
                SourceState current = SOURCES.get(state.sourceId);
                // Multipath teardown runs later on the Doppler path. It proceeds only when the id
                // has no state, or still maps to this same state and ownership was not confirmed
                // again in the meantime.
                if (current == null || current == state && !current.ownershipConfirmed) {
                    MultipathAudioRenderer.destroyParent(state.sourceId, state.generation,
                            cleanupReason);
                }
            });
            ManagedLongRangeSourceRegistry.remove(state.sourceId, state.generation);
            blockFinalGain(state.snapshot.effectiveSound());
            // A state with a pending ownership record stays until tickMaintenance sees that record
            // become terminal.
            if (ATTENUATION.snapshot(state.sourceId).isEmpty()) {
                SOURCES.remove(state.sourceId, state);
            }
        }
    }

    @Nullable
    private static SourceState currentState(int sourceId, long generation) {
        // Returns null whenever the feature is ineligible, even for sources that are bound.
        if (!eligibleByConfig()) {
            return null;
        }
        SourceState state = SOURCES.get(sourceId);
        // An entry whose own generation is no longer current in AudioSourceLifecycle is dropped
        // here. Using remove(key, value) keeps a newer state that was bound concurrently under the
        // same id.
        if (state == null || generation <= 0L || state.generation != generation
                || !AudioSourceLifecycle.isCurrentGeneration(sourceId, generation)) {
            if (state != null
                    && !AudioSourceLifecycle.isCurrentGeneration(sourceId, state.generation)) {
                SOURCES.remove(sourceId, state);
            }
            return null;
        }
        return state;
    }

    private static long currentTick() {
        // Uses the client level's game time when a level is loaded.
        return currentTick(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            return minecraft != null && minecraft.level != null
                    ? minecraft.level.getGameTime()
                    : null;
        });
    }

    /**
     * Exceptions from the supplier are swallowed and treated like null, so the flight recorder
     * tick, clamped at 0, is used instead.
     */
    static long currentTick(Supplier<Long> preferredTickSource) {
        Long preferredTick = null;
        try {
            preferredTick = preferredTickSource.get();
        } catch (RuntimeException ignored) {
        }
        return preferredTick == null
                ? Math.max(0L, SpraFlightRecorderHooks.currentGameTick())
                : preferredTick;
    }

    private static void verifyFinalGain(SourceState state, float submittedVolume) {
        // A stale generation is not read from OpenAL at all; only the reason and the fade flag are
        // updated.
        if (!AudioSourceLifecycle.isCurrentGeneration(state.sourceId, state.generation)) {
            state.volumeAuthorityReason = "stale_source_generation";
            state.nativeDistanceFadeRemoved = false;
            return;
        }
        OpenAlOperations.Result<Float> gain = OpenAlOperations.al(
                "createpropulsion_thruster.final_gain.read",
                () -> AL10.alGetSourcef(state.sourceId, AL10.AL_GAIN));
        OpenAlOperations.Result<Integer> model = OpenAlOperations.al(
                "createpropulsion_thruster.distance_model.read",
                () -> AL10.alGetSourcei(state.sourceId, AL10.AL_DISTANCE_MODEL));
        OpenAlOperations.Result<Float> maximum = OpenAlOperations.al(
                "createpropulsion_thruster.maximum.readback",
                () -> AL10.alGetSourcef(state.sourceId, AL10.AL_MAX_DISTANCE));
        OpenAlOperations.Result<Float> reference = OpenAlOperations.al(
                "createpropulsion_thruster.reference.readback",
                () -> AL10.alGetSourcef(state.sourceId, AL10.AL_REFERENCE_DISTANCE));
        OpenAlOperations.Result<Float> rolloff = OpenAlOperations.al(
                "createpropulsion_thruster.rolloff.readback",
                () -> AL10.alGetSourcef(state.sourceId, AL10.AL_ROLLOFF_FACTOR));
        // Failed or non-finite reads are stored as NaN, or null for the model, so telemetry shows
        // them as unknown and the checks below fail.
        state.finalOpenAlGainReadback =
                gain.value().filter(Float::isFinite).orElse(Float.NaN);
        state.openAlDistanceModelReadback = model.value().orElse(null);
        state.openAlMaximumDistanceReadback =
                maximum.value().filter(Float::isFinite).orElse(Float.NaN);
        state.openAlReferenceDistanceReadback =
                reference.value().filter(Float::isFinite).orElse(Float.NaN);
        state.openAlRolloffReadback =
                rolloff.value().filter(Float::isFinite).orElse(Float.NaN);

        FinalGainDecision decision = state.finalGainDecision;
        // With no decision, a native_fallback_ reason set by blockFinalGain is kept so telemetry
        // still shows why managed authority stopped.
        if (decision == null) {
            state.nativeDistanceFadeRemoved = false;
            state.effectiveCombinedGain = Double.NaN;
            if (!state.volumeAuthorityReason.startsWith("native_fallback_")) {
                state.volumeAuthorityReason = "managed_final_gain_decision_unavailable";
            }
            return;
        }
        boolean submittedMatches = PropellerAttenuationOwnership.approximatelyEqual(
                submittedVolume, decision.volumeSubmittedToChannel());
        boolean gainMatches = gain.success()
                && Float.isFinite(state.finalOpenAlGainReadback)
                && PropellerAttenuationOwnership.approximatelyEqual(
                        state.finalOpenAlGainReadback, submittedVolume);
        // The fade counts as removed only when the source uses the clamped linear model and the
        // readbacks match the confirmed maximum, the confirmed reference and a rolloff of 1.
        boolean attenuationMatches = state.ownershipConfirmed
                && model.success()
                && state.openAlDistanceModelReadback != null
                && state.openAlDistanceModelReadback == AL11.AL_LINEAR_DISTANCE_CLAMPED
                && maximum.success() && reference.success() && rolloff.success()
                && PropellerAttenuationOwnership.approximatelyEqual(
                        state.openAlMaximumDistanceReadback, state.openAlMaximum)
                && PropellerAttenuationOwnership.approximatelyEqual(
                        state.openAlReferenceDistanceReadback, state.openAlReference)
                && PropellerAttenuationOwnership.approximatelyEqual(
                        state.openAlRolloffReadback, 1.0f);
        state.nativeDistanceFadeRemoved =
                submittedMatches && gainMatches && attenuationMatches;
        // The first check that fails names the reason, in this order: channel submission, gain
        // readback, pending ownership, then the attenuation readbacks.
        state.volumeAuthorityReason = state.nativeDistanceFadeRemoved
                ? "managed_final_boundary_verified"
                : !submittedMatches
                        ? "channel_submission_mismatch"
                        : !gainMatches
                                ? "openal_gain_readback_mismatch"
                                : !state.ownershipConfirmed
                                        ? "attenuation_ownership_pending"
                                        : "openal_attenuation_readback_mismatch";
        updateEffectiveCombinedGain(state);
    }

    private static void emitFinalGainTelemetry(SourceState state, boolean force) {
        // Nothing is sent unless detailed metrics are requested, and a forced call still needs a
        // decision. The tick used is the decision's own tick, not the current one.
        if (state.finalGainDecision == null || !SpraFlightRecorderHooks.detailedMetricsRequested()) {
            return;
        }
        long gameTick = state.finalGainDecision.gameTick();
        if (!force && !state.shouldEmitTelemetry(gameTick)) {
            return;
        }
        SpraFlightRecorderHooks.createPropulsionFinalGain(
                state.sourceId, state.generation, state.snapshot.soundId(), SoundSource.BLOCKS,
                state.snapshot.effectiveClassName(), state.metadata.key().toString(),
                state.telemetry(), gameTick);
        state.markTelemetryEmitted(gameTick);
    }

    /**
     * For example, a readback of 0.4, master 1, distance factor 0.5, far field 1 and direct 0.8
     * give 0.16. A missing decision or a non-finite readback gives NaN.
     */
    private static void updateEffectiveCombinedGain(SourceState state) {
        FinalGainDecision decision = state.finalGainDecision;
        if (decision == null || !Float.isFinite(state.finalOpenAlGainReadback)) {
            state.effectiveCombinedGain = Double.NaN;
            return;
        }
        double distanceFactor = linearDistanceFactor(decision.listenerDistance(),
                state.openAlReferenceDistanceReadback, state.openAlMaximumDistanceReadback,
                state.openAlRolloffReadback);
        state.effectiveCombinedGain = Math.max(0.0, state.finalOpenAlGainReadback)
                * decision.masterVolume()
                * distanceFactor * state.farFieldGain * state.directAcousticGain;
    }

    /**
     * Applies the formula of OpenAL's clamped linear distance model. The distance is clamped to
     * reference..maximum, then 1 − rolloff × (d − ref) / (max − ref) is clamped to 0..1; ref 20,
     * max 200, rolloff 1 and d 110 give 0.5. Any non-finite input, including an infinite listener
     * distance, or a maximum at or below the reference returns 0.
     */
    public static double linearDistanceFactor(double distance, double reference, double maximum,
            double rolloff) {
        if (!Double.isFinite(distance) || !Double.isFinite(reference)
                || !Double.isFinite(maximum) || !Double.isFinite(rolloff)
                || maximum <= reference) {
            return 0.0D;
        }
        double clampedDistance = Mth.clamp(distance, reference, maximum);
        return Mth.clamp(1.0D - rolloff * (clampedDistance - reference) / (maximum - reference),
                0.0D, 1.0D);
    }

    private static boolean ensureGainState(SoundInstance sound) {
        synchronized (GAIN_STATES) {
            // A sound that already has a slot always succeeds, even when the map is at its cap.
            if (GAIN_STATES.containsKey(sound)) {
                return true;
            }
            if (GAIN_STATES.size() >= MAX_GAIN_STATES) {
                return false;
            }
            GAIN_STATES.put(sound, new GainState());
            return true;
        }
    }

    private static void updateGainSnapshot(CreatePropulsionThrusterSnapshot snapshot) {
        synchronized (GAIN_STATES) {
            GainState state = GAIN_STATES.get(snapshot.effectiveSound());
            // A sound without a slot is not given one here; only ensureGainState creates slots.
            if (state == null) {
                return;
            }
            state.snapshot = snapshot;
            state.lastSeenTick = snapshot.gameTick();
        }
    }

    /**
     * Also clears the decision on every SourceState playing the same sound instance, compared by
     * identity, so verification and telemetry stop treating it as managed.
     */
    private static void blockFinalGain(SoundInstance sound) {
        synchronized (GAIN_STATES) {
            GainState state = GAIN_STATES.get(sound);
            if (state != null) {
                state.authorityBlocked = true;
                state.decision = null;
            }
        }
        for (SourceState sourceState : SOURCES.values()) {
            if (sourceState.snapshot.effectiveSound() != sound) {
                continue;
            }
            sourceState.finalGainDecision = null;
            sourceState.nativeDistanceFadeRemoved = false;
            sourceState.volumeAuthorityReason = "native_fallback_authority_blocked";
        }
    }

    /**
     * The decision stays null until calculateFinalVolume writes a new one.
     */
    private static void unblockFinalGain(SoundInstance sound) {
        synchronized (GAIN_STATES) {
            GainState state = GAIN_STATES.get(sound);
            if (state != null) {
                state.authorityBlocked = false;
            }
        }
    }

    private static void pruneGainStates(long gameTick) {
        synchronized (GAIN_STATES) {
            // Entries that were never seen, or whose tick lies ahead of the current one, are kept.
            GAIN_STATES.entrySet().removeIf(entry ->
                    entry.getValue().lastSeenTick != Long.MIN_VALUE
                            && gameTick >= entry.getValue().lastSeenTick
                            && gameTick - entry.getValue().lastSeenTick > GAIN_STATE_STALE_TICKS);
        }
    }

    /**
     * Sounds seen within the last 2 ticks are grouped by breadth-first search over connected, and
     * each group gets one target. Each dequeued sound is compared against every active sound, so
     * the work grows with the square of the active count.
     */
    private static void updateGroupScalars(long gameTick) {
        ArrayList<GainState> active = new ArrayList<>();
        for (GainState state : GAIN_STATES.values()) {
            if (state.snapshot == null || state.authorityBlocked
                    || gameTick < state.lastSeenTick
                    || gameTick - state.lastSeenTick > 2L) {
                continue;
            }
            active.add(state);
        }

        Set<GainState> visited = new HashSet<>();
        for (GainState seed : active) {
            // A sound already taken into an earlier group is skipped, so each sound belongs to
            // exactly one group.
            if (!visited.add(seed)) {
                continue;
            }
            ArrayList<GainState> component = new ArrayList<>();
            ArrayDeque<GainState> queue = new ArrayDeque<>();
            queue.add(seed);
            while (!queue.isEmpty()) {
                GainState current = queue.removeFirst();
                component.add(current);
                for (GainState candidate : active) {
                    if (visited.contains(candidate) || !connected(current, candidate)) {
                        continue;
                    }
                    visited.add(candidate);
                    queue.addLast(candidate);
                }
            }
            applyGroupTarget(component, gameTick);
        }
    }

    /**
     * Both sounds need the same non-null acoustic space id and must lie within 32 blocks of each
     * other by local block position.
     */
    private static boolean connected(GainState first, GainState second) {
        CreatePropulsionThrusterSnapshot firstSnapshot = first.snapshot;
        CreatePropulsionThrusterSnapshot secondSnapshot = second.snapshot;
        if (firstSnapshot == null || secondSnapshot == null
                || first.acousticSpaceId == null
                || !first.acousticSpaceId.equals(second.acousticSpaceId)) {
            return false;
        }
        return groupConnected(first.acousticSpaceId, firstSnapshot.localBlockPosition(),
                first.acousticSpaceId, secondSnapshot.localBlockPosition());
    }

    private static void applyGroupTarget(List<GainState> component, long gameTick) {
        // Amplitudes are first summed per identity token, so several sounds from one thruster
        // count as one controller in the group target.
        Map<Long, Float> controllers = new LinkedHashMap<>();
        for (GainState state : component) {
            controllers.merge(state.snapshot.identityToken(),
                    state.snapshot.managedIntrinsicAmplitude(), Float::sum);
        }
        float[] amplitudes = new float[controllers.size()];
        int index = 0;
        for (float amplitude : controllers.values()) {
            amplitudes[index++] = amplitude;
        }
        float target = groupTargetScalar(amplitudes);
        for (GainState state : component) {
            state.smoothGroupScalar(target, gameTick);
        }
    }

    private static double listenerDistance(Vec3 sourcePosition) {
        return listenerDistance(sourcePosition, () -> {
            Minecraft minecraft = Minecraft.getInstance();
            return minecraft == null || minecraft.player == null
                    ? null
                    : minecraft.player.getEyePosition();
        });
    }

    /**
     * Exceptions from the supplier, or a missing player, give an infinite distance.
     */
    static double listenerDistance(Vec3 sourcePosition, Supplier<Vec3> listenerPositionSource) {
        Vec3 listenerPosition = null;
        try {
            listenerPosition = listenerPositionSource.get();
        } catch (RuntimeException ignored) {
        }
        return listenerPosition == null
                ? Double.POSITIVE_INFINITY
                : listenerPosition.distanceTo(sourcePosition);
    }

    /**
     * Non-finite values become 1, meaning they are treated as not attenuating.
     */
    private static float sanitizeVolume(float volume) {
        return Float.isFinite(volume) ? Mth.clamp(volume, 0.0f, 1.0f) : 1.0f;
    }

    static float submittedVolume(float managedIntrinsicAmplitude, float groupScalar,
            float categoryVolume) {
        // A non-finite or negative amplitude or group scalar gives 0. Otherwise the result is
        // amplitude × group (clamped to 0..1) × category, clamped to 0..1.
        if (!Float.isFinite(managedIntrinsicAmplitude) || managedIntrinsicAmplitude < 0.0f
                || !Float.isFinite(groupScalar) || groupScalar < 0.0f) {
            return 0.0f;
        }
        return Mth.clamp(managedIntrinsicAmplitude * Mth.clamp(groupScalar, 0.0f, 1.0f)
                * sanitizeVolume(categoryVolume), 0.0f, 1.0f);
    }

    /**
     * Only positive finite amplitudes count, and with none the result is 1. The scalar is
     * min(√Σa², 2·max) / Σa, clamped to 0..1. Two amplitudes of 1 give 1.414 / 2 ≈ 0.707, four
     * give 2 / 4 = 0.5, nine give 2 / 9, and a single amplitude always gives 1.
     */
    static float groupTargetScalar(float... amplitudes) {
        double sum = 0.0D;
        double squares = 0.0D;
        double maximum = 0.0D;
        if (amplitudes != null) {
            for (float amplitude : amplitudes) {
                if (!Float.isFinite(amplitude) || amplitude <= 0.0f) {
                    continue;
                }
                sum += amplitude;
                squares += amplitude * amplitude;
                maximum = Math.max(maximum, amplitude);
            }
        }
        if (sum <= 1.0E-9D) {
            return 1.0f;
        }
        return (float) Mth.clamp(Math.min(Math.sqrt(squares), maximum * 2.0D) / sum, 0.0D, 1.0D);
    }

    static boolean groupConnected(Object firstSpace, BlockPos firstPosition,
            Object secondSpace, BlockPos secondPosition) {
        // Spaces match by reference, or by equals only when the first is a String. The distance is
        // compared squared between block centres, so blocks exactly 32 apart give 1024 and are
        // still connected.
        return firstSpace != null
                && (firstSpace == secondSpace
                        || firstSpace instanceof String && firstSpace.equals(secondSpace))
                && firstPosition != null && secondPosition != null
                && Vec3.atCenterOf(firstPosition).distanceToSqr(Vec3.atCenterOf(secondPosition))
                        <= GROUP_CONNECTION_DISTANCE_SQR;
    }

    static float smoothGroupScalar(float previous, float target, long elapsedTicks) {
        // Falls with a time constant of 5 ticks and rises with 20. Alpha is elapsed / constant, at
        // least one tick and at most 1. From 1 toward 0.5, one tick gives 0.9 and five ticks reach
        // 0.5; rising, the same gap takes 20 ticks.
        double timeConstant = target < previous ? 5.0D : 20.0D;
        double alpha = Mth.clamp(Math.max(1L, elapsedTicks) / timeConstant, 0.0D, 1.0D);
        return (float) Mth.clamp(previous + (target - previous) * alpha, 0.0D, 1.0D);
    }

    /**
     * Spaces become underscores and the text is cut to 160 characters, so reasons stay single
     * tokens in diagnostics and cleanup labels.
     */
    private static String safeReason(String reason) {
        String safe = reason == null || reason.isBlank()
                ? "unknown"
                : reason.replace(' ', '_');
        return safe.length() <= 160 ? safe : safe.substring(0, 160);
    }

    private static long activeStyleCount(CreatePropulsionThrusterSnapshot.Style style) {
        return SOURCES.values().stream()
                .filter(state -> state.snapshot.style() == style)
                .count();
    }

    /**
     * Unavailable observations carry an infinite distance and no metadata or snapshot.
     */
    public record Observation(boolean available, boolean acousticDue, double listenerDistance,
            @Nullable ManagedLongRangeEmitterMetadata metadata,
            @Nullable CreatePropulsionThrusterSnapshot snapshot) {
        private static Observation unavailable() {
            return new Observation(false, false, Double.POSITIVE_INFINITY, null, null);
        }
    }

    public record RouteAuthority(int sourceId, long sourceGeneration,
            LongRangeEmitterKey emitterKey, LongRangeEmitterGeometry.Sphere sphere,
            BlockPos controllerPosition, int width, Object acousticSpaceIdentity,
            float managedAmplitude, float groupScalar, float groupScaledAmplitude,
            double smoothedRange, CreatePropulsionThrusterSnapshot.Style style,
            long snapshotTick) {
        /**
         * When the identity is a String, only an equal candidate is returned and any other gives
         * null. For any other identity type the candidate passes through unchanged.
         */
        public String sourceGeometrySpace(String candidate) {
            return acousticSpaceIdentity instanceof String exact
                    && !exact.equals(candidate) ? null : candidate;
        }
    }

    /**
     * NaN in the proximity factor and the listener distance marks the projected path, where no
     * distance is sampled.
     */
    public record FinalGainDecision(boolean managed, float nativeSoundInstanceVolume,
            float nativeIntrinsicAmplitude, double nativeTransitionEnvelope,
            double nativeProximityFactor, float managedIntrinsicAmplitude, float groupScalar,
            float categoryVolume, float masterVolume,
            float volumeSubmittedToChannel, double listenerDistance,
            String volumeAuthorityReason, long gameTick) {
    }

    public record FinalGainTelemetry(int sourceId, long generation, FinalGainDecision decision,
            float finalOpenAlGainReadback, @Nullable Integer openAlDistanceModelReadback,
            float openAlMaximumDistanceReadback, float openAlReferenceDistanceReadback,
            float openAlRolloffReadback,
            double effectiveCombinedGain, String effectiveCombinedGainBasis,
            String volumeAuthorityReason, boolean nativeDistanceFadeRemoved,
            @Nullable RangeAuthorityTelemetry rangeAuthority) {
        /**
         * The shorter form leaves rangeAuthority null.
         */
        public FinalGainTelemetry(int sourceId, long generation, FinalGainDecision decision,
                float finalOpenAlGainReadback, @Nullable Integer openAlDistanceModelReadback,
                float openAlMaximumDistanceReadback, float openAlReferenceDistanceReadback,
                float openAlRolloffReadback, double effectiveCombinedGain,
                String effectiveCombinedGainBasis, String volumeAuthorityReason,
                boolean nativeDistanceFadeRemoved) {
            this(sourceId, generation, decision, finalOpenAlGainReadback,
                    openAlDistanceModelReadback, openAlMaximumDistanceReadback,
                    openAlReferenceDistanceReadback, openAlRolloffReadback, effectiveCombinedGain,
                    effectiveCombinedGainBasis, volumeAuthorityReason, nativeDistanceFadeRemoved,
                    null);
        }
    }

    /**
     * Range inputs copied from the snapshot next to the OpenAL maximum target and its readbacks,
     * so a range mismatch can be traced back to the thrust and throttle behind it.
     */
    public record RangeAuthorityTelemetry(int commandedRedstone, double commandedDigital,
            String controlMode, double commandedPower, double effectiveThrottle,
            double startupProgress, double rawCurrentThrust, double currentThrustKn,
            double configuredTargetThrust, double rangeInputThrustKn,
            String rangeInputReason, double targetRange, double smoothedRange,
            float openAlMaximumTarget, float openAlMaximumReadback,
            float openAlReferenceReadback, String rangeUpdateReason,
            String rangeUpdateSuppressedReason, String controllerResolution,
            BlockPos controllerPosition, String controllerIdentity, String lifecycleState) {
    }

    /**
     * Per-sound state guarded by the GAIN_STATES lock. groupScalar moves toward its group's target
     * over a transition that restarts whenever the target moves.
     */
    private static final class GainState {
        private CreatePropulsionThrusterSnapshot snapshot;
        private FinalGainDecision decision;
        /**
         * Long.MIN_VALUE means never seen. pruneGainStates never removes such an entry, and
         * updateGroupScalars never treats it as active.
         */
        private long lastSeenTick = Long.MIN_VALUE;
        private long lastGroupTick = Long.MIN_VALUE;
        private float groupScalar = 1.0f;
        private float groupTransitionStart = 1.0f;
        private float groupTransitionTarget = 1.0f;
        private long groupTransitionStartTick = Long.MIN_VALUE;
        private boolean authorityBlocked;
        @Nullable
        private String acousticSpaceId;

        private void smoothGroupScalar(float target, long gameTick) {
            // Repeated calls in the same tick with the same target change nothing, so recomputing
            // groups on every volume call does not speed up the easing.
            if (lastGroupTick == gameTick && Math.abs(target - groupTransitionTarget) <= 1.0e-6f) {
                return;
            }
            // If time goes backwards, the scalar snaps straight to the target and a new transition
            // starts.
            if (gameTick < lastGroupTick) {
                groupScalar = target;
                groupTransitionStart = target;
                groupTransitionTarget = target;
                groupTransitionStartTick = gameTick;
            } else {
                // Advances the current transition by the ticks since it began, counting the start
                // tick as one.
                if (groupTransitionStartTick != Long.MIN_VALUE) {
                    groupScalar = CreatePropulsionThrusterAudio.smoothGroupScalar(
                            groupTransitionStart, groupTransitionTarget,
                            gameTick - groupTransitionStartTick + 1L);
                }
                // A changed target starts a new transition from the present value and takes one
                // tick's step at once.
                if (Math.abs(target - groupTransitionTarget) > 1.0e-6f) {
                    groupTransitionStart = groupScalar;
                    groupTransitionTarget = target;
                    groupTransitionStartTick = gameTick;
                    groupScalar = CreatePropulsionThrusterAudio.smoothGroupScalar(
                            groupTransitionStart, groupTransitionTarget, 1L);
                }
            }
            lastGroupTick = gameTick;
        }
    }

    private record RangeState(double targetRange, double smoothedRange, String updateReason,
            String suppressedReason) {
    }

    /**
     * Range state per identity token. Inputs are kept as raw bits, so any change is detected
     * exactly, including NaN payloads and signed zero.
     */
    private static final class EmitterState {
        private double targetRange = Double.NaN;
        private double smoothedRange = Double.NaN;
        private long lastCalculationTick = Long.MIN_VALUE;
        private long lastSmoothingTick = Long.MIN_VALUE;
        private long configGeneration = Long.MIN_VALUE;
        private long thrustBits;
        private long unitsBits;
        private long effectiveThrottleBits;
        private long powerBits;
        private long startupProgressBits;
        private CreatePropulsionThrusterSnapshot.Style style;

        private synchronized RangeState update(
                CreatePropulsionThrusterReflection.Values values,
                CreatePropulsionThrusterRangeMath.Profile profile,
                long gameTick, long configGeneration) {
            long newThrustBits = Double.doubleToRawLongBits(values.rawThrust());
            long newUnitsBits = Double.doubleToRawLongBits(values.thrustUnitsPerKn());
            long newEffectiveThrottleBits = Double.doubleToRawLongBits(values.effectiveThrottle());
            long newPowerBits = Double.doubleToRawLongBits(values.power());
            long newStartupProgressBits = Double.doubleToRawLongBits(values.startupProgress());
            boolean livePowerChanged = newThrustBits != thrustBits || newUnitsBits != unitsBits
                    || newEffectiveThrottleBits != effectiveThrottleBits
                    || newPowerBits != powerBits
                    || newStartupProgressBits != startupProgressBits;
            boolean configChanged = this.configGeneration != configGeneration;
            // Recalculates on first use, on any change of thrust, units, throttle, power, startup,
            // style or config generation, and at least every 20 ticks otherwise.
            boolean recalculate = !Double.isFinite(targetRange)
                    || newThrustBits != thrustBits
                    || livePowerChanged
                    || style != values.style()
                    || configChanged
                    || gameTick - lastCalculationTick >= 20L;
            String updateReason = "inputs_unchanged";
            String suppressedReason = "none";
            if (recalculate) {
                boolean initial = !Double.isFinite(targetRange);
                double candidate = CreatePropulsionThrusterRangeMath.targetRange(
                        values.rangeInputThrustKn(), values.effectiveThrottle(), profile);
                // A new candidate replaces the target only if it moves by at least 1 block, or on
                // a config change. Smaller moves are reported as target_deadband, but the new
                // inputs are still stored.
                if (!Double.isFinite(targetRange) || Math.abs(candidate - targetRange) >= 1.0D
                        || configChanged) {
                    targetRange = candidate;
                    updateReason = initial
                            ? "initial_live_authority"
                            : configChanged
                                    ? "config_reload"
                                    : livePowerChanged ? "live_power_changed" : "periodic_resync";
                } else {
                    suppressedReason = "target_deadband";
                }
                thrustBits = newThrustBits;
                unitsBits = newUnitsBits;
                effectiveThrottleBits = newEffectiveThrottleBits;
                powerBits = newPowerBits;
                startupProgressBits = newStartupProgressBits;
                style = values.style();
                this.configGeneration = configGeneration;
                lastCalculationTick = gameTick;
                rangeCalculations.incrementAndGet();
            } else {
                suppressedReason = "inputs_unchanged";
            }
            double previousSmoothedRange = smoothedRange;
            // The first smoothed value jumps straight to the target. After that, smoothing runs at
            // most once per tick, and a repeat in the same tick is reported as
            // same_tick_smoothing.
            if (!Double.isFinite(smoothedRange)) {
                smoothedRange = targetRange;
            } else if (gameTick != lastSmoothingTick) {
                smoothedRange = CreatePropulsionThrusterRangeMath.smooth(
                        smoothedRange, targetRange);
            } else if ("none".equals(suppressedReason)) {
                suppressedReason = "same_tick_smoothing";
            }
            boolean smoothedUpdated = !Double.isFinite(previousSmoothedRange)
                    || Double.doubleToRawLongBits(previousSmoothedRange)
                            != Double.doubleToRawLongBits(smoothedRange);
            // When the target stayed put but the smoothed value moved, the reason becomes
            // smoothing_toward_target and any inputs_unchanged suppression is cleared.
            if (smoothedUpdated && "inputs_unchanged".equals(updateReason)) {
                updateReason = "smoothing_toward_target";
                if ("inputs_unchanged".equals(suppressedReason)) {
                    suppressedReason = "none";
                }
            }
            lastSmoothingTick = gameTick;
            return new RangeState(targetRange, smoothedRange, updateReason, suppressedReason);
        }
    }

    /**
     * One entry per OpenAL source id and generation. Its fields are volatile and read from several
     * call sites, while acousticDue is synchronized on the instance.
     */
    private static final class SourceState {
        private final int sourceId;
        private final long generation;
        private volatile ManagedLongRangeEmitterMetadata metadata;
        private volatile CreatePropulsionThrusterSnapshot snapshot;
        private volatile boolean ownershipConfirmed;
        private volatile long ownershipContextEpoch = Long.MIN_VALUE;
        private volatile long lastAttenuationTick = Long.MIN_VALUE;
        private volatile long lastEvaluationTick = Long.MIN_VALUE;
        private volatile Vec3 lastEvaluationSource;
        private volatile Vec3 lastEvaluationListener;
        private volatile long lastRangeBucket = Long.MIN_VALUE;
        private volatile long lastConfigGeneration = Long.MIN_VALUE;
        private volatile AcousticCadenceAuthority lastCadenceAuthority;
        private volatile boolean lastAudible;
        private volatile double listenerDistance = Double.POSITIVE_INFINITY;
        private volatile float openAlMaximum;
        private volatile float openAlReference;
        private volatile float openAlRolloff;
        private volatile FinalGainDecision finalGainDecision;
        private volatile float volumeSubmittedToChannel = Float.NaN;
        private volatile float finalOpenAlGainReadback = Float.NaN;
        @Nullable
        private volatile Integer openAlDistanceModelReadback;
        private volatile float openAlMaximumDistanceReadback = Float.NaN;
        private volatile float openAlReferenceDistanceReadback = Float.NaN;
        private volatile float openAlRolloffReadback = Float.NaN;
        private volatile float directAcousticGain = 1.0f;
        private volatile float farFieldGain = 1.0f;
        private volatile double effectiveCombinedGain = Double.NaN;
        private volatile String volumeAuthorityReason = "not_observed";
        private volatile boolean nativeDistanceFadeRemoved;
        private volatile long lastTelemetryTick = Long.MIN_VALUE;
        private volatile long lastTelemetryDistanceBucket = Long.MIN_VALUE;
        private volatile int lastTelemetryVolumeBits = Float.floatToRawIntBits(Float.NaN);
        private volatile long lastTelemetryEffectiveBits =
                Double.doubleToRawLongBits(Double.NaN);
        private volatile boolean lastTelemetryNativeZero;
        private volatile boolean lastTelemetryFadeRemoved;
        private volatile String lastTelemetryAuthorityReason = "none";
        private volatile String latestFallbackReason = "none";

        private SourceState(int sourceId, long generation, ManagedLongRangeEmitterMetadata metadata,
                CreatePropulsionThrusterSnapshot snapshot, long gameTick) {
            this.sourceId = sourceId;
            this.generation = generation;
            this.metadata = metadata;
            this.snapshot = snapshot;
            // Starts at the bind tick. ownershipConfirmed is still false, so the first observation
            // applies attenuation anyway.
            this.lastAttenuationTick = gameTick;
        }

        /**
         * Forced when the registry asks, on the first evaluation, when the listener or source
         * moves at least 4 blocks (16 squared), when the smoothed range crosses a 64-block bucket
         * (range 130 is bucket 2), on config reload, when the source becomes audible, or when the
         * cadence authority changes. Otherwise the cadence helper decides from the tick, a hash of
         * the emitter key and a distance-based interval. The last-evaluation fields change only
         * when due.
         */
        private synchronized boolean acousticDue(@Nullable Vec3 listener, double distance,
                long gameTick, boolean registryForce, long configGeneration,
                AcousticCadenceAuthority cadenceAuthority) {
            int interval = CreatePropulsionThrusterCadence.interval(distance);
            long bucket = (long) Math.floor(snapshot.smoothedRange() / 64.0D);
            boolean audible = distance <= snapshot.smoothedRange();
            boolean moved = listener != null
                    && (lastEvaluationListener == null || lastEvaluationSource == null
                            || listener.distanceToSqr(lastEvaluationListener) >= 16.0D
                            || snapshot.projectedWorldPosition().distanceToSqr(
                                    lastEvaluationSource) >= 16.0D);
            boolean forced = registryForce || lastEvaluationTick == Long.MIN_VALUE
                    || moved || bucket != lastRangeBucket || configGeneration != lastConfigGeneration
                    || (audible && !lastAudible)
                    || (cadenceAuthority != null && !cadenceAuthority.equals(lastCadenceAuthority));
            boolean due = forced || CreatePropulsionThrusterCadence.due(gameTick,
                    metadata.key().toString().hashCode(), interval);
            if (due) {
                lastEvaluationTick = gameTick;
                lastEvaluationListener = listener;
                lastEvaluationSource = snapshot.projectedWorldPosition();
                lastRangeBucket = bucket;
                lastConfigGeneration = configGeneration;
                lastCadenceAuthority = cadenceAuthority;
                lastAudible = audible;
                listenerDistance = distance;
            }
            return due;
        }

        private String diagnosticsLine() {
            // A source without an ownership record is shown as ownership=none.
            PropellerAttenuationOwnership.RecordSnapshot ownership =
                    ATTENUATION.snapshot(sourceId).orElse(null);
            return "thruster source=" + sourceId + "@" + generation
                    + " sound=" + snapshot.soundId()
                    + " originalClass=" + snapshot.originalClassName()
                    + " wrapperClass=" + snapshot.wrapperClassName()
                    + " effectiveClass=" + snapshot.effectiveClassName()
                    + " version=" + snapshot.compatibilityVersion()
                    + " token=" + snapshot.identityToken()
                    + " localPos=" + snapshot.localBlockPosition()
                    + " worldPos=" + snapshot.projectedWorldPosition()
                    + " style=" + snapshot.style().diagnosticName()
                    + " width=" + snapshot.width()
                    + " rawThrust=" + format(snapshot.rawThrust())
                    + " command[redstone/digital/mode/power]="
                    + snapshot.commandedRedstone() + "/" + snapshot.commandedDigital()
                    + "/" + snapshot.controlMode() + "/" + format(snapshot.power())
                    + " startup=" + format(snapshot.startupProgress())
                    + " effectiveThrottle=" + format(snapshot.effectiveThrottle())
                    + " unitsPerKn=" + format(snapshot.thrustUnitsPerKn())
                    + " thrustKn=" + format(snapshot.thrustKn())
                    + " range[target/smoothed]=" + format(snapshot.targetRange())
                    + "/" + format(snapshot.smoothedRange())
                    + " rangeUpdate=" + snapshot.rangeUpdateReason()
                    + "/" + snapshot.rangeUpdateSuppressedReason()
                    + " controller=" + snapshot.controllerResolution()
                    + "/" + snapshot.controllerIdentity()
                    + " amplitude[nativeSound/nativeIntrinsic/managedIntrinsic]="
                    + format(snapshot.nativeSoundInstanceVolume()) + "/"
                    + format(snapshot.nativeIntrinsicAmplitude()) + "/"
                    + format(snapshot.managedIntrinsicAmplitude())
                    + " listenerDistance=" + format(listenerDistance)
                    + " cadence=" + CreatePropulsionThrusterCadence.interval(listenerDistance)
                    + " lastFullTick=" + lastEvaluationTick
                    + " cadenceAuthority=" + (lastCadenceAuthority == null
                            ? "none" : lastCadenceAuthority)
                    + " submitted=" + format(volumeSubmittedToChannel)
                    + " openAl[gain/model/max/ref/rolloff]="
                    + format(finalOpenAlGainReadback) + "/" + openAlDistanceModelReadback
                    + "/" + format(openAlMaximumDistanceReadback)
                    + "/" + format(openAlReferenceDistanceReadback)
                    + "/" + format(openAlRolloffReadback)
                    + " effectiveCombined=" + format(effectiveCombinedGain)
                    + " nativeDistanceFadeRemoved=" + nativeDistanceFadeRemoved
                    + " volumeAuthority=" + volumeAuthorityReason
                    + " ownership=" + (ownership == null ? "none" : ownership.state())
                    + " reflectionBridge=validated fallback=" + latestFallbackReason;
        }

        /**
         * Pairs the OpenAL maximum target from the last confirmed apply with its readback.
         */
        private FinalGainTelemetry telemetry() {
            return new FinalGainTelemetry(sourceId, generation, finalGainDecision,
                    finalOpenAlGainReadback, openAlDistanceModelReadback,
                    openAlMaximumDistanceReadback, openAlReferenceDistanceReadback,
                    openAlRolloffReadback,
                    effectiveCombinedGain, EFFECTIVE_COMBINED_GAIN_BASIS, volumeAuthorityReason,
                    nativeDistanceFadeRemoved, new RangeAuthorityTelemetry(
                            snapshot.commandedRedstone(), snapshot.commandedDigital(),
                            snapshot.controlMode(), snapshot.power(), snapshot.effectiveThrottle(),
                            snapshot.startupProgress(), snapshot.rawThrust(), snapshot.thrustKn(),
                            snapshot.configuredTargetThrustKn(), snapshot.rangeInputThrustKn(),
                            snapshot.rangeInputReason(), snapshot.targetRange(),
                            snapshot.smoothedRange(), openAlMaximum,
                            openAlMaximumDistanceReadback, openAlReferenceDistanceReadback,
                            snapshot.rangeUpdateReason(), snapshot.rangeUpdateSuppressedReason(),
                            snapshot.controllerResolution(), snapshot.localBlockPosition(),
                            snapshot.controllerIdentity(), snapshot.lifecycleState()));
        }

        /**
         * Emits when nothing was emitted yet, when the tick goes backwards, at least every 20
         * ticks, when the listener crosses a 32-block bucket (70 blocks is bucket 2), when the
         * native volume crosses zero, when the fade flag or reason changes, when the submitted
         * volume moves by 0.01 or more, or when the effective gain moves by 0.02 or gains or loses
         * finiteness.
         */
        private boolean shouldEmitTelemetry(long gameTick) {
            FinalGainDecision decision = finalGainDecision;
            if (decision == null) {
                return false;
            }
            long distanceBucket = Double.isFinite(decision.listenerDistance())
                    ? (long) Math.floor(decision.listenerDistance() / 32.0) : Long.MAX_VALUE;
            boolean nativeZero = decision.nativeSoundInstanceVolume() <= 1.0e-6f;
            // The stored bits start as NaN, so the first comparison always counts as a volume
            // change.
            float priorVolume = Float.intBitsToFloat(lastTelemetryVolumeBits);
            boolean volumeChanged = !Float.isFinite(priorVolume)
                    || Math.abs(priorVolume - decision.volumeSubmittedToChannel()) >= 0.01f;
            double priorEffective = Double.longBitsToDouble(lastTelemetryEffectiveBits);
            boolean effectiveChanged = Double.isFinite(priorEffective) != Double.isFinite(effectiveCombinedGain)
                    || Double.isFinite(priorEffective) && Double.isFinite(effectiveCombinedGain)
                            && Math.abs(priorEffective - effectiveCombinedGain) >= 0.02;
            return lastTelemetryTick == Long.MIN_VALUE || gameTick < lastTelemetryTick
                    || gameTick - lastTelemetryTick >= 20L
                    || distanceBucket != lastTelemetryDistanceBucket
                    || nativeZero != lastTelemetryNativeZero
                    || nativeDistanceFadeRemoved != lastTelemetryFadeRemoved
                    || !volumeAuthorityReason.equals(lastTelemetryAuthorityReason)
                    || volumeChanged || effectiveChanged;
        }

        /**
         * Stores the same buckets and flags that shouldEmitTelemetry compares, so the next check
         * measures change since this emission.
         */
        private void markTelemetryEmitted(long gameTick) {
            FinalGainDecision decision = finalGainDecision;
            lastTelemetryTick = gameTick;
            lastTelemetryDistanceBucket = decision != null
                    && Double.isFinite(decision.listenerDistance())
                    ? (long) Math.floor(decision.listenerDistance() / 32.0) : Long.MAX_VALUE;
            lastTelemetryNativeZero = decision != null
                    && decision.nativeSoundInstanceVolume() <= 1.0e-6f;
            lastTelemetryFadeRemoved = nativeDistanceFadeRemoved;
            lastTelemetryAuthorityReason = volumeAuthorityReason;
            lastTelemetryVolumeBits = Float.floatToRawIntBits(decision == null
                    ? Float.NaN : decision.volumeSubmittedToChannel());
            lastTelemetryEffectiveBits = Double.doubleToRawLongBits(effectiveCombinedGain);
        }
    }

    /**
     * Non-finite values print as unknown; others use three decimals with a fixed locale.
     */
    private static String format(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.3f", value) : "unknown";
    }

    /**
     * Each operation wraps a single OpenAL call in OpenAlOperations.al under the boundary label
     * supplied by the owner.
     */
    private static final class OwnershipBackend
            implements PropellerAttenuationOwnership.Backend {
        @Override public OpenAlOperations.Result<Boolean> sourceExists(int sourceId,
                String boundary) {
            return OpenAlOperations.al(boundary, () -> AL10.alIsSource(sourceId));
        }

        @Override public OpenAlOperations.Result<Float> readFloat(int sourceId, int parameter,
                String boundary) {
            return OpenAlOperations.al(boundary, () -> AL10.alGetSourcef(sourceId, parameter));
        }

        @Override public OpenAlOperations.Result<Void> writeFloat(int sourceId, int parameter,
                float value, String boundary) {
            return OpenAlOperations.al(boundary, () ->
                    AL10.alSourcef(sourceId, parameter, value));
        }

        @Override public OpenAlOperations.Result<Integer> readInt(int sourceId, int parameter,
                String boundary) {
            return OpenAlOperations.al(boundary, () -> AL10.alGetSourcei(sourceId, parameter));
        }

        @Override public OpenAlOperations.Result<Void> writeInt(int sourceId, int parameter,
                int value, String boundary) {
            return OpenAlOperations.al(boundary, () ->
                    AL10.alSourcei(sourceId, parameter, value));
        }
    }

    /**
     * A source counts as valid only while its generation and the OpenAL context epoch are both
     * still current.
     */
    private static final class OwnershipValidity
            implements PropellerAttenuationOwnership.Validity {
        @Override public boolean generationCurrent(int sourceId, long generation) {
            return AudioSourceLifecycle.isCurrentGeneration(sourceId, generation);
        }

        @Override public boolean contextCurrent(long contextEpoch) {
            return OpenAlContextLifecycle.isCurrent(contextEpoch);
        }
    }

    /**
     * Passes restored targets to the multipath renderer so child sources follow the parent's
     * attenuation, and reports lost authority as a change.
     */
    private static final class AttenuationMirrorObserver
            implements PropellerAttenuationOwnership.RestorationObserver {
        @Override public void restored(int sourceId, long generation,
                PropellerAttenuationOwnership.Targets targets) {
            MultipathAudioRenderer.onParentAttenuation(sourceId, generation,
                    targets.referenceDistance(), targets.maximumDistance(), targets.rolloffFactor());
        }

        @Override public void authorityLost(int sourceId, long generation) {
            MultipathAudioRenderer.onParentAttenuationChanged(sourceId, generation);
        }
    }
}
