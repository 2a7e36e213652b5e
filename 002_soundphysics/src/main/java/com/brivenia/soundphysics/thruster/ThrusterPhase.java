/*
 * Lists the six thruster sound events, pairing each createpropulsion sound id with whether it
 * loops and which Style it belongs to. of maps a sound id back to its phase. release marks the two
 * shut-off events, which snapshot reports as fading out.
 */
package com.brivenia.soundphysics.thruster;

import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterSnapshot.Style;

import net.minecraft.resources.ResourceLocation;

public enum ThrusterPhase {
    COMBUSTION_START("thruster_startup", false, Style.COMBUSTION),
    COMBUSTION_LOOP("thruster_loop", true, Style.COMBUSTION),
    COMBUSTION_OFF("thruster_off", false, Style.COMBUSTION),
    ION_START("ion_thruster_startup", false, Style.ION),
    ION_LOOP("ion_thruster_loop", true, Style.ION),
    ION_OFF("ion_thruster_off", false, Style.ION);

    private final ResourceLocation event;
    private final boolean loop;
    private final Style style;

    ThrusterPhase(String path, boolean loop, Style style) {
        // Every phase lives in the createpropulsion namespace, and this is the namespace that of
        // requires.
        this.event = ResourceLocation.fromNamespaceAndPath("createpropulsion", path);
        this.loop = loop;
        this.style = style;
    }
    public ResourceLocation event() { return event; }
    public boolean loop() { return loop; }
    /**
     * Only the two OFF phases count as release. The START and LOOP phases of both styles return
     * false.
     */
    public boolean release() { return this == COMBUSTION_OFF || this == ION_OFF; }
    public Style style() { return style; }

    /**
     * Returns null for a null id, for an id in another namespace, and for an unknown path. For
     * example, createpropulsion:ion_thruster_loop maps to ION_LOOP, and minecraft:thruster_loop
     * maps to null.
     */
    public static ThrusterPhase of(ResourceLocation event) {
        if (event == null || !event.getNamespace().equals("createpropulsion")) return null;
        return switch (event.getPath()) {
            case "thruster_startup" -> COMBUSTION_START;
            case "thruster_loop" -> COMBUSTION_LOOP;
            case "thruster_off" -> COMBUSTION_OFF;
            case "ion_thruster_startup" -> ION_START;
            case "ion_thruster_loop" -> ION_LOOP;
            case "ion_thruster_off" -> ION_OFF;
            default -> null;
        };
    }
}
