// Stand-in for the Create mod's WhistleBlockEntity: a whistle's pitch and its tank. On the client,
// while powered and its boiler is active, it keeps a looping whistle sound going.
package com.simibubi.create.content.decoration.steamWhistle;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class WhistleBlockEntity extends BlockEntity {
    protected int pitch;
    private boolean virtual;
    private WhistleSoundInstance soundInstance;

    public WhistleBlockEntity(BlockPos pos, BlockState state, int pitch) {
        super(pos, state);
        this.pitch = pitch;
    }

    /** Rendered in a contraption or scene rather than placed in a level. */
    public boolean isVirtual() { return virtual; }

    public void tick() {
        Level level = getLevel();
        if (level == null || !level.isClientSide()) return;
        FluidTankBlockEntity tank = getTank();
        boolean sounding = isPowered() && tank != null && tank.boiler.isActive();
        if (!sounding) {
            if (soundInstance != null) soundInstance.fadeOut();
            soundInstance = null;
            return;
        }
        if (soundInstance == null || soundInstance.isStopped()) {
            soundInstance = new WhistleSoundInstance(getOctave(), getBlockPos());
            Minecraft.getInstance().getSoundManager().play(soundInstance);
        }
        soundInstance.keepAlive();
    }

    public FluidTankBlockEntity getTank() {
        Level level = getLevel();
        if (level == null) return null;
        BlockPos attached = getBlockPos().relative(WhistleBlock.getAttachedDirection(getLevelState()));
        return level.getBlockEntity(attached) instanceof FluidTankBlockEntity tank ? tank : null;
    }

    protected boolean isPowered() { return getLevelState().getValue(WhistleBlock.POWERED); }

    protected WhistleBlock.WhistleSize getOctave() { return getLevelState().getValue(WhistleBlock.SIZE); }

    /** The whistle's current state in its level (the placed state when it has no level). */
    private BlockState getLevelState() {
        Level level = getLevel();
        return level == null ? getBlockState() : level.getBlockState(getBlockPos());
    }
}
