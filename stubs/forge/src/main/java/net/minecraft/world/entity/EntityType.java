// Stand-in for the game's EntityType: the kind of an entity.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
	public static final EntityType<Parrot> f_20508_ = new EntityType<>("parrot");
	public static final EntityType<Player> PLAYER = new EntityType<>("player");
	private final String name;

	private EntityType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
