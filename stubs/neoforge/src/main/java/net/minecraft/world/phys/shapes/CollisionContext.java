// Stand-in for the game's CollisionContext: who is asking for a collision shape (nobody, here).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
    };

    static CollisionContext empty() { return EMPTY; }
}
