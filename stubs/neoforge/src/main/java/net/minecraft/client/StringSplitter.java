// Stand-in for the game's StringSplitter: wraps text into lines no wider than a pixel width, using
// the width function of its Font.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final ToIntFunction<String> width;

    public StringSplitter(ToIntFunction<String> width) {
        this.width = width;
    }

    /** Breaks at spaces where it can and inside a word only when the word alone is too wide. */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        // Lines come back as plain literals, dropping the text's styles and the given style; the
        // game keeps them.
        List<FormattedText> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width.applyAsInt(candidate) <= maxWidth || line.isEmpty() && word.isEmpty()) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(Component.literal(line.toString()));
                    line.setLength(0);
                }
                while (width.applyAsInt(word) > maxWidth && word.length() > 1) {
                    int cut = 1;
                    while (cut < word.length() && width.applyAsInt(word.substring(0, cut + 1)) <= maxWidth) cut++;
                    lines.add(Component.literal(word.substring(0, cut)));
                    word = word.substring(cut);
                }
                line.append(word);
            }
            lines.add(Component.literal(line.toString()));
        }
        return lines;
    }
}
