package com.brivenia.soundphysics.integration;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.SpraConfigCatalog;
import com.brivenia.soundphysics.config.SpraConfigEditSession;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

/**
 * Entry points of the config screens into the game: the mod's config screen, which integrations are
 * installed, and the material and sound-rate editors opened from the advanced page.
 */
public final class ClothConfigIntegration {
    private ClothConfigIntegration() {
    }

    /** ALWAYS plus the capability of every integrated mod that is loaded. */
    public static Set<SpraConfigCatalog.Capability> capabilities() {
        // EnumSet.of returns a mutable set, so the loaded mods can be added below.
        Set<SpraConfigCatalog.Capability> capabilities = EnumSet.of(SpraConfigCatalog.Capability.ALWAYS);
        ModList mods = ModList.get();
        // These are the mods' ids as the mod loader knows them; a wrong id silently hides that
        // integration.
        if (mods.isLoaded("sable")) capabilities.add(SpraConfigCatalog.Capability.SABLE);
        if (mods.isLoaded("create")) capabilities.add(SpraConfigCatalog.Capability.CREATE);
        if (mods.isLoaded("createpropulsion")) capabilities.add(SpraConfigCatalog.Capability.CREATE_PROPULSION);
        if (mods.isLoaded("distanthorizons")) capabilities.add(SpraConfigCatalog.Capability.DISTANT_HORIZONS);
        if (mods.isLoaded("voicechat")) capabilities.add(SpraConfigCatalog.Capability.VOICE_CHAT);
        return capabilities;
    }

    /**
     * The mod's config screen, as the mod list opens it: the root page editing a fresh draft of the
     * running config. Stays on the parent when the config file cannot be read.
     */
    public static Screen configScreen(Screen parent) {
        try {
            // The screen edits a draft copy of the running config.
            return new SpraConfigScreen(parent, new SpraConfigEditSession(SoundPhysicsMod.CONFIG));
        } catch (IOException failure) {
            SpraConfigScreen.reportFailure(failure);
            // Returning the parent leaves the player on the screen they came from instead of
            // opening nothing.
            return parent;
        }
    }

    /** A page choosing between the reflectivity, occlusion and propeller occlusion editors. */
    public static Screen materials(Screen parent) {
        return new Materials(parent);
    }

    /** The sound-rate editor, or the parent again when the rate file cannot be read. */
    public static Screen soundRates(Screen parent) {
        return editor(parent, SpraAuxiliaryScreen.Kind.SOUND_RATES);
    }

    private static Screen editor(Screen parent, SpraAuxiliaryScreen.Kind kind) {
        try {
            return new SpraAuxiliaryScreen(parent, kind);
        } catch (IOException failure) {
            // Same fallback as configScreen, with a message naming the auxiliary editors.
            SpraConfigScreen.reportFailure("spra.config.auxiliary_failed", failure);
            return parent;
        }
    }

    private static final class Materials extends Screen {
        private final Screen parent;

        private Materials(Screen parent) {
            super(Component.translatable("spra.player.materials"));
            this.parent = parent;
        }

        @Override
        protected void init() {
            // The list starts at y 32, under the title drawn at y 12, and ends 68 pixels above the
            // bottom, clear of the back button.
            SpraWidgetList list = addRenderableWidget(new SpraWidgetList(minecraft, width, height - 68, 32));
            list.text(Component.translatable("spra.player.materials.help"), font);
            for (SpraAuxiliaryScreen.Kind kind : new SpraAuxiliaryScreen.Kind[] {SpraAuxiliaryScreen.Kind.REFLECTIVITY,
                    SpraAuxiliaryScreen.Kind.OCCLUSION, SpraAuxiliaryScreen.Kind.PROPELLER}) {
                // The editor gets this page as its parent, so closing it returns here; if its file
                // cannot be read, editor returns this page and it stays open.
                list.add(Button.builder(Component.translatable(kind.titleKey()), b -> minecraft.setScreen(editor(this, kind))).build());
            }
            // A 150-wide button centered horizontally, 28 pixels above the bottom edge.
            addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                    .bounds(width / 2 - 75, height - 28, 150, 20).build());
        }

        @Override
        public void onClose() {
            // Screen also calls onClose on Escape, so both routes return to the parent.
            minecraft.setScreen(parent);
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
            super.render(graphics, mouseX, mouseY, delta);
            // Drawn after super.render so the title sits on top of the background and widgets.
            graphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
        }
    }
}
