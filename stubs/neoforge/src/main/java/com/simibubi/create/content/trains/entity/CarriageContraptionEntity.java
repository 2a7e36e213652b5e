// Stand-in for the Create mod's CarriageContraptionEntity: a loaded carriage in a level. It follows
// its carriage's anchors (local +X along the facing); on the server the leading carriage takes the
// arrival announcement and sounds the train's arrival queues, on the client it runs the carriage sounds.
package com.simibubi.create.content.trains.entity;

import java.lang.ref.WeakReference;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

public class CarriageContraptionEntity extends AbstractContraptionEntity {
    public UUID trainId;
    public int carriageIndex;
    private Carriage carriage;
    private int arrivalTick = -1;
    private CarriageSounds sounds;

    public CarriageContraptionEntity(Level level, CarriageContraption contraption) { super(level, contraption); }

    public Carriage getCarriage() { return carriage; }

    public void setCarriage(Carriage carriage) {
        this.carriage = carriage;
        this.trainId = carriage.train.id;
        this.carriageIndex = carriage.train.carriages.indexOf(carriage);
        carriage.getDimensional(level().dimension()).entity = new WeakReference<>(this);
    }

    public void tick() { tickContraption(); }

    protected void tickContraption() {
        if (carriage == null) return;
        Carriage.DimensionalCarriageEntity dimensional = carriage.getDimensionalIfPresent(level().dimension());
        if (dimensional != null && dimensional.positionAnchor != null) {
            Vec3 anchor = dimensional.positionAnchor;
            Vec3 facing = dimensional.leadingAnchor().subtract(dimensional.trailingAnchor());
            setPos(anchor.x, anchor.y, anchor.z);
            setYRot((float) Math.toDegrees(Math.atan2(facing.z, facing.x)));
        }
        Train train = carriage.train;
        if (level().isClientSide()) {
            if (sounds == null) sounds = new CarriageSounds(this);
            sounds.tick();
            return;
        }
        int leading = train.speed < 0 ? train.carriages.size() - 1 : 0;
        if (train.navigation.announceArrival && carriageIndex == leading) {
            train.navigation.announceArrival = false;
            for (Carriage other : train.carriages) {
                CarriageContraptionEntity entity = other.anyAvailableEntity();
                if (entity != null) entity.arrivalTick = 0;
            }
        }
        if (arrivalTick >= 0) {
            ArrivalSoundQueue queue = ((CarriageContraption) contraption).soundQueue;
            queue.tick(this, arrivalTick);
            arrivalTick = arrivalTick >= queue.lastTick() ? -1 : arrivalTick + 1;
        }
    }

}
