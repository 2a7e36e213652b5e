// Stand-in for the ship mod's marker for contraptions that move kinematically with a sub-level.
package dev.ryanhcode.sable.api.sublevel;

public interface KinematicContraption {
}
