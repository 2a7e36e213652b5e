// Stand-in for the game's Camera: sits at the camera entity's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    /** The camera entity's eye position, or the origin when there is none. */
    public Vec3 getPosition() {
        // Worked out on each call here; the game returns the position its camera setup placed.
        Entity entity = Minecraft.getInstance().getCameraEntity();
        return entity == null ? Vec3.ZERO : entity.getEyePosition();
    }
}
