// Stand-in for the game's Entity: a position, look rotation and eye height in a level.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId;
    private final int id = ++nextId;
    private final UUID uuid = UUID.randomUUID();
    private Level level;
    private boolean removed;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private final float width;
    private final float height;
    private final float eyeHeight;

    public Entity(Level level, float width, float height, float eyeHeight) {
        this.level = level;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public boolean isAlive() { return !removed; }

    /** Removes the entity from the game. */
    public void discard() { removed = true; }

    /** The client's own player is a player; any other entity here is a plain entity. */
    public EntityType<?> getType() { return this instanceof net.minecraft.client.player.LocalPlayer ? EntityType.PLAYER : EntityType.ENTITY; }

    public Vec3 position() { return position; }

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }

    public void setPos(double x, double y, double z) { this.position = new Vec3(x, y, z); }

    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public BlockPos blockPosition() { return BlockPos.containing(position); }

    public Vec3 getEyePosition() { return position.add(0, eyeHeight, 0); }

    /**
     * partialTicks is ignored here, while the game blends the last tick's position with the
     * current one.
     */
    public Vec3 getEyePosition(float partialTicks) { return getEyePosition(); }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    /** Unit look vector from yaw (0 = south, 90 = west) and pitch (positive = down), in degrees. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double h = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * h, -Math.sin(pitch), Math.cos(yaw) * h);
    }

    public AABB getBoundingBox() {
        return new AABB(position.x - width / 2, position.y, position.z - width / 2, position.x + width / 2, position.y + height, position.z + width / 2);
    }

    /** Whether the fluid at the eye's block is in the tag. */
    public boolean isEyeInFluid(TagKey<Fluid> tag) {
        // This reads the fluid at the eye's block on each call and ignores fluid height, while the
        // game checks a set refreshed each tick.
        return level != null && level.getFluidState(BlockPos.containing(getEyePosition())).is(tag);
    }
}
