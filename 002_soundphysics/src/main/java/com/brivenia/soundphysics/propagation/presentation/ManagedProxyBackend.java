/*
 * Contract the proxy controller uses to start, poll and stop a proxy sound; Binding reports which
 * source the proxy is bound to and how ready it is.
 */
package com.brivenia.soundphysics.propagation.presentation;

import javax.annotation.Nullable;

public interface ManagedProxyBackend {
    void play(ManagedPropagatedLoopSound proxy);

    Binding poll(ManagedPropagatedLoopSound proxy);

    void stop(ManagedPropagatedLoopSound proxy);

    record Binding(
            @Nullable ManagedProxyTakeover.SourceIdentity source,
            ManagedProxyTakeover.Readiness readiness
    ) {
        /**
         * A null readiness becomes one with all nine flags false, so readiness() is not null.
         */
        public Binding {
            if (readiness == null) {
                readiness = new ManagedProxyTakeover.Readiness(
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false
                );
            }
        }

        public static Binding pending() {
            return new Binding(null, null);
        }

        /**
         * True only when a source is present and valid and the readiness reports complete;
         * pending() is therefore never complete.
         */
        public boolean complete() {
            return source != null && source.valid() && readiness.complete();
        }
    }
}
