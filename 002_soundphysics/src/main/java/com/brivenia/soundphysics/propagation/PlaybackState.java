/*
 * Lists the lifecycle states of a playback; active() is true for the four states strictly between
 * INACTIVE and STOPPED.
 */
package com.brivenia.soundphysics.propagation;

public enum PlaybackState {
    INACTIVE,
    STARTING,
    PLAYING,
    PAUSED,
    STOPPING,
    STOPPED;

    public boolean active() {
        return this == STARTING || this == PLAYING || this == PAUSED || this == STOPPING;
    }
}
