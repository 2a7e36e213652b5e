/*
 * Plays ambient wind sounds around the entity when its WindSettings flag is on. Wind gusts need
 * Biome_Temper set, the entity at or above the heightmap surface at (x, z), and World_Type 1; the
 * stored Wind level 1, 2 or 3 then chooses the chance, the sound pair and the volumes. A separate
 * snow wind plays whenever Snow is set, whatever the surface and biome checks say. In each case
 * the is_covered flag lowers the volume and pitch.
 */
package net.ralsalia.matmos.procedures;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;
import net.ralsalia.matmos.network.MatmosTctModVariables;

public class WindProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// A missing capability falls back to a fresh PlayerVariables, so its default WindSettings
		// decides whether anything plays.
		if ((entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new MatmosTctModVariables.PlayerVariables())).WindSettings == true) {
			if (entity.getPersistentData().m_128471_("Biome_Temper") && entity.m_20186_() >= world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) x, (int) z)
					&& (entity.getPersistentData().m_128459_("World_Type")) == 1) {
				// Level 1 passes half the time, and the inner 50% split then gives each of the two
				// wind sounds about a 25% chance per call; covered playback uses volume 0.7 or 1.5
				// at pitch 0.8, uncovered 1.5 or 4 at pitch 1.
				if ((entity.getPersistentData().m_128459_("Wind")) == 1 && Math.random() < 0.5) {
					// Each sound is placed at a random offset between x−5 and x+6 and between z−10
					// and z+12, at the given y; for example, rolls of 0 give x−5 and z−10.
					if (Math.random() < 0.5) {
						if (entity.getPersistentData().m_128471_("is_covered")) {
							// Every sound in this method goes through m_7785_, and nothing plays
							// when world is not a Level.
							if (world instanceof Level) {
								((Level) world).m_7785_(x + Math.random() * 11 - 5, y, z + Math.random() * 22 - 10,
										ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:weather.wind.og.wind")), SoundSource.AMBIENT, 0.7f, 0.8f, false);
							}
						} else {
							if (world instanceof Level) {
								((Level) world).m_7785_(x + Math.random() * 11 - 5, y, z + Math.random() * 22 - 10,
										ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:weather.wind.og.wind")), SoundSource.AMBIENT, 1.5f, 1, false);
							}
						}
					} else {
						if (entity.getPersistentData().m_128471_("is_covered")) {
							if (world instanceof Level) {
								((Level) world).m_7785_(x + Math.random() * 11 - 5, y, z + Math.random() * 22 - 10,
										ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:weather.wind")), SoundSource.AMBIENT, 1.5f, 0.8f, false);
							}
						} else {
							if (world instanceof Level) {
								((Level) world).m_7785_(x + Math.random() * 11 - 5, y, z + Math.random() * 22 - 10,
										ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:weather.wind")), SoundSource.AMBIENT, 4, 1, false);
							}
						}
					}
				}
				// Wind is a single stored number, so at most one of the three level checks
				// matches; levels 2 and 3 pass 90% of the time, which gives each strong wind sound
				// about a 45% chance.
				if ((entity.getPersistentData().m_128459_("Wind")) == 2 && Math.random() < 0.9) {
					if (Math.random() < 0.5) {
						if (entity.getPersistentData().m_128471_("is_covered")) {
							if (world instanceof Level) {
								((Level) world).m_7785_(x + Math.random() * 11 - 5, y, z + Math.random() * 22 - 10,
										ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:weather.wind.og.strongwind")), SoundSource.AMBIENT, 0.8f, 0.8f, false);
							}
						} else {
							if (world instanceof Level) {
								((Level) world).m_7785_(x + Math.random() * 11 - 5, y, z + Math.random() * 22 - 10,
										ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:weather.wind.og.strongwind")), SoundSource.AMBIENT, 0.7f, 1, false);
							}
						}
					} else {
						if (entity.getPersistentData().m_128471_("is_covered")) {
							if (world instanceof Level) {
								((Level) world).m_7785_(x + Math.random() * 11 - 5, y, z + Math.random() * 22 - 10,
										ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:weather.strongwind")), SoundSource.AMBIENT, 0.8f, 0.8f, false);
							}
						} else {
							if (world instanceof Level) {
								((Level) world).m_7785_(x + Math.random() * 11 - 5, y, z + Math.random() * 22 - 10,
										ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:weather.strongwind")), SoundSource.AMBIENT, 2, 1, false);
							}
						}
					}
				}
				// Level 3 plays the same two sounds as level 2 and differs only in the
				// og.strongwind volumes: 0.6 covered and 0.8 uncovered, instead of 0.8 and 0.7.
				if ((entity.getPersistentData().m_128459_("Wind")) == 3 && Math.random() < 0.9) {
					if (Math.random() < 0.5) {
						if (entity.getPersistentData().m_128471_("is_covered")) {
							if (world instanceof Level) {
								((Level) world).m_7785_(x + Math.random() * 11 - 5, y, z + Math.random() * 22 - 10,
										ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:weather.wind.og.strongwind")), SoundSource.AMBIENT, 0.6f, 0.8f, false);
							}
						} else {
							if (world instanceof Level) {
								((Level) world).m_7785_(x + Math.random() * 11 - 5, y, z + Math.random() * 22 - 10,
										ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:weather.wind.og.strongwind")), SoundSource.AMBIENT, 0.8f, 1, false);
							}
						}
					} else {
						if (entity.getPersistentData().m_128471_("is_covered")) {
							if (world instanceof Level) {
								((Level) world).m_7785_(x + Math.random() * 11 - 5, y, z + Math.random() * 22 - 10,
										ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:weather.strongwind")), SoundSource.AMBIENT, 0.8f, 0.8f, false);
							}
						} else {
							if (world instanceof Level) {
								((Level) world).m_7785_(x + Math.random() * 11 - 5, y, z + Math.random() * 22 - 10,
										ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:weather.strongwind")), SoundSource.AMBIENT, 2, 1, false);
							}
						}
					}
				}
			}
			// This check sits outside the gust conditions above, so snow wind can play in the same
			// call as a gust, with a 50% chance; covered playback uses volume 0.4 and pitch 0.85.
			if ((entity.getPersistentData().m_128471_("Snow")) && Math.random() < 0.5) {
				if (entity.getPersistentData().m_128471_("is_covered")) {
					if (world instanceof Level) {
						((Level) world).m_7785_(x + Math.random() * 11 - 5, y, z + Math.random() * 22 - 10,
								ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:weather.wind.snowwind")), SoundSource.AMBIENT, 0.4f, 0.85f, false);
					}
				} else {
					if (world instanceof Level) {
						((Level) world).m_7785_(x + Math.random() * 11 - 5, y, z + Math.random() * 22 - 10,
								ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:weather.wind.snowwind")), SoundSource.AMBIENT, 0.7f, 1, false);
					}
				}
			}
		}
	}
}
