// Stand-in for the game's PalettedContainer: a cube of values (16^3 for sections) indexed y, z, x.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.LongStream;

import net.minecraft.core.IdMapper;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final IdMapper<T> registry;
    private final Strategy strategy;
    private final Object[] values;

    public PalettedContainer(IdMapper<T> registry, T initial, Strategy strategy) {
        this.registry = registry;
        this.strategy = strategy;
        this.values = new Object[strategy.size * strategy.size * strategy.size];
        Arrays.fill(values, initial);
    }

    private PalettedContainer(PalettedContainer<T> other) {
        this.registry = other.registry;
        this.strategy = other.strategy;
        this.values = other.values.clone();
    }

    private int index(int x, int y, int z) { return (y * strategy.size + z) * strategy.size + x; }

    @SuppressWarnings("unchecked")
    @Override
    public T get(int x, int y, int z) { return (T) values[index(x, y, z)]; }

    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        int i = index(x, y, z);
        T old = (T) values[i];
        values[i] = value;
        return old;
    }

    public PalettedContainer<T> copy() { return new PalettedContainer<>(this); }

    @SuppressWarnings("unchecked")
    @Override
    public PackedData<T> pack(IdMapper<T> registry, Strategy strategy) {
        Map<T, Integer> palette = new IdentityHashMap<>();
        List<T> entries = new ArrayList<>();
        int[] indices = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            T value = (T) values[i];
            indices[i] = palette.computeIfAbsent(value, v -> { entries.add(v); return entries.size() - 1; });
        }
        if (entries.size() == 1) return new PackedData<>(List.copyOf(entries), Optional.empty());
        // Local palette indices are always used, never fewer than 4 bits, and the arguments are
        // ignored. The game switches to registry ids above 8 bits. For example, 17 entries give 5
        // bits, 12 per long and 342 longs.
        int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(entries.size() - 1));
        int perLong = 64 / bits;
        long[] packed = new long[(values.length + perLong - 1) / perLong];
        for (int i = 0; i < indices.length; i++) packed[i / perLong] |= (long) indices[i] << (i % perLong * bits);
        return new PackedData<>(List.copyOf(entries), Optional.of(LongStream.of(packed)));
    }

    /** How large a container is. */
    public enum Strategy {
        SECTION_STATES(16);

        private final int size;

        Strategy(int size) { this.size = size; }
    }
}
