package de.maxhenkel.sound_physics_remastered.configbuilder;

import java.util.Map;

/**
 * The basic config interface, which represents the config file.
 */
public interface Config {

    /**
     * @return The map of all config entries
     */
    Map<String, String> getEntries();

}
