// Stand-in for the loader's IModFileInfo: the jar a mod came from, named by its module.
package net.neoforged.neoforgespi.language;

public interface IModFileInfo {
    String moduleName();
}
