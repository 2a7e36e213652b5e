// Stand-in for the Create mod's Carriage: one carriage of a train, present in one or more
// dimensions with its anchors there and, while loaded, its contraption entity.
package com.simibubi.create.content.trains.entity;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.createmod.catnip.data.Couple;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Carriage {
    public Train train;
    public final int bogeySpacing;
    private CompoundTag serialisedEntity;
    private final Map<ResourceKey<Level>, DimensionalCarriageEntity> entities = new LinkedHashMap<>();

    public Carriage(int bogeySpacing) { this.bogeySpacing = bogeySpacing; }

    public Set<ResourceKey<Level>> getPresentDimensions() { return entities.keySet(); }

    public DimensionalCarriageEntity getDimensional(ResourceKey<Level> dimension) {
        return entities.computeIfAbsent(dimension, ignored -> new DimensionalCarriageEntity());
    }

    public DimensionalCarriageEntity getDimensionalIfPresent(ResourceKey<Level> dimension) { return entities.get(dimension); }

    Collection<DimensionalCarriageEntity> dimensionals() { return entities.values(); }

    /** A loaded live entity of this carriage in any dimension, or null. */
    public CarriageContraptionEntity anyAvailableEntity() {
        for (DimensionalCarriageEntity dimensional : entities.values()) {
            CarriageContraptionEntity entity = dimensional.entity.get();
            if (entity != null && entity.isAlive()) return entity;
        }
        return null;
    }

    /** Where the carriage is in one dimension: its bogey anchors (leading first) and its entity. */
    public class DimensionalCarriageEntity {
        public Vec3 positionAnchor;
        public Couple<Vec3> rotationAnchors = Couple.create(null, null);
        public WeakReference<CarriageContraptionEntity> entity = new WeakReference<>(null);

        public Vec3 leadingAnchor() { return rotationAnchors.getFirst(); }

        public Vec3 trailingAnchor() { return rotationAnchors.getSecond(); }

        public void setAnchors(Vec3 leading, Vec3 trailing) {
            rotationAnchors = Couple.create(leading, trailing);
            positionAnchor = leading.add(trailing).scale(0.5);
        }
    }
}
