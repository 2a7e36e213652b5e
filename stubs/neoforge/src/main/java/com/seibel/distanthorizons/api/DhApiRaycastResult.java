// Stand-in for the far-terrain mod's ray cast answer: the terrain block hit and how far along the ray.
package com.seibel.distanthorizons.api;

public record DhApiRaycastResult(int x, int y, int z, double distance) {
}
