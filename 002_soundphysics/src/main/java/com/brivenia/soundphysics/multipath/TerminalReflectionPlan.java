/*
 * Snapshot of one terminal portal's reflection plan; the constructor stores immutable copies of
 * its collections.
 */
package com.brivenia.soundphysics.multipath;

import java.util.List;
import java.util.Map;

/** Shared reflection emissions and outcomes for a terminal portal's members. */
public record TerminalReflectionPlan(
		long epoch,
		long measuredTick,
		Map<Integer, Long> members,
		List<EarlyReflectionEmission> emissions,
		Map<String, TerminalReflectionPlan.Outcome> outcomes) {
	public TerminalReflectionPlan {
		members = Map.copyOf(members);
		// Each emission is rebound to this plan's epoch through inPlan.
		emissions = emissions.stream().map(emission -> emission.inPlan(epoch)).toList();
		outcomes = Map.copyOf(outcomes);
	}

	public enum Outcome { VALID, ABSENT, DEFERRED, UNAVAILABLE, REVOKED }
}
