// Stand-in for Create Propulsion's AbstractThrusterBlockEntity: a thruster block entity holding its
// commanded power, start-up progress and current thrust; the throttle is power times progress.
package dev.propulsionteam.propulsionsimulated.content.thruster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AbstractThrusterBlockEntity extends BlockEntity {
    public int width = 1;
    public int redstoneInput;
    public float digitalInput;
    public String controlMode = "redstone";
    private float power;
    private float startupProgress = 1.0F;
    private boolean fadingOut;
    private float thrustUnitsPerKn = 1000.0F;
    private float maxThrustKn = 400.0F;

    public AbstractThrusterBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** Sets the redstone command (0 to 15), which sets the power. */
    public void setRedstoneInput(int signal) {
        redstoneInput = Math.max(0, Math.min(15, signal));
        power = redstoneInput / 15.0F;
    }

    public void setFadingOut(boolean fadingOut) { this.fadingOut = fadingOut; }

    public boolean isController() { return true; }

    public float getPower() { return power; }

    public float getStartupProgress() { return startupProgress; }

    public float getEffectiveThrottle() { return power * startupProgress; }

    public boolean isStartingUp() { return startupProgress < 1.0F; }

    public boolean isFadingOut() { return fadingOut; }

    public float getThrustUnitsPerKn() { return thrustUnitsPerKn; }

    /** Thrust in the mod's units: the maximum scaled by the throttle. */
    public float getCurrentThrust() { return getEffectiveThrottle() * maxThrustKn * thrustUnitsPerKn; }
}
