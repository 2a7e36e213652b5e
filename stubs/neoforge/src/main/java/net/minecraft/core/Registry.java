// Stand-in for the game's Registry: a name <-> value map with tags.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byName = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * A name that is already registered is silently replaced here, and its old value keeps its
     * reverse entry; the game's registry throws on a duplicate key.
     */
    public synchronized <V extends T> V register(ResourceLocation name, V value) {
        byName.put(name, value);
        byValue.put(value, name);
        return value;
    }

    @Nullable
    public synchronized ResourceLocation getKey(T value) { return byValue.get(value); }

    public synchronized Optional<T> getOptional(ResourceLocation name) { return Optional.ofNullable(byName.get(name)); }

    @Nullable
    public synchronized T get(ResourceLocation name) { return byName.get(name); }

    /** A holder of the value (registered or not). */
    public Holder<T> wrapAsHolder(T value) { return Holder.direct(value); }

    /** Puts the values into a tag. */
    @SafeVarargs
    public final synchronized void bindTag(TagKey<T> tag, T... values) {
        Set<T> members = tags.computeIfAbsent(tag, t -> new LinkedHashSet<>());
        for (T value : values) members.add(value);
    }

    /** The members of a bound tag, if the tag is known. */
    public synchronized Optional<Set<T>> getTag(TagKey<T> tag) {
        Set<T> members = tags.get(tag);
        return members == null ? Optional.empty() : Optional.of(Set.copyOf(members));
    }

    public synchronized boolean isInTag(TagKey<T> tag, T value) {
        Set<T> members = tags.get(tag);
        return members != null && members.contains(value);
    }
}
