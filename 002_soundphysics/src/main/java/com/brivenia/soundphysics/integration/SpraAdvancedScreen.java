/*
 * Opens the shared config screen on its "advanced" section, passing parent and edit session
 * through.
 */
package com.brivenia.soundphysics.integration;

import com.brivenia.soundphysics.config.SpraConfigEditSession;

import net.minecraft.client.gui.screens.Screen;

final class SpraAdvancedScreen extends SpraConfigScreen {
    SpraAdvancedScreen(Screen parent, SpraConfigEditSession edit) {
        super(parent, edit, "advanced");
    }
}
