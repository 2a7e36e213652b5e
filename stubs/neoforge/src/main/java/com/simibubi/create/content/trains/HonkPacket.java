// Stand-in for the Create mod's HonkPacket: a train's whistle pressed or released, sent by the driver
// (Serverbound) and relayed to nearby players (Clientbound).
package com.simibubi.create.content.trains;

import java.util.UUID;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;

public abstract class HonkPacket {
    private final UUID trainId;
    private final boolean isHonk;

    protected HonkPacket(Train train, boolean isHonk) {
        this.trainId = train.id;
        this.isHonk = isHonk;
    }

    /** From the driver to the server. */
    public static class Serverbound extends HonkPacket {
        public Serverbound(Train train, boolean isHonk) { super(train, isHonk); }

        /** Sets the train's honk state from the driver's input. */
        public void handle(ServerPlayer player) {
            Train train = Create.RAILWAYS.sided(player.level()).trains.get(((HonkPacket) this).trainId);
            if (train != null) train.honk = ((HonkPacket) this).isHonk;
        }
    }

    /** From the server to the players near the train. */
    public static class Clientbound extends HonkPacket {
        public Clientbound(Train train, boolean isHonk) { super(train, isHonk); }

        /** Marks the train as honking on the client, which keeps its whistle sound going. */
        public void handle(LocalPlayer player) {
            Train train = Create.RAILWAYS.sided(player.level()).trains.get(((HonkPacket) this).trainId);
            if (train != null) train.honkTicks = ((HonkPacket) this).isHonk ? 5 : 0;
        }
    }
}
