/*
 * Describes a scene's type label, whether it handles sublevels, and whether it is a provider
 * fallback with a reason, through fixed factories and an overlay suffix.
 */
package com.brivenia.soundphysics.acoustic;

/** Acoustic scene metadata for reflection diagnostics and policy. */
public record AcousticSceneInfo(String type, boolean sublevelAware, boolean providerFallback, String fallbackReason) {
    public static AcousticSceneInfo root() {
        return new AcousticSceneInfo("root", false, false, "none");
    }

    public static AcousticSceneInfo sable() {
        return new AcousticSceneInfo("sable", true, false, "none");
    }

    public static AcousticSceneInfo fallbackRoot(String reason) {
        // A null or blank reason is stored as "unknown".
        return new AcousticSceneInfo("root_fallback", false, true, safeReason(reason));
    }

    public static AcousticSceneInfo unknown() {
        // An unknown scene counts as a fallback, so portalGeometryUnavailableReason reports
        // "unknown" for it.
        return new AcousticSceneInfo("unknown", false, true, "unknown");
    }

    /** Adds a provider overlay while preserving fallback metadata. */
    public AcousticSceneInfo withOverlay(String overlay) {
        String safeOverlay = safeReason(overlay);
        String safeType = type == null || type.isBlank() ? "unknown" : type;
        String suffix = "+" + safeOverlay;
        // Adding the same overlay twice in a row changes nothing. For example, "sable" with
        // overlay "create" becomes "sable+create", and a second call returns this unchanged.
        if (safeType.endsWith(suffix)) return this;
        return new AcousticSceneInfo(safeType + suffix, sublevelAware, providerFallback, safeReason(fallbackReason));
    }

    private static String safeReason(String reason) {
        return reason == null || reason.isBlank() ? "unknown" : reason;
    }
}
