/*
 * A card view backed by a CardAndRank. It uses that object's card id as its index, shows dedicated
 * trump images for ranks 22 and 0, and returns the wrapped card from getCard.
 */
package com.valtavik.ta.view;

import android.content.Context;
import android.util.AttributeSet;

import com.valtavik.ta.base.R;
import com.valtavik.ta.model.CardAndRank;
import com.valtavik.ta.model.TACard;

public class CardAndRankView extends CardView {

    private CardAndRank card2;
    /**
     * Holds the CardAndRank card id, which getCardIndex returns in place of the base class index.
     */
    private int rank = -1;

    /**
     * The inflation constructor leaves card2 null, so getCard falls back to the base lookup.
     */
    public CardAndRankView(Context context, AttributeSet set) {
        super(context, set);
    }

    public CardAndRankView(TAGameView game, final CardAndRank card) {
        super(game, null);

        this.card2 = card;
        this.rank = card.getCardId();

        // Called again after card2 and rank are set, so the id and image reflect the wrapped card
        // rather than the state seen during the super constructor.
        initView();
    }

    @Override
    protected final int getCardImageResource() {
        if (card2.getRank() == 22) {
            return R.drawable.trump_22_22;
        } else if (card2.getRank() == 0) {
            return R.drawable.trump_22_0;
        } else {
            return super.getCardImageResource();
        }
    }

    @Override
    protected final int getCardIndex() {
        return rank;
    }

    @Override
    public final TACard getCard() {
        if (card2 != null) {
            return card2.getCard();
        } else {
            return super.getCard();
        }
    }
}
