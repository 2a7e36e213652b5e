package com.brivenia.soundphysics.integration.dh;

import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * The mod's side of Distant Horizons: the loader's resolver for DH's class loader, and the one
 * bounded worker that runs terrain traversals. Every lifecycle change that makes queued terrain
 * answers meaningless invalidates the worker.
 */
public final class DistantHorizonsAudioBridge {
    /** Nothing is cached outside the worker's own tickets, so retiring has nothing more to drop. */
    private static final DistantTerrainQueryService QUERIES = new DistantTerrainQueryService(() -> {
    });
    @Nullable private static volatile Supplier<ClassLoader> classLoaderResolver;

    private DistantHorizonsAudioBridge() {
    }

    /** The platform tells where DH's classes live; a resolver that gives null means DH is absent. */
    public static void installPlatformClassLoaderResolver(Supplier<ClassLoader> resolver) {
        classLoaderResolver = resolver;
    }

    public static void onSourceDestroyed(int sourceId) {
        QUERIES.remove(sourceId);
    }

    public static void onAudioLibraryReset() {
        QUERIES.invalidate();
    }

    public static void onLevelUnload() {
        QUERIES.invalidate();
    }

    public static void onConfigReload() {
        QUERIES.invalidate();
    }

    public static void onQualityChanged() {
        QUERIES.invalidate();
    }
}
