/*
 * Plays long-range train whistles on the client from three kinds of server packets: manual honks,
 * scheduled arrival whistles, and motion updates for those arrival whistles. A manual honk builds
 * or updates a per-train session whose looping voice is driven each tick. An arrival packet queues
 * tracks that start as one-shot transient voices once their tick comes due. Each tick prunes
 * native-honk suppression, updates manual sessions, dispatches due arrivals, advances the
 * propagation client and existing transients, then submits per-key energy shares to the soundscape
 * mixer. All state is static and is wiped whenever the client level object changes; manual loops
 * and transients share a budget of four voices.
 */
package com.brivenia.soundphysics.integration.create.client;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.integration.create.CreateTrainCompatibility;
import com.brivenia.soundphysics.integration.create.network.CreateTrainArrivalPayload;
import com.brivenia.soundphysics.integration.create.network.CreateTrainHonkPayload;
import com.brivenia.soundphysics.integration.create.network.CreateTrainWhistleMotionPayload;
import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangePointMotionInterpolator;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.TrainSoundscapeEnergyBudget;
import com.brivenia.soundphysics.longrange.whistle.TrainWhistleMath;
import com.brivenia.soundphysics.longrange.whistle.TrainWhistleProfile;
import com.brivenia.soundphysics.propagation.AcousticPropagationDescriptor;
import com.brivenia.soundphysics.utils.BoundedStableSelection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class CreateTrainWhistleClient {
    /**
     * Six marker sound ids in the sound_physics_remastered namespace. The LOW variants are picked
     * whenever the profile reports low(); the END markers are used for the one-shot release played
     * when a honk stops, and the ARRIVAL markers for arrival transients.
     */
    private static final ResourceLocation MANUAL =
            marker("create_train_manual_whistle_long_range");
    private static final ResourceLocation MANUAL_LOW =
            marker("create_train_manual_whistle_low_long_range");
    private static final ResourceLocation MANUAL_END =
            marker("create_train_manual_whistle_end_long_range");
    private static final ResourceLocation MANUAL_LOW_END =
            marker("create_train_manual_whistle_low_end_long_range");
    private static final ResourceLocation ARRIVAL =
            marker("create_train_arrival_whistle_long_range");
    private static final ResourceLocation ARRIVAL_LOW =
            marker("create_train_arrival_whistle_low_long_range");

    /**
     * At most one session per train id; a packet with a higher sequence discards the old session
     * before a new one is built.
     */
    private static final Map<UUID, ManualSession> MANUAL_SESSIONS = new HashMap<>();
    /**
     * Highest sequence seen per train. rememberSequence re-inserts on each update, so insertion
     * order runs from least to most recently updated and the oldest entry is evicted beyond 64
     * trains.
     */
    private static final LinkedHashMap<UUID, Long> LATEST_MANUAL_SEQUENCE =
            new LinkedHashMap<>();
    /**
     * Tick until which the native honk of a train is suppressed, set to clientTick + 40 by every
     * accepted honk packet and pruned each tick once it is past.
     */
    private static final Map<UUID, Long> NATIVE_HONK_OWNERSHIP = new HashMap<>();
    /**
     * Insertion-ordered so that accept can evict the oldest approach when more than 16 are held;
     * computeIfAbsent on an existing key does not move it.
     */
    private static final Map<ApproachKey, ArrivalSequence> ARRIVALS =
            new LinkedHashMap<>();
    /**
     * One-shot voices in start order; index 0 is the oldest and is the first one evicted when a
     * manual sound needs room.
     */
    private static final List<ActiveTransient> TRANSIENTS = new ArrayList<>();
    /**
     * Compared by reference each tick; any change, including to or from null, clears all state.
     */
    private static ClientLevel observedLevel;
    /**
     * Level game time, refreshed by every accept and every tick; it is the time base for
     * interpolator snapshots, play ticks and honk ownership.
     */
    private static long clientTick;

    /**
     * Counters used only by diagnosticsLines.
     */
    private static long honkPackets;
    private static long arrivalPackets;
    private static long motionPackets;
    private static long arrivalEntries;
    private static long duplicateArrivalEntries;
    private static long unknownMotionEntries;
    private static long rejectedMotionSamples;
    private static long motionResets;
    private static long staleExpiries;
    private static long voiceDrops;
    private static long timeouts;

    private CreateTrainWhistleClient() {
    }

    public static void accept(CreateTrainHonkPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Packets are dropped when no level is loaded, manual whistles are disabled, or the packet
        // belongs to a different dimension than the one the client is in.
        if (minecraft.level == null || !manualEnabled()
                || !minecraft.level.dimension().location().equals(payload.dimension())) {
            return;
        }
        clientTick = minecraft.level.getGameTime();
        honkPackets += 1L;
        // A packet older than the remembered latest sequence or the live session is rejected; with
        // latest 5, sequence 4 is rejected, 5 updates the current session and 6 replaces it. An
        // unseen train defaults to -1, so its first packet with a non-negative sequence counts as
        // newer.
        long latest = LATEST_MANUAL_SEQUENCE.getOrDefault(payload.trainId(), -1L);
        ManualSession session = MANUAL_SESSIONS.get(payload.trainId());
        if (payload.sequence() < latest
                || (session != null && payload.sequence() < session.sequence)) {
            rejectedMotionSamples += 1L;
            return;
        }
        // A newer sequence tears down the old loop, its session and every manual transient of this
        // train, so an old release whistle cannot overlap the new honk.
        boolean newerSequence = payload.sequence() > latest;
        if (newerSequence) {
            rememberSequence(payload.trainId(), payload.sequence());
            if (session != null) {
                stopManualVoice(session);
            }
            MANUAL_SESSIONS.remove(payload.trainId());
            removeSupersededManualTransients(payload.trainId());
            session = null;
        }
        // Refreshed on every accepted packet, active or not; the 40 ticks keep the native honk
        // silenced until shortly after packets stop.
        NATIVE_HONK_OWNERSHIP.put(payload.trainId(), clientTick + 40L);
        // Heartbeat is derived from the packet position's distance to the camera and tells the
        // interpolator how often samples should arrive.
        int interval = heartbeatInterval(minecraft, payload.position());
        // An inactive packet never creates a session. If it matches the live session, the final
        // sample is fed in and the stop starts with a release whistle; the same sample then goes
        // to any matching release transient, skipping the interpolator already fed, since the
        // release built in beginStop shares the session's interpolator.
        if (!payload.active()) {
            LongRangePointMotionInterpolator alreadyUpdated = null;
            if (session != null && session.sequence == payload.sequence()) {
                session.accept(payload, clientTick, interval);
                alreadyUpdated = session.interpolator;
                beginStop(session, true);
            }
            updateManualEndTransient(payload, interval, alreadyUpdated);
            return;
        }
        // A same-sequence active packet reuses the session, and reactivate revives it if it had
        // begun stopping; endPlayed stays set, so a later stop of that sequence plays no second
        // release.
        if (session == null || session.sequence != payload.sequence()) {
            session = new ManualSession(payload.sequence());
            MANUAL_SESSIONS.put(payload.trainId(), session);
        }
        session.accept(payload, clientTick, interval);
        session.reactivate();
    }

    public static void accept(CreateTrainArrivalPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || !arrivalEnabled()) {
            return;
        }
        clientTick = minecraft.level.getGameTime();
        arrivalPackets += 1L;
        // Arrival whistles are grouped per train, destination and approach epoch; a new epoch for
        // the same trip starts a separate sequence.
        ApproachKey key = new ApproachKey(payload.trainId(), payload.destinationId(), payload.approachEpoch());
        ArrivalSequence sequence = ARRIVALS.computeIfAbsent(key, ignored -> new ArrivalSequence(clientTick));
        for (CreateTrainArrivalPayload.Entry entry : payload.entries()) {
            // Entries from other dimensions are skipped one by one instead of dropping the whole
            // packet.
            if (!minecraft.level.dimension().location().equals(entry.dimension())) {
                continue;
            }
            // seenOrdinals outlives the tracks, so an ordinal already delivered in this approach
            // is counted as a duplicate and ignored even after it has played or been withdrawn.
            if (!sequence.seenOrdinals.add(entry.sourceOrdinal())) {
                duplicateArrivalEntries += 1L;
                continue;
            }
            String logicalKey = arrivalLogicalKey(key, entry.sourceOrdinal());
            // playTick is relative to the client tick of arrival: delayTicks 20 received at tick
            // 1000 plays at tick 1020.
            ArrivalTrack track = new ArrivalTrack(entry.sourceOrdinal(), clientTick + entry.delayTicks(),
                    entry.dimension(), entry.profile(), logicalKey);
            int interval = heartbeatInterval(minecraft, entry.position());
            // The first motion sample is fed before the track is stored, so the track has a
            // position when it comes due.
            acceptMotion(track.interpolator, payload.serverTick(), entry.position(),
                    entry.authoritativeVelocity(), entry.velocityReliable(), entry.motionEpoch(), interval);
            sequence.tracks.put(entry.sourceOrdinal(), track);
            sequence.pending.add(track);
            arrivalEntries += 1L;
        }
        // Sorted by play tick, then ordinal, so tickArrivals can stop at the first future track;
        // delays 10 (ordinal 1) and 0 (ordinal 0) queue ordinal 0 first.
        sequence.pending.sort(Comparator.comparingLong((ArrivalTrack value) -> value.playTick)
                .thenComparingInt(value -> value.sourceOrdinal));
        sequence.lastActivityTick = clientTick;
        // Eviction removes the earliest inserted approach; a newly added 17th key stays and the
        // oldest goes.
        while (ARRIVALS.size() > 16) {
            ARRIVALS.remove(ARRIVALS.keySet().iterator().next());
        }
    }

    public static void accept(CreateTrainWhistleMotionPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || !arrivalEnabled()
                || !minecraft.level.dimension().location().equals(payload.dimension())) {
            return;
        }
        clientTick = minecraft.level.getGameTime();
        motionPackets += 1L;
        ApproachKey key = new ApproachKey(payload.trainId(), payload.destinationId(), payload.approachEpoch());
        ArrivalSequence sequence = ARRIVALS.get(key);
        // Motion for an approach that was never announced, or was evicted, is counted per entry
        // and dropped; motion packets never create sequences or tracks.
        if (sequence == null) {
            unknownMotionEntries += payload.entries().size();
            return;
        }
        for (CreateTrainWhistleMotionPayload.Entry entry : payload.entries()) {
            ArrivalTrack track = sequence.tracks.get(entry.sourceOrdinal());
            if (track == null) {
                unknownMotionEntries += 1L;
                continue;
            }
            int interval = heartbeatInterval(minecraft, entry.position());
            // Each entry updates only its own ordinal's interpolator; entries for ordinals not in
            // tracks, including withdrawn ones, are counted as unknown.
            acceptMotion(track.interpolator, payload.serverTick(), entry.position(),
                    entry.authoritativeVelocity(), entry.velocityReliable(), entry.motionEpoch(), interval);
        }
        // Fresh motion keeps an idle sequence from ageing out in tickArrivals.
        sequence.lastActivityTick = clientTick;
    }

    /**
     * Returns true while the stored tick is at or after clientTick: a honk at tick 100 stores 140,
     * so the native honk stays suppressed through tick 140 and the entry is pruned at 141.
     */
    public static boolean shouldSuppressNativeHonk(UUID trainId) {
        if (!manualEnabled()) {
            return false;
        }
        Long until = NATIVE_HONK_OWNERSHIP.get(trainId);
        return until != null && until >= clientTick;
    }

    /**
     * Loops are not cut here: beginStop without a release lets tickManual fade them over eight
     * ticks, while transients stop at once. Arrival sequences stay in place with their queues
     * emptied so they can age out.
     */
    public static void onLongRangeDisabled() {
        NATIVE_HONK_OWNERSHIP.clear();
        CreateTrainWhistlePropagationClient.clear("long_range_disabled");
        withdrawArrivalDemand();
        for (ManualSession session : MANUAL_SESSIONS.values()) {
            beginStop(session, false);
        }
        for (ActiveTransient transientSound : TRANSIENTS) {
            Minecraft.getInstance().getSoundManager().stop(transientSound.sound);
            transientSound.sound.finish();
        }
        TRANSIENTS.clear();
    }

    /**
     * Runs after each client tick. Order matters: arrivals may schedule propagation work that the
     * propagation tick can turn into transients, those are then updated in tickTransients, and mix
     * groups are submitted last so the budget sees this tick's amplitudes.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level != observedLevel) {
            clear();
            observedLevel = level;
        }
        // Without a level, player or Create support, sounds are stopped but sessions and sequences
        // are kept.
        if (level == null || minecraft.player == null || !CreateTrainCompatibility.supported()) {
            clearVoices();
            return;
        }
        clientTick = level.getGameTime();
        // Removes entries whose tick is strictly earlier, matching the >= test in
        // shouldSuppressNativeHonk.
        NATIVE_HONK_OWNERSHIP.entrySet().removeIf(entry -> entry.getValue() < clientTick);
        tickManual(minecraft);
        tickArrivals(minecraft);
        CreateTrainWhistlePropagationClient.tick(minecraft, clientTick);
        tickTransients(minecraft);
        submitMixGroups();
    }

    /**
     * Forgetting observedLevel also makes the next tick with a loaded level clear again before
     * use.
     */
    public static void resetForLifecycle() {
        clear();
        observedLevel = null;
    }

    /**
     * Only audio is dropped; sessions, remembered sequences and arrival queues stay, so a selected
     * session restarts its loop on the next tick.
     */
    public static void resetAudioPresentationForLifecycle() {
        MANUAL_SESSIONS.values().forEach(CreateTrainWhistleClient::stopManualVoice);
        for (ActiveTransient transientSound : TRANSIENTS) {
            Minecraft.getInstance().getSoundManager().stop(transientSound.sound);
            transientSound.sound.finish();
        }
        TRANSIENTS.clear();
        NATIVE_HONK_OWNERSHIP.clear();
    }

    /**
     * One summary line, then up to eight manual sessions ordered by train id, each read from a
     * fresh snapshot at clientTick; the list returned is an unmodifiable copy.
     */
    public static List<String> diagnosticsLines() {
        ArrayList<String> lines = new ArrayList<>();
        lines.add("Create train whistles: manualPackets=" + honkPackets
                + ", arrivalPackets=" + arrivalPackets + ", motionPackets=" + motionPackets
                + ", manualSessions=" + MANUAL_SESSIONS.size()
                + ", arrivalSequences=" + ARRIVALS.size()
                + ", arrivalEntries=" + arrivalEntries
                + ", transients=" + TRANSIENTS.size()
                + ", duplicateEntries=" + duplicateArrivalEntries
                + ", unknownMotion=" + unknownMotionEntries
                + ", rejectedMotion=" + rejectedMotionSamples
                + ", motionResets=" + motionResets
                + ", staleExpiries=" + staleExpiries
                + ", voiceDrops=" + voiceDrops
                + ", timeouts=" + timeouts);
        MANUAL_SESSIONS.entrySet().stream().sorted(Map.Entry.comparingByKey()).limit(8).forEach(entry -> {
            ManualSession session = entry.getValue();
            LongRangePointMotionInterpolator.Snapshot motion =
                    session.interpolator.snapshot(clientTick);
            lines.add("manual=" + entry.getKey() + " sequence=" + session.sequence
                    + " logicalKey=" + session.logicalKey()
                    + " active=" + !session.stopping
                    + " serverSample=" + motion.serverTick()
                    + " receiveTick=" + motion.receivedClientTick()
                    + " packetAge=" + motion.packetAgeTicks()
                    + " mode=" + motion.mode()
                    + " staleGain=" + format(motion.staleGain())
                    + " correction=" + format(motion.correctionMagnitude())
                    + " authEpoch=" + motion.authoritativeEpoch()
                    + " effectiveEpoch=" + motion.effectiveEpoch()
                    + " reset=" + motion.resetReason()
                    + " authoritative=" + format(motion.authoritativePosition())
                    + " presented=" + format(motion.position())
                    + " velocity=" + format(motion.velocity())
                    + " reliable=" + motion.velocityReliable()
                    + " voice=" + (session.sound != null));
        });
        lines.addAll(CreateTrainWhistlePropagationClient.diagnosticsLines());
        return List.copyOf(lines);
    }

    /**
     * Runs in two passes: the first refreshes motion, expiry and distance for every session, so
     * that selection can rank them; the second drives or retires each voice.
     */
    private static void tickManual(Minecraft minecraft) {
        boolean admissionEnabled = manualEnabled();
        // clearFamily(true) here and clearFamily(false) in tickArrivals mirror the manualPriority
        // flag used elsewhere. Every session starts fading without a release whistle.
        if (!admissionEnabled) {
            CreateTrainWhistlePropagationClient.clearFamily(true);
            NATIVE_HONK_OWNERSHIP.clear();
            MANUAL_SESSIONS.values().forEach(session -> beginStop(session, false));
        }
        Vec3 listener = minecraft.gameRenderer.getMainCamera().getPosition();
        for (ManualSession session : MANUAL_SESSIONS.values()) {
            LongRangePointMotionInterpolator.Snapshot snapshot = session.interpolator.snapshot(clientTick);
            session.lastMotion = snapshot;
            // Expired motion starts a silent fade and is counted as both a stale expiry and a
            // timeout.
            if (!session.stopping && snapshot.expired()) {
                beginStop(session, false);
                staleExpiries += 1L;
                timeouts += 1L;
            }
            session.distance = snapshot.position().distanceTo(listener);
        }
        // Active sessions rank before stopping ones, then nearer before farther, then lower
        // sequence.
        Comparator<ManualSession> manualOrder = Comparator
                .<ManualSession>comparingInt(session -> session.stopping ? 1 : 0)
                .thenComparingDouble(session -> session.distance)
                .thenComparingLong(session -> session.sequence);
        // Going by its arguments, at most two sessions are chosen from those that are active or
        // still hold a voice and are under 1024 blocks away; a stopping session without a voice is
        // not picked, so a fade never starts a new loop.
        Set<ManualSession> selected = new HashSet<>(
                BoundedStableSelection.smallest(
                        MANUAL_SESSIONS.values(),
                        2, manualOrder,
                        session -> (!session.stopping || session.sound != null)
                                && session.distance < 1024.0));
        Iterator<Map.Entry<UUID, ManualSession>> iterator = MANUAL_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            ManualSession session = iterator.next().getValue();
            LongRangePointMotionInterpolator.Snapshot snapshot = session.lastMotion;
            if (session.stopping) {
                // Counts ticks since beginStop; fade is 1 - stopAge/8, so stopAge 2 gives 0.75 and
                // 8 gives 0, while active sessions use the snapshot's stale gain instead.
                session.stopAge += 1;
            }
            double fade = session.stopping ? Math.max(0.0, 1.0 - session.stopAge / 8.0) : snapshot.staleGain();
            // Unselected sessions lose their voice but remain, ready to be picked later, unless
            // they are stopping and done fading. When admission is off, a voice that has already
            // ended is not restarted.
            if (!selected.contains(session)
                    || (!admissionEnabled && (session.sound == null || !minecraft.getSoundManager().isActive(session.sound)))) {
                stopManualVoice(session);
                if (session.stopping && session.stopAge >= 8) {
                    iterator.remove();
                }
                continue;
            }
            double targetDirect = TrainWhistleMath.directGain(session.distance, session.profile.low())
                    * SoundPhysicsMod.CONFIG.trainWhistleLevel.get() * fade;
            // Amplitude eases 22% of the way to the target per tick while active and 35% while
            // stopping: from 0 toward 1.0 gives 0.22, then 0.3916; stopping from 1.0 toward 0.875
            // gives 0.95625.
            session.currentDirectAmplitude += (targetDirect - session.currentDirectAmplitude)
                    * (session.stopping ? 0.35 : 0.22);
            float markerVolume = TrainWhistleMath.markerVolumeForDirect(session.distance,
                    session.currentDirectAmplitude);
            // Written with negations so a NaN target or amplitude also counts as silent; a silent
            // loop is stopped instead of kept playing at zero.
            if (!(targetDirect > 0.0) && !(session.currentDirectAmplitude > 0.001)) {
                stopManualVoice(session);
                if (session.stopping && session.stopAge >= 8) {
                    iterator.remove();
                }
                continue;
            }
            boolean startSound = false;
            // A voice the sound manager no longer reports active is replaced; room is made first
            // so the loop fits within the shared four-voice budget.
            if (session.sound == null || !minecraft.getSoundManager().isActive(session.sound)) {
                makeRoomForManual(minecraft);
                session.sound = new ManagedTrainWhistleSound(session.profile.low() ? MANUAL_LOW : MANUAL,
                        snapshot.position(), true, Integer.MAX_VALUE,
                        LongRangeEmitterFamily.TRAIN_MANUAL_WHISTLE_RELEASE,
                        session.logicalKey() + ":loop");
                startSound = true;
            }
            // update runs before play so the voice starts with this tick's position, volume, pitch
            // and Doppler motion.
            session.sound.update(snapshot.position(), markerVolume, session.profile.pitchMultiplier(),
                    motion(snapshot), session.currentDirectAmplitude,
                    sourceCapsule(session.trainId, session.dimension));
            if (startSound) {
                minecraft.getSoundManager().play(session.sound);
            }
            // A session is dropped after eight stopping ticks even if it was still selected and
            // sounding.
            if (session.stopping && session.stopAge >= 8) {
                stopManualVoice(session);
                iterator.remove();
            }
        }
    }

    private static void tickArrivals(Minecraft minecraft) {
        // When arrivals are disabled the queues are emptied but sequences are not aged here; they
        // can be removed once arrivals are enabled again.
        if (!arrivalEnabled()) {
            CreateTrainWhistlePropagationClient.clearFamily(false);
            withdrawArrivalDemand();
            return;
        }
        Iterator<Map.Entry<ApproachKey, ArrivalSequence>> iterator = ARRIVALS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ApproachKey, ArrivalSequence> approach = iterator.next();
            ApproachKey approachKey = approach.getKey();
            ArrivalSequence sequence = approach.getValue();
            Iterator<ArrivalTrack> pending = sequence.pending.iterator();
            while (pending.hasNext()) {
                ArrivalTrack track = pending.next();
                // pending is sorted by play tick, so the first future track ends the walk for this
                // approach.
                if (track.playTick > clientTick) {
                    break;
                }
                LongRangePointMotionInterpolator.Snapshot snapshot = track.interpolator.snapshot(clientTick);
                // A due track whose motion has expired is discarded without sound; either way it
                // leaves the queue and counts as activity.
                if (!snapshot.expired()) {
                    dispatchTransient(minecraft,
                            track.profile.low() ? ARRIVAL_LOW : ARRIVAL,
                            track.interpolator, track.profile, false, approachKey.trainId(),
                            track.dimension, track.logicalKey, approachKey);
                }
                pending.remove();
                sequence.lastActivityTick = clientTick;
            }
            // Transients from this approach, direct or propagated, keep the sequence alive;
            // otherwise it is removed more than 120 ticks after its last activity, so activity at
            // tick 1000 allows removal from tick 1121.
            boolean active = TRANSIENTS.stream().anyMatch(value -> approachKey.equals(value.approachKey));
            if (sequence.pending.isEmpty() && !active
                    && clientTick - sequence.lastActivityTick > 120L) {
                iterator.remove();
            }
        }
    }

    /**
     * Clears queued and tracked entries but keeps seenOrdinals and the sequences themselves, so
     * re-sent entries stay deduplicated.
     */
    private static void withdrawArrivalDemand() {
        for (ArrivalSequence sequence : ARRIVALS.values()) {
            sequence.pending.clear();
            sequence.tracks.clear();
        }
    }

    private static void tickTransients(Minecraft minecraft) {
        Vec3 listener = minecraft.gameRenderer.getMainCamera().getPosition();
        Iterator<ActiveTransient> iterator = TRANSIENTS.iterator();
        while (iterator.hasNext()) {
            ActiveTransient transientSound = iterator.next();
            boolean familyDisabled = transientSound.manual ? !manualEnabled() : !arrivalEnabled();
            // Propagated transients have a fixed emission point and no interpolator; they are also
            // cut when propagation is off or their timing epoch is no longer current.
            if (transientSound.propagatedWavefront) {
                familyDisabled |= !CreateTrainWhistlePropagationClient.enabled();
                familyDisabled |= !CreateTrainWhistlePropagationClient
                        .currentTimingEpoch(transientSound.propagationTimingEpoch);
                // Only a disabled transient is stopped explicitly; one that ended, went inactive
                // or passed 100 ticks from its start is just dropped from the list.
                if (familyDisabled || transientSound.sound.isStopped()
                        || !minecraft.getSoundManager().isActive(transientSound.sound)
                        || clientTick - transientSound.startTick > 100L) {
                    if (familyDisabled) {
                        minecraft.getSoundManager().stop(transientSound.sound);
                        transientSound.sound.finish();
                    }
                    iterator.remove();
                    continue;
                }
                double distance = transientSound.emissionPosition.distanceTo(listener);
                // Gain is recomputed from the fixed emission point to the moving listener each
                // tick, with no stale-gain factor since there is no motion to go stale.
                transientSound.currentDirectAmplitude = TrainWhistleMath
                        .directGain(distance, transientSound.profile.low())
                        * SoundPhysicsMod.CONFIG.trainWhistleLevel.get();
                transientSound.sound.update(transientSound.emissionPosition,
                        TrainWhistleMath.markerVolumeForDirect(
                                distance, transientSound.currentDirectAmplitude),
                        transientSound.profile.pitchMultiplier(), transientSound.emissionMotion,
                        transientSound.currentDirectAmplitude, transientSound.sourceExposureCapsule,
                        transientSound.propagationDescriptor);
                continue;
            }
            LongRangePointMotionInterpolator.Snapshot snapshot = transientSound.interpolator.snapshot(clientTick);
            if (familyDisabled || snapshot.expired() || transientSound.sound.isStopped()
                || !minecraft.getSoundManager().isActive(transientSound.sound)
                || clientTick - transientSound.startTick > 100L) {
                // Only voices cut off by a disabled family or stale motion are stopped here
                if (familyDisabled || snapshot.expired()) {
                    minecraft.getSoundManager().stop(transientSound.sound);
                    transientSound.sound.finish();
                    if (snapshot.expired()) {
                        staleExpiries += 1L;
                    }
                }
                iterator.remove();
                continue;
            }
            // Interpolated transients track the train: position, gain and Doppler motion come from
            // a fresh snapshot, with gain scaled by its stale gain.
            transientSound.lastMotion = snapshot;
            double distance = snapshot.position().distanceTo(listener);
            transientSound.currentDirectAmplitude = TrainWhistleMath
                    .directGain(distance, transientSound.profile.low())
                    * SoundPhysicsMod.CONFIG.trainWhistleLevel.get()
                    * snapshot.staleGain();
            transientSound.sound.update(snapshot.position(),
                    TrainWhistleMath.markerVolumeForDirect(
                            distance, transientSound.currentDirectAmplitude),
                    transientSound.profile.pitchMultiplier(), motion(snapshot),
                    transientSound.currentDirectAmplitude,
                    sourceCapsule(transientSound.trainId, transientSound.dimension));
        }
    }

    /**
     * Idempotent: a second call while stopping changes nothing. stopAge restarts at zero for the
     * eight-tick fade, and the release plays at most once per session.
     */
    private static void beginStop(ManualSession session, boolean playEnd) {
        if (session.stopping) {
            return;
        }
        session.stopping = true;
        session.stopAge = 0;
        if (playEnd && !session.endPlayed) {
            Minecraft minecraft = Minecraft.getInstance();
            // The release receives the session's own interpolator, so later samples fed to the
            // session keep moving the release as well.
            dispatchTransient(minecraft, session.profile.low() ? MANUAL_LOW_END : MANUAL_END,
                    session.interpolator, session.profile, true, session.trainId,
                    session.dimension, session.logicalKey(), null);
            session.endPlayed = true;
        }
    }

    /**
     * The propagation client gets the first chance at the sound; if schedule returns true it owns
     * delivery and nothing plays now, otherwise the sound plays directly.
     */
    private static ActiveTransient dispatchTransient(Minecraft minecraft, ResourceLocation markerId,
                                                      LongRangePointMotionInterpolator interpolator,
                                                      TrainWhistleProfile profile,
                                                      boolean manualPriority, UUID trainId,
                                                      ResourceLocation dimension, String logicalKey,
                                                      ApproachKey approachKey) {
        AcousticCapsule exposureCapsule = sourceCapsule(trainId, dimension);
        if (CreateTrainWhistlePropagationClient.schedule(minecraft, markerId, interpolator, profile,
                manualPriority, trainId, dimension, logicalKey, approachKey, exposureCapsule,
                clientTick)) {
            return null;
        }
        return playTransient(minecraft, markerId, interpolator, profile, manualPriority, trainId,
                dimension, logicalKey, approachKey);
    }

    private static ActiveTransient playTransient(Minecraft minecraft, ResourceLocation markerId,
                                                  LongRangePointMotionInterpolator interpolator,
                                                  TrainWhistleProfile profile,
                                                  boolean manualPriority, UUID trainId,
                                                  ResourceLocation dimension, String logicalKey,
                                                  ApproachKey approachKey) {
        // Returns null with no level or player, expired motion, or a source 1024 blocks or more
        // from the camera.
        if (minecraft.level == null || minecraft.player == null) {
            return null;
        }
        LongRangePointMotionInterpolator.Snapshot snapshot = interpolator.snapshot(clientTick);
        if (snapshot.expired()
                || snapshot.position().distanceTo(minecraft.gameRenderer.getMainCamera().getPosition())
                >= 1024.0) {
            return null;
        }
        // Voices counted are loops whose session holds a sound object plus every transient.
        int manualVoices = (int) MANUAL_SESSIONS.values().stream()
                .filter(session -> session.sound != null)
                .count();
        // At four voices an arrival is dropped and counted, while a manual release evicts the
        // oldest transient of any kind; that eviction is not counted as a drop. With two loops and
        // two transients, an arrival is dropped and a release replaces TRANSIENTS[0].
        if (manualVoices + TRANSIENTS.size() >= 4) {
            if (!manualPriority || TRANSIENTS.isEmpty()) {
                voiceDrops += 1L;
                return null;
            }
            ActiveTransient removed = TRANSIENTS.remove(0);
            minecraft.getSoundManager().stop(removed.sound);
            removed.sound.finish();
        }
        ManagedTrainWhistleSound sound = new ManagedTrainWhistleSound(markerId, snapshot.position(), false,
                100,
                manualPriority
                        ? LongRangeEmitterFamily.TRAIN_MANUAL_WHISTLE_RELEASE
                        : LongRangeEmitterFamily.TRAIN_ARRIVAL_WHISTLE,
                logicalKey + (manualPriority ? ":end" : ":arrival"));
        // Direct amplitude is the distance gain times the configured whistle level times the stale
        // gain, the same formula tickTransients reapplies each tick.
        double distance = snapshot.position().distanceTo(minecraft.gameRenderer.getMainCamera().getPosition());
        double directAmplitude = TrainWhistleMath.directGain(distance, profile.low())
                * SoundPhysicsMod.CONFIG.trainWhistleLevel.get()
                * snapshot.staleGain();
        sound.update(snapshot.position(), TrainWhistleMath.markerVolumeForDirect(distance, directAmplitude),
                profile.pitchMultiplier(), motion(snapshot), directAmplitude,
                sourceCapsule(trainId, dimension));
        minecraft.getSoundManager().play(sound);
        ActiveTransient active = new ActiveTransient(sound, interpolator, profile, clientTick,
                manualPriority, trainId, dimension, logicalKey, approachKey,
                directAmplitude, snapshot);
        TRANSIENTS.add(active);
        return active;
    }

    static void playPropagatedTransient(Minecraft minecraft,
                                        CreateTrainWhistlePropagationClient.Payload payload,
                                        long deliveryTick) {
        // && binds tighter than ||, so each family flag is checked only against its own kind of
        // payload: manual payloads need manualEnabled and arrival payloads need arrivalEnabled.
        if (minecraft.level == null || minecraft.player == null || payload == null
                || payload.manualPriority() && !manualEnabled()
                || !payload.manualPriority() && !arrivalEnabled()
                || !minecraft.level.dimension().location().equals(payload.dimension())) {
            return;
        }
        Vec3 listener = minecraft.gameRenderer.getMainCamera().getPosition();
        double distance = payload.emissionPosition().distanceTo(listener);
        // A non-finite distance, for example from a NaN emission position, is rejected along with
        // sources 1024 blocks or more away.
        if (!Double.isFinite(distance)
                || distance >= 1024.0) {
            return;
        }
        int manualVoices = activeManualVoices();
        // Same four-voice rule as playTransient: an arrival is dropped, while a manual release
        // evicts the oldest transient.
        if (manualVoices + TRANSIENTS.size() >= 4) {
            if (!payload.manualPriority() || TRANSIENTS.isEmpty()) {
                voiceDrops += 1L;
                return;
            }
            ActiveTransient removed = TRANSIENTS.remove(0);
            minecraft.getSoundManager().stop(removed.sound);
            removed.sound.finish();
        }
        LongRangeEmitterFamily family = payload.manualPriority()
                ? LongRangeEmitterFamily.TRAIN_MANUAL_WHISTLE_RELEASE
                : LongRangeEmitterFamily.TRAIN_ARRIVAL_WHISTLE;
        ManagedTrainWhistleSound sound = new ManagedTrainWhistleSound(payload.markerId(),
                payload.emissionPosition(), false,
                100, family,
                payload.logicalKey() + (payload.manualPriority() ? ":end:propagated" : ":arrival:propagated"));
        double directAmplitude = TrainWhistleMath.directGain(distance, payload.profile().low())
                * SoundPhysicsMod.CONFIG.trainWhistleLevel.get();
        sound.update(payload.emissionPosition(),
                TrainWhistleMath.markerVolumeForDirect(distance, directAmplitude),
                payload.profile().pitchMultiplier(), payload.emissionMotion(), directAmplitude,
                payload.sourceExposureCapsule(), payload.propagationDescriptor());
        minecraft.getSoundManager().play(sound);
        // startTick is the delivery tick, so the 100-tick lifetime in tickTransients counts from
        // delivery, not from emission.
        ActiveTransient active = ActiveTransient.propagated(sound, payload.profile(), deliveryTick,
                payload.manualPriority(), payload.trainId(), payload.dimension(),
                payload.logicalKey(), payload.approachKey(), directAmplitude,
                payload.emissionPosition(), payload.emissionMotion(),
                payload.sourceExposureCapsule(), payload.propagationDescriptor(),
                payload.timingEpoch());
        TRANSIENTS.add(active);
    }

    /**
     * Finds release transients of this train whose logical key matches the packet's dimension and
     * sequence. Propagated ones have no interpolator and are skipped, as is the interpolator that
     * session.accept already fed.
     */
    private static void updateManualEndTransient(CreateTrainHonkPayload payload,
                                                  int interval,
                                                  LongRangePointMotionInterpolator alreadyUpdated) {
        for (ActiveTransient transientSound : TRANSIENTS) {
            if (!transientSound.manual || !transientSound.trainId.equals(payload.trainId())
                    || !transientSound.logicalKey.equals(manualLogicalKey(
                            payload.trainId(), payload.dimension(), payload.sequence()))
                    || transientSound.interpolator == null
                    || transientSound.interpolator == alreadyUpdated) {
                continue;
            }
            acceptMotion(transientSound.interpolator, payload.serverTick(), payload.position(),
                    payload.authoritativeVelocity(), payload.velocityReliable(),
                    payload.motionEpoch(), interval);
        }
    }

    /**
     * Removes every manual transient of the train regardless of sequence, including propagated
     * ones, stopping each sound.
     */
    private static void removeSupersededManualTransients(UUID trainId) {
        Iterator<ActiveTransient> iterator = TRANSIENTS.iterator();
        while (iterator.hasNext()) {
            ActiveTransient transientSound = iterator.next();
            if (!transientSound.manual || !transientSound.trainId.equals(trainId)) {
                continue;
            }
            Minecraft.getInstance().getSoundManager().stop(transientSound.sound);
            transientSound.sound.finish();
            iterator.remove();
        }
    }

    /**
     * Evicts until the voice count drops below four or no transients are left, each eviction
     * counted as a drop. The first arrival transient goes first, and only if none remain is the
     * oldest release taken: with one loop and [release, arrival, arrival], the arrival at index 1
     * is removed.
     */
    private static void makeRoomForManual(Minecraft minecraft) {
        while (activeManualVoices() + TRANSIENTS.size()
                >= 4 && !TRANSIENTS.isEmpty()) {
            int removalIndex = 0;
            for (int index = 0; index < TRANSIENTS.size(); index += 1) {
                if (!TRANSIENTS.get(index).manual) {
                    removalIndex = index;
                    break;
                }
            }
            ActiveTransient removed = TRANSIENTS.remove(removalIndex);
            minecraft.getSoundManager().stop(removed.sound);
            removed.sound.finish();
            voiceDrops += 1L;
        }
    }

    /**
     * Counts sessions holding a sound object, whether or not the sound manager still reports it
     * active.
     */
    private static int activeManualVoices() {
        return (int) MANUAL_SESSIONS.values().stream()
                .filter(session -> session.sound != null)
                .count();
    }

    /**
     * An unreliable velocity is replaced with zero for Doppler, while the authoritative velocity
     * and its own flag pass through. The reason name is lower-cased with Locale.ROOT so that
     * locale rules such as the Turkish dotless i cannot change it.
     */
    private static ManagedDopplerMotion motion(LongRangePointMotionInterpolator.Snapshot snapshot) {
        return new ManagedDopplerMotion(snapshot.velocityReliable() ? snapshot.velocity() : Vec3.ZERO,
                snapshot.effectiveEpoch(), snapshot.velocityReliable(),
                snapshot.authoritativeVelocity(), snapshot.authoritativeVelocityReliable(),
                snapshot.velocityTransitionReason().name().toLowerCase(Locale.ROOT));
    }

    /**
     * Feeds one server sample, timestamped with clientTick, into the interpolator; a rejection
     * adds to rejectedMotionSamples and an accepted sample that resets the interpolator adds to
     * motionResets.
     */
    private static boolean acceptMotion(
            LongRangePointMotionInterpolator interpolator, long serverTick,
            Vec3 position, Vec3 velocity, boolean reliable, long epoch, int interval) {
        LongRangePointMotionInterpolator.AcceptResult accepted = interpolator.accept(
                new LongRangePointMotionInterpolator.Sample(
                        serverTick, position, velocity, reliable, epoch),
                clientTick, interval);
        if (!accepted.accepted()) {
            rejectedMotionSamples += 1L;
        } else if (accepted.reset()) {
            motionResets += 1L;
        }
        return accepted.accepted();
    }

    private static int heartbeatInterval(
            Minecraft minecraft, Vec3 position) {
        return TrainWhistleMath.motionHeartbeatTicks(
                position.distanceTo(minecraft.gameRenderer.getMainCamera().getPosition()));
    }

    /**
     * Returns null when the train or dimension is unknown or no representative frame exists;
     * otherwise the first carriage's geometry serves as the source capsule.
     */
    private static AcousticCapsule sourceCapsule(UUID trainId, ResourceLocation dimension) {
        if (trainId == null || dimension == null) {
            return null;
        }
        CreateTrainLongRangeClient.RepresentativeFrame frame =
                CreateTrainLongRangeClient.representativeFrame(trainId, dimension, clientTick);
        return frame == null ? null : frame.firstCarriageGeometry();
    }

    /**
     * The amplitude is zeroed even without a voice so submitMixGroups skips the session.
     */
    private static void stopManualVoice(ManualSession session) {
        if (session.sound != null) {
            Minecraft.getInstance().getSoundManager().stop(session.sound);
            session.sound.finish();
            session.sound = null;
        }
        session.currentDirectAmplitude = 0.0;
    }

    /**
     * A loop and the release of the same honk share one manual logical key, so they draw on one
     * budget entry. Each arrival ordinal has its own key. Each voice's share is its amplitude
     * squared, and the scale returned for a key is applied to every sound in that group.
     */
    private static void submitMixGroups() {
        LinkedHashMap<String, MixGroup> groups = new LinkedHashMap<>();
        for (ManualSession session : MANUAL_SESSIONS.values()) {
            // Loops without a sound, without a known train or dimension, or at non-positive
            // amplitude submit nothing.
            if (session.sound == null || session.trainId == null || session.dimension == null
                    || session.currentDirectAmplitude <= 0.0) {
                continue;
            }
            MixGroup group = groups.computeIfAbsent(session.logicalKey(),
                    ignored -> new MixGroup(new TrainSoundscapeEnergyBudget.LogicalOwner(
                            session.trainId, session.dimension)));
            // identityHashCode tells voices apart within a group.
            group.add("manual_loop:" + System.identityHashCode(session.sound),
                    session.currentDirectAmplitude, session.sound);
        }
        for (ActiveTransient transientSound : TRANSIENTS) {
            if (transientSound.currentDirectAmplitude <= 0.0) {
                continue;
            }
            MixGroup group = groups.computeIfAbsent(transientSound.logicalKey,
                    ignored -> new MixGroup(new TrainSoundscapeEnergyBudget.LogicalOwner(
                            transientSound.trainId, transientSound.dimension)));
            group.add("whistle_transient:" + System.identityHashCode(transientSound.sound),
                    transientSound.currentDirectAmplitude, transientSound.sound);
        }
        groups.forEach((logicalKey, group) -> {
            TrainSoundscapeEnergyBudget.LogicalRequest request =
                    TrainSoundscapeEnergyBudget.LogicalRequest.fromVoices(logicalKey,
                            TrainSoundscapeEnergyBudget.Pool.WHISTLE, group.owner, group.shares);
            CreateTrainSoundscapeMixClient.submit(request,
                    scale -> group.sounds.forEach(sound -> sound.applyBudgetScale(scale)));
        });
    }

    /**
     * Stops every sound but keeps sessions, sequences and arrival queues.
     */
    private static void clearVoices() {
        CreateTrainWhistlePropagationClient.clear("whistle_voices_clear");
        MANUAL_SESSIONS.values().forEach(CreateTrainWhistleClient::stopManualVoice);
        for (ActiveTransient transientSound : TRANSIENTS) {
            Minecraft.getInstance().getSoundManager().stop(transientSound.sound);
            transientSound.sound.finish();
        }
        TRANSIENTS.clear();
    }

    /**
     * Full reset: besides the sounds, all sessions, remembered sequences, honk ownership and
     * arrival sequences are dropped.
     */
    private static void clear() {
        clearVoices();
        MANUAL_SESSIONS.clear();
        LATEST_MANUAL_SEQUENCE.clear();
        NATIVE_HONK_OWNERSHIP.clear();
        ARRIVALS.clear();
    }

    private static void rememberSequence(UUID trainId, long sequence) {
        // Removing before putting moves the train to the end of insertion order, so eviction drops
        // the train updated least recently; an evicted train falls back to -1 on its next packet.
        LATEST_MANUAL_SEQUENCE.remove(trainId);
        LATEST_MANUAL_SEQUENCE.put(trainId, sequence);
        while (LATEST_MANUAL_SEQUENCE.size() > 64) {
            LATEST_MANUAL_SEQUENCE.remove(LATEST_MANUAL_SEQUENCE.keySet().iterator().next());
        }
    }

    private static boolean manualEnabled() {
        return baseEnabled() && SoundPhysicsMod.CONFIG.trainManualWhistleLongRangeEnabled.get();
    }

    private static boolean arrivalEnabled() {
        return baseEnabled() && SoundPhysicsMod.CONFIG.trainArrivalWhistleLongRangeEnabled.get();
    }

    private static boolean baseEnabled() {
        // The null check guards use before the config is loaded; both global long-range toggles
        // and Create support must all be on.
        return SoundPhysicsMod.CONFIG != null
                && SoundPhysicsMod.CONFIG.longRangeEmittersEnabled.get()
                && SoundPhysicsMod.CONFIG.createTrainLongRangeEnabled.get()
                && CreateTrainCompatibility.supported();
    }

    private static ResourceLocation marker(String path) {
        return ResourceLocation.fromNamespaceAndPath("sound_physics_remastered", path);
    }

    /**
     * Shared by a honk's loop and its release, and used to match release transients in
     * updateManualEndTransient; a dimension prints as namespace:path, for example
     * minecraft:overworld.
     */
    private static String manualLogicalKey(UUID trainId, ResourceLocation dimension, long sequence) {
        return "manual:" + trainId + "@" + dimension + "@" + sequence;
    }

    /**
     * One key per arrival ordinal, so each arrival whistle gets its own budget entry.
     */
    private static String arrivalLogicalKey(ApproachKey key, int ordinal) {
        return "arrival:" + key.trainId + "@" + key.destinationId + "@" + key.epoch + ":" + ordinal;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator, so 0.5 prints as 0.500 on every locale.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static String format(Vec3 value) {
        return "(" + format(value.x) + "," + format(value.y) + "," + format(value.z) + ")";
    }

    /**
     * State of one honk sequence of one train. distance starts at infinity so a session not yet
     * measured ranks last, and profile holds a placeholder until the first accept.
     */
    private static final class ManualSession {
        private final long sequence;
        private final LongRangePointMotionInterpolator interpolator =
                new LongRangePointMotionInterpolator();
        private UUID trainId;
        private ResourceLocation dimension;
        private TrainWhistleProfile profile = new TrainWhistleProfile(false, 0);
        private ManagedTrainWhistleSound sound;
        private LongRangePointMotionInterpolator.Snapshot lastMotion;
        private double currentDirectAmplitude;
        private double distance = Double.POSITIVE_INFINITY;
        private boolean stopping;
        private boolean endPlayed;
        private int stopAge;

        private ManualSession(long sequence) {
            this.sequence = sequence;
        }

        /**
         * Identity and profile are overwritten from every packet, and the snapshot is taken right
         * away so lastMotion is set before the next tick.
         */
        private void accept(CreateTrainHonkPayload payload, long tick, int interval) {
            trainId = payload.trainId();
            dimension = payload.dimension();
            profile = payload.profile();
            acceptMotion(interpolator, payload.serverTick(), payload.position(),
                    payload.authoritativeVelocity(), payload.velocityReliable(),
                    payload.motionEpoch(), interval);
            lastMotion = interpolator.snapshot(tick);
        }

        /**
         * Clears the stop and its fade age but leaves endPlayed and the eased amplitude as they
         * are.
         */
        private void reactivate() {
            if (!stopping) {
                return;
            }
            stopping = false;
            stopAge = 0;
        }

        private String logicalKey() {
            return manualLogicalKey(trainId, dimension, sequence);
        }
    }

    /**
     * Equal only when all three fields match; it keys ARRIVALS and tags transients so a sequence
     * stays alive while any of them plays.
     */
    record ApproachKey(UUID trainId, UUID destinationId, long epoch) {
    }

    private static final class ArrivalSequence {
        /**
         * seenOrdinals deduplicates entries for the whole life of the approach; tracks lets motion
         * packets find an ordinal; pending holds tracks not yet played, in play order.
         */
        private final Set<Integer> seenOrdinals = new HashSet<>();
        private final Map<Integer, ArrivalTrack> tracks = new HashMap<>();
        private final List<ArrivalTrack> pending = new ArrayList<>();
        private long lastActivityTick;

        private ArrivalSequence(long tick) {
            this.lastActivityTick = tick;
        }
    }

    /**
     * Each ordinal has its own interpolator, fed by the arrival entry and later motion entries,
     * and handed to the transient when the track plays.
     */
    private static final class ArrivalTrack {
        private final int sourceOrdinal;
        private final long playTick;
        private final ResourceLocation dimension;
        private final TrainWhistleProfile profile;
        private final String logicalKey;
        private final LongRangePointMotionInterpolator interpolator =
                new LongRangePointMotionInterpolator();

        private ArrivalTrack(int sourceOrdinal, long playTick,
                             ResourceLocation dimension, TrainWhistleProfile profile,
                             String logicalKey) {
            this.sourceOrdinal = sourceOrdinal;
            this.playTick = playTick;
            this.dimension = dimension;
            this.profile = profile;
            this.logicalKey = logicalKey;
        }
    }

    /**
     * Two forms: an interpolated transient follows a live interpolator and fills the emission
     * fields with placeholders, while a propagated one has no interpolator and keeps a fixed
     * emission position, motion, capsule and descriptor.
     */
    private static final class ActiveTransient {
        private final ManagedTrainWhistleSound sound;
        private final LongRangePointMotionInterpolator interpolator;
        private final TrainWhistleProfile profile;
        private final long startTick;
        private final boolean manual;
        private final UUID trainId;
        private final ResourceLocation dimension;
        private final String logicalKey;
        private final ApproachKey approachKey;
        private final boolean propagatedWavefront;
        private final Vec3 emissionPosition;
        private final ManagedDopplerMotion emissionMotion;
        private final AcousticCapsule sourceExposureCapsule;
        private final AcousticPropagationDescriptor propagationDescriptor;
        private final long propagationTimingEpoch;
        private LongRangePointMotionInterpolator.Snapshot lastMotion;
        private double currentDirectAmplitude;

        /**
         * Placeholders only: emission fields are read in tickTransients solely when
         * propagatedWavefront is true, which this constructor sets to false.
         */
        private ActiveTransient(ManagedTrainWhistleSound sound,
                                LongRangePointMotionInterpolator interpolator,
                                TrainWhistleProfile profile, long startTick,
                                boolean manual, UUID trainId, ResourceLocation dimension,
                                String logicalKey, ApproachKey approachKey,
                                double currentDirectAmplitude,
                                LongRangePointMotionInterpolator.Snapshot lastMotion) {
            this.sound = sound;
            this.interpolator = interpolator;
            this.profile = profile;
            this.startTick = startTick;
            this.manual = manual;
            this.trainId = trainId;
            this.dimension = dimension;
            this.logicalKey = logicalKey;
            this.approachKey = approachKey;
            this.currentDirectAmplitude = currentDirectAmplitude;
            this.lastMotion = lastMotion;
            this.propagatedWavefront = false;
            this.emissionPosition = Vec3.ZERO;
            this.emissionMotion = new ManagedDopplerMotion(Vec3.ZERO, 0L, false);
            this.sourceExposureCapsule = null;
            this.propagationDescriptor = null;
            this.propagationTimingEpoch = 0L;
        }

        private ActiveTransient(ManagedTrainWhistleSound sound, TrainWhistleProfile profile,
                                long startTick, boolean manual, UUID trainId,
                                ResourceLocation dimension, String logicalKey,
                                ApproachKey approachKey, double currentDirectAmplitude,
                                Vec3 emissionPosition, ManagedDopplerMotion emissionMotion,
                                AcousticCapsule sourceExposureCapsule,
                                AcousticPropagationDescriptor propagationDescriptor,
                                long propagationTimingEpoch) {
            this.sound = sound;
            this.interpolator = null;
            this.profile = profile;
            this.startTick = startTick;
            this.manual = manual;
            this.trainId = trainId;
            this.dimension = dimension;
            this.logicalKey = logicalKey;
            this.approachKey = approachKey;
            this.currentDirectAmplitude = currentDirectAmplitude;
            this.lastMotion = null;
            this.propagatedWavefront = true;
            this.emissionPosition = emissionPosition;
            this.emissionMotion = emissionMotion;
            this.sourceExposureCapsule = sourceExposureCapsule;
            this.propagationDescriptor = propagationDescriptor;
            this.propagationTimingEpoch = propagationTimingEpoch;
        }

        /**
         * Factory for the propagated form, used by playPropagatedTransient.
         */
        private static ActiveTransient propagated(ManagedTrainWhistleSound sound,
                                                  TrainWhistleProfile profile,
                                                  long startTick, boolean manual,
                                                  UUID trainId, ResourceLocation dimension,
                                                  String logicalKey,
                                                  ApproachKey approachKey,
                                                  double currentDirectAmplitude,
                                                  Vec3 emissionPosition,
                                                  ManagedDopplerMotion emissionMotion,
                                                  AcousticCapsule sourceExposureCapsule,
                                                  AcousticPropagationDescriptor propagationDescriptor,
                                                  long propagationTimingEpoch) {
            return new ActiveTransient(sound, profile, startTick, manual, trainId,
                    dimension, logicalKey, approachKey, currentDirectAmplitude,
                    emissionPosition, emissionMotion, sourceExposureCapsule,
                    propagationDescriptor, propagationTimingEpoch);
        }
    }

    /**
     * Collects the voices of one logical key: energy shares for the budget request, and the sounds
     * that receive its scale.
     */
    private static final class MixGroup {
        private final TrainSoundscapeEnergyBudget.LogicalOwner owner;
        private final List<TrainSoundscapeEnergyBudget.VoiceShare> shares = new ArrayList<>();
        private final List<ManagedTrainWhistleSound> sounds = new ArrayList<>();

        private MixGroup(TrainSoundscapeEnergyBudget.LogicalOwner owner) {
            this.owner = owner;
        }

        private void add(String voiceKey, double amplitude, ManagedTrainWhistleSound sound) {
            // The share is energy, the square of the amplitude: amplitude 0.5 adds 0.25.
            shares.add(new TrainSoundscapeEnergyBudget.VoiceShare(voiceKey, amplitude * amplitude));
            sounds.add(sound);
        }
    }
}
