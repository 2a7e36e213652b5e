/*
 * Builds a canonical text form of the effective configuration lines and hashes it. fromLines turns
 * line breaks inside entries into spaces, sorts the entries by the text before the first '=' and
 * then by the whole line, and joins them with LF plus a trailing LF. It then encodes the result as
 * UTF-8 and records its SHA-256 hex digest and the entry count. The byte array is cloned on
 * construction and on every read.
 */
package com.brivenia.soundphysics.flightrecorder;

import com.brivenia.soundphysics.ConfigDiagnostics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

public record SpraEffectiveConfigSnapshot(byte[] bytes, String sha256, int entryCount) {
    /**
     * Names the canonical form that fromLines produces.
     */
    public static final String CANONICALIZATION = "sorted_key_value_utf8_lf_v1";

    public SpraEffectiveConfigSnapshot {
        bytes = bytes.clone();
    }

    public static SpraEffectiveConfigSnapshot capture() {
        return fromLines(ConfigDiagnostics.configValueLines());
    }

    /**
     * Null sources and null lines are skipped; empty input gives the single byte "\n" and an
     * entryCount of 0.
     */
    static SpraEffectiveConfigSnapshot fromLines(List<String> source) {
        ArrayList<String> lines = new ArrayList<>();
        if (source != null) {
            for (String line : source) {
                if (line != null) {
                    // Flattening CR and LF keeps each entry on exactly one output line.
                    lines.add(line.replace('\r', ' ').replace('\n', ' '));
                }
            }
        }
        // Sorting by key first: for "a.b=2" and "a=1", key "a" sorts before "a.b", whereas
        // comparing whole lines would put "a.b=2" first because '.' sorts before '='.
        lines.sort(Comparator.comparing(SpraEffectiveConfigSnapshot::keyOf)
                .thenComparing(line -> line));
        String canonical = String.join("\n", lines) + "\n";
        byte[] bytes = canonical.getBytes(StandardCharsets.UTF_8);
        return new SpraEffectiveConfigSnapshot(bytes, sha256(bytes), lines.size());
    }

    @Override
    public byte[] bytes() {
        return bytes.clone();
    }

    static String sha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Produces the 64-character lowercase hex form of the 32-byte digest.
            return HexFormat.of().formatHex(digest.digest(bytes)).toLowerCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    private static String keyOf(String line) {
        int separator = line.indexOf('=');
        // A line without '=' serves as its own key.
        return separator < 0 ? line : line.substring(0, separator);
    }
}
