/*
 * Reports whether the "create" mod is loaded and whether its version string starts with "6.0.10".
 * If the mod is absent, the status is not loaded, not supported, with version "absent". Each call
 * queries the mod list again.
 */
package com.brivenia.soundphysics.integration.create;

import net.neoforged.fml.ModList;

public final class CreateTrainCompatibility {
    public static final String SUPPORTED_VERSION = "6.0.10";

    private CreateTrainCompatibility() {}

    public static Status status() {
        return ModList.get().getModContainerById("create").map(c -> {
            var v = c.getModInfo().getVersion().toString();
            return new Status(true, v.startsWith(SUPPORTED_VERSION), v);
        }).orElseGet(() -> new Status(false, false, "absent"));
    }

    public static boolean supported() {
        return status().supported();
    }

    public record Status(boolean loaded, boolean supported, String version) {}
}
