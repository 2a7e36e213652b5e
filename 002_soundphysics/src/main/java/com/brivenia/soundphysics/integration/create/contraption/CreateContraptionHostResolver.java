/*
 * Opens a per-level session that maps a contraption entity to its acoustic host, or to a failure
 * with a reason. Resolution rejects a non-failed result without a host and turns a null or blank
 * reason into "unknown". root() creates the level's root host once per session and resolves every
 * entity to it.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;

interface CreateContraptionHostResolver {
	Session begin(@Nullable ClientLevel level);

	interface Session {
		Resolution resolve(AbstractContraptionEntity entity);
	}

	record Resolution(@Nullable CreateContraptionAcousticHost host, boolean failed, String reason) {
		public Resolution {
			reason = reason == null || reason.isBlank() ? "unknown" : reason;
			if (!failed && host == null) {
				throw new IllegalArgumentException("Available host resolution requires a host");
			}
		}

		static Resolution available(CreateContraptionAcousticHost host) {
			return new Resolution(host, false, "available");
		}

		static Resolution failed(String reason) {
			return new Resolution(null, true, reason);
		}
	}

	static CreateContraptionHostResolver root() {
		return level -> {
			var root = CreateContraptionAcousticHost.root(level);
			return entity -> Resolution.available(root);
		};
	}
}
