/*
 * Checks a finished flight-recorder session directory and writes the verdict to validation.json
 * beside it. validateAndWrite runs validate, which reads session.json and checks build provenance
 * and the config and tuning snapshot hashes. It then checks the metadata header of each of the six
 * JSONL streams and walks timeline, markers and audio line by line. All of validate's checks
 * report into one Collector, and its error count alone decides pass or fail. Lines are not parsed
 * as full JSON: regex and brace-matching helpers pull single keys out of raw text, and only the
 * reflection-path check uses Gson. Issue details are capped at 128 while per-code counts keep
 * everything, and the report is written to a temporary file that is then moved into place.
 */
package com.brivenia.soundphysics.flightrecorder;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.brivenia.soundphysics.TerminalReflectionLevel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Streams a finalized flight-recorder directory and enforces its specification and ownership-proof contracts.
 */
public final class SpraFlightArchiveValidator {

    /**
     * Archive schema version that session.json must declare; any other value, including a missing
     * key read as -1, is an error. The report's own schema_version is separate and set in
     * writeAtomically.
     */
    private static final int SCHEMA_VERSION = 3;
    /**
     * Upper bound in characters for one JSONL line and for the whole of session.json; a longer
     * stream line stops the scan of that file after one error.
     */
    private static final int MAX_LINE_CHARS = 262_144;
    /**
     * Cap on stored issue details only; totals and per-code counts keep growing past it, and the
     * report's issues_omitted gives the difference, e.g. 200 errors leave 128 listed and 72
     * omitted.
     */
    private static final int MAX_ISSUES = 128;
    /**
     * Number of source_definition refs tracked from audio.jsonl; once a definition arrives beyond
     * this, stale-source checks stop for the rest of the file.
     */
    private static final int MAX_SOURCE_REFS = 4_096;
    /**
     * Cap on objects arrayObjects splits out of one array; objects after it are not checked.
     */
    private static final int MAX_ARRAY_OBJECTS = 256;

    /**
     * Key with a double-quoted value; the value may not contain a quote character, so an escaped
     * quote ends the match early.
     */
    private static final Pattern STRING = Pattern.compile("\\\"([^\\\"]+)\\\"\\s*:\\s*\\\"([^\\\"]*)\\\"");
    /**
     * Key with an integer; the pattern needs nothing after the digits, so on a decimal like 1.5 it
     * captures only 1.
     */
    private static final Pattern NUMBER = Pattern.compile("\\\"([^\\\"]+)\\\"\\s*:\\s*(-?\\d+)");
    /**
     * Key with a JSON number in plain, fractional or exponent form; NaN or Infinity text never
     * matches, so such keys read as absent.
     */
    private static final Pattern DECIMAL = Pattern.compile("\\\"([^\\\"]+)\\\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)");
    /**
     * Bare number token, used to pull every element out of a numeric array's raw text.
     */
    private static final Pattern ARRAY_DECIMAL = Pattern.compile("-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?");
    /**
     * Key with a literal true or false; a quoted "true" does not match here, so the provenance
     * fields dirty and source_reproducible, which are read as strings, must be quoted.
     */
    private static final Pattern BOOLEAN = Pattern.compile("\\\"([^\\\"]+)\\\"\\s*:\\s*(true|false)");
    /**
     * Key whose value is the literal null, letting hasNull tell an explicit null apart from an
     * absent key.
     */
    private static final Pattern NULL = Pattern.compile("\\\"([^\\\"]+)\\\"\\s*:\\s*(null)");
    /**
     * Finds the first marker_number on a marker line; only non-negative digits match.
     */
    private static final Pattern MARKER_NUMBER = Pattern.compile("\\\"marker_number\\\"\\s*:\\s*(\\d+)");
    /**
     * Exactly 64 hex digits in either case, the length of a SHA-256 digest written in hex.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-fA-F]{64}");

    /**
     * Required streams; validateStreams checks each in this order, and validateCloseStatistics
     * strips the extension to get the names the close statistics must mention, e.g. "timeline".
     */
    private static final String[] STREAMS = {
            "timeline.jsonl", "idle.jsonl", "detail.jsonl", "markers.jsonl", "audio.jsonl", "rays.jsonl"
    };

    /**
     * Static helpers only; no instances are made.
     */
    private SpraFlightArchiveValidator() {
    }

    /**
     * Only ERROR clears passed; warnings are counted and reported but leave the result passing.
     */
    public enum Severity {
        ERROR, WARNING
    }

    /**
     * One finding: a stable code, its severity and a detail string that may carry a location
     * prefix such as audio.jsonl:12:.
     */
    public record ValidationIssue(String code, Severity severity, String detail) {
        /**
         * Shape written into validation.json, with the severity lowercased, e.g. "error".
         */
        Map<String, Object> map() {
            return Map.of("code", code, "severity", severity.name().toLowerCase(Locale.ROOT),
                    "detail", detail);
        }
    }

    /**
     * Outcome of one run. Built through Collector or withIssue, issues holds at most MAX_ISSUES
     * entries, while errorCount, warningCount and issueCounts cover every issue reported.
     */
    public record ValidationResult(boolean passed,
                                   List<ValidationIssue> issues,
                                   int errorCount,
                                   int warningCount,
                                   Map<String, Integer> issueCounts) {
        public ValidationResult {
            // Copies keep later changes to the caller's collections out of the result; a null
            // issue list becomes empty, but issueCounts must be non-null because Map.copyOf
            // rejects null.
            issues = List.copyOf(issues == null ? List.of() : issues);
            issueCounts = Map.copyOf(issueCounts);
        }

        /**
         * Derives the counts from the given list itself, which fits a list built outside
         * Collector, such as the single internal-failure issue; repeated codes are summed by the
         * toMap merge function.
         */
        public ValidationResult(boolean passed, List<ValidationIssue> issues) {
            this(passed, issues,
                    (int) issues.stream().filter(issue -> issue.severity() == Severity.ERROR).count(),
                    (int) issues.stream().filter(issue -> issue.severity() == Severity.WARNING).count(),
                    issues.stream().collect(Collectors.toMap(ValidationIssue::code, issue -> 1, Integer::sum)));
        }

        /**
         * Adds one issue after the fact, as validateAndWrite does when the report cannot be
         * written. Passed always becomes false, even for a warning; the detail list stays capped
         * while totals and per-code counts still rise.
         */
        ValidationResult withIssue(ValidationIssue issue) {
            var next = new ArrayList<>(this.issues);
            if (next.size() < MAX_ISSUES) {
                next.add(issue);
            }
            // A mutable copy is needed because issueCounts is immutable after the compact
            // constructor.
            var counts = new LinkedHashMap<>(issueCounts);
            counts.merge(issue.code(), 1, Integer::sum);
            return new ValidationResult(false, next, errorCount + (issue.severity() == Severity.ERROR ? 1 : 0),
                    warningCount + (issue.severity() == Severity.WARNING ? 1 : 0), counts);
        }
    }

    /**
     * Mutable sink shared by every check in one validate run; it holds the counts and the capped
     * detail list until result() freezes them.
     */
    private static final class Collector {
        private final List<ValidationIssue> issues = new ArrayList<>();
        private final Map<String, Integer> counts = new LinkedHashMap<>();
        private int errors;
        private int warnings;
        /**
         * Prefix for details while validateAudio runs, e.g. "audio.jsonl:7"; when empty, details
         * are stored as given.
         */
        private String location = "";

        /**
         * Returns itself so a check can finish with c.error(...).result(), as the
         * missing-directory path does.
         */
        Collector error(String code, String detail) {
            add(code, Severity.ERROR, detail);
            return this;
        }

        void warning(String code, String detail) {
            add(code, Severity.WARNING, detail);
        }

        /**
         * Counting happens before the cap test, so totals stay exact when details are dropped.
         */
        private void add(String code, Severity severity, String detail) {
            counts.merge(code, 1, Integer::sum);
            if (severity == Severity.ERROR) errors++;
            else warnings++;
            if (issues.size() < MAX_ISSUES) {
                issues.add(new ValidationIssue(code, severity,
                        location.isEmpty() ? detail : location + ":" + detail));
            }
        }

        /**
         * Passed depends only on errors; a run with warnings alone still passes.
         */
        ValidationResult result() {
            return new ValidationResult(errors == 0, issues, errors, warnings, counts);
        }
    }

    /**
     * Validates, then writes validation.json into the same directory. Any Throwable from validate
     * becomes a single VALIDATOR_INTERNAL_FAILURE result that is still written. If writing fails,
     * the returned result gains VALIDATION_WRITE_FAILED, but that issue never reaches the file.
     */
    public static ValidationResult validateAndWrite(Path directory) {
        ValidationResult result;
        try {
            result = validate(directory);
        } catch (Throwable error) {
            result = new ValidationResult(false, List.of(
                    issue("VALIDATOR_INTERNAL_FAILURE", Severity.ERROR, error)));
        }
        try {
            writeAtomically(directory.resolve("validation.json"), result);
            return result;
        } catch (IOException error) {
            return result.withIssue(issue("VALIDATION_WRITE_FAILED", Severity.ERROR, error));
        }
    }

    /**
     * Only a missing directory or an unreadable session.json stops early; every later step runs
     * even after errors, so one report lists every problem. A missing session id still lets the
     * stream checks run, and each stream then reports a session-id mismatch because same() never
     * matches null.
     */
    static ValidationResult validate(Path directory) {
        var c = new Collector();
        if (directory == null || !Files.isDirectory(directory)) {
            return c.error("SESSION_DIRECTORY_MISSING", "directory_missing").result();
        }
        // session.json is read whole as text, capped at MAX_LINE_CHARS characters, and queried key
        // by key without full JSON parsing.
        String session = readSmall(directory.resolve("session.json"), c, "SESSION_JSON_MISSING", "SESSION_JSON_UNREADABLE");
        if (session == null) return c.result();

        // A missing or non-integer schema_version reads as -1 and so fails the same way as a wrong
        // version.
        if (intValue(session, "schema_version", -1) != SCHEMA_VERSION) {
            c.error("UNSUPPORTED_SCHEMA_VERSION", "schema_version");
        }
        String sessionId = stringValue(session, "session_id");
        if (blank(sessionId)) c.error("SESSION_ID_MISSING", "session.json");
        validateProvenance(directory, session, c);
        validateConfig(directory, session, c);
        // The three line-by-line scans that follow return quietly when their file is absent, since
        // validateStreams has already reported it.
        validateStreams(directory, sessionId, c);
        validateTimeline(directory.resolve("timeline.jsonl"), sessionId, c);
        validateMarkers(directory.resolve("markers.jsonl"), c);
        validateAudio(directory.resolve("audio.jsonl"), sessionId, c);
        return c.result();
    }

    /**
     * Checks the build_provenance and runtime_artifact objects. dirty is read as a quoted string:
     * "false" forbids any worktree evidence, "true" requires hashed status and patch evidence plus
     * a reproducible-source flag, and anything else, including an unquoted boolean that reads as
     * null, is DIRTY_STATE_INVALID.
     */
    private static void validateProvenance(Path directory, String session, Collector c) {
        // If either object is absent, objectValue returns null and every lookup below yields null,
        // so the absence surfaces as the field-level errors.
        String build = objectValue(session, "build_provenance");
        String runtime = objectValue(session, "runtime_artifact");
        String branch = stringValue(build, "branch");
        String commit = stringValue(build, "commit_sha");
        String dirty = stringValue(build, "dirty");
        // The commit must be exactly 40 hex digits, so a seven-character short hash fails.
        if (blank(branch) || blank(commit) || !commit.matches("[0-9a-fA-F]{40}")) {
            c.error("BUILD_COMMIT_OR_BRANCH_INVALID", "branch_or_commit_missing");
        }
        if (blank(dirty) || blank(stringValue(build, "build_id"))){
            c.error("BUILD_IDENTITY_MISSING", "dirty_or_build_id_missing");
        }
        if (!validSha(stringValue(runtime, "sha256"))) {
            c.error("RUNTIME_ARTIFACT_HASH_INVALID", "sha256_missing_or_invalid");
        }
        // A clean build may not carry any worktree evidence into the archive.
        boolean status = booleanValue(build, "worktree_status_present", false);
        boolean patch = booleanValue(build, "tracked_patch_present", false);
        // Both the declared flags and the actual presence of either evidence file count here; this
        // branch returns, so none of the dirty-build checks run for a clean build.
        if ("false".equals(dirty)) {
            if (status || patch
                    || Files.exists(directory.resolve("build-worktree.patch"))
                    || Files.exists(directory.resolve("build-worktree-status.txt"))) {
                c.error("CLEAN_WORKTREE_EVIDENCE_INCONSISTENT", "clean_session_contains_worktree_evidence");
            }
            return;
        }
        if (!"true".equals(dirty)) {
            c.error("DIRTY_STATE_INVALID", String.valueOf(dirty));
            return;
        }
        // The status file's hash must match worktree_status_sha256; a false flag or malformed hash
        // is reported under the missing code without reading the file.
        validateEvidence(directory.resolve("build-worktree-status.txt"), status,
                stringValue(build, "worktree_status_sha256"), "DIRTY_WORKTREE_STATUS_MISSING",
                "WORKTREE_STATUS_HASH_MISMATCH", c);
        // Any untracked file is an error on its own and returns before the patch and
        // source_reproducible checks; a missing count reads as 0 and passes.
        int untracked = intValue(build, "untracked_file_count", 0);
        if (untracked > 0) {
            c.error("UNTRACKED_WORKTREE_NOT_REPRODUCIBLE", "untracked_file_count=" + untracked);
            return;
        }
        validateEvidence(directory.resolve("build-worktree.patch"), patch,
                stringValue(build, "tracked_patch_sha256"), "TRACKED_PATCH_MISSING",
                "TRACKED_PATCH_HASH_MISMATCH", c);
        // source_reproducible must be the quoted string "true"; the detail records the value seen,
        // or "null" when it is absent or unquoted.
        if (!"true".equals(stringValue(build, "source_reproducible"))) {
            c.error("DIRTY_SOURCE_NOT_REPRODUCIBLE", String.valueOf(stringValue(build, "source_reproducible")));
        }
    }

    /**
     * Rule for a dirty build's evidence files: the session must both declare the file present and
     * give a well-formed SHA-256 before the file itself is hashed and compared.
     */
    private static void validateEvidence(Path path, boolean declared, String hash,
                                         String missing, String mismatch, Collector c) {
        if (!declared || !validSha(hash)) {
            c.error(missing, "resource_not_declared");
            return;
        }
        validateHash(path, hash, mismatch, c);
    }

    /**
     * The config snapshot name comes from the session and is resolved through safeChild, so a name
     * that normalizes to a path outside the directory yields null and validateHash reports
     * file_missing. The session-level tuning snapshot is then checked independently.
     */
    private static void validateConfig(Path directory, String session, Collector c) {
        String config = objectValue(session, "active_config");
        String file = stringValue(config, "snapshot_file");
        String hash = stringValue(config, "sha256");
        if (blank(file) || !validSha(hash)) {
            c.error("ACTIVE_CONFIG_DECLARATION_INVALID", "snapshot_file_or_hash_missing");
        } else {
            validateHash(safeChild(directory, file), hash, "ACTIVE_CONFIG_HASH_MISMATCH", c);
        }
        validateTuning(directory, objectValue(session, "tuning_snapshot"), c, "SESSION_TUNING_SNAPSHOT_MISSING");
    }

    /**
     * Each stream must exist as a regular file and start with a stream_metadata line for this
     * session; only the first line is read here, and the rest is left to the dedicated scans.
     */
    private static void validateStreams(Path directory, String sessionId, Collector c) {
        for (String stream : STREAMS) {
            Path path = directory.resolve(stream);
            if (!Files.isRegularFile(path)) {
                c.error("REQUIRED_STREAM_MISSING", stream);
                continue;
            }
            // firstLine has already reported an oversized or unreadable first line; a null here,
            // which also covers an empty file, adds STREAM_METADATA_MISSING.
            String first = firstLine(path, c);
            if (first == null || !"stream_metadata".equals(stringValue(first, "type"))) {
                c.error("STREAM_METADATA_MISSING", stream);
            } else if (!same(sessionId, stringValue(first, "session_id"))) {
                c.error("STREAM_SESSION_ID_MISMATCH", stream);
            }
        }
    }

    /**
     * Reads the whole timeline into memory and checks every line. A session_closed event and a
     * recorder_close_statistics event are each required somewhere; if an oversized line stops the
     * scan early, events after it are never seen and their absence is reported too.
     */
    private static void validateTimeline(Path timeline, String sessionId, Collector c) {
        if (!Files.isRegularFile(timeline)) return;
        boolean closed = false;
        boolean statistics = false;
        try {
            for (String line : Files.readAllLines(timeline, StandardCharsets.UTF_8)) {
                if (line.length() > MAX_LINE_CHARS) {
                    c.error("TIMELINE_LINE_EXCEEDS_LIMIT", "timeline.jsonl");
                    break;
                }
                String event = stringValue(line, "event");
                if ("session_closed".equals(event)) {
                    closed = true;
                    if (!same(sessionId, stringValue(line, "session_id"))) {
                        c.error("SESSION_ID_MISMATCH", "session_closed");
                    }
                }
                if ("recorder_close_statistics".equals(event)) {
                    statistics = true;
                    validateCloseStatistics(line, c);
                }
                // Three ways to flag a terminal failure: the dedicated event, any
                // recoverable:false, or the exact text "failed":true with no space after the
                // colon. value() searches the whole line, so a nested recoverable:false counts; a
                // line without an event is reported as "timeline".
                if ("recorder_terminal_failure".equals(event)
                        || !booleanValue(line, "recoverable", true)
                        || line.contains("\"failed\":true")) {
                    c.error("RECORDER_TERMINAL_FAILURE", event == null ? "timeline" : event);
                }
                // Queue drops only warn, so on their own they never fail validation.
                if ("writer_drop".equals(event)) {
                    c.warning("RECORDER_QUEUE_DROP", "writer_drop");
                }
                // Runs on every line, including the metadata header and lines of any event type.
                validateAccounting(line, c);
            }
        } catch (IOException error) {
            c.error("TIMELINE_UNREADABLE", error.getClass().getSimpleName());
        }
        if (!closed) c.error("SESSION_CLOSED_EVENT_MISSING", "timeline.jsonl");
        if (!statistics) c.error("RECORDER_CLOSE_STATISTICS_MISSING", "timeline.jsonl");
    }

    /**
     * The close statistics must mention each stream's base name as a quoted token, e.g. "rays" for
     * rays.jsonl; the test is textual, so the name may appear as a key or as a value.
     */
    private static void validateCloseStatistics(String line, Collector c) {
        for (String stream : STREAMS) {
            String name = stream.substring(0, stream.indexOf('.'));
            if (!line.contains("\"" + name + "\"")) {
                c.error("CLOSE_STATISTICS_STREAM_MISMATCH", name);
            }
        }
    }

    /**
     * Any integer field whose key contains count, bytes or dropped must be non-negative. A value
     * too large for long fails parsing and is reported as invalid rather than negative.
     */
    private static void validateAccounting(String line, Collector c) {
        Matcher m = NUMBER.matcher(line);
        while (m.find()) {
            if (!m.group(1).contains("count") && !m.group(1).contains("bytes")
                    && !m.group(1).contains("dropped")) {
                continue;
            }
            try {
                if (Long.parseLong(m.group(2)) < 0L) {
                    c.error("NEGATIVE_STREAM_ACCOUNTING", m.group(1));
                }
            } catch (NumberFormatException error) {
                c.error("STREAM_ACCOUNTING_INVALID", m.group(1));
            }
        }
    }

    /**
     * Single pass over markers.jsonl. Marker numbers must be unique and strictly increasing, e.g.
     * 1, 2, 5 passes while 1, 3, 3 reports both a duplicate and an unordered 3. Each high or
     * extreme marker needs exactly one correlation record naming the same sequence; since the map
     * fills as lines arrive, a correlation read before its marker is an orphan.
     */
    private static void validateMarkers(Path markers, Collector c) {
        if (!Files.isRegularFile(markers)) return;
        var markerNumbers = new LinkedHashSet<Integer>();
        // Only high and extreme markers own audio-correlation records.
        var detailMarkers = new LinkedHashMap<Integer, Long>();
        var correlationCounts = new LinkedHashMap<Integer, Integer>();
        // Starting at -1 lets marker 0 pass the ordering test as the first marker.
        int previous = -1;
        try {
            for (String line : Files.readAllLines(markers, StandardCharsets.UTF_8)) {
                if (line.length() > MAX_LINE_CHARS) {
                    c.error("MARKER_LINE_EXCEEDS_LIMIT", "markers.jsonl");
                    break;
                }
                if ("marker".equals(stringValue(line, "type"))) {
                    Matcher m = MARKER_NUMBER.matcher(line);
                    if (m.find()) {
                        // MARKER_NUMBER accepts any digit count, so a number beyond int range
                        // throws NumberFormatException here; only IOException is caught below, so
                        // it reaches validateAndWrite and becomes an internal failure.
                        int marker = Integer.parseInt(m.group(1));
                        if (!markerNumbers.add(marker)) {
                            c.error("MARKER_NUMBER_DUPLICATE", String.valueOf(marker));
                        }
                        if (marker <= previous) {
                            c.error("MARKER_NUMBER_UNORDERED", String.valueOf(marker));
                        }
                        previous = marker;
                        if (detailMode(stringValue(line, "capture_mode"))) {
                            // putIfAbsent keeps the first sequence seen for a duplicated marker
                            // number; a missing sequence is stored as Long.MIN_VALUE.
                            detailMarkers.putIfAbsent(marker, longValue(line, "sequence", Long.MIN_VALUE));
                        }
                    }
                    // A marker's tuning snapshot file is resolved against the archive directory,
                    // the parent of markers.jsonl.
                    validateTuning(markers.getParent(), objectValue(line, "tuning_snapshot"), c,
                            "MARKER_TUNING_SNAPSHOT_MISSING");
                }
                if ("marker_evaluation_correlation".equals(stringValue(line, "type"))) {
                    // The count is recorded before the orphan test, so the final
                    // missing-correlation check sees every record that named a marker, including
                    // one read before its marker.
                    int marker = intValue(line, "marker_number", -1);
                    int count = correlationCounts.merge(marker, 1, Integer::sum);
                    // A marker_number below 1, absent (read as -1), or naming a marker that is not
                    // high or extreme makes the record an orphan.
                    if (marker < 1 || !detailMarkers.containsKey(marker)) {
                        c.error("MARKER_CORRELATION_ORPHAN", String.valueOf(marker));
                    } else {
                        if (count > 1) c.error("MARKER_CORRELATION_DUPLICATE", String.valueOf(marker));
                        // The map's Long unboxes, so this compares sequence values rather than
                        // object identity.
                        if (detailMarkers.get(marker) != longValue(line, "marker_sequence", Long.MIN_VALUE)) {
                            c.error("MARKER_CORRELATION_SEQUENCE_MISMATCH", String.valueOf(marker));
                        }
                    }
                    if (blank(stringValue(line, "completion_reason"))) {
                        c.error("MARKER_CORRELATION_INCOMPLETE", "completion_reason_missing");
                    }
                }
            }
        } catch (IOException error) {
            c.error("MARKERS_UNREADABLE", error.getClass().getSimpleName());
        }
        // After the scan, each detail marker with no correlation record at all is reported, in
        // marker order.
        for (int marker : detailMarkers.keySet()) {
            if (!correlationCounts.containsKey(marker)) {
                c.error("DETAIL_MARKER_CORRELATION_MISSING", String.valueOf(marker));
            }
        }
    }

    /**
     * Capture modes whose markers need a correlation record; any other or absent mode does not.
     */
    private static boolean detailMode(String mode) {
        return "high".equals(mode) || "extreme".equals(mode);
    }

    /**
     * Streams audio.jsonl lazily, one line at a time, dispatching on type. Definitions build the
     * set of declared refs and the live ref per source id, lifecycle events update the live map,
     * and presentation rows are schema-checked and must name a declared ref that is still live. A
     * ref has the form id@generation, e.g. "17@3", and the text before the first @ is the lookup
     * key.
     */
    private static void validateAudio(Path audio, String sessionId, Collector c) {
        if (!Files.isRegularFile(audio)) return;
        var sourceRefs = new LinkedHashSet<String>();
        // Maps a source id to the currently live source_ref generation.
        var currentSources = new LinkedHashMap<String, String>();
        // Turns false once a definition arrives after MAX_SOURCE_REFS refs; from then on stale and
        // undeclared checks are skipped for every later row, while rows before that point were
        // already checked.
        boolean sourceTrackingComplete = true;
        try (var lines = Files.lines(audio, StandardCharsets.UTF_8)) {
            int lineNumber = 0;
            var iterator = lines.iterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                lineNumber++;
                // Every issue raised while handling this line carries its position, e.g.
                // "audio.jsonl:42:source_definition"; the finally block clears it even when
                // reading fails.
                c.location = "audio.jsonl:" + lineNumber;
                if (line.length() > MAX_LINE_CHARS) {
                    c.error("AUDIO_LINE_EXCEEDS_LIMIT", "audio.jsonl");
                    break;
                }
                String type = stringValue(line, "type");
                if ("source_definition".equals(type)) {
                    // A definition needs a quoted source_ref and numeric id and generation, and
                    // its ref must equal id@generation, e.g. id 17 and generation 3 require
                    // "17@3". A mismatched ref is still recorded as declared and live.
                    if (!hasString(line, "source_ref") || !hasNumber(line, "source_id")
                            || !hasNumber(line, "source_generation")) {
                        c.error("SOURCE_DEFINITION_SCHEMA_INVALID", "source_definition");
                    } else if (sourceRefs.size() < MAX_SOURCE_REFS) {
                        String ref = stringValue(line, "source_ref");
                        sourceRefs.add(ref);
                        String id = Long.toString(longValue(line, "source_id", -1L));
                        String expected = id + "@" + longValue(line, "source_generation", -1L);
                        if (!expected.equals(ref)) c.error("SOURCE_DEFINITION_SCHEMA_INVALID", "generation_identity");
                        // A newer definition for the same id replaces the live ref, making earlier
                        // generations stale.
                        currentSources.put(id, ref);
                    } else {
                        sourceTrackingComplete = false;
                    }
                    continue;
                }
                if ("source_lifecycle".equals(type)) {
                    String ref = stringValue(line, "source_ref");
                    if ("source_destroyed".equals(stringValue(line, "event")) && ref != null) {
                        // The two-argument remove drops the entry only when the destroyed ref is
                        // the live one, so destroying an old generation leaves a newer one live.
                        currentSources.remove(ref.split("@", 2)[0], ref);
                    }
                    // A reuse only moves an id that is currently live to the given ref; it cannot
                    // revive an id that was destroyed or never defined.
                    if ("source_reused".equals(stringValue(line, "event")) && ref != null
                            && currentSources.containsKey(ref.split("@", 2)[0])) {
                        currentSources.put(ref.split("@", 2)[0], ref);
                    }
                    continue;
                }
                if ("acoustic_evaluation".equals(type)) {
                    // The id may be numeric or a non-blank string and must equal the id inside
                    // primary_openal_presentation; the route and perceptual checks below run even
                    // when this schema check fails.
                    String evaluationId = scalarId(line, "evaluation_id");
                    if (!hasString(line, "source_ref") || evaluationId == null
                            || !validEvaluationPresentation(line, evaluationId)) {
                        c.error("ACOUSTIC_EVALUATION_SCHEMA_INVALID", "acoustic_evaluation");
                    }
                    validateObservedRoutes(line, c);
                    validatePerceptualOwnership(line, c);
                    continue;
                }
                if ("multipath_lifecycle".equals(type)) {
                    if (!hasString(line, "source_ref") || !hasString(line, "group_id")
                            || !hasString(line, "route_id") || !hasNumber(line, "auxiliary_source_id")) {
                        c.error("MULTIPATH_LIFECYCLE_SCHEMA_INVALID", "multipath_lifecycle");
                    }
                    continue;
                }
                if ("propeller_group_presentation".equals(type)) {
                    // A group row must report finite, non-negative body, portal and cap powers
                    // whose sum stays within the cap plus 1e-6, e.g. body 0.3 and portal 0.5 pass
                    // a cap of 0.8 but fail 0.79. When combined_write_confirmed is true,
                    // confirmed_combined_power must equal body plus portal within 1e-6; when it is
                    // false or absent, that value must be missing.
                    Double body = decimalValue(line, "sampled_body_power");
                    Double portal = decimalValue(line, "sampled_portal_power");
                    Double cap = decimalValue(line, "current_total_power_cap");
                    Double confirmed = decimalValue(line, "confirmed_combined_power");
                    // Non-finite and negative powers cannot be sanitized into a cap-satisfying OK archive.
                    if (body == null || portal == null || cap == null || body < 0.0 || portal < 0.0
                            || cap < 0.0 || !Double.isFinite(body) || !Double.isFinite(portal) || !Double.isFinite(cap)
                            || (confirmed != null && !Double.isFinite(confirmed))
                            || body + portal > cap + 1.0E-6
                            || !hasString(line, "source_ref") || !hasString(line, "control_group_id")
                            || (booleanValue(line, "combined_write_confirmed", false)
                            && (confirmed == null || Math.abs(confirmed - body - portal) > 1.0E-6))
                            || (!booleanValue(line, "combined_write_confirmed", false) && confirmed != null)) {
                        c.error("GROUP_PRESENTATION_CAP_OR_CONFIRMATION_INVALID", "physical_transfer");
                    }
                    // The ref must be declared and still be the live generation for its id; an
                    // absent ref fails too and is reported as "null".
                    String ref = stringValue(line, "source_ref");
                    if (sourceTrackingComplete && (ref == null || !sourceRefs.contains(ref)
                            || !ref.equals(currentSources.get(ref.split("@", 2)[0])))) {
                        c.error("GROUP_PRESENTATION_SOURCE_STALE", String.valueOf(ref));
                    }
                    // A row without session_id passes; only a differing one is flagged.
                    String rowSession = stringValue(line, "session_id");
                    if (rowSession != null && !rowSession.equals(sessionId)) {
                        c.error("GROUP_PRESENTATION_CONTEXT_STALE", rowSession);
                    }
                    continue;
                }
                // Three row types share the staleness and session checks below; each first gets
                // its own schema check, and the code prefix is SPECTRAL_PRESENTATION for spectral
                // rows and DIRECT_PRESENTATION for both direct kinds.
                if ("propeller_direct_presentation".equals(type)
                        || "portal_spectral_presentation".equals(type)
                        || "propeller_direct_response_withdrawn".equals(type)) {
                    boolean spectral = "portal_spectral_presentation".equals(type);
                    if (spectral) validateSpectralPresentation(line, c);
                    else if ("propeller_direct_response_withdrawn".equals(type)) {
                        // A withdrawal must name its group and reason and state that no
                        // environment write was attempted.
                        if (!hasString(line, "group_id") || !hasString(line, "update_reason")
                                || !"not_attempted".equals(stringValue(line, "environment_write_action"))) {
                            c.error("DIRECT_WITHDRAWAL_SCHEMA_INVALID", "direct_response_withdrawn");
                        }
                    } else validateDirectPresentation(line, c);
                    String prefix = spectral ? "SPECTRAL_PRESENTATION" : "DIRECT_PRESENTATION";
                    String ref = stringValue(line, "source_ref");
                    if (sourceTrackingComplete && (ref == null || !sourceRefs.contains(ref)
                            || !ref.equals(currentSources.get(ref.split("@", 2)[0])))) {
                        c.error(prefix + "_SOURCE_STALE", String.valueOf(ref));
                    }
                    String rowSession = stringValue(line, "session_id");
                    if (rowSession != null && !rowSession.equals(sessionId)) {
                        c.error(prefix + "_CONTEXT_STALE", rowSession);
                    }
                    continue;
                }
                if ("early_reflection_presentation".equals(type)) {
                    validateEarlyReflectionPresentation(line, c);
                    String ref = stringValue(line, "source_ref");
                    // A row in the withdrawing state may name a ref that is no longer live, but
                    // that ref must still have been declared.
                    if (sourceTrackingComplete
                            && (ref == null || !sourceRefs.contains(ref)
                            || (!"withdrawing".equals(stringValue(line, "ownership_state"))
                            && !ref.equals(currentSources.get(ref.split("@", 2)[0]))))) {
                        c.error("EARLY_REFLECTION_SOURCE_STALE", String.valueOf(ref));
                    }
                    continue;
                }
                if ("openal_presentation".equals(type)) {
                    validateOpenAlPresentation(line, sourceRefs, sourceTrackingComplete, c);
                    String ref = stringValue(line, "source_ref");
                    // Unlike the other rows, an absent or undeclared ref is not flagged here;
                    // validateOpenAlPresentation reports undeclared refs and its schema check
                    // covers a blank one.
                    if (sourceTrackingComplete && ref != null && sourceRefs.contains(ref)
                            && !ref.equals(currentSources.get(ref.split("@", 2)[0]))) {
                        c.error("OPENAL_PRESENTATION_SOURCE_STALE", ref);
                    }
                    String rowSession = stringValue(line, "session_id");
                    if (rowSession != null && !rowSession.equals(sessionId)) {
                        c.error("OPENAL_PRESENTATION_CONTEXT_STALE", rowSession);
                    }
                }
            }
        } catch (IOException | UncheckedIOException error) {
            c.error("AUDIO_UNREADABLE", error.getClass().getSimpleName());
        } finally {
            c.location = "";
        }
    }

    /**
     * An absent multipath_routes passes; each route object, up to MAX_ARRAY_OBJECTS, needs a
     * route_id and finite arrival and local positions, and each bad route adds its own issue.
     */
    private static void validateObservedRoutes(String line, Collector c) {
        String routes = arrayValue(line, "multipath_routes");
        if (routes == null) return;
        for (String route : arrayObjects(routes)) {
            if (!hasString(route, "route_id") || !validPosition(route, "arrival_position")
                    || !validPosition(route, "local_position")) {
                c.error("ACOUSTIC_ROUTE_SCHEMA_INVALID", "multipath_routes");
            }
        }
    }

    /**
     * Checks a direct-only response against its caps: a tonal_exposure_reason from a fixed pair, a
     * numeric envelope age, zero directional routes, target gain and HF in [0, 1], target power
     * equal to target gain squared, presented HF at most the target HF and presented gain squared
     * at most the target power, all within 1e-6. For example, target gain 0.5 needs target power
     * 0.25; presented gain 0.5 then passes while 0.51 fails, since 0.2601 exceeds 0.25.
     */
    private static void validateDirectPresentation(String line, Collector c) {
        Double gain = decimalValue(line, "presented_environment_gain");
        Double hf = decimalValue(line, "presented_environment_hf");
        Double targetHf = decimalValue(line, "direct_target_hf");
        Double targetPower = decimalValue(line, "direct_target_power_cap");
        Double targetGain = decimalValue(line, "direct_target_gain");
        Double routes = decimalValue(line, "directional_route_count");
        // Null required numbers and non-finite caps cannot be normalized into a valid direct-only transfer record.
        if (blank(stringValue(line, "source_ref")) || blank(stringValue(line, "group_id"))
                || stringValue(line, "tonal_exposure_reason") == null
                || !List.of("current_raw_clearing", "current_locally_open")
                .contains(stringValue(line, "tonal_exposure_reason"))
                || !hasNumber(line, "envelope_age_ms") || gain == null || !Double.isFinite(gain) || gain < 0.0
                || hf == null || !Double.isFinite(hf) || hf < 0.0
                || targetHf == null || targetHf < 0.0 || targetHf > 1.0
                || targetPower == null || targetPower < 0.0
                || targetGain == null || targetGain < 0.0 || targetGain > 1.0
                || Math.abs(targetPower - targetGain * targetGain) > 1.0E-6
                || routes == null || routes != 0.0
                || hf > targetHf + 1.0E-6 || gain * gain > targetPower + 1.0E-6) {
            c.error("DIRECT_PRESENTATION_CAP_OR_SCHEMA_INVALID", "direct_only_response");
        }
    }

    /**
     * The submitted filter HF must equal intrinsic times residual within 1e-6, both factors in [0,
     * 1], e.g. intrinsic 0.8 and residual 0.5 require 0.4.
     */
    private static void validateSpectralPresentation(String line, Collector c) {
        Double intrinsic = decimalValue(line, "intrinsic_bounded_hf");
        Double residual = decimalValue(line, "dry_residual_hf");
        Double submitted = decimalValue(line, "submitted_filter_hf");
        Double desired = decimalValue(line, "desired_air_exponent");
        Double nativeExponent = decimalValue(line, "native_air_exponent");
        Double model = decimalValue(line, "derived_effective_hf_model");
        boolean authoritative = booleanValue(line, "native_controls_authoritative", false);
        boolean valid = intrinsic != null && residual != null && submitted != null;
        if (valid) {
            // One finiteness test on the sum rejects any infinite or NaN term before the range
            // checks.
            valid = Double.isFinite(intrinsic + residual + submitted)
                    && intrinsic >= 0.0 && intrinsic <= 1.0
                    && residual >= 0.0 && residual <= 1.0
                    && submitted >= 0.0 && submitted <= intrinsic + 1.0E-6
                    && Math.abs(submitted - intrinsic * residual) < 1.0E-6;
        }
        // With native controls authoritative, the native exponent must lie between 0 and the
        // desired exponent, and the derived model must equal the submitted HF times the fixed base
        // raised to the native exponent, within 1e-6.
        if (valid && authoritative) {
            valid = desired != null && nativeExponent != null && model != null
                    && Double.isFinite(desired + nativeExponent + model)
                    && desired >= 0.0 && nativeExponent >= 0.0 && nativeExponent <= desired + 1.0E-6
                    && Math.abs(model - submitted * Math.pow(0.99426001310348510, nativeExponent)) < 1.0E-6;
        }
        // native_controls_authoritative must be present as a boolean, nothing above zero may be
        // submitted without authority, and spectral_model_is_measurement must be present and
        // false, since its fallback of true fails the row.
        if (!valid
                || value(BOOLEAN, line, "native_controls_authoritative") == null
                || (!authoritative && submitted != null && submitted > 0.0)
                || blank(stringValue(line, "route_id")) || !hasNumber(line, "allocation_epoch")
                || !hasNumber(line, "auxiliary_source_id")
                || !hasString(line, "native_controls_reason")
                || booleanValue(line, "spectral_model_is_measurement", true)) {
            c.error("SPECTRAL_PRESENTATION_ACCOUNTING_INVALID", "physical_distance_dry_residual");
        }
    }

    /**
     * An evaluation row must carry both source position objects and a primary presentation that
     * names a source ref and repeats the row's evaluation id; ids compare as text, so 7 and "7"
     * match.
     */
    private static boolean validEvaluationPresentation(String line, String evaluationId) {
        String sourcePositions = objectValue(line, "source_positions");
        String primary = objectValue(line, "primary_openal_presentation");
        return sourcePositions != null
                && objectValue(sourcePositions, "physical_source_world") != null
                && objectValue(sourcePositions, "final_openal_primary") != null
                && primary != null && hasString(primary, "source_ref")
                && evaluationId.equals(scalarId(primary, "evaluation_id"));
    }

    /**
     * Schema check for one OpenAL position write. target_position may be absent only in a generic
     * release; the smoothed position, a write action consistent with the row, position authority,
     * a boolean write_succeeded, an update reason and the listener-image rules are all required.
     * An undeclared ref gets its own code.
     */
    private static void validateOpenAlPresentation(
            String line, LinkedHashSet<String> sourceRefs, boolean sourceTrackingComplete, Collector c) {
        String sourceRef = stringValue(line, "source_ref");
        String positionWriteAction = stringValue(line, "position_write_action");
        if (blank(sourceRef) || !hasString(line, "group_id") || !hasString(line, "route_id")
                || (!validPosition(line, "target_position") && !validGenericRelease(line, positionWriteAction))
                || !validPosition(line, "smoothed_position")
                || !validPositionWrite(line, positionWriteAction)
                || !hasString(line, "position_authority")
                || value(BOOLEAN, line, "write_succeeded") == null
                || !hasString(line, "update_reason")
                || !validListenerImagePresentation(line, positionWriteAction)) {
            c.error("OPENAL_PRESENTATION_SCHEMA_INVALID", "openal_presentation");
        }
        if (sourceTrackingComplete && !blank(sourceRef) && !sourceRefs.contains(sourceRef)) {
            c.error("OPENAL_PRESENTATION_SOURCE_UNDECLARED", sourceRef);
        }
    }

    /**
     * Ownership is one of four states, with attacking and native counting as active. Every row
     * needs share and amplitude in [0, 1], a positive total length, its identifiers and a
     * reflection position; active rows also need a ready bundle, positive share, amplitude and
     * gain, and positive auxiliary id and epoch, while fallback and withdrawing rows must have a
     * share of exactly 0.
     */
    private static void validateEarlyReflectionPresentation(String line, Collector c) {
        String ownership = stringValue(line, "ownership_state");
        Double share = decimalValue(line, "native_share");
        Double gain = decimalValue(line, "submitted_auxiliary_source_gain");
        Double amplitude = decimalValue(line, "target_amplitude");
        Double length = decimalValue(line, "total_length");
        boolean active = "attacking".equals(ownership) || "native".equals(ownership);
        boolean valid = ownership != null
                && Set.of("fallback", "attacking", "native", "withdrawing").contains(ownership)
                && share != null && Double.isFinite(share) && share >= 0.0 && share <= 1.0
                && amplitude != null && Double.isFinite(amplitude) && amplitude >= 0.0 && amplitude <= 1.0
                && length != null && Double.isFinite(length) && length > 0.0
                && hasString(line, "group_id") && hasString(line, "surface_id")
                && hasString(line, "route_id") && hasString(line, "withheld_reason")
                && validPosition(line, "reflection_position")
                && value(BOOLEAN, line, "bundle_ready") != null;
        // valid is combined with &= so each later block can only turn a passing row into a failing
        // one.
        if (active) {
            valid &= booleanValue(line, "bundle_ready", false) && amplitude != null && amplitude > 0.0
                    && share != null && share > 0.0 && gain != null && Double.isFinite(gain) && gain > 0.0
                    && longValue(line, "auxiliary_source_id", 0L) > 0L
                    && longValue(line, "allocation_epoch", 0L) > 0L;
        } else {
            valid &= share != null && share == 0.0;
        }
        // With geometry evidence, the candidate origin picks the length rule: legacy
        // shared-airspace rows are checked against their recorded paths, and other origins need
        // total length equal to both legs plus the prefix within 1e-5, e.g. 3 + 4 + 1 = 8. Active
        // rows without geometry evidence fail.
        if (booleanValue(line, "geometry_evidence_available", false)) {
            Double first = decimalValue(line, "source_to_bounce_length");
            Double second = decimalValue(line, "bounce_to_listener_length");
            Double prefix = decimalValue(line, "prefix_length");
            Double excess = decimalValue(line, "excess_length");
            String origin = stringValue(line, "candidate_origin");
            valid &= hasString(line, "acoustic_domain")
                    && hasString(line, "acoustic_space")
                    && validPosition(line, "surface_normal")
                    && origin != null
                    && Set.of("source_field", "receiver_local_field",
                    "legacy_shared_airspace", "observed_surface_connection").contains(origin)
                    && first != null && second != null && prefix != null && excess != null
                    && length != null && Double.isFinite(first + second + prefix + excess)
                    && first > 0.0 && second > 0.0 && prefix >= 0.0 && excess >= 0.0
                    && ("legacy_shared_airspace".equals(origin)
                    ? validLegacyReflectionPaths(line, length, first, second, prefix)
                    : Math.abs(length - first - second - prefix) < 1.0E-5);
            // A support object adds the supported path check on top of the origin rule.
            if (objectValue(line, "support") != null && length != null
                    && first != null && second != null && prefix != null) {
                valid &= validReflectionPaths(line, length, first, second, prefix, true);
            }
        } else if (active) {
            valid = false;
        }
        // Under dry_material_path_v2, dry plus short-wet coefficients may not exceed 1.000001, the
        // desired dry coefficient must equal the target amplitude, its short-wet partner must
        // match TerminalReflectionLevel.shortWet of it within 1e-6, the monitor mode must be one
        // of three values, and the PCM-measurement flag must be present and false.
        if ("dry_material_path_v2".equals(stringValue(line, "terminal_transfer_policy"))) {
            Double dry = decimalValue(line, "submitted_dry_coefficient");
            Double wet = decimalValue(line, "submitted_short_wet_coefficient");
            Double desired = decimalValue(line, "desired_dry_coefficient");
            Double desiredWet = decimalValue(line, "desired_short_wet_coefficient");
            String monitor = stringValue(line, "monitor_mode");
            valid &= dry != null && wet != null && desired != null && desiredWet != null
                    && Double.isFinite(dry + wet + desired + desiredWet)
                    && dry >= 0.0 && wet >= 0.0 && dry + wet <= 1.000001
                    && amplitude != null
                    && Math.abs(desired - amplitude) < 1.0E-6
                    && Math.abs(desiredWet - TerminalReflectionLevel.shortWet(desired)) < 1.0E-6
                    && monitor != null && Set.of("normal", "direct-only", "reflections-only")
                    .contains(monitor)
                    && !booleanValue(line, "coefficient_estimate_is_pcm_measurement", true);
        }
        if (!valid) c.error("EARLY_REFLECTION_SCHEMA_INVALID", "early_reflection_presentation");
    }

    /**
     * Legacy rows use inverse-square weighted averaging over their paths, chosen by passing
     * supported as false.
     */
    private static boolean validLegacyReflectionPaths(String line, double total, double first,
                                                      double last, double prefix) {
        return validReflectionPaths(line, total, first, last, prefix, false);
    }

    /**
     * Parses the row with Gson and checks the recorded physical reflected paths against the
     * summary lengths. Each path has three to five points, every leg is positive and finite, all
     * paths end at the same receiver, and path 0 splits into first (all legs but the last) and
     * last. Any missing field, wrong type or non-finite point throws a RuntimeException that is
     * caught below and makes the row invalid.
     */
    private static boolean validReflectionPaths(
            String line, double total, double first, double last, double prefix, boolean supported) {
        try {
            var row = JsonParser.parseString(line).getAsJsonObject();
            // presentation_is_virtual is required; it must be false for supported rows and true
            // for legacy rows.
            if (row.get("presentation_is_virtual").getAsBoolean() == supported) return false;
            if (row.has("length_semantics") && !row.get("length_semantics").getAsString().equals(
                    supported ? "supported_energy_representative_path" : "inverse_square_weighted_paths")) {
                return false;
            }
            if (row.has("representative_path_index") && row.get("representative_path_index").getAsDouble() != 0.0) {
                return false;
            }
            var paths = row.getAsJsonArray("physical_reflected_paths");
            // At least one path; at most eight when supported and four otherwise.
            if (paths == null || paths.isEmpty() || paths.size() > (supported ? 8 : 4)) return false;
            // Support counts: 1 to 8 samples, accepted equal to the number of paths, samples equal
            // to accepted plus blocked plus unknown, accepted weight in (0, 1] with a tiny
            // tolerance, and measured power in (0, 1].
            if (supported) {
                var support = row.getAsJsonObject("support");
                int samples = support.get("samples").getAsInt();
                int accepted = support.get("accepted").getAsInt();
                int blocked = support.get("blocked").getAsInt();
                int unknown = support.get("unknown").getAsInt();
                double weight = support.get("accepted_weight").getAsDouble();
                double power = support.get("measured_power").getAsDouble();
                if (samples < 1 || samples > 8 || accepted != paths.size() || blocked < 0 || unknown < 0
                        || samples != accepted + blocked + unknown
                        || !Double.isFinite(weight + power) || weight <= 0.0 || weight > 1.000000001
                        || power <= 0.0 || power > 1.0) return false;
            }
            double weighted = 0.0;
            double weights = 0.0;
            Vec3 receiver = null;
            for (int p = 0; p < paths.size(); p++) {
                var points = paths.get(p).getAsJsonArray();
                if (points.size() < 3 || points.size() > 5) return false;
                double length = 0.0;
                double finalLeg = 0.0;
                Vec3 previous = reflectionPoint(points.get(0));
                for (int i = 1; i < points.size(); i++) {
                    Vec3 point = reflectionPoint(points.get(i));
                    finalLeg = previous.distanceTo(point);
                    if (!Double.isFinite(finalLeg) || finalLeg <= 0.0) return false;
                    length += finalLeg;
                    previous = point;
                }
                // A squared-distance limit of 1e-12 lets path endpoints differ by up to 1e-6.
                if (receiver != null && receiver.distanceToSqr(previous) > 1.0E-12) return false;
                receiver = previous;
                if (p == 0 && (Math.abs(first - (length - finalLeg)) > 1.0E-5
                        || Math.abs(last - finalLeg) > 1.0E-5)) return false;
                if (row.has("physical_path_lengths")) {
                    var lengths = row.getAsJsonArray("physical_path_lengths");
                    if (lengths.size() != paths.size()) return false;
                    double declared = lengths.get(p).getAsDouble();
                    if (!Double.isFinite(declared) || Math.abs(declared - length) > 1.0E-5) return false;
                }
                // Inverse-square weighting: paths of length 2 and 4 weigh 0.25 and 0.0625, giving
                // a weighted mean of 0.75 / 0.3125 = 2.4.
                double weight = 1.0 / (length * length);
                weights += weight;
                weighted += length * weight;
            }
            // Supported rows need total = prefix + first + last; legacy rows need total = prefix +
            // the weighted mean, e.g. prefix 1 with the lengths above requires 3.4, all within
            // 1e-5.
            return Math.abs(total - prefix - (supported ? first + last : weighted / weights)) < 1.0E-5;
        } catch (RuntimeException malformed) {
            return false;
        }
    }

    /**
     * Reads an {x, y, z} object; a non-finite coordinate throws, which validReflectionPaths treats
     * as a malformed row.
     */
    private static Vec3 reflectionPoint(JsonElement element) {
        var point = element.getAsJsonObject();
        Vec3 result = new Vec3(point.get("x").getAsDouble(), point.get("y").getAsDouble(), point.get("z").getAsDouble());
        if (!Double.isFinite(result.x) || !Double.isFinite(result.y) || !Double.isFinite(result.z)) {
            throw new IllegalArgumentException("nonfinite collision point");
        }
        return result;
    }

    /**
     * Runs only when perceptual_policy_applied is present as a boolean, true or false. Share keys
     * must lie in [0, 1] with a 1e-9 margin, and power keys must be finite and non-negative; share
     * ordering is enforced only when the policy was applied.
     */
    private static void validatePerceptualOwnership(String line, Collector c) {
        if (value(BOOLEAN, line, "perceptual_policy_applied") == null) return;
        for (String key : new String[]{"requested_portal_share", "effective_direct_minimum_share",
                "portal_maximum_share", "portal_low_frequency_gain", "steady_state_direct_power_share",
                "direct_power_share", "portal_power_share"}) {
            Double number = decimalValue(line, key);
            if (number == null || !Double.isFinite(number) || number < 0.0 || number > 1.000000001) {
                c.error("PERCEPTUAL_POLICY_SCHEMA_INVALID", key);
            }
        }
        for (String key : new String[]{"direct_broadband_power", "portal_broadband_power",
                "combined_broadband_power", "direct_low_band_power_proxy", "portal_low_band_power_proxy",
                "combined_low_band_power_proxy", "direct_high_band_power_proxy", "portal_high_band_power_proxy",
                "combined_high_band_power_proxy"}) {
            Double number = decimalValue(line, key);
            if (number == null || !Double.isFinite(number) || number < 0.0) {
                c.error("PERCEPTUAL_POWER_SCHEMA_INVALID", key);
            }
        }
        Double broadband = decimalValue(line, "combined_broadband_power");
        Double low = decimalValue(line, "combined_low_band_power_proxy");
        Double high = decimalValue(line, "combined_high_band_power_proxy");
        Double target = decimalValue(line, "recovery_target_power");
        // Combined low and high bands may not exceed broadband, nor broadband a given recovery
        // target; e.g. broadband 0.5 with low 0.6 fails, and a missing low, high or target skips
        // its own comparison.
        if (broadband != null && ((low != null && low > broadband + 1.0E-9)
                || (high != null && high > broadband + 1.0E-9)
                || (target != null && broadband > target + 1.0E-9))) {
            c.error("PERCEPTUAL_POWER_INVARIANT_FAILED", "broadband_or_spectral_cap");
        }
        boolean applied = booleanValue(line, "perceptual_policy_applied", false);
        Double portalShare = decimalValue(line, "portal_power_share");
        Double portalMaximum = decimalValue(line, "portal_maximum_share");
        Double steadyDirect = decimalValue(line, "steady_state_direct_power_share");
        Double directMinimum = decimalValue(line, "effective_direct_minimum_share");
        // With the policy applied, portal share must be at most the portal maximum and steady
        // direct share at least the effective minimum, within 1e-9.
        if (applied && (portalShare == null || portalMaximum == null || portalShare > portalMaximum + 1.0E-9
                || steadyDirect == null || directMinimum == null
                || steadyDirect + 1.0E-9 < directMinimum)) {
            c.error("PERCEPTUAL_SHARE_INVARIANT_FAILED", "body_or_portal_share");
        }
        // recovery_route_powers is required whenever this check runs. Routes must be in ascending
        // string order of route_id, each band proxy between 0 and the route's broadband power, and
        // the finite route powers must sum to portal_broadband_power within 1e-9, e.g. 0.2 and 0.3
        // need 0.5.
        String recoveryRoutes = arrayValue(line, "recovery_route_powers");
        if (recoveryRoutes == null) {
            c.error("PERCEPTUAL_ROUTE_SCHEMA_INVALID", "recovery_route_powers");
        } else {
            double routePower = 0.0;
            String previousRouteId = null;
            for (String route : arrayObjects(recoveryRoutes)) {
                String routeId = stringValue(route, "route_id");
                Double power = decimalValue(route, "broadband_power");
                Double routeLow = decimalValue(route, "low_band_power_proxy");
                Double routeHigh = decimalValue(route, "high_band_power_proxy");
                if (blank(routeId) || power == null || power < 0.0
                        || routeLow == null || routeLow < 0.0 || routeLow > power + 1.0E-9
                        || routeHigh == null || routeHigh < 0.0 || routeHigh > power + 1.0E-9
                        || (previousRouteId != null && previousRouteId.compareTo(routeId) > 0)) {
                    c.error("PERCEPTUAL_ROUTE_SCHEMA_INVALID", String.valueOf(routeId));
                }
                // A retained physical-portal route must name its lineage; "unavailable" in any
                // case counts as missing.
                String lineageId = stringValue(route, "physical_lineage_id");
                if (booleanValue(route, "physical_portal_role", false)
                        && booleanValue(route, "retained_funding", false)
                        && (blank(lineageId) || "unavailable".equalsIgnoreCase(lineageId))) {
                    c.error("PERCEPTUAL_ROUTE_LINEAGE_MISSING", String.valueOf(routeId));
                }
                if (power != null && Double.isFinite(power)) routePower += power;
                // The current id is kept even when it is invalid, so a null id here makes the next
                // route skip the order test.
                previousRouteId = routeId;
            }
            Double portalPower = decimalValue(line, "portal_broadband_power");
            if (portalPower == null || Math.abs(routePower - portalPower) > 1.0E-9) {
                c.error("PERCEPTUAL_ROUTE_POWER_SUM_MISMATCH", "recovery_route_powers");
            }
        }
        // A present monitor mode must be one of three values; the submission checks below still
        // run for an unknown mode.
        String mode = stringValue(line, "perceptual_monitor_mode");
        if (mode != null && !List.of("combined", "direct_only", "portal_only").contains(mode)) {
            c.error("PERCEPTUAL_MONITOR_MODE_INVALID", mode);
        }
        if (mode != null) {
            Double directScalar = decimalValue(line, "direct_monitor_scalar");
            Double portalScalar = decimalValue(line, "portal_monitor_scalar");
            Double pre = decimalValue(line, "pre_monitor_direct_gain");
            Double submitted = decimalValue(line, "submitted_direct_gain");
            // Monitor scalars must be 0 or 1 within 1e-9, and monitoring may only lower gains: the
            // submitted direct gain and each submitted send stay at or below their pre-monitor
            // values.
            if (!binaryScalar(directScalar) || !binaryScalar(portalScalar)
                    || pre == null || submitted == null || submitted > pre + 1.0E-9) {
                c.error("PERCEPTUAL_MONITOR_SUBMISSION_INVALID", mode);
            }
            if (!monitorArrayBounded(line, "pre_monitor_direct_sends", "submitted_direct_sends")) {
                c.error("PERCEPTUAL_MONITOR_SUBMISSION_INVALID", "direct_sends");
            }
            // Absent native submissions pass; each listed route needs an id, gains that do not
            // grow and a filter profile, and a route failing this skips its send, bandpass and
            // fallback checks.
            String nativeRows = arrayValue(line, "portal_native_submissions");
            if (nativeRows != null) {
                for (String route : arrayObjects(nativeRows)) {
                    Double preRoute = decimalValue(route, "pre_monitor_gain");
                    Double submittedRoute = decimalValue(route, "submitted_gain");
                    String profile = stringValue(route, "actual_filter_profile");
                    if (!hasString(route, "route_id") || preRoute == null || submittedRoute == null
                            || submittedRoute > preRoute + 1.0E-9 || blank(profile)) {
                        c.error("PERCEPTUAL_NATIVE_FILTER_SCHEMA_INVALID", "portal_native_submissions");
                        continue;
                    }
                    if (!monitorArrayBounded(route, "pre_monitor_sends", "submitted_sends")) {
                        c.error("PERCEPTUAL_MONITOR_SUBMISSION_INVALID", "portal_sends");
                    }
                    // Each bandpass gain must lie in [0, 1] with a tiny tolerance.
                    if ("bandpass".equals(profile)) {
                        for (String key : List.of("overall_gain", "actual_low_frequency_gain", "high_frequency_gain")) {
                            Double number = decimalValue(route, key);
                            if (number == null || number < 0.0 || number > 1.000000001) {
                                c.error("PERCEPTUAL_BANDPASS_PROFILE_INVALID", key);
                            }
                        }
                    }
                    // A route flagged as lowpass fallback must use the lowpass_fallback profile
                    // and a lowpass filter kind.
                    if (booleanValue(route, "lowpass_fallback", false)
                            && (!"lowpass_fallback".equals(profile)
                            || !"lowpass".equals(stringValue(route, "actual_filter_kind")))) {
                        c.error("PERCEPTUAL_NATIVE_FILTER_SCHEMA_INVALID", "fallback_profile");
                    }
                }
            }
        }
    }

    /**
     * True for a value within 1e-9 of 0 or of 1; null is false.
     */
    private static boolean binaryScalar(Double value) {
        return value != null && (Math.abs(value) <= 1.0E-9 || Math.abs(value - 1.0) <= 1.0E-9);
    }

    /**
     * Both arrays must have the same non-zero length, and every element must be finite and
     * non-negative with the submitted one at most its pre-monitor partner plus 1e-9, e.g. [0.5,
     * 0.2] then [0.4, 0.2] passes. A missing array reads as empty and fails.
     */
    private static boolean monitorArrayBounded(String source, String preKey, String submittedKey) {
        List<Double> pre = numberArray(arrayValue(source, preKey));
        List<Double> submitted = numberArray(arrayValue(source, submittedKey));
        if (pre.isEmpty() || pre.size() != submitted.size()) return false;
        for (int index = 0; index < pre.size(); index++) {
            double before = pre.get(index);
            double after = submitted.get(index);
            if (!Double.isFinite(before) || !Double.isFinite(after)
                    || before < 0.0 || after < 0.0 || after > before + 1.0E-9) return false;
        }
        return true;
    }

    /**
     * Collects every numeric token in the array text, e.g. "[0.5, 1e-3]" gives 0.5 and 0.001;
     * digits inside nested strings or objects are picked up as well. Any unparseable token empties
     * the whole result.
     */
    private static List<Double> numberArray(String array) {
        var values = new ArrayList<Double>();
        if (array == null) return values;
        Matcher matcher = ARRAY_DECIMAL.matcher(array);
        while (matcher.find()) {
            try {
                values.add(Double.parseDouble(matcher.group()));
            } catch (NumberFormatException ignored) {
                return List.of();
            }
        }
        return values;
    }

    /**
     * Matches the write action to the rest of the row: written needs success and a submitted
     * position; unchanged_confirmed needs success, an explicit null submission and a confirmed
     * position; failed needs write_succeeded present and false with an explicit null submission.
     * Any other or absent action fails.
     */
    private static boolean validPositionWrite(String line, String action) {
        if (action == null) return false;
        return switch (action) {
            case "written" -> booleanValue(line, "write_succeeded", false)
                    && validPosition(line, "submitted_openal_position");
            case "unchanged_confirmed" -> booleanValue(line, "write_succeeded", false)
                    && hasNull(line, "submitted_openal_position")
                    && validPosition(line, "confirmed_position");
            case "failed" -> !booleanValue(line, "write_succeeded", true)
                    && hasNull(line, "submitted_openal_position");
            default -> false;
        };
    }

    /**
     * Early-reflection ownership has its own fixed shape: mode unavailable, no image target,
     * constraint, lineage or mouth id, a route equal to the ownership id, a positive epoch and a
     * target position. Otherwise a row without a mode passes, releases defer to
     * validGenericRelease, and every other mode needs an audible image target equal to
     * target_position within 1e-5 per axis before its mode-specific flags are checked.
     */
    private static boolean validListenerImagePresentation(String line, String writeAction) {
        String mode = stringValue(line, "listener_image_mode");
        if ("early_reflection".equals(stringValue(line, "renderer_ownership_kind"))) {
            String route = stringValue(line, "route_id");
            return "unavailable".equals(mode)
                    && hasNull(line, "audible_image_target")
                    && !booleanValue(line, "listener_image_constraint_available", true)
                    && !hasString(line, "physical_lineage_id")
                    && !hasString(line, "mouth_constraint_id")
                    && route != null && route.equals(stringValue(line, "renderer_ownership_id"))
                    && longValue(line, "allocation_epoch", -1L) > 0L
                    && validPosition(line, "target_position");
        }
        if (mode == null) return true;
        if ("released_target_absent".equals(stringValue(line, "assignment_type"))
                || ("unavailable".equals(mode) && hasNull(line, "target_position"))) {
            return validGenericRelease(line, writeAction);
        }
        if ("unresolved".equals(mode)
                && "physical_opening_lineage".equals(stringValue(line, "renderer_ownership_kind"))) {
            return false;
        }
        if (!validPosition(line, "audible_image_target")
                || !samePosition(line, "target_position", "audible_image_target")) return false;
        return switch (mode) {
            // Waypoint and edge modes need a mouth constraint whose listener-image checks all
            // hold, including the submitted position when a write happened.
            case "path_visible_waypoint", "listener_edge_visible" -> hasString(line, "mouth_constraint_id")
                    && booleanValue(line, "listener_image_constraint_available", false)
                    && booleanValue(line, "target_listener_image_constraint_satisfied", false)
                    && booleanValue(line, "smoothed_listener_image_constraint_satisfied", false)
                    && (!"written".equals(writeAction)
                    || booleanValue(line, "submitted_listener_image_constraint_satisfied", false));
            // Without a mouth constraint these modes pass; with one, the target must lie on the
            // physical mouth.
            case "mouth_visible", "unresolved" -> !hasString(line, "mouth_constraint_id")
                    || booleanValue(line, "target_on_physical_mouth", false);
            case "unavailable" -> true;
            default -> false;
        };
    }

    /**
     * A release row keeps exact-route ownership (ownership id equal to route id, positive epoch)
     * but has no target, image, lineage or constraint; position_authority is
     * confirmed_renderer_mirror with write action unchanged_confirmed, and the smoothed position
     * must equal the confirmed one within 1e-5.
     */
    private static boolean validGenericRelease(String line, String writeAction) {
        String route = stringValue(line, "route_id");
        return "unavailable".equals(stringValue(line, "listener_image_mode"))
                && "exact_route".equals(stringValue(line, "renderer_ownership_kind"))
                && route != null && route.equals(stringValue(line, "renderer_ownership_id"))
                && "released_target_absent".equals(stringValue(line, "assignment_type"))
                && longValue(line, "allocation_epoch", -1L) > 0L
                && !hasString(line, "physical_lineage_id")
                && !hasString(line, "mouth_constraint_id")
                && hasNull(line, "target_position")
                && hasNull(line, "audible_image_target")
                && !booleanValue(line, "listener_image_constraint_available", true)
                && "unchanged_confirmed".equals(writeAction)
                && "confirmed_renderer_mirror".equals(stringValue(line, "position_authority"))
                && validPosition(line, "confirmed_position")
                && samePosition(line, "smoothed_position", "confirmed_position")
                && validPositionWrite(line, writeAction);
    }

    /**
     * Only a snapshot marked "available" is checked; any other or absent availability skips it. A
     * declared one needs a file name, a valid hash and a file inside the directory whose hash
     * matches.
     */
    private static void validateTuning(Path directory, String source, Collector c, String missing) {
        if (!"available".equals(stringValue(source, "availability"))) return;
        String file = stringValue(source, "bundled_file");
        String hash = stringValue(source, "sha256");
        if (blank(file) || !validSha(hash)) c.error(missing, "declared_but_incomplete");
        else validateHash(safeChild(directory, file), hash, "TUNING_SNAPSHOT_HASH_MISMATCH", c);
    }

    /**
     * Hashes the whole file in memory and compares without regard to case, since sha256 returns
     * lowercase while the declared hash may be uppercase. A null path, such as one rejected by
     * safeChild, reports file_missing.
     */
    private static void validateHash(Path path, String expected, String code, Collector c) {
        if (path == null || !Files.isRegularFile(path)) {
            c.error(code, "file_missing");
            return;
        }
        try {
            if (!expected.equalsIgnoreCase(sha256(Files.readAllBytes(path)))) {
                c.error(code, path.getFileName().toString());
            }
        } catch (IOException error) {
            c.error(code, error.getClass().getSimpleName());
        }
    }

    /**
     * Resolves file under directory and normalizes away . and .. parts, returning the path only
     * when it still starts with the directory's absolute normalized form, so a name like ../x is
     * rejected.
     */
    private static @Nullable Path safeChild(Path directory, String file) {
        if (directory == null || blank(file)) return null;
        Path path = directory.resolve(file).normalize();
        return path.getParent() != null && path.startsWith(directory.toAbsolutePath().normalize())
                ? path : null;
    }

    /**
     * Reads a whole small file; a missing file, a read failure or a file over MAX_LINE_CHARS
     * characters records an error under the matching code and yields null.
     */
    private static @Nullable String readSmall(Path path, Collector c, String missing, String unreadable) {
        if (!Files.isRegularFile(path)) {
            c.error(missing, path.getFileName().toString());
            return null;
        }
        try {
            String value = Files.readString(path, StandardCharsets.UTF_8);
            if (value.length() <= MAX_LINE_CHARS) return value;
            c.error(unreadable, "too_large");
        } catch (IOException error) {
            c.error(unreadable, error.getClass().getSimpleName());
        }
        return null;
    }

    /**
     * Reads lazily, so only the first line is decoded, and an empty file gives null. An oversized
     * first line is reported but still returned, so its metadata is still checked.
     * UncheckedIOException is caught because the Files.lines stream wraps read errors in it.
     */
    private static @Nullable String firstLine(Path path, Collector c) {
        try (var lines = Files.lines(path, StandardCharsets.UTF_8)) {
            String line = lines.findFirst().orElse(null);
            if (line != null && line.length() > MAX_LINE_CHARS) {
                c.error("STREAM_LINE_EXCEEDS_LIMIT", path.getFileName().toString());
            }
            return line;
        } catch (IOException | UncheckedIOException error) {
            c.error("STREAM_UNREADABLE", path.getFileName().toString());
            return null;
        }
    }

    private static @Nullable String stringValue(String source, String key) {
        return value(STRING, source, key);
    }

    /**
     * Scans every key-value match of pattern and returns the first whose key equals key. The
     * search covers the whole text, nested objects included, so for {"a":{"type":"x"},"type":"y"}
     * the string value of type is "x". A null source yields null, which lets lookups chain through
     * absent objects.
     */
    private static @Nullable String value(Pattern pattern, String source, String key) {
        if (source == null) return null;
        Matcher m = pattern.matcher(source);
        while (m.find()) if (key.equals(m.group(1))) return m.group(2);
        return null;
    }

    private static @Nullable String objectValue(String source, String key) {
        return structuredValue(source, key, '{', '}');
    }

    private static @Nullable String arrayValue(String source, String key) {
        return structuredValue(source, key, '[', ']');
    }

    /**
     * Returns the balanced {…} or […] text that follows the key's colon and any whitespace,
     * brackets included. Brackets inside quoted strings, with backslash escapes honoured, are
     * ignored; a value of another kind or an unbalanced one yields null.
     */
    private static @Nullable String structuredValue(String source, String key, char openToken, char closeToken) {
        if (source == null) return null;
        // indexOf finds the key text anywhere, including inside a string value or a nested object,
        // and the first occurrence wins.
        int keyIndex = source.indexOf('"' + key + '"');
        int colon = keyIndex < 0 ? -1 : source.indexOf(':', keyIndex);
        if (colon < 0) return null;
        int open = colon + 1;
        while (open < source.length() && Character.isWhitespace(source.charAt(open))) open++;
        if (open >= source.length() || source.charAt(open) != openToken) return null;
        int depth = 0;
        boolean quoted = false;
        boolean escaped = false;
        for (int i = open; i < source.length(); i++) {
            char value = source.charAt(i);
            if (quoted) {
                if (escaped) escaped = false;
                else if (value == '\\') escaped = true;
                else if (value == '"') quoted = false;
                continue;
            }
            if (value == '"') quoted = true;
            else if (value == openToken) depth++;
            else if (value == closeToken && --depth == 0) return source.substring(open, i + 1);
        }
        return null;
    }

    /**
     * Splits the top-level objects out of an array's raw text, skipping its outer brackets,
     * honouring quotes and stopping at MAX_ARRAY_OBJECTS; bare numbers or strings between objects
     * are ignored. E.g. [{"a":1},{"b":{"c":2}}] gives two objects, the second with its nested
     * object intact.
     */
    private static List<String> arrayObjects(String array) {
        var result = new ArrayList<String>();
        if (array == null) return result;
        int depth = 0;
        int start = -1;
        boolean quoted = false;
        boolean escaped = false;
        for (int i = 1; i < array.length() - 1 && result.size() < MAX_ARRAY_OBJECTS; i++) {
            char value = array.charAt(i);
            if (quoted) {
                if (escaped) escaped = false;
                else if (value == '\\') escaped = true;
                else if (value == '"') quoted = false;
                continue;
            }
            if (value == '"') quoted = true;
            else if (value == '{') {
                // start is set only at an opening brace at depth 0, so nested objects stay inside
                // their parent.
                if (depth++ == 0) start = i;
            } else if (value == '}' && --depth == 0 && start >= 0) {
                result.add(array.substring(start, i + 1));
            }
        }
        return result;
    }

    /**
     * A quoted value that is empty or only whitespace counts as absent.
     */
    private static boolean hasString(String source, String key) {
        return !blank(stringValue(source, key));
    }

    /**
     * True for any numeric literal, integer or decimal.
     */
    private static boolean hasNumber(String source, String key) {
        return value(DECIMAL, source, key) != null;
    }

    private static Double decimalValue(String source, String key) {
        String raw = value(DECIMAL, source, key);
        if (raw == null) return null;
        try {
            return Double.parseDouble(raw);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static boolean hasNull(String source, String key) {
        return value(NULL, source, key) != null;
    }

    private static @Nullable String scalarId(String source, String key) {
        // Accepts a numeric id, falling back to a non-blank string id.
        String numeric = value(NUMBER, source, key);
        // The integer pattern is tried first, so 7 and "7" both yield "7".
        if (numeric != null) return numeric;
        String legacy = stringValue(source, key);
        return blank(legacy) ? null : legacy;
    }

    /**
     * Needs an object with finite numeric x, y and z; an exponent overflow such as 1e999 parses to
     * infinity and fails.
     */
    private static boolean validPosition(String source, String key) {
        String position = objectValue(source, key);
        return hasFiniteNumber(position, "x") && hasFiniteNumber(position, "y") && hasFiniteNumber(position, "z");
    }

    /**
     * Both objects must exist and agree on every axis within 1e-5.
     */
    private static boolean samePosition(String source, String firstKey, String secondKey) {
        String first = objectValue(source, firstKey);
        String second = objectValue(source, secondKey);
        if (first == null || second == null) return false;
        try {
            for (String axis : new String[]{"x", "y", "z"}) {
                String firstValue = value(DECIMAL, first, axis);
                String secondValue = value(DECIMAL, second, axis);
                if (firstValue == null || secondValue == null
                        || Math.abs(Double.parseDouble(firstValue) - Double.parseDouble(secondValue)) > 1.0E-5) {
                    return false;
                }
            }
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static boolean hasFiniteNumber(String source, String key) {
        try {
            String value = value(DECIMAL, source, key);
            return value != null && Double.isFinite(Double.parseDouble(value));
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * A missing, non-integer or out-of-range value gives fallback, e.g. 3000000000 is too large
     * for an int.
     */
    private static int intValue(String source, String key, int fallback) {
        try {
            String value = value(NUMBER, source, key);
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Same rules as intValue with the range of long.
     */
    private static long longValue(String source, String key, long fallback) {
        try {
            String value = value(NUMBER, source, key);
            return value == null ? fallback : Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Only a literal true or false matches; an absent or quoted value yields fallback, and callers
     * pick the fallback that fails their check, e.g. true for spectral_model_is_measurement.
     */
    private static boolean booleanValue(String source, String key, boolean fallback) {
        String value = value(BOOLEAN, source, key);
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    private static boolean validSha(String value) {
        return value != null && SHA256.matcher(value).matches();
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * A null first value never matches, so a missing session id fails every comparison, even
     * against another null.
     */
    private static boolean same(String first, String second) {
        return first != null && first.equals(second);
    }

    /**
     * The detail is only the exception's simple class name, e.g. "NoSuchFileException".
     */
    private static ValidationIssue issue(String code, Severity severity, Throwable error) {
        return new ValidationIssue(code, severity, error.getClass().getSimpleName());
    }

    /**
     * Lowercase hex of the SHA-256 digest, 64 characters; every Java platform must provide
     * SHA-256, so the wrapped exception is not expected to occur.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
                    .toLowerCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Builds the report with its own schema_version 1 and writes it to validation.json.tmp beside
     * the target, then moves it over the target, so with an atomic move readers see either the old
     * file or the complete new one; where that is unsupported, a plain replacing move is used.
     * issues_omitted counts issues beyond the stored list.
     */
    private static void writeAtomically(Path target, ValidationResult result) throws IOException {
        var json = new LinkedHashMap<String, Object>();
        json.put("schema_version", 1);
        json.put("validation_passed", result.passed());
        json.put("error_count", result.errorCount());
        json.put("warning_count", result.warningCount());
        json.put("issues", result.issues().stream().map(ValidationIssue::map).toList());
        json.put("issue_counts", result.issueCounts());
        json.put("issues_omitted", result.errorCount() + result.warningCount() - result.issues().size());
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temporary, SpraJson.encode(json) + "\n", StandardCharsets.UTF_8);
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
