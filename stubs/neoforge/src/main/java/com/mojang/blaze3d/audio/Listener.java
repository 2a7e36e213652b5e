// Stand-in for the game's Listener: writes the listener's place and orientation to OpenAL.
package com.mojang.blaze3d.audio;

import org.lwjgl.openal.AL10;

/**
 * Unlike the game's Listener, this stub has no setter for the listener's gain.
 */
public class Listener {
    private ListenerTransform transform = ListenerTransform.INITIAL;

    public void setTransform(ListenerTransform transform) {
        this.transform = transform;
        AL10.alListener3f(AL10.AL_POSITION, (float) transform.position().x, (float) transform.position().y, (float) transform.position().z);
        AL10.alListenerfv(AL10.AL_ORIENTATION, new float[]{
                (float) transform.forward().x, (float) transform.forward().y, (float) transform.forward().z,
                (float) transform.up().x, (float) transform.up().y, (float) transform.up().z});
    }

    public ListenerTransform getTransform() { return transform; }

    public void reset() { setTransform(ListenerTransform.INITIAL); }
}
