/*
 * Builds a DopplerKinematicScene from the Minecraft client.
 */
package com.brivenia.soundphysics.doppler;

import net.minecraft.client.Minecraft;

public interface DopplerKinematicsProvider {
    DopplerKinematicScene createScene(Minecraft client);
}
