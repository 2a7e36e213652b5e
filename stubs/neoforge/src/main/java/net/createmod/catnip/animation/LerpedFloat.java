// Stand-in for Catnip's LerpedFloat: an animated float value; here only its current value.
package net.createmod.catnip.animation;

public class LerpedFloat {
    private float value;

    public float getValue() { return value; }

    public void setValue(double value) { this.value = (float) value; }
}
