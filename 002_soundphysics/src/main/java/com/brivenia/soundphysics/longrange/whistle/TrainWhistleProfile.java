/*
 * Whistle voice setting whose semitone offset is limited to four octaves either way.
 * pitchMultiplier turns it into a frequency ratio, so +12 gives 2.0 and -12 gives 0.5.
 */
package com.brivenia.soundphysics.longrange.whistle;

public record TrainWhistleProfile(boolean low, int semitoneOffset) {
    public static final int MIN_SEMITONE = -48;
    public static final int MAX_SEMITONE = 48;

    public TrainWhistleProfile {
        if (semitoneOffset < MIN_SEMITONE || semitoneOffset > MAX_SEMITONE) {
            throw new IllegalArgumentException("Whistle semitone offset is out of bounds: " + semitoneOffset);
        }
    }

    public float pitchMultiplier() {
        return (float) Math.pow(2.0, semitoneOffset / 12.0);
    }
}
