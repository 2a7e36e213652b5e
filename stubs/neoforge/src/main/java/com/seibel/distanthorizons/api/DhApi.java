// Stand-in for the far-terrain mod's (Distant Horizons) API entry: the objects it hands out once the
// mod has started.
package com.seibel.distanthorizons.api;

public final class DhApi {
    private DhApi() {
    }

    /** Parts of the API that exist only after the mod finished starting; null before. */
    public static final class Delayed {
        public static volatile DhApiTerrainRepo terrainRepo;

        private Delayed() {
        }
    }
}
