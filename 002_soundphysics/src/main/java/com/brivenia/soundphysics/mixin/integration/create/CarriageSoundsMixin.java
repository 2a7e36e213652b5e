/*
 * Redirects the two steam pulse playAt calls in Create's carriage sound tick to the chuff client,
 * and observes body volume and the native stop sound without changing them. Each pulse redirect
 * records the call, tries managed playback, and if that returns false or throws, records the
 * fail-open and plays the native sound with the original arguments. The heartbeat and stop
 * observers are keyed by train id and dimension, and the stop injection clears the body heartbeat
 * when Create stops its carriage sounds.
 */
package com.brivenia.soundphysics.mixin.integration.create;

import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.CarriageSounds;
import com.brivenia.soundphysics.integration.create.client.CreateNativeAudioHeartbeat;
import com.brivenia.soundphysics.integration.create.client.CreateTrainSteamChuffClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainStopNativeObserver;
import com.brivenia.soundphysics.longrange.TrainSteamChuffMath;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/** Routes Create's steam pulse sounds through the chuff client, falling back to native
 *  playback when it does not take them, and observes the body and stop sounds. **/
@SuppressWarnings("UnstableApiUsage")
@Mixin(value = CarriageSounds.class, remap = false)
public abstract class CarriageSoundsMixin {

    @Shadow CarriageContraptionEntity entity;
    @Shadow LerpedFloat speedFactor;
    @Shadow LerpedFloat seatCrossfade;
    /**
     * Create's counter, read here only to pick the soft pulse fraction.
     */
    @Shadow int tick;

    /**
     * ordinal 0 targets the first matching playAt in tick, handled as the soft pulse; if Create
     * reorders those calls the two redirects swap roles.
     */
    @Redirect(
        method = "tick",
        at = @At(
            value = "INVOKE",
            target = "Lcom/simibubi/create/AllSoundEvents$SoundEntry;playAt(Lnet/minecraft/"
                + "world/level/Level;Lnet/minecraft/world/phys/Vec3;FFZ)V",
            ordinal = 0))
    private void spra$manageSoftSteamPulse(
        AllSoundEvents.SoundEntry soundEntry, Level level, Vec3 pos,
        float volume, float pitch, boolean attenuate) {
        // Soft pulses on (tick + 7) % 8 == 0 use the 0.75 fraction, the others 0.45.
        double fraction = (tick + 7) % 8 == 0 ? 0.75 : 0.45;
        // With a null level the tick passed on is Long.MIN_VALUE, so the level is never
        // dereferenced here.
        long gameTick = level == null ? Long.MIN_VALUE : level.getGameTime();
        // Every redirected call is recorded before any playback decision, so the counts include
        // calls that later fall back to native.
        CreateTrainSteamChuffClient.recordExactCall(
            TrainSteamChuffMath.PulseKind.SOFT, volume, gameTick);
        boolean managed = false;
        try {
            // The null checks short-circuit, leaving managed false without calling the client; the
            // trailing arguments come from the fraction, so volume 0.9 gives 2.0 and 0.6 at
            // fraction 0.45, and 1.2 and 1.0 at fraction 0.75.
            managed = entity != null && entity.level() != null
                && CreateTrainSteamChuffClient.tryPlayLoaded(
                entity.trainId, entity.level().dimension().location(), level, pos,
                TrainSteamChuffMath.PulseKind.SOFT, pitch, volume,
                volume / fraction, fraction / 0.75);
        } catch (RuntimeException ignored) {
            // A runtime failure leaves managed false, so the pulse still plays natively below;
            // errors that are not RuntimeExceptions propagate.
            CreateTrainSteamChuffClient.recordCaughtRuntimeFailure(
                TrainSteamChuffMath.PulseKind.SOFT);
        }
        if (!managed) {
            CreateTrainSteamChuffClient.recordNativeFailOpen(
                TrainSteamChuffMath.PulseKind.SOFT, gameTick);
            // Native playback reuses the exact original arguments, so a declined or failed pulse
            // sounds as Create would have played it.
            soundEntry.playAt(level, pos, volume, pitch, attenuate);
        }
    }

    /**
     * ordinal 1 targets the second matching playAt in tick, handled as the accent pulse.
     */
    @Redirect(
        method = "tick",
        at = @At(
            value = "INVOKE",
            target = "Lcom/simibubi/create/AllSoundEvents$SoundEntry;playAt(Lnet/minecraft/"
                + "world/level/Level;Lnet/minecraft/world/phys/Vec3;FFZ)V",
            ordinal = 1))
    private void spra$manageAccentSteamPulse(
        AllSoundEvents.SoundEntry soundEntry, Level level, Vec3 pos,
        float volume, float pitch, boolean attenuate) {
        long gameTick = level == null ? Long.MIN_VALUE : level.getGameTime();
        CreateTrainSteamChuffClient.recordExactCall(
            TrainSteamChuffMath.PulseKind.ACCENT, volume, gameTick);
        boolean managed = false;
        try {
            // The accent uses a fixed 1.5 divisor and a scale of 1.0, so volume 0.9 passes 0.6.
            managed = entity != null && entity.level() != null
                && CreateTrainSteamChuffClient.tryPlayLoaded(
                entity.trainId, entity.level().dimension().location(), level, pos,
                TrainSteamChuffMath.PulseKind.ACCENT, pitch, volume,
                volume / 1.5, 1.0);
        } catch (RuntimeException ignored) {
            CreateTrainSteamChuffClient.recordCaughtRuntimeFailure(
                TrainSteamChuffMath.PulseKind.ACCENT);
        }
        // Same fail-open path as the soft pulse: record it, then play natively.
        if (!managed) {
            CreateTrainSteamChuffClient.recordNativeFailOpen(
                TrainSteamChuffMath.PulseKind.ACCENT, gameTick);
            soundEntry.playAt(level, pos, volume, pitch, attenuate);
        }
    }

    /** Records the body volumes derived from Create's just-computed shared volume
     *  without changing them or the native playback. **/
    @Inject(method = "finalizeSharedVolume", at = @At("RETURN"))
    private void spra$nativeBodyHeartbeat(float baseVolume, CallbackInfo ci) {
        // Dimension, game time and position all come from the entity, so nothing is recorded
        // without it.
        if (entity == null || entity.level() == null) {
            return;
        }

        // These mirror Create's body volumes: baseVolume 0.8 with crossfade 0 gives ambient 0.4,
        // and speedFactor 1.05 gives moving min(0.8, 0.2 + 0.01) = 0.21, braking electric 0.315
        // and braking vacuum 0.
        float crossfade = seatCrossfade.getValue();
        float ambient = (1f - .65f * crossfade) * baseVolume / 2f;
        // moving is clamped between 0 and baseVolume, so a slow train records 0 and a quiet body
        // caps the value.
        float moving = Math.min(
            baseVolume,
            Math.max((speedFactor.getValue() - .25f) / 4f + .01f, 0));
        // The crossfade shifts braking volume from the electric part to the vacuum part as it
        // rises from 0 to 1.
        float brakingElectric = 1.5f * (1f - crossfade) * moving;
        float brakingVacuum = crossfade * moving;
        // The main camera position is used as the listener, which ties this hook to the client
        // through Minecraft.getInstance().
        Vec3 listener = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        CreateNativeAudioHeartbeat.record(
            entity.trainId,
            entity.level().dimension().location(),
            entity.level().getGameTime(),
            entity.position().distanceTo(listener),
            ambient,
            brakingElectric,
            brakingVacuum);
    }

    /**
     * ModifyArgs is used only to read the first playLocalSound call's arguments; none is changed,
     * so the native stop sound plays unchanged.
     */
    @ModifyArgs(
        method = "tick",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;playLocalSound(DDDLnet/minecraft/sounds/"
                + "SoundEvent;Lnet/minecraft/sounds/SoundSource;FFZ)V",
            ordinal = 0))
    private void spra$observeNativeStop(Args args) {
        if (entity == null || entity.level() == null) {
            return;
        }

        // An entity whose carriage or train is null has no steam release value to read.
        if (entity.getCarriage() == null || entity.getCarriage().train == null) {
            // Without a train there is no stop to report.
            return;
        }

        // Create's accumulated steam release is scaled by a tenth, so a value of 5 gives 0.5.
        float releaseScale = entity.getCarriage().train.accumulatedSteamRelease / 10f;
        // Arguments 0 to 2 are the x, y and z doubles of playLocalSound, so the observer gets the
        // exact position Create plays at.
        Vec3 nativeSoundPosition = new Vec3(
            args.get(0), args.get(1), args.get(2));

        // Carriage index and entity id are passed so each report names which carriage of the train
        // made it.
        CreateTrainStopNativeObserver.observe(
            entity.trainId,
            entity.level().dimension().location(),
            entity.level().getGameTime(),
            entity.carriageIndex,
            entity.getId(),
            nativeSoundPosition,
            releaseScale);
    }

    /**
     * HEAD runs before Create's own stop logic, clearing the heartbeat for this train and
     * dimension.
     */
    @Inject(method = "stop", at = @At("HEAD"))
    private void spra$nativeBodyStopped(CallbackInfo ci) {
        if (entity != null && entity.level() != null) {
            CreateNativeAudioHeartbeat.stop(
                entity.trainId, entity.level().dimension().location());
        }
    }
}
