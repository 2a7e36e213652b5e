/*
 * Runs at the end of every player tick and turns the blocks, biome, dimension and height around
 * the player into flags and number codes in the entity's persistent data. One pass writes
 * is_covered, the Biome_ flags, Wind, Snow, World_Type, Cave, Surface and Forest in that order;
 * Snow and World_Type are only written in some cases. Later steps read values set earlier in the
 * same pass. Surface is rewritten near the end, so Wind, Snow and Cave see the Surface value from
 * the previous tick. ForestProcedure reads the Forest flag set here.
 */
package net.ralsalia.matmos.procedures;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class EnvironmentDetectorProcedure {
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// PlayerTickEvent fires in both the START and END phases, so this check makes the scan run
		// once per tick.
		if (event.phase == TickEvent.Phase.END) {
			execute(event, event.player.f_19853_, event.player.m_20185_(), event.player.m_20186_(), event.player.m_20189_(), event.player);
		}
	}

	/**
	 * Entry for callers that have no event: it forwards a null event, so both entry points run the
	 * same checks.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		execute(null, world, x, y, z, entity);
	}

	private static void execute(@Nullable Event event, LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		boolean found = false;
		double sy = 0;
		double sx = 0;
		double sz = 0;
		{
			// Makes 36 checks. The inner loop walks sy from 0 to 5 above y, and sy resets on each
			// of the six outer passes. sx and sz stay 0, so every check lands in the column at x,
			// z.
			for (int index0 = 0; index0 < 6; index0++) {
				sy = 0;
				for (int index1 = 0; index1 < 6; index1++) {
					if (found || (world.m_8055_(new BlockPos(x + sx, y + sy, z + sz)).m_60734_() == Blocks.f_50050_
							|| world.m_8055_(new BlockPos(x + sx, y + sy, z + sz)).m_60734_() == Blocks.f_50051_
							|| world.m_8055_(new BlockPos(x + sx, y + sy, z + sz)).m_60734_() == Blocks.f_50052_
							|| world.m_8055_(new BlockPos(x + sx, y + sy, z + sz)).m_60734_() == Blocks.f_50053_
							|| world.m_8055_(new BlockPos(x + sx, y + sy, z + sz)).m_60734_() == Blocks.f_50054_
							|| world.m_8055_(new BlockPos(x + sx, y + sy, z + sz)).m_60734_() == Blocks.f_50054_
							|| world.m_8055_(new BlockPos(x + sx, y + sy, z + sz)).m_60734_() == Blocks.f_50055_)) {
						// found stays true once any checked position has matched.
						found = true;
					} else {
						found = false;
					}
					sy = sy + 1;
				}
			}
		}
		// is_covered becomes true only when no block in the scanned column matched and the
		// world.m_46861_ check at the player's position is false; any match forces it false.
		if (!found && !world.m_46861_(new BlockPos(x, y, z))) {
			entity.getPersistentData().m_128379_("is_covered", (true));
		} else {
			entity.getPersistentData().m_128379_("is_covered", (false));
		}
		// Sorts the biome value, scaled by 100, into three bands. 0.8 gives 80, which is above 50
		// and below 130, so Biome_Temper. 2.0 gives 200, so Hot. 0.5 gives exactly 50, which fails
		// the first two tests and lands in Cold. Each branch sets one flag and clears the other
		// two.
		if (((world.m_204166_(new BlockPos(x, y, z)).m_203334_()).m_47554_() * 100 > 50 ? (((world.m_204166_(new BlockPos(x, y, z)).m_203334_()).m_47554_()) * 100) < 130 : false)) {
			entity.getPersistentData().m_128379_("Biome_Temper", (true));
			entity.getPersistentData().m_128379_("Biome_Hot", (false));
			entity.getPersistentData().m_128379_("Biome_Cold", (false));
		} else if (((world.m_204166_(new BlockPos(x, y, z)).m_203334_()).m_47554_() * 100) >= 130) {
			entity.getPersistentData().m_128379_("Biome_Temper", (false));
			entity.getPersistentData().m_128379_("Biome_Hot", (true));
			entity.getPersistentData().m_128379_("Biome_Cold", (false));
		} else if (((world.m_204166_(new BlockPos(x, y, z)).m_203334_()).m_47554_() * 100) <= 50) {
			entity.getPersistentData().m_128379_("Biome_Temper", (false));
			entity.getPersistentData().m_128379_("Biome_Hot", (false));
			entity.getPersistentData().m_128379_("Biome_Cold", (true));
		}
		// Surface here is still the value stored on the previous tick, because it is only
		// recomputed further down.
		if (!(entity.getPersistentData().m_128471_("Surface"))) {
			entity.getPersistentData().m_128347_("Wind", (0));
		}
		// Wind codes: when the world.m_6106_().m_6533_() check is false, a surface player at y 130
		// or lower gets 1 and anything else gets 2. When the check is true, above y 130 gives 2
		// and at or below gives 3. Forest later requires code 1.
		if (!world.m_6106_().m_6533_()) {
			if (((entity.getPersistentData().m_128471_("Surface")) && entity.m_20186_() <= 130)) {
				entity.getPersistentData().m_128347_("Wind", (1));
			} else {
				entity.getPersistentData().m_128347_("Wind", (2));
			}
		} else {
			if (entity.m_20186_() > 130) {
				entity.getPersistentData().m_128347_("Wind", (2));
			} else {
				entity.getPersistentData().m_128347_("Wind", (3));
			}
		}
		// Snow is only updated while Surface is set. It turns true when the scaled biome value is
		// at most 50, the level-data check used for Wind is true, and either the biome is one of
		// the four snowy ids or the entity is above y 150.
		if (entity.getPersistentData().m_128471_("Surface")) {
			if ((world.m_204166_(new BlockPos(x, y, z)).m_203334_()).m_47554_() * 100 <= 50 && world.m_6106_().m_6533_()) {
				if (world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("snowy_slopes")) || world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("snowy_beach"))
						|| world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("snowy_plains")) || world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("snowy_taiga"))) {
					entity.getPersistentData().m_128379_("Snow", (true));
				} else {
					if (entity.m_20186_() > 150) {
						entity.getPersistentData().m_128379_("Snow", (true));
					} else {
						entity.getPersistentData().m_128379_("Snow", (false));
					}
				}
			} else {
				entity.getPersistentData().m_128379_("Snow", (false));
			}
		}
		{
			// Reads the dimension key from a Level, or from the level behind a WorldGenLevel, and
			// falls back to Level.f_46428_ for any other accessor. The three known keys map to
			// World_Type 1, 2 and 3; any other dimension leaves the stored value as it was.
			ResourceKey<Level> dimensionType = (world instanceof Level) ? ((Level) world).m_46472_() : (world instanceof WorldGenLevel) ? ((WorldGenLevel) world).m_6018_().m_46472_() : Level.f_46428_;
			if (dimensionType == Level.f_46428_) {
				entity.getPersistentData().m_128347_("World_Type", (1));
			} else {
				if (((world instanceof Level) ? ((Level) world).m_46472_() : (world instanceof WorldGenLevel) ? ((WorldGenLevel) world).m_6018_().m_46472_() : Level.f_46428_) == Level.f_46429_) {
					entity.getPersistentData().m_128347_("World_Type", (2));
				} else {
					if (((world instanceof Level) ? ((Level) world).m_46472_() : (world instanceof WorldGenLevel) ? ((WorldGenLevel) world).m_6018_().m_46472_() : Level.f_46428_) == Level.f_46430_) {
						entity.getPersistentData().m_128347_("World_Type", (3));
					}
				}
			}
		}
		// Cave is 1 above y 0 and 2 at or below it, but only for a covered, non-surface entity
		// where world.m_46803_ at its position is under 5; otherwise it is 0.
		if ((entity.getPersistentData().m_128471_("is_covered")) && world.m_46803_(new BlockPos(x, y, z)) < 5 && !(entity.getPersistentData().m_128471_("Surface"))) {
			if (entity.m_20186_() > 0) {
				entity.getPersistentData().m_128347_("Cave", (1));
			} else if (entity.m_20186_() <= 0) {
				entity.getPersistentData().m_128347_("Cave", (2));
			} else {
				entity.getPersistentData().m_128347_("Cave", (0));
			}
		} else {
			entity.getPersistentData().m_128347_("Cave", (0));
		}
		// The int casts truncate toward zero, so x = -0.5 samples heightmap column 0, not -1.
		if (entity.m_20186_() >= world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) x, (int) z)) {
			entity.getPersistentData().m_128379_("Surface", (true));
		} else {
			entity.getPersistentData().m_128379_("Surface", (false));
		}
		// Forest needs Wind 1, Biome_Temper and no is_covered from this pass, the Surface value
		// just written, and a biome id from the twelve listed.
		if (((entity.getPersistentData().m_128459_("Wind")) == 1 && entity.getPersistentData().m_128471_("Biome_Temper") && !(entity.getPersistentData().m_128471_("is_covered")) && (entity.getPersistentData().m_128471_("Surface")))
				&& ((world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("birch_forest")) || world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("crimson_forest"))
						|| world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("dark_forest")) || world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("flower_forest"))
						|| world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("forest")) || world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("old_growth_birch_forest"))
						|| world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("warped_forest")) || world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("windswept_forest"))
						|| world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("old_growth_pine_taiga")) || world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("old_growth_spruce_taiga"))
						|| world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("river")) || world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("taiga"))))) {
			entity.getPersistentData().m_128379_("Forest", (true));
		} else {
			entity.getPersistentData().m_128379_("Forest", (false));
		}
	}
}
