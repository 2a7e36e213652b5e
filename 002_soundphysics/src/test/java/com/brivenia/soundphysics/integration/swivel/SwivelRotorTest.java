/*
 * Tests that the swivel propeller controller switches a bearing-driven rotor's sound on and off
 * with two speed thresholds, and that a wide rotor is heard only on the large propeller layer. The
 * bearing helper builds a fresh client level, places four sail blocks around the plot centre P,
 * wraps them in a client sub-level posed above a bearing stub, and returns that stub reporting
 * itself assembled and attached. The tick helper advances the level and then feeds the controller
 * an rpm. The client level is shared through Minecraft.getInstance().level: each test sets it
 * through the bearing helper, and it is cleared after all tests.
 */
package com.brivenia.soundphysics.integration.swivel;

import com.brivenia.soundphysics.SoundHooks;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.integration.sable.SableShipTest;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A swivel bearing on the ground turning a four-sail rotor ship, ticked as the bearing's mixin ticks it. */
class SwivelRotorTest {
    /**
     * Block coordinate of the plot grid's first chunk: shifting a chunk index left by 4 multiplies
     * it by the 16 blocks of a chunk.
     */
    static final int P = Sable.PLOT_GRID_MIN_CHUNK << 4;

    /**
     * Static so that the BeforeAll hook can use it, and one folder serves every test in the class.
     */
    @TempDir
    static Path configFolder;

    @BeforeAll
    static void start() {
        // A fresh config with its defaults, whatever other tests left behind.
        SoundHooks.startMod(configFolder);
        // Both propeller sizes are registered before the single reload below, so the sound manager
        // can resolve either event.
        for (ResourceLocation id : new ResourceLocation[]{SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_SMALL,
                SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE}) {
            Minecraft.getInstance().getSoundManager().registerEvent(SableShipTest.event(id));
        }
        Minecraft.getInstance().getSoundManager().reload();
    }

    @AfterAll
    static void stop() {
        // Clears the shared level so later test classes do not see the last level built here.
        Minecraft.getInstance().level = null;
    }

    @Test
    void rotorPlaysFromStartSpeedAndStopsBelowStopSpeed() {
        Bearing bearing = bearing(2);
        ClientLevel level = Minecraft.getInstance().level;
        SwivelPropellerController controller = SwivelPropellerController.create(bearing, level);
        // The exclusion set is checked by the rotor sub-level's id, the one the bearing reports as
        // attached.
        UUID rotor = bearing.attached;

        // The rpm sequence 14, 20, 14, 5 shows hysteresis: the start speed lies between 14 and 20,
        // and the stop speed lies between 5 and 14, so 14 starts nothing but keeps a running rotor
        // playing.
        tick(level, controller, 14.0F);
        assertFalse(SwivelWindrushExclusions.excluded(rotor), "below the start speed nothing plays");
        tick(level, controller, 20.0F);
        assertTrue(SwivelWindrushExclusions.excluded(rotor), "the propeller pair plays and owns the sails");
        tick(level, controller, 14.0F);
        assertTrue(SwivelWindrushExclusions.excluded(rotor), "above the stop speed it keeps playing");
        tick(level, controller, 5.0F);
        assertFalse(SwivelWindrushExclusions.excluded(rotor), "below the stop speed it stops");
    }

    @Test
    void aWideRotorIsHeardOnItsLargeLayerOnly() {
        // Four sails 20 blocks out: a rotor of radius 20.5.
        Bearing bearing = bearing(20);
        ClientLevel level = Minecraft.getInstance().level;
        SwivelPropellerController controller = SwivelPropellerController.create(bearing, level);
        // Five rounds of controller ticks and sound manager ticks at 60 rpm let the sounds start
        // and take up their volumes before they are read.
        for (int i = 0; i < 5; i++) {
            tick(level, controller, 60.0F);
            Minecraft.getInstance().getSoundManager().tick(false);
        }
        // Keyed by whether the sound is the large layer; if several sounds share a layer, the last
        // one read wins.
        Map<Boolean, Float> volumes = new HashMap<>();
        for (Object sound : SoundHooks.engineChannels().keySet()) {
            if (sound instanceof SwivelPropellerSound propeller && !propeller.isStopped()) {
                volumes.put(propeller.getLocation().equals(SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE), propeller.getVolume());
            }
        }
        // The small layer must be present but silent, while the large layer is audible.
        assertEquals(0.0F, volumes.get(false), volumes::toString);
        assertTrue(volumes.get(true) > 0.0F, volumes::toString);
        controller.close();
    }

    /** A bearing turning a four-sail rotor whose sails stand {@code reach} blocks out, in a fresh level. */
    private static Bearing bearing(int reach) {
        // Each call builds its own level, so the two tests never share sails or sub-levels.
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Minecraft.getInstance().level = level;
        // Sails sit at plus and minus reach on x and z at y 64 around (P, 64, P); with reach 20
        // they reach x = P - 20 and x = P + 20.
        for (BlockPos pos : new BlockPos[]{new BlockPos(P + reach, 64, P), new BlockPos(P - reach, 64, P),
                new BlockPos(P, 64, P + reach), new BlockPos(P, 64, P - reach)}) {
            level.setBlockAndUpdate(pos, SableShipTest.SAIL.defaultBlockState());
        }
        // The plot's centre block (P + 0.5, 64.5, P + 0.5) is placed at world (0.5, 70.5, 0.5),
        // above the bearing at (0, 68, 0).
        Pose3d pose = new Pose3d();
        pose.rotationPoint().set(P + 0.5, 64.5, P + 0.5);
        pose.position().set(0.5, 70.5, 0.5);
        // Plot bounds run one block past the sails on each horizontal side and one block above and
        // below the sail layer; for reach 20 this is x from P - 21 to P + 21 and y from 63 to 65.
        ClientSubLevel rotor = new ClientSubLevel(level, UUID.randomUUID(), new LevelPlot(
                new BoundingBox3i(P - reach - 1, 63, P - reach - 1, P + reach + 1, 65, P + reach + 1)), pose);
        // Adding the rotor to the level's container is what lets it be found by the id the bearing
        // reports.
        ClientSubLevelContainer.getContainer(level).add(rotor);
        Bearing bearing = new Bearing(new BlockPos(0, 68, 0), rotor.getUniqueId(), new BlockPos(P, 64, P));
        bearing.setLevel(level);
        return bearing;
    }

    private static void tick(ClientLevel level, SwivelPropellerController controller, float rpm) {
        // The level ticks first, so the controller reads this tick's state of the level.
        level.tick();
        controller.tick(rpm);
    }

    /** The swivel bearing block entity with what its audio mixin adds. */
    static final class Bearing extends BlockEntity implements SwivelPropellerAccess {
        private final UUID attached;
        private final BlockPos plate;
        /**
         * Holds this bearing's propeller-descendant claim; the three claim methods below delegate
         * to it.
         */
        private final SwivelDescendantClaim claim = new SwivelDescendantClaim();

        Bearing(BlockPos pos, UUID attached, BlockPos plate) {
            super(pos, Blocks.STONE.defaultBlockState());
            this.attached = attached;
            this.plate = plate;
        }

        @Override public BlockEntity spra$asBlockEntity() { return this; }

        @Override public boolean spra$isAssembled() { return true; }

        /**
         * Reports zero because the tests pass their speed straight to controller.tick instead.
         */
        @Override public float spra$kineticRpm() { return 0.0F; }

        @Override public @Nullable UUID spra$attachedSubLevelId() { return attached; }

        @Override public @Nullable BlockPos spra$attachedPlatePos() { return plate; }

        @Override public void spra$claimAsPropellerDescendant(Object claimant, long expiresAt) { claim.claim(claimant, expiresAt); }

        @Override public void spra$releasePropellerDescendantClaim(Object claimant) { claim.release(claimant); }

        @Override public boolean spra$hasForeignPropellerDescendantClaim(Object self, long now) { return claim.foreign(self, now); }
    }
}
