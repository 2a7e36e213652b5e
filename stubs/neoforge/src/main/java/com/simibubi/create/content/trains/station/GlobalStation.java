// Stand-in for the Create mod's GlobalStation: a named station on the rail network.
package com.simibubi.create.content.trains.station;

import java.util.UUID;

public class GlobalStation {
    public final UUID id = UUID.randomUUID();
    public String name;

    public GlobalStation(String name) { this.name = name; }
}
