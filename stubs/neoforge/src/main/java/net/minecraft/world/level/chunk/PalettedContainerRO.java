// Stand-in for the game's PalettedContainerRO: read view of a paletted container and its packed form.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.Optional;
import java.util.stream.LongStream;

import net.minecraft.core.IdMapper;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    PackedData<T> pack(IdMapper<T> registry, PalettedContainer.Strategy strategy);

    /** A palette in first-use order and the per-cell palette indices packed into longs (absent when one entry). */
    record PackedData<T>(List<T> paletteEntries, Optional<LongStream> storage) {
    }
}
