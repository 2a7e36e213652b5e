package com.brivenia.soundphysics.config;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.SoundPhysicsMod;

import de.maxhenkel.sound_physics_remastered.configbuilder.entry.ConfigEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Resolves the quality entries of a SoundPhysicsConfig (every catalog entry with the QUALITY
 * scope) into a validated EffectiveQualityPolicy, and reports what changed between two
 * resolutions.
 */
public final class QualityConfiguration {

    /**
     * One resolved quality state. The lifetimes count how often the master switch, the early
     * reflection work and the portal (multipath) work changed; consumers holding native work
     * compare them to know when that work must be revoked. All three start at 0.
     */
    public record Applied(long revision, QualitySettings requested, EffectiveQualityPolicy policy,
            Map<String, Object> entries, String namedProfile, String baseProfile,
            int catalogVersion, int referenceVersion,
            long masterLifetime, long earlyLifetime, long portalLifetime) {

        public boolean sameMasterLifetime(Applied other) {
            return masterLifetime == other.masterLifetime;
        }

        public boolean sameEarlyLifetime(Applied other) {
            return earlyLifetime == other.earlyLifetime;
        }

        public boolean samePortalLifetime(Applied other) {
            return portalLifetime == other.portalLifetime;
        }
    }

    /** What changed from one applied state to the next. */
    public record Change(Applied before, Applied after) {

        public boolean master() {
            return before.policy().enabled() != after.policy().enabled();
        }

        public boolean reflection() {
            return before.policy().earlyReflections() != after.policy().earlyReflections()
                    || !before.policy().reflection().equals(after.policy().reflection());
        }

        /** Native OpenAL work: early reflection sources and multipath portal sources. */
        public boolean nativeEffects() {
            return !before.sameEarlyLifetime(after) || !before.samePortalLifetime(after)
                    || before.policy().earlyWork().maxNativeSources() != after.policy().earlyWork().maxNativeSources();
        }

        public boolean measurements() {
            return !before.policy().sampling().equals(after.policy().sampling())
                    || !before.policy().earlyWork().sameMeasurement(after.policy().earlyWork());
        }

        public boolean exposureEvidence() {
            return !before.policy().exposure().equals(after.policy().exposure());
        }

        public boolean trainExposure() {
            return exposureEvidence() || changed("train_large_emitter_propagation_enabled");
        }

        public boolean terrain() {
            return !before.policy().distantTerrain().equals(after.policy().distantTerrain());
        }

        public boolean longRange() {
            return changed(SpraConfigCatalog.FeatureComponent.DISTANT_MACHINERY);
        }

        public boolean doppler() {
            return changed(SpraConfigCatalog.FeatureComponent.DOPPLER);
        }

        private boolean changed(SpraConfigCatalog.FeatureComponent owner) {
            for (SpraConfigCatalog.Descriptor descriptor : SpraConfigCatalog.ENTRIES) {
                if (descriptor.owner() == owner && changed(descriptor.key())) return true;
            }
            return false;
        }

        private boolean changed(String key) {
            return !Objects.equals(before.entries().get(key), after.entries().get(key));
        }
    }

    /** The state used while no config is loaded: the v2 reference at MEDIUM. */
    private static final Applied REFERENCE = new Applied(0L, QualitySettings.REFERENCE_V2,
            EffectiveQualityPolicy.REFERENCE_V2, Map.of(), "medium", "medium",
            QualitySettings.REFERENCE_VERSION, QualitySettings.REFERENCE_VERSION, 0L, 0L, 0L);

    private final SoundPhysicsConfig config;
    private volatile Applied applied;

    QualityConfiguration(SoundPhysicsConfig config) {
        this.config = config;
        this.applied = resolve(0L, 0L, 0L, 0L);
    }

    public static Applied currentApplied() {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        return config == null ? REFERENCE : config.quality.applied();
    }

    /** The quality entries the configuration asked for, key to value, in catalog order. */
    public static Map<String, Object> requestedEntries(Applied state) {
        return state.entries();
    }

    public Applied applied() {
        return applied;
    }

    public EffectiveQualityPolicy policy() {
        return applied.policy();
    }

    /**
     * Resolves the entries' current values. When they are unchanged nothing happens and null is
     * returned; an invalid combination keeps the previous state (logged) and also returns null.
     */
    public synchronized Change refresh() {
        Applied before = applied;
        if (entries().equals(before.entries())) {
            return null;
        }
        Applied next;
        try {
            next = resolve(before.revision() + 1L, before.masterLifetime(), before.earlyLifetime(), before.portalLifetime());
        } catch (IllegalArgumentException | NullPointerException invalid) {
            Loggers.warn("Invalid quality configuration kept at revision {}: {}", before.revision(), invalid.getMessage());
            return null;
        }
        EffectiveQualityPolicy a = before.policy();
        EffectiveQualityPolicy b = next.policy();
        long master = before.masterLifetime() + (a.enabled() != b.enabled() ? 1L : 0L);
        long early = before.earlyLifetime() + (a.earlyReflections() != b.earlyReflections()
                || !a.earlyWork().sameMeasurement(b.earlyWork()) ? 1L : 0L);
        long portal = before.portalLifetime() + (a.multipath() != b.multipath()
                || !a.opening().sameSearch(b.opening()) ? 1L : 0L);
        next = new Applied(next.revision(), next.requested(), next.policy(), next.entries(), next.namedProfile(),
                next.baseProfile(), next.catalogVersion(), next.referenceVersion(), master, early, portal);
        applied = next;
        return new Change(before, next);
    }

    public List<String> describe() {
        Applied state = applied;
        List<String> lines = new ArrayList<>();
        lines.add("Quality: revision=" + state.revision() + " profile=" + state.namedProfile()
                + " base=" + state.baseProfile() + " catalog=" + state.catalogVersion()
                + " reference=" + state.referenceVersion());
        lines.add("Effective quality: " + state.policy());
        return lines;
    }

    /** The requested quality entries grouped by the feature component that owns them. */
    public List<String> ownerStatus() {
        Applied state = applied;
        List<String> lines = new ArrayList<>();
        for (SpraConfigCatalog.FeatureComponent owner : SpraConfigCatalog.FeatureComponent.values()) {
            StringBuilder line = new StringBuilder("Quality owner " + owner.name().toLowerCase(java.util.Locale.ROOT) + ":");
            for (SpraConfigCatalog.Descriptor descriptor : SpraConfigCatalog.ENTRIES) {
                if (descriptor.owner() == owner) {
                    line.append(' ').append(descriptor.key()).append('=').append(state.entries().get(descriptor.key()));
                }
            }
            lines.add(line.toString());
        }
        lines.add("Quality lifetimes: master=" + state.masterLifetime() + " early=" + state.earlyLifetime()
                + " portal=" + state.portalLifetime());
        return lines;
    }

    private Map<String, Object> entries() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (SpraConfigCatalog.Descriptor descriptor : SpraConfigCatalog.ENTRIES) {
            if (descriptor.scope() == SpraConfigCatalog.Scope.QUALITY) {
                ConfigEntry<?> entry = descriptor.entry().apply(config);
                values.put(descriptor.key(), entry.get());
            }
        }
        return Collections.unmodifiableMap(values);
    }

    private Applied resolve(long revision, long master, long early, long portal) {
        SoundPhysicsConfig c = config;
        QualitySettings requested = new QualitySettings(
                c.enabled.get(), c.earlyReflectionsEnabled.get(), c.multipathEnabled.get(),
                new QualitySettings.Reflection(c.environmentEvaluationRayCount.get(), c.environmentEvaluationRayBounces.get(),
                        c.adaptiveReflectionBudgetEnabled.get(), new QualitySettings.Families(
                        new QualitySettings.Limit(c.adaptivePropellerMaxRays.get(), c.adaptivePropellerMaxBounces.get()),
                        new QualitySettings.Limit(c.adaptiveCrosswindMaxRays.get(), c.adaptiveCrosswindMaxBounces.get()),
                        new QualitySettings.Limit(c.adaptiveContinuousMaxRays.get(), c.adaptiveContinuousMaxBounces.get()),
                        new QualitySettings.Limit(c.adaptiveVeryFarMaxRays.get(), c.adaptiveVeryFarMaxBounces.get()))),
                new QualitySettings.Sampling(c.propellerLargeEmitterOcclusionEnabled.get(), c.propellerLargeEmitterSmallSamples.get(),
                        c.propellerLargeEmitterLargeSamples.get(), c.propellerLargeEmitterMaxSamples.get()),
                new QualitySettings.Exposure(c.propellerOutsideExposureEnabled.get(), c.propellerOutsideExposureSamples.get(),
                        c.propellerOutsideExposureUpdateTicks.get()),
                new QualitySettings.Cadence(c.soundUpdateInterval.get(), c.recordAcousticUpdateIntervalTicks.get(),
                        c.updateMovingSounds.get()),
                new QualitySettings.OpeningWork(c.multipathApertureEnabled.get(), c.multipathEdgeDiffractionEnabled.get(),
                        c.multipathMaxSearchDistance.get(), c.multipathMaxSearchNodes.get(), c.multipathMaxCandidates.get(),
                        c.multipathMaxRoutesPerGroup.get(), c.multipathOwnerWorkBudgetMs.get()),
                new QualitySettings.EarlyReflectionWork(c.earlyReflectionLocalFieldDirections.get(),
                        c.earlyReflectionLocalFieldRadius.get(), c.earlyReflectionSupplementalCastsPerEmission.get(),
                        c.earlyReflectionSupplementalCastsPerTick.get(), c.earlyReflectionMaxNativeSources.get(),
                        c.propellerEarlyReflectionRescueCasts.get()),
                new QualitySettings.DistantTerrain(c.distantHorizonsFarPropellerOcclusionEnabled.get(),
                        c.distantHorizonsFarPropellerProbeIntervalTicks.get()));
        return new Applied(revision, requested, requested.resolve(), entries(), c.qualityProfile.get(),
                c.qualityBaseProfile.get(), c.qualityCatalogVersion.get(), c.qualityReferenceVersion.get(),
                master, early, portal);
    }
}
