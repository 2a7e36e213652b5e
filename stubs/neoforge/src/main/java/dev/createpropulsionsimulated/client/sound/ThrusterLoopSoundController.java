// Stand-in for Create Propulsion's ThrusterLoopSoundController: keeps one moving loop sound per
// thruster while it runs and stops it when the thruster's throttle falls to zero.
package dev.createpropulsionsimulated.client.sound;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class ThrusterLoopSoundController {
    private static final SoundEvent LOOP = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("createpropulsion", "thruster_loop"));
    private static final Map<String, MovingThrusterSound> ACTIVE_SOUNDS = new LinkedHashMap<>();

    private ThrusterLoopSoundController() {
    }

    /** Starts the loop of a running thruster, or stops it once the thruster is idle. */
    public static void tick(AbstractThrusterBlockEntity thruster) {
        String key = thruster.getBlockPos().toShortString();
        MovingThrusterSound sound = ACTIVE_SOUNDS.get(key);
        if (thruster.getEffectiveThrottle() <= 0.0F) {
            if (sound != null) sound.halt();
            ACTIVE_SOUNDS.remove(key);
        } else if (sound == null || sound.isStopped()) {
            sound = new MovingThrusterSound(LOOP, thruster, false, 0, 0, 0, ignored -> ACTIVE_SOUNDS.remove(key));
            ACTIVE_SOUNDS.put(key, sound);
            Minecraft.getInstance().getSoundManager().play(sound);
        }
    }

    /** A looping thruster sound at its thruster's block, as loud as the thruster's throttle. */
    public static class MovingThrusterSound extends AbstractTickableSoundInstance {
        private final AbstractThrusterBlockEntity blockEntity;
        private final Consumer<MovingThrusterSound> stop;
        private int fadeDelay = -1;

        @SuppressWarnings("unchecked")
        public MovingThrusterSound(SoundEvent event, AbstractThrusterBlockEntity blockEntity, boolean local,
                                   int runUp, int halt, int fade, Consumer<?> stop) {
            super(event, SoundSource.BLOCKS, RandomSource.create());
            this.blockEntity = blockEntity;
            this.stop = (Consumer<MovingThrusterSound>) stop;
            this.looping = true;
            BlockPos pos = blockEntity.getBlockPos();
            this.x = pos.getX() + 0.5;
            this.y = pos.getY() + 0.5;
            this.z = pos.getZ() + 0.5;
            this.volume = envelopeVolume();
        }

        /** The throttle, faded to zero over the fade-out delay. */
        public float envelopeVolume() {
            return fadeDelay == 0 ? 0.0F : blockEntity.getEffectiveThrottle();
        }

        public void beginFadeOut(int delayTicks) {
            fadeDelay = Math.max(0, delayTicks);
            blockEntity.setFadingOut(true);
        }

        public void halt() {
            stop();
            stop.accept(this);
        }

        @Override
        public void tick() {
            if (fadeDelay > 0) fadeDelay--;
            volume = envelopeVolume();
            if (fadeDelay == 0) halt();
        }
    }
}
