// Stand-in for the game's PoseStack: the render transform stack, passed through but never used here.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
