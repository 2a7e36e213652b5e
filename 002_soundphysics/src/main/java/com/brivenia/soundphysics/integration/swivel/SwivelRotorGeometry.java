/*
 * Collects a rotor's sail positions into layers along its axis and reduces them to a Disk: the
 * outer radius, an area-weighted axial offset and a sound position that distance along the axis
 * from the bearing. sail is called once per sail, then finish once. Any non-finite input or an
 * axis that is not unit length makes finish return null.
 */
package com.brivenia.soundphysics.integration.swivel;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class SwivelRotorGeometry {
    record Disk(int sails, double radius, double offset, Vec3 axis, Vec3 soundPosition) {}

    /**
     * Keyed by the rounded axial distance; each value holds the minimum and maximum squared radial
     * distance within that layer.
     */
    private final Map<Integer, double[]> layers = new TreeMap<>();
    private final Vec3 plate;
    private final Vec3 axis;
    private final Vec3 bearing;
    private int sails;
    private boolean valid;

    SwivelRotorGeometry(Vec3 plate, Vec3 axis, Vec3 bearing) {
        this.valid = finite(plate) && finite(axis) && finite(bearing)
                && Math.abs(axis.lengthSqr() - 1.0) < 1.0E-6;
        this.plate = plate;
        this.axis = axis;
        this.bearing = bearing;
    }

    void sail(Vec3 inRootSpace) {
        if (!valid) return;
        if (!finite(inRootSpace)) {
            valid = false;
            return;
        }
        Vec3 relative = inRootSpace.subtract(plate);
        double axial = relative.dot(axis);
        // Squared perpendicular distance by Pythagoras, clamped because rounding can make it
        // slightly negative.
        double radial = Math.max(0.0, relative.lengthSqr() - axial * axial);
        // The axial bounds keep axial + 0.5 inside int range for Mth.floor.
        if (!Double.isFinite(radial) || !Double.isFinite(axial)
                || axial < -2.147483647E09 || axial > 2.147483646E09) {
            valid = false;
            return;
        }
        double[] layer = layers.computeIfAbsent(Mth.floor(axial + 0.5),
                key -> new double[]{radial, radial});
        layer[0] = Math.min(layer[0], radial);
        layer[1] = Math.max(layer[1], radial);
        sails++;
    }

    @Nullable
    Disk finish() {
        // Fewer than four sails is rejected. Outer always exceeds inner, so each layer adds
        // positive weight and the division below never sees zero.
        if (!valid || sails < 4) return null;
        double radius = 0.0;
        double weight = 0.0;
        double total = 0.0;
        for (var entry : layers.entrySet()) {
            double inner = Math.max(Math.sqrt(entry.getValue()[0]) - 0.5, 0.0);
            double outer = Math.sqrt(entry.getValue()[1]) + 0.5;
            // Annulus area over π, widening each block by half a block: squared radii 4 and 9 give
            // inner 1.5, outer 3.5 and weight 10; as the only layer at key 0 this yields offset 1
            // and radius 3.5.
            double w = outer * outer - inner * inner;
            radius = Math.max(radius, outer);
            weight += w;
            total += (entry.getKey() + 1.0) * w;
        }
        double offset = total / weight;
        Vec3 source = bearing.add(axis.scale(offset));
        return Double.isFinite(radius) && radius > 0.0 && Double.isFinite(offset)
                && finite(source) ? new Disk(sails, radius, offset, axis, source) : null;
    }

    static boolean finite(Vec3 v) {
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }
}
