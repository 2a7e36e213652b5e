// Stand-in for the game's EntityType: the kind of an entity, named by its registry path.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
    public static final EntityType<Entity> PLAYER = new EntityType<>("player");
    public static final EntityType<Entity> ENTITY = new EntityType<>("entity");

    private final String id;

    private EntityType(String id) {
        this.id = id;
    }

    public String toShortString() { return id; }
}
