/*
 * Declares five constant attachment domains for a listener, one of them UNKNOWN.
 */
package com.brivenia.soundphysics.propagation;

public enum ListenerAttachmentDomain {
    WORLD,
    EXTERNAL,
    ATTACHED,
    INTERNAL,
    UNKNOWN
}
