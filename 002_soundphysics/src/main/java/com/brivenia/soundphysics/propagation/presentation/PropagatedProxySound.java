package com.brivenia.soundphysics.propagation.presentation;

/** Marker interface for propagated proxy sounds. */
public interface PropagatedProxySound {}
