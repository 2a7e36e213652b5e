/*
 * Plays a thunder sound near the entity when four checks pass: it is at or above the heightmap
 * surface at (x, z), its World_Type value is 1, the world's m_6106_().m_6534_() check holds, and a
 * 20% roll succeeds. The is_covered flag picks quieter playback, volume 1 and pitch 0.8, instead
 * of volume 3 and pitch 1.
 */
package net.ralsalia.matmos.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

public class ThunderProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (entity.m_20186_() >= world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) x, (int) z) && (entity.getPersistentData().m_128459_("World_Type")) == 1
				&& world.m_6106_().m_6534_() && Math.random() < 0.2) {
			if (entity.getPersistentData().m_128471_("is_covered")) {
				if (world instanceof Level _level) {
					// Both branches use the same sound, source, volume and pitch; one goes through
					// m_5594_ with a BlockPos, the other through m_7785_ with raw coordinates.
					if (!_level.m_5776_()) {
						// The offsets place the sound between x−5 and x+6 and between z−10 and
						// z+12; a roll of 0.5 for both gives x+0.5 and z+1.
						_level.m_5594_(null, new BlockPos(x + Math.random() * 11 - 5, y, z + Math.random() * 22 - 10),
								ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:weather.thunder")), SoundSource.AMBIENT, 1, 0.8f);
					} else {
						_level.m_7785_(x + Math.random() * 11 - 5, y, z + Math.random() * 22 - 10, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:weather.thunder")), SoundSource.AMBIENT, 1,
								0.8f, false);
					}
				}
			} else {
				if (world instanceof Level _level) {
					if (!_level.m_5776_()) {
						_level.m_5594_(null, new BlockPos(x + Math.random() * 11 - 5, y, z + Math.random() * 22 - 10),
								ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:weather.thunder")), SoundSource.AMBIENT, 3, 1);
					} else {
						_level.m_7785_(x + Math.random() * 11 - 5, y, z + Math.random() * 22 - 10, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:weather.thunder")), SoundSource.AMBIENT, 3, 1,
								false);
					}
				}
			}
		}
	}
}
