// Stand-in for the game's CycleButton: a button that steps through a list of values on each press
// and reports the new value to its listener.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> toString;
    private final OnValueChange<T> listener;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, List<T> values, T value,
            Function<T, Component> toString, OnValueChange<T> listener) {
        // The label joins name and value with a literal ": ", whereas the game builds it from the
        // translatable options.generic_value key.
        super(x, y, width, height, name.copy().append(": ").append(toString.apply(value)));
        this.name = name;
        this.values = values;
        this.value = value;
        this.toString = toString;
        this.listener = listener;
    }

    public static <T> Builder<T> builder(Function<T, Component> toString) {
        return new Builder<>(toString);
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return new Builder<Boolean>(on -> Component.translatable(on ? "options.on" : "options.off"))
            .withValues(Boolean.TRUE, Boolean.FALSE).withInitialValue(initial);
    }

    public void onPress() {
        // Always steps forward, wrapping from the last value to the first; the game steps backward
        // instead while Shift is held.
        value = values.get((values.indexOf(value) + 1) % values.size());
        setMessage(name.copy().append(": ").append(toString.apply(value)));
        listener.onValueChange(this, value);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> toString;
        private List<T> values = List.of();
        private T initial;

        private Builder(Function<T, Component> toString) {
            this.toString = toString;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withInitialValue(T initial) {
            this.initial = initial;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> listener) {
            return new CycleButton<>(x, y, width, height, name, values, initial == null ? values.getFirst() : initial, toString, listener);
        }
    }
}
