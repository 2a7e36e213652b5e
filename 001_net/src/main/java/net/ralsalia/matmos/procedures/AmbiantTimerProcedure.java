/*
 * Runs on every player's tick, in the end phase, as a set of countdowns kept in the entity's
 * persistent data under AmbiantTimer, WindTimer, ForestTimer, JungleTimer and CaveTimer. When a
 * countdown is at or below zero it is reset to a random value and its sound procedures run; then
 * any countdown at or above zero drops by one. AmbiantTimer drives five procedures, and each other
 * countdown drives one. Nothing advances or fires while entity.m_20069_() returns true.
 */
package net.ralsalia.matmos.procedures;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class AmbiantTimerProcedure {
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase == TickEvent.Phase.END) {
			execute(event, event.player.f_19853_, event.player.m_20185_(), event.player.m_20186_(), event.player.m_20189_(), event.player);
		}
	}

	/**
	 * Entry for callers without an event; it passes null as the event, which the private overload
	 * never reads.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		execute(null, world, x, y, z, entity);
	}

	private static void execute(@Nullable Event event, LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (!entity.m_20069_()) {
			// Example: a reset to 30 is decremented in the same tick to 29, reaches 0 twenty-nine
			// ticks later and fires on the next tick, so the procedures run every 30 ticks; the
			// bounds 30 and 80 set the spread.
			if (entity.getPersistentData().m_128459_("AmbiantTimer") <= 0) {
				entity.getPersistentData().m_128347_("AmbiantTimer", Mth.m_216271_(RandomSource.m_216327_(), 30, 80));
				PlainProcedure.execute(world, x, y, z, entity);
				DesertProcedure.execute(world, x, y, z, entity);
				NetherAmbiantProcedure.execute(world, x, y, z, entity);
				SpeedWindProcedure.execute(world, x, y, z, entity);
				ThunderProcedure.execute(world, x, y, z, entity);
			}
			// A value already below zero is left as it is, and the next tick resets it.
			if (entity.getPersistentData().m_128459_("AmbiantTimer") >= 0)
				entity.getPersistentData().m_128347_("AmbiantTimer", (entity.getPersistentData().m_128459_("AmbiantTimer") - 1));
			if (entity.getPersistentData().m_128459_("WindTimer") <= 0) {
				entity.getPersistentData().m_128347_("WindTimer", Mth.m_216271_(RandomSource.m_216327_(), 30, 160));
				WindProcedure.execute(world, x, y, z, entity);
			}
			if (entity.getPersistentData().m_128459_("WindTimer") >= 0)
				entity.getPersistentData().m_128347_("WindTimer", (entity.getPersistentData().m_128459_("WindTimer") - 1));
			if (entity.getPersistentData().m_128459_("ForestTimer") <= 0) {
				entity.getPersistentData().m_128347_("ForestTimer", Mth.m_216271_(RandomSource.m_216327_(), 30, 130));
				ForestProcedure.execute(world, x, y, z, entity);
			}
			if (entity.getPersistentData().m_128459_("ForestTimer") >= 0)
				entity.getPersistentData().m_128347_("ForestTimer", (entity.getPersistentData().m_128459_("ForestTimer") - 1));
			if (entity.getPersistentData().m_128459_("JungleTimer") <= 0) {
				entity.getPersistentData().m_128347_("JungleTimer", Mth.m_216271_(RandomSource.m_216327_(), 30, 130));
				JungleProcedure.execute(world, x, y, z, entity);
			}
			if (entity.getPersistentData().m_128459_("JungleTimer") >= 0)
				entity.getPersistentData().m_128347_("JungleTimer", (entity.getPersistentData().m_128459_("JungleTimer") - 1));
			// CaveTimer uses wider bounds, 100 and 250, so cave sounds come less often than the
			// others.
			if (entity.getPersistentData().m_128459_("CaveTimer") <= 0) {
				entity.getPersistentData().m_128347_("CaveTimer", Mth.m_216271_(RandomSource.m_216327_(), 100, 250));
				CaveProcedure.execute(world, x, y, z, entity);
			}
			if (entity.getPersistentData().m_128459_("CaveTimer") >= 0)
				entity.getPersistentData().m_128347_("CaveTimer", (entity.getPersistentData().m_128459_("CaveTimer") - 1));
		}
	}
}
