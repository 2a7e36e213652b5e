/*
 * Keeps client-side state for stationary whistles reported by server payloads and turns it, each
 * client tick, into at most four looping voices and two one-shot chiff voices. accept merges
 * payload states into STATES, keyed by dimension and block position, skips older revisions and
 * starts fades for removed whistles. onClientTick measures each whistle's distance and the
 * amplitude the native whistle sound does not already cover, then picks loop voices, plays pending
 * chiffs and submits energy-budget requests. A level change, an audio context epoch change or the
 * enabled flags clear or reset voices, and a removed state is dropped only after its sound has
 * stopped and its fade has finished.
 */
package com.brivenia.soundphysics.integration.create.client;

import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.integration.create.CreateTrainCompatibility;
import com.brivenia.soundphysics.integration.create.network.CreateStationaryWhistlePayload;
import com.brivenia.soundphysics.longrange.StationaryWhistleKey;
import com.brivenia.soundphysics.longrange.StationaryWhistleMath;
import com.brivenia.soundphysics.longrange.TrainSoundscapeEnergyBudget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class CreateStationaryWhistleClient {
    private static final ResourceLocation HIGH = marker("create_stationary_whistle_high_long_range");
    private static final ResourceLocation MEDIUM = marker("create_stationary_whistle_long_range");
    private static final ResourceLocation LOW = marker("create_stationary_whistle_low_long_range");
    private static final ResourceLocation CHIFF = marker("create_stationary_whistle_chiff_long_range");
    /**
     * Per-whistle logical state; an entry outlives its sound until it is both marked removed and
     * silent.
     */
    private static final Map<StationaryWhistleKey, ClientState> STATES = new HashMap<>();
    /**
     * Keys that held a loop voice after the previous tick, passed back into selectVoices as the
     * prior selection.
     */
    private static final Set<StationaryWhistleKey> ACTIVE_LOOPS = new HashSet<>();
    /**
     * One-shot chiffs still playing; onClientTick admits new ones only while fewer than two are
     * here.
     */
    private static final List<ActiveChiff> CHIFFS = new ArrayList<>();
    /**
     * Level that STATES belongs to; any change of identity, including to or from null, wipes all
     * state.
     */
    private static ClientLevel observedLevel;
    /**
     * Zero means no epoch has been seen yet, so the first observation is taken as a baseline and
     * does not count as a rebuild.
     */
    private static long observedAudioEpoch;
    /**
     * Counters read only by diagnosticsLines.
     */
    private static long packets;
    private static long frames;
    private static long staleFrames;
    private static long chiffsPlayed;
    private static long loopVoiceDrops;
    private static long chiffVoiceDrops;

    private CreateStationaryWhistleClient() {}

    public static void accept(CreateStationaryWhistlePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // States are still tracked while the long-range options are off; only the compatibility
        // check and the dimension filter drop payloads.
        if (minecraft.level == null || !CreateTrainCompatibility.supported()
                || !minecraft.level.dimension().location().equals(payload.dimension())) return;
        packets++;
        // On a full frame, a known whistle in this dimension that is absent from the payload fades
        // out through beginRemoval rather than being deleted at once.
        if (payload.fullFrame()) {
            Set<StationaryWhistleKey> retained = payload.states().stream()
                    .map(state -> new StationaryWhistleKey(payload.dimension(), state.position()))
                    .collect(Collectors.toSet());
            STATES.entrySet().stream()
                    .filter(entry -> entry.getKey().dimension().equals(payload.dimension())
                            && !retained.contains(entry.getKey()))
                    .forEach(entry -> entry.getValue().beginRemoval());
        }
        for (CreateStationaryWhistlePayload.State wire : payload.states()) {
            StationaryWhistleKey key = new StationaryWhistleKey(payload.dimension(), wire.position());
            ClientState state = STATES.computeIfAbsent(key, ignored -> new ClientState());
            // A revision equal to the stored one is applied again; only strictly older ones are
            // counted as stale and skipped.
            if (wire.revision() < state.revision) {
                staleFrames++;
                continue;
            }
            state.accept(wire, payload.serverTick());
            // While disabled, the activation is marked as already chiffed, so turning the feature
            // back on does not play chiffs for past activations.
            if (!enabled()) {
                state.lastChiffEpoch = Math.max(state.lastChiffEpoch, wire.activationEpoch());
                state.pendingChiffEpoch = 0L;
            }
            frames++;
            SpraFlightRecorderHooks.stationaryWhistleState(key.toString(), payload.dimension().toString(),
                    wire.revision(), wire.activationEpoch(), wire.active(),
                    "client_payload size=" + wire.size() + " pitch=" + wire.extensionPitch(),
                    minecraft.level.getGameTime());
        }
        // Removals for positions with no known state are ignored.
        payload.removals().forEach(position -> {
            ClientState state = STATES.get(new StationaryWhistleKey(payload.dimension(), position));
            if (state != null) state.beginRemoval();
        });
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level != observedLevel) {
            clear();
            observedLevel = level;
        }
        // Without a player, or while disabled, voices are silenced but logical state is kept.
        if (level == null || minecraft.player == null || !enabled()) {
            clearVoices();
            return;
        }

        long audioEpoch = OpenAlContextLifecycle.epoch();
        // A changed epoch after the first observation means the OpenAL context was rebuilt, so
        // every voice must be recreated.
        if (observedAudioEpoch != 0L && audioEpoch != observedAudioEpoch) onAudioContextReconstructed();
        observedAudioEpoch = audioEpoch;

        long tick = level.getGameTime();
        CreateStationaryWhistleNativeHeartbeat.prune(tick);
        // Frees chiff slots whose sound ended or that the sound manager no longer plays.
        CHIFFS.removeIf(active -> active.sound().isStopped()
                || !minecraft.getSoundManager().isActive(active.sound()));
        Vec3 listener = minecraft.gameRenderer.getMainCamera().getPosition();
        List<StationaryWhistleMath.Candidate<StationaryWhistleKey>> candidates = new ArrayList<>();
        List<ChiffCandidate> chiffCandidates = new ArrayList<>();

        for (Map.Entry<StationaryWhistleKey, ClientState> entry : STATES.entrySet()) {
            ClientState state = entry.getValue();
            Vec3 position = Vec3.atCenterOf(entry.getKey().position());
            state.distance = position.distanceTo(listener);
            double desired = state.active
                    ? StationaryWhistleMath.directAmplitude(state.distance)
                            * SoundPhysicsMod.CONFIG.stationaryWhistleLevel.get()
                    : 0.0;
            CreateStationaryWhistleNativeHeartbeat.Snapshot nativeSnapshot =
                    CreateStationaryWhistleNativeHeartbeat.snapshot(entry.getKey(), tick, state.distance);
            state.nativePower = nativeSnapshot.creditedPower();
            // Energy already heard from the native sound is subtracted: desired 0.5 with native
            // power 0.09 gives sqrt(0.25 - 0.09) = 0.4, and native power of 0.25 or more gives 0.
            state.virtualAmplitude = Math.sqrt(Math.max(0.0, desired * desired - state.nativePower));
            state.targetDirectAmplitude = state.active ? state.virtualAmplitude : 0.0;
            // An inactive state has a virtual amplitude of 0, so a fading loop competes with
            // priority currentDirectAmplitude * 0.01 and ranks far below active loops of similar
            // loudness.
            if ((state.active && state.targetDirectAmplitude > 0.0) || (state.sound != null && state.fadeRemaining > 0)) {
                candidates.add(new StationaryWhistleMath.Candidate<>(entry.getKey(),
                        Math.max(state.virtualAmplitude, state.currentDirectAmplitude * 0.01)));
            }
            // A chiff is due when a newer activation epoch is pending than the last one played.
            if (state.active && state.pendingChiffEpoch > state.lastChiffEpoch) {
                chiffCandidates.add(new ChiffCandidate(entry.getKey(), state, state.virtualAmplitude));
            }
        }

        Set<StationaryWhistleKey> selected = StationaryWhistleMath.selectVoices(candidates, ACTIVE_LOOPS, 4);
        // Every candidate that is not selected counts as one dropped loop voice.
        loopVoiceDrops += Math.max(0, candidates.size() - selected.size());
        // Every state is ticked, so an unselected one with a sound gets stopped.
        for (Map.Entry<StationaryWhistleKey, ClientState> entry : STATES.entrySet()) {
            tickLoop(minecraft, entry.getKey(), entry.getValue(), selected.contains(entry.getKey()));
        }
        ACTIVE_LOOPS.clear();
        ACTIVE_LOOPS.addAll(selected);

        // Loudest virtual amplitude first, with the key string as a tie-break so the order does
        // not depend on hash order.
        chiffCandidates.sort(Comparator.<ChiffCandidate>comparingDouble(
                candidate -> candidate.priority()).reversed()
                .thenComparing(candidate -> candidate.key().toString()));
        for (ChiffCandidate candidate : chiffCandidates) {
            // The two-slot cap includes chiffs already playing. A dropped candidate keeps its
            // pending epoch and is tried again on later ticks while it stays active.
            if (CHIFFS.size() >= 2) {
                chiffVoiceDrops++;
                continue;
            }
            playChiff(minecraft, candidate.key(), candidate.state());
        }

        submitMixGroups();
        // Runs after tickLoop so that loops which finished fading this tick can be removed at
        // once.
        STATES.entrySet().removeIf(entry -> entry.getValue().removed
                && entry.getValue().sound == null
                && entry.getValue().fadeRemaining <= 0);
    }

    private static void tickLoop(Minecraft minecraft, StationaryWhistleKey key, ClientState state, boolean selected) {
        if (!selected) {
            if (state.sound != null) stop(state);
            return;
        }
        if (state.active) {
            state.fadeRemaining = 0;
            // Exponential approach of 25% per tick: from 0 toward 0.4 the values are 0.1, then
            // 0.175, then 0.23125.
            state.currentDirectAmplitude += (state.targetDirectAmplitude - state.currentDirectAmplitude) * 0.25;
        } else {
            // A fade that has run out stops the sound; this is also the path for an inactive state
            // that never faded.
            if (state.fadeRemaining <= 0) {
                stop(state);
                return;
            }
            state.fadeRemaining--;
            // Linear fade over 8 ticks: from 0.4 the first tick gives 0.35 (7/8) and the eighth
            // gives 0.
            state.currentDirectAmplitude = state.fadeStartDirectAmplitude
                    * state.fadeRemaining / 8.0;
        }
        boolean startSound = false;
        // Only an active state above the threshold starts a new sound; a fading state never
        // restarts one.
        if (state.sound == null && state.active && state.currentDirectAmplitude > 0.0001) {
            state.sound = new ManagedStationaryWhistleSound(loopMarker(state.size), key, true, Integer.MAX_VALUE);
            startSound = true;
        }
        if (state.sound != null) {
            state.sound.update(Vec3.atCenterOf(key.position()),
                    (float) StationaryWhistleMath.markerVolume(state.currentDirectAmplitude, state.distance),
                    StationaryWhistleMath.pitch(state.extensionPitch), state.currentDirectAmplitude);
            // The sound is updated before it is played, so its first playback already has the
            // current position, volume and pitch.
            if (startSound) minecraft.getSoundManager().play(state.sound);
        }
    }

    private static void playChiff(Minecraft minecraft, StationaryWhistleKey key, ClientState state) {
        // The epoch is consumed before the loudness check, so a chiff that is too quiet is skipped
        // for good rather than retried.
        state.lastChiffEpoch = state.pendingChiffEpoch;
        state.pendingChiffEpoch = 0L;
        double amplitude = StationaryWhistleMath.chiffDirectAmplitude(state.virtualAmplitude, state.distance);
        if (amplitude <= 0.0001) return;
        ManagedStationaryWhistleSound chiff = new ManagedStationaryWhistleSound(CHIFF, key, false, 40);
        chiff.update(Vec3.atCenterOf(key.position()),
                (float) StationaryWhistleMath.chiffMarkerVolume(amplitude, state.distance),
                StationaryWhistleMath.chiffPitch(state.size, state.extensionPitch), amplitude);
        // The epoch in the logical key gives each chiff its own budget request.
        CHIFFS.add(new ActiveChiff(chiff, "stationary_chiff:" + key + "@" + state.lastChiffEpoch, amplitude));
        minecraft.getSoundManager().play(chiff);
        chiffsPlayed++;
    }

    public static void resetForLifecycle() {
        clear();
        // Forgetting the level makes the next tick treat the current level as new and clear again.
        observedLevel = null;
    }

    public static void onLongRangeDisabled() {
        clearVoices();
        STATES.values().forEach(state -> {
            // Pending chiffs are marked as played so they do not fire when the feature comes back
            // on.
            state.lastChiffEpoch = Math.max(state.lastChiffEpoch, state.pendingChiffEpoch);
            state.pendingChiffEpoch = 0L;
        });
    }

    public static void resetAudioPresentationForLifecycle() {
        onAudioContextReconstructed();
        // Resetting the epoch makes the next tick take the current epoch as a baseline and not
        // trigger another rebuild.
        observedAudioEpoch = 0L;
    }

    public static List<String> diagnosticsLines() {
        return List.of("Create stationary whistles client: packets=" + packets
                + " frames=" + frames + " stale=" + staleFrames
                + " logical=" + STATES.size() + " loops=" + ACTIVE_LOOPS.size() + "/4"
                + " chiffs=" + CHIFFS.size() + "/2"
                + " chiffsPlayed=" + chiffsPlayed
                + " loopDrops=" + loopVoiceDrops + " chiffDrops=" + chiffVoiceDrops);
    }

    private static void onAudioContextReconstructed() {
        clearVoices();
        CreateStationaryWhistleNativeHeartbeat.clear();
        STATES.values().forEach(state -> {
            // Loops restart from zero and ramp back in, and current activations count as chiffed,
            // so no chiff is replayed after the rebuild.
            state.currentDirectAmplitude = 0.0;
            state.lastChiffEpoch = Math.max(state.lastChiffEpoch, state.activationEpoch);
            state.pendingChiffEpoch = 0L;
        });
    }

    /**
     * Leaves the fade counter untouched; a fading state whose sound is stopped is later cleaned up
     * through the fade path.
     */
    private static void stop(ClientState state) {
        if (state.sound != null) {
            Minecraft.getInstance().getSoundManager().stop(state.sound);
            state.sound.finish();
            state.sound = null;
        }
        state.currentDirectAmplitude = 0.0;
    }

    private static void clearVoices() {
        STATES.values().forEach(CreateStationaryWhistleClient::stop);
        CHIFFS.forEach(active -> {
            Minecraft.getInstance().getSoundManager().stop(active.sound());
            active.sound().finish();
        });
        CHIFFS.clear();
        // Emptying ACTIVE_LOOPS means the next selection starts with no prior set.
        ACTIVE_LOOPS.clear();
    }

    private static void clear() {
        clearVoices();
        STATES.clear();
        CreateStationaryWhistleNativeHeartbeat.clear();
        // Zeroing the epoch stops the next tick from mistaking a fresh start for a context
        // rebuild.
        observedAudioEpoch = 0L;
    }

    /**
     * Requires all three config flags and compatibility support; a null CONFIG counts as disabled.
     */
    private static boolean enabled() {
        return SoundPhysicsMod.CONFIG != null
                && SoundPhysicsMod.CONFIG.longRangeEmittersEnabled.get()
                && SoundPhysicsMod.CONFIG.createTrainLongRangeEnabled.get()
                && SoundPhysicsMod.CONFIG.stationaryWhistleLongRangeEnabled.get()
                && CreateTrainCompatibility.supported();
    }

    private static ResourceLocation loopMarker(int size) {
        // Size 0 maps to HIGH and 2 to LOW; 1 and any other value map to MEDIUM.
        return size == 0 ? HIGH : size == 2 ? LOW : MEDIUM;
    }

    private static ResourceLocation marker(String path) {
        return ResourceLocation.fromNamespaceAndPath("sound_physics_remastered", path);
    }

    /**
     * Loops go to the WHISTLE pool with energy equal to current amplitude squared, and chiffs go
     * to the TRANSIENT pool with the amplitude fixed when they were played. The mix client is
     * given each sound's applyBudgetScale to apply the result.
     */
    private static void submitMixGroups() {
        for (Map.Entry<StationaryWhistleKey, ClientState> entry : STATES.entrySet()) {
            ClientState state = entry.getValue();
            if (state.sound == null || state.currentDirectAmplitude <= 0.0) continue;
            String logicalKey = "stationary_loop:" + entry.getKey();
            TrainSoundscapeEnergyBudget.LogicalRequest request = TrainSoundscapeEnergyBudget.LogicalRequest.fromVoices(
                    logicalKey, TrainSoundscapeEnergyBudget.Pool.WHISTLE, null,
                    List.of(new TrainSoundscapeEnergyBudget.VoiceShare(
                            logicalKey + ":voice", state.currentDirectAmplitude * state.currentDirectAmplitude)));
            CreateTrainSoundscapeMixClient.submit(request, state.sound::applyBudgetScale);
        }
        for (ActiveChiff active : CHIFFS) {
            if (active.directAmplitude() <= 0.0) continue;
            TrainSoundscapeEnergyBudget.LogicalRequest request = TrainSoundscapeEnergyBudget.LogicalRequest.fromVoices(
                    active.logicalKey(), TrainSoundscapeEnergyBudget.Pool.TRANSIENT, null,
                    List.of(new TrainSoundscapeEnergyBudget.VoiceShare(
                            active.logicalKey() + ":voice", active.directAmplitude() * active.directAmplitude())));
            CreateTrainSoundscapeMixClient.submit(request, active.sound()::applyBudgetScale);
        }
    }

    private record ChiffCandidate(StationaryWhistleKey key, ClientState state, double priority) {
    }

    private record ActiveChiff(ManagedStationaryWhistleSound sound, String logicalKey, double directAmplitude) {
    }

    private static final class ClientState {
        private int revision;
        private long activationEpoch;
        /**
         * Defaults to 1, the MEDIUM loop marker, until a payload sets it.
         */
        private int size = 1;
        private int extensionPitch;
        private boolean active;
        private boolean removed;
        private long lastServerTick;
        private long lastChiffEpoch;
        private long pendingChiffEpoch;
        private double distance;
        private double nativePower;
        private double virtualAmplitude;
        private double targetDirectAmplitude;
        private double currentDirectAmplitude;
        private double fadeStartDirectAmplitude;
        private int fadeRemaining;
        private ManagedStationaryWhistleSound sound;

        private void accept(CreateStationaryWhistlePayload.State wire, long serverTick) {
            boolean wasActive = active;
            revision = wire.revision();
            activationEpoch = wire.activationEpoch();
            size = wire.size();
            extensionPitch = wire.extensionPitch();
            active = wire.active();
            // An update for the whistle cancels a pending removal.
            removed = false;
            lastServerTick = serverTick;
            // Example: an active whistle with epoch 5 and last chiff 3 sets pending to 5; a fresh
            // off-to-on transition always sets pending, even for an epoch already played.
            if (active && (!wasActive || activationEpoch > lastChiffEpoch)) pendingChiffEpoch = activationEpoch;
            // Only an active-to-inactive transition starts a fade; an already inactive state is
            // left alone.
            if (!active && wasActive) beginFade();
        }

        private void beginRemoval() {
            removed = true;
            // An inactive whistle is only flagged, since it is already silent or fading.
            if (active) {
                active = false;
                beginFade();
            }
        }

        private void beginFade() {
            // The fade starts from whatever amplitude the loop has reached, so a loop that was
            // still ramping up fades from that partial level.
            fadeStartDirectAmplitude = currentDirectAmplitude;
            fadeRemaining = 8;
            targetDirectAmplitude = 0.0;
        }
    }
}
