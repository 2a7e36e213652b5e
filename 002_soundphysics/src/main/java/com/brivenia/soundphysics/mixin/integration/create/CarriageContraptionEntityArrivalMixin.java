/*
 * Watches the point in a carriage contraption's tick where Create writes the navigation's
 * announce-arrival flag, and forwards the owning train and level to the whistle server, on the
 * server side only.
 */
package com.brivenia.soundphysics.mixin.integration.create;

import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.brivenia.soundphysics.integration.create.server.CreateTrainWhistleServer;

import net.minecraft.server.level.ServerLevel;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports an arrival announcement made by a loaded carriage to the whistle server. **/
@SuppressWarnings("UnstableApiUsage")
@Mixin(value = CarriageContraptionEntity.class, remap = false)
public abstract class CarriageContraptionEntityArrivalMixin {

    /** Injected right after the write to {@code Navigation.announceArrival}. **/
    @Inject(
        method = "tickContraption",
        at = @At(
            value = "FIELD",
            target = "Lcom/simibubi/create/content/trains/entity/Navigation;"
                + "announceArrival:Z",
            opcode = Opcodes.PUTFIELD,
            shift = At.Shift.AFTER))
    private void spra$observeLoadedArrivalClaim(CallbackInfo ci) {
        CarriageContraptionEntity contraption = (CarriageContraptionEntity) (Object) this;
        // Client-side copies and entities without a carriage are skipped; the pattern match also
        // supplies the ServerLevel the server call needs.
        if (!(contraption.level() instanceof ServerLevel level)
            || contraption.getCarriage() == null) {
            return;
        }

        // The injection fires on every write of the flag, whichever value is stored, so this call
        // does not tell the server what was written.
        CreateTrainWhistleServer.onLoadedArrivalClaim(contraption.getCarriage().train, level);
    }
}
