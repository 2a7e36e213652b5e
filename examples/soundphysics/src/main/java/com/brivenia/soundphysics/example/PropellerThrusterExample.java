/*
 * Plays a propeller loop and a Create Propulsion thruster loop through a real OpenAL channel, 10
 * blocks in front of a listener facing +x. Each start is run through the mod's hooks in the order
 * the mixins call them: bind the start, evaluate it before play, then run the thruster hook after
 * play. The range, reference distance and any filter values applied are then printed. The first
 * pass runs in the open. A stone wall at x=5 is placed after it, so the second pass plays behind
 * the wall.
 */
package com.brivenia.soundphysics.example;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundStartOwnership;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.integration.createpropulsion.CreatePropulsionCompatibility;
import com.brivenia.soundphysics.propeller.PhysicalPropellerEmitterSound;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.audio.ListenerTransform;

import dev.createpropulsionsimulated.client.sound.ThrusterLoopSoundController;
import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;

import java.lang.reflect.Field;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.openal.AL10;

/**
 * Ship machinery: a propeller loop and a Create Propulsion thruster loop started 10 blocks from
 * the player, first in the open and then behind a stone wall, each hook's call made where the
 * mixin makes it; prints the range and filter applied to each source.
 */
final class PropellerThrusterExample {
    private PropellerThrusterExample() {
    }

    static void run() throws ReflectiveOperationException {
        // The add-on is installed: its adapter checks the version and enables the thruster path.
        ModList.get().add(new ModContainer("createpropulsion", "1.1.5"));
        // The container is added before init, so the adapter's version check finds the add-on
        // installed.
        CreatePropulsionCompatibility.init();
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Minecraft.getInstance().level = level;
        Library library = new Library();
        library.init(null, false);
        SoundPhysics.initEFX("Library.init");
        // The listener at x=0.5 faces +x with +y up, so both sources at about x=10.5 lie straight
        // ahead.
        library.getListener().setTransform(new ListenerTransform(new Vec3(0.5, 64.6, 0.5), new Vec3(1, 0, 0),
                new Vec3(0, 1, 0)));
        for (String setting : new String[] {"in the open", "behind a wall"}) {
            // The propeller at (10.5, 64.5, -2.5) is about sqrt(10² + 0.1² + 3²) ≈ 10.4 blocks
            // from the listener.
            play(library, "propeller loop " + setting, new Propeller(new Vec3(10.5, 64.5, -2.5)));
            // A fresh thruster with redstone input 12 is made on each pass, so nothing from the
            // first pass carries over to it.
            AbstractThrusterBlockEntity thruster = new AbstractThrusterBlockEntity(new BlockPos(10, 64, 3),
                    Blocks.AIR.defaultBlockState());
            thruster.setLevel(level);
            thruster.setRedstoneInput(12);
            play(library, "thruster loop " + setting, new ThrusterLoopSoundController.MovingThrusterSound(
                    SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("createpropulsion",
                            "thruster_loop")), thruster, false, 0, 0, 0, ignored -> {
                    }));
            // The wall covers z from -8 to 8 and y from 62 to 68 at x=5. Both sources (z -2.5 and
            // z 3) are behind it on the line from the listener. Placing it again on the second
            // pass changes nothing.
            for (int y = 62; y <= 68; y++) {
                for (int z = -8; z <= 8; z++) level.setBlockAndUpdate(new BlockPos(5, y, z), Blocks.STONE.defaultBlockState());
            }
            level.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        // The library is cleaned up through the shared cleanup helper.
        SoundPhysicsExample.cleanup(library::cleanup);
    }

    private static void play(Library library, String label, SoundInstance sound) throws ReflectiveOperationException {
        // Each call takes its own static channel and releases it at the end, so the two sounds
        // never share a source.
        Channel channel = library.acquireChannel(Library.Pool.STATIC);
        // ChannelAccessor reads the channel's source; the channel hook gives it a generation.
        Field sourceField = Channel.class.getDeclaredField("source");
        // Reads the channel's private int field "source" by reflection, and throws if the field is
        // missing.
        sourceField.setAccessible(true);
        int source = sourceField.getInt(channel);
        long generation = AudioSourceLifecycle.onSourceCreated(source);
        // The channel gets a linear attenuation of 16 before any hook runs. AL_MAX_DISTANCE and
        // AL_REFERENCE_DISTANCE are read only after both hooks.
        channel.linearAttenuation(16.0F);
        channel.setSelfPosition(new Vec3(sound.getX(), sound.getY(), sound.getZ()));
        // The sound engine hook binds the start; the channel hook evaluates it before play and
        // reads the thruster's gain back after it.
        SoundStartOwnership.Slot start = new SoundStartOwnership.Slot();
        // The slot is bound and then consumed once. onPlaySound may return null, and the printout
        // shows that as "left as it is".
        start.bind(SoundStartOwnership.capture(SoundInstanceResolver.resolve(sound), sound, sound.getSource(), false));
        SoundPhysics.EnvironmentParameters applied = SoundPhysics.onPlaySound(source, generation,
                start.consumeOrFallback(null));
        channel.play();
        // The thruster hook runs only after channel.play, with the same source and generation as
        // the play hook.
        CreatePropulsionThrusterAudio.afterAlSourcePlay(source, generation);
        System.out.println("Ship " + label + ": range=" + format(AL10.alGetSourcef(source, AL10.AL_MAX_DISTANCE))
                + " reference=" + format(AL10.alGetSourcef(source, AL10.AL_REFERENCE_DISTANCE))
                + (applied == null ? " left as it is" : " direct gain=" + format(applied.directGain())
                + " cutoff=" + format(applied.directCutoff()) + " air=" + format(applied.airAbsorption())));
        // The source's lifecycle ends before the channel goes back to the pool.
        AudioSourceLifecycle.onSourceDestroyed(source, generation);
        library.releaseChannel(channel);
    }

    private static String format(float value) {
        // Locale.ROOT keeps a dot as the decimal separator in every locale.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Aeronautics' small propeller loop: a 3-block, 8-sail disc turning at 120 rpm, facing the player. */
    private static final class Propeller extends AbstractTickableSoundInstance implements PhysicalPropellerEmitterSound {
        Propeller(Vec3 position) {
            super(SoundEvent.createVariableRangeEvent(SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_SMALL),
                    SoundSource.BLOCKS, RandomSource.create(1L));
            // The loop flag and position are set directly on the sound's fields, and the empty
            // tick never changes them.
            this.looping = true;
            this.x = position.x;
            this.y = position.y;
            this.z = position.z;
        }

        @Override
        public void tick() {
        }

        @Override
        public Metadata spra$physicalPropellerMetadata() {
            // The facing (-1, 0, 0) points from x=10.5 back toward the listener at x=0.5.
            return new Metadata(new Vec3(-1, 0, 0), 3.0, 8, 36.0, 11L);
        }
    }
}
