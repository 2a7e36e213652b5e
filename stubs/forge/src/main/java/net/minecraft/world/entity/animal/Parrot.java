// Stand-in for the game's Parrot: a living entity.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Parrot extends LivingEntity {
	public Parrot(EntityType<? extends Parrot> type, Level level) {
		super(type, level);
	}
}
