/*
 * Each client tick, gathers wind surfaces and hands them to one shared WindrushController together
 * with the camera position, the game time and the configured volume. Sable bodies come from the
 * current acoustic snapshot; each body yields its lift-provider blocks and a function that turns a
 * body-local point into world position and velocity. Create contraptions are not read here: other
 * code pushes them in through publishContraption between ticks, and onClientTick drains that
 * buffer. Any failed enable or level check resets the whole state.
 */
package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.doppler.DopplerKinematicState;
import com.brivenia.soundphysics.integration.swivel.SwivelWindrushExclusions;

import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Sail windrush on the client: every Sable body and every kinematic Create contraption with
 * lift-provider blocks is a surface whose air speed drives one looping wind voice per group.
 */
public final class SableWindrushClient {
    /**
     * The backend asks Minecraft.getInstance() for the sound manager on every call, so it never
     * holds on to a particular manager.
     */
    private static final WindrushController CONTROLLER = new WindrushController(new WindrushController.Backend() {
        @Override public void play(WindrushSound sound) { Minecraft.getInstance().getSoundManager().play(sound); }

        @Override public void stop(WindrushSound sound) { Minecraft.getInstance().getSoundManager().stop(sound); }

        @Override public boolean active(WindrushSound sound) { return Minecraft.getInstance().getSoundManager().isActive(sound); }
    });
    /** Contraption surfaces published since the last windrush tick. */
    private static final List<WindrushController.Surface> CONTRAPTIONS = new ArrayList<>();
    /**
     * The level the buffered contraptions were published for. It is compared by identity so that
     * surfaces from an old level are never mixed into a new one.
     */
    private static ClientLevel contraptionLevel;

    private SableWindrushClient() {
    }

    public static boolean enabled() {
        var config = SoundPhysicsMod.CONFIG;
        // CONFIG is null until the config loads, and windrush stays off until then. All three
        // switches must be on.
        return config != null && config.quality.policy().enabled()
                && DiagnosticRuntimeOverrides.sableAcousticsEnabled(config)
                && config.sailWindrushEnabled.get();
    }

    public static synchronized void publishContraption(ClientLevel level, String host, long revision,
            Supplier<Collection<BlockSubLevelLiftProvider.LiftProviderContext>> providers,
            Function<Vec3, DopplerKinematicState> motion, boolean excluded) {
        // A publish from a different level first drops every surface buffered for the old level.
        if (contraptionLevel != level) CONTRAPTIONS.clear();
        contraptionLevel = level;
        // Only one surface is kept per host, so a second publish in the same tick replaces the
        // first.
        CONTRAPTIONS.removeIf(surface -> surface.host().equals(host));
        CONTRAPTIONS.add(new WindrushController.Surface(host, revision, providers, motion, excluded));
    }

    /** Motion of a contraption point from where it is now and where it was one tick earlier. */
    public static DopplerKinematicState contraptionMotion(Vec3 now, Vec3 previous, String host, long tick) {
        // Displacement over one tick times 20 ticks a second gives blocks per second. For example,
        // 0.5 blocks moved gives 10. A non-finite result, or one above 2000, gives a state that
        // carries only the position.
        Vec3 velocity = now.subtract(previous).scale(20.0);
        return SablePointVelocity.isUsableVelocity(velocity)
                ? DopplerKinematicState.reliable(now, velocity, host, tick)
                : DopplerKinematicState.unreliable(now, host, tick);
    }

    public static boolean liftProvider(BlockState state) {
        return state != null && state.getBlock() instanceof BlockSubLevelLiftProvider;
    }

    public static BlockSubLevelLiftProvider.LiftProviderContext provider(BlockPos pos, BlockState state) {
        // Stores an immutable copy, so a caller may keep reusing a mutable position.
        return new BlockSubLevelLiftProvider.LiftProviderContext(pos.immutable(), state);
    }

    /** Once a client tick, after the snapshot of the Sable spaces was taken. */
    static synchronized void onClientTick(Minecraft minecraft) {
        ClientLevel level = minecraft == null ? null : minecraft.level;
        // With windrush off, or no level or player, everything is cleared so no voice keeps
        // playing.
        if (!enabled() || level == null || minecraft.player == null) {
            reset();
            return;
        }
        long tick = level.getGameTime();
        List<WindrushController.Surface> surfaces = new ArrayList<>();
        SableAcousticSnapshot snapshot = SableAcousticSnapshotManager.currentForLevel(level);
        if (snapshot != null) {
            for (SableAcousticSpace space : snapshot.spaces()) {
                // Only spaces that are SableAcousticSpaceSnapshot carry blocks and poses; other
                // kinds of space are skipped.
                if (space instanceof SableAcousticSpaceSnapshot body) surfaces.add(surface(body, tick));
            }
        }
        // The buffer is emptied every tick. A contraption that stops publishing therefore drops
        // out on the next tick.
        if (contraptionLevel == level) surfaces.addAll(CONTRAPTIONS);
        CONTRAPTIONS.clear();
        // enabled() has already returned true above, so CONFIG is not null here.
        double volume = SoundPhysicsMod.CONFIG.sailWindrushVolume.get();
        CONTROLLER.tick(surfaces, minecraft.gameRenderer.getMainCamera().getPosition(), tick, volume);
    }

    private static WindrushController.Surface surface(SableAcousticSpaceSnapshot body, long tick) {
        List<BlockSubLevelLiftProvider.LiftProviderContext> providers = new ArrayList<>();
        // Map keys are packed block positions, unpacked by BlockPos.of.
        for (Map.Entry<Long, BlockState> block : body.blocks().entrySet()) {
            if (liftProvider(block.getValue())) providers.add(provider(BlockPos.of(block.getKey()), block.getValue()));
        }
        // Reliability is read once, when the surface is built. The lambda below captures it along
        // with the pose pair of this tick.
        boolean reliable = body.motion().reliable();
        Function<Vec3, DopplerKinematicState> motion = local -> reliable
                ? SablePointVelocity.state(body.acousticId(), tick, body.pose(), body.previousPose(), body.toWorld(local))
                : DopplerKinematicState.unreliable(body.toWorld(local), body.acousticId(), tick);
        // The membership signature serves as the surface revision. A sub-level claimed by a swivel
        // rotor is marked excluded.
        return new WindrushController.Surface(body.acousticId(), body.membershipSignature(), () -> providers,
                motion, SwivelWindrushExclusions.excluded(body.subLevelId()));
    }

    public static synchronized void reset() {
        CONTROLLER.clear();
        CONTRAPTIONS.clear();
        contraptionLevel = null;
    }

    static List<String> diagnostics() {
        return CONTROLLER.diagnostics();
    }
}
