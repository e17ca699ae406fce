/*
 * Adds three public string-keyed maps to ScoreBase's value, one holding E and two holding F.
 */
package com.valtavik.library.common.games;

import java.util.Map;

public final class ScoreMaps<E, F> extends ScoreBase {
    public Map<String, E> primary;

    public Map<String, F> secondary, tertiary;
}
