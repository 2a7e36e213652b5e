// Stand-in for the loader's IModInfo: a mod's id and version as its metadata file gives them.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    /** The version; its toString() is the version text. */
    Object getVersion();
}
