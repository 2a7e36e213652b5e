// Stand-in for the ship mod's lift-provider block (sails and the like) and its grouping of connected
// lift blocks.
package dev.ryanhcode.sable.api.block;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockSubLevelLiftProvider {
    record LiftProviderContext(BlockPos pos, BlockState state) {
    }

    record LiftProviderGroup(Set<BlockPos> positions) {
    }

    /** Face-connected lift blocks form one group. */
    static List<LiftProviderGroup> groupLiftProviders(Collection<LiftProviderContext> providers) {
        Set<BlockPos> remaining = new HashSet<>();
        for (LiftProviderContext provider : providers) remaining.add(provider.pos().immutable());
        List<LiftProviderGroup> groups = new ArrayList<>();
        for (LiftProviderContext provider : providers) {
            BlockPos start = provider.pos().immutable();
            if (!remaining.remove(start)) continue;
            Set<BlockPos> group = new LinkedHashSet<>();
            ArrayDeque<BlockPos> open = new ArrayDeque<>(List.of(start));
            while (!open.isEmpty()) {
                BlockPos pos = open.poll();
                group.add(pos);
                for (Direction direction : Direction.values()) {
                    BlockPos next = pos.relative(direction);
                    if (remaining.remove(next)) open.add(next);
                }
            }
            groups.add(new LiftProviderGroup(group));
        }
        return groups;
    }
}
