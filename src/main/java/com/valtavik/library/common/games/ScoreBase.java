/*
 * Carries one mutable int value, set by Presets.createRecord and inherited by ScoreMaps.
 */
package com.valtavik.library.common.games;

public class ScoreBase {
    public int value;
}
