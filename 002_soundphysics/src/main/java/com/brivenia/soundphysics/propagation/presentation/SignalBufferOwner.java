package com.brivenia.soundphysics.propagation.presentation;

/** Attaches the owning static signal resource to a sound buffer. */
public interface SignalBufferOwner {
    /**
     * Records the resource that owns the buffer's signal.
     */
    void spra$signalOwner(StaticSignalResources.Resource owner);
}
