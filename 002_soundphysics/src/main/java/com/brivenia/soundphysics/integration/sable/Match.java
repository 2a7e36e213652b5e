/*
 * A candidate pairing of a new group index, a prior state id and the number of blocks they share.
 */
package com.brivenia.soundphysics.integration.sable;

record Match(int index, long id, int overlap) {
}
