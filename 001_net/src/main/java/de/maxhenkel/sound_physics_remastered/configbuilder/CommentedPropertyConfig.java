package de.maxhenkel.sound_physics_remastered.configbuilder;

import de.maxhenkel.sound_physics_remastered.configbuilder.entry.AbstractConfigEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A config backed by a {@link CommentedProperties} file. Entries made by a {@link ConfigBuilder}
 * read their values from it and write them back to it.
 */
public class CommentedPropertyConfig implements Config {

    protected CommentedProperties properties;
    protected Path path;
    protected final List<AbstractConfigEntry<?>> entries = new ArrayList<>();

    public CommentedPropertyConfig(CommentedProperties properties) {
        this.properties = properties;
    }

    public Path getPath() {
        return path;
    }

    public CommentedProperties getProperties() {
        return properties;
    }

    public void addEntry(AbstractConfigEntry<?> entry) {
        entries.add(entry);
    }

    /**
     * Reads the file if it exists and refreshes every entry from it. Entries the file lacks or holds
     * an invalid value for get their default and are written back into the properties.
     */
    public void load() throws IOException {
        // A missing file or null path keeps the current properties. The entries still reload,
        // which writes their defaults in.
        if (path != null && Files.isRegularFile(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                properties.load(in);
            }
        }
        // This runs after the file is read so each entry sees the file's text. Each entry then
        // writes back its canonical form.
        for (AbstractConfigEntry<?> entry : entries) {
            entry.reload();
        }
    }

    /**
     * For callers that cannot throw checked exceptions.
     */
    public void reload() {
        try {
            load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the properties to the file, creating its folder if needed.
     */
    public void saveSync() {
        // Without a path nothing is ever written.
        if (path == null) {
            return;
        }
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            // newOutputStream truncates an existing file, so a failure during save can leave it
            // partly written.
            try (OutputStream out = Files.newOutputStream(path)) {
                properties.save(out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Map<String, String> getEntries() {
        // A copy in file order. It includes keys from the file that no entry uses.
        Map<String, String> result = new LinkedHashMap<>();
        for (String key : properties.keySet()) {
            result.put(key, properties.get(key));
        }
        return result;
    }
}
