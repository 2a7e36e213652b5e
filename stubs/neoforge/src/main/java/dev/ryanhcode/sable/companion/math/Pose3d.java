// Stand-in for the ship mod's mutable pose (see Pose3dc), with JOML vectors and quaternion.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();
    private final Vector3d scale = new Vector3d(1.0, 1.0, 1.0);

    public Pose3d() {
    }

    public Pose3d(Pose3dc other) {
        set(other);
    }

    public Pose3d set(Pose3dc other) {
        position.set(other.position());
        orientation.set(other.orientation());
        rotationPoint.set(other.rotationPoint());
        scale.set(other.scale());
        return this;
    }

    @Override public Vector3d position() { return position; }

    @Override public Quaterniond orientation() { return orientation; }

    @Override public Vector3d rotationPoint() { return rotationPoint; }

    @Override public Vector3d scale() { return scale; }

    @Override
    public Vec3 transformPosition(Vec3 local) {
        Vector3d v = new Vector3d(local.x, local.y, local.z).sub(rotationPoint).mul(scale);
        orientation.transform(v).add(position);
        return new Vec3(v.x, v.y, v.z);
    }

    @Override
    public Vec3 transformPositionInverse(Vec3 world) {
        Vector3d v = new Vector3d(world.x, world.y, world.z).sub(position);
        orientation.transformInverse(v).div(scale).add(rotationPoint);
        return new Vec3(v.x, v.y, v.z);
    }
}
