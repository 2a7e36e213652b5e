/*
 * Builds a new Parrot on the given world when it is a Level and returns null for any other
 * accessor, so callers must handle null.
 */
package net.ralsalia.matmos.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class GUIentityProcedure {
	public static Entity execute(LevelAccessor world) {
		return world instanceof Level _level ? new Parrot(EntityType.f_20508_, _level) : null;
	}
}
