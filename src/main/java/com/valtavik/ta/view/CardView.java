/*
 * An ImageView that shows a card face, or the card back when hidden or when no card is set. It
 * resolves its card lazily from a unique key, and hands clicks, key presses, swipes and quick taps
 * to the game view. Long click, focus or a first move event start a "drag": the card is raised
 * above its siblings and a delayed message is scheduled on the game. setClickable and setFocusable
 * attach or remove the listeners, and detaching releases the drawable, the listeners and the game
 * reference.
 */
package com.valtavik.ta.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valtavik.library.view.ViewUtils;
import com.valtavik.ta.TarotAfricainActivity;
import com.valtavik.ta.base.R;
import com.valtavik.ta.model.TACard;
import com.valtavik.ta.model.TACardPackage;
import com.valtavik.ta.util.DrawableUtils;

public class CardView extends ImageView implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, View.OnLongClickListener, View.OnTouchListener {

    public static float scale = 1.8f;
    public static float ratio = .55f;
    

    /**
     * Unique key of the card, or -1 for none. A value of -1 always makes the card back show.
     */
    private int cardIndex = -1;
    /**
     * When true, the card back is drawn instead of the face. Only setHidden changes it.
     */
    private boolean selected;
    protected TAGameView game;
    protected boolean dragging = false;
    /**
     * A value of 0 means no start point has been recorded yet for the current gesture.
     */
    protected float downX = 0;
    protected float downY = 0;

    /**
     * Read from the "disableCardClick" setting. It stops the click listener and the quick-tap
     * play; the upward swipe still plays the card.
     */
    private boolean clickDisabled = false;

    /**
     * Time of the last touch release. startDrag ignores calls made within 200 ms of it.
     */
    private long lastReleaseTime;

    /**
     * Cached card. When it is null, getCard refills it from TACardPackage using getCardIndex.
     */
    private transient TACard card;

    /**
     * The inflation constructor does not call initView, so no image is set until setHidden with
     * true, or setCard, updates it.
     */
    public CardView(Context context, AttributeSet set) {
        super(context, set);
        applyHiddenAttribute(set);
        disableFeedback();
        if (context instanceof TarotAfricainActivity) {
            game = ((TarotAfricainActivity) context).getGameView();
            if (game != null) {
                clickDisabled = game.getBooleanSetting("disableCardClick", false);
            }
        }
    }

    /**
     * Unlike the other constructors, this one skips the hidden attribute, the feedback settings,
     * the click setting and the figure-based id.
     */
    public CardView(TAGameView game, AttributeSet set, int defStyle, final TACard card) {
        super(game.getActivity(), set, defStyle);
        this.cardIndex = card != null ? card.getUniqueKey() : -1;
        this.card = card;
        this.game = game;

        initView();
    }

    public CardView(TAGameView game, AttributeSet set, final TACard card) {
        super(game.getActivity(), set);

        applyHiddenAttribute(set);
        disableFeedback();
        if (card != null) {
            setId(getCardViewId(card.getFigureValue()));
        }
        this.cardIndex = card != null ? card.getUniqueKey() : -1;
        this.card = card;
        this.game = game;
        this.clickDisabled = game.getBooleanSetting("disableCardClick", false);

        initView();
    }

    public CardView(TAGameView game, final TACard card) {
        super(game.getActivity());
        if (card != null) {
            setId(getCardViewId(card.getFigureValue()));
        }
        disableFeedback();
        this.cardIndex = card != null ? card.getUniqueKey() : -1;
        this.card = card;
        this.game = game;
        this.clickDisabled = game.getBooleanSetting("disableCardClick", false);

        initView();
    }

    private void disableFeedback() {
        this.setHapticFeedbackEnabled(false);
        this.setSoundEffectsEnabled(false);
    }

    // Resolves the R.id field named "card<index>Id" by reflection
    private static int getCardViewId(int index) {
        StringBuilder sb = new StringBuilder(20);
        sb.append("card").append(index).append("Id");
        try {
            return R.id.class.getField(sb.toString()).getInt(null);
        } catch (Throwable t) {
            Log.e("CardView", "Cannot get field for card : " + index, t);
            return -1;
        }
    }

    /**
     * Any value other than "true", ignoring case, parses as false. A null set throws inside the
     * try and is only logged.
     */
    private void applyHiddenAttribute(AttributeSet set) {
        try {
            String intervalVal = set.getAttributeValue("http://cards.example", "hidden");
            if (intervalVal != null) {
                boolean hidden = Boolean.parseBoolean(intervalVal);
                setHidden(hidden);
            }
        } catch (Exception e) {
            Log.e("CardView", "Invalid interval value", e);
        }
    }

    @Override
    public void onClick(View v) {
        if (game != null) {
            game.onCardClicked(this);
        }
    }

    @Override
    public boolean onLongClick(View v) {

        // Returns false while already dragging, so the long press is not consumed.
        if (dragging) {
            return false;
        }

        startDrag();

        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The else branch covers losing focus and also gaining focus during a drag; both clear the
        // drag flag.
        if (hasFocus && !dragging) {
            startDrag();
        } else {
            dragging = false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The first move event outside a drag records the start point, starts the drag and
        // consumes the event.
        if (!dragging) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (downX == 0) {
                    downX = event.getX();
                }
                if (downY == 0) {
                    downY = event.getY();
                }
                startDrag();
                return true;
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (downX == 0) {
                    downX = event.getX();
                }
                if (downY == 0) {
                    downY = event.getY();
                }
                // Swiping the card upwards plays it
                float deltaY = event.getY() - downY;
                // Example: with downY 300, a move to y 220 gives a delta of -80, which is below
                // -75, so the card is played.
                if (deltaY < -75) {
                    game.bringCardsToFront();
                    game.onCardClicked(this);
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                game.bringCardsToFront();
                // Example: a press released after 150 ms plays the card and returns early, before
                // the drag state is reset. A 250 ms press only ends the drag.
                if (!clickDisabled && (event.getEventTime() - event.getDownTime() < 200)) {
                    game.onCardClicked(this);
                    return true;
                }
                // Recording the release stops a long click or focus event that follows at once
                // from starting a new drag within 200 ms.
                lastReleaseTime = System.currentTimeMillis();
                dragging = false;
                downX = downY = 0;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (keyCode) {
        // The media play key plays the focused card.
        case KeyEvent.KEYCODE_MEDIA_PLAY:
            game.onCardClicked(this);
            return true;
        default:
            return false;
        }
    }

    public final void setHidden(boolean hidden) {
        // Acts only when the value changes, which avoids reloading the same image.
        if (this.selected != hidden) {
            this.selected = hidden;
            updateImage();
            invalidate();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);

        // Disabling also drops any drag in progress. Enabling skips the click listener when card
        // clicks are turned off.
        if (!clickable) {
            setOnClickListener(null);
            setOnTouchListener(null);
            setOnLongClickListener(null);
            setOnKeyListener(null);
            dragging = false;
        } else {
            if (!clickDisabled) {
                setOnClickListener(this);
            }
            setOnLongClickListener(this);
            setOnKeyListener(CardView.this);
            setOnTouchListener(this);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Only show the focus background on devices without a touchscreen
        boolean notTouch = getContext().getResources().getConfiguration().touchscreen == Configuration.TOUCHSCREEN_NOTOUCH;
        if (notTouch) {
            // Gaining focus draws the selected background, and losing focus clears it.
            showFocusBackground(!gainFocus);
        }
    }

    @Override
    public void clearFocus() {
        super.clearFocus();
        // Clears the background on every device, not only on those without a touchscreen.
        showFocusBackground(true);
    }

    private void showFocusBackground(boolean clear) {
        if (clear) {
            ViewUtils.setBackground(this, null);
        } else {
            setBackgroundResource(R.drawable.selected_blue_card_back);
        }
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);

        if (!focusable) {
            setOnFocusChangeListener(null);
        } else {
            setOnFocusChangeListener(CardView.this);
        }
    }

    protected int getCardIndex() {
        return cardIndex;
    }

    public TACard getCard() {
        if (this.card == null) {
            // Uses getCardIndex, so a subclass's index override decides which card is loaded.
            this.card = TACardPackage.getCardByKey(getCardIndex());
        }
        return this.card;
    }

    public final void setCard(final TACard card) {
        // The card must be non-null, because its key is read on the next line.
        this.card = card;
        this.cardIndex = card.getUniqueKey();
        updateImage();
    }

    protected final void initView() {
        // The id becomes the card's hashCode, which replaces any id set earlier from
        // getCardViewId.
        if (getCardIndex() != -1 && getCard() != null) {
            setId(getCard().hashCode());
        }
        setAdjustViewBounds(true);
        updateImage();
    }

    private void updateImage() {
        // Shows the back when the card is hidden, has no index, or cannot be resolved.
        if (selected || getCardIndex() == -1 || getCard() == null) {
            setImageResource(R.drawable.cardback);
        } else {
            setImageResource(getCardImageResource());
        }
    }

    protected int getCardImageResource() {
        return DrawableUtils.getDrawableId(getCard());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the image and every listener, and drops the game reference, so the detached
        // view no longer calls into the game.
        setImageDrawable(null);
        setOnTouchListener(null);
        setOnClickListener(null);
        setOnLongClickListener(null);
        setOnKeyListener(null);

        game = null;
    }

    private void startDrag() {

        // A view with no parent cannot be raised or redrawn, so no drag starts.
        if (getParent() == null) {
            return;
        }

        if (System.currentTimeMillis() - lastReleaseTime < 200) {
            return;
        }

        downX = downY = 0;
        dragging = true;
        bringToFront();
        ((ViewGroup) getParent()).invalidate();

        // Schedules message 9 with argument -1 on the game, to run after 3000 ms, under a fresh
        // timestamp.
        long timestamp = game.newTimestamp();
        game.scheduleMessage(timestamp, 9, -1, 3000L);

    }

}
