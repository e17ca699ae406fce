/*
 * Holds three mutable public static ints and builds a ScoreBase whose value is read from one at
 * each call.
 */
package com.valtavik.library.common.games;

public final class Presets {
    public static int one = 1, two = 2, three = 3;

    public static ScoreBase createRecord() {
        final ScoreBase statistics = new ScoreBase();
        statistics.value = Presets.one;
        return statistics;
    }
}
