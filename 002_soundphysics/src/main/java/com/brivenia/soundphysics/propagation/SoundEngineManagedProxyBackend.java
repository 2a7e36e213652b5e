/*
 * Tracks managed proxy sounds handed to the game's sound manager and which audio source,
 * identified by id and generation, each one is bound to. play registers a proxy as pending and
 * starts it, observeSource records a source binding for a registered sound, and poll reports that
 * source with a set of readiness flags. onSourceDestroyed, stop, clear and invalidate drop
 * bindings again. Every lookup checks the source against AudioSourceLifecycle's current
 * generation, so a binding to a reused source id reads as absent.
 */
package com.brivenia.soundphysics.propagation;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.propagation.presentation.ManagedPropagatedLoopSound;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyBackend;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyTakeover;
import com.brivenia.soundphysics.propagation.presentation.ManagedSourcePlayback;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;

/** Production proxy backend backed by Minecraft's tracked sound subsystem. */
public final class SoundEngineManagedProxyBackend implements ManagedProxyBackend {
    /**
     * Starts and stops sounds; the public constructor forwards both calls to the game's sound
     * manager, and the package-private one accepts any other implementation.
     */
    interface SoundControl {
        void play(ManagedPropagatedLoopSound sound);
        void stop(ManagedPropagatedLoopSound sound);
    }

    private final Set<ManagedPropagatedLoopSound> managedProxies = ConcurrentHashMap.newKeySet();
    /**
     * Maps each sound instance to its last known binding, with PENDING marking a registered sound
     * that has no source yet.
     */
    private final Map<SoundInstance, ChannelBinding> observedSources = new ConcurrentHashMap<>();
    private final SoundControl soundControl;

    public SoundEngineManagedProxyBackend() {
        this(new SoundControl() {
            @Override
            public void play(ManagedPropagatedLoopSound sound) {
                Minecraft.getInstance().getSoundManager().play(sound);
            }

            @Override
            public void stop(ManagedPropagatedLoopSound sound) {
                Minecraft.getInstance().getSoundManager().stop(sound);
            }
        });
    }

    SoundEngineManagedProxyBackend(SoundControl soundControl) {
        this.soundControl = soundControl;
    }

    @Override
    public void play(ManagedPropagatedLoopSound proxy) {
        // A proxy that is already managed is ignored, so a repeated play neither restarts it nor
        // resets its binding.
        if (proxy == null || !managedProxies.add(proxy)) return;
        // The proxy is registered as pending before the engine call, because observeSource only
        // updates entries that already exist.
        observedSources.put(proxy, ChannelBinding.PENDING);
        soundControl.play(proxy);
    }

    @Override
    public ManagedProxyBackend.Binding poll(ManagedPropagatedLoopSound proxy) {
        if (proxy == null || !managedProxies.contains(proxy)) {
            return ManagedProxyBackend.Binding.pending();
        }
        ManagedProxyTakeover.SourceIdentity source = pollSource(proxy);
        if (source == null) {
            return ManagedProxyBackend.Binding.pending();
        }
        boolean current = AudioSourceLifecycle.isCurrentGeneration(
                source.sourceId(), source.generation());
        boolean finitePosition = Double.isFinite(proxy.getX())
                && Double.isFinite(proxy.getY())
                && Double.isFinite(proxy.getZ());
        boolean finitePitch = Float.isFinite(proxy.authoredPitch()) && proxy.authoredPitch() > 0.0f;
        // Both authored volume and proxy gain must be finite and non-negative, and thruster
        // proxies also need their attenuation to be ready on this source.
        boolean finiteGain = Float.isFinite(proxy.authoredVolume()) && proxy.authoredVolume() >= 0.0f
                && Float.isFinite(proxy.proxyGain()) && proxy.proxyGain() >= 0.0f;
        if (proxy.thrusterPresentation() != null) {
            finiteGain &= CreatePropulsionThrusterAudio.attenuationReady(
                    source.sourceId(), source.generation());
        }
        Sound selectedSound = proxy.getSound();
        ManagedSourcePlayback.State playback = proxy.spra$sourcePlayback().snapshot();
        // The selected sound must be the signal resource's selected playback object when one
        // exists, or otherwise sit at the expected location, and in both cases it must match the
        // resource recorded in the playback state.
        boolean selectedResource = selectedSound != null
                && (proxy.signalResource() != null
                ? proxy.signalResource().playbackSelected() == selectedSound
                : proxy.expectedInstalledResource().equals(selectedSound.getLocation()))
                && selectedSound.getLocation().equals(playback.resource());
        // Buffer and play flags count only when the playback state names the source just polled.
        // Looping is required unless the proxy is a finite signal with a resource, and a signal
        // resource also needs its control prepared.
        ManagedProxyTakeover.Readiness readiness = new ManagedProxyTakeover.Readiness(
                true,
                current,
                selectedResource,
                proxy.isLooping() || proxy.finiteSignal() && proxy.signalResource() != null,
                finitePosition,
                finitePitch,
                finiteGain && (proxy.signalResource() == null || proxy.signalControl().prepared()),
                source.equals(playback.source()) && playback.bufferReady(),
                source.equals(playback.source()) && playback.playCommitted());
        return new ManagedProxyBackend.Binding(source, readiness);
    }

    public @Nullable ManagedProxyTakeover.SourceIdentity pollSource(SoundInstance sound) {
        if (sound == null) return null;
        // Carriers report their own playback state, in which retired or stale-generation sources
        // read as none; other sounds fall back to the observed map.
        if (sound instanceof ManagedSourcePlayback.Carrier carrier) {
            ManagedSourcePlayback.State playback = carrier.spra$sourcePlayback().snapshot();
            if (playback.retired()) {
                return null;
            }
            ManagedProxyTakeover.SourceIdentity source = playback.source();
            if (source != null && AudioSourceLifecycle.isCurrentGeneration(
                    source.sourceId(), source.generation())) {
                return source;
            }
            return null;
        }
        ChannelBinding binding = observedSources.get(sound);
        if (binding == null || binding.source == null) return null;
        if (!AudioSourceLifecycle.isCurrentGeneration(
                binding.source.sourceId(), binding.source.generation())) {
            // The conditional replace resets the entry to pending only if it still holds this
            // stale binding, leaving any newer binding written meanwhile in place.
            observedSources.replace(sound, binding, ChannelBinding.PENDING);
            return null;
        }
        return binding.source;
    }

    public void observeSource(SoundInstance sound, int sourceId, long generation) {
        if (sound == null || sourceId <= 0 || generation <= 0L
                || !AudioSourceLifecycle.isCurrentGeneration(sourceId, generation)) {
            return;
        }
        if (sound instanceof ManagedSourcePlayback.Carrier carrier) {
            Sound installed = sound.getSound();
            // Carriers also get the id, generation and installed resource location written into
            // their playback state, with a null location when no sound is installed.
            carrier.spra$sourcePlayback().bind(
                    sourceId,
                    generation,
                    installed == null ? null : installed.getLocation());
        }
        ManagedProxyTakeover.SourceIdentity source =
                new ManagedProxyTakeover.SourceIdentity(sourceId, generation);
        // An existing binding with a strictly newer generation is kept, so an older notice
        // arriving late does not overwrite it, while an equal generation is replaced. Sounds not
        // already in the map are not added.
        observedSources.computeIfPresent(sound,
                (ignored, previous) -> previous.source != null
                        && previous.source.generation() > generation
                        ? previous : new ChannelBinding(source));
    }

    public void onSourceDestroyed(int sourceId, long generation) {
        if (sourceId <= 0 || generation <= 0L) return;
        // Only bindings matching both id and generation are dropped, so a later generation on the
        // same id stays bound.
        for (ManagedPropagatedLoopSound proxy : managedProxies) {
            ManagedProxyTakeover.SourceIdentity source =
                    proxy.spra$sourcePlayback().snapshot().source();
            if (source != null && source.sourceId() == sourceId && source.generation() == generation) {
                proxy.spra$sourcePlayback().forget();
            }
        }
        observedSources.entrySet().removeIf(entry -> entry.getValue().source != null
                && entry.getValue().source.sourceId() == sourceId
                && entry.getValue().source.generation() == generation);
    }

    @Override
    public void stop(ManagedPropagatedLoopSound proxy) {
        if (proxy == null) return;
        managedProxies.remove(proxy);
        observedSources.remove(proxy);
        // The source is read before forget clears the playback state.
        ManagedSourcePlayback.State playback = proxy.spra$sourcePlayback().snapshot();
        ManagedProxyTakeover.SourceIdentity allocation = playback.source();
        proxy.spra$sourcePlayback().forget();
        proxy.finish();
        // The engine stop is sent when no source was recorded or the recorded one is still
        // current, and skipped for a source from an older generation.
        if (allocation == null || AudioSourceLifecycle.isCurrentGeneration(
                allocation.sourceId(), allocation.generation())) {
            soundControl.stop(proxy);
        }
    }

    public void clear() {
        // Iterates over a copy because stop removes from the set.
        for (ManagedPropagatedLoopSound proxy : Set.copyOf(managedProxies)) {
            stop(proxy);
        }
        // Clearing afterward also drops observed entries for sounds that were never managed
        // proxies.
        managedProxies.clear();
        observedSources.clear();
    }

    /**
     * Forgets and finishes every proxy without asking the sound manager to stop anything.
     */
    public void invalidate() {
        for (ManagedPropagatedLoopSound proxy : Set.copyOf(managedProxies)) {
            proxy.spra$sourcePlayback().forget();
            proxy.finish();
        }
        managedProxies.clear();
        observedSources.clear();
    }

    public void forget(SoundInstance sound) {
        // Managed proxies keep their entry until stop, clear or invalidate.
        if (sound != null && !managedProxies.contains(sound)) {
            observedSources.remove(sound);
        }
    }

    public String readinessSummary() {
        int requested = 0, bound = 0, bufferReady = 0, committed = 0;
        for (ManagedPropagatedLoopSound proxy : managedProxies) {
            ManagedSourcePlayback.State playback = proxy.spra$sourcePlayback().snapshot();
            requested++;
            // Buffer and play counts include only proxies that currently resolve to a source,
            // giving output such as proxyRequested=3 proxyBound=2 proxyBufferReady=1
            // proxyPlayCommitted=1.
            if (pollSource(proxy) == null) continue;
            bound++;
            if (playback.bufferReady()) bufferReady++;
            if (playback.playCommitted()) committed++;
        }
        return "proxyRequested=" + requested
                + " proxyBound=" + bound
                + " proxyBufferReady=" + bufferReady
                + " proxyPlayCommitted=" + committed;
    }

    private record ChannelBinding(@Nullable ManagedProxyTakeover.SourceIdentity source) {
        private static final ChannelBinding PENDING = new ChannelBinding(null);
    }
}
