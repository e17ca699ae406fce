/*
 * Computes card and table sizing for a given player count from the screen class, orientation and
 * the card container's width. The results go into public fields for the game view to read. A
 * player count of 0 leaves every field at zero. The overlap and row values are set only when the
 * platform is not old, the container is wider than 500px, and there are 2 to 8 players.
 */
package com.valtavik.ta.view;

import android.content.Context;
import android.view.ViewGroup;

import com.valtavik.library.view.ScreenUtils;
import com.valtavik.library.view.ViewUtils;

public final class TableLayoutMetrics {
    public int containerWidth;
    public int cardHeight;
    public float centerIndex;
    public float cardSpacing;
    public int startOffset;
    public float edgeMargin;
    public int maxCardWidth;
    public float overlapFactor;
    public int rowCount;
    public float centerOffset;

    public TableLayoutMetrics(Context context, TAGameView gameView, ViewGroup cardContainer, int playerCount) {
        if (playerCount != 0) {
            // Base card size is 150dp high by 200dp wide. Extra-large screens raise it, large
            // screens raise the height to 175dp, and other screens cap it at 100dp by 175dp.
            int userCardHeight = ViewUtils.dpToPx(context, 150);
            int userCardWidth = ViewUtils.dpToPx(context, 200);
            if (ScreenUtils.isXLargeScreen(context)) {
                if (ScreenUtils.isLandscape(context)) {
                    userCardHeight = Math.max(userCardHeight, ViewUtils.dpToPx(context, 220));
                    userCardWidth = Math.max(userCardWidth, ViewUtils.dpToPx(context, 282));
                } else {
                    userCardHeight = Math.max(userCardHeight, ViewUtils.dpToPx(context, 200));
                    userCardWidth = Math.max(userCardWidth, ViewUtils.dpToPx(context, 256));
                }
            } else if (ScreenUtils.isLargeScreenCompat(context)) {
                userCardHeight = Math.max(userCardHeight, ViewUtils.dpToPx(context, 175));
                userCardWidth = Math.max(userCardWidth, ViewUtils.dpToPx(context, 175));
            } else {
                userCardHeight = Math.min(ViewUtils.dpToPx(context, 100), userCardHeight);
                userCardWidth = Math.min(ViewUtils.dpToPx(context, 175), userCardWidth);
            }
        	this.containerWidth = cardContainer.getWidth();
            // A container that has not been laid out yet reports width 0, so the screen width is
            // used instead.
            if (this.containerWidth == 0) {
            	this.containerWidth = ViewUtils.getScreenWidth(context);
            }
            this.containerWidth -= ViewUtils.dpToPx(context, 13);

            // Middle position among the players, e.g. 1.5 for 4 players.
            this.centerIndex = ((float) playerCount) * 0.5F - 0.5F;
            this.cardSpacing = ViewUtils.dpToPx(context, 15);
            // Integer division first: a 987px usable width gives (987 / 6) × 2 = 328, and the
            // result is the smaller of that and the card height.
            this.maxCardWidth = Math.min(userCardHeight, (this.containerWidth / 6) 
            		* 2);
            this.cardHeight = (int) (this.maxCardWidth * CardView.scale);
            // With 4 players, a 300px card and 15px spacing, the offset is (300 + 1 × 15) × 1.5 =
            // 472.
            this.startOffset = (int) ((this.maxCardWidth + 
            		((5 - playerCount) * this.cardSpacing)) * this.centerIndex);
            // Uses the pixel room left of centre split per player, capped at 25, as a dp value.
            // With 987px: (493 - 472) / 4 = 5, so dpToPx(5). Negative room is clamped to 0 below.
            this.edgeMargin = ViewUtils.dpToPx(context, Math.min(25, (this.containerWidth / 2 
            		- this.startOffset) / playerCount));
            if (this.edgeMargin < 0){
            	this.edgeMargin = 0;
            }
        	if (!TAGameView.isOldAndroid() && this.containerWidth > 500) {
        		this.centerOffset = ((float) playerCount) / 2f - 0.5F;
                switch (playerCount) {
                	case 2 :
                		this.overlapFactor = 4F;
                		this.rowCount = 10;
                		break;
            		case 3 :
            			this.overlapFactor = 7F;
                		this.rowCount = 8;
                		break;
            		case 4 :
            			this.overlapFactor = 14F;
                		this.rowCount = 10;
                		break;
            		case 5 :
            			// Five players get the tighter 20/4 layout unless score bars are shown in
            			// portrait on a screen that is not extra-large.
            			if (!gameView.isShowScoreBars()
            					|| (ScreenUtils.isLandscape(context) 
            						|| ScreenUtils.isXLargeScreen(context))) {
            				this.overlapFactor = 20F;
            				this.rowCount = 4;
            			} else {
            				this.overlapFactor = 10F;
            				this.rowCount = 8;
            			}
            			break;
            		case 6 :
            			this.overlapFactor = 12F;
            			this.rowCount = 12;
            			break;
            		case 7 :
            			this.overlapFactor = 9F;
            			this.rowCount = 12;
            			break;
            		case 8 :
            			this.overlapFactor = 8F;
            			this.rowCount = 18;
            			break;
            	}
            }
        }
    }
}
