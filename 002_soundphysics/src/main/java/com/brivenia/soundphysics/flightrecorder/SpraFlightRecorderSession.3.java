/*
 * Converts flight-recorder events into ordered key/value rows and appends them to a writer on the
 * AUDIO, RAYS or TIMELINE stream. writeEvent first drops events stamped with a different session
 * epoch or arriving after the failed flag is set, then picks a branch by the event's record type.
 * Most branches register the sound source through ensureSourceDefinition and store only the
 * returned reference as source_ref, so per-source details are not repeated on every row. Each row
 * starts from capturedHeader with a kind label, which keeps the shared header ahead of the
 * branch-specific fields. The only state that carries across events is the epoch, the writer, the
 * failed flag and a bounded map of the last tick each early-reflection group was audibly positive.
 */
package com.brivenia.soundphysics.flightrecorder;
import com.brivenia.soundphysics.multipath.PhysicalPortalSpectralTransport;
import com.brivenia.soundphysics.propeller.PropellerDirectClearingResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.phys.Vec3;

/**
 * Receives events as a hook sink and owns one writer for the life of the session.
 */
public final class SpraFlightRecorderSession implements SpraFlightRecorderHooks.EventSink, AutoCloseable {
    /**
     * Taken by incrementing the shared NEXT_EPOCH counter when the session is built, so each
     * session holds its own value; writeEvent drops any event whose epoch differs from it.
     */
    private final long epoch = SpraFlightRecorderSession.NEXT_EPOCH.incrementAndGet();
    /**
     * A System.nanoTime reading is monotonic but has no fixed origin, so it means something only
     * as a difference from other nanoTime values.
     */
    private final long startedNanos = System.nanoTime();
    private final SpraFlightRecorderWriter writer;
    /**
     * Once true, writeEvent returns before doing anything, so no further rows or source
     * definitions are produced.
     */
    private boolean failed;

    /**
     * Maps an early-reflection group id to the client tick of its latest positive presentation;
     * LinkedHashMap keeps insertion order, which the eviction below relies on.
     */
    private final Map<String, Long> earlyLastPositiveTick = new java.util.LinkedHashMap<>();

    /**
     * Each branch copies one event type's fields into a fresh LinkedHashMap, so keys are written
     * in insertion order, then appends that row. Some branches add extra rows or update session
     * state first.
     */
    private void writeEvent(SpraFlightRecorderEvent event) {
        // Filters out events stamped for another session, for example ones still queued from an
        // earlier session, and stops all output after a failure.
        if (event.epoch() != this.epoch || this.failed) {
            return;
        }
        // Event types not matched by any branch below fall through and write nothing.
        if (event instanceof SpraFlightRecorderEvent.AcousticEvaluation evaluation) {
            // Acoustic evaluations pass no identity value; the returned reference stands in for
            // the source's static fields in this row.
            String sourceRef = this.ensureSourceDefinition(
                    evaluation.snapshot().sourceId(),
                    evaluation.snapshot().sourceGeneration(),
                    evaluation.snapshot().soundId(),
                    evaluation.snapshot().category(),
                    evaluation.snapshot().soundInstanceClass(),
                    null,
                    event.clientGameTick());
            LinkedHashMap<String, Object> row = capturedHeader(event, "acoustic_evaluation");
            // The strip must run after putAll, or the copied evaluation map would put the static
            // source fields back; source_ref is added after the strip.
            row.putAll(evaluationMap(evaluation.snapshot()));
            removeStaticSourceFields(row);
            row.put("source_ref", sourceRef);
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
            // Runs after the audio row is appended and reuses the same source reference.
            this.recordCompletedPropellerEvaluation(evaluation, sourceRef);
            // An evaluation with no rays yields only the audio row.
            if (!evaluation.rays().isEmpty()) {
                LinkedHashMap<String, Object> rayRow = capturedHeader(event, "ray_evidence_batch");
                // The ray batch is numbered one past its evaluation and points back to it; for an
                // evaluation at sequence 41 the batch carries sequence 42 and parent_sequence 41.
                rayRow.put("sequence", event.sequence() + 1L);
                rayRow.put("parent_sequence", event.sequence());
                rayRow.put("evaluation_id", evaluation.snapshot().evaluationId());
                rayRow.put("encoding", "compact_v1");
                // Each ray is shortened by compactRay into one list under "r", and the encoding
                // tag names that format for readers.
                rayRow.put("r", evaluation.rays().stream().map(SpraFlightRecorderSession::compactRay).toList());
                this.writer.append(SpraFlightRecorderWriter.Stream.RAYS, rayRow);
            }
        } else if (event instanceof SpraFlightRecorderEvent.DopplerEvaluation evaluation) {
            // Doppler rows fill the instance-class slot of the source definition with the policy
            // class name.
            String sourceRef = this.ensureSourceDefinition(
                    evaluation.snapshot().sourceId(),
                    evaluation.snapshot().sourceGeneration(),
                    evaluation.snapshot().soundId(),
                    evaluation.snapshot().category(),
                    evaluation.snapshot().policyClassName(),
                    null,
                    event.clientGameTick());
            LinkedHashMap<String, Object> row = capturedHeader(event, "doppler_evaluation");
            row.putAll(dopplerEvaluationMap(evaluation.snapshot()));
            removeStaticSourceFields(row);
            row.put("source_ref", sourceRef);
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.CreatePropulsionFinalGain gain) {
            // Propulsion gain passes its emitter correlation id as the identity and, unlike the
            // evaluation branches, does not strip static source fields.
            String sourceRef = this.ensureSourceDefinition(
                    gain.sourceId(),
                    gain.sourceGeneration(),
                    gain.soundId(),
                    gain.category(),
                    gain.soundInstanceClass(),
                    gain.emitterCorrelationId(),
                    event.clientGameTick());
            LinkedHashMap<String, Object> row = capturedHeader(event, "create_propulsion_final_gain");
            row.putAll(createPropulsionFinalGainMap(gain.telemetry()));
            row.put("source_ref", sourceRef);
            row.put("emitter_correlation_id", gain.emitterCorrelationId());
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.SourceLifecycle lifecycle) {
            // By default the reference is built from id and generation alone; a definition is
            // ensured only when a sound id or instance class is known. A lifecycle event with both
            // null keeps this plain reference.
            String sourceRef = sourceRef(lifecycle.sourceId(), lifecycle.sourceGeneration());
            if (lifecycle.soundId() != null || lifecycle.soundInstanceClass() != null) {
                sourceRef = this.ensureSourceDefinition(
                        lifecycle.sourceId(),
                        lifecycle.sourceGeneration(),
                        lifecycle.soundId(),
                        lifecycle.category(),
                        lifecycle.soundInstanceClass(),
                        lifecycle.sourceIdentity(),
                        event.clientGameTick());
            }
            LinkedHashMap<String, Object> row = capturedHeader(event, "source_lifecycle");
            row.put("event", lifecycle.eventKind());
            row.put("source_ref", sourceRef);
            // A previous generation of zero or less leaves the key out of the row.
            if (lifecycle.previousGeneration() > 0L) {
                row.put("previous_generation", lifecycle.previousGeneration());
            }
            put(row, "position", vec(lifecycle.position()));
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.MultipathLifecycle lifecycle) {
            // Multipath events know only the parent source's id and generation, so every
            // descriptive field of the definition is passed as null.
            String sourceRef = this.ensureSourceDefinition(
                    lifecycle.parentSourceId(),
                    lifecycle.parentGeneration(),
                    null,
                    null,
                    null,
                    null,
                    event.clientGameTick());
            LinkedHashMap<String, Object> row = capturedHeader(event, "multipath_lifecycle");
            row.put("event", lifecycle.eventKind());
            row.put("source_ref", sourceRef);
            row.put("group_id", lifecycle.groupId());
            row.put("auxiliary_source_id", lifecycle.auxiliarySourceId());
            row.put("buffer_id", lifecycle.bufferId());
            row.put("route_id", lifecycle.routeId());
            put(row, "previous_route_id", lifecycle.previousRouteId());
            row.put("renderer_ownership_kind", lifecycle.rendererOwnershipKind());
            row.put("renderer_ownership_id", lifecycle.rendererOwnershipId());
            put(row, "physical_lineage_id", lifecycle.physicalLineageId());
            row.put("assignment_type", lifecycle.assignmentType());
            row.put("allocation_epoch", lifecycle.allocationEpoch());
            row.put("parent_sample_offset", lifecycle.parentOffset());
            row.put("auxiliary_sample_offset", lifecycle.auxiliaryOffset());
            put(row, "reason", lifecycle.reason());
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.OpenAlPresentation presentation) {
            // The reference points at the parent source; the auxiliary source id is recorded as
            // its own column.
            String sourceRef = this.ensureSourceDefinition(
                    presentation.parentSourceId(),
                    presentation.parentGeneration(),
                    null,
                    null,
                    null,
                    null,
                    event.clientGameTick());
            LinkedHashMap<String, Object> row = capturedHeader(event, "openal_presentation");
            row.put("presentation_kind", "multipath_auxiliary");
            row.put("source_ref", sourceRef);
            // Explicit null values keep these keys present in every row, because LinkedHashMap
            // accepts null values.
            row.put("evaluation_id", null);
            row.put("group_id", presentation.groupId());
            row.put("route_id", presentation.routeId());
            put(row, "presentation_lineage_predecessor_route_id", presentation.lineagePredecessorRouteId());
            row.put("renderer_ownership_kind", presentation.rendererOwnershipKind());
            row.put("renderer_ownership_id", presentation.rendererOwnershipId());
            put(row, "physical_lineage_id", presentation.physicalLineageId());
            row.put("assignment_type", presentation.assignmentType());
            row.put("auxiliary_source_id", presentation.auxiliarySourceId());
            row.put("allocation_epoch", presentation.allocationEpoch());
            row.put("target_position", vec(presentation.targetPosition()));
            row.put("smoothed_position", vec(presentation.smoothedPosition()));
            row.put("submitted_openal_position", vec(presentation.submittedPosition()));
            put(row, "mouth_constraint_id", presentation.mouthConstraintId());
            put(row, "target_mouth_constraint_satisfied", presentation.targetMouthConstraintSatisfied());
            put(row, "smoothed_mouth_constraint_satisfied", presentation.smoothedMouthConstraintSatisfied());
            put(row, "submitted_mouth_constraint_satisfied", presentation.submittedMouthConstraintSatisfied());
            // The on_physical_mouth keys repeat the three mouth-constraint values under a second
            // name.
            put(row, "target_on_physical_mouth", presentation.targetMouthConstraintSatisfied());
            put(row, "smoothed_on_physical_mouth", presentation.smoothedMouthConstraintSatisfied());
            put(row, "submitted_on_physical_mouth", presentation.submittedMouthConstraintSatisfied());
            row.put("listener_image_mode", presentation.listenerImageMode());
            row.put("audible_image_target", vec(presentation.audibleImageTarget()));
            row.put("listener_image_constraint_available", presentation.listenerImageConstraintAvailable());
            put(row, "target_listener_image_constraint_satisfied", presentation.targetListenerImageConstraintSatisfied());
            put(row, "smoothed_listener_image_constraint_satisfied", presentation.smoothedListenerImageConstraintSatisfied());
            put(row, "submitted_listener_image_constraint_satisfied", presentation.submittedListenerImageConstraintSatisfied());
            // A position counts as confirmed only when the write action is UNCHANGED_CONFIRMED,
            // and then the smoothed position is reported; any other action gives null.
            row.put("confirmed_position", presentation.positionWriteAction()
                    == SpraFlightRecorderEvent.OpenAlWriteAction.UNCHANGED_CONFIRMED
                    ? vec(presentation.smoothedPosition()) : null);
            row.put("openal_position_readback", null);
            row.put("position_write_action", writeAction(presentation.positionWriteAction()));
            row.put("position_authority", positionAuthority(presentation.positionWriteAction()));
            // The listener-space angle uses the submitted position when present, otherwise the
            // smoothed one, otherwise null; the chosen value is rebuilt as a Vec3 from its x, y
            // and z before SpraListenerFrame.angle applies the listener frame.
            row.put("listener_space", angleMap(SpraListenerFrame.angle(
                    presentation.listenerFrame(),
                    presentation.submittedPosition() != null
                            ? new Vec3(
                            presentation.submittedPosition().x(),
                            presentation.submittedPosition().y(),
                            presentation.submittedPosition().z()) : presentation.smoothedPosition() == null
                            ? null
                            : new Vec3(
                            presentation.smoothedPosition().x(),
                            presentation.smoothedPosition().y(),
                            presentation.smoothedPosition().z()))));
            row.put("parent_source_gain", presentation.parentSourceGain());
            row.put("distance_compensation", presentation.distanceCompensation());
            row.put("timing_gain", presentation.timingGain());
            row.put("desired_auxiliary_source_gain", presentation.desiredAuxiliarySourceGain());
            row.put("submitted_auxiliary_source_gain", presentation.submittedAuxiliarySourceGain());
            // As with position, the desired gain is reported as confirmed only for an
            // UNCHANGED_CONFIRMED gain write.
            row.put("confirmed_auxiliary_source_gain",
                    presentation.gainWriteAction() == SpraFlightRecorderEvent.OpenAlWriteAction.UNCHANGED_CONFIRMED
                            ? presentation.desiredAuxiliarySourceGain() : null);
            row.put("openal_source_gain_readback", null);
            row.put("gain_write_action", writeAction(presentation.gainWriteAction()));
            row.put("desired_pitch", presentation.desiredPitch());
            row.put("submitted_pitch", presentation.submittedPitch());
            // Pitch follows the same rule, reporting the desired pitch only for an
            // UNCHANGED_CONFIRMED write.
            row.put("confirmed_pitch", presentation.pitchWriteAction()
                    == SpraFlightRecorderEvent.OpenAlWriteAction.UNCHANGED_CONFIRMED
                    ? presentation.desiredPitch() : null);
            row.put("openal_pitch_readback", null);
            row.put("pitch_write_action", writeAction(presentation.pitchWriteAction()));
            row.put("route_environment_gain", presentation.routeEnvironmentGain());
            row.put("route_cutoff", presentation.routeCutoff());
            row.put("route_air_absorption", presentation.routeAirAbsorption());
            row.put("environment_write_action", writeAction(presentation.environmentWriteAction()));
            row.put("write_succeeded", presentation.writeSucceeded());
            row.put("update_reason", presentation.updateReason());
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.EarlyReflectionPresentation early) {
            // The row's kind label comes from the event itself, not a fixed string.
            String sourceRef = this.ensureSourceDefinition(early.sourceId(), early.generation(), null, null, null, null, event.clientGameTick());
            LinkedHashMap<String, Object> row = capturedHeader(event, early.eventKind());
            row.putAll(earlyReflectionFields(early, sourceRef));
            // A group is marked positive only when its bundle is ready and both native share and
            // submitted gain are above zero; a zero in either leaves the stored tick unchanged.
            if (early.bundleReady() && early.nativeShare() > 0.0D && early.submittedGain() > 0.0D) {
                // Keep the map bounded by evicting the oldest group before adding a new one
                if (this.earlyLastPositiveTick.size() >= 256 && !this.earlyLastPositiveTick.containsKey(early.groupId())) {
                    // Re-putting an existing key keeps its place in insertion order, so the group
                    // removed is the one first added, even if it was updated recently. With 256
                    // groups stored and a new id arriving, one is dropped and the new one added,
                    // keeping the size at 256.
                    this.earlyLastPositiveTick.remove(this.earlyLastPositiveTick.keySet().iterator().next());
                }
                this.earlyLastPositiveTick.put(early.groupId(), early.clientGameTick());
            }
            // Gives null for a group that never met the positive test or has been evicted;
            // otherwise the tick of its latest positive presentation, which may be older than this
            // event.
            row.put("last_positive_group_native_tick", this.earlyLastPositiveTick.get(early.groupId()));
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.PortalSpectralPresentation portal) {
            // Portal spectral rows take their kind label from the event, like early reflections.
            String sourceRef = this.ensureSourceDefinition(
                    portal.sourceId(), portal.sourceGeneration(), null, null, null, null, event.clientGameTick());
            LinkedHashMap<String, Object> row = capturedHeader(event, portal.eventKind());
            PhysicalPortalSpectralTransport.Result transport = portal.transport();
            row.put("source_ref", sourceRef);
            row.put("group_id", portal.groupId());
            row.put("route_id", portal.routeId());
            row.put("auxiliary_source_id", portal.auxiliarySourceId());
            row.put("allocation_epoch", portal.allocationEpoch());
            // When transport is not authoritative, the image distance, reference, rolloff,
            // meters-per-unit, both air exponents and the effective HF model are written as null,
            // while the other transport values are always written.
            row.put("native_controls_authoritative", transport.authoritative());
            row.put("native_controls_reason", transport.reason());
            row.put("physical_source_distance", transport.physicalDistance());
            row.put("listener_internal_length", transport.internalLength());
            row.put("listener_excess_length", transport.excessLength());
            row.put("spectral_distance", transport.spectralDistance());
            row.put("presented_image_distance", transport.authoritative()
                    ? Double.valueOf(transport.imageDistance()) : null);
            row.put("native_reference_distance", transport.authoritative()
                    ? Double.valueOf(transport.reference()) : null);
            row.put("native_rolloff", transport.authoritative()
                    ? Double.valueOf(transport.rolloff()) : null);
            row.put("native_meters_per_unit", transport.authoritative()
                    ? Double.valueOf(transport.metersPerUnit()) : null);
            row.put("base_air", transport.baseAir());
            row.put("requested_native_air", transport.requestedNativeAir());
            row.put("submitted_native_air", transport.submittedNativeAir());
            row.put("desired_air_exponent", transport.authoritative()
                    ? Double.valueOf(transport.desiredExponent()) : null);
            row.put("native_air_exponent", transport.authoritative()
                    ? Double.valueOf(transport.nativeExponent()) : null);
            row.put("dry_residual_hf", transport.residualHf());
            row.put("intrinsic_bounded_hf", transport.intrinsicHf());
            row.put("submitted_filter_hf", transport.submittedHf());
            row.put("preserved_send_air_exponent", transport.removedSendExponent());
            row.put("derived_effective_hf_model", transport.authoritative()
                    ? Double.valueOf(transport.effectiveHfModel()) : null);
            // A fixed false marks these spectral values as modeled rather than measured.
            row.put("spectral_model_is_measurement", false);
            row.put("environment_write_action", writeAction(portal.action()));
            row.put("write_succeeded", portal.action().succeeded());
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.DirectPresentation direct) {
            String sourceRef = this.ensureSourceDefinition(
                    direct.sourceId(), direct.sourceGeneration(), null, null, null, null, event.clientGameTick());
            LinkedHashMap<String, Object> row = capturedHeader(event, direct.eventKind());
            row.put("source_ref", sourceRef);
            row.put("group_id", direct.groupId());
            row.put("presentation_epoch", direct.presentationEpoch());
            // A group-power event writes a compact power row and returns early; only events
            // without group power reach the envelope fields below.
            if (direct.groupPower() != null) {
                var power = direct.groupPower();
                row.put("control_group_id", power.controlGroupId());
                row.put("presentation_mode", "zero_recovery_physical_transfer");
                row.put("nominal_body_power", power.nominalBodyPower());
                row.put("nominal_portal_power", power.nominalPortalPower());
                row.put("current_total_power_cap", power.totalCap());
                row.put("sampled_body_power", power.presentedBodyPower());
                row.put("sampled_portal_power", power.presentedPortalPower());
                row.put("combined_write_confirmed", power.combinedConfirmed());
                // The combined power is the sum of the two sampled powers, reported only when the
                // combined write is confirmed; body 0.25 and portal 0.5 give 0.75.
                row.put("confirmed_combined_power", power.combinedConfirmed()
                        ? Double.valueOf(power.presentedBodyPower() + power.presentedPortalPower()) : null);
                row.put("body_hf", direct.presented().cutoff());
                row.put("directional_route_count", power.currentRouteCount());
                row.put("monitor_direct_scalar", direct.monitorScalar());
                this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
                return;
            }
            // From here the row describes the clearing-response envelope that owns this direct
            // presentation.
            PropellerDirectClearingResponse.Envelope environment = direct.envelope();
            row.put("control_group_id", environment.ownerGroupId());
            var handoff = environment.handoff();
            // Handoff seed columns appear only when the envelope carries a handoff.
            if (handoff != null) {
                row.put("handoff_seed_accepted", handoff.accepted());
                row.put("handoff_seed_reason", handoff.reason());
                row.put("handoff_seed_hf_reason", handoff.hfReason());
                row.put("handoff_seed_original_nanos", handoff.originalPresentedNanos());
                // Dividing by 1.0e6 converts nanoseconds to fractional milliseconds; 2,500,000 ns
                // becomes 2.5 ms.
                row.put("handoff_seed_age_ms", handoff.ageNanos() / 1.0e6);
                row.put("handoff_seed_domain", handoff.acousticDomain());
                row.put("handoff_previous_confirmed_power", handoff.previousPower());
            }
            var exposure = environment.exposure();
            row.put("exposure_raw", exposure.raw());
            row.put("exposure_smoothed", exposure.smoothed());
            row.put("tonal_exposure", exposure.selected());
            row.put("tonal_exposure_reason", exposure.reason());
            row.put("exposure_measured_tick", exposure.measuredTick());
            row.put("exposure_age_at_acceptance_ticks", exposure.ageTicks());
            row.put("direct_target_gain", environment.target().gain());
            row.put("direct_target_hf", environment.target().cutoff());
            // The cap is the target gain squared, computed in double after the cast; a gain of 0.5
            // gives 0.25.
            row.put("direct_target_power_cap",
                    (double) environment.target().gain() * environment.target().gain());
            // The presented gain is scaled by the monitor scalar, so 0.8 with a scalar of 0.5 is
            // logged as 0.4. Both presented values are null when no write action was attempted.
            row.put("presented_environment_gain", direct.action() == null ? null
                    : Float.valueOf(direct.presented().gain() * direct.monitorScalar()));
            row.put("presented_environment_hf", direct.action() == null ? null
                    : Float.valueOf(direct.presented().cutoff()));
            row.put("monitor_scalar", direct.monitorScalar());
            // The age is clamped at zero when the envelope start is later than the evaluation,
            // then converted to ms; evaluated at 1,200,000,000 ns and started at 1,150,000,000 ns
            // gives 50 ms.
            row.put("envelope_age_ms",
                    java.lang.Math.max(0L, direct.evaluatedNanos() - environment.startedNanos()) / 1.0e6);
            // A fixed 150 ms is written here rather than a value read from the envelope.
            row.put("time_constant_ms", 150.0D);
            // A missing action is logged as "not_attempted", and the short-circuit below reports
            // write_succeeded as false without touching the null action.
            row.put("environment_write_action", direct.action() == null
                    ? "not_attempted" : writeAction(direct.action()));
            row.put("write_succeeded", direct.action() != null && direct.action().succeeded());
            row.put("update_reason", direct.reason());
            // Envelope rows always report zero routes, whereas group-power rows report the group's
            // current route count.
            row.put("directional_route_count", 0);
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.BodyAllocation allocation) {
            // Long-range train allocation rows carry no source reference and are not tied to a
            // sound source.
            LinkedHashMap<String, Object> row = capturedHeader(event, "long_range_body_allocation");
            row.put("train_id", allocation.trainId());
            row.put("dimension", allocation.dimension());
            row.put("desired_power", allocation.desiredPower());
            row.put("native_credited_power", allocation.nativeCreditedPower());
            row.put("virtual_power", allocation.virtualPower());
            row.put("segment_count", allocation.segmentCount());
            row.put("detail", allocation.detail());
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.StopReconciliation reconciliation) {
            // Stop reconciliation records both native and server ticks, so the two clocks can be
            // compared in one row.
            LinkedHashMap<String, Object> row = capturedHeader(event, "long_range_stop_reconciliation");
            row.put("train_id", reconciliation.trainId());
            row.put("dimension", reconciliation.dimension());
            row.put("transition_id", reconciliation.transitionId());
            row.put("outcome", reconciliation.outcome());
            row.put("native_tick", reconciliation.nativeTick());
            row.put("server_tick", reconciliation.serverTick());
            row.put("distance", reconciliation.distance());
            row.put("supplemental_weight", reconciliation.supplementalWeight());
            row.put("detail", reconciliation.detail());
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.StationaryWhistleState whistle) {
            // Stationary whistle rows are keyed by emitter rather than by sound source.
            LinkedHashMap<String, Object> row = capturedHeader(event, "long_range_stationary_whistle");
            row.put("emitter_key", whistle.emitterKey());
            row.put("dimension", whistle.dimension());
            row.put("revision", whistle.revision());
            row.put("activation_epoch", whistle.activationEpoch());
            row.put("active", whistle.active());
            row.put("detail", whistle.detail());
            this.writer.append(SpraFlightRecorderWriter.Stream.AUDIO, row);
        } else if (event instanceof SpraFlightRecorderEvent.Critical critical) {
            // Critical events are the only ones sent to the TIMELINE stream instead of AUDIO.
            LinkedHashMap<String, Object> row = capturedHeader(event, "critical");
            row.put("event", critical.eventKind());
            put(row, "reason", critical.reason());
            put(row, "detail", critical.detail());
            row.put("count", critical.count());
            this.writer.append(SpraFlightRecorderWriter.Stream.TIMELINE, row);
        }
    }

}
