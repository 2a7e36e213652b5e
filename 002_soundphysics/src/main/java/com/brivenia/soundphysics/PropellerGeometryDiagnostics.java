/*
 * Keeps process-wide counters of propeller direct-path occlusion work. When a flight-recorder
 * evaluation is active on the calling path, it also forwards each event to that evaluation. Every
 * recording method does nothing unless rich diagnostics are active, so the counters only grow
 * while that switch is on. The counters are LongAdders, so concurrent callers add without a lock.
 * Nothing shown resets them.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.acoustic.OcclusionSegmentTrace;
import com.brivenia.soundphysics.flightrecorder.SpraAcousticEvaluationCapture;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;

import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

public final class PropellerGeometryDiagnostics {
    /**
     * Each recorded segment increments exactly one of center or disk, so their sum is the number
     * of segments seen. The remaining counters are running totals or event counts.
     */
    private static final LongAdder center = new LongAdder();
    private static final LongAdder disk = new LongAdder();
    private static final LongAdder root = new LongAdder();
    private static final LongAdder sable = new LongAdder();
    private static final LongAdder create = new LongAdder();
    private static final LongAdder candidates = new LongAdder();
    private static final LongAdder hits = new LongAdder();
    private static final LongAdder rawReuse = new LongAdder();
    private static final LongAdder temporalPublish = new LongAdder();
    private static final LongAdder shapeClips = new LongAdder();
    private static final LongAdder integratedHits = new LongAdder();
    private static final LongAdder duplicates = new LongAdder();
    private static final LongAdder fallbacks = new LongAdder();

    private PropellerGeometryDiagnostics() {
    }

    /**
     * Call once per traced segment. It adds that trace's traversal, candidate, hit and clip counts
     * to the totals; for example, a trace with 3 root traversals and 5 hits adds 3 to root and 5
     * to hits.
     */
    public static void segment(OcclusionSegmentTrace trace, boolean centerLine) {
        if (!SoundPhysicsPerfDiagnostics.richDiagnosticsActive()) {
            return;
        }
        (centerLine ? center : disk).increment();
        root.add(trace.rootTraversals());
        sable.add(trace.sableTraversals());
        create.add(trace.createTraversals());
        candidates.add(trace.candidateVisits());
        // Counts the entries in the trace's hit list, which summary reports as ordered_hits.
        hits.add(trace.hits().size());
        shapeClips.add(trace.retainedShapeClips());
        // The global totals are updated even when no evaluation capture is active; the capture
        // only receives the segment when one is.
        SpraAcousticEvaluationCapture current = SpraFlightRecorderHooks.currentEvaluation();
        if (current != null) {
            current.directSegment(trace, centerLine);
        }
    }

    /**
     * Records a temporal publication, whether raw evidence was offered, and the
     * authority difference reported for it.
     */
    public static void publication(boolean rawEvidenceOffered, String authorityDifference) {
        if (!SoundPhysicsPerfDiagnostics.richDiagnosticsActive()) {
            return;
        }
        temporalPublish.increment();
        SpraAcousticEvaluationCapture current = SpraFlightRecorderHooks.currentEvaluation();
        if (current != null) {
            // The rebind and reuse flags are fixed because this path is the temporal publisher
            // itself. Map.of rejects null values, so a null authorityDifference throws here
            // whenever a capture is active.
            current.reflectionDiagnostic("direct_environment", Map.of(
                    "raw_evidence_offered", rawEvidenceOffered,
                    "raw_rebind_attempted", false,
                    "raw_rebind_succeeded", false,
                    "raw_evidence_reused", false,
                    "temporal_publisher_executed", true,
                    "completed_snapshot_reused", false,
                    "authority_difference", authorityDifference
            ));
        }
    }

    public static void rawRebindOutcome(
            boolean rawEvidenceOffered,
            boolean rawRebindAttempted,
            boolean rawRebindSucceeded,
            boolean rawEvidenceReused
    ) {
        if (!SoundPhysicsPerfDiagnostics.richDiagnosticsActive()) {
            return;
        }
        // Only actual reuse is counted globally; the offered, attempted and succeeded flags reach
        // the capture alone.
        if (rawEvidenceReused) {
            rawReuse.increment();
        }
        SpraAcousticEvaluationCapture current = SpraFlightRecorderHooks.currentEvaluation();
        if (current != null) {
            current.reflectionDiagnostic("direct_environment_rebind", Map.of(
                    "raw_evidence_offered", rawEvidenceOffered,
                    "raw_rebind_attempted", rawRebindAttempted,
                    "raw_rebind_succeeded", rawRebindSucceeded,
                    "raw_evidence_reused", rawEvidenceReused
            ));
        }
    }

    public static void integrated(int participating) {
        if (!SoundPhysicsPerfDiagnostics.richDiagnosticsActive()) {
            return;
        }
        // Adds the participating count rather than 1, so the total is hits, not calls.
        integratedHits.add(participating);
        SpraAcousticEvaluationCapture current = SpraFlightRecorderHooks.currentEvaluation();
        if (current != null) {
            current.directIntegrated(participating);
        }
    }

    /**
     * Unlike the other recorders, this one has no capture counterpart and only updates the global
     * total.
     */
    public static void duplicates(int avoided) {
        if (SoundPhysicsPerfDiagnostics.richDiagnosticsActive()) {
            duplicates.add(avoided);
        }
    }

    public static void fallback() {
        if (!SoundPhysicsPerfDiagnostics.richDiagnosticsActive()) {
            return;
        }
        fallbacks.increment();
        SpraAcousticEvaluationCapture current = SpraFlightRecorderHooks.currentEvaluation();
        if (current != null) {
            current.directFallback();
        }
    }

    /**
     * Each sum is read separately, so increments made while the string is built can show up in
     * some counters but not in others.
     */
    public static String summary() {
        // Aggregate totals across all evaluations since startup.
        return "center=" + center.sum()
                + " disk=" + disk.sum()
                + " root=" + root.sum()
                + " sable=" + sable.sum()
                + " create=" + create.sum()
                + " candidates=" + candidates.sum()
                + " ordered_hits=" + hits.sum()
                + " provider_failure_fallbacks=" + fallbacks.sum()
                + " integrated_hits=" + integratedHits.sum()
                + " duplicate_connections_avoided=" + duplicates.sum()
                + " retained_shape_clips=" + shapeClips.sum()
                + " raw_reuse=" + rawReuse.sum()
                + " temporal_publications=" + temporalPublish.sum();
    }
}
