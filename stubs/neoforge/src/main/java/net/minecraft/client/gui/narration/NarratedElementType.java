// Stand-in for the game's NarratedElementType: the part of an element a narration line describes.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE,
    POSITION,
    HINT,
    USAGE
}
