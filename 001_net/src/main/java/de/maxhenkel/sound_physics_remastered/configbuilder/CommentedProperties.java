/*
 * Keeps an insertion-ordered map from each key to its value and comment lines, plus a separate
 * header block, so that a config can be saved again with its comments intact. load works line by
 * line. It buffers comment lines; a blank line either turns the first buffered block into the
 * header or drops it. Each other logical line, with its continuations joined, goes to a one-off
 * java.util.Properties, which yields the key and the unescaped value. save writes the header, then
 * each key in map order with its comments, passing keys and values through escape.
 */
package de.maxhenkel.sound_physics_remastered.configbuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * An ordered properties file that keeps a header comment and the comment lines above each key.
 * Files are read and written as UTF-8 in the java.util.Properties format.
 */
public class CommentedProperties {

    private final boolean escapeUnicode;
    private final List<String> headerComments = new ArrayList<>();
    /**
     * Order is file order after load and creation order for new keys; a later set or repeated key
     * keeps the first slot.
     */
    private final Map<String, Property> properties = new LinkedHashMap<>();

    /**
     * @param escapeUnicode whether characters outside ASCII are written as unicode escapes
     */
    public CommentedProperties(boolean escapeUnicode) {
        this.escapeUnicode = escapeUnicode;
    }

    public String get(String key) {
        Property property = properties.get(key);
        return property == null ? null : property.value;
    }

    /**
     * Sets a value, keeping the key's position and comments if it already exists.
     */
    public void set(String key, String value, String... comments) {
        // computeIfAbsent keeps an existing key's place in the order, and an empty comments array
        // leaves its old comments untouched.
        Property property = properties.computeIfAbsent(key, k -> new Property());
        property.value = value;
        if (comments.length > 0) {
            property.comments = List.of(comments);
        }
    }

    /**
     * A read-only live view, so later set and load calls show through it.
     */
    public Set<String> keySet() {
        return Collections.unmodifiableSet(properties.keySet());
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    public void setHeaderComments(List<String> comments) {
        headerComments.clear();
        headerComments.addAll(comments);
    }

    public void clear() {
        headerComments.clear();
        properties.clear();
    }

    /**
     * Replaces the content with the file read from the stream. Comment lines directly above a key
     * belong to it; a comment block at the top that is followed by a blank line is the header.
     */
    public void load(InputStream in) throws IOException {
        clear();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        List<String> comments = new ArrayList<>();
        // Only the first comment block can become the header, and only when a blank line rather
        // than a key ends it.
        boolean headerOpen = true;
        String line;
        while ((line = reader.readLine()) != null) {
            String trimmed = line.strip();
            if (trimmed.isEmpty()) {
                // Example: '# Title', '', '# Volume', 'volume=1' gives the header [Title] and the
                // comments [Volume] for volume; any later block cut off by a blank line is
                // dropped.
                if (headerOpen && !comments.isEmpty()) {
                    headerComments.addAll(comments);
                }
                headerOpen = false;
                comments.clear();
                continue;
            }
            if (trimmed.startsWith("#") || trimmed.startsWith("!")) {
                // The leading '#' or '!' and the whitespace around the text are removed; save puts
                // '# ' back.
                comments.add(trimmed.substring(1).strip());
                continue;
            }
            StringBuilder logical = new StringBuilder(line);
            // An odd run of trailing backslashes pulls in the next physical line so Properties
            // sees the whole entry; end of input simply stops the join.
            while (endsWithContinuation(logical) && (line = reader.readLine()) != null) {
                logical.append('\n').append(line);
            }
            Properties single = new Properties();
            // Parsing one entry at a time ties the buffered comments to that key; a key repeated
            // later replaces the value and comments but not the position.
            single.load(new StringReader(logical.toString()));
            for (String key : single.stringPropertyNames()) {
                Property property = new Property();
                property.value = single.getProperty(key);
                property.comments = List.copyOf(comments);
                properties.put(key, property);
            }
            headerOpen = false;
            comments.clear();
        }
    }

    public void save(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (String comment : headerComments) {
            writer.write("# " + comment + "\n");
        }
        if (!headerComments.isEmpty()) {
            writer.write("\n");
        }
        for (Map.Entry<String, Property> entry : properties.entrySet()) {
            for (String comment : entry.getValue().comments) {
                writer.write("# " + comment + "\n");
            }
            writer.write(escape(entry.getKey(), true) + "=" + escape(entry.getValue().value, false) + "\n");
            // The blank line after the header is what makes load read that block back as the
            // header; commented entries also get one after them.
            if (!entry.getValue().comments.isEmpty()) {
                writer.write("\n");
            }
        }
        // Without the flush, text held in the writer would never reach out; the stream is left
        // open for the caller.
        writer.flush();
    }

    /**
     * Example: 'a=b\' has one trailing backslash and continues; 'a=b\\' has two, an escaped
     * backslash, and does not.
     */
    private static boolean endsWithContinuation(CharSequence line) {
        int slashes = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
            slashes++;
        }
        return slashes % 2 == 1;
    }

    /**
     * Escapes so Properties.load reads the text back unchanged; separators and spaces are escaped
     * everywhere in keys but only as the first character of values. Example: key 'a b' becomes 'a\
     * b', value '=x' becomes '\=x', value 'a=b' stays.
     */
    private String escape(String text, boolean key) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\' -> result.append("\\\\");
                case '\n' -> result.append("\\n");
                case '\r' -> result.append("\\r");
                case '\t' -> result.append("\\t");
                case '\f' -> result.append("\\f");
                case '=', ':', '#', '!' -> result.append(key || i == 0 ? "\\" + c : String.valueOf(c));
                case ' ' -> result.append(key || i == 0 ? "\\ " : " ");
                default -> {
                    if (escapeUnicode && (c < 0x20 || c > 0x7e)) {
                        result.append(String.format("\\u%04x", (int) c));
                    } else {
                        result.append(c);
                    }
                }
            }
        }
        return result.toString();
    }

    private static final class Property {
        private String value;
        /**
         * Starts empty so save and the blank-line check never see null.
         */
        private List<String> comments = List.of();
    }
}
