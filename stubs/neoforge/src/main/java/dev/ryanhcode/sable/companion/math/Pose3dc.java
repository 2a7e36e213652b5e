// Stand-in for the ship mod's read-only pose: a sub-level's place in the world (position, orientation,
// the local point it rotates about and its scale).
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    Vector3dc scale();

    /** Local (plot) position to world: position + orientation * ((local - rotationPoint) * scale). */
    Vec3 transformPosition(Vec3 local);

    /** World position to local (plot) position; the inverse of transformPosition. */
    Vec3 transformPositionInverse(Vec3 world);
}
