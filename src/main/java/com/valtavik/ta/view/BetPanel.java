/*
 * Shows one bet button per possible bet and a help popup. When the panel becomes visible, it reads
 * the number of cards at start and the remaining bet from the game context, which is fetched from
 * the hosting activity. It then shows buttons 0 through that count, disables and restyles the
 * button equal to the remaining bet, and hides the rest. The help button adds a TextView popup to
 * the parent layout. The popup goes away when tapped or when a delayed runnable fires, and both
 * paths share the helpView and dismissTask fields.
 */
package com.valtavik.ta.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavik.library.view.ViewUtils;
import com.valtavik.ta.TarotAfricainActivity;
import com.valtavik.ta.base.R;

import java.lang.ref.WeakReference;

public class BetPanel extends LinearLayout implements View.OnClickListener {

    /**
     * Taken from the hosting activity. It is null when the context is not that activity, or after
     * detach, and then the button setup in onVisibilityChanged is skipped.
     */
    private TAGameView game;
    /**
     * The popup currently added to the parent, or null when none is shown.
     */
    private TextView helpView;
    /**
     * The latest posted auto-dismiss runnable. It is cancelled through its flag, not removed from
     * the view's queue, so a stale run still happens but does nothing.
     */
    private HelpDismissTask dismissTask;

    public BetPanel(Context context) {
        super(context);
        bindGame(context);
    }

    public BetPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindGame(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BetPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindGame(context);
    }

    /**
     * Only a TarotAfricainActivity context yields a game view. Any other context leaves the field
     * as it was, which is null in the constructors.
     */
    private void bindGame(Context context) {
        if (context instanceof TarotAfricainActivity) {
            game = ((TarotAfricainActivity) context).getGameView();
        }
    }

    /**
     * Example: with 4 cards at start and a remaining bet of 2, buttons 0 to 4 are shown, button 2
     * is disabled and gets the disabled style, and Bet5 is hidden.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            if (game != null) {
                findViewById(R.id.help).setOnClickListener(this);
                int maxBet = game.getGameCtrl().getGameContext().getNumCardsAtStart();
                int currentBet = game.getGameCtrl().getGameContext().getRemainingBet();
                for (int i = 0; i <= maxBet; i++) {
                    int resId = getBetButtonId(i);
                    findViewById(resId).setVisibility(VISIBLE);
                    findViewById(resId).setEnabled(i != currentBet);
                    if (i != currentBet) {
                        ViewUtils.setTextAppearanceCompat((Button) findViewById(resId), R.style.BetButtonStyle);
                    } else {
                        ViewUtils.setTextAppearanceCompat((Button) findViewById(resId), R.style.DisableBetButtonStyle);
                    }
                }
                // Hides the buttons above the maximum bet, up to Bet5. The bound 6 matches the six
                // ids that getBetButtonId knows.
                for (int i = maxBet + 1; i < 6; i++) {
                    int resId = getBetButtonId(i);
                    findViewById(resId).setVisibility(GONE);
                }
            }
            // Runs even when game is null, so focus lands on Bet0 whenever the layout contains it.
            View firstButton = findViewById(getBetButtonId(0));
            if (firstButton != null) {
                firstButton.requestFocus();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebinding here restores the reference that onDetachedFromWindow clears, so a panel that
        // is detached and then reattached works again.
        bindGame(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling the task keeps a run that is still queued from touching the panel after it
        // leaves the window.
        game = null;
        if (dismissTask != null) {
            dismissTask.cancel();
            dismissTask = null;
        }
    }

    @Override
    public void onClick(View clicked) {
        int id = clicked.getId();
        if (R.id.help == id) {
            handleHelp();
        }

    }

    private void handleHelp() {
        // A negative remaining bet selects the plain help text. Otherwise the text is formatted
        // with the current bet, the count left, and the maximum. For example, a remaining bet of 1
        // with 3 cards gives the arguments 1, 2, 3.
        int currentBet = game.getGameCtrl().getGameContext().getRemainingBet();
        CharSequence help;
        if (currentBet < 0) {
            help = getContext().getText(R.string.betPanelHelp);
        } else {
            int maxBet = game.getGameCtrl().getGameContext().getNumCardsAtStart();
            help = getContext().getString(R.string.betPanelHelpWithDisabled, currentBet, maxBet - currentBet, maxBet);
        }
        Context context = getContext();
        // Removes any earlier popup, and cancels its timer, so only one popup is attached at a
        // time.
        if (helpView != null) {
            clearHelp();
        }
        TextView helpTv = new TextView(context);
        helpTv.setBackgroundResource(R.drawable.infoback);
        helpTv.setText(help);
        ViewUtils.setTextAppearanceCompat(helpTv, R.style.PopupHelpStyle);
        helpTv.setPadding(ViewUtils.dpToPx(getContext(), 10), ViewUtils.dpToPx(context, 10), ViewUtils.dpToPx(context, 10), ViewUtils.dpToPx(context, 10));
        helpTv.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The help popup removes itself after 12 seconds
        final HelpDismissTask task = new HelpDismissTask(this);
        postDelayed(task, 12000);
        // Keeping the task lets clearHelp, the popup's click listener and detach cancel this exact
        // timer.
        dismissTask = task;
        helpTv.setOnClickListener(new HelpClickListener(this));

        helpView = helpTv;
        // The panel must sit directly inside a RelativeLayout, because the popup is centred in
        // that parent; any other parent type fails this cast.
        RelativeLayout parent = (RelativeLayout) getParent();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.leftMargin = ViewUtils.dpToPx(getContext(), 20);
        params.rightMargin = ViewUtils.dpToPx(getContext(), 20);
        parent.addView(helpView, params);
    }

    /**
     * Holds the panel weakly, so the popup's listener does not keep a detached panel alive. A tap
     * removes the popup and cancels the pending timer.
     */
    private static final class HelpClickListener implements View.OnClickListener {
        private WeakReference<BetPanel> panelRef;

        public HelpClickListener(BetPanel panel) {
            this.panelRef = new WeakReference<BetPanel>(panel);
        }

        @Override
        public final void onClick(View v) {
            BetPanel panel = panelRef.get();
            if (panel != null) {
                panel.clearHelp();
                if (panel.dismissTask != null) {
                    panel.dismissTask.cancel();
                }
            }
        }
    }

    /**
     * Removes the popup only while it is still attached, and clears helpView only in that case. It
     * always cancels the current timer if one exists.
     */
    private void clearHelp() {
        if (helpView != null && helpView.getParent() != null) {
            ((ViewGroup) helpView.getParent()).removeView(helpView);
            helpView = null;
        }
        if (dismissTask != null) {
            dismissTask.cancel();
        }
    }

    /**
     * Checks a cancel flag instead of being removed from the handler queue. It looks up the panel
     * through a weak reference when it runs, and does nothing if the panel has been collected.
     */
    private static final class HelpDismissTask implements Runnable {

        private WeakReference<BetPanel> panelRef;
        private boolean cancelled;

        public HelpDismissTask(BetPanel panel) {
            this.panelRef = new WeakReference<BetPanel>(panel);
        }

        @Override
        public final void run() {
            if (!cancelled) {
                BetPanel panel = panelRef.get();
                if (panel != null) {
                    panel.clearHelp();
                }
            }
        }

        public final void cancel() {
            this.cancelled = true;
        }
    }

    /**
     * Maps bet values 0 to 5 to their button ids. Any other value returns -1.
     */
    private static int getBetButtonId(int i) {
        if (i == 0) {
            return R.id.Bet0;
        } else if (i == 1) {
            return R.id.Bet1;
        } else if (i == 2) {
            return R.id.Bet2;
        } else if (i == 3) {
            return R.id.Bet3;
        } else if (i == 4) {
            return R.id.Bet4;
        } else if (i == 5) {
            return R.id.Bet5;
        } else {
            return -1;
        }
    }

    /**
     * The inverse of getBetButtonId for Bet1 to Bet5. Bet0, and any id that is not a bet button,
     * maps to 0.
     */
    public static int getBetIndex(int buttonId) {
        if (buttonId == R.id.Bet1) {
            return 1;
        } else if (buttonId == R.id.Bet2) {
            return 2;
        } else if (buttonId == R.id.Bet3) {
            return 3;
        } else if (buttonId == R.id.Bet4) {
            return 4;
        } else if (buttonId == R.id.Bet5) {
            return 5;
        } else {
            return 0;
        }
    }

}
