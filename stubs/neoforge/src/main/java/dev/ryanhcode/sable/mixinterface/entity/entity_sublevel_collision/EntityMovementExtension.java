// Stand-in for the ship mod's entity extension: the sub-level an entity rides on, if any.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import dev.ryanhcode.sable.sublevel.SubLevel;

public interface EntityMovementExtension {
    SubLevel sable$getTrackingSubLevel();
}
