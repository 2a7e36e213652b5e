/*
 * Mirrors thruster sounds on the client as long-range propagated signal voices. The producer hook
 * captures each thruster controller's controls, world point and smoothed range once per producer
 * tick. The created, selected, fade and halt hooks track each sound instance as a Phase that owns
 * a voice. Each receiver tick, update appends an emission frame per phase and advances its voice,
 * after grouping controllers that are near each other on the same owner. Results reach the audio
 * side through the gains and sourceViews snapshots, which are rebuilt whole and swapped so volume
 * and view can read them from other threads. contextLost and clear only set atomic flags, and the
 * client-thread code acts on them later.
 */
package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.doppler.DopplerKinematicState;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterView;
import com.brivenia.soundphysics.propagation.AcousticEmissionFrame;
import com.brivenia.soundphysics.propagation.AcousticMotionEpochTracker;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.PlaybackState;
import com.brivenia.soundphysics.propagation.SampleQuality;
import com.brivenia.soundphysics.propagation.SoundEngineManagedProxyBackend;
import com.brivenia.soundphysics.propagation.presentation.FiniteSignalPreparation;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyTakeover;
import com.brivenia.soundphysics.propagation.presentation.PropagatedProxySound;
import com.brivenia.soundphysics.propagation.presentation.SignalNativeControl;
import com.brivenia.soundphysics.propagation.presentation.StaticSignalResources;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterRangeMath;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterReflection;
import com.brivenia.soundphysics.thruster.ProjectedThrusterPresentation;
import com.brivenia.soundphysics.thruster.ThrusterPhase;
import com.brivenia.soundphysics.thruster.ThrusterSignalBridge;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * bindings is a synchronized map and gains and sourceViews are volatile snapshots because bound,
 * volume and view do not check for the client thread. The other collections are only changed from
 * client-thread paths.
 */
final class SableThrusterPropagationClient implements ThrusterSignalBridge.Provider {
    static final SableThrusterPropagationClient INSTANCE = new SableThrusterPropagationClient();
    private final SoundEngineManagedProxyBackend backend = new SoundEngineManagedProxyBackend();
    private final List<Controller> controllers = new ArrayList<>();
    /**
     * Caches the controller found for each raw producer object so repeated producer calls in one
     * tick skip reflection. Weak keys let dropped producers disappear, and new keys are only added
     * while fewer than 128 are held.
     */
    private final Map<Object, Controller> producerInputs = new WeakHashMap<>();
    /**
     * Pose captures shared by every point capture within one game tick, keyed by sub-level id;
     * capturePoint empties the map when tick() moves on, and poseTick records which tick it
     * belongs to.
     */
    private final Map<UUID, PoseCapture> poses = new HashMap<>();
    private long poseTick = Long.MIN_VALUE;
    /**
     * One entry per tracked sound instance. A looping sound announced again while its open-ended
     * loop phase still exists reuses that entry instead of adding a new one.
     */
    private final List<Phase> phases = new ArrayList<>();

    /**
     * Voices replaced in prepare after their resource changed. They keep updating until their
     * signal can no longer emit, and are then closed.
     */
    private final List<ThrusterSignalVoice> oldResources = new ArrayList<>();
    /**
     * Native source id and generation for each effective thruster sound, written by bound and read
     * when gains are published and voices are bound to native sources.
     */
    private final Map<SoundInstance, ManagedProxyTakeover.SourceIdentity> bindings = Collections.synchronizedMap(new WeakHashMap<>());
    private record Gain(float value, long resourceEpoch, ManagedProxyTakeover.SourceIdentity source) {}
    private volatile Map<SoundInstance, Gain> gains = Map.of();
    private volatile Map<SoundInstance, ManagedLongRangeEmitterView> sourceViews = Map.of();
    /**
     * Set by contextLost and checked in update, where the backend is invalidated and every voice
     * is told its context was lost.
     */
    private final AtomicBoolean lostContext = new AtomicBoolean();
    /**
     * Set by clear or by a disabled policy; the next producer or update call on the client thread
     * performs the actual reset.
     */
    private final AtomicBoolean clearRequested = new AtomicBoolean();
    private ResourceProvider resources;
    private SoundManager manager;
    private final Map<ThrusterPhase, Sound> defaults = new EnumMap<>(ThrusterPhase.class);
    private Object level;
    /**
     * Monotonic counters. nextEpoch makes each voice key unique even when prepare builds a second
     * voice for the same phase instance.
     */
    private long nextController, nextInstance, nextEpoch;
    /**
     * Last receiver tick processed; together with level it makes update run its body at most once
     * per tick.
     */
    private long latestTick = Long.MIN_VALUE;
    private long groupUpdates, captures, rejected;
    private double speed;
    /**
     * Reflective handle to the state's "sound" field, cached and refetched only when the state's
     * class changes.
     */
    private Field currentSoundField;
    private volatile String latestReason = "idle";
    private ThrusterSignalVoice.Receiver receiver;

    static void install() { ThrusterSignalBridge.install(INSTANCE); }

    /**
     * reset also drops controllers, bindings and both published maps, so nothing stays scaled
     * after the switch-off.
     */
    static void maintainPolicy() {
        // Release every voice once the feature has been switched off.
        if (!enabled() && (!INSTANCE.phases.isEmpty() || !INSTANCE.oldResources.isEmpty()))
            INSTANCE.reset();
    }

    /**
     * A null config counts as disabled, so hooks that run before the config exists do nothing.
     */
    static boolean enabled() {
        SoundPhysicsConfig c = SoundPhysicsMod.CONFIG;
        return c != null && c.quality.policy().enabled()
            && c.acousticPropagationEnabled.get()
            && c.longRangeEmittersEnabled.get()
            && c.createPropulsionThrusterLongRangeEnabled.get()
            && CreatePropulsionThrusterAudio.compatibilityEnabled();
    }

    /**
     * Yields 0 when there is no client or level, so pose and tick stamps fall back to a fixed
     * value.
     */
    private static long tick() {
        Minecraft client = Minecraft.getInstance();
        return client != null && client.level != null ? client.level.getGameTime() : 0;
    }

    /**
     * Controller.tick, Phase.start and the ends set by fade and halt all use this value, so they
     * are comparable with each other.
     */
    private static long producerTick() {
        // Producer state is stamped one tick ahead of the current client tick.
        return tick() + 1L;
    }

    private static boolean clientOwner() {
        Minecraft client = Minecraft.getInstance();
        return client != null && client.isSameThread();
    }

    /**
     * Refreshes at most once per producer tick: a cached controller already stamped for this tick
     * returns at once. Otherwise reflection reads the controls, the controller is found or
     * created, and its controls, world point and tick are replaced. The target range from thrust,
     * throttle and the range profile is smoothed into c.range only when it is finite and positive,
     * so c.range stays NaN until the first valid target.
     */
    @Override public void producer(Object raw) {
        if (!enabled() || !clientOwner()) return;
        // A pending clear is applied here because this is a client-thread entry point.
        if (clearRequested.getAndSet(false)) reset();
        Controller cached = producerInputs.get(raw);
        if (cached != null && cached.tick == producerTick()) return;
        CreatePropulsionThrusterReflection.ProducerControls controls =
            CreatePropulsionThrusterReflection.producer(raw);
        if (controls == null) {
            latestReason = "producer_removed_or_unavailable";
            return;
        }
        Controller c = controller(controls);
        // New raw producers are cached only under the 128-entry limit; an existing key may always
        // be refreshed.
        if (c != null && (producerInputs.size() < 128 || producerInputs.containsKey(raw)))
            producerInputs.put(raw, c);
        // A different raw producer that shares this controller may already have refreshed it this
        // tick.
        if (c == null || c.tick == producerTick()) return;
        c.controls = controls;
        c.point = capturePoint(controls);
        c.tick = producerTick();
        captures++;
        double target = CreatePropulsionThrusterRangeMath.targetRange(
            controls.thrustKn(), controls.throttle(), CreatePropulsionThrusterAudio.sourceRangeProfile());
        if (Double.isFinite(target) && target > 0.0)
            c.range = CreatePropulsionThrusterRangeMath.smooth(c.range, target);
    }

    /**
     * Looks controllers up by the identity of the producer's controller object. At 64 controllers
     * it evicts the least recently captured one that no phase references; with 64 controllers and
     * 3 referenced, the victim is the oldest of the other 61. If every controller is referenced,
     * the capture is rejected and null is returned.
     */
    private Controller controller(CreatePropulsionThrusterReflection.ProducerControls controls) {
        for (Controller c : controllers) if (c.identity.get() == controls.controller()) return c;
        if (controllers.size() >= 64) {
            Set<Controller> referenced = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Phase phase : phases) referenced.add(phase.controller);
            Controller victim = controllers.stream().filter(c -> !referenced.contains(c))
                .min(Comparator.comparingLong(c -> c.tick)).orElse(null);
            if (victim == null) {
                rejected++;
                latestReason = "controller_capacity";
                return null;
            }
            controllers.remove(victim);
            // Cached producer entries pointing at the victim are removed so producer cannot hand
            // it back.
            producerInputs.values().removeIf(c -> c == victim);
            // Clearing controls and point leaves any remaining holder of the victim with no data
            // to project.
            victim.controls = null; victim.point = null;
        }
        Controller c = new Controller(controls.controller(), ++nextController);
        controllers.add(c);
        return c;
    }

    @Override public void created(SoundInstance sound, Object raw, int lifetime, int fadeIn, int fadeOut) {
        register(sound, raw, lifetime, fadeIn, fadeOut, true);
    }

    /**
     * Ignores sounds whose location maps to no ThrusterPhase, runs producer so the controller for
     * raw is current, and needs that controller to have controls and a point. A loop sound that
     * matches an open-ended loop phase of the same controller and phase only rebinds that phase's
     * weak sound reference. Otherwise a new Phase starting at producerTick is admitted through
     * newVoice; if admission fails, nothing is added.
     */
    private void register(SoundInstance sound, Object raw, int lifetime, int fadeIn, int fadeOut,
                          boolean observedBirth) {
        if (!enabled() || !clientOwner() || sound == null) return;
        ThrusterPhase phase = ThrusterPhase.of(sound.getLocation());
        if (phase == null) return;
        producer(raw);
        Controller observed = producerInputs.get(raw);
        CreatePropulsionThrusterReflection.ProducerControls controls = observed == null ? null : observed.controls;
        if (controls == null) return;
        Controller c = controller(controls);
        if (c == null) return;
        // A startup sound (neither loop nor release) seen at creation lets later loop sounds of
        // this controller claim a known onset.
        if (!phase.loop() && !phase.release() && observedBirth) c.seenStartup = true;
        Point point = c.point;
        if (point == null) { rejected++; return; }

        if (phase.loop()) for (Phase old : phases)
            if (old.voice != null && old.controller == c && old.phase == phase && Double.isInfinite(old.end)) {
                old.sound = new WeakReference<>(sound);
                selected(sound);
                return;
            }
        long now = producerTick();
        Phase p = new Phase(c, phase, sound, ++nextInstance, now, lifetime, fadeIn, fadeOut, point);
        // Sounds found through inventory never claim a known onset, and a loop claims one only
        // after the controller's startup was seen.
        p.knownOnset = observedBirth && (!phase.loop() || c.seenStartup);
        p.intrinsic = controls.intrinsic(phase);
        p.selected = defaults.get(phase);
        if (!newVoice(p, point, now)) return;
        phases.add(p);
        // Release phases fix their range at creation, taking the smoothed controller range or else
        // the native range for the width, so later capture changes do not move it.
        if (phase.release()) p.latchedRange = Double.isFinite(c.range)
            ? c.range : CreatePropulsionThrusterReflection.nativeRange(controls.width());
        selected(sound);
    }

    /**
     * Builds a voice keyed by point owner, controller token and "phase:instance:epoch", and
     * returns false after counting a rejection when the voice is not admitted. When the voice
     * starts after the phase (now > start), its phase offset is the elapsed seconds times the
     * constant pitch. For example, start 100, now 140 and pitch 1.5 give (40 / 20) * 1.5 = 3.0.
     */
    private boolean newVoice(Phase p, Point point, long now) {
        AcousticVoiceKey key = new AcousticVoiceKey(point.owner,
            LongRangeEmitterKey.of("thruster_controller", p.controller.token),
            p.phase.name() + ":" + p.instance + ":" + ++nextEpoch);
        SoundInstance sound = p.sound.get();
        ThrusterSignalVoice voice = new ThrusterSignalVoice(key, p.phase,
            sound == null ? SoundSource.BLOCKS : sound.getSource(), backend);
        if (!voice.admit()) { rejected++; return false; }
        if (p.knownOnset || now > p.start) voice.signal.knownOnset(now / 20.0);
        if (now > p.start && p.selected != null)
            voice.signal.phaseOffset((now - p.start) / 20.0 * StaticSignalResources.constantPitch(p.selected));
        p.voice = voice;
        p.voiceStartTick = now;
        return true;
    }

    /**
     * Resolves wrapper sounds to their effective instance before finding its phase. A relative or
     * unresolved spatial wrapper restores the voice and republishes gains. Otherwise it records
     * the voice category, stores the chosen Sound and the reload epoch (unless the Sound is
     * empty), and lets prepare load or replace the resource.
     */
    @Override public void selected(SoundInstance sound) {
        if (!enabled() || !clientOwner() || sound == null) return;
        SoundInstanceResolver.ResolvedSound resolved = SoundInstanceResolver.resolve(sound);
        Phase p = find(resolved.effective() == null ? sound : resolved.effective());
        if (p == null || p.voice == null) return;
        p.presentationEligible = resolved.spatialSemanticsResolved() && !resolved.relative();
        if (!p.presentationEligible) {
            p.voice.restore("unsupported_spatial_wrapper");
            publishGains();
            return;
        }
        p.voice.category(sound.getSource());
        Sound selected = sound.getSound();
        if (selected != null && selected != SoundManager.EMPTY_SOUND) {
            p.selected = selected;
            p.selectedReload = StaticSignalResources.reloadEpoch();
        }
        prepare(p);
        // Mute the native source of a sound on its start tick when the listener is not aboard its craft.
        if (p.voice != null && p.voice.resource != null && p.controller.controls != null) {
            Point point = p.controller.point;
            Minecraft client = Minecraft.getInstance();
            UUID attached = SableCraftOwnerObserver.attachedOwner(client.getCameraEntity() == null
                ? client.player : client.getCameraEntity());
            // The listener counts as aboard only when its attached craft id equals the stable
            // identity of a craft-owned point.
            boolean aboard = attached != null && point != null
                && point.owner.kind() == OwnerKind.AERONAUTICS_CRAFT
                && attached.toString().equals(point.owner.stableIdentity());
            // Muting only happens on the start tick for a reliable point with a known onset. Gains
            // are published at once so volume applies the zero gain before the next update.
            if (point != null && !aboard && point.reliable && p.knownOnset && producerTick() == p.start) {
                p.voice.wait = true; p.voice.nativeGain = 0.0; publishGains();
            }
        }
    }

    /**
     * Looks the state up by a "dimension|packed position" key and accepts it only when its class
     * name matches the expected name exactly. The reflected "sound" field gives the current loop
     * sound. An untracked loop sound is registered with lifetime -1, which makes the end open, and
     * without observed birth. Reflection failures only increase the rejected count.
     */
    @Override public void inventory(Object raw, Map<String, ?> states) {
        if (!enabled() || !clientOwner()) return;
        Controller observed = producerInputs.get(raw);
        CreatePropulsionThrusterReflection.ProducerControls controls = observed == null ? null : observed.controls;
        if (controls == null) return;
        Object state = states.get(controls.level().dimension().location() + "|"
            + controls.localPosition().asLong());
        if (state == null || !state.getClass().getName().equals(
            "dev.createpropulsionsimulated.client.sound.ThrusterLoopSoundController$ThrusterSoundState")) return;
        try {
            if (currentSoundField == null || currentSoundField.getDeclaringClass() != state.getClass()) {
                currentSoundField = state.getClass().getDeclaredField("sound");
                currentSoundField.setAccessible(true);
            }
            Object current = currentSoundField.get(state);
            if (current instanceof SoundInstance sound && find(sound) == null) {
                ThrusterPhase phase = ThrusterPhase.of(sound.getLocation());
                if (phase != null && phase.loop()) register(sound, raw, -1, 0, 0, false);
            }
        } catch (ReflectiveOperationException unavailable) {
            rejected++;
        }
    }

    /**
     * When a live phase's resource was loaded under another reload epoch or for another Sound, the
     * voice is replaced. The old voice ends at the later of tick() and the controller's capture
     * tick if motion continuity is accepted, and otherwise records a missing observation. Its
     * newest phase is carried into the new voice so playback continues from the same place. The
     * old voice is detached from its native source and kept in oldResources.
     */
    private void prepare(Phase p) {
        if (p.selected == null || p.voice == null) return;
        if (!p.ended && p.voice.resource != null
            && (p.voice.resource.selectionReload() != p.selectedReload
                || !p.voice.resource.sameSelection(p.selected))) {
            Point point = p.controller.point;
            // The old voice ends no earlier than the controller's last capture.
            long replacementTick = Math.max(tick(), p.controller.tick);
            ThrusterSignalVoice old = p.voice;
            if (point != null && point.reliable) {
                AcousticMotionEpochTracker.Observation continuity = motion(p, point, replacementTick);
                if (continuity.accepted()) old.endAt(replacementTick, point.position,
                    point.velocity, continuity.epoch());
                else old.signal.missingObservation();
            } else old.signal.missingObservation();
            double phase = old.signal.newestPhase();
            old.nativeSource(null);
            oldResources.add(old);
            // Without a new voice the phase keeps a null voice, which update skips and then
            // removes.
            if (point == null || !newVoice(p, point, replacementTick)) { p.voice = null; return; }
            p.voice.signal.phaseOffset(phase);
        }
        if (p.voice == null) return;
        // A prepared resource caps a one-shot phase's end at start + duration * 20 / pitch ticks;
        // duration 2.5 s, pitch 1.25 and start 200 cap the end at 240. If no resource is ready,
        // preparation is requested on the IO pool, and prepare runs again on every update.
        if (p.voice.resource == null) {
            StaticSignalResources.Resource resource = StaticSignalResources.acquirePrepared(p.selected);
            if (resource != null) {
                p.voice.resource(resource);
                if (!p.phase.loop()) p.end = Math.min(p.end,
                    p.start + resource.duration() * 20.0 / resource.resourcePitch());
            } else FiniteSignalPreparation.INSTANCE.request(p.phase.event(), p.selected,
                resources, Util.nonCriticalIoPool());
        }
    }

    /**
     * Starts a linear fade from producerTick lasting at least one tick, so the envelope never
     * divides by zero. The end can only move earlier. Loop phases freeze intrinsic and range here
     * so control changes during the fade do not alter it.
     */
    @Override public void fade(SoundInstance sound, int ticks) {
        if (!clientOwner()) return;
        Phase p = find(sound);
        if (p == null) return;
        p.fadeAt = producerTick(); p.fadeTicks = Math.max(1, ticks);
        p.end = Math.min(p.end, p.fadeAt + p.fadeTicks);
        if (p.phase.loop()) {
            p.latchedIntrinsic = p.intrinsic;
            if (Double.isFinite(p.controller.range)) p.latchedRange = p.controller.range;
        }
    }

    @Override public void halt(SoundInstance sound) {
        if (!clientOwner()) return;
        Phase p = find(sound);
        // Ends the phase at producerTick; Math.min means a halt never extends a phase.
        if (p != null) p.end = Math.min(p.end, producerTick());
    }

    /**
     * Linear identity scan; phases whose sound reference has been cleared match no non-null sound.
     */
    private Phase find(SoundInstance sound) {
        for (Phase p : phases) if (p.sound.get() == sound) return p;
        return null;
    }

    /**
     * Records the native source only when its generation is still current and the effective sound
     * is a thruster sound, not a PropagatedProxySound. The synchronized block makes the size check
     * and the put one step for concurrent callers.
     */
    @Override public void bound(SoundInstance sound, int source, long generation) {
        if (sound == null || !enabled() || !AudioSourceLifecycle.isCurrentGeneration(source, generation)) return;
        SoundInstance effective = SoundInstanceResolver.resolve(sound).effective();
        if (effective != null && ThrusterPhase.of(effective.getLocation()) != null
            && !(effective instanceof PropagatedProxySound)) {
            synchronized (bindings) {
                if (bindings.size() < 128 || bindings.containsKey(effective))
                    bindings.put(effective, new ManagedProxyTakeover.SourceIdentity(source, generation));
            }
        }
    }

    /**
     * Reports the unscaled volume as the native base for the bound source, then scales it; volume
     * 0.8 with gain 0.25 returns 0.2. Sounds with no gain entry pass through unchanged.
     */
    @Override public float volume(SoundInstance sound, float volume) {
        if (!enabled()) return volume;
        Gain gain = gains.get(sound);
        if (gain == null) return volume;
        if (gain.source != null) SignalNativeControl.expectNativeBase(gain.source.sourceId(),
            gain.source.generation(), volume);
        return volume * gain.value;
    }

    @Override public ManagedLongRangeEmitterView view(SoundInstance sound) {
        return enabled() ? sourceViews.get(sound) : null;
    }

    /**
     * Per-tick driver. A pending clear or a disabled policy resets and stops. A lost context
     * invalidates the backend and every voice. A new level, a changed speed or a tick that goes
     * backwards resets before continuing. The body then prepares phases, sums amplitudes, groups
     * controllers, appends frames, updates voices, retires finished work and publishes new
     * snapshots.
     */
    void update(ThrusterSignalVoice.Receiver receiver) {
        this.receiver = receiver;
        if (clearRequested.getAndSet(false)) { reset(); return; }
        if (!enabled()) { reset(); return; }
        if (lostContext.getAndSet(false)) {
            backend.invalidate(); bindings.clear(); gains = Map.of();
            for (Phase p : phases) if (p.voice != null) p.voice.contextLost();
            for (ThrusterSignalVoice old : oldResources) old.contextLost();
        }
        Minecraft client = Minecraft.getInstance();
        if (level == client.level && latestTick == receiver.tick()) return;
        if (level != null && (level != client.level || speed != receiver.speed()
            || receiver.tick() < latestTick)) reset();
        level = client.level; speed = receiver.speed(); latestTick = receiver.tick();
        policyChanged();
        // With nothing tracked, only the snapshots are emptied and controllers not captured in the
        // last two ticks are pruned.
        if (phases.isEmpty() && oldResources.isEmpty()) {
            gains = Map.of(); sourceViews = Map.of();
            controllers.removeIf(c -> c.tick < receiver.tick() - 2L);
            return;
        }
        for (Controller c : controllers) {
            c.amplitude = 0f;
            // Controllers not captured on this receiver tick lose their controls and point, so
            // their phases record missing observations instead of using stale data.
            if (c.tick != receiver.tick()) { c.controls = null; c.point = null; }
        }
        for (Phase p : phases) {
            if (p.voice == null) continue;
            prepare(p);
            CreatePropulsionThrusterReflection.ProducerControls controls = p.controller.controls;
            p.envelope = envelope(p, receiver.tick());
            // Only phases still before their end with live controls add to the controller's
            // amplitude, which group then reads.
            if (controls != null && receiver.tick() < p.end) {
                p.intrinsic = intrinsic(p, controls);
                p.controller.amplitude += p.intrinsic * p.envelope;
            }
        }
        group();
        for (Phase p : phases) {
            if (p.voice == null) continue;
            ThrusterSignalVoice voice = p.voice;
            SoundInstance sound = p.sound.get();
            // The native source is rebound every tick and becomes null once the sound instance is
            // collected.
            voice.nativeSource(sound == null ? null : bindings.get(sound));
            CreatePropulsionThrusterReflection.ProducerControls controls = p.controller.controls;
            Point point = p.controller.point;
            // A missing point, a point whose owner no longer matches the voice key, or an
            // unreliable point counts as a missing observation.
            if (point == null || !point.owner.equals(voice.key.owner()) || !point.reliable) {
                voice.signal.missingObservation();
            } else if (p.lastAppend < receiver.tick() && !p.ended) {
                AcousticMotionEpochTracker.Observation continuity = motion(p, point, receiver.tick());
                if (continuity.accepted()) {
                    boolean playing = receiver.tick() < p.end;
                    // Range precedence is latched range, then smoothed controller range, then the
                    // native range for the width; the projection clamps it to at least 1.
                    double range = Double.isFinite(p.latchedRange) ? p.latchedRange
                        : Double.isFinite(p.controller.range) ? p.controller.range
                        : CreatePropulsionThrusterReflection.nativeRange(controls.width());
                    float resourcePitch = p.selected == null ? 1f : StaticSignalResources.constantPitch(p.selected);
                    float resourceVolume = p.selected == null ? 1f : StaticSignalResources.constantVolume(p.selected);
                    if (!Float.isFinite(resourcePitch) || resourcePitch <= 0f
                        || !Float.isFinite(resourceVolume) || resourceVolume < 0f) {
                        // continue skips voice.update for this phase on this tick.
                        voice.restore("unsupported_resource_controls"); continue;
                    }
                    ProjectedThrusterPresentation detail = new ProjectedThrusterPresentation(point.owner,
                        p.controller.token, p.instance, p.phase, controls.localPosition(), point.space,
                        controls.width(), point.position, Math.max(1.0, range), p.intrinsic, p.envelope,
                        p.controller.group, resourceVolume, receiver.tick(), receiver.tick(), false,
                        new ProjectedThrusterPresentation.Controls(controls.power(), controls.throttle(),
                        controls.thrustKn()));
                    float amplitude = playing ? detail.amplitude() : 0f;
                    // A voice that has received no frame since it started is advanced by the
                    // elapsed time, capped at the phase end. With voiceStartTick 100, tick 106, an
                    // open end and pitch 1, the offset grows by 0.3.
                    if (voice.history.isEmpty() && receiver.tick() > p.voiceStartTick) {
                        double elapsed = Math.max(0, Math.min(receiver.tick(), p.end) - p.voiceStartTick) / 20.0;
                        voice.signal.phaseOffset(voice.signal.newestPhase() + elapsed * resourcePitch);
                        p.voiceStartTick = receiver.tick();
                    }
                    // controlEpoch advances when pitch, amplitude, range or playing changes. The
                    // NaN initial values make the first frame always advance it.
                    if (resourcePitch != p.lastPitch || amplitude != p.lastAmplitude
                        || range != p.lastRange || playing != p.lastPlaying) p.controlEpoch++;
                    p.lastPitch = resourcePitch;
                    p.lastAmplitude = amplitude; p.lastRange = range; p.lastPlaying = playing;
                    // The emitter sphere's radius is half the thruster width.
                    AcousticEmissionFrame frame = new AcousticEmissionFrame(receiver.time(),
                        receiver.tick(), controls.level().dimension(), continuity.epoch(),
                        p.controlEpoch, point.position, point.velocity, true,
                        new LongRangeEmitterGeometry.Sphere(point.position, controls.width() * 0.5), resourcePitch,
                        amplitude, 1f, playing ? PlaybackState.PLAYING : PlaybackState.STOPPED, point.space,
                        SampleQuality.INTERPOLATED);
                    voice.append(frame, detail); p.lastAppend = receiver.tick();
                    // ended is set after the frame is written, so exactly one stopped frame is
                    // sent before appends cease.
                    p.ended = !playing;
                }
            }
            if (p.presentationEligible) voice.update(receiver);
            else voice.restore("unsupported_spatial_wrapper");
        }
        // Replaced voices keep updating until no retained emission is possible at receiver time,
        // then close.
        oldResources.removeIf(voice -> {
            voice.update(receiver);
            if (voice.signal.retainedEmissionPossible(receiver.time())) return false;
            voice.close(); return true;
        });
        phases.removeIf(p -> {
            // Phases are kept while they have a voice and the receiver is within 127 ticks of the
            // later of start and last append. With start 1000 and last append 1300, the phase is
            // dropped at tick 1428.
            if (p.voice != null && receiver.tick() - Math.max(p.start, p.lastAppend) <= 127L) return false;
            if (p.voice != null) p.voice.close(); return true;
        });
        // Controllers are kept while a phase references them or they were captured within the last
        // two ticks.
        controllers.removeIf(c -> phases.stream().noneMatch(p -> p.controller == c)
            && c.tick < receiver.tick() - 2L);
        publishGains();
    }

    /**
     * Breadth-first grouping over controllers with controls. A controller joins when it shares an
     * owner with any member already in the group and lies within 32 blocks of it (squared distance
     * 1024), so groups are transitive: three controllers 30 blocks apart in a line form one group
     * although the ends are 60 apart. Each group's summed amplitudes give one scalar, which is
     * stored on every member.
     */
    private void group() {
        groupUpdates++;
        Set<Controller> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Controller seed : controllers) {
            if (seed.controls == null || !seen.add(seed)) continue;
            ArrayList<Controller> component = new ArrayList<>();
            component.add(seed);
            for (int i = 0; i < component.size(); i++) {
                for (Controller other : controllers) {
                    if (other.controls == null || seen.contains(other)) continue;
                    Controller a = component.get(i), b = other;
                    Point pa = a.point, pb = b.point;
                    if (pa != null && pb != null && pa.owner.equals(pb.owner)
                        && a.controls.localPosition().distSqr(b.controls.localPosition()) <= 32d * 32d) {
                        seen.add(other); component.add(other);
                    }
                }
            }
            float[] amplitudes = new float[component.size()];
            for (int i = 0; i < amplitudes.length; i++) amplitudes[i] = component.get(i).amplitude;
            float scalar = CreatePropulsionThrusterAudio.controllerGroupScalar(amplitudes);
            for (Controller c : component) c.group = scalar;
        }
    }

    /**
     * The envelope is the smallest of the fade-in ramp, the automatic fade before the lifetime
     * ends, and an explicit fade, and it is 0 at or after end. With fadeIn 10, lifetime 100,
     * automaticFade 20 and age 85, the ramp gives 1 and the automatic fade gives (100 - 85) / 20 =
     * 0.75, so the result is 0.75. A negative lifetime skips the automatic fade.
     */
    static float envelope(Phase p, double tick) {
        double age = tick - p.start;
        double e = p.fadeIn <= 0 ? 1.0 : Math.clamp(age / p.fadeIn, 0, 1);
        if (p.automaticFade > 0 && p.lifetime >= 0)
            e = Math.min(e, Math.max(0, (p.lifetime - age) / p.automaticFade));
        if (Double.isFinite(p.fadeAt))
            e = Math.min(e, Math.max(0, 1.0 - (tick - p.fadeAt) / p.fadeTicks));
        return tick >= p.end ? 0f : (float) e;
    }

    /**
     * An intrinsic value frozen by fade takes precedence over the live controls.
     */
    private static float intrinsic(Phase phase,
                                         CreatePropulsionThrusterReflection.ProducerControls controls) {
        return Float.isFinite(phase.latchedIntrinsic)
            ? phase.latchedIntrinsic : controls.intrinsic(phase.phase);
    }

    /**
     * Memoized per tick so prepare and update share one observation and the tracker is fed at most
     * once per tick.
     */
    private static AcousticMotionEpochTracker.Observation motion(
            Phase phase, Point point, long tick) {
        if (phase.motionTick != tick) {
            phase.lastMotion = phase.continuity.observe(tick, point.position, point.velocity, true, 2_000.0);
            phase.motionTick = tick;
        }
        return phase.lastMotion;
    }

    /**
     * Ended phases with a resource and a current bound source get gain 0, which silences their
     * native sound. Live phases with a resource get the voice's native gain. Phases without
     * controls this tick get no entry, so volume leaves them untouched. Views are projected at the
     * controller's capture tick for phases with a point, controls and a valid resource volume.
     */
    private void publishGains() {
        IdentityHashMap<SoundInstance, Gain> next = new IdentityHashMap<>();
        IdentityHashMap<SoundInstance, ManagedLongRangeEmitterView> views = new IdentityHashMap<>();
        for (Phase p : phases) {
            SoundInstance sound = p.sound.get();
            if (sound == null || p.voice == null) continue;
            ManagedProxyTakeover.SourceIdentity binding = bindings.get(sound);
            if (p.ended) {
                if (p.voice.resource != null && binding != null && AudioSourceLifecycle
                    .isCurrentGeneration(binding.sourceId(), binding.generation()))
                    next.put(sound, new Gain(0f, p.voice.resource.epoch(), binding));
                continue;
            }
            if (p.controller.controls == null) continue;
            if (p.voice.resource != null)
                next.put(sound, new Gain((float) p.voice.nativeGain,
                    p.voice.resource.epoch(), bindings.get(sound)));
            Controller c = p.controller;
            Point point = c.point;
            CreatePropulsionThrusterReflection.ProducerControls controls = c.controls;
            if (point == null || controls == null || p.selected == null) continue;
            float resourceVolume = StaticSignalResources.constantVolume(p.selected);
            if (!Float.isFinite(resourceVolume) || resourceVolume < 0f) continue;
            double range = Double.isFinite(p.latchedRange)
                ? p.latchedRange : Double.isFinite(c.range)
                ? c.range : CreatePropulsionThrusterReflection.nativeRange(controls.width());
            ProjectedThrusterPresentation projection = new ProjectedThrusterPresentation(point.owner,
                c.token, p.instance, p.phase, controls.localPosition(), point.space, controls.width(),
                point.position, Math.max(1.0, range), intrinsic(p, controls), envelope(p, c.tick), c.group,
                resourceVolume, c.tick, c.tick, true,
                new ProjectedThrusterPresentation.Controls(controls.power(), controls.throttle(),
                controls.thrustKn()));
            float nativeFallback;
            try {
                nativeFallback = sound.getVolume();
            } catch (RuntimeException unavailable) {
                // An unreadable volume is passed on as NaN.
                nativeFallback = Float.NaN;
            }
            views.put(sound, new ManagedLongRangeEmitterView(projection.metadata(),
                new ManagedDopplerMotion(point.velocity, tick(), point.reliable),
                projection.snapshot(sound, nativeFallback)));
        }
        sourceViews = Collections.unmodifiableMap(views);
        // Both maps are replaced whole so readers on other threads never see a partial update.
        gains = Collections.unmodifiableMap(next);
    }

    /**
     * Shares pose captures among all producer calls within the same game tick.
     */
    private Point capturePoint(CreatePropulsionThrusterReflection.ProducerControls controls) {
        if (poseTick != tick()) { poses.clear(); poseTick = tick(); }
        return point(controls, poses);
    }

    /**
     * Uses a fresh pose map, so each call captures poses anew and shares nothing with
     * capturePoint.
     */
    static Point point(CreatePropulsionThrusterReflection.ProducerControls controls) {
        return point(controls, new HashMap<>());
    }

    /**
     * Outside any sub-level, a position in the plot grid (block coordinates shifted to chunk
     * coordinates) yields null; any other position becomes a reliable, motionless point at the
     * block centre owned by its dimension's root. Inside one, the body must be a finalized,
     * unremoved ClientSubLevel. At most 32 bodies are captured per map, and further bodies yield
     * null. The point is reliable only when both the craft capture and the velocity estimate are
     * reliable, and any runtime exception yields null.
     */
    private static Point point(CreatePropulsionThrusterReflection.ProducerControls controls,
                               Map<UUID, PoseCapture> poses) {
        try {
            Vec3 local = Vec3.atCenterOf(controls.localPosition());
            SubLevel body = Sable.HELPER.getContaining(controls.level(), controls.localPosition());
            if (body == null) {
                boolean plot = Sable.HELPER.isInPlotGrid(controls.level(),
                    controls.localPosition().getX() >> 4, controls.localPosition().getZ() >> 4);
                if (plot) return null;
                return new Point(new PhysicalAcousticOwnerKey(OwnerKind.GENERIC,
                    "root:" + controls.level().dimension().location()), "root", local, Vec3.ZERO, true);
            }
            if (!(body instanceof ClientSubLevel clientBody) || body.isRemoved() || !clientBody.isFinalized()) return null;

            PoseCapture capture = poses.get(body.getUniqueId());
            // A capture held for a different body object under the same id is replaced.
            if (capture == null || capture.identity.get() != body) {
                if (poses.size() >= 32) return null;
                Pose3d pose = new Pose3d(body.logicalPose());
                Pose3d previous = new Pose3d(clientBody.lastPose());
                ClientSubLevelContainer container = ClientSubLevelContainer.getContainer(controls.level());
                boolean reliable = container != null
                    && SableCraftOwnerObserver.capture(clientBody, container, tick()).reliable();
                capture = new PoseCapture(new WeakReference<>(clientBody), pose, previous,
                    new PhysicalAcousticOwnerKey(OwnerKind.AERONAUTICS_CRAFT, body.getUniqueId().toString()),
                    "sable:" + body.getUniqueId(), reliable);
                poses.put(body.getUniqueId(), capture);
            }
            var pose = capture.pose;
            Vec3 world = pose.transformPosition(local);
            DopplerKinematicState state = SablePointVelocity.state(capture.space,
                tick(), pose, capture.previous, world);
            return new Point(capture.owner, capture.space, world, state.worldVelocity(),
                capture.reliable && state.reliable());
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    private record PoseCapture(WeakReference<ClientSubLevel> identity, Pose3dc pose,
                               Pose3dc previous, PhysicalAcousticOwnerKey owner,
                               String space, boolean reliable) {}

    record Point(PhysicalAcousticOwnerKey owner, String space, Vec3 position,
                 Vec3 velocity, boolean reliable) {}

    /**
     * Gains are cleared at once so volume stops scaling; the remaining cleanup waits for update on
     * the client thread.
     */
    @Override public void contextLost() { lostContext.set(true); gains = Map.of(); }
    /**
     * Snapshots are emptied and preparation is disabled at once; voices are closed later by the
     * reset the flag triggers.
     */
    @Override public void clear() {
        clearRequested.set(true); gains = Map.of(); sourceViews = Map.of();
        FiniteSignalPreparation.INSTANCE.enabled(false);
    }

    /**
     * Closes every voice and clears all tracking. level null and latestTick at its minimum let the
     * next update run fully. Counters, defaults and cached resources survive.
     */
    private void reset() {
        phases.forEach(p -> { if (p.voice != null) p.voice.close(); });
        oldResources.forEach(ThrusterSignalVoice::close);
        phases.clear(); oldResources.clear(); controllers.clear(); producerInputs.clear();
        poses.clear(); bindings.clear(); gains = Map.of(); sourceViews = Map.of();
        backend.clear(); level = null; latestTick = Long.MIN_VALUE;
    }

    /**
     * Caches a default Sound only for phase events whose total weight is 1. A fixed-seed random
     * makes the pick repeatable. policyChanged then requests preparation of those defaults.
     */
    @Override public void resources(ResourceProvider resources, SoundManager manager) {
        this.resources = resources; this.manager = manager; defaults.clear();
        for (ThrusterPhase phase : ThrusterPhase.values()) {
            WeighedSoundEvents event = manager.getSoundEvent(phase.event());
            if (event != null && event.getWeight() == 1)
                defaults.put(phase, event.getSound(RandomSource.create(0L)));
        }
        policyChanged();
    }

    /**
     * Without cached resources, this loads them from the client; resources then calls back here
     * with them set and requests preparation.
     */
    @Override public void policyChanged() {
        boolean enabled = enabled();
        FiniteSignalPreparation.INSTANCE.enabled(enabled);
        if (!enabled) { clearRequested.set(true); gains = Map.of(); return; }
        if (resources == null) {
            Minecraft client = Minecraft.getInstance();
            if (client != null) resources(client.getResourceManager(), client.getSoundManager());
            return;
        }
        for (var entry : defaults.entrySet())
            FiniteSignalPreparation.INSTANCE.request(entry.getKey().event(), entry.getValue(),
                resources, Util.nonCriticalIoPool());
    }

    @Override public String status() {
        return "thrusterControllers=" + controllers.size() + " thrusterPhases=" + phases.size()
            + " oldResources=" + oldResources.size()
            + " captures=" + captures + " groupUpdates=" + groupUpdates + " rejected=" + rejected
            + " latest=" + latestReason + " preparation=" + FiniteSignalPreparation.INSTANCE.status();
    }

    /**
     * Per-controller capture state. tick stays at its minimum until the first capture, range stays
     * NaN until the first valid target, and group defaults to 1.
     */
    private static final class Controller {
        final WeakReference<Object> identity;
        final long token;
        CreatePropulsionThrusterReflection.ProducerControls controls;
        Point point;
        boolean seenStartup;
        long tick = Long.MIN_VALUE;
        double range = Double.NaN;
        float amplitude;
        float group = 1f;

        Controller(Object identity, long token) {
            this.identity = new WeakReference<>(identity); this.token = token;
        }
    }

    /**
     * A negative lifetime gives an infinite end, which marks the phase as open-ended; fadeOut is
     * kept as automaticFade for the envelope.
     */
    static final class Phase {
        final Controller controller;
        final ThrusterPhase phase;
        final long instance;
        final long start;
        final int lifetime, fadeIn, automaticFade;
        final AcousticMotionEpochTracker continuity = new AcousticMotionEpochTracker();
        WeakReference<SoundInstance> sound;
        Sound selected;
        ThrusterSignalVoice voice;
        double end;
        double fadeAt = Double.NaN;
        double latchedRange = Double.NaN;
        int fadeTicks;
        long lastAppend = Long.MIN_VALUE, controlEpoch;
        long selectedReload = StaticSignalResources.reloadEpoch();
        float intrinsic, envelope;
        boolean ended;
        boolean knownOnset;
        boolean presentationEligible = true;
        float lastPitch = Float.NaN, lastAmplitude = Float.NaN;
        double lastRange = Double.NaN;
        boolean lastPlaying;
        float latchedIntrinsic = Float.NaN;
        long motionTick = Long.MIN_VALUE;
        AcousticMotionEpochTracker.Observation lastMotion;
        long voiceStartTick;

        Phase(Controller controller, ThrusterPhase phase, SoundInstance sound, long instance,
              long tick, int lifetime, int fadeIn, int fadeOut, Point point) {
            this.controller = controller; this.phase = phase; this.sound = new WeakReference<>(sound);
            this.instance = instance;
            start = tick; this.lifetime = lifetime; this.fadeIn = fadeIn; this.automaticFade = fadeOut;
            end = lifetime < 0 ? Double.POSITIVE_INFINITY : tick + lifetime;
        }
    }
}
