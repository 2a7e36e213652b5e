/*
 * Connects the Create contraption acoustic overlay to the shared acoustic scene pipeline, and
 * exposes lifecycle, dirty-marking and diagnostics entry points backed by static state. init picks
 * a host resolver from whether Sable is loaded, then runs the listener registration action. Only
 * if that action succeeds does it install the resolver and the single shared overlay; a failing
 * action leaves the overlay unset and records the failure. Later init calls after a success just
 * set the overlay again without registering another tick listener. Diagnostics read the snapshot
 * manager's current snapshot and the overlay's dynamic-sound tracker.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.acoustic.AcousticScenes;

import java.util.List;
import java.util.UUID;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;

public final class CreateContraptionAcousticIntegration {
    private static final CreateContraptionAcousticOverlay OVERLAY = new CreateContraptionAcousticOverlay();

    /**
     * These flags feed only diagnosticsSummaryText and sableHostSupport(); supported becomes true
     * on every init path and is cleared only by resetForTests.
     */
    private static boolean initializationAttempted;
    private static boolean supported;
    private static boolean initialized;
    private static boolean sableHostSupport;

    private CreateContraptionAcousticIntegration() {
    }

    public static void init() {
        init(false);
    }

    public static void init(boolean sableLoaded) {
        initializationAttempted = true;
        supported = true;
        sableHostSupport = sableLoaded;

        // Returning here keeps the client tick listener from being added a second time; only the
        // overlay is installed again.
        if (initialized) {
            AcousticScenes.setOverlay(OVERLAY);
            return;
        }

        initialize(sableLoaded, CreateContraptionAcousticIntegration::registerListeners);
    }

    /**
     * Forces a fresh initialization through a caller-supplied action instead of the event-bus
     * registration, always with the root host resolver.
     */
    static void initializeForTests(final InitializationAction initialization) {
        initializationAttempted = true;
        supported = true;
        sableHostSupport = false;
        initialized = false;
        initialize(false, initialization);
    }

    static void resetForTests() {
        initializationAttempted = false;
        supported = false;
        initialized = false;
        sableHostSupport = false;
        AcousticScenes.setOverlay(null);
        CreateContraptionAcousticSnapshotManager.clear();
        CreateContraptionAcousticOverlay.resetDynamicSoundDiagnostics();
        CreateContraptionAcousticDiagnostics.reset();
    }

    private static void initialize(final boolean sableLoaded, final InitializationAction initialization) {
        // The resolver is built before the action runs but is handed to the snapshot manager only
        // after the action succeeds.
        final CreateContraptionHostResolver hostResolver = sableLoaded
                ? new SableCreateContraptionHostResolver()
                : CreateContraptionHostResolver.root();
        try {
            initialization.initialize();
        } catch (final RuntimeException throwable) {
            initialized = false;
            AcousticScenes.setOverlay(null);
            CreateContraptionAcousticSnapshotManager.clear();
            CreateContraptionAcousticDiagnostics.recordInternalOverlayFailure("initialization", throwable);
            return;
        }
        // The resolver is installed before the overlay, so AcousticScenes can only reach the
        // overlay once the manager already has its resolver.
        CreateContraptionAcousticSnapshotManager.setHostResolver(hostResolver);
        AcousticScenes.setOverlay(OVERLAY);
        initialized = true;
        Loggers.log("Create contraption acoustic geometry overlay initialized");
    }

    private static void registerListeners() {
        // LOWEST priority runs the snapshot tick after listeners registered at higher priorities
        // for the same event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                CreateContraptionAcousticSnapshotManager::onClientTick);
    }

    /**
     * Clears snapshots and tracked dynamic sounds but leaves the overlay installed and diagnostics
     * counters untouched.
     */
    public static void resetForLifecycle() {
        CreateContraptionAcousticSnapshotManager.clear();
        CreateContraptionAcousticOverlay.clearDynamicSoundState();
    }

    public static void markGeometryDirty(final UUID entityId) {
        CreateContraptionAcousticSnapshotManager.markGeometryDirty(entityId);
    }

    public static String diagnosticsSummaryText() {
        return CreateContraptionAcousticDiagnostics.summary(
                initializationAttempted,
                supported,
                initialized,
                enabled(),
                sableHostSupport,
                CreateContraptionAcousticSnapshotManager.current(),
                CreateContraptionAcousticSnapshotManager.geometryCacheSize(),
                CreateContraptionAcousticOverlay.dynamicSoundTracker());
    }

    public static List<String> diagnosticsLines(final int maxSpaces) {
        return CreateContraptionAcousticDiagnostics.spaceLines(CreateContraptionAcousticSnapshotManager.current(), maxSpaces);
    }

    /**
     * Resetting the dynamic-sound diagnostics also clears the tracked sounds, not just their
     * counters.
     */
    public static void resetDiagnostics() {
        CreateContraptionAcousticDiagnostics.reset();
        CreateContraptionAcousticOverlay.resetDynamicSoundDiagnostics();
    }

    static boolean enabled() {
        // A null config counts as enabled, so the overlay acts before configuration has loaded.
        return SoundPhysicsMod.CONFIG == null
                || SoundPhysicsMod.CONFIG.createContraptionAcousticsEnabled.get();
    }

    static boolean sableHostSupport() {
        return sableHostSupport;
    }

    /** Supplies the platform listener needed by the production initializer. */
    @FunctionalInterface
    interface InitializationAction {
        void initialize();
    }
}
