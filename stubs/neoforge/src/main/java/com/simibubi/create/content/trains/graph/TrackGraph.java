// Stand-in for the Create mod's TrackGraph: the rail network a train runs on.
package com.simibubi.create.content.trains.graph;

import java.util.UUID;

public class TrackGraph {
    public final UUID id = UUID.randomUUID();
}
