/*
 * Gathers a text diagnostic report of the client's sound state, player surroundings, propeller and
 * thruster emitters, occlusion, Doppler and config as key=value lines. collectSnapshot runs each
 * section builder through addSection, which writes a bracketed header, the section's lines and a
 * blank line. addSection turns any exception into an error block, so later sections still run.
 * Several sections share one active-sound scan: soundEngineState reads the engine's collections
 * through accessor casts, activeSounds classifies each playing instance, and activePropellerSounds
 * keeps the nearest propeller-like ones. Values that cannot be read are written through unknown
 * with a reason instead of being left out, and numbers are formatted with Locale.ROOT to three
 * decimals.
 */
package com.brivenia.soundphysics.tuning;

import com.google.common.collect.Multimap;
import com.mojang.blaze3d.audio.ListenerTransform;
import com.brivenia.soundphysics.AudioSourceRecovery;
import com.brivenia.soundphysics.ConfigDiagnostics;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.doppler.DopplerEngine;
import com.brivenia.soundphysics.integration.create.contraption.CreateContraptionAcousticIntegration;
import com.brivenia.soundphysics.integration.sable.SableAcousticIntegration;
import com.brivenia.soundphysics.mixin.SoundEngineAccessor;
import com.brivenia.soundphysics.mixin.SoundManagerAccessor;
import com.brivenia.soundphysics.propeller.PropellerLargeEmitterOcclusion;
import com.brivenia.soundphysics.propeller.PropellerOutsideExposure;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;

/**
 * Its only fields are static constants, and the sections read live client state each time they are
 * called, so two snapshots taken at different moments can differ.
 */
public final class SpraTuningSnapshotCollector {
    /**
     * Half-width of the block cube scanned by localCounts: 3 gives offsets -3..3, so 7 blocks per
     * side and 343 block states read per scan.
     */
    private static final int LOCAL_RADIUS = 3;
    /**
     * The nearest-first propeller list is cut to this many entries, and the same number is passed
     * as the limit to the occlusion, thruster and Doppler diagnostics.
     */
    private static final int MAX_PROPELLER_SOURCES = 16;

    public List<String> collectSnapshot() {
        List<String> lines = new ArrayList<>();
        // This call order is the order of the report; WARNINGS comes last and repeats the
        // propeller and occlusion lookups rather than reusing the results of earlier sections.
        addSection(lines, "PATCH", this::patchLines);
        addSection(lines, "PLAYER_CONTEXT", this::playerContextLines);
        addSection(lines, "LOCAL_ENVIRONMENT", this::localEnvironmentLines);
        addSection(lines, "AUDIO_CONTEXT", this::audioContextLines);
        addSection(lines, "PROP_SOURCES", this::propellerSourceLines);
        addSection(lines, "THRUSTER_SOURCES", this::thrusterSourceLines);
        addSection(lines, "OCCLUSION_RESULTS", this::occlusionLines);
        addSection(lines, "SHELTER_OUTSIDE", this::shelterOutsideLines);
        addSection(lines, "CREATE_CONTRAPTIONS", this::createContraptionLines);
        addSection(lines, "DOPPLER_CONTEXT", this::dopplerLines);
        addSection(lines, "CONFIG", this::configLines);
        addSection(lines, "WARNINGS", this::warningLines);
        // Returns an unmodifiable copy, so callers cannot append to the report; because every
        // section ends with an empty line, the list always ends with "".
        return List.copyOf(lines);
    }

    /**
     * Builds a short two-line context (dimension and player position) for a note; any failure
     * yields UNKNOWN lines plus the error text instead of an exception.
     */
    public List<String> collectNoteContext() {
        try {
            Minecraft client = Minecraft.getInstance();
            ClientLevel level = client.level;
            LocalPlayer player = client.player;
            // Before a world is joined, level and player are null; both keys are still written, so
            // the note keeps the same shape.
            if (level == null || player == null) {
                return List.of(
                        unknown("dimension", "client_level_or_player_unavailable"),
                        unknown("player_pos", "client_level_or_player_unavailable")
                );
            }
            return List.of(
                    "dimension=" + level.dimension().location(),
                    "player_pos=" + formatVec(player.position())
            );
        } catch (Throwable throwable) {
            return List.of(
                    unknown("dimension", "note_context_failed"),
                    unknown("player_pos", "note_context_failed"),
                    "note_context_error=" + safeError(throwable)
            );
        }
    }

    /**
     * Writes "[name]" first, so a section's header appears even when its builder fails.
     * supplier.get() builds the whole list before addAll, so a throwing builder adds none of its
     * partial lines, only the SECTION_ERROR block with the section name and one-line error text.
     * Catching Throwable keeps one broken section from stopping the rest of collectSnapshot.
     */
    private void addSection(List<String> lines, String name, Supplier<List<String>> supplier) {
        lines.add("[" + name + "]");
        try {
            lines.addAll(supplier.get());
        } catch (Throwable throwable) {
            lines.add("[SECTION_ERROR]");
            lines.add("section=" + name);
            lines.add("error=" + safeError(throwable));
        }
        // The separating blank line is added on both success and failure.
        lines.add("");
    }

    private List<String> patchLines() {
        List<String> lines = new ArrayList<>();
        lines.add("SPRA_PATCH_ID=cluster1-svc-train-doppler-reliability-final-writer-createpropulsion-v1");
        // modVersion returns an UNKNOWN text when no loaded container has that mod id, rather than
        // throwing.
        lines.add("mod_version=" + modVersion("sound_physics_remastered"));
        lines.add("minecraft_version=" + SharedConstants.getCurrentVersion().getName());
        lines.add("neoforge_version=" + modVersion("neoforge"));
        lines.add("side=client_command");
        lines.add("dist=" + FMLLoader.getDist());
        lines.add("client_connection=" + clientConnectionText());
        lines.add("game_directory=" + FMLLoader.getGamePath().toAbsolutePath());
        // The git fields are always written as UNKNOWN because nothing in this class reads them;
        // keeping the keys gives every report the same key set.
        lines.add(unknown("git_branch", "not_collected_from_minecraft"));
        lines.add(unknown("git_commit", "not_collected_from_minecraft"));
        return lines;
    }

    /**
     * Feet-based values use blockPosition(), while eye-based lookups use BlockPos.containing on
     * the exact eye vector, so the feet and eye checks can land in different blocks.
     */
    private List<String> playerContextLines() {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        LocalPlayer player = client.player;
        if (level == null || player == null) {
            return List.of(unknown("player_context", "client_level_or_player_unavailable"));
        }
        BlockPos blockPos = player.blockPosition();
        Vec3 eyePos = player.getEyePosition();
        BlockPos eyeBlockPos = BlockPos.containing(eyePos);
        Entity camera = client.getCameraEntity();
        List<String> lines = new ArrayList<>();
        lines.add("dimension=" + level.dimension().location());
        lines.add("game_time=" + level.getGameTime());
        lines.add("day_time=" + level.getDayTime());
        lines.add("weather_raining=" + level.isRaining());
        lines.add("weather_thundering=" + level.isThundering());
        lines.add("player_uuid=" + player.getUUID());
        lines.add("player_name=" + player.getGameProfile().getName());
        // Block coordinates are printed as raw integers, unlike the three-decimal doubles from
        // formatVec.
        lines.add("player_block_pos=" + blockPos.getX() + ", " + blockPos.getY() + ", " + blockPos.getZ());
        lines.add("player_exact_pos=" + formatVec(player.position()));
        lines.add("eye_position=" + formatVec(eyePos));
        lines.add("yaw=" + format(player.getYRot()));
        lines.add("pitch=" + format(player.getXRot()));
        // cameraText compares by reference, so same_as_player is true only when the camera entity
        // is the player object itself.
        lines.add("camera_entity=" + cameraText(player, camera));
        lines.add("biome_at_player=" + biomeText(level, blockPos));
        lines.add("block_light_at_player=" + level.getBrightness(LightLayer.BLOCK, blockPos));
        lines.add("sky_light_at_player=" + level.getBrightness(LightLayer.SKY, blockPos));
        lines.add("can_see_sky_at_player=" + level.canSeeSky(blockPos));
        lines.add("can_see_sky_at_eye=" + level.canSeeSky(eyeBlockPos));
        // fluidText prints "empty" when there is no fluid, so this pair shows whether the feet and
        // the eye are in a fluid.
        lines.add("fluid_state_at_player=" + fluidText(level.getFluidState(blockPos)));
        lines.add("fluid_state_at_eye=" + fluidText(level.getFluidState(eyeBlockPos)));
        lines.add("underwater=" + player.isEyeInFluid(FluidTags.WATER));
        return lines;
    }

    /**
     * Uses the same null guard as the player section; the scan is centered on the feet block, not
     * the eye block.
     */
    private List<String> localEnvironmentLines() {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        LocalPlayer player = client.player;
        if (level == null || player == null) {
            return List.of(unknown("local_environment", "client_level_or_player_unavailable"));
        }
        BlockPos listener = player.blockPosition();
        BlockPos eye = BlockPos.containing(player.getEyePosition());
        // The counts overlap: a glass block that renders solid is counted under both solid and
        // glass, so the categories need not add up to 343.
        LocalCounts counts = localCounts(level, listener);
        List<String> lines = new ArrayList<>();
        lines.add("listener_block=" + blockText(level, listener));
        lines.add("block_below=" + blockText(level, listener.below()));
        lines.add("block_at_eye=" + blockText(level, eye));
        lines.add("scan_radius_blocks=" + LOCAL_RADIUS);
        lines.add("nearby_solid_count=" + counts.solid);
        lines.add("nearby_air_count=" + counts.air);
        lines.add("nearby_glass_count=" + counts.glass);
        lines.add("nearby_leaves_count=" + counts.leaves);
        lines.add("nearby_door_trapdoor_count=" + counts.doorsAndTrapdoors);
        lines.add("open_door_trapdoor_count=" + counts.openDoorsAndTrapdoors);
        lines.add("closed_door_trapdoor_count=" + counts.closedDoorsAndTrapdoors);
        return lines;
    }

    /**
     * The two try blocks are independent: if the accessor casts fail, the listener transform lines
     * are still written, and the reverse also holds.
     */
    private List<String> audioContextLines() {
        Minecraft client = Minecraft.getInstance();
        List<String> lines = new ArrayList<>();
        try {
            SoundEngineState state = soundEngineState(client);
            List<ActiveSound> activeSounds = activeSounds(state);
            // Counted over the full scan, unlike the propeller section, which is capped at
            // MAX_PROPELLER_SOURCES.
            long propellerLike = activeSounds.stream().filter(ActiveSound::propellerLike).count();
            lines.add("active_sound_count=" + activeSounds.size());
            lines.add("active_propeller_like_sound_count=" + propellerLike);
            // propellerLike is a filtered count of the same list, so it cannot exceed its size;
            // the max with 0 only guards the subtraction. For example, 12 active sounds with 3
            // propeller-like gives 9.
            lines.add("active_non_propeller_sound_count=" + Math.max(0L, activeSounds.size() - propellerLike));
            // instanceBySource is a Guava Multimap, whose size() counts source-to-instance pairs
            // rather than distinct categories.
            lines.add("active_by_source_count=" + state.instanceBySource().size());
            lines.add("ticking_sound_count=" + state.tickingSounds().size());
            lines.add("queued_sound_count=" + state.queuedSounds().size());
            lines.add("sound_delete_time_count=" + state.soundDeleteTime().size());
        } catch (Throwable throwable) {
            lines.add(unknown("active_sound_count", "sound_engine_accessor_failed"));
            lines.add(unknown("active_propeller_like_sound_count", "sound_engine_accessor_failed"));
            lines.add(unknown("active_non_propeller_sound_count", "sound_engine_accessor_failed"));
            lines.add("sound_engine_accessor_error=" + safeError(throwable));
        }
        try {
            ListenerTransform transform = client.getSoundManager().getListenerTransform();
            lines.add("listener_position=" + formatVec(transform.position()));
            lines.add("listener_forward=" + formatVec(transform.forward()));
            lines.add("listener_up=" + formatVec(transform.up()));
        } catch (Throwable throwable) {
            lines.add(unknown("listener_position", "listener_transform_unavailable"));
        }
        // This is the same call that DOPPLER_CONTEXT prints as doppler_listener.
        lines.add("listener_velocity=" + DopplerEngine.listenerDiagnosticsText());
        lines.add("sound_engine_paused=" + client.isPaused());
        // Writes one line per SoundSource constant, or a single UNKNOWN master_volume line when
        // options are missing.
        addVolumeLines(client, lines);
        lines.add("openal_source_state=UNKNOWN reason=not_safely_readable_from_snapshot_command");
        lines.add("sound_physics_audio=" + SoundPhysics.audioStatusText());
        lines.add("audio_recovery=" + AudioSourceRecovery.sourcesText());
        return lines;
    }

    /**
     * Exceptions from the engine scan are not caught here; they reach addSection and replace this
     * whole section with an error block.
     */
    private List<String> propellerSourceLines() {
        Minecraft client = Minecraft.getInstance();
        List<ActiveSound> propellers = activePropellerSounds(client);
        List<String> lines = new ArrayList<>();
        lines.add("max_sources=" + MAX_PROPELLER_SOURCES);
        lines.add("showing=" + propellers.size());
        if (propellers.isEmpty()) {
            lines.add("propeller_sources=none");
            return lines;
        }
        // index is zero-based and follows the nearest-first order, so source_index=0 is the
        // closest propeller-like sound at scan time.
        int index = 0;
        for (ActiveSound active : propellers) {
            SoundInstance sound = active.sound();
            SoundPhysicsSoundPolicy.SoundContext context = active.context();
            lines.add("source_index=" + index);
            lines.add(unknown("source_id", "not_safely_read_from_sound_engine_snapshot"));
            lines.add("sound_id=" + active.soundId());
            lines.add("sound_category=" + sound.getSource());
            // Reports the strict known-propeller check, so a sound listed only as a candidate
            // prints false here.
            lines.add("resolved_is_propeller=" + SoundPhysicsSoundPolicy.isKnownPropeller(context));
            lines.add("recognition_reason=" + active.recognitionReason());
            lines.add("position=" + formatVec(active.position()));
            lines.add("distance_to_listener=" + distanceText(active.distanceToListener()));
            lines.add("source_velocity=UNKNOWN reason=use_doppler_context_for_tracked_velocity");
            lines.add("relative_velocity_to_listener=UNKNOWN reason=use_doppler_context_for_tracked_velocity");
            lines.add("volume=" + format(sound.getVolume()));
            lines.add("pitch=" + format(sound.getPitch()));
            // Prints UNKNOWN when the context has not resolved spatial semantics, NONE when it has
            // and reports no attenuation, and LINEAR otherwise; LINEAR is chosen by elimination,
            // not read from the sound.
            lines.add("attenuation_type=" + (!context.spatialSemanticsResolved() ? "UNKNOWN" : context.noAttenuation() ? "NONE" : "LINEAR"));
            lines.add("attenuation_distance=UNKNOWN reason=minecraft_sound_instance_does_not_expose_distance");
            lines.add("resolved_underlying_looping=" + context.underlyingLooping());
            lines.add("age_ticks=UNKNOWN reason=minecraft_sound_instance_age_not_exposed");
            lines.add("sublevel_present=UNKNOWN reason=not_deep_reflected_in_v1");
            lines.add("sublevel_id=UNKNOWN reason=not_deep_reflected_in_v1");
            lines.add("sublevel_position=UNKNOWN reason=not_deep_reflected_in_v1");
            lines.add("sublevel_velocity=UNKNOWN reason=not_deep_reflected_in_v1");
            lines.add("source_original_position=UNKNOWN reason=not_deep_reflected_in_v1");
            lines.add("source_transformed_position=UNKNOWN reason=not_deep_reflected_in_v1");
            lines.add("source_relative_position=UNKNOWN reason=not_deep_reflected_in_v1");
            // An empty line separates one source's block from the next.
            lines.add("");
            index++;
        }
        return lines;
    }

    /**
     * The listener position is read once and reused for every snapshot's distance and
     * listener_pos, so all entries share one reference point.
     */
    private List<String> occlusionLines() {
        Vec3 listener = listenerPosition();
        List<PropellerLargeEmitterOcclusion.DiagnosticSnapshot> snapshots =
                PropellerLargeEmitterOcclusion.diagnosticSnapshots(listener, MAX_PROPELLER_SOURCES);
        List<String> lines = new ArrayList<>();
        lines.add("tracked_large_emitter_sources=" + snapshots.size());
        if (snapshots.isEmpty()) {
            lines.add("large_emitter_results=none");
            return lines;
        }
        for (PropellerLargeEmitterOcclusion.DiagnosticSnapshot snapshot : snapshots) {
            PropellerLargeEmitterOcclusion.Result result = snapshot.result();
            lines.add("source=" + snapshot.sourceId());
            lines.add("sound=" + snapshot.sound());
            lines.add("loop_identity_key=" + snapshot.identityFields());
            // Prints true only when the identity text contains the literal "propellerGroupId=";
            // any other identity format prints false.
            lines.add("identity_stable=" + snapshot.identityFields().contains("propellerGroupId="));
            lines.add("last_known_source_id=" + snapshot.sourceId());
            lines.add("last_known_sound_id=" + snapshot.sound());
            lines.add("reuse_restart_count=UNKNOWN reason=not_tracked");
            // A missing result counts as not applied.
            lines.add("result_applied=" + (result != null && result.applied()));
            // source_pos and propeller_center both print snapshot.center(), so the two values are
            // always equal in this output.
            lines.add("source_pos=" + formatVec(snapshot.center()));
            lines.add("listener_pos=" + formatVec(listener));
            lines.add("propeller_center=" + formatVec(snapshot.center()));
            lines.add("propeller_axis=" + formatVec(snapshot.axis()));
            lines.add("propeller_radius=" + format(snapshot.radius()));
            // Perpendicular distance from the listener to the plane through the center, with the
            // axis as the plane's normal; it is not the distance to the disk's edge.
            lines.add("distance_to_disk=" + distanceToDiskPlane(snapshot.center(), snapshot.axis(), listener));
            // Without a cached result only two UNKNOWN keys are written, so the entry lacks the
            // sample, gain and cache lines that addOcclusionResultLines would add.
            if (result == null) {
                lines.add(unknown("evaluated_sample_count", "no_cached_large_emitter_result"));
                lines.add(unknown("effective_occlusion", "no_cached_large_emitter_result"));
            } else {
                addOcclusionResultLines(lines, snapshot, result);
            }
            lines.add("");
        }
        return lines;
    }

    /**
     * Sable diagnostics are requested only when a mod with id "sable" is loaded; otherwise the
     * line reads sable_loaded=false.
     */
    private List<String> shelterOutsideLines() {
        List<String> lines = new ArrayList<>();
        lines.add("outside_exposure_summary=" + PropellerOutsideExposure.diagnosticsSummaryText());
        lines.add("sable_summary=" + sableDiagnosticsText());
        return lines;
    }

    private List<String> createContraptionLines() {
        List<String> lines = new ArrayList<>();
        lines.add(CreateContraptionAcousticIntegration.diagnosticsSummaryText());
        // The summary line comes first without a key prefix, followed by whatever lines the
        // integration returns for the argument 8.
        lines.addAll(CreateContraptionAcousticIntegration.diagnosticsLines(8));
        return lines;
    }

    private List<String> dopplerLines() {
        List<String> lines = new ArrayList<>();
        lines.add("doppler_status=" + DopplerEngine.debugStatusText());
        lines.add("doppler_listener=" + DopplerEngine.listenerDiagnosticsText());
        // Builds a propeller source query with the shared cap and appends its lines unchanged.
        lines.addAll(DopplerEngine.sourcesDiagnosticsLines(DopplerEngine.SourceQuery.propeller(MAX_PROPELLER_SOURCES)));
        return lines;
    }

    private List<String> configLines() {
        List<String> lines = new ArrayList<>();
        // The config directory passed is always the "config" folder under the game path reported
        // by FMLLoader.
        lines.addAll(ConfigDiagnostics.configPathLines(FMLLoader.getGamePath(), FMLLoader.getGamePath().resolve("config")));
        lines.add("Active values:");
        lines.addAll(ConfigDiagnostics.configValueLines());
        return lines;
    }

    /**
     * Repeats the propeller and occlusion lookups instead of reusing earlier sections, so the
     * checks reflect the moment this section runs.
     */
    private List<String> warningLines() {
        List<String> lines = new ArrayList<>();
        List<ActiveSound> propellers;
        try {
            propellers = activePropellerSounds(Minecraft.getInstance());
        } catch (Throwable throwable) {
            // After a failed scan the list is empty, so the no_active_propeller warning below is
            // added next to active_sound_inspection_failed.
            propellers = List.of();
            lines.add("warning=active_sound_inspection_failed");
        }
        // This call has no try block; a failure here reaches addSection and drops the whole
        // warnings section, including any inspection warning already added.
        List<PropellerLargeEmitterOcclusion.DiagnosticSnapshot> occlusionSnapshots =
                PropellerLargeEmitterOcclusion.diagnosticSnapshots(listenerPosition(), MAX_PROPELLER_SOURCES);
        if (propellers.isEmpty()) {
            lines.add("warning=no_active_propeller_sources_near_listener");
        }
        // Fires when the sound scan finds propeller-like sounds but the occlusion tracker returns
        // no snapshots.
        if (!propellers.isEmpty() && occlusionSnapshots.isEmpty()) {
            lines.add("warning=propeller_source_detected_but_no_large_emitter_result");
        }
        boolean anyNearField = occlusionSnapshots.stream()
                .map(PropellerLargeEmitterOcclusion.DiagnosticSnapshot::result)
                .anyMatch(result -> result != null && result.nearFieldApplied());
        // Matches the summary text literally, so it fires only when the outside-exposure summary
        // prints shelterEffective as exactly "1.000"; the summary must keep that format for this
        // warning to work.
        if (anyNearField && PropellerOutsideExposure.diagnosticsSummaryText().contains("shelterEffective=1.000")) {
            lines.add("warning=near_field_active_inside_high_shelter");
        }
        // "warnings=none" is written only when no warning line was added above.
        if (lines.isEmpty()) {
            lines.add("warnings=none");
        }
        return lines;
    }

    /**
     * Casts the sound manager and its engine to the accessor interfaces. If a cast or getter
     * fails, the exception goes to the caller, which handles it its own way: fallback lines, an
     * addSection error, or an unavailable snapshot.
     */
    private static SoundEngineState soundEngineState(Minecraft client) {
        SoundEngine engine = ((SoundManagerAccessor) client.getSoundManager()).getSoundEngine();
        SoundEngineAccessor accessor = (SoundEngineAccessor) engine;
        return new SoundEngineState(
                accessor.getInstanceToChannel(),
                accessor.getInstanceBySource(),
                accessor.getTickingSounds(),
                accessor.getQueuedSounds(),
                accessor.getSoundDeleteTime()
        );
    }

    /**
     * Keeps only propeller-like sounds, sorted nearest first and capped at MAX_PROPELLER_SOURCES.
     * Sorting an ordered stream is stable, so sounds at equal distance keep their scan order.
     */
    private static List<ActiveSound> activePropellerSounds(Minecraft client) {
        return activeSounds(soundEngineState(client)).stream()
                .filter(ActiveSound::propellerLike)
                .sorted(Comparator.comparingDouble(ActiveSound::distanceToListener))
                .limit(MAX_PROPELLER_SOURCES)
                .toList();
    }

    /**
     * Scans only instances that are keys of instanceToChannel; sounds in the ticking, queued or
     * delete-time collections are counted elsewhere but not classified.
     */
    private static List<ActiveSound> activeSounds(SoundEngineState state) {
        Vec3 listener = listenerPosition();
        List<ActiveSound> active = new ArrayList<>();
        for (SoundInstance sound : state.instanceToChannel().keySet()) {
            SoundInstanceResolver.ResolvedSound resolved = SoundInstanceResolver.resolve(sound);
            ResourceLocation soundId = resolved.policySoundId();
            SoundPhysicsSoundPolicy.SoundContext context =
                    SoundPhysicsSoundPolicy.SoundContext.fromResolved(resolved, sound, sound.getSource(), false, false);
            Vec3 position = new Vec3(sound.getX(), sound.getY(), sound.getZ());
            boolean known = SoundPhysicsSoundPolicy.isKnownPropeller(context);
            boolean candidate = SoundPhysicsSoundPolicy.isPropellerCandidate(context);
            // A known match takes precedence: a sound that is both known and a candidate is
            // labeled known_propeller_policy_match.
            String reason = known ? "known_propeller_policy_match" : candidate ? "propeller_candidate_policy_match" : "not_propeller";
            // Plain Euclidean distance from the sound's reported x, y and z to listenerPosition(),
            // which can fall back to the player's position or to the origin.
            double distanceTo = position.distanceTo(listener);
            boolean propellerLike = known || candidate;
            active.add(new ActiveSound(sound, soundId, context, position, distanceTo, propellerLike, reason));
        }
        return List.copyOf(active);
    }

    private List<String> thrusterSourceLines() {
        return CreatePropulsionThrusterAudio.diagnosticsLines(MAX_PROPELLER_SOURCES);
    }

    /**
     * The limit is clamped to 1..64, so 0 becomes 1 and 100 becomes 64. The counts cover every
     * scanned sound, while entries holds only the first safeLimit after sorting. Any failure
     * returns available=false with zero counts, no entries and the error text instead of throwing.
     */
    public static ActiveSoundSnapshot activeSoundSnapshot(int limit) {
        int safeLimit = Math.max(1, Math.min(64, limit));
        try {
            SoundEngineState state = soundEngineState(Minecraft.getInstance());
            List<ActiveSound> active = new ArrayList<>(activeSounds(state));
            // Ties on distance are broken by sound id text, then by instance class name with null
            // names first, so sounds at equal distance come out in a repeatable order.
            active.sort(Comparator.comparingDouble(ActiveSound::distanceToListener)
                    .thenComparing(value -> value.soundId().toString())
                    .thenComparing(value -> value.context().soundInstanceClassName(), Comparator.nullsFirst(String::compareTo)));
            List<ActiveSoundEntry> entries = active.stream()
                    .limit(safeLimit)
                    .map(value -> new ActiveSoundEntry(
                            value.soundId().toString(),
                            value.context().category() == null ? null : value.context().category().name(),
                            value.context().soundInstanceClassName(),
                            value.position().x,
                            value.position().y,
                            value.position().z,
                            value.distanceToListener(),
                            value.context().relative(),
                            value.context().noAttenuation(),
                            value.context().tickable(),
                            value.propellerLike(),
                            value.recognitionReason()
                    ))
                    .toList();
            long propellers = active.stream().filter(ActiveSound::propellerLike).count();
            return new ActiveSoundSnapshot(
                    true,
                    active.size(),
                    (int) propellers,
                    state.instanceBySource().size(),
                    state.tickingSounds().size(),
                    state.queuedSounds().size(),
                    entries,
                    null
            );
        } catch (Throwable throwable) {
            return new ActiveSoundSnapshot(false, 0, 0, 0, 0, 0, List.of(), safeError(throwable));
        }
    }

    /**
     * Prefers the sound manager's listener transform. If that throws, it falls back to the
     * player's feet position, and with no player it returns the origin, so distances are then
     * measured from (0, 0, 0).
     */
    private static Vec3 listenerPosition() {
        Minecraft client = Minecraft.getInstance();
        try {
            return client.getSoundManager().getListenerTransform().position();
        } catch (Throwable ignored) {
            if (client.player != null) {
                return client.player.position();
            }
        }
        return Vec3.ZERO;
    }

    private static void addVolumeLines(Minecraft client, List<String> lines) {
        // Null options produce one master_volume line instead of one line per category.
        if (client.options == null) {
            lines.add(unknown("master_volume", "options_unavailable"));
            return;
        }
        for (SoundSource source : SoundSource.values()) {
            lines.add("volume_" + source.name().toLowerCase(Locale.ROOT) + "=" + format(client.options.getSoundSourceVolume(source)));
        }
    }

    /**
     * Works like the local environment scan, but returns all-zero counts instead of throwing when
     * the client has no level or player or when the scan fails.
     */
    private static LocalCounts safeLocalCounts() {
        try {
            Minecraft client = Minecraft.getInstance();
            if (client.level == null || client.player == null) {
                return LocalCounts.empty();
            }
            return localCounts(client.level, client.player.blockPosition());
        } catch (Throwable ignored) {
            return LocalCounts.empty();
        }
    }

    // Scans the cube of blocks within LOCAL_RADIUS around the center.
    private static LocalCounts localCounts(ClientLevel level, BlockPos center) {
        // Each category is checked on its own, so one block can raise several counters. Glass is
        // found by a substring test on the registry id, so any block whose id contains "glass"
        // counts, for example stained glass panes.
        LocalCounts counts = new LocalCounts();
        // One mutable position is reused for all 343 lookups instead of creating a new BlockPos
        // for each block.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -LOCAL_RADIUS; x <= LOCAL_RADIUS; x++) {
            for (int y = -LOCAL_RADIUS; y <= LOCAL_RADIUS; y++) {
                for (int z = -LOCAL_RADIUS; z <= LOCAL_RADIUS; z++) {
                    pos.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) {
                        counts.air++;
                    }
                    if (state.isSolidRender(level, pos)) {
                        counts.solid++;
                    }
                    if (state.is(BlockTags.LEAVES)) {
                        counts.leaves++;
                    }
                    ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                    if (blockId != null && blockId.toString().contains("glass")) {
                        counts.glass++;
                    }
                    if (state.getBlock() instanceof DoorBlock || state.getBlock() instanceof TrapDoorBlock) {
                        counts.doorsAndTrapdoors++;
                        // A door or trapdoor counts as closed unless it has an OPEN property set
                        // to true, so one without the property is counted as closed.
                        if (state.hasProperty(BlockStateProperties.OPEN) && state.getValue(BlockStateProperties.OPEN)) {
                            counts.openDoorsAndTrapdoors++;
                        } else {
                            counts.closedDoorsAndTrapdoors++;
                        }
                    }
                }
            }
        }
        return counts;
    }

    private static String clientConnectionText() {
        Minecraft client = Minecraft.getInstance();
        // The integrated-server check runs first, so singleplayer reports integrated even if a
        // connection object exists; "unknown" is returned only when neither is present.
        if (client.hasSingleplayerServer()) {
            return "integrated";
        }
        if (client.getConnection() != null) {
            return "remote";
        }
        return "unknown";
    }

    /**
     * Looks up the loaded mod container by id and prints its declared version, or a fixed UNKNOWN
     * text when no container has that id.
     */
    private static String modVersion(String modId) {
        return ModList.get().getModContainerById(modId)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("UNKNOWN reason=mod_container_not_found");
    }

    private static String cameraText(LocalPlayer player, Entity camera) {
        if (camera == null) {
            return "UNKNOWN reason=no_camera_entity";
        }
        // The type's short name and the UUID identify the camera; same_as_player is decided by
        // reference equality.
        String base = camera.getType().toShortString() + " uuid=" + camera.getUUID();
        return camera == player ? base + " same_as_player=true" : base + " same_as_player=false";
    }

    private static String biomeText(ClientLevel level, BlockPos pos) {
        // registryOrThrow throws if the biome registry is absent, which addSection reports as a
        // section error; a biome with no key prints UNKNOWN.
        ResourceLocation biome = level.registryAccess().registryOrThrow(Registries.BIOME).getKey(level.getBiome(pos).value());
        return biome == null ? "UNKNOWN reason=biome_key_unavailable" : biome.toString();
    }

    private static String blockText(ClientLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Appends the full block state text, so property values appear after the id.
        return (id == null ? "unknown" : id.toString()) + " state=" + state;
    }

    private static String fluidText(FluidState state) {
        // Null and empty fluid states both print "empty"; a fluid without a registry key falls
        // back to the state's own text.
        if (state == null || state.isEmpty()) {
            return "empty";
        }
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(state.getType());
        return id == null ? state.toString() : id.toString();
    }

    private static String sableDiagnosticsText() {
        if (!ModList.get().isLoaded("sable")) {
            return "sable_loaded=false";
        }
        return SableAcousticIntegration.diagnosticsSummaryText();
    }

    /**
     * Every UNKNOWN line goes through SpraTuningSnapshotWriter.unknownLine, so their format is set
     * in one place.
     */
    private static String unknown(String key, String reason) {
        return SpraTuningSnapshotWriter.unknownLine(key, reason);
    }

    private static String formatVec(Vec3 vec) {
        if (vec == null) {
            return "UNKNOWN reason=null_vec";
        }
        // Locale.ROOT keeps '.' as the decimal separator whatever the user's locale; each
        // component is rounded to three places, so 1.23456 prints as 1.235.
        return String.format(Locale.ROOT, "%.3f, %.3f, %.3f", vec.x, vec.y, vec.z);
    }

    private static String format(double value) {
        // NaN and infinities print as UNKNOWN instead of "NaN" or "Infinity".
        if (!Double.isFinite(value)) {
            return "UNKNOWN reason=non_finite";
        }
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * A non-finite float prints with the reason no_direct_state; a finite value is widened to
     * double and formatted like format.
     */
    private static String directFloat(float value) {
        return Float.isFinite(value) ? format(value) : "UNKNOWN reason=no_direct_state";
    }

    /**
     * Package-private entry that runs the same line builder as the OCCLUSION_RESULTS section on a
     * given snapshot and result, and returns an unmodifiable list.
     */
    static List<String> occlusionResultLinesForTests(
            PropellerLargeEmitterOcclusion.DiagnosticSnapshot snapshot,
            PropellerLargeEmitterOcclusion.Result result
    ) {
        List<String> lines = new ArrayList<>();
        addOcclusionResultLines(lines, snapshot, result);
        return List.copyOf(lines);
    }

    /**
     * Requires a non-null result with thin-shell diagnostics; occlusionLines checks for a null
     * result before calling.
     */
    private static void addOcclusionResultLines(
            List<String> lines,
            PropellerLargeEmitterOcclusion.DiagnosticSnapshot snapshot,
            PropellerLargeEmitterOcclusion.Result result
    ) {
        // Sample counts are clamped before use: a negative total becomes 0 and open is kept within
        // 0..evaluated. For example, 10 samples with 14 open prints open 10 and non-open 0.
        int evaluatedSamples = Math.max(0, result.samples());
        int openSamples = Math.max(0, Math.min(evaluatedSamples, result.openSampleCount()));
        lines.add("evaluated_sample_count=" + evaluatedSamples);
        lines.add("open_sample_count=" + openSamples);
        lines.add("non_open_sample_count=" + Math.max(0, evaluatedSamples - openSamples));
        // Hit counts and the solid-blocked count are printed raw, without the clamping applied to
        // the sample totals.
        lines.add("solid_blocked_sample_count=" + result.solidBlockedSampleCount());
        lines.add("minor_occluder_hit_count=" + result.minorOccluderHitCount());
        lines.add("solid_occluder_hit_count=" + result.solidOccluderHitCount());
        // Divides the raw solid-blocked count by the clamped total, so 3 of 12 prints 0.250; with
        // no samples it prints UNKNOWN.
        lines.add("solid_sample_fraction=" + fraction(result.solidBlockedSampleCount(), evaluatedSamples));
        PropellerLargeEmitterOcclusion.ThinShellDiagnostics thinShell = result.thinShellDiagnostics();
        lines.add("thin_shell_sampled_rays=" + thinShell.sampledRays());
        lines.add("thin_shell_block_voxels_crossed=" + thinShell.blockVoxelsCrossed());
        lines.add("thin_shell_material_regions_crossed=" + thinShell.materialRegionsCrossed());
        lines.add("thin_shell_boundary_entries=" + thinShell.boundaryEntries());
        lines.add("thin_shell_boundary_exits=" + thinShell.boundaryExits());
        lines.add("thin_shell_effective_thickness=" + format(thinShell.effectiveThickness()));
        lines.add("thin_shell_attenuation_before_correction=" + format(thinShell.attenuationBeforeCorrection()));
        lines.add("thin_shell_attenuation_after_correction=" + format(thinShell.attenuationAfterCorrection()));
        lines.add("thin_shell_materials=" + thinShell.materials());
        lines.add("effective_occlusion=" + format(result.effectiveOcclusion()));
        lines.add("direct_gain_before=" + directFloat(snapshot.directGainBefore()));
        lines.add("direct_gain_after=" + directFloat(snapshot.directGainAfter()));
        lines.add("direct_cutoff_before=" + directFloat(snapshot.directCutoffBefore()));
        lines.add("direct_cutoff_after=" + directFloat(snapshot.directCutoffAfter()));
        lines.add("full_solid_blocked=" + result.fullSolidBlocked());
        // near_field_present comes from nearFieldApplied, while the separate near_field_presence
        // key is always a fixed UNKNOWN.
        lines.add("near_field_present=" + result.nearFieldApplied());
        lines.add("near_field_presence=UNKNOWN reason=not_exposed");
        lines.add("near_field_gain_floor=" + format(result.nearFieldGainFloor()));
        lines.add("near_field_cutoff_floor=" + format(result.nearFieldCutoffFloor()));
        lines.add("source_gain_boost=" + format(result.sourceGainBoost()));
        lines.add("source_gain_boost_applied=" + result.sourceGainBoostApplied());
        lines.add("cached_result=" + snapshot.hasCachedResult());
        // Long.MIN_VALUE marks a snapshot with no cached game time and prints as UNKNOWN instead
        // of that number.
        lines.add("cached_game_time=" + (snapshot.cachedGameTime() == Long.MIN_VALUE
                ? "UNKNOWN reason=no_cached_result"
                : snapshot.cachedGameTime()));
    }

    private static String distanceText(double distance) {
        // A non-finite distance prints with a distance-specific reason rather than format's
        // non_finite reason.
        return Double.isFinite(distance) ? format(distance) : "UNKNOWN reason=distance_unavailable";
    }

    /**
     * The counts are divided as doubles, so 1 of 3 prints 0.333 rather than the integer-division
     * result 0.
     */
    private static String fraction(int numerator, int denominator) {
        if (denominator <= 0) {
            return "UNKNOWN reason=no_samples";
        }
        return format(numerator / (double) denominator);
    }

    /**
     * Rejects null inputs and near-zero axes (squared length at most 1e-8) before normalizing. The
     * result is the absolute projection of listener minus center onto the unit axis: center
     * (0,64,0), axis (0,2,0) and listener (3,70,4) give difference (3,6,4), unit axis (0,1,0) and
     * 6.000.
     */
    private static String distanceToDiskPlane(Vec3 center, Vec3 axis, Vec3 listener) {
        if (center == null || axis == null || listener == null || axis.lengthSqr() <= 1.0e-8) {
            return "UNKNOWN reason=invalid_disk_geometry";
        }
        return format(Math.abs(listener.subtract(center).dot(axis.normalize())));
    }

    /**
     * Returns the class's simple name, plus ":" and the message when the message is not blank;
     * line breaks in the message become spaces, so the error stays on one key=value line.
     */
    private static String safeError(Throwable throwable) {
        String message = throwable.getMessage();
        return throwable.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ":" + message.replace('\n', ' ').replace('\r', ' '));
    }

    /**
     * Mutable counters filled in place by localCounts; empty() returns a new all-zero instance.
     */
    private static final class LocalCounts {
        private int solid;
        private int air;
        private int glass;
        private int leaves;
        private int doorsAndTrapdoors;
        private int openDoorsAndTrapdoors;
        private int closedDoorsAndTrapdoors;

        static LocalCounts empty() {
            return new LocalCounts();
        }
    }

    /**
     * Holds the five engine collections returned by the accessors, fetched together so that one
     * snapshot's counts come from a single lookup.
     */
    private record SoundEngineState(
            Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel,
            Multimap<SoundSource, SoundInstance> instanceBySource,
            List<TickableSoundInstance> tickingSounds,
            Map<SoundInstance, Integer> queuedSounds,
            Map<SoundInstance, Integer> soundDeleteTime
    ) {
    }

    /**
     * One classified playing sound: its policy sound id, its context, its position, its distance
     * to the listener at scan time, whether it is a known or candidate propeller, and the reason
     * label.
     */
    private record ActiveSound(
            SoundInstance sound,
            ResourceLocation soundId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 position,
            double distanceToListener,
            boolean propellerLike,
            String recognitionReason
    ) {
    }

    /**
     * Result of activeSoundSnapshot: when available is false the counts are zero, sounds is empty
     * and error holds the failure text; otherwise error is null.
     */
    public record ActiveSoundSnapshot(
            boolean available,
            int activeCount,
            int activePropellerLikeCount,
            int sourceCategoryCount,
            int tickingCount,
            int queuedCount,
            List<ActiveSoundEntry> sounds,
            @Nullable String error
    ) {
    }

    /**
     * Flat form of an ActiveSound that holds only strings, doubles and booleans, so it can be kept
     * without keeping references to game objects.
     */
    public record ActiveSoundEntry(
            String soundId,
            @Nullable String category,
            @Nullable String soundInstanceClass,
            double x,
            double y,
            double z,
            double distanceToListener,
            boolean relative,
            boolean noAttenuation,
            boolean tickable,
            boolean propellerLike,
            String recognitionReason
    ) {
    }
}
