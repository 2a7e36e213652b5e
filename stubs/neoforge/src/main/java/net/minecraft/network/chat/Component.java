// Stand-in for the game's Component: chat/GUI text holding either literal text or a translation key
// with its arguments, followed by appended siblings. No language is loaded, so a translation key
// reads as the key itself (the game's own fallback for a missing translation).
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent empty() {
        return new MutableComponent("", null, new Object[0]);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    MutableComponent copy();
}
