/*
 * Plays one stone-hit sound at a time on a real OpenAL static channel in five setups (an open
 * stone floor at two distances, a hollow stone room heard from its centre and a corner, and the
 * room heard from outside) and prints the EFX state applied to each source. play repeats the hook
 * order for a single sound: read the channel's source by reflection and give it a generation,
 * position it, bind and consume a start slot, count the play, and call onPlaySound before the
 * channel plays. It then prints, retires the generation and releases the channel. run builds the
 * level, opens the library and EFX, and cleans up at the end; RecorderExample also calls play.
 */
package com.brivenia.soundphysics.example;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.EfxResourceManager;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsTrace;
import com.brivenia.soundphysics.SoundStartOwnership;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.audio.ListenerTransform;

import java.lang.reflect.Field;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.EXTEfx;

/**
 * The per-sound path: an open stone field and a small stone room, sounds started on real OpenAL
 * sources of the stand-in library, each hook's call made where the mixin makes it, and what was
 * applied read back from the source.
 */
final class SoundPathExample {
    private SoundPathExample() {
    }

    static void run() throws ReflectiveOperationException {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Minecraft.getInstance().level = level;
        // A 41x41 stone floor at y 63, from -20 to 20 on both axes.
        for (int x = -20; x <= 20; x++) for (int z = -20; z <= 20; z++) set(level, x, 63, z);
        // Only the boundary cells of the 9x7x9 box are set, which leaves a 7x5x7 air interior.
        for (int x = 100; x <= 108; x++) for (int y = 63; y <= 69; y++) for (int z = -4; z <= 4; z++) {
            if (x == 100 || x == 108 || y == 63 || y == 69 || z == -4 || z == 4) set(level, x, y, z);
        }

        Library library = new Library();
        library.init(null, false);
        SoundPhysics.initEFX("Library.init");
        // The listener is 0.6 above the floor's top face at y 64.
        Vec3 field = new Vec3(0.5, 64.6, 0.5);
        Vec3 room = new Vec3(104.5, 65.6, 0.5);
        // The source is about 4.0 blocks from the listener along +x.
        play(library, "open field, 4 blocks", field, new Vec3(4.5, 64.5, 0.5));
        play(library, "open field, 16 blocks", field, new Vec3(0.5, 64.5, 16.5));
        play(library, "stone room, centre", room, new Vec3(104.5, 64.5, 2.5));
        play(library, "stone room, corner", room, new Vec3(101.5, 64.5, -2.5));
        // The listener stands 8 blocks from the room's centre, at x 112.5, outside the wall at x
        // 108.
        play(library, "room heard from outside", new Vec3(112.5, 64.6, 0.5), new Vec3(104.5, 64.5, 0.5));
        SoundPhysicsExample.cleanup(library::cleanup);
        System.out.println("Audio after cleanup: " + SoundPhysics.audioStatusText());
    }

    private static void set(Level level, int x, int y, int z) {
        level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
    }

    static void play(Library library, String label, Vec3 listener, Vec3 position) throws ReflectiveOperationException {
        // The listener faces -z with +y up.
        library.getListener().setTransform(new ListenerTransform(listener, new Vec3(0, 0, -1), new Vec3(0, 1, 0)));
        Channel channel = library.acquireChannel(Library.Pool.STATIC);
        // ChannelAccessor reads the channel's source; the channel hook gives it a generation.
        Field sourceField = Channel.class.getDeclaredField("source");
        sourceField.setAccessible(true);
        int source = sourceField.getInt(channel);
        // The generation ties every later call for this sound to this use of the source.
        long generation = AudioSourceLifecycle.onSourceCreated(source);
        // Distance falloff is linear over 48 blocks.
        channel.linearAttenuation(48.0F);
        channel.setSelfPosition(position);
        // The sound engine hook binds the start, the channel hook evaluates it as the channel plays.
        Sound sound = new Sound(position);
        SoundStartOwnership.Slot start = new SoundStartOwnership.Slot();
        // The slot is bound and then consumed right away, so consumeOrFallback returns the
        // captured start, not the null fallback.
        start.bind(SoundStartOwnership.capture(SoundInstanceResolver.resolve(sound), sound, sound.getSource(), false));
        SoundPhysicsTrace.count(SoundPhysicsTrace.Counter.SOURCE_MIXIN_PLAY);
        // A null result means the mod applied nothing to this source.
        SoundPhysics.EnvironmentParameters applied = SoundPhysics.onPlaySound(source, generation, start.consumeOrFallback(null));
        channel.play();
        if (applied == null) {
            System.out.println("Sound " + label + ": source " + source + " left as it is");
        } else {
            printApplied(label, source);
        }
        // The generation is retired before the channel goes back to the pool.
        AudioSourceLifecycle.onSourceDestroyed(source, generation);
        library.releaseChannel(channel);
    }

    /** Reads the direct filter, the air absorption and the four lane sends back from OpenAL. */
    private static void printApplied(String label, int source) {
        // The direct filter is per source; the staging filters are global, one per lane, and
        // orElseThrow fails if EFX is not set up.
        int filter = EfxResourceManager.instance().directFilterFor(source);
        int[] staging = EfxResourceManager.instance().globalState().orElseThrow().stagingFilters();
        StringBuilder sends = new StringBuilder();
        for (int lane = 0; lane < staging.length; lane++) {
            // Each lane prints as gain/gainHF, separated by spaces.
            sends.append(lane == 0 ? "" : " ").append(format(EXTEfx.alGetFilterf(staging[lane], EXTEfx.AL_LOWPASS_GAIN)))
                    .append('/').append(format(EXTEfx.alGetFilterf(staging[lane], EXTEfx.AL_LOWPASS_GAINHF)));
        }
        System.out.println("Sound " + label + ": source " + source
                + " direct gain=" + format(EXTEfx.alGetFilterf(filter, EXTEfx.AL_LOWPASS_GAIN))
                + " gainHF=" + format(EXTEfx.alGetFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF))
                + " air=" + format(AL10.alGetSourcef(source, EXTEfx.AL_AIR_ABSORPTION_FACTOR))
                + " sends(gain/gainHF)=[" + sends + "]");
    }

    private static String format(float value) {
        // Locale.ROOT keeps a dot as the decimal separator.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static final class Sound extends AbstractSoundInstance {
        Sound(Vec3 position) {
            // The fixed seed 1 makes any random choice of the instance repeat from run to run.
            super(ResourceLocation.withDefaultNamespace("block.stone.hit"), SoundSource.BLOCKS, RandomSource.create(1L));
            this.x = position.x;
            this.y = position.y;
            this.z = position.z;
        }
    }
}
