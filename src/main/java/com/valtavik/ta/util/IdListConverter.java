package com.valtavik.ta.util;

import com.valtavik.ta.model.TACard;

import java.util.List;

/**
 * The main goal of this class is to offer an utility set of methods to convert classes existing in the model package
 * from a same format to another one
 */
public final class IdListConverter {

    /**
     * Convert the list of {@link TACard} into an array of int. The given list is considered as immutable so we don't
     * modify it
     * 
     * @param tCards
     *            list of {@link TACard}
     * @return the integer representation of the list of {@link TACard} in the same order than the original list
     */
    public static int[] toIntArray(final List<TACard> tCards) {
        // A null list gives an empty array, never null. Index i holds the unique key of card i,
        // and a null card in the list throws.
        int[] result;
        if (tCards == null) {
            result = new int[0];
        } else {
            result = new int[tCards.size()];
            for (int i = 0; i < tCards.size(); i++) {
                result[i] = tCards.get(i).getUniqueKey();
            }
        }
        return result;
    }
}
