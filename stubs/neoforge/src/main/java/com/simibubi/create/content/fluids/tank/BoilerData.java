// Stand-in for the Create mod's BoilerData: a tank's boiler, active while engines or whistles draw on it.
package com.simibubi.create.content.fluids.tank;

public class BoilerData {
    public int attachedEngines;
    public int attachedWhistles;
    public boolean passiveHeat;
    public int activeHeat;

    public boolean isActive() { return attachedEngines > 0 || attachedWhistles > 0; }
}
