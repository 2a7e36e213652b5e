/*
 * Gives a swivel propeller controller its live view of one rotor on the client. The axis comes
 * from the bearing's facing, turned by the ship carrying it. qualify finds the rotor's sub-levels
 * and places every lift-provider block into root space through each sub-level's pose. From those,
 * it builds a disk layout, or returns null when anything is missing. validate repeats that work
 * and compares topology structure only. Time, the liveness check and the sound calls all go to the
 * level and to the client's sound manager.
 */
package com.brivenia.soundphysics.integration.swivel;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The live world of one swivel rotor: the bearing's facing as the axis, the rotor's sub-levels
 * found through Sable, their sail blocks placed in root space, and the client's sound manager.
 */
final class SwivelRotorWorld implements SwivelPropellerController.World {
    private final SwivelPropellerAccess root;
    private final ClientLevel level;

    SwivelRotorWorld(SwivelPropellerAccess root, ClientLevel level) {
        this.root = root;
        this.level = level;
    }

    @Override public long time() { return level.getGameTime(); }

    @Override
    public boolean current() {
        // Stops being current once the client switches level, compared by identity, or once the
        // bearing's block entity is removed.
        return Minecraft.getInstance().level == level && !root.spra$asBlockEntity().isRemoved();
    }

    /** The bearing's facing in root space; a bearing on a ship turns with the ship. */
    @Override
    public Vec3 axis() {
        BlockEntity bearing = root.spra$asBlockEntity();
        BlockState state = bearing.getBlockState();
        // Defaults to UP when the block state has no Direction property. If it has several, the
        // last one iterated wins.
        Direction facing = Direction.UP;
        for (var value : state.getValues().values()) {
            if (value instanceof Direction direction) facing = direction;
        }
        Vec3 local = new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        SubLevel carrier = Sable.HELPER.getContaining(level, bearing.getBlockPos());
        if (carrier == null) return local;
        // Turning both the origin and the tip, then subtracting, drops the pose's translation. For
        // example, a shift by (5,0,0) maps (0,0,0) to (5,0,0) and (1,0,0) to (6,0,0), and the
        // difference is still (1,0,0).
        Vec3 origin = carrier.logicalPose().transformPosition(Vec3.ZERO);
        return carrier.logicalPose().transformPosition(local).subtract(origin).normalize();
    }

    @Override
    @Nullable
    public SwivelPropellerController.Layout qualify() {
        UUID attached = root.spra$attachedSubLevelId();
        BlockPos plate = root.spra$attachedPlatePos();
        ClientSubLevelContainer container = ClientSubLevelContainer.getContainer(level);
        // Without an attached sub-level, a plate position or a sub-level container, there is no
        // layout.
        if (attached == null || plate == null || container == null) return null;
        SwivelRotorTopology.Snapshot topology = SwivelRotorTopology.discover(id -> node(container, id), attached, root);
        ClientSubLevel rotor = find(container, attached);
        if (topology == null || rotor == null) return null;
        SwivelRotorGeometry geometry = new SwivelRotorGeometry(
                rotor.logicalPose().transformPosition(Vec3.atCenterOf(plate)), axis(), toRoot(Vec3.atCenterOf(root.spra$asBlockEntity().getBlockPos())));
        for (SwivelRotorTopology.Node node : topology.nodes()) {
            // The cast relies on node() below, which builds every node with a ClientSubLevel as
            // its identity.
            ClientSubLevel body = (ClientSubLevel) node.identity();
            BoundingBox3ic box = body.getPlot().getBoundingBox();
            // Visits every block of the plot's bounding box, so the cost grows with the box's
            // volume.
            forEach(box, pos -> {
                if (level.getBlockState(pos).getBlock() instanceof BlockSubLevelLiftProvider) {
                    geometry.sail(body.logicalPose().transformPosition(Vec3.atCenterOf(pos)));
                }
            });
        }
        SwivelRotorGeometry.Disk disk = geometry.finish();
        // finish may yield no disk, and then the rotor does not qualify.
        return disk == null ? null : new SwivelPropellerController.Layout(topology, disk);
    }

    @Override
    public boolean validate(SwivelPropellerController.Layout layout) {
        // Rebuilds the full layout on every call, so validating costs as much as qualifying.
        SwivelPropellerController.Layout fresh = qualify();
        return fresh != null && fresh.topology().sameStructure(layout.topology());
    }

    @Override public void queue(SwivelPropellerSound sound) { Minecraft.getInstance().getSoundManager().play(sound); }

    @Override public void stop(SwivelPropellerSound sound) { Minecraft.getInstance().getSoundManager().stop(sound); }

    @Override public boolean active(SwivelPropellerSound sound) { return Minecraft.getInstance().getSoundManager().isActive(sound); }

    private Vec3 toRoot(Vec3 position) {
        // A position inside a sub-level's plot is carried out through that sub-level's pose; any
        // other position is already in root space.
        SubLevel carrier = Sable.HELPER.getContaining(level, BlockPos.containing(position));
        return carrier == null ? position : carrier.logicalPose().transformPosition(position);
    }

    @Nullable
    private SwivelRotorTopology.Node node(ClientSubLevelContainer container, UUID id) {
        ClientSubLevel body = find(container, id);
        if (body == null) return null;
        // Every block entity in the body's box is handed to the topology as a candidate link to
        // further sub-levels.
        List<BlockEntity> actors = new ArrayList<>();
        forEach(body.getPlot().getBoundingBox(), pos -> {
            BlockEntity entity = level.getBlockEntity(pos);
            if (entity != null) actors.add(entity);
        });
        return new SwivelRotorTopology.Node(id, body, actors);
    }

    @Nullable
    private static ClientSubLevel find(ClientSubLevelContainer container, UUID id) {
        for (ClientSubLevel body : container.getAllSubLevels()) {
            // Skips removed sub-levels, so a stale body with the same id is never returned.
            if (body.getUniqueId().equals(id) && !body.isRemoved()) return body;
        }
        return null;
    }

    private static void forEach(BoundingBox3ic box, java.util.function.Consumer<BlockPos> action) {
        // Bounds are inclusive on all three axes.
        for (int x = box.minX(); x <= box.maxX(); x++)
            for (int y = box.minY(); y <= box.maxY(); y++)
                for (int z = box.minZ(); z <= box.maxZ(); z++) action.accept(new BlockPos(x, y, z));
    }
}
