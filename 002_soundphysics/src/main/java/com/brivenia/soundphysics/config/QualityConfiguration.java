package com.brivenia.soundphysics.config;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.SoundPhysicsMod;

import de.maxhenkel.sound_physics_remastered.configbuilder.entry.ConfigEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Resolves the quality entries of a SoundPhysicsConfig (every catalog entry with the QUALITY
 * scope) into a validated EffectiveQualityPolicy, and reports what changed between two
 * resolutions.
 */
public final class QualityConfiguration {

    /**
     * One resolved quality state. The lifetimes count how often the master switch, the early
     * reflection work and the portal (multipath) work changed; consumers holding native work
     * compare them to know when that work must be revoked. All three start at 0. entries holds the
     * requested quality entries, features every catalog entry, by key.
     */
    public record Applied(long revision, QualitySettings requested, EffectiveQualityPolicy policy,
            Map<String, Object> entries, Map<String, Object> features, String namedProfile, String baseProfile,
            int catalogVersion, int referenceVersion,
            long masterLifetime, long earlyLifetime, long portalLifetime) {

        /**
         * Equal counts mean no master switch change was counted between the two states, so work
         * begun under other need not be revoked.
         */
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
            // Compares the policy flags directly, not the lifetimes.
            return before.policy().enabled() != after.policy().enabled();
        }

        public boolean reflection() {
            return before.policy().earlyReflections() != after.policy().earlyReflections()
                    || !before.policy().reflection().equals(after.policy().reflection());
        }

        /** Native OpenAL work: early reflection sources and multipath portal sources. */
        public boolean nativeEffects() {
            // A change of maxNativeSources counts here even though it does not advance the early
            // lifetime.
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
            // Also reacts to the train propagation entry, which is not part of the policy's
            // exposure.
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

        /**
         * True when any catalog entry owned by the component differs between the two states.
         */
        private boolean changed(SpraConfigCatalog.FeatureComponent owner) {
            for (SpraConfigCatalog.Descriptor descriptor : SpraConfigCatalog.ENTRIES) {
                if (descriptor.owner() == owner && changed(descriptor.key())) return true;
            }
            return false;
        }

        private boolean changed(String key) {
            return featureKeys().contains(key);
        }

        public boolean sampling() {
            return !before.policy().sampling().equals(after.policy().sampling());
        }

        /** Sound through openings: multipath on/off or its search work. */
        public boolean portal() {
            return !before.samePortalLifetime(after);
        }

        /** Every catalog key whose value differs between the two states. */
        public Set<String> featureKeys() {
            // Iterates after's keys in its order. A key present only in before is not reported.
            Set<String> keys = new LinkedHashSet<>();
            after.features().forEach((key, value) -> {
                if (!Objects.equals(before.features().get(key), value)) keys.add(key);
            });
            return keys;
        }
    }

    /** The state used while no config is loaded: the v2 reference at MEDIUM. */
    private static final Applied REFERENCE = new Applied(0L, QualitySettings.REFERENCE_V2,
            EffectiveQualityPolicy.REFERENCE_V2, Map.of(), Map.of(), "medium", "medium",
            QualitySettings.REFERENCE_VERSION, QualitySettings.REFERENCE_VERSION, 0L, 0L, 0L);

    private final SoundPhysicsConfig config;
    private volatile Applied applied;

    QualityConfiguration(SoundPhysicsConfig config) {
        this.config = config;
        // The first resolution has revision 0 and all three lifetimes at 0. An invalid
        // configuration here throws out of the constructor.
        this.applied = resolve(null);
    }

    public static Applied currentApplied() {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // While no config is loaded, the fixed reference state at revision 0 is returned.
        return config == null ? REFERENCE : config.quality.applied();
    }

    /**
     * The quality entries the configuration asked for, key to value text in catalog order,
     * followed by "quality_revision" and "effective_quality" (the resolved policy).
     */
    public static Map<String, String> requestedEntries(Applied state) {
        Map<String, String> values = new LinkedHashMap<>();
        state.entries().forEach((key, value) -> values.put(key, String.valueOf(value)));
        // Added after the entries, so an entry with either name would be overwritten.
        values.put("quality_revision", Long.toString(state.revision()));
        values.put("effective_quality", String.valueOf(state.policy()));
        return Collections.unmodifiableMap(values);
    }

    public Applied applied() {
        return applied;
    }

    public EffectiveQualityPolicy policy() {
        return applied.policy();
    }

    /**
     * Resolves the entries' current values. When no catalog entry changed nothing happens and null
     * is returned; an invalid combination keeps the previous state (logged) and also returns null.
     */
    public synchronized Change refresh() {
        Applied before = applied;
        // Compares every catalog entry, not only QUALITY ones. A change anywhere therefore
        // advances the revision even when the policy stays equal.
        if (values(null).equals(before.features())) {
            return null;
        }
        Applied next;
        try {
            next = resolve(before);
        } catch (IllegalArgumentException | NullPointerException invalid) {
            Loggers.warn("Invalid quality configuration kept at revision {}: {}", before.revision(), invalid.getMessage());
            return null;
        }
        // synchronized keeps two refreshes from resolving from the same previous state. The
        // volatile write publishes the whole Applied at once.
        applied = next;
        return new Change(before, next);
    }

    public List<String> describe() {
        // Read once so both lines describe the same state.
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
                    // Prints null for an owned entry outside the QUALITY scope, because entries
                    // holds only that scope.
                    line.append(' ').append(descriptor.key()).append('=').append(state.entries().get(descriptor.key()));
                }
            }
            lines.add(line.toString());
        }
        lines.add("Quality lifetimes: master=" + state.masterLifetime() + " early=" + state.earlyLifetime()
                + " portal=" + state.portalLifetime());
        return lines;
    }

    /** Current values of the catalog entries with the given scope (every entry for null), by key. */
    private Map<String, Object> values(SpraConfigCatalog.Scope scope) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (SpraConfigCatalog.Descriptor descriptor : SpraConfigCatalog.ENTRIES) {
            if (scope == null || descriptor.scope() == scope) {
                ConfigEntry<?> entry = descriptor.entry().apply(config);
                values.put(descriptor.key(), entry.get());
            }
        }
        // Map.equals ignores order, so the comparison in refresh depends only on keys and values.
        // The LinkedHashMap keeps catalog order for display.
        return Collections.unmodifiableMap(values);
    }

    /**
     * Resolves the entries' current values; with a previous state, the revision counts up and
     * each lifetime counts up when its part of the policy changed.
     */
    private Applied resolve(Applied before) {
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
        // resolve may throw for an invalid combination. refresh catches it, the constructor does
        // not.
        EffectiveQualityPolicy policy = requested.resolve();
        long revision = 0L;
        long master = 0L;
        long early = 0L;
        long portal = 0L;
        if (before != null) {
            EffectiveQualityPolicy a = before.policy();
            // An unchanged policy keeps its instance: holders compare the current policy by identity.
            if (policy.equals(a)) policy = a;
            revision = before.revision() + 1L;
            // Counts up by one per flip. A master lifetime of 2 becomes 3 when enabled goes from
            // true to false.
            master = before.masterLifetime() + (a.enabled() != policy.enabled() ? 1L : 0L);
            // Counts up when early reflections are toggled or the early work's measurement
            // differs.
            early = before.earlyLifetime() + (a.earlyReflections() != policy.earlyReflections()
                    || !a.earlyWork().sameMeasurement(policy.earlyWork()) ? 1L : 0L);
            // Counts up when multipath is toggled or the opening search differs.
            portal = before.portalLifetime() + (a.multipath() != policy.multipath()
                    || !a.opening().sameSearch(policy.opening()) ? 1L : 0L);
        }
        // entries keeps only QUALITY-scope values, while features keeps every catalog value, which
        // is what refresh compares against.
        return new Applied(revision, requested, policy, values(SpraConfigCatalog.Scope.QUALITY), values(null), c.qualityProfile.get(),
                c.qualityBaseProfile.get(), c.qualityCatalogVersion.get(), c.qualityReferenceVersion.get(),
                master, early, portal);
    }
}
