/*
 * Applies Doppler pitch shifts to OpenAL sources, keeping one SourceState per source id in a
 * shared concurrent map. update is the entry point: it resolves the sound, checks the config
 * policy, then hands off to the source's state. That state samples listener and source motion at
 * most once per configured tick interval, turns it into a target multiplier, smooths it on every
 * update, and writes the pitch with a readback check. The listener is sampled once per frame and
 * shared through a volatile snapshot. Lifecycle hooks clear the map and the position-difference
 * scene, and diagnostics read each state under its own monitor.
 */
package com.brivenia.soundphysics.doppler;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.RecordDiagnostics;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.longrange.LongRangeDopplerPolicy;
import com.brivenia.soundphysics.longrange.LongRangeEmitterClassifier;
import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSound;
import com.brivenia.soundphysics.propagation.runtime.SignalRatePolicy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;

/**
 * Per-source Doppler. Each update samples the listener's and the source's motion through the
 * kinematic scene, turns them into a pitch multiplier under the family's strength, the configured
 * clamps, speed limits and smoothing (SignalRatePolicy), and writes base pitch times multiplier to
 * the source's OpenAL pitch, reading it back. Create train sounds are composed through
 * TrainDopplerPitchAuthority. Called on the sound thread for each playing source, after the
 * channel has written the sound's own pitch.
 */
public final class DopplerEngine {
    /**
     * Caps tracked states: a new source id arriving while 256 are tracked is skipped and counted
     * as an overflow, but an id already tracked still gets its state replaced when its generation
     * changes.
     */
    private static final int MAX_SOURCES = 256;
    /**
     * Capacity of the ring of recent skip records shown in snapshots; the oldest entry is dropped
     * to make room.
     */
    private static final int MAX_RECENT_SKIPS = 16;
    /**
     * Tolerance for treating two pitches as equal: a source at 1.001 asked for 1.003 differs by
     * 0.002, which is within 0.0025, so no write happens.
     */
    private static final float PITCH_EPSILON = 0.0025F;
    /**
     * One game tick at 20 ticks per second, used to turn tick intervals into nanoseconds (an
     * interval of 2 ticks is 100,000,000 ns) and frame times into tick epochs.
     */
    private static final double TICK_NANOS = 50_000_000.0;
    /** Velocity samples further apart than this are too old to difference. */
    private static final long MAX_SAMPLE_GAP_NANOS = 1_000_000_000L;

    /**
     * A single shared instance, so the lifecycle hooks can forget and clear its samples whichever
     * provider is installed.
     */
    private static final PositionDeltaScene DELTA_SCENE = new PositionDeltaScene();
    /**
     * Ignores the client and returns the same scene every time, so per-source position samples
     * persist between updates.
     */
    private static final DopplerKinematicsProvider DEFAULT_PROVIDER = client -> DELTA_SCENE;
    /**
     * Volatile so that a provider swapped from another thread is seen at the next motion sample,
     * where createScene is called.
     */
    private static volatile DopplerKinematicsProvider provider = DEFAULT_PROVIDER;
    /**
     * Keyed by OpenAL source id; each state keeps the generation it was created for, so a reused
     * id with a new generation gets a fresh state.
     */
    private static final ConcurrentMap<Integer, SourceState> SOURCES = new ConcurrentHashMap<>();
    /**
     * ArrayDeque is not thread-safe, so every access synchronizes on the deque itself.
     */
    private static final Deque<SkipSnapshot> RECENT_SKIPS = new ArrayDeque<>();
    private static final AtomicLong SOURCE_OVERFLOWS = new AtomicLong();
    private static volatile String latestSkipReason = "none";
    /**
     * NONE carries frameNanos Long.MIN_VALUE, so the first sampleListener call after start or
     * level unload always takes a fresh sample.
     */
    private static volatile ListenerSnapshot listener = ListenerSnapshot.NONE;
    /**
     * The listener state handed to every source updated in the current frame; written only inside
     * the synchronized sampleListener.
     */
    private static volatile DopplerKinematicState frameListener;

    private DopplerEngine() {
    }

    /**
     * Replaces the scene that supplies listener and source motion, for example with one that
     * knows moving sub-levels; null restores the position-difference scene.
     */
    public static void installKinematicsProvider(@Nullable DopplerKinematicsProvider value) {
        provider = value == null ? DEFAULT_PROVIDER : value;
    }

    /** The position-difference scene, for a provider that knows the motion of only some points. */
    public static DopplerKinematicScene positionDeltaScene() {
        return DELTA_SCENE;
    }

    /**
     * Evaluates and applies Doppler to one playing source. basePitch is the pitch the sound itself
     * asks for; frameNanos the time of this update. Returns what was written.
     */
    public static PitchApplicationResult update(int sourceId, long generation, SoundInstance sound, float basePitch,
            long gameTick, long frameNanos) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // Source ids and generations must be positive; anything else, a null sound or missing
        // config returns the base pitch untouched, with no state created or changed.
        if (config == null || sound == null || sourceId <= 0 || generation <= 0L) {
            return PitchApplicationResult.notWritten(basePitch, "not_evaluated");
        }
        SoundInstanceResolver.ResolvedSound resolved = SoundInstanceResolver.resolve(sound);
        // Falls back to the original sound when the resolver finds no effective instance, so
        // category and class always come from a non-null instance.
        SoundInstance effective = resolved.effective() == null ? sound : resolved.effective();
        ResourceLocation soundId = resolved.soundId();
        SoundSource category = effective.getSource();
        // The outer class is kept separately from the resolved class so diagnostics can show both
        // when the sound is delegated.
        String originalClass = sound.getClass().getName();
        String currentClass = resolved.className() == null ? effective.getClass().getName() : resolved.className();
        // Only managed long-range sounds supply metadata and their own motion; every other sound
        // gets null here and takes its velocity from the kinematic scene.
        ManagedLongRangeSound managed = effective instanceof ManagedLongRangeSound value ? value : null;
        ManagedLongRangeEmitterMetadata metadata = managed == null ? null : managed.spra$managedEmitterMetadata();
        // The family drives the policy decision, the strength selection and the signal rate policy
        // used later in the state update.
        LongRangeEmitterFamily family = LongRangeEmitterClassifier.classify(soundId, currentClass, metadata);

        String policyReason = policy(config, soundId, category, resolved, family);
        // Policy reasons follow a prefix convention: any reason beginning with "apply" means
        // Doppler is applied.
        boolean apply = policyReason.startsWith("apply");
        if (!apply) {
            skip(sourceId, soundId, originalClass, currentClass, resolved.delegatingClassName(), policyReason, gameTick);
            // Removing the state means that if the sound later qualifies again, its smoothing and
            // target start afresh instead of resuming stale values.
            SourceState dropped = SOURCES.remove(sourceId);
            if (dropped != null) {
                // The train pitch authority is unbound only when a state had been tracked, that
                // is, when this source had been evaluated before.
                TrainDopplerPitchAuthority.unbind(sourceId, generation);
            }
            return PitchApplicationResult.notWritten(basePitch, "policy_skip");
        }
        SourceState state = SOURCES.get(sourceId);
        // True on first sight or on a generation change; for example, id 7 tracked at generation 3
        // and updated with generation 4 is replaced, and because a state exists the overflow check
        // below is bypassed.
        boolean registered = state == null || state.generation != generation;
        if (registered) {
            if (state == null && SOURCES.size() >= MAX_SOURCES) {
                SOURCE_OVERFLOWS.incrementAndGet();
                skip(sourceId, soundId, originalClass, currentClass, resolved.delegatingClassName(),
                        "source_overflow", gameTick);
                return PitchApplicationResult.notWritten(basePitch, "source_overflow");
            }
            // Drops the scene's last position sample for this id, so a reused source does not
            // difference its new position against the previous sound's and report a jump as
            // velocity.
            DELTA_SCENE.forget(sourceId);
            state = new SourceState(sourceId, generation, frameNanos);
            SOURCES.put(sourceId, state);
        }
        // Record-category sounds report to record diagnostics whether this update created the
        // state.
        if (category == SoundSource.RECORDS) RecordDiagnostics.doppler(sourceId, registered, policyReason);
        // The per-state monitor serialises this update with the diagnostics readers, which lock
        // the same state while copying its fields.
        synchronized (state) {
            return state.update(config, sound, soundId, category, originalClass, currentClass,
                    resolved.delegatingClassName(), managed, metadata, family, policyReason, basePitch,
                    gameTick, frameNanos);
        }
    }

    /**
     * The Doppler pitch a managed signal source must play at instead of its exact rate, or NaN
     * when Doppler has none for this source and generation.
     */
    public static float forcedSignalPitch(int sourceId, long generation) {
        SourceState state = SOURCES.get(sourceId);
        // A generation mismatch returns NaN, so a pitch computed for an earlier sound on a reused
        // id is never handed to the new one.
        if (state == null || state.generation != generation || !Float.isFinite(state.forcedPitch)) {
            return Float.NaN;
        }
        // Marks the pitch as picked up, which moves this source from the pending count to the
        // active count in snapshots.
        state.forcedConsumed = true;
        return state.forcedPitch;
    }

    public static void onSourceDestroyed(int sourceId) {
        // Both the state and the position sample go, so the next sound on this id starts at
        // "first_sample" with no velocity.
        SOURCES.remove(sourceId);
        DELTA_SCENE.forget(sourceId);
    }

    public static void onAudioLibraryReset() {
        // The listener snapshot is left in place here; only source states and the scene's position
        // samples are dropped.
        SOURCES.clear();
        DELTA_SCENE.clear();
    }

    public static void onLevelUnload() {
        SOURCES.clear();
        DELTA_SCENE.clear();
        // Resetting to NONE restarts the listener sample count at 1 and the tick delta at 0 on the
        // next publish.
        listener = ListenerSnapshot.NONE;
    }

    /** New settings apply from the next update: targets and smoothing start afresh. */
    public static void onConfigReload() {
        // Each source is then re-registered on its next update, which also forgets its position
        // sample, so its first evaluation after a reload has no velocity.
        SOURCES.clear();
    }

    // ---------------------------------------------------------------------------------------------
    // Policy

    /**
     * Whether Doppler applies to a sound, and why; reasons that apply start with "apply".
     * Relative sounds move with the listener and never shift.
     */
    private static String policy(SoundPhysicsConfig config, @Nullable ResourceLocation soundId,
            @Nullable SoundSource category, SoundInstanceResolver.ResolvedSound resolved, LongRangeEmitterFamily family) {
        // Order matters: disabled and relative checks come first, and the denylist is checked
        // before the allowlist. An id on both lists is therefore "denylisted", and an allowlisted
        // id bypasses every family and category rule below.
        if (!config.dopplerEnabled.get()) return "doppler_disabled";
        if (resolved.relative()) return "relative_sound";
        String id = soundId == null ? "" : soundId.toString();
        if (config.dopplerDenylistMatcher.matches(id)) return "denylisted";
        if (config.dopplerAllowlistMatcher.matches(id)) return "apply_allowlisted";
        if (resolved.delegatingClassName() != null && !config.dopplerApplyToSableDelegatedSounds.get()) {
            return "sable_delegated_disabled";
        }
        // A propeller is recognised by family or by the propeller-bearing id prefix, so an id with
        // that prefix takes this branch even when the classifier returned another family.
        if (family == LongRangeEmitterFamily.AERONAUTICS_PROPELLER || id.startsWith("aeronautics:propeller_bearing_")) {
            return config.dopplerApplyToAeronauticsPropellers.get() ? "apply_aeronautics_propeller" : "propellers_disabled";
        }
        if (family == LongRangeEmitterFamily.SAIL_WINDRUSH) {
            return config.dopplerApplyToCrosswindWind.get() ? "apply_crosswind_wind" : "crosswind_wind_disabled";
        }
        // Any other specialised family applies without a config switch, with a reason built as
        // "apply_" plus the family's diagnostic name.
        if (family != LongRangeEmitterFamily.GENERAL) return "apply_" + family.diagnosticName();
        if (category == null) return "no_category";
        // Categories not listed, such as MASTER and VOICE, fall to the default and are not
        // shifted.
        boolean enabled = switch (category) {
            case BLOCKS -> config.dopplerApplyToBlockSounds.get();
            case HOSTILE, NEUTRAL, PLAYERS -> config.dopplerApplyToEntitySounds.get();
            case WEATHER -> config.dopplerApplyToWeatherSounds.get();
            // Relative sounds never get here, so an ambient sound is positional.
            case AMBIENT -> config.dopplerApplyToAmbientSounds.get() || config.dopplerApplyToPositionalAmbientSounds.get();
            case MUSIC -> config.dopplerApplyToMusic.get();
            case RECORDS -> config.dopplerApplyToRecords.get();
            default -> false;
        };
        // The reason is the category's name behind either prefix, so only enabled categories pass
        // the "apply" test in update.
        return (enabled ? "apply_category_" : "category_disabled_") + category.getName();
    }

    private static void skip(int sourceId, @Nullable ResourceLocation soundId, String originalClass, String currentClass,
            @Nullable String delegatingClass, String reason, long gameTick) {
        // The latest reason is overwritten on every skip, including overflows, whereas the ring
        // keeps a short history.
        latestSkipReason = reason;
        synchronized (RECENT_SKIPS) {
            // Trimming before appending keeps the deque at no more than MAX_RECENT_SKIPS entries.
            if (RECENT_SKIPS.size() >= MAX_RECENT_SKIPS) RECENT_SKIPS.removeFirst();
            // Wall-clock millis are for display; gameTick ties the skip to the simulation.
            RECENT_SKIPS.addLast(new SkipSnapshot(System.currentTimeMillis(), gameTick, sourceId,
                    soundId == null ? null : soundId.toString(), originalClass, currentClass, delegatingClass, reason));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Per-source state

    private static final class SourceState {
        private final int sourceId;
        private final long generation;
        private final long createdNanos;
        private String soundId = "unknown";
        private String category = "unknown";
        private String originalClass = "unknown";
        private String currentClass = "unknown";
        @Nullable private String delegatingClass;
        private String velocitySource = "none";
        private Vec3 position = Vec3.ZERO;
        private Vec3 velocity = Vec3.ZERO;
        private boolean reliableVelocity;
        private long velocitySamples;
        /**
         * Long.MIN_VALUE in these three fields means "never happened" and is tested explicitly
         * before any subtraction.
         */
        private long lastUpdateGameTick = Long.MIN_VALUE;
        private long lastSampleNanos = Long.MIN_VALUE;
        private long lastFrameNanos = Long.MIN_VALUE;
        /**
         * Neutral until the first motion sample computes a real target.
         */
        private double targetMultiplier = 1.0;
        /**
         * NaN until the first smoothing call returns a value; it is passed back into the next call
         * as the previous value.
         */
        private double smoothedMultiplier = Double.NaN;
        private float basePitch = 1.0F;
        /**
         * These pitches stay NaN until a write or readback supplies them; a NaN readback also
         * disables drift detection in write.
         */
        private float lastAppliedPitch = Float.NaN;
        private float preWritePitch = Float.NaN;
        private float readbackPitch = Float.NaN;
        private boolean priorWriteDrift;
        private String overwriteResult = "never_written";
        private String pitchDecision = "none";
        private double radialVelocity;
        private boolean applied;
        private boolean knownPropeller;
        /**
         * Set only for managed sounds and read by forcedSignalPitch; NaN means no forced pitch is
         * available.
         */
        private float forcedPitch = Float.NaN;
        private boolean forcedConsumed;

        private SourceState(int sourceId, long generation, long createdNanos) {
            this.sourceId = sourceId;
            this.generation = generation;
            this.createdNanos = createdNanos;
        }

        /**
         * Updates this state with the latest identity, refreshes motion when the sample interval
         * has elapsed, smooths toward the target on every call, then composes and writes the
         * pitch. Motion may come from the sound's managed motion or from the scene. The pitch is
         * composed locally or through the train authority.
         */
        private PitchApplicationResult update(SoundPhysicsConfig config, SoundInstance sound,
                @Nullable ResourceLocation id, @Nullable SoundSource sourceCategory, String original, String current,
                @Nullable String delegating, @Nullable ManagedLongRangeSound managed,
                @Nullable ManagedLongRangeEmitterMetadata metadata, LongRangeEmitterFamily family, String policyReason,
                float authoredPitch, long gameTick, long frameNanos) {
            soundId = id == null ? "unknown" : id.toString();
            category = sourceCategory == null ? "unknown" : sourceCategory.getName();
            originalClass = original;
            currentClass = current;
            delegatingClass = delegating;
            // Only used to order and filter diagnostics; it has no effect on the pitch.
            knownPropeller = soundId.startsWith("aeronautics:propeller_bearing_")
                    || current.contains("PropellerBearingSound")
                    || family == LongRangeEmitterFamily.CREATE_PROPULSION_THRUSTER;
            basePitch = authoredPitch;
            // Seconds since this state's previous update, zero on the first update and clamped at
            // zero if frame time goes backwards; updates 16,666,667 ns apart give dt of about
            // 0.0167.
            double dt = lastFrameNanos == Long.MIN_VALUE ? 0.0 : Math.max(0L, frameNanos - lastFrameNanos) / 1.0e9;
            lastFrameNanos = frameNanos;

            // Positions are read from OpenAL on every update, so the reported position stays
            // current between motion samples even though velocity does not.
            Vec3 listenerPosition = listenerPosition();
            position = sourcePosition(sourceId, listenerPosition);
            // Strength is only reported to the flight recorder here; the pitch itself comes from
            // the rate policy below.
            LongRangeDopplerPolicy strength = LongRangeDopplerPolicy.select(config, family);
            SignalRatePolicy rates = SignalRatePolicy.configured(family);
            double speedOfSound = config.acousticSpeedOfSound.get();
            // An interval of at least one tick, so a configured zero or negative interval still
            // samples at most every 50 ms.
            long interval = Math.max(1, config.dopplerUpdateIntervalTicks.get());
            DopplerKinematicState listenerState = null;
            DopplerKinematicState sourceState = null;
            Vec3 authoritativeVelocity = Vec3.ZERO;
            boolean authoritativeReliable = false;
            String transitionReason = "none";
            // With an interval of 2 and the last sample at t=0, an update at 90 ms skips sampling
            // and keeps smoothing toward the old target, while one at 100 ms samples again.
            if (lastSampleNanos == Long.MIN_VALUE || frameNanos - lastSampleNanos >= interval * TICK_NANOS) {
                // A scene is created per sample, so a provider installed since the last sample
                // takes effect here.
                DopplerKinematicScene scene = provider.createScene(Minecraft.getInstance());
                listenerState = sampleListener(scene, listenerPosition, frameNanos);
                ManagedDopplerMotion motion = managed == null ? null : managed.spra$managedDopplerMotion();
                if (motion != null) {
                    // Managed motion bypasses the scene: usable motion supplies velocity, while
                    // unusable motion (judged against the configured maximum source speed) gives
                    // zero velocity marked unreliable.
                    boolean usable = motion.isUsable(config.dopplerMaxSourceSpeed.get());
                    sourceState = new DopplerKinematicState(position, usable ? motion.velocity() : Vec3.ZERO,
                            "managed_motion", motion.epoch(), usable, usable ? "reliable" : "managed_motion_unusable");
                    // The authoritative velocity and transition reason only feed the
                    // flight-recorder snapshot.
                    authoritativeVelocity = motion.authoritativeVelocity();
                    authoritativeReliable = motion.authoritativeVelocityReliable();
                    transitionReason = motion.reliabilityTransitionReason();
                } else {
                    sourceState = scene.source(sourceId, position, id, sourceCategory, frameNanos);
                    authoritativeVelocity = sourceState.worldVelocity();
                    authoritativeReliable = sourceState.reliable();
                    transitionReason = sourceState.reason();
                }
                lastSampleNanos = frameNanos;
                velocitySamples++;
                velocitySource = sourceState.source();
                reliableVelocity = sourceState.reliable();
                // Unreliable velocities are zeroed on both sides, so an unmeasured party
                // contributes no shift instead of a bogus one.
                velocity = sourceState.reliable() ? sourceState.worldVelocity() : Vec3.ZERO;
                Vec3 listenerVelocity = listenerState.reliable() ? listenerState.worldVelocity() : Vec3.ZERO;
                // The exact ratio first, then the configured strength, limits and clamps; the
                // target itself is not smoothed.
                double rho = DopplerMath.computeMultiplier(position, velocity, listenerPosition, listenerVelocity,
                        speedOfSound, 1.0, 0.0, Double.POSITIVE_INFINITY);
                SignalRatePolicy.Applied target = rates.apply(rho, authoredPitch, position, velocity,
                        listenerPosition, listenerVelocity, speedOfSound, Double.NaN, 0.0);
                targetMultiplier = target.multiplier();
                pitchDecision = target.reason();
                // The rate at which the distance changes: negative while approaching.
                Vec3 line = listenerPosition.subtract(position);
                // For example, a source at the origin moving +x at 10 toward a stationary listener
                // at (10,0,0) gives direction (1,0,0) and relative velocity (-10,0,0), so radial
                // velocity is -10. Coincident positions give 0 to avoid normalising a zero vector.
                radialVelocity = line.lengthSqr() < 1.0e-12 ? 0.0
                        : line.normalize().dot(listenerVelocity.subtract(velocity));
            }
            // With the rate policy disabled, a smoothing time of zero is passed.
            double smoothingSeconds = rates.enabled() ? rates.smoothingSeconds() : 0.0;
            // Smoothing runs on every update using dt, not only on sampling updates, so the pitch
            // glides between samples.
            smoothedMultiplier = DopplerMath.smoothMultiplier(smoothedMultiplier, targetMultiplier, dt, smoothingSeconds);
            lastUpdateGameTick = gameTick;

            // Binding is checked on every update; when bound, the authority composes the pitch
            // from both multipliers and is told the write outcome afterwards, in that order.
            boolean trainBound = TrainDopplerPitchAuthority.bind(sourceId, generation, id, current, family, metadata);
            float requested = trainBound
                    ? TrainDopplerPitchAuthority.prepareDopplerWrite(sourceId, generation, authoredPitch,
                    targetMultiplier, smoothedMultiplier)
                    : composed(authoredPitch, smoothedMultiplier);
            PitchApplicationResult result = write(requested, authoredPitch);
            if (trainBound) {
                TrainDopplerPitchAuthority.dopplerWriteCompleted(sourceId, generation, result);
            }
            // A skipped write because the source already held the pitch still counts as applied.
            applied = result.written() || "prior_write_matches".equals(result.overwriteResult());
            // Keeps the previous applied pitch when nothing was written.
            lastAppliedPitch = result.written() ? result.readbackPitch() : lastAppliedPitch;
            if (managed != null) {
                // The requested pitch is stored whether it came from the train authority or from
                // composed.
                forcedPitch = requested;
            }
            if (config.dopplerDebugLogging.get()) {
                Loggers.log("Doppler source {}@{} {} target={} smoothed={} pitch={} result={}", sourceId, generation,
                        soundId, format(targetMultiplier), format(smoothedMultiplier), format(requested),
                        result.overwriteResult());
            }
            // Both states are non-null only on updates that took a motion sample, so the recorder
            // sees one evaluation per sample, not per frame.
            if (listenerState != null && sourceState != null) {
                SpraFlightRecorderHooks.dopplerEvaluation(evaluation(family, policyReason, strength, listenerState,
                        sourceState, authoritativeVelocity, authoritativeReliable, transitionReason, result, gameTick));
            }
            return result;
        }

        /**
         * Writes the pitch unless the source already plays it, and reads it back. A pre-write pitch
         * that is neither the base pitch the channel writes nor our last readback was left by
         * another writer.
         */
        private PitchApplicationResult write(float requested, float authoredPitch) {
            // Read before writing, both to detect another writer and to skip a write the source
            // already satisfies.
            float before = AL10.alGetSourcef(sourceId, AL10.AL_PITCH);
            // Drift needs a previous readback. With readback 1.20, authored 1.00 and a current
            // pitch of 0.80, drift is true; a current pitch of 1.00 means the channel rewrote the
            // base pitch, which is not drift.
            boolean drift = Float.isFinite(readbackPitch) && Math.abs(before - readbackPitch) > PITCH_EPSILON
                    && Math.abs(before - authoredPitch) > PITCH_EPSILON;
            PitchApplicationResult result;
            // Non-finite or non-positive pitches are never sent to OpenAL.
            if (!Float.isFinite(requested) || requested <= 0.0F) {
                result = new PitchApplicationResult(requested, before, before, drift, "invalid_pitch", false);
            } else if (Math.abs(before - requested) <= PITCH_EPSILON) {
                result = new PitchApplicationResult(requested, before, before, drift, "prior_write_matches", false);
            } else {
                AL10.alSourcef(sourceId, AL10.AL_PITCH, requested);
                float after = AL10.alGetSourcef(sourceId, AL10.AL_PITCH);
                // alGetError returns whatever error is pending on the context, which may have been
                // raised by an earlier AL call rather than this write.
                boolean error = AL10.alGetError() != AL10.AL_NO_ERROR;
                result = new PitchApplicationResult(requested, before, after, drift,
                        !error && Math.abs(after - requested) <= PITCH_EPSILON ? "readback_matches" : "readback_mismatch",
                        true);
            }
            // Stored so diagnostics and the next drift check see the outcome of this call.
            preWritePitch = result.preWritePitch();
            readbackPitch = result.readbackPitch();
            priorWriteDrift = drift;
            overwriteResult = result.overwriteResult();
            return result;
        }

        private DopplerEvaluationSnapshot evaluation(LongRangeEmitterFamily family, String policyReason,
                LongRangeDopplerPolicy strength, DopplerKinematicState listenerState, DopplerKinematicState sourceState,
                Vec3 authoritativeVelocity, boolean authoritativeReliable, String transitionReason,
                PitchApplicationResult result, long gameTick) {
            // The policy class is reported as the current class, and policyApply is true because
            // only sources that passed the policy have a state to evaluate.
            return new DopplerEvaluationSnapshot(sourceId, generation, soundId, category, originalClass, currentClass,
                    delegatingClass, currentClass, true, policyReason, family.diagnosticName(),
                    strength.configuredStrength(), strength.effectiveStrength(), null,
                    VectorSnapshot.of(position), VectorSnapshot.of(velocity), VectorSnapshot.of(authoritativeVelocity),
                    VectorSnapshot.of(listenerState.worldPosition()), VectorSnapshot.of(listenerState.worldVelocity()),
                    sourceState.version(), listenerState.version(), sourceState.reliable(), authoritativeReliable,
                    listenerState.reliable(), transitionReason, sourceState.reason(), listenerState.reason(),
                    radialVelocity, targetMultiplier, smoothedMultiplier, basePitch, result.requestedPitch(),
                    result.readbackPitch(), result.preWritePitch(), result.priorWriteDrift(), result.overwriteResult(),
                    result.written(), gameTick);
        }

        private SourceSnapshot snapshot(long nowNanos, Set<String> targets) {
            // The line-of-sight speed is the negated radial velocity, so it is positive while
            // approaching; age is measured from the frame time the state was created with.
            return new SourceSnapshot(sourceId, soundId, category, currentClass, VectorSnapshot.of(position),
                    VectorSnapshot.of(velocity), velocitySource, reliableVelocity, velocitySamples, lastUpdateGameTick,
                    targetMultiplier, smoothedMultiplier, lastAppliedPitch, radialVelocity, -radialVelocity, applied,
                    Math.max(0L, nowNanos - createdNanos) / 1_000_000L, generation, originalClass, currentClass,
                    delegatingClass, basePitch, preWritePitch, readbackPitch, priorWriteDrift, overwriteResult,
                    pitchDecision, knownPropeller, targets.contains(soundId));
        }

        private String diagnosticsLine() {
            return "doppler source=" + sourceId + "@" + generation + " sound=" + soundId + " category=" + category
                    + " class=" + currentClass + " velocity=" + format(velocity) + " velocitySource=" + velocitySource
                    + " reliable=" + reliableVelocity + " radial=" + format(radialVelocity)
                    + " target=" + format(targetMultiplier) + " smoothed=" + format(smoothedMultiplier)
                    + " base=" + format(basePitch) + " applied=" + format(lastAppliedPitch)
                    + " decision=" + pitchDecision + " overwrite=" + overwriteResult;
        }
    }

    /**
     * Composes the final pitch as authored pitch times multiplier.
     */
    private static float composed(float authoredPitch, double multiplier) {
        // A non-finite or non-positive multiplier is treated as 1.0; for example, 1.0 times 1.05
        // gives 1.05.
        double value = authoredPitch * (Double.isFinite(multiplier) && multiplier > 0.0 ? multiplier : 1.0);
        // Falls back to the authored pitch if the product is not a positive finite number, and
        // write then rejects a non-positive authored pitch as "invalid_pitch".
        return Double.isFinite(value) && value > 0.0 ? (float) value : authoredPitch;
    }

    private static Vec3 listenerPosition() {
        // Single-element arrays serve as the out parameters for the LWJGL call.
        float[] x = new float[1], y = new float[1], z = new float[1];
        AL10.alGetListener3f(AL10.AL_POSITION, x, y, z);
        return new Vec3(x[0], y[0], z[0]);
    }

    /** A relative source's position is measured from the listener. */
    private static Vec3 sourcePosition(int sourceId, Vec3 listenerPosition) {
        float[] x = new float[1], y = new float[1], z = new float[1];
        AL10.alGetSource3f(sourceId, AL10.AL_POSITION, x, y, z);
        Vec3 position = new Vec3(x[0], y[0], z[0]);
        // A source flagged relative in OpenAL has its position converted to world space by adding
        // the listener position.
        return AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_RELATIVE) == AL10.AL_TRUE
                ? listenerPosition.add(position) : position;
    }

    /** The listener is sampled once per frame; every source updated in that frame shares the sample. */
    private static synchronized DopplerKinematicState sampleListener(DopplerKinematicScene scene, Vec3 position,
            long frameNanos) {
        // The published snapshot's frame time marks which frame the cached listener belongs to.
        if (listener.frameNanos() != frameNanos) {
            frameListener = scene.listener(position, frameNanos);
            publishListener(frameListener, frameNanos);
        }
        return frameListener;
    }

    private static void publishListener(DopplerKinematicState state, long frameNanos) {
        ListenerSnapshot previous = listener;
        // Ticks between listener samples: frames 100 ms apart give round(100e6 / 50e6) = 2, and
        // the first sample after NONE gives 0.
        long deltaTicks = previous.frameNanos == Long.MIN_VALUE ? 0L
                : Math.round((frameNanos - previous.frameNanos) / TICK_NANOS);
        // The previous snapshot's current position becomes this one's previous position.
        listener = new ListenerSnapshot(VectorSnapshot.of(state.worldPosition()), previous.currentPosition(),
                VectorSnapshot.of(state.worldVelocity()), state.source(), previous.sampleCount() + 1, deltaTicks,
                state.reliable() ? "none" : state.reason(), state.reliable(), frameNanos);
    }

    // ---------------------------------------------------------------------------------------------
    // Diagnostics

    public static String debugStatusText() {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // A zero source limit builds only the counters, with no per-source detail.
        Snapshot value = snapshot(0, Set.of());
        return "enabled=" + (config != null && config.dopplerEnabled.get())
                + " tracked=" + value.trackedSourceCount()
                + " overflow=" + value.sourceOverflowCount()
                + " latestSkip=" + value.latestSkipReason()
                + " forcedActive=" + value.activeForcedPitches()
                + " forcedPending=" + value.pendingForcedPitches();
    }

    public static String listenerDiagnosticsText() {
        ListenerSnapshot value = listener;
        return "position=" + value.currentPosition() + " velocity=" + value.sampledVelocity()
                + " source=" + value.velocitySource() + " reliable=" + value.reliable()
                + " samples=" + value.sampleCount() + " lastDeltaTicks=" + value.lastDeltaTicks()
                + " rejected=" + value.rejectedReason();
    }

    public static List<String> sourcesDiagnosticsLines(SourceQuery query) {
        List<String> lines = new ArrayList<>();
        // A negative limit is treated as zero; sorting by source id keeps the output order stable
        // between calls.
        SOURCES.values().stream()
                .filter(state -> !query.propellersOnly() || state.knownPropeller)
                .sorted(Comparator.comparingInt(state -> state.sourceId))
                .limit(Math.max(0, query.limit()))
                .forEach(state -> {
                    synchronized (state) {
                        lines.add(state.diagnosticsLine());
                    }
                });
        return lines;
    }

    /**
     * The engine's state: the listener, counters, recent skips, and per-source detail for at most
     * maxSources sources, known propellers and explicitly targeted sound ids first.
     */
    public static Snapshot snapshot(int maxSources, Set<String> targets) {
        // Age is measured against this single timestamp, so all sources in one snapshot share a
        // reference time.
        long now = System.nanoTime();
        Set<String> targeted = targets == null ? Set.of() : targets;
        int active = 0;
        int pending = 0;
        List<SourceSnapshot> sources = new ArrayList<>();
        for (SourceState state : SOURCES.values()) {
            synchronized (state) {
                // Only states holding a finite forced pitch are counted, as active once read by
                // forcedSignalPitch and as pending until then.
                if (Float.isFinite(state.forcedPitch)) {
                    if (state.forcedConsumed) active++;
                    else pending++;
                }
                sources.add(state.snapshot(now, targeted));
            }
        }
        // false sorts before true, so negating the flag puts propellers and targeted ids first.
        // Ids 5 (propeller), 9 and 2 come out as 5, 2, 9.
        sources.sort(Comparator.comparing((SourceSnapshot source) -> !(source.knownPropeller() || source.explicitlyTargeted()))
                .thenComparingInt(SourceSnapshot::sourceId));
        List<SkipSnapshot> skips;
        synchronized (RECENT_SKIPS) {
            skips = List.copyOf(RECENT_SKIPS);
        }
        return new Snapshot(listener, SOURCES.size(), latestSkipReason, active, pending, SOURCE_OVERFLOWS.get(), skips,
                List.copyOf(sources.subList(0, Math.min(sources.size(), Math.max(0, maxSources)))));
    }

    private static String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator; non-finite values print as "none".
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.4f", value) : "none";
    }

    private static String format(Vec3 value) {
        return "(" + format(value.x) + "," + format(value.y) + "," + format(value.z) + ")";
    }

    // ---------------------------------------------------------------------------------------------
    // The default kinematic scene

    /**
     * Measures velocity as the change of position between successive samples of the same listener
     * or source. The first sample, or one more than a second after the last, has no velocity.
     */
    private static final class PositionDeltaScene implements DopplerKinematicScene {
        /**
         * The last position sample per source id; put returns the replaced sample, which becomes
         * the previous one for differencing.
         */
        private final Map<Integer, Sample> sources = new ConcurrentHashMap<>();
        private volatile Sample listenerSample;

        @Override
        public DopplerKinematicState listener(Vec3 target, long frameNanos) {
            // The previous sample is captured before being replaced, so each call differences
            // against the call before it.
            Sample previous = listenerSample;
            listenerSample = new Sample(target, frameNanos);
            return state(previous, target, frameNanos, "listener_position_delta");
        }

        @Override
        public DopplerKinematicState source(int sourceId, Vec3 target, ResourceLocation soundId, SoundSource category,
                long frameNanos) {
            Sample previous = sources.put(sourceId, new Sample(target, frameNanos));
            return state(previous, target, frameNanos, "source_position_delta");
        }

        private static DopplerKinematicState state(@Nullable Sample previous, Vec3 target, long frameNanos, String kind) {
            // The epoch is frame time rounded to whole ticks and serves as the state's version.
            long epoch = Math.round(frameNanos / TICK_NANOS);
            if (previous == null) {
                return new DopplerKinematicState(target, Vec3.ZERO, kind, epoch, false, "first_sample");
            }
            long gap = frameNanos - previous.nanos();
            // A zero or negative gap (the same or an earlier frame) or one over a second yields an
            // unreliable zero velocity.
            if (gap <= 0L || gap > MAX_SAMPLE_GAP_NANOS) {
                return new DopplerKinematicState(target, Vec3.ZERO, kind, epoch, false, "sample_gap");
            }
            // Displacement scaled to units per second: a 0.5 move in x over a 50 ms gap gives 0.5
            // × 1e9 / 5e7 = 10.
            Vec3 velocity = target.subtract(previous.position()).scale(1.0e9 / gap);
            return DopplerKinematicState.reliable(target, velocity, kind, epoch);
        }

        void forget(int sourceId) {
            sources.remove(sourceId);
        }

        void clear() {
            sources.clear();
            listenerSample = null;
        }

        private record Sample(Vec3 position, long nanos) {
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Results and snapshots

    /**
     * One pitch write: the pitch asked for, the source's pitch before and after, whether another
     * writer had changed it since the last write, and the outcome ("readback_matches",
     * "readback_mismatch", "prior_write_matches" when nothing needed writing, and others).
     */
    public record PitchApplicationResult(float requestedPitch, float preWritePitch, float readbackPitch,
            boolean priorWriteDrift, String overwriteResult, boolean written) {
        /**
         * No write happened, so the pre-write and readback pitches are NaN and the reason carries
         * the skip cause.
         */
        static PitchApplicationResult notWritten(float pitch, String reason) {
            return new PitchApplicationResult(pitch, Float.NaN, Float.NaN, false, reason, false);
        }
    }

    public record VectorSnapshot(double x, double y, double z) {
        public static final VectorSnapshot ZERO = new VectorSnapshot(0.0, 0.0, 0.0);

        /**
         * A null vector becomes the shared ZERO snapshot.
         */
        static VectorSnapshot of(@Nullable Vec3 value) {
            return value == null ? ZERO : new VectorSnapshot(value.x, value.y, value.z);
        }

        @Override
        public String toString() {
            return "(" + format(x) + "," + format(y) + "," + format(z) + ")";
        }
    }

    /** Which sources diagnostics list: only propeller-like ones, at most limit of them. */
    public record SourceQuery(boolean propellersOnly, int limit) {
        /**
         * A convenience query listing only known propellers, up to limit entries.
         */
        public static SourceQuery propeller(int limit) {
            return new SourceQuery(true, limit);
        }
    }

    public record ListenerSnapshot(VectorSnapshot currentPosition, VectorSnapshot previousPosition,
            VectorSnapshot sampledVelocity, String velocitySource, long sampleCount, long lastDeltaTicks,
            String rejectedReason, boolean reliable, long frameNanos) {
        /**
         * Initial snapshot before any sample: a Long.MIN_VALUE frame time forces the first sample,
         * and the rejection reason is "no_sample".
         */
        static final ListenerSnapshot NONE = new ListenerSnapshot(VectorSnapshot.ZERO, VectorSnapshot.ZERO,
                VectorSnapshot.ZERO, "none", 0L, 0L, "no_sample", false, Long.MIN_VALUE);
    }

    /**
     * One policy or overflow skip as kept in the recent-skip ring.
     */
    public record SkipSnapshot(long wallTimeMillis, long gameTick, int sourceId, @Nullable String soundId,
            String originalSoundInstanceClass, String currentSoundInstanceClass,
            @Nullable String delegatingSoundInstanceClass, String policyReason) {
    }

    /**
     * Per-source detail copied under the state's monitor; relativeSpeedAlongLineOfSight is the
     * negated radial velocity.
     */
    public record SourceSnapshot(int sourceId, String soundId, String category, String soundInstanceClass,
            VectorSnapshot position, VectorSnapshot velocity, String velocitySource, boolean reliableVelocity,
            long velocitySampleCount, long lastUpdateGameTick, double targetMultiplier, double smoothedMultiplier,
            float lastAppliedPitch, double radialVelocity, double relativeSpeedAlongLineOfSight, boolean applied,
            long ageMillis, long sourceGeneration, String originalSoundInstanceClass,
            String currentSoundInstanceClass, @Nullable String delegatingSoundInstanceClass, float basePitch,
            float preWritePitch, float openAlPitchReadback, boolean priorWriteDrift, String overwriteResult,
            String pitchDecision, boolean knownPropeller, boolean explicitlyTargeted) {
    }

    /**
     * The whole engine view returned by snapshot; trackedSourceCount is the map size, while
     * sources may be cut to the requested limit.
     */
    public record Snapshot(ListenerSnapshot listener, int trackedSourceCount, String latestSkipReason,
            int activeForcedPitches, int pendingForcedPitches, long sourceOverflowCount,
            List<SkipSnapshot> recentSkips, List<SourceSnapshot> sources) {
    }

    /** One Doppler evaluation of one source, as the flight recorder stores it. */
    public record DopplerEvaluationSnapshot(int sourceId, long sourceGeneration, String soundId, String category,
            String originalClassName, String currentClassName, @Nullable String delegatingClassName,
            String policyClassName, boolean policyApply, String policyReason, String emitterFamily,
            double configuredStrength, double effectiveStrength, @Nullable Double diagnosticStrengthOverride,
            VectorSnapshot sourcePosition, VectorSnapshot sourceVelocity, VectorSnapshot sourceAuthoritativeVelocity,
            VectorSnapshot listenerPosition, VectorSnapshot listenerVelocity, long sourceVelocityEpoch,
            long listenerVelocityEpoch, boolean sourceVelocityReliable, boolean sourceAuthoritativeVelocityReliable,
            boolean listenerVelocityReliable, String sourceVelocityTransitionReason,
            String sourceVelocityReliabilityReason, String listenerVelocityReliabilityReason,
            double radialRelativeVelocity, double targetMultiplier, double smoothedMultiplier, float basePitch,
            float requestedFinalPitch, float finalOpenAlPitchReadback, float preWriteOpenAlPitch,
            boolean priorWriteDrift, String overwriteResult, boolean pitchWritten, long gameTick) {
    }
}
