/*
 * Keeps client-side state for train body segments sent by the server and turns it into managed
 * sounds. Each payload feeds per-segment interpolators. Each client tick samples those
 * interpolators, works out distance- and speed-driven amplitudes, splits energy across each
 * train's segments, admits segments under a voice budget and drives one managed sound per mix
 * component. Three shared static maps hold the state: segment state, the keys admitted on the
 * previous tick (fed back into voice selection), and per-train allocation state. Up to 32 nearest
 * sampled segments are reported to the propagation client between its beginTick and finishTick
 * calls. Each train's summed power then goes to a soundscape mixer, whose callback applies a
 * budget scale to that train's voices.
 */
package com.brivenia.soundphysics.integration.create.client;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.integration.create.CreateTrainCompatibility;
import com.brivenia.soundphysics.integration.create.network.CreateTrainBodyPayload;
import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.LongRangeCadence;
import com.brivenia.soundphysics.longrange.LongRangeSegmentInterpolator;
import com.brivenia.soundphysics.longrange.LongRangeSegmentKey;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.TrainBodyAcousticDescriptor;
import com.brivenia.soundphysics.longrange.TrainBodyEnergyAllocator;
import com.brivenia.soundphysics.longrange.TrainBodyMath;
import com.brivenia.soundphysics.longrange.TrainBodyNativeExteriorMix;
import com.brivenia.soundphysics.longrange.TrainBodySegment;
import com.brivenia.soundphysics.longrange.TrainBodySpeedEnvelope;
import com.brivenia.soundphysics.longrange.TrainBodySpeedResponse;
import com.brivenia.soundphysics.longrange.TrainBodyVoiceBudget;
import com.brivenia.soundphysics.longrange.TrainSoundscapeEnergyBudget;
import com.brivenia.soundphysics.propagation.AcousticPropagationDescriptor;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.PropagationCapabilities;
import com.brivenia.soundphysics.propagation.PropagationCapability;
import com.brivenia.soundphysics.utils.BoundedStableSelection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Holds no instance state; the maps below are plain HashMaps with no synchronization, so every
 * entry point mutates them directly.
 */
public final class CreateTrainLongRangeClient {
    /**
     * Per-segment state, created on the first valid frame for a key and dropped by explicit
     * removal, omission from a full frame, interpolator expiry, the 64-entry limit or a level
     * change.
     */
    private static final Map<LongRangeSegmentKey, ClientSegment> SEGMENTS = new HashMap<>();
    /**
     * Keys the voice budget selected on the previous tick; passed to TrainBodyVoiceBudget.select
     * as the prior set and replaced wholesale at the end of each tick.
     */
    private static final Set<LongRangeSegmentKey> ACTIVE_VOICES = new HashSet<>();
    /**
     * Per train-and-dimension allocator plus figures kept for logging; an entry is dropped when
     * its group has no sampled segment in a tick or its last segment is removed.
     */
    private static final Map<TrainDimensionKey, AllocationState> ALLOCATIONS = new HashMap<>();
    /**
     * Level seen on the previous tick; any reference mismatch, including a change to or from null,
     * triggers clear().
     */
    private static ClientLevel observedLevel;
    /**
     * Set by any accepted payload and reset by clear().
     */
    private static boolean channelReady;
    /**
     * Running diagnostic counters; clear() does not reset them, so they accumulate across level
     * changes.
     */
    private static long packetsReceived;
    private static long framesReceived;
    private static long removalsReceived;
    private static long invalidFrames;
    /**
     * Stays Long.MIN_VALUE until the first accepted payload.
     */
    private static long lastServerTick = Long.MIN_VALUE;

    private CreateTrainLongRangeClient() {}

    /**
     * Applies one server payload. A full frame first removes every known segment missing from it,
     * then explicit removals run, then each valid frame feeds its interpolator with a cadence
     * interval chosen from the listener's distance. Payloads arriving with no level or without
     * Create support are dropped and not counted.
     */
    public static void accept(CreateTrainBodyPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || !CreateTrainCompatibility.supported()) return;
        // Client game time stamps the arrival, so interpolation is keyed to client ticks rather
        // than to the payload's server tick.
        long clientTick = minecraft.level.getGameTime();
        channelReady = true;
        packetsReceived++;
        lastServerTick = payload.serverTick();
        if (payload.fullFrame()) {
            // Segments absent from a full frame count as gone; the keys are copied with toList
            // before removal because remove mutates SEGMENTS while it is being streamed.
            Set<LongRangeSegmentKey> included = payload.frames().stream()
                    .map(TrainBodySegment::key).collect(Collectors.toSet());
            SEGMENTS.keySet().stream().filter(key -> !included.contains(key)).toList()
                    .forEach(CreateTrainLongRangeClient::remove);
        }
        // Removals run before frames, so a key that is both removed and framed in one payload ends
        // up recreated with fresh state.
        for (LongRangeSegmentKey removal : payload.removals()) {
            remove(removal);
            removalsReceived++;
        }
        for (TrainBodySegment frame : payload.frames()) {
            // Invalid frames are counted and skipped, so they never create a segment.
            if (!frame.isValid()) {
                invalidFrames++;
                continue;
            }
            // With no player, a fixed 512-block distance picks the update interval.
            double distance = minecraft.player == null
                    ? 512.0
                    : frame.capsule().distanceTo(minecraft.player.getEyePosition());
            int interval = LongRangeCadence.intervalTicks(distance);
            // computeIfAbsent keeps the existing interpolator, so successive frames for one
            // segment build on each other.
            SEGMENTS.computeIfAbsent(frame.key(), ignored -> new ClientSegment())
                    .accept(frame, clientTick, interval);
            framesReceived++;
        }
        // Trimming runs after all frames are applied, so the limit is checked against the
        // payload's final segment set.
        enforceLogicalLimit(minecraft);
    }

    /**
     * Per-tick pipeline: reset on level change, expire and sample segments, compute amplitudes,
     * allocate energy per train, pick voices within the budget, update or start sounds for
     * admitted segments, report up to 32 segments to propagation, then submit each train's power
     * to the soundscape mixer. ACTIVE_VOICES is replaced only at the very end, so this tick's
     * selection sees last tick's set.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // clear() runs before observedLevel is updated, so segments from the old level are never
        // sampled against the new one.
        if (level != observedLevel) {
            clear();
            observedLevel = level;
        }
        // When disabled or without a player, every sound and propagation voice is stopped but
        // segment and allocation state is kept.
        if (level == null || minecraft.player == null || !enabled()) {
            CreateTrainBodyPropagationClient.clear("train_body_disabled");
            clearVoices();
            return;
        }
        long gameTick = level.getGameTime();
        // beginTick must precede the observe calls below, and finishTick closes the tick after
        // them.
        CreateTrainBodyPropagationClient.beginTick(level, gameTick);
        CreateNativeAudioHeartbeat.prune(gameTick);
        // Expired segments are stopped and dropped from ACTIVE_VOICES here; their allocation entry
        // is left for the grouping step, which discards groups with no sampled segment.
        SEGMENTS.entrySet().removeIf(entry -> {
            if (!entry.getValue().interpolator.expired(gameTick)) return false;
            stop(entry.getValue());
            ACTIVE_VOICES.remove(entry.getKey());
            return true;
        });
        Vec3 listener = minecraft.gameRenderer.getMainCamera().getPosition();
        for (Map.Entry<LongRangeSegmentKey, ClientSegment> entry : SEGMENTS.entrySet()) {
            ClientSegment state = entry.getValue();
            // A null sample zeroes the target volume, which excludes the segment from grouping,
            // voice candidacy and propagation for this tick.
            TrainBodySegment sample = state.interpolator.sample(gameTick);
            if (sample == null) {
                state.sample = null;
                state.targetVolume = 0.0;
                continue;
            }
            state.sample = sample;
            // Sounds the sound manager no longer reports active are dropped and raise
            // sourceGenerationChanged, which forces this train's allocator to reset below.
            state.sounds.entrySet().removeIf(soundEntry -> {
                if (minecraft.getSoundManager().isActive(soundEntry.getValue())) return false;
                state.sourceGenerationChanged = true;
                return true;
            });
            // With no live sound left the segment is silent, so its current volume is zeroed.
            if (state.sounds.isEmpty()) {
                state.currentVolume = 0.0;
            }
            state.distance = sample.capsule().distanceTo(listener);
            // The previous moving flag is passed in, so the moving/stopped decision can depend on
            // prior state as well as current speed.
            state.moving = TrainBodyMath.moving(state.moving, sample.speedBlocksPerTick());
            state.targetSpeedGain = TrainBodySpeedResponse.targetGain(
                    sample.speedBlocksPerTick(), state.moving);
            // The envelope advances once per game tick toward the target gain; the smoothed value,
            // not the target, scales the amplitude below.
            state.smoothedSpeedGain = state.speedEnvelope.advance(gameTick, state.targetSpeedGain);
            state.speedEnvelopeMode = state.speedEnvelope.mode();
            state.normalRange = TrainBodyMath.normalRange(
                    sample.speedBlocksPerTick(), sample.trainLength(),
                    SoundPhysicsMod.CONFIG.trainBodyMaxRange.get());
            state.staleGain = state.interpolator.staleGain(gameTick);
            // Direct amplitude is the product of distance gain, range fade, configured level, the
            // frame's energy scale and staleness gain, so any zero factor silences the segment.
            // Example: factors 0.5, 1, 1, 0.8 and 1 give 0.4, and a smoothed speed gain of 0.5
            // then makes desiredDirectAmplitude 0.2.
            state.distanceAmplitude = TrainBodyMath.targetDirectGain(state.distance)
                    * TrainBodyMath.rangeFade(state.distance, state.normalRange)
                    * SoundPhysicsMod.CONFIG.trainBodyLevel.get() * sample.energyScale()
                    * state.staleGain;
            state.desiredDirectAmplitude = state.distanceAmplitude * state.smoothedSpeedGain;
        }
        // Segments are grouped by train and dimension so one train's segments share an allocation;
        // unsampled segments are left out.
        Map<TrainDimensionKey, List<Map.Entry<LongRangeSegmentKey, ClientSegment>>> grouped =
                SEGMENTS.entrySet().stream()
                        .filter(entry -> entry.getValue().sample != null)
                        .collect(Collectors.groupingBy(entry -> new TrainDimensionKey(
                                entry.getKey().trainId(), entry.getKey().dimension())));
        // Allocators for trains with no sampled segment this tick are discarded.
        ALLOCATIONS.keySet().removeIf(key -> !grouped.containsKey(key));
        for (Map.Entry<TrainDimensionKey, List<Map.Entry<LongRangeSegmentKey, ClientSegment>>> group
                : grouped.entrySet()) {
            // The group's key set is its identity; if it differs from the stored one, or any
            // segment lost a sound, the allocator starts again from a cleared state.
            Set<LongRangeSegmentKey> identity = group.getValue().stream()
                    .map(Map.Entry::getKey).collect(Collectors.toUnmodifiableSet());
            AllocationState allocationState = ALLOCATIONS.computeIfAbsent(
                    group.getKey(), ignored -> new AllocationState());
            boolean sourceGenerationChanged = group.getValue().stream()
                    .anyMatch(entry -> entry.getValue().sourceGenerationChanged);
            if (!allocationState.identity.equals(identity) || sourceGenerationChanged) {
                allocationState.allocator.clear();
                allocationState.identity = identity;
            }
            // Flags are cleared right after being read, so a single change resets the allocator
            // only once.
            group.getValue().forEach(entry -> entry.getValue().sourceGenerationChanged = false);
            List<TrainBodyEnergyAllocator.Demand<LongRangeSegmentKey>> demands =
                    group.getValue().stream()
                            .map(entry -> new TrainBodyEnergyAllocator.Demand<>(
                                    entry.getKey(), entry.getValue().desiredDirectAmplitude))
                            .toList();
            // The heartbeat's credited power target is passed to the allocator alongside the
            // demands; the result carries desired, native-credited and virtual power plus a
            // virtual amplitude per key.
            CreateNativeAudioHeartbeat.Snapshot heartbeat = CreateNativeAudioHeartbeat.snapshot(
                    group.getKey().trainId(), group.getKey().dimension(), gameTick);
            TrainBodyEnergyAllocator.Allocation<LongRangeSegmentKey> allocation =
                    allocationState.allocator.allocate(demands, heartbeat.creditedPowerTarget());
            allocationState.desiredPower = allocation.desiredPower();
            allocationState.nativePower = allocation.nativeCreditedPower();
            allocationState.virtualPower = allocation.virtualPower();
            allocationState.heartbeatAge = heartbeat.ageTicks();
            allocationState.heartbeatConfidence = heartbeat.confidence();
            for (Map.Entry<LongRangeSegmentKey, ClientSegment> entry : group.getValue()) {
                ClientSegment state = entry.getValue();
                // Keys the allocation does not mention get zero amplitude.
                state.allocatedDirectAmplitude = allocation.virtualAmplitude()
                        .getOrDefault(entry.getKey(), 0.0);
                // virtualWeight is the allocated share of the desired amplitude, capped at 1; a
                // desire at or below 1e-12 yields 0 instead of dividing by almost nothing.
                // Example: desired 0.2 and allocated 0.05 give 0.25.
                state.virtualWeight = state.desiredDirectAmplitude <= 1.0e-12
                        ? 0.0
                        : Math.min(1.0, state.allocatedDirectAmplitude
                        / state.desiredDirectAmplitude);
                // Marker volume converts the allocated amplitude back into a sound volume at this
                // distance and becomes the target volume that gates voice candidacy.
                state.markerVolume = TrainBodyMath.markerVolumeForDirect(
                        state.distance, state.allocatedDirectAmplitude);
                state.targetVolume = state.markerVolume;
                state.estimatedDirectGain = state.allocatedDirectAmplitude;
                state.nativeCreditedPower = allocation.nativeCreditedPower();
                // The mix and all three pitches are recomputed from the sampled speed on every
                // tick the segment is grouped.
                state.mix = TrainBodyNativeExteriorMix.evaluate(state.sample.speedBlocksPerTick());
                state.createBodyPitch = TrainBodyNativeExteriorMix.createBodyPitch(state.sample.speedBlocksPerTick());
                state.bodyPresentationPitch = state.mix.bodyLoop().basePitch();
                state.wheelPresentationPitch = state.mix.wheelLoop().basePitch();
            }
        }
        ArrayList<TrainBodyVoiceBudget.Candidate> candidates = new ArrayList<>();
        for (Map.Entry<LongRangeSegmentKey, ClientSegment> entry : SEGMENTS.entrySet()) {
            ClientSegment state = entry.getValue();
            // Only positive target volumes compete; the negated comparison also excludes NaN.
            if (!(state.targetVolume > 0.0)) continue;
            // A segment with no mix yet is costed as 2 voices.
            int voiceCost = state.mix == null ? 2 : state.mix.voiceCost();
            candidates.add(new TrainBodyVoiceBudget.Candidate(
                    entry.getKey(), state.estimatedDirectGain, voiceCost));
        }
        // Selection receives last tick's ACTIVE_VOICES as the previous set.
        Set<LongRangeSegmentKey> selected = TrainBodyVoiceBudget.select(candidates, ACTIVE_VOICES);
        for (Map.Entry<LongRangeSegmentKey, ClientSegment> entry : SEGMENTS.entrySet()) {
            ClientSegment state = entry.getValue();
            // Unselected or unsampled segments have every sound stopped, so a segment is either
            // fully voiced or silent.
            if (!selected.contains(entry.getKey()) || state.sample == null) {
                stop(state);
                continue;
            }
            // The presentation point snaps to the nearest capsule point on first use, then eases
            // 25% per tick toward it. Example: starting at 0 with a target 8 blocks away it moves
            // to 2, then to 3.5.
            Vec3 closest = state.sample.capsule().closestPoint(listener);
            state.presentation = state.presentation == null
                    ? closest
                    : state.presentation.lerp(closest, 0.25);
            state.currentVolume = state.markerVolume;
            // Doppler motion uses the server velocity and an epoch combined from the frame's
            // motion epoch and the interpolator's effective epoch.
            ManagedDopplerMotion motion = new ManagedDopplerMotion(
                    state.sample.authoritativeVelocity(),
                    CreateTrainBodyPropagationClient.presentationMotionEpoch(
                            state.sample.motionEpoch(), state.interpolator.effectiveEpoch()),
                    state.sample.velocityReliable());
            TrainBodyNativeExteriorMix.Result mix = state.mix == null
                    ? TrainBodyNativeExteriorMix.evaluate(state.sample.speedBlocksPerTick())
                    : state.mix;
            // Roles missing from the current mix are stopped and finished, so a component that
            // drops out at a new speed goes silent at once.
            Set<TrainBodyNativeExteriorMix.ComponentRole> admitted = mix.components().stream()
                    .map(TrainBodyNativeExteriorMix.Component::role)
                    .collect(java.util.stream.Collectors.toSet());
            state.sounds.entrySet().removeIf(soundEntry -> {
                if (admitted.contains(soundEntry.getKey())) return false;
                minecraft.getSoundManager().stop(soundEntry.getValue());
                soundEntry.getValue().finish();
                return true;
            });
            for (TrainBodyNativeExteriorMix.Component component : mix.components()) {
                // Each component takes its own share of the allocated amplitude, converted to a
                // volume at the segment's distance.
                double componentAmplitude = component.amplitude(state.allocatedDirectAmplitude);
                float componentVolume = (float) TrainBodyMath.markerVolumeForDirect(
                        state.distance, componentAmplitude);
                float componentPitch = (float) component.basePitch();
                // Existing sounds are reused per role; only newly created ones are handed to the
                // sound manager, and only after their first update, so they start with current
                // position and gains.
                ManagedSoundAcquisition acquisition =
                        acquireManagedSound(state, component.role());
                TrainBodyManagedSound sound = acquisition.sound();
                boolean primary = component.role() == mix.primaryRole();
                // The acoustic descriptor carries the capsule, the segment key, the role, whether
                // this is the mix's primary role, and both the component and total amplitudes.
                sound.update(state.presentation, componentVolume, componentPitch,
                        motion, 1024.0, new TrainBodyAcousticDescriptor(
                                state.sample.capsule(), entry.getKey().toString(),
                                state.distance, component.role(), primary,
                                componentAmplitude, state.allocatedDirectAmplitude),
                        trainPropagationDescriptor(entry.getKey().trainId()));
                // The propagation client's initial gain for this key and role is applied after the
                // update.
                sound.applyPropagationGain(CreateTrainBodyPropagationClient
                        .initialNativeGain(entry.getKey(), component.role()));
                if (acquisition.created()) {
                    minecraft.getSoundManager().play(sound);
                }
                // Component volumes and pitches are kept only for diagnostics and the
                // flight-recorder log.
                state.componentVolumes.put(component.role(), (double) componentVolume);
                state.componentPitches.put(component.role(), (double) componentPitch);
            }
        }
        // Propagation prefers selected segments, then nearer ones, with key order as a stable
        // tie-break.
        Comparator<Map.Entry<LongRangeSegmentKey, ClientSegment>> propagationOrder =
                Comparator.<Map.Entry<LongRangeSegmentKey, ClientSegment>>comparingInt(
                        entry -> selected.contains(entry.getKey()) ? 0 : 1)
                        .thenComparingDouble(entry -> entry.getValue().distance)
                        .thenComparing(Map.Entry::getKey);
        // At most 32 sampled segments are observed per tick, taken from the front of that
        // ordering.
        List<Map.Entry<LongRangeSegmentKey, ClientSegment>> propagationSegments =
                BoundedStableSelection.smallest(
                        SEGMENTS.entrySet(), 32,
                        propagationOrder, entry -> entry.getValue().sample != null);
        for (Map.Entry<LongRangeSegmentKey, ClientSegment> entry : propagationSegments) {
            ClientSegment state = entry.getValue();
            TrainBodyNativeExteriorMix.Result mix = state.mix == null
                    ? TrainBodyNativeExteriorMix.evaluate(state.sample.speedBlocksPerTick())
                    : state.mix;
            boolean admitted = selected.contains(entry.getKey());
            // Uses the budgetScale last set by the soundscape callback.
            double logicalAmplitude = state.allocatedDirectAmplitude * state.budgetScale;
            // sourceAmplitude leaves out the distance and staleness factors, so the ratio passed
            // next is logical amplitude relative to the source; a zero source gives 0 rather than
            // a division by zero.
            double sourceAmplitude = SoundPhysicsMod.CONFIG.trainBodyLevel.get()
                    * state.sample.energyScale() * state.smoothedSpeedGain;
            CreateTrainBodyPropagationClient.SourceControls sourceControls =
                    new CreateTrainBodyPropagationClient.SourceControls(
                            sourceAmplitude,
                            sourceAmplitude > 0.0
                                    ? logicalAmplitude / sourceAmplitude
                                    : 0.0,
                            state.smoothedSpeedGain > 0.0);
            // Every component is observed, but a native sound is flagged as attached only when the
            // segment was admitted and that role already has a sound.
            for (TrainBodyNativeExteriorMix.Component component : mix.components()) {
                TrainBodyManagedSound nativeSound = state.sounds.get(component.role());
                CreateTrainBodyPropagationClient.observe(
                        entry.getKey(), state.sample, component, logicalAmplitude,
                        admitted && nativeSound != null, nativeSound,
                        state.interpolator.sampleQuality(gameTick),
                        state.interpolator.effectiveEpoch(), listener, gameTick,
                        sourceControls);
            }
        }
        // finishTick runs only after every observation for this tick.
        CreateTrainBodyPropagationClient.finishTick(listener, gameTick);
        for (Map.Entry<TrainDimensionKey, List<Map.Entry<LongRangeSegmentKey, ClientSegment>>> group
                : grouped.entrySet()) {
            // Each segment contributes its allocated amplitude squared as power; groups whose
            // total is not positive are not submitted.
            ArrayList<TrainSoundscapeEnergyBudget.VoiceShare> shares = new ArrayList<>();
            for (Map.Entry<LongRangeSegmentKey, ClientSegment> entry : group.getValue()) {
                double amplitude = Math.max(0.0, entry.getValue().allocatedDirectAmplitude);
                shares.add(new TrainSoundscapeEnergyBudget.VoiceShare(
                        entry.getKey().toString(), amplitude * amplitude));
            }
            double requestedPower = shares.stream()
                    .mapToDouble(TrainSoundscapeEnergyBudget.VoiceShare::requestedPower).sum();
            if (requestedPower <= 0.0) continue;
            TrainDimensionKey key = group.getKey();
            AllocationState allocationState = ALLOCATIONS.get(key);
            // The logical key names the train and dimension for the BODY pool.
            String logicalKey = "train_body:" + key.trainId() + "@" + key.dimension();
            TrainSoundscapeEnergyBudget.LogicalRequest request =
                    TrainSoundscapeEnergyBudget.LogicalRequest.fromVoices(
                            logicalKey, TrainSoundscapeEnergyBudget.Pool.BODY,
                            new TrainSoundscapeEnergyBudget.LogicalOwner(
                                    key.trainId(), key.dimension()), shares);
            // The callback applies the mixer's scale to every segment in the group, but to live
            // sounds only for segments selected this tick. The log scales virtual power by scale
            // squared because power follows amplitude squared. Example: virtual 0.4 at scale 0.5
            // logs 0.1.
            CreateTrainSoundscapeMixClient.submit(request, scale -> {
                for (Map.Entry<LongRangeSegmentKey, ClientSegment> entry : group.getValue()) {
                    ClientSegment state = entry.getValue();
                    state.budgetScale = scale;
                    if (selected.contains(entry.getKey())) {
                        state.sounds.values().forEach(sound -> sound.applyBudgetScale(scale));
                    }
                }
                // Logging runs only when an allocation entry was found for the group when the
                // request was built.
                if (allocationState != null) {
                    allocationState.budgetScale = scale;
                    SpraFlightRecorderHooks.bodyAllocation(
                            key.trainId().toString(), key.dimension().toString(),
                            allocationState.desiredPower, allocationState.nativePower,
                            allocationState.virtualPower * scale * scale,
                            group.getValue().size(), "preBudgetVirtual="
                                    + allocationState.virtualPower
                                    + " budgetScale=" + scale
                                    + " heartbeatAge=" + allocationState.heartbeatAge
                                    + " confidence=" + allocationState.heartbeatConfidence
                                    + " nativeMix=" + group.getValue().stream().map(entry -> {
                        TrainBodyNativeExteriorMix.Result nativeMix =
                                entry.getValue().mix;
                        return entry.getKey()
                                + "[totalAmplitude="
                                + entry.getValue().allocatedDirectAmplitude
                                + ",allocatedVirtualAmplitude="
                                + entry.getValue().allocatedDirectAmplitude
                                + ",rawPacketSpeed="
                                + entry.getValue().rawPacketSpeed
                                + ",presentationSpeed="
                                + (entry.getValue().sample == null ? 0.0
                                : entry.getValue().sample.speedBlocksPerTick())
                                + ",moving=" + entry.getValue().moving
                                + ",speedTarget=" + entry.getValue().targetSpeedGain
                                + ",speedGain=" + entry.getValue().smoothedSpeedGain
                                + ",speedEnvelope="
                                + entry.getValue().speedEnvelopeMode
                                + ",distanceAmplitude="
                                + entry.getValue().distanceAmplitude
                                + ",desiredDirect="
                                + entry.getValue().desiredDirectAmplitude
                                + ",bodyPower=" + (nativeMix == null
                                ? 0.0 : nativeMix.bodyLoop().powerFraction())
                                + ",wheelPower=" + (nativeMix == null
                                ? 0.0 : nativeMix.wheelLoop().powerFraction())
                                + ",createBodyPitch="
                                + entry.getValue().createBodyPitch
                                + ",bodyPresentationPitch="
                                + entry.getValue().bodyPresentationPitch
                                + ",wheelPresentationPitch="
                                + entry.getValue().wheelPresentationPitch
                                + ",primary=" + (nativeMix == null
                                ? "none" : nativeMix.primaryRole())
                                + ",markerVolumes="
                                + entry.getValue().componentVolumes
                                + ",admission=" + (selected.contains(entry.getKey())
                                ? "atomic_admitted" : "voice_budget_rejected")
                                + ",voiceCost=" + (nativeMix == null
                                ? 2 : nativeMix.voiceCost()) + "]";
                    }).collect(Collectors.joining(";")), gameTick);
                }
            });
        }
        // Replacing the set last makes this tick's selection the prior set for the next tick's
        // budget.
        ACTIVE_VOICES.clear();
        ACTIVE_VOICES.addAll(selected);
    }

    /**
     * Stops sounds and propagation voices but keeps segment and allocation state.
     */
    public static void onLongRangeDisabled() {
        CreateTrainBodyPropagationClient.clear("long_range_disabled");
        clearVoices();
    }

    /**
     * Full reset; nulling observedLevel makes the next tick with a loaded level clear again and
     * adopt that level.
     */
    public static void resetForLifecycle() {
        clear();
        observedLevel = null;
    }

    /**
     * Stops audio through the client sound manager while keeping segments and their interpolators.
     */
    public static void resetAudioPresentationForLifecycle() {
        resetAudioPresentationForLifecycle(
                sound -> Minecraft.getInstance().getSoundManager().stop(sound));
    }

    /**
     * A null stopper is rejected before any state changes. Propagation presentation is
     * invalidated, every sound is stopped and finished, voices, allocations and heartbeats are
     * dropped, and then each segment's audio fields are reset, which marks a source-generation
     * change for the next grouping.
     */
    static void resetAudioPresentationForLifecycle(
            Consumer<TrainBodyManagedSound> soundStopper) {
        if (soundStopper == null) {
            throw new IllegalArgumentException("sound stopper is required");
        }
        CreateTrainBodyPropagationClient.invalidateAudioPresentation();
        SEGMENTS.values().forEach(state -> stop(state, soundStopper));
        ACTIVE_VOICES.clear();
        ALLOCATIONS.clear();
        CreateNativeAudioHeartbeat.clear();
        SEGMENTS.values().forEach(ClientSegment::resetAudioPresentation);
    }

    /**
     * Builds a summary line, then one line for each of at most 16 segments in key order, then the
     * propagation client's lines; the returned list is unmodifiable.
     */
    public static List<String> diagnosticsLines() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level, tick 0 is used for packet and heartbeat ages.
        long tick = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        CreateTrainCompatibility.Status compatibility = CreateTrainCompatibility.status();
        ArrayList<String> lines = new ArrayList<>();
        lines.add("Create train long range: loaded=" + compatibility.loaded()
                + ", supported=" + compatibility.supported()
                + ", version=" + compatibility.version()
                + ", channelReady=" + channelReady
                + ", packets=" + packetsReceived
                + ", frames=" + framesReceived
                + ", removals=" + removalsReceived
                + ", invalid=" + invalidFrames
                + ", logical=" + SEGMENTS.size()
                + ", logicalVoices=" + ACTIVE_VOICES.size()
                + ", physicalVoices=" + SEGMENTS.values().stream()
                .mapToInt(state -> state.sounds.size()).sum()
                + ", lastServerTick=" + lastServerTick);
        SEGMENTS.entrySet().stream().sorted(Map.Entry.comparingByKey()).limit(16)
                .forEach(entry -> {
                    ClientSegment state = entry.getValue();
                    CreateNativeAudioHeartbeat.Snapshot heartbeat =
                            CreateNativeAudioHeartbeat.snapshot(
                                    entry.getKey().trainId(), entry.getKey().dimension(), tick);
                    TrainBodySegment sample = state.sample;
                    // A heartbeat age of Long.MAX_VALUE prints as none; fields that depend on the
                    // sample print none or false when the segment has no current sample.
                    lines.add("segment=" + entry.getKey()
                            + " velocity=" + (sample == null
                            ? "none" : format(sample.authoritativeVelocity()))
                            + " reliable=" + (sample != null && sample.velocityReliable())
                            + " epoch=" + (sample == null
                            ? -1L : sample.motionEpoch())
                            + " rawSpeed=" + format(state.rawPacketSpeed)
                            + " presentationSpeed=" + (sample == null
                            ? "none" : format(sample.speedBlocksPerTick()))
                            + " distance=" + format(state.distance)
                            + " moving=" + state.moving
                            + " speedTarget=" + format(state.targetSpeedGain)
                            + " speedGain=" + format(state.smoothedSpeedGain)
                            + " speedEnvelope=" + state.speedEnvelopeMode
                            + " voice=" + ACTIVE_VOICES.contains(entry.getKey())
                            + " packetAge=" + state.interpolator.packetAge(tick)
                            + " heartbeatAge=" + (heartbeat.ageTicks() == Long.MAX_VALUE
                            ? "none" : heartbeat.ageTicks())
                            + " nativePower=" + format(heartbeat.listenerPower())
                            + " nativeConfidence=" + format(heartbeat.confidence())
                            + " nativeCreditedPower=" + format(state.nativeCreditedPower)
                            + " virtual=" + format(state.virtualWeight)
                            + " capsuleStart=" + (sample == null
                            ? "none" : format(sample.capsule().start()))
                            + " capsuleEnd=" + (sample == null
                            ? "none" : format(sample.capsule().end()))
                            + " presentation=" + (state.presentation == null
                            ? "none" : format(state.presentation))
                            + " normalRange=" + format(state.normalRange)
                            + " rangeFade=" + format(TrainBodyMath.rangeFade(
                            state.distance, state.normalRange))
                            + " markerVolume=" + format(state.markerVolume)
                            + " energyScale=" + (sample == null
                            ? "none" : format(sample.energyScale()))
                            + " staleGain=" + format(state.staleGain)
                            + " distanceAmplitude=" + format(state.distanceAmplitude)
                            + " desiredDirect=" + format(state.desiredDirectAmplitude)
                            + " allocatedDirect=" + format(state.allocatedDirectAmplitude)
                            + " targetVolume=" + format(state.targetVolume)
                            + " currentVolume=" + format(state.currentVolume)
                            + " preEnvGain=" + format(state.estimatedDirectGain)
                            + " createBodyPitch=" + format(state.createBodyPitch)
                            + " bodyPresentationPitch=" + format(state.bodyPresentationPitch)
                            + " wheelPresentationPitch=" + format(state.wheelPresentationPitch)
                            + " bodyPower=" + (state.mix == null
                            ? "none" : format(state.mix.bodyLoop().powerFraction()))
                            + " wheelPower=" + (state.mix == null
                            ? "none" : format(state.mix.wheelLoop().powerFraction()))
                            + " primary=" + (state.mix == null
                            ? "none" : state.mix.primaryRole())
                            + " componentVolumes=" + state.componentVolumes
                            + " componentPitches=" + state.componentPitches);
                });
        lines.addAll(CreateTrainBodyPropagationClient.diagnosticsLines());
        return List.copyOf(lines);
    }

    /**
     * Returns one frame per distinct train and dimension, ordered by the string form of the train
     * id and then the dimension, capped at 64; trains with no valid sample at clientTick are
     * omitted.
     */
    public static List<RepresentativeFrame> representativeFrames(long clientTick) {
        return SEGMENTS.keySet().stream()
                .map(key -> new TrainDimensionKey(key.trainId(), key.dimension()))
                .distinct()
                .sorted(Comparator.comparing((TrainDimensionKey key) -> key.trainId().toString())
                        .thenComparing(key -> key.dimension().toString()))
                .limit(64)
                .map(key -> representativeFrame(key.trainId(), key.dimension(), clientTick))
                .filter(Objects::nonNull).toList();
    }

    /**
     * Returns the frame of the first segment, in key order, whose sample at clientTick is valid,
     * or null if there is none.
     */
    public static RepresentativeFrame representativeFrame(
            UUID trainId, ResourceLocation dimension, long clientTick) {
        return SEGMENTS.entrySet().stream()
                .filter(entry -> entry.getKey().trainId().equals(trainId)
                        && entry.getKey().dimension().equals(dimension))
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> representative(entry.getKey(), entry.getValue(), clientTick))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    public static boolean channelReady() {
        return channelReady;
    }

    /**
     * Samples at the caller's tick instead of using the sample cached by the last client tick.
     */
    private static RepresentativeFrame representative(
            LongRangeSegmentKey key, ClientSegment state, long clientTick) {
        TrainBodySegment sample = state.interpolator.sample(clientTick);
        if (sample == null || !sample.isValid()) return null;
        long packetAge = state.interpolator.packetAge(clientTick);
        // The server tick is estimated as the sample's server tick plus packet age, clamped at
        // Long.MAX_VALUE instead of overflowing. Example: 1000 plus an age of 5 gives 1005.
        long estimatedServerTick = sample.serverTick() > Long.MAX_VALUE - packetAge
                ? Long.MAX_VALUE
                : sample.serverTick() + packetAge;
        // The capsule start is reported as the leading position.
        return new RepresentativeFrame(
                key.trainId(), key.dimension(), key, sample.capsule(),
                sample.capsule().start(), estimatedServerTick,
                sample.speedBlocksPerTick(), sample.authoritativeVelocity(),
                sample.velocityReliable(),
                CreateTrainBodyPropagationClient.presentationMotionEpoch(
                        sample.motionEpoch(), state.interpolator.effectiveEpoch()),
                packetAge);
    }

    /**
     * Stops the segment's sounds if it exists, then drops the train's allocation once no segment
     * of that train and dimension remains.
     */
    private static void remove(LongRangeSegmentKey key) {
        ClientSegment removed = SEGMENTS.remove(key);
        if (removed != null) stop(removed);
        ACTIVE_VOICES.remove(key);
        TrainDimensionKey groupKey = new TrainDimensionKey(key.trainId(), key.dimension());
        if (SEGMENTS.keySet().stream().noneMatch(candidate -> candidate.trainId().equals(key.trainId())
                && candidate.dimension().equals(key.dimension()))) {
            ALLOCATIONS.remove(groupKey);
        }
    }

    /**
     * Above 64 segments, keeps the 64 nearest to the player's eyes, measured from the origin
     * without a player. Unsampled segments sort last as infinitely far and key order breaks ties.
     * Example: with 70 segments the 6 farthest are removed.
     */
    private static void enforceLogicalLimit(Minecraft minecraft) {
        if (SEGMENTS.size() <= 64) return;
        Vec3 listener = minecraft.player == null ? Vec3.ZERO : minecraft.player.getEyePosition();
        Set<LongRangeSegmentKey> retained = SEGMENTS.entrySet().stream()
                .sorted(Comparator.<Map.Entry<LongRangeSegmentKey, ClientSegment>>comparingDouble(entry -> {
                    TrainBodySegment sample = entry.getValue().interpolator.sample(
                            minecraft.level == null ? 0L : minecraft.level.getGameTime());
                    return sample == null ? Double.POSITIVE_INFINITY
                            : sample.capsule().distanceTo(listener);
                }).thenComparing(Map.Entry::getKey))
                .limit(64L)
                .map(Map.Entry::getKey).collect(java.util.stream.Collectors.toSet());
        // Keys are copied before removal because remove mutates SEGMENTS.
        SEGMENTS.keySet().stream().filter(key -> !retained.contains(key)).toList()
                .forEach(CreateTrainLongRangeClient::remove);
    }

    /**
     * Returns the role's existing sound, or creates one at the current presentation point and
     * registers it; the created flag tells the caller to start playback.
     */
    private static ManagedSoundAcquisition acquireManagedSound(
            ClientSegment state, TrainBodyNativeExteriorMix.ComponentRole role) {
        TrainBodyManagedSound sound = state.sounds.get(role);
        if (sound != null) return new ManagedSoundAcquisition(sound, false);
        TrainBodyManagedSound created = new TrainBodyManagedSound(
                state.presentation, role);
        state.sounds.put(role, created);
        return new ManagedSoundAcquisition(created, true);
    }

    /**
     * The default stopper routes through the client sound manager.
     */
    private static void stop(ClientSegment state) {
        stop(state, sound -> Minecraft.getInstance().getSoundManager().stop(sound));
    }

    /**
     * Each sound is stopped and finished, then all per-role maps are emptied and the current
     * volume zeroed; the segment and its interpolator remain.
     */
    private static void stop(
            ClientSegment state, Consumer<TrainBodyManagedSound> soundStopper) {
        state.sounds.values().forEach(sound -> {
            soundStopper.accept(sound);
            sound.finish();
        });
        state.sounds.clear();
        state.componentVolumes.clear();
        state.componentPitches.clear();
        state.currentVolume = 0.0;
    }

    /**
     * Silences every segment without forgetting any of them.
     */
    private static void clearVoices() {
        SEGMENTS.values().forEach(CreateTrainLongRangeClient::stop);
        ACTIVE_VOICES.clear();
    }

    /**
     * Resets segments, allocations, heartbeats and channel readiness; diagnostic counters and
     * lastServerTick survive.
     */
    private static void clear() {
        CreateTrainBodyPropagationClient.clear("train_body_clear");
        clearVoices();
        SEGMENTS.clear();
        ALLOCATIONS.clear();
        CreateNativeAudioHeartbeat.clear();
        channelReady = false;
    }

    /**
     * Installs a frame with interval 1 and marks it sampled, presented at the capsule point
     * nearest its start, admitted and allocated, all without running a tick.
     */
    static void seedPresentationStateForTests(TrainBodySegment frame, long clientTick) {
        ClientSegment state = SEGMENTS.computeIfAbsent(frame.key(), ignored -> new ClientSegment());
        state.accept(frame, clientTick, 1);
        state.sample = frame;
        state.presentation = frame.capsule().closestPoint(frame.capsule().start());
        ACTIVE_VOICES.add(frame.key());
        ALLOCATIONS.put(new TrainDimensionKey(frame.key().trainId(), frame.key().dimension()),
                new AllocationState());
        channelReady = true;
    }

    /**
     * Throws for unknown keys instead of creating a segment.
     */
    static TrainBodyManagedSound acquireManagedSoundForTests(
            LongRangeSegmentKey key, TrainBodyNativeExteriorMix.ComponentRole role) {
        ClientSegment state = SEGMENTS.get(key);
        if (state == null) throw new IllegalArgumentException("unknown test segment " + key);
        return acquireManagedSound(state, role).sound();
    }

    /**
     * Snapshot of counts and flags; frameAvailable is true when any interpolator yields a sample
     * at clientTick.
     */
    static LifecycleStateForTests lifecycleStateForTests(long clientTick) {
        return new LifecycleStateForTests(
                SEGMENTS.size(), ACTIVE_VOICES.size(), ALLOCATIONS.size(),
                SEGMENTS.values().stream().mapToInt(state -> state.sounds.size()).sum(),
                channelReady,
                SEGMENTS.values().stream().anyMatch(
                        state -> state.interpolator.sample(clientTick) != null),
                CreateTrainBodyPropagationClient.trackedVoiceCount());
    }

    /**
     * Unlike clear(), stops no sounds and calls nothing on the propagation client; only local
     * state and heartbeats are dropped.
     */
    static void clearForTests() {
        SEGMENTS.clear();
        ACTIVE_VOICES.clear();
        ALLOCATIONS.clear();
        CreateNativeAudioHeartbeat.clear();
        channelReady = false;
        observedLevel = null;
    }

    /**
     * A null CONFIG counts as disabled; every toggle checked here, plus Create support, must hold.
     */
    private static boolean enabled() {
        return SoundPhysicsMod.CONFIG != null
                && SoundPhysicsMod.CONFIG.longRangeEmittersEnabled.get()
                && SoundPhysicsMod.CONFIG.createTrainLongRangeEnabled.get()
                && SoundPhysicsMod.CONFIG.trainBodyLongRangeEnabled.get()
                && CreateTrainCompatibility.supported();
    }

    /**
     * One physical owner per train, shared by all of its segments and
     * body and wheel component voices.
     */
    private static AcousticPropagationDescriptor trainPropagationDescriptor(UUID trainId) {
        // Built fresh on each call, keyed by the train UUID string under the CREATE_TRAIN owner
        // kind, with continuous-lag and attached-near-field capabilities.
        return new AcousticPropagationDescriptor(
                new PhysicalAcousticOwnerKey(OwnerKind.CREATE_TRAIN, trainId.toString()),
                PropagationCapabilities.of(
                        PropagationCapability.CONTINUOUS_LAG,
                        PropagationCapability.ATTACHED_NEAR_FIELD));
    }

    /**
     * Vectors print as three-decimal components in parentheses.
     */
    private static String format(Vec3 vector) {
        return "(" + format(vector.x) + "," + format(vector.y) + "," + format(vector.z) + ")";
    }

    private static String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Mutable per-segment state: the interpolator and sampled frame, managed sounds per component
     * role, and this tick's computed gains. Most numeric fields are overwritten every tick and
     * read back by diagnostics and logging.
     */
    private static final class ClientSegment {
        /**
         * accept feeds this interpolator, and each client tick samples and expires it.
         */
        private final LongRangeSegmentInterpolator interpolator = new LongRangeSegmentInterpolator();
        /**
         * Sample for the current tick, or null when the interpolator yields none.
         */
        private TrainBodySegment sample;
        /**
         * At most one managed sound per component role.
         */
        private final EnumMap<TrainBodyNativeExteriorMix.ComponentRole, TrainBodyManagedSound>
                sounds = new EnumMap<>(TrainBodyNativeExteriorMix.ComponentRole.class);
        private final EnumMap<TrainBodyNativeExteriorMix.ComponentRole, Double>
                componentVolumes = new EnumMap<>(TrainBodyNativeExteriorMix.ComponentRole.class);
        private final EnumMap<TrainBodyNativeExteriorMix.ComponentRole, Double>
                componentPitches = new EnumMap<>(TrainBodyNativeExteriorMix.ComponentRole.class);
        /**
         * Null until the segment is first grouped and again after an audio reset; readers then
         * evaluate a mix on demand or fall back to defaults.
         */
        private TrainBodyNativeExteriorMix.Result mix;
        /**
         * Eased point where sounds play; null until the first admission.
         */
        private Vec3 presentation;
        private boolean moving;
        private double distance;
        private double normalRange;
        /**
         * Speed of the last frame the interpolator accepted, kept apart from the interpolated
         * speed.
         */
        private double rawPacketSpeed;
        private double virtualWeight = 1.0;
        private double staleGain = 1.0;
        private double targetSpeedGain;
        private double smoothedSpeedGain;
        private TrainBodySpeedEnvelope.Mode speedEnvelopeMode = TrainBodySpeedEnvelope.Mode.STEADY;
        private final TrainBodySpeedEnvelope speedEnvelope = new TrainBodySpeedEnvelope();
        private double distanceAmplitude;
        private double markerVolume;
        private double targetVolume;
        private double currentVolume;
        private double estimatedDirectGain;
        private double desiredDirectAmplitude;
        private double allocatedDirectAmplitude;
        private double nativeCreditedPower;
        /**
         * Mixer scale; 1 until the first callback and after an audio reset.
         */
        private double budgetScale = 1.0;
        /**
         * Pitch values shown before a mix is first evaluated; later ticks overwrite them.
         */
        private double createBodyPitch = 1.125;
        private double bodyPresentationPitch = 1.035;
        private double wheelPresentationPitch = 0.92;
        /**
         * Set when a sound ends or presentation resets, forcing the train's allocator to clear at
         * the next grouping.
         */
        private boolean sourceGenerationChanged;

        /**
         * rawPacketSpeed changes only when the interpolator accepts the frame, so rejected frames
         * leave it as it was.
         */
        private void accept(TrainBodySegment frame, long clientTick, int interval) {
            LongRangeSegmentInterpolator.AcceptResult result =
                    interpolator.accept(frame, clientTick, interval);
            if (result.accepted()) {
                rawPacketSpeed = frame.speedBlocksPerTick();
            }
        }

        /**
         * Zeroes the audio figures and drops the mix but keeps the interpolator, sample,
         * presentation point and speed envelope.
         */
        private void resetAudioPresentation() {
            mix = null;
            virtualWeight = 1.0;
            markerVolume = 0.0;
            targetVolume = 0.0;
            currentVolume = 0.0;
            estimatedDirectGain = 0.0;
            desiredDirectAmplitude = 0.0;
            allocatedDirectAmplitude = 0.0;
            nativeCreditedPower = 0.0;
            budgetScale = 1.0;
            sourceGenerationChanged = true;
        }
    }

    /**
     * created is true only when the sound was just made, telling the caller to start playback.
     */
    private record ManagedSoundAcquisition(TrainBodyManagedSound sound, boolean created) {}

    record LifecycleStateForTests(int segments, int activeVoices, int allocations,
                                  int physicalVoices, boolean channelReady,
                                  boolean frameAvailable, int propagationVoices) {}

    /**
     * Groups segments by train and dimension for allocation and soundscape submission.
     */
    private record TrainDimensionKey(UUID trainId, ResourceLocation dimension) {}

    /**
     * The geometry and leading position come from the capsule of the lowest-keyed segment with a
     * valid sample.
     */
    public record RepresentativeFrame(
            UUID trainId, ResourceLocation dimension, LongRangeSegmentKey segmentKey,
            AcousticCapsule firstCarriageGeometry, Vec3 leadingPosition,
            long estimatedServerTick, double speedBlocksPerTick,
            Vec3 authoritativeVelocity, boolean velocityReliable, long motionEpoch,
            long packetAge) {}

    /**
     * Per-train allocator with the key set it was built for, plus figures from the last allocation
     * kept for the flight-recorder log.
     */
    private static final class AllocationState {
        private final TrainBodyEnergyAllocator<LongRangeSegmentKey> allocator =
                new TrainBodyEnergyAllocator<>();
        /**
         * Starts empty, so the first non-empty group always differs and clears the allocator.
         */
        private Set<LongRangeSegmentKey> identity = Set.of();
        private double desiredPower;
        private double nativePower;
        private double virtualPower;
        private double budgetScale = 1.0;
        private long heartbeatAge;
        private double heartbeatConfidence;
    }
}
