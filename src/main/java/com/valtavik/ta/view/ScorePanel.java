/*
 * Builds and refreshes the score screen shown between rounds: a game panel with one row per player
 * and a stats panel with per-player round statistics and a points graph, switched by two tabs or
 * by a swipe. Every value comes from the game controller reached through the activity's game view,
 * so gameView must be set (the context must be a TarotAfricainActivity) before the panel is shown.
 * Becoming visible runs onShow, which fills the game panel at once and posts the stats computation
 * to the message queue; hiding closes any dialog and help view and reapplies the game theme.
 * Finished games also compute challenge points, report the score through the achievements helper
 * and can offer a share row. Posted runnables and listeners hold the panel only through weak
 * references, and player rows are read by fixed child indexes, so the layout must keep that child
 * order.
 */
package com.valtavik.ta.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.FixedScrollView;
import com.valtavik.library.view.ScreenUtils;
import com.valtavik.library.view.SwipeGestureListener;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.ta.TAAbstractActivity;
import com.valtavik.ta.TarotAfricainActivity;
import com.valtavik.ta.base.R;
import com.valtavik.ta.ctrl.PlayerController;
import com.valtavik.ta.ctrl.TAGameCtrl;
import com.valtavik.ta.ctrl.TAPointManager;
import com.valtavik.ta.folds.FoldHistoryActivity;
import com.valtavik.ta.model.Advice;
import com.valtavik.ta.model.TABetHistory;
import com.valtavik.ta.model.TAGameContext;
import com.valtavik.ta.model.TAGameRound;
import com.valtavik.ta.score.GamesHelper;
import com.valtavik.ta.score.ScoreSave;
import com.valtavik.ta.util.FileUtils;
import com.valtavik.ta.util.PlayerNames;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LineGraphView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * @class com.valtavik.ta.view.ScorePanel
 * @desciption Displays score when round is finished
 */
public class ScorePanel extends RelativeLayout {

    /**
     * Cached slide animations for the good and bad score signs, built on first use by
     * getMoveToTopAnimation and getMoveToBottomAnimation and reset before each reuse.
     */
    private Animation moveArrowToTop;
    private Animation moveArrowToBottom;
    /**
     * Extra view laid over the panel; hideHelpView detaches it from whatever parent holds it and
     * clears the reference, so null means nothing is shown.
     */
    private View helpScoreView = null;
    /**
     * Dialog that closeOpenDialog cancels whenever the panel hides, switches panels or handles a
     * button click.
     */
    private Dialog openDialog;
    /**
     * Set only when the context is a TarotAfricainActivity; getCtrl and most update methods
     * dereference it, so the panel is unusable in any other context.
     */
    private TAGameView gameView;
    /**
     * True from the moment the fold history activity is launched until the next onShow; while
     * true, a second launch and the close button are ignored and hiding does not reapply the game
     * theme.
     */
    private boolean showingHistory;
    /**
     * Set by the first close click so leaveGame runs at most once per showing; onShow clears it.
     */
    private boolean continueClicked;
    /**
     * When the panel is opened from the pause menu the fold history button is hidden and no good
     * or bad result signs are drawn.
     */
    private boolean fromPauseMenu;
    /**
     * Cleared every time the panel is hidden; while set, totals start from the previous points and
     * slide to the new ones, and result signs slide in instead of appearing at once.
     */
    private boolean showAnimations;
    /**
     * One listener instance serves every button of both panels; it reaches the panel through a
     * weak reference.
     */
    private OnScoreButtonClickListener buttonClickListener;
    /**
     * Swipe listener attached to the game panel content or the whole game panel, and to the stats
     * panel content; any swipe toggles between the two panels.
     */
    private ScoreGestureListener gestureListener;
    /**
     * Tracks whether the computed points advice rows are displayed, so the help icon toggles
     * between showing and removing them.
     */
    private boolean showingAdvices;

    /**
     * Child positions inside each player row: the name slot is a container whose child 0 is the
     * name text and child 1 the dealer marker, and the frame slot holds the good, bad and cross
     * images at children 0, 1 and 2. The row getters cast children at these positions, so the row
     * layout must keep exactly this order.
     */
    private static int NAME_TEXT_CHILD_INDEX = 1;
    private static int BET_TEXT_CHILD_INDEX = 2;
    private static int FOLD_TEXT_CHILD_INDEX = 3;
    private static int TOTAL_TEXT_CHILD_INDEX = 4;
    private static int GOOD_BAD_SCORE_FRAME_INDEX = 5;
    private static int POSITION_TEXT_CHILD_INDEX = 0;

    /**
     * @method public ScorePanel(Context context)
     * @description Constructor
     * @param context
     */
    public ScorePanel(Context context) {
        super(context);
        // All three constructors do the same setup: create the shared click and swipe listeners,
        // then try to bind the game view from the context.
        buttonClickListener = new OnScoreButtonClickListener(this);
        gestureListener = new ScoreGestureListener(this);
        updateGameView(context);
    }

    /**
     * @method public ScorePanel (Context context, AttributeSet attrs)
     * @description Constructor
     * @param context
     * @param attrs
     */
    public ScorePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttonClickListener = new OnScoreButtonClickListener(this);
        gestureListener = new ScoreGestureListener(this);
        updateGameView(context);
    }

    /**
     * @method public ScorePanel (Context context, AttributeSet attrs, int defStyle)
     * @description Constructor
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ScorePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        buttonClickListener = new OnScoreButtonClickListener(this);
        gestureListener = new ScoreGestureListener(this);
        updateGameView(context);
    }

    /**
     * @method public void updateGameView(Context context)
     * @description Sets game View reference from activity
     * @param context Activity containing the score panel
     */
    public void updateGameView(Context context) {
        // Only a TarotAfricainActivity provides the game view; in any other context gameView stays
        // null and no ads are created here.
        if (context instanceof TarotAfricainActivity) {
            gameView = ((TarotAfricainActivity) context).getGameView();
            // Ads need the activity from gameView, which is why they are created only inside this
            // branch.
            createScorePanelAds();
        }
    }

    /**
     * @method public void setFromPauseMenu(boolean fromPauseMenu)
     * @description Set pause menu launches the score panel
     * @param fromPauseMenu
     */
    public void setFromPauseMenu(boolean fromPauseMenu) {
        this.fromPauseMenu = fromPauseMenu;
    }
    
    /**
     * @method public boolean isFromPauseMenu()
     * @description Indicates if pause menu launches the score panel
     */
    public boolean isFromPauseMenu() {
        return fromPauseMenu;
    }

    /**
     * @method public void setShowAnimations(boolean show)
     * @description Indicates if we should show animations or not
     * @param show
     */
    public void setShowAnimations(boolean show) {
        this.showAnimations = show;
    }

    /**
     * @method public boolean isShowAnimations()
     * @description Show animations or not
     */
    public boolean isShowAnimations() {
        return showAnimations;
    }

    /**
     * @method private hideHelpView
     * @description Hides other score view, like rules, bonus display, etc...
     */
    private void hideHelpView() {
        // Removing the view from its actual parent keeps this working whichever container it was
        // added to; the reference is dropped even if it was never attached.
        if (helpScoreView != null) {
            if (helpScoreView.getParent() != null) {
                ((ViewGroup) helpScoreView.getParent()).removeView(helpScoreView);
            }
            helpScoreView = null;
        }
    }

    /**
     * @method private void closeOpenDialog()
     * @description  Close opened dialogs
     */
    private void closeOpenDialog() {
        try {
            // Cancel is attempted only for a dialog still on screen; any failure is logged and the
            // reference is cleared regardless, so the next call does nothing.
            if (openDialog != null && openDialog.isShowing()) {
                openDialog.cancel();
            }
        } catch (Exception e) {
            Log.e("TAScorePanel", "Cannot close score open dialog");
        }
        openDialog = null;
    }

    /**
     * Setting GONE triggers onVisibilityChanged, which performs the hide clean-up.
     */
    public void hide() {
        setVisibility(View.GONE);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The callback also fires when an ancestor changes visibility, so the panel is treated as
        // hidden unless its own visibility and the reported one are both VISIBLE; for example an
        // ancestor becoming visible while this panel is GONE still takes the hide branch.
        if (getVisibility() != visibility || visibility != View.VISIBLE) {
            showAnimations = false;
            focusViews(false);
            closeOpenDialog();
            hideHelpView();
            // updateGamePanel clears the carpet background, so it is restored here through
            // applyTheme; this is skipped while the fold history activity is open because the
            // panel is hidden only to show that activity.
            if (gameView != null && gameView.getActivity().findViewById(R.id.CarpetView) != null && !showingHistory) {
                gameView.applyTheme();
            }
        } else {
            // onShow refills both panels before focus is handed to the close button, so keyboard
            // and remote navigation start from it.
            onShow();
            focusViews(true);
            if (findViewById(R.id.scoreCloseButton) != null) {
                findViewById(R.id.scoreCloseButton).requestFocus();
            }
            // Ads are rebuilt on every showing so they sit above the bottom button bar with the
            // current height.
            createScorePanelAds();
        }
    }

    /**
     * @method private void focusViews(boolean focus)
     * @description Focus all sub views
     * @param focus
     */
    private void focusViews(boolean focus) {
        setViewFocusable(findViewById(R.id.tab_detail), focus);
        setViewFocusable(findViewById(R.id.tab_stats), focus);
        setViewFocusable(findViewById(R.id.scoreCloseButton), focus);
        setViewFocusable(findViewById(R.id.menu_icon), focus);
        setViewFocusable(findViewById(R.id.foldHistoryButton), focus);
    }
    
    private void setViewFocusable(View v, boolean focus) {
        if (v != null) {
            // A view is made focusable only when focus is requested and the view is visible, so
            // the hidden fold history button (pause menu case) never receives focus.
            v.setFocusable(focus && v.getVisibility() == View.VISIBLE);
        }
    }

    /**
     * @method public static void updateButtonAlpha(View v)
     * @description Change alpha from the button
     */
    public static void updateButtonAlpha(View v) {
        // The background drawable is made partly transparent, with alpha 200 of 255 up to API 18
        // and 150 on later versions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            v.getBackground().setAlpha(200);
        } else {
            v.getBackground().setAlpha(150);
        }
    }

    /**
     * Create the score panel and ads views
     */
    private void createScorePanelAds() {
        // The ad height from AdsManager is in dp and is converted to pixels; the ads are anchored
        // to the bottom of the panel, full width and centred.
        int adViewHeight = ViewUtils.dpToPx(gameView.getActivity(), (int) AdsManager.getAdHeight(gameView.getActivity()));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                adViewHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // Pushing the button bar separator up by the ad height keeps the bottom buttons above the
        // ad area.
        if (findViewById(R.id.buttonBarBottomSeparator) != null) {
            ((RelativeLayout.LayoutParams) findViewById(R.id.buttonBarBottomSeparator).getLayoutParams()).bottomMargin = adViewHeight;
        }
        AdsManager.createAds(gameView.getActivity(), this, params);
        AdsManager.loadAds(gameView.getActivity());
    }

    /**
     * @method protected void onShow()
     * @description Called when the panel is shown
     */
    protected void onShow() {
        // Tints the status bar to the panel's darker colour while the score is shown.
        ViewUtils.setStatusBarColor(gameView.getActivity().getWindow(),
                ViewUtils.getColorCompat(getContext(), R.color.DarkerScorePanelColor));
        // Both guards are reset per showing, so close and fold history can be used once again.
        showingHistory = false;
        continueClicked = false;
        // Add button listeners
        findViewById(R.id.tab_detail).setOnClickListener(buttonClickListener);
        findViewById(R.id.tab_stats).setOnClickListener(buttonClickListener);
        // The game tab is selected first and filled synchronously; the stats panel, which walks
        // every round, is filled later by a posted runnable.
        showGamePanel();
        updateGamePanel();
        updateStatsPanel();
    }

    /**
     * @method private void updateGamePanel()
     * @description Update views for score panel
     */
    private void updateGamePanel() {
        // Without a game view there is no controller to read, so nothing is updated.
        if (gameView == null) {
            return;
        }
        // Clearing the carpet background here is undone by applyTheme when the panel hides.
        ViewUtils.setBackground(gameView.getActivity().findViewById(R.id.CarpetView), null);
        // For a finished game challenge points are computed first, because the winner list and the
        // computed player points used below and in updateOnlineScore come from that step.
        if (getCtrl().getGameContext().isFinished()) {
            // Compute points
            getCtrl().getPointManager().computeChallengePoints(getCtrl().getGameContext(), gameView.getHumanPlayer());
            ((Button) findViewById(R.id.scoreCloseButton)).setText(R.string.finish);
            findViewById(R.id.winTypeExplanation).setVisibility(View.GONE);
            CharSequence textMsg;
            // A single winner gets its own message, worded differently when that winner is the
            // human player.
            if (getCtrl().getPointManager().getWinnerList().size() == 1) {
                PlayerController winner = getCtrl().getPointManager().getWinnerList().get(0);
                if (winner == gameView.getHumanPlayer()) {
                    textMsg = getContext().getText(R.string.youWonAlone);
                } else {
                    textMsg = getContext().getString(R.string.otherPlayersWonAlone, PlayerNames.getPlayerName(getContext(), winner));
                }
            } else {
                // Non-human winners are joined with commas and the human is only flagged; for
                // winners human, A and B the text is youWonWithOther with "A, B". An empty winner
                // list leaves the names empty and uses otherPlayersWon.
                StringBuilder message = new StringBuilder();
                boolean humanPlayerWon = false;
                for (PlayerController winner : getCtrl().getPointManager().getWinnerList()) {
                    if (winner == gameView.getHumanPlayer()) {
                        humanPlayerWon = true;
                    } else {
                        if (message.length() > 0) {
                            message.append(", ");
                        }
                        message.append(PlayerNames.getPlayerName(getContext(), winner));
                    }
                }
                if (humanPlayerWon) {
                    textMsg = getContext().getString(R.string.youWonWithOther, message.toString());
                } else {
                    textMsg = getContext().getString(R.string.otherPlayersWon, message.toString());
                }
            }
            ((TextView) findViewById(R.id.winMessage)).setText(textMsg);
            findViewById(R.id.winMessage).setVisibility(View.VISIBLE);
            // Reports and displays the online score now; onStoredDataReceived runs the same method
            // again once stored data arrives.
            updateOnlineScore();
        } else {
            // While the game continues, the explanation shows the round label built from the win
            // type, the maximum points or rounds and the one-life-at-a-time rule, and the points
            // row stays hidden.
            TextView textView = ((TextView) findViewById(R.id.winTypeExplanation));
            Context context = getContext();
            TAGameCtrl ctrl = gameView.getGameCtrl();
            textView.setText(PlayerNames.getRoundLabel(
                    context,
                    ctrl.getGameContext().getGameRules().getWinType(),
                    ctrl.getGameContext().getGameRules().getNumMaxPointsOrRounds(),
                    ctrl.getGameContext().getGameRules().isShouldLooseOnlyOneLifeATime()));
            findViewById(R.id.winTypeExplanation).setVisibility(View.VISIBLE);
            findViewById(R.id.pointsMessageRow).setVisibility(View.GONE);
        }
        // The singular intro string is chosen when fewer than two cards were dealt at the start;
        // both strings take the round number and the card count.
        int numCards = getCtrl().getGameContext().getNumCardsAtStart();
        int scoreIntro = R.string.scoreIntroMany;
        if (numCards < 2) {
            scoreIntro = R.string.scoreIntro;
        }

        // Update the score intro if we have to display it
        if (!ScreenUtils.isTablet(getContext()) || ScreenUtils.isLargeScreen(getContext())) {
            // Phones and large tablets show the intro above the table; other tablets put the same
            // text in the first header cell instead.
            findTextViewById(R.id.scoreIntroGamePanel).setVisibility(View.VISIBLE);
            findTextViewById(R.id.scoreIntroGamePanel).setText(
                    getContext().getString(scoreIntro, Integer.toString(getCtrl().getGameContext().getNumRound()),
                            Integer.toString(numCards)));
            findTextViewById(R.id.scoreIntroStatsPanel).setText(
                    getContext().getString(scoreIntro, Integer.toString(getCtrl().getGameContext().getNumRound()),
                            Integer.toString(numCards)));
            // The header cell is emptied because an earlier update on the other branch may have
            // filled it.
            findTextViewById(R.id.firstHeaderRow).setText("");
        } else {
            // Hide score intro and put the text inside the first cell of the header row
            findTextViewById(R.id.scoreIntroGamePanel).setVisibility(View.GONE);
            findTextViewById(R.id.firstHeaderRow).setText(
                    getContext().getString(scoreIntro, Integer.toString(getCtrl().getGameContext().getNumRound()),
                            Integer.toString(numCards)));
        }
        // Listeners are re-attached on each update; they point to the same shared listener so this
        // is idempotent.
        findViewById(R.id.scoreCloseButton).setOnClickListener(buttonClickListener);
        findViewById(R.id.foldHistoryButton).setOnClickListener(buttonClickListener);
        findViewById(R.id.pointsMessageHelp).setOnClickListener(buttonClickListener);
        // The button bar weight sum matches the number of visible buttons: 1 with only the close
        // button, 2 when fold history is shown too.
        if (isFromPauseMenu()) {
            findViewById(R.id.foldHistoryButton).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.scoreButtonBar)).setWeightSum(1f);
        } else {
            findViewById(R.id.foldHistoryButton).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.scoreButtonBar)).setWeightSum(2f);
        }
        updateButtonAlpha(findViewById(R.id.scoreCloseButton));
        updateButtonAlpha(findViewById(R.id.foldHistoryButton));
        // Player rows are reordered and filled after the headers and buttons are ready.
        updateScorePanel();
        
        // On small screens, listen to swipes on the content only
        int width = ViewUtils.getScreenWidth(gameView.getActivity());
        // The width comes from ViewUtils.getScreenWidth; screens up to 500 attach the swipe
        // listener to the content only, wider ones to the whole game panel.
        if (width <= 500) {
            findViewById(R.id.scoreGamePanelContent).setOnTouchListener(gestureListener);
        } else {
            findViewById(R.id.scoreGamePanel).setOnTouchListener(gestureListener);
        }
    }

    /**
     * @method public void onStoredDataReceived
     * @description Called when stored data has been received
     */
    public void onStoredDataReceived() {
        // Posting defers the work to the panel's message queue, and the weak reference lets a
        // discarded panel skip it.
        post(new DelayedUpdateOnlineScoreRunnable(this));
    }

    /**
     * @method private void updateOnlineScore()
     * @description Update online score
     */
    private void updateOnlineScore() {
        // Are we displaying the score panel ?
        if (isShown() && gameView != null && getCtrl().getGameContext().isFinished()) {
            // Runs only while the panel is on screen and the game is finished; without an
            // achievements helper no points message is shown.
            GamesHelper helper = gameView.getActivity().getAchievements();
            if (helper != null) {
                // Game score is the challenge points computed in updateGamePanel; when there is no
                // player id the cumulated total falls back to 0 and the best to the game score.
                int gameScore = getCtrl().getPointManager().getComputedPlayerPoints();
                int mode = getCtrl().getGameContext().getGameRules().getWinType();
                int cumulatedScore = 0;
                int bestScore = gameScore;
                // With a player id the score is submitted under the key for the current rule
                // count, then the stored cumulated and best values for the current win type are
                // read.
                if (helper.getPlayerIdOrDefault() != null) {
                    // Send score
                    helper.getPlayerIdOrDefault().putPonderedScore(ScoreSave.keyForIndex(gameView.getGameCtrl().getRuleCount()),
                            gameScore);
                    // The message shows game, cumulated plus game and best; with a stored
                    // cumulated value of 120, a stored best of 30 and a game score of 15 it shows
                    // 15, 135 and 30.
                    cumulatedScore = helper.getPlayerIdOrDefault().getStatValue(mode);
                    bestScore = Math.max(gameScore, helper.getPlayerIdOrDefault().getBestStat(mode));
                }
                ((TextView) findViewById(R.id.pointsMessage)).setText(getContext().getString(R.string.gamePointsWon,
                        Integer.toString(gameScore), Integer.toString(cumulatedScore + gameScore),
                        Integer.toString(bestScore)));
                // The points row becomes visible here, while the unfinished branch of
                // updateGamePanel keeps it hidden.
                findViewById(R.id.pointsMessageRow).setVisibility(View.VISIBLE);
                // Sharing is offered only for a positive game score.
                if (gameScore > 0) {
                    // When ActionUtils finds its specific share target, the row switches to the
                    // blue background, blue text and that target's logo; otherwise the layout's
                    // styling is kept.
                    if (ActionUtils.hasFacebookShareTarget(gameView.getActivity())) {
                        findViewById(R.id.shareScoreRow).setBackgroundResource(
                                R.drawable.blue_share_background_selector);
                        ((TextView) findViewById(R.id.shareMessage)).setTextColor(ViewUtils.getColorCompat(getContext(),
                                R.color.blue2));
                        ((ImageView) findViewById(R.id.shareImageView)).setImageResource(R.drawable.logo_facebook);
                    }
                    findViewById(R.id.shareScoreRow).setVisibility(View.VISIBLE);
                    findViewById(R.id.shareScoreRow).setOnClickListener(buttonClickListener);
                }
            }
        }
    }

    /**
     * @method private int getStatsColor(boolean good)
     * @description Returns good or blank color for stats
     * @param good is the color for a good element
     * @return the color
     */
    private int getStatsColor(boolean good) {
        // Flagged best values use the good colour and all others a neutral grey.
        if (good) {
            return ViewUtils.getColorCompat(getContext(), R.color.GoodColor);
        } else {
            return ViewUtils.getColorCompat(getContext(), R.color.grey05);
        }
    }
    
    /**
     * @method private void checkBestValue(TAScorePlayerStats[] statArray, String valueName, String boolName, boolean max)
     * @description Flags the player with the single best value of a stat, if any
     * @param statArray Stats of all players
     * @param valueName Name of the value stat
     * @param boolName Name of the flag to set on the best player
     * @param max true if the best value is the highest one, false if it is the lowest one
     */
    private void checkBestValue(TAScorePlayerStats[] statArray, String valueName, String boolName, boolean max) {
        // Finds the one player with the highest (max) or lowest (!max) value of a stat and sets
        // the named flag on that player only. Start values are -1 for max and Integer.MAX_VALUE
        // for min. Values 3, 5, 5, 2 with max flag nobody because the 5s tie; values 5, 5, 7 flag
        // the third player.
        int bestIntStat = -1;
        int rowIndex = -1;
        if (!max) {
            bestIntStat = Integer.MAX_VALUE;
        }
        for (int j = 0; j < statArray.length; j++) {
            int scoreValue = getStatsReflectedValue(statArray[j], valueName);
            // A tie with the current best clears the candidate but keeps the best value, so only a
            // strictly better later value can pick a new player.
            if (scoreValue == bestIntStat) {
                rowIndex = -1;
            } else if (max && scoreValue > bestIntStat || !max && scoreValue < bestIntStat) {
                rowIndex = j;
                bestIntStat = scoreValue;
            }
        }
        // No flag is set when the best value is shared.
        if (rowIndex >= 0) {
            setStatsReflectedValue(statArray[rowIndex], boolName, true);
        }
    }
    
    /**
     * @method private static int getStatsReflectedValue(TAScorePlayerStats stats, String statName)
     * @description Gets the stats value using field reflection
     * @param stats Stats POJO
     * @param statName Stat name
     * @return Stat value
     */
    private static int getStatsReflectedValue(TAScorePlayerStats stats, String statName) {
        // Class.getField only finds public fields, so stat names must match public fields of
        // TAScorePlayerStats exactly; any lookup failure is logged and reads as 0.
        try {
            Field f = stats.getClass().getField(statName);
            return f.getInt(stats);
        } catch (Throwable p) {
            Log.e("TAScorePanel", "Cannot get field : " + statName, p);
        }
        return 0;
    }

    /**
     * @method private static void setStatsReflectedValue(TAScorePlayerStats stats, String statName, boolean value)
     * @description Sets the stats value using field reflection
     * @param stats Stats POJO
     * @param statName Stat name
     * @param value Stat value
     */
    private static void setStatsReflectedValue(TAScorePlayerStats stats, String statName, boolean value) {
        // A wrong flag name is logged and leaves the flag false, so that stat simply shows no
        // highlight.
        try {
            Field f = stats.getClass().getField(statName);
            f.setBoolean(stats, value);
        } catch (Throwable p) {
            Log.e("TAScorePanel", "Cannot set field : " + statName, p);
        }
    }

    /**
     * @method private void updateRowValue(int row1, int row2, int playerNumber, CharSequence name, CharSequence
     * value, int textColor)
     * @description Update a a row in score panel
     * @param row1 First row
     * @param row2 Second row (used for tablets)
     * @param playerNumber Number of player
     * @param name Player name
     * @param value Player value
     * @param textColor Color of the player value
     */
    private void updateRowValue(int row1, int row2, int playerNumber, CharSequence name, CharSequence value, int textColor) {
        // Writes "name : " and optionally a value into a stats row made of label/value TextView
        // pairs.
        ViewGroup row;
        int keyToUpdate;
        int valueToUpdate;
        // Layouts without the second row put all players' pairs in the first row.
        if (findViewById(row2) == null) {
            // One row holds all players
            row = (ViewGroup) findViewById(row1);
            // Pairs sit side by side, so player 2 uses children 4 and 5.
            keyToUpdate = playerNumber * 2;
        } else {
            // Two players per row
            if (playerNumber < 2) {
                row = (ViewGroup) findViewById(row1);
            } else {
                row = (ViewGroup) findViewById(row2);
            }
            // With two rows, players 0 and 1 use the first row and 2 and 3 the second; player 3
            // lands in the second row at children 2 and 3.
            keyToUpdate = (playerNumber % 2) * 2;
        }
        TextView keyTextView = (TextView) row.getChildAt(keyToUpdate);
        keyTextView.setText(name + " : ");
        // A colour of -1 keeps the current text colour.
        if (textColor != -1) {
            keyTextView.setTextColor(textColor);
        }
        // A null value updates only the label, which is how renamePlayers changes names without
        // touching the numbers.
        if (value != null) {
            valueToUpdate = keyToUpdate + 1;
            TextView valueTextView = (TextView) row.getChildAt(valueToUpdate);
            valueTextView.setText(value);
            if (textColor != -1) {
                valueTextView.setTextColor(textColor);
            }
        }
    }

    /**
     * @method private void updateGraphView()
     * @description Update graph view
     */
    private void updateGraphView() {
        // Draws the points history of each player as one line per player, plus a limit line and a
        // range helper series when needed, then swaps it into the graph layout.
        TAPointManager pointManager = gameView.getGameCtrl().getPointManager();
        TAGameContext gameContext = gameView.getGameCtrl().getGameContext();
        int roundLength = pointManager.getGameRounds().size();
        int numPlayer = gameContext.getPlayerCtrlList().size();
        // Each player array has one slot for the starting point at x 0 and one per finished round
        // at x 1..roundLength.
        GraphView.c[] data0 = new GraphView.c[roundLength + 1];
        GraphView.c[] data1 = new GraphView.c[roundLength + 1];
        GraphView.c[] data2 = new GraphView.c[roundLength + 1];
        GraphView.c[] data3 = new GraphView.c[roundLength + 1];
        GraphView.c[][] data = new GraphView.c[4][];
        GraphView.c[] limitValues = new GraphView.c[2];
        // Win type 3 draws the limit at 0 and shifts all lines by the maximum, win types 1 and 0
        // use the negated maximum, and any other win type uses the maximum itself.
        int lowerLimit = gameContext.getGameRules().getNumMaxPointsOrRounds();
        int offset = 0;
        if (gameContext.getGameRules().getWinType() == 3) {
            lowerLimit = 0;
            offset = gameContext.getGameRules().getNumMaxPointsOrRounds();
        } else if (gameContext.getGameRules().getWinType() == 1 || gameContext.getGameRules().getWinType() == 0) {
            lowerLimit = -gameContext.getGameRules().getNumMaxPointsOrRounds();
        }
        // maxValue starts at 0 and becomes the highest current total among the players.
        int maxValue = 0, temp;
        for (PlayerController ctrl : gameContext.getPlayerCtrlList()) {
            temp = pointManager.getPoints(ctrl);
            if (temp > maxValue) {
                maxValue = temp;
            }
        }
        boolean showLimit;
        // For win type 0 the limit is a vertical segment at x = maximum × 5, reaching down to -10
        // or the negated highest total, whichever is lower.
        if (gameContext.getGameRules().getWinType() == 0) {
            int turn = gameContext.getGameRules().getNumMaxPointsOrRounds() * 5 + 4;
            limitValues[0] = new GraphView.c(gameContext.getGameRules().getNumMaxPointsOrRounds() * 5, 0);
            limitValues[1] = new GraphView.c(gameContext.getGameRules().getNumMaxPointsOrRounds() * 5, Math.min(-10, -maxValue));
            // The limit appears once the round count reaches maximum × 5 − 30; with a maximum of
            // 10 that is 54 − 34 = 20 rounds.
            showLimit = roundLength >= turn - 34;
        } else {
            // Other win types widen the scale to at least the rule maximum and draw a horizontal
            // limit from x 0 to one past the last round.
            maxValue = Math.max(gameContext.getGameRules().getNumMaxPointsOrRounds(), maxValue);
            limitValues[0] = new GraphView.c(0, lowerLimit);
            limitValues[1] = new GraphView.c(roundLength + 1, lowerLimit);
            showLimit = true;
        }
        // Small scales below 10 are raised to 10 (except for win type 3) and further10 makes the
        // code add the helper series below.
        boolean further10 = false;
        if (Math.abs(maxValue) < 10 && gameContext.getGameRules().getWinType() != 3) {
            further10 = true;
            maxValue = 10;
        }
        // Each line starts at x 0 with the rule offset plus a small per-player shift.
        data0[0] = new GraphView.c(0, offset + getGraphOffset(0, maxValue));
        data1[0] = new GraphView.c(0, offset + getGraphOffset(1, maxValue));
        data2[0] = new GraphView.c(0, offset + getGraphOffset(2, maxValue));
        data3[0] = new GraphView.c(0, offset + getGraphOffset(3, maxValue));
        data[0] = data0;
        data[1] = data1;
        data[2] = data2;
        data[3] = data3;
        int i, j;
        GraphView.c dot;
        List<com.jjoe64.graphview.a> labels = new ArrayList<com.jjoe64.graphview.a>();
        PlayerController startPlayer;
        // The first label takes the colour of the first recorded round's dealer, or of the current
        // dealer when no round is recorded yet.
        if (getCtrl().getPointManager().getGameRounds().isEmpty()) {
            startPlayer = getCtrl().getGameContext().getDealer();
        } else {
            startPlayer = getCtrl().getPointManager().getGameRounds().getFirst().getDealer();
        }
        // Long games label groups of five rounds starting at "1"; short games label card counts
        // starting at "5c".
        if (roundLength > 10) {
            labels.add(new com.jjoe64.graphview.a("1", getPlayerCtrlColor(startPlayer)));
        } else {
            labels.add(new com.jjoe64.graphview.a("5c", getPlayerCtrlColor(startPlayer)));
        }
        PlayerController player;
        TAGameRound lastRound = null;
        for (i = 1; i <= roundLength; i++) {
            for (j = 0; j < numPlayer; j++) {
                player = gameContext.getPlayerCtrlList().get(j);
                // Scores are read from each round's score map, so every listed player needs an
                // entry there; win types 1 and 0 plot the negated score.
                int points = pointManager.getGameRounds().get(i - 1).getScoreMap().get(player);
                if (gameContext.getGameRules().getWinType() == 1
                        || gameContext.getGameRules().getWinType() == 0) {
                    points = -points;
                }
                dot = new GraphView.c(i, points + getGraphOffset(j, maxValue), true);
                data[j][i] = dot;
            }
            // Each label is coloured by the dealer of the following round; after the last round, a
            // one-card final round hands the colour to the next player after the last dealer.
            if (i < roundLength) {
                startPlayer = getCtrl().getPointManager().getGameRounds().get(i).getDealer();
                lastRound = getCtrl().getPointManager().getGameRounds().get(i);
            } else if (lastRound != null && lastRound.getNumCards() == 1) {
                startPlayer = getCtrl().getCtrlList().next(startPlayer);
            }
            // With more than 10 rounds only every fifth round before the last is labelled; rounds
            // 5 and 10 give "2" and "3", the others stay blank.
            if (roundLength > 10) {
                if (i % 5 == 0 && i < roundLength) {
                    labels.add(new com.jjoe64.graphview.a(Integer.toString(i / 5 + 1), getPlayerCtrlColor(startPlayer)));
                } else {
                    labels.add(new com.jjoe64.graphview.a(""));
                }
            } else {
                // Short games count down cards: rounds 1 to 4 give "4c" to "1c" and round 5 gives
                // "5c" again.
                labels.add(new com.jjoe64.graphview.a((5 - i % 5) + "c", getPlayerCtrlColor(startPlayer)));
            }
        }
        LinearLayout layout = (LinearLayout) findViewById(R.id.graph);
        LineGraphView graphView = new LineGraphView(getContext(), "");
        // Line styles use the same four colours, in the same player order, as getPlayerCtrlColor,
        // with player 0 drawn thicker.
        com.jjoe64.graphview.b.a[] styles = new com.jjoe64.graphview.b.a[4];
        styles[0] = new com.jjoe64.graphview.b.a(ViewUtils.getColorCompat(getContext(), R.color.GoodColor), 4);
        styles[1] = new com.jjoe64.graphview.b.a(ViewUtils.getColorCompat(getContext(), R.color.orange4), 2);
        styles[2] = new com.jjoe64.graphview.b.a(ViewUtils.getColorCompat(getContext(), R.color.FailedColor), 2);
        styles[3] = new com.jjoe64.graphview.b.a(ViewUtils.getColorCompat(getContext(), R.color.LightBlue), 2);
        com.jjoe64.graphview.b series;
        // One series is added per player; the styles and data arrays hold four entries, so at most
        // four players are plotted.
        for (i = 0; i < numPlayer; i++) {
            series = new com.jjoe64.graphview.b("player" + i, styles[i], data[i]);
            graphView.a(series);
        }
        // The limit series is drawn in white.
        if (showLimit) {
            com.jjoe64.graphview.b.a limitStyle = new com.jjoe64.graphview.b.a(getContext().getResources()
                    .getColor(R.color.White), 2, 1);
            graphView.a(new com.jjoe64.graphview.b("Limit", limitStyle, limitValues));
        }
        graphView.c().c(Color.parseColor("#c3c3bb"));
        graphView.c().b(Color.parseColor("#c3c3bb"));
        graphView.c().a(Color.parseColor("#c3c3bb"));
        graphView.c().a(getResources().getDimension(R.dimen.graph_text_size));
        graphView.a(getCtrl().getGameContext().getNumCardsAtStart() != 1);
        // The helper series is a single transparent entry at x 0, y +10 for win type 2 and -10
        // otherwise, so the graph data reaches the same range as the vertical labels.
        if (further10) {
            data = new GraphView.c[1][];
            data[0] = new GraphView.c[1];
            if (gameContext.getGameRules().getWinType() == 2) {
                offset = maxValue;
            } else {
                offset = -maxValue;
            }
            data[0][0] = new GraphView.c(0, offset);
            styles = new com.jjoe64.graphview.b.a[1];
            styles[0] = new com.jjoe64.graphview.b.a(ViewUtils.getColorCompat(getContext(), R.color.transparent), 1);
            series = new com.jjoe64.graphview.b("Fake", styles[0], data[0]);
            graphView.a(series);
        }
        // Win types 1 and 0 were negated above, so their labels are built as the positive variant.
        boolean positive = gameContext.getGameRules().getWinType() == 1
                || gameContext.getGameRules().getWinType() == 0;
        graphView.a(getVerticalLabels(maxValue, positive));
        // For win type 0 with a visible limit, the horizontal labels are rebuilt to cover maximum
        // × 5 + 1 positions, so the axis reaches the limit line.
        if (gameContext.getGameRules().getWinType() == 0 && showLimit) {
            labels.clear();
            int end = gameContext.getGameRules().getNumMaxPointsOrRounds() * 5;
            for (i = 0; i <= end; i++) {
                if (getCtrl().getPointManager().getGameRounds().isEmpty()) {
                    player = getCtrl().getGameContext().getDealer();
                } else {
                    if (getCtrl().getPointManager().getGameRounds().size() > i) {
                        player = getCtrl().getPointManager().getGameRounds().get(i).getDealer();
                    } else {
                        player = null;
                    }
                }
                // Positions 0, 5, 10 give "1", "2", "3"; a position beyond the recorded rounds
                // gets no dealer and so the -1 colour from getPlayerCtrlColor.
                if (i % 5 == 0 && i < end) {
                    labels.add(new com.jjoe64.graphview.a(Integer.toString(i / 5 + 1), getPlayerCtrlColor(player)));
                } else {
                    labels.add(new com.jjoe64.graphview.a(""));
                }
            }
        }
        // Legends are updated for players 0 to 3 without a size check, so the player list must
        // hold at least four players.
        updateGraphLegendPlayerName(gameContext.getPlayerCtrlList().get(0));
        updateGraphLegendPlayerName(gameContext.getPlayerCtrlList().get(1));
        updateGraphLegendPlayerName(gameContext.getPlayerCtrlList().get(2));
        updateGraphLegendPlayerName(gameContext.getPlayerCtrlList().get(3));
        graphView.a(labels.toArray(new com.jjoe64.graphview.a[labels.size()]));
        graphView.a(labels.size());

        // The previous graph is removed first, so repeated updates keep exactly one graph in the
        // layout.
        layout.removeAllViews();
        /* add graph view to layout */
        layout.addView(graphView);
    }

    /**
     * @method private int getPlayerCtrlColor(PlayerController ctrl)
     * @description Gets the color for a player
     * @param ctrl
     */
    private int getPlayerCtrlColor(PlayerController ctrl) {
        // Colour by index in the player list, matching the line styles; a null player or an index
        // outside 0..3 returns -1.
        int colorIndex;
        if (ctrl != null) {
            colorIndex = gameView.getGameCtrl().getGameContext().getPlayerCtrlIndex(ctrl);
            switch (colorIndex) {
            case 0:
                return ViewUtils.getColorCompat(getContext(), R.color.GoodColor);
            case 1:
                return ViewUtils.getColorCompat(getContext(), R.color.orange4);
            case 2:
                return ViewUtils.getColorCompat(getContext(), R.color.FailedColor);
            case 3:
                return ViewUtils.getColorCompat(getContext(), R.color.LightBlue);
            }
        }
        return -1;
    }

    /**
     * @method private int getGraphOffset(int pos, int maxValue)
     * @description Gets the graph offset to prevent lines overlapping
     * @param pos
     * @param maxValue
     */
    private float getGraphOffset(int pos, int maxValue) {
        // Player 0 stays on its value while players 1, 2 and 3 are raised by 0.04, 0.08 and 0.12;
        // with offset 0 player 3 starts at y 0.12.
        switch (pos) {
        case 1:
            return 0.04f;
        case 2:
            return 0.08f;
        case 3:
            return 0.12f;
        case 0:
        default:
            return 0;
        }
    }

    /**
     * @method private void updateGraphLegendPlayerName(PlayerController ctrl)
     * @description Update name for a player
     */
    private void updateGraphLegendPlayerName(PlayerController ctrl) {
        getGraphLegendTextView(ctrl).setText(
                PlayerNames.getTruncatedName(getContext(), ctrl.getPlayerName(), 10) + " : "
                        + gameView.getGameCtrl().getPointManager().getPoints(ctrl));
    }

    /**
     * @method private String[] getVerticalLabels(int maxValue, boolean positive)
     * @description Gets vertical label for graph
     */
    private String[] getVerticalLabels(int maxValue, boolean positive) {
        // Label count depends on the scale: 2 below 10, 3 for exactly 10, 4 between 10 and 20, and
        // the maxValue % 5 test above 20.
        int numValues;
        if (maxValue < 10) {
            // Less than 10, then 2 values
            numValues = 2;
        } else if (maxValue <= 10) {
            // Exactly 10, then 3 values
            numValues = 3;
        } else if (maxValue >= 20) {
            // 20 or more, then 4 or 5 values
            int mod5 = (maxValue % 5);
            if (mod5 < 250 || mod5 > 750) {
                numValues = 5;
            } else {
                numValues = 4;
            }
        } else {
            // Between 10 and 20, then 4 values
            numValues = 4;
        }
        String[] returnValue = new String[numValues];
        int i;
        // Positive labels run from "0" upward; maxValue 10 gives 3 labels "0", "5", "10" using
        // integer division.
        if (positive) {
            for (i = numValues - 1; i > 0; i--) {
                returnValue[i] = Integer.toString(i * maxValue / (numValues - 1));
            }
            returnValue[0] = "0";
        } else {
            // Otherwise labels run from maxValue down with an empty last entry; maxValue 10 gives
            // "10", "5", "".
            returnValue[numValues - 1] = "";
            for (i = 0; i < numValues - 1; i++) {
                returnValue[i] = Integer.toString(maxValue * (numValues - 1 - i) / (numValues - 1));
            }
        }
        return returnValue;
    }

    /**
     * @method private void updateStatsPanel()
     * @description Update stats panel
     */
    private void updateStatsPanel() {
        // Posted so the stats, which walk every round, are computed after the current layout work;
        // the runnable holds only weak references.
        post(new UpdateStatsRunnable(this, gameView));
    }

    /**
     * @method private String getTotalAndPercentValue(int part, int numRounds)
     * @description Gets a text to show the user total and ratio of rounds lost
     * @param numRounds
     * @param part
     */
    private String getTotalAndPercentValue(int part, int numRounds) {
        // The percentage uses integer division before formatting: part 1 of 3 rounds gives 33 and
        // part 1 of 20 gives "05"; zero rounds shows "-- " and avoids dividing by zero.
        return getContext().getString(R.string.stats_total_and_percent, Long.toString(part),
                Integer.toString(numRounds), numRounds == 0 ? "-- " : formatPercentForFloat(part * 100 / numRounds));
    }

    /**
     * @method private int getTotalAndPercentTextColor(int part, int numRounds)
     * @description Gets the color of the ratio
     * @param numRounds
     * @param part
     */
    private int getTotalAndPercentTextColor(int part, int numRounds) {
        // Ratio 0.45 or more is the failed colour, above 0.25 orange, 0.15 or less the good
        // colour, and anything else, including zero rounds, grey; 2 of 10 (0.2) stays grey.
        if (numRounds > 0) {
            double ratio = ((float) part) / numRounds;
            if (ratio >= 0.45) {
                return ViewUtils.getColorCompat(getContext(), R.color.FailedColor);
            } else if (ratio > 0.25) {
                return ViewUtils.getColorCompat(getContext(), R.color.orange4);
            } else if (ratio <= 0.15) {
                return ViewUtils.getColorCompat(getContext(), R.color.GoodColor);
            }
        }
        return ViewUtils.getColorCompat(getContext(), R.color.grey05);
    }

    /**
     * @method private String formatPercentForFloat(double percent)
     * @description Format a float number
     * @param percent
     */
    private String formatPercentForFloat(double percent) {
        // No grouping, no decimals and at least two integer digits, so 5 becomes "05" and 100
        // stays "100".
        DecimalFormat decim = new DecimalFormat();
        decim.setGroupingUsed(false);
        decim.setMaximumFractionDigits(0);
        decim.setMinimumFractionDigits(0);
        decim.setMinimumIntegerDigits(2);
        return decim.format(percent);
    }

    /**
     * @method private static int getReflectedTextViewId(String keyName, int index)
     * @description Defines the ID of a text view by field reflection
     * @param keyName Name of the key, used as a prefix
     * @param index the number of cards
     */
    private static int getReflectedTextViewId(String keyName, int index) {
        // Builds a field name of R.id: index 0 appends "AllRounds", 1 to 5 append "<n>Cards", and
        // any other index appends nothing; keyName "bot2Name" with index 3 gives "bot2Name3Cards"
        // and "bot2NameExcuse" with -1 stays as is.
        StringBuilder sb = new StringBuilder(20);
        sb.append(keyName);
        if (index == 0) {
            sb.append("AllRounds");
        } else if (index > 0 && index < 6) {
            sb.append(index).append("Cards");
        }
        try {
            // A missing id is logged and -1 is returned, so the caller's lookup of that view
            // fails.
            Field field = R.id.class.getField(sb.toString());
            return field.getInt(null);
        } catch (Throwable p) {
            Log.e("TAScorePanel", "Cannot get field : " + sb.toString(), p);
        }
        return -1;
    }

    /**
     * @method private void showGamePanel()
     * @description Show and/or highlights game panel
     */
    private void showGamePanel() {
        // The panel is switched only when it is not already visible, while the tab styling is
        // always refreshed.
        if (findViewById(R.id.scoreGamePanel).getVisibility() != View.VISIBLE) {
            showPanel(R.id.scoreGamePanel, R.id.scoreStatsPanel);
        }
        unSelectTab(R.id.tab_stats);
        selectTab(R.id.tab_detail);
    }

    /**
     * @method private void showStatsPanel()
     * @description Show and/or highlights stats panel
     */
    private void showStatsPanel() {
        // Same as showGamePanel with the two panels and tabs swapped.
        if (findViewById(R.id.scoreStatsPanel).getVisibility() != View.VISIBLE) {
            showPanel(R.id.scoreStatsPanel, R.id.scoreGamePanel);
        }
        unSelectTab(R.id.tab_detail);
        selectTab(R.id.tab_stats);
    }

    /**
     * @method private void showPanel(int idToShow, int idToHide)
     * @description Show a score panel and hide the other one
     * @param idToShow
     * @param idToHide
     */
    private void showPanel(int idToShow, int idToHide) {
        // The hidden panel may be absent from the layout, the shown one must exist; overlays and
        // dialogs are closed on every switch.
        View hide = findViewById(idToHide);
        if (hide != null) {
            hide.setVisibility(View.GONE);
        }
        findViewById(idToShow).setVisibility(View.VISIBLE);
        hideHelpView();
        closeOpenDialog();
    }

    /**
     * @method public void handleOnScoreButtonClick(View v)
     * @description Handle click on one of the score buttons
     * @param v
     */
    public void handleOnScoreButtonClick(View v) {
        // Any click first clears overlays and dialogs, so a new action never stacks on top of
        // them.
        hideHelpView();
        closeOpenDialog();
        int id = v.getId();
        if (id == R.id.scoreCloseButton) {
            handleCloseClick();
        } else if (id == R.id.foldHistoryButton) {
            handleFoldHistoryClick();
        } else if (id == R.id.tab_detail) {
            showGamePanel();
        } else if (id == R.id.tab_stats) {
            showStatsPanel();
        } else if (id == R.id.pointsMessageHelp) {
            // Handle click on advice button
            if (showingAdvices) {
                hideComputedPointsAdvices();
            } else {
                showComputedPointsAdvices();
            }
        } else if (id == R.id.shareScoreRow) {
            handleOnShareClick();
        } else if (v instanceof TextView) {
            id = ((View) v.getParent().getParent()).getId();
            if (id == R.id.playerRow) {
                handleRenamePlayer(0);
            } else if (id == R.id.firstOpponentRow) {
                handleRenamePlayer(1);
            } else if (id == R.id.secondOpponentRow) {
                handleRenamePlayer(2);
            } else if (id == R.id.thirdOpponentRow) {
                handleRenamePlayer(3);
            }
        }
    }

    /**
     * @method private void showComputedPointsAdvices()
     * @description Show the closing advices for score
     */
    private void showComputedPointsAdvices() {
        // Advice rows are added only when the point manager has one, but the icon and flag switch
        // either way.
        if (gameView == null) {
            return;
        }
        Advice advice = gameView.getGameCtrl().getPointManager().getComputedPointAdvice();
        if (advice != null) {
            com.valtavik.ta.util.ViewUtils.populateAdvice(gameView.getActivity(), advice, (TableLayout) findViewById(R.id.scoreTextContainer));
        }
        ((ImageView) findViewById(R.id.pointsMessageHelp)).setImageResource(R.drawable.moins);
        showingAdvices = true;
    }

    /**
     * @method private void hideComputedPointsAdvices()
     * @description Hide the closing advices for score
     */
    private void hideComputedPointsAdvices() {
        // Walks from the last child backwards and removes only the trailing run tagged
        // "TAScorePanel", stopping at the first untagged child, so advice rows must be the last
        // children and carry that tag.
        ViewGroup scoreView = (ViewGroup) findViewById(R.id.scoreTextContainer);
        for (int i = scoreView.getChildCount() - 1; i >= 0; i--) {
            View childAtIndex = scoreView.getChildAt(i);
            if ("TAScorePanel".equals(childAtIndex.getTag())) {
                scoreView.removeView(childAtIndex);
            } else {
                break;
            }
        }
        ((ImageView) findViewById(R.id.pointsMessageHelp)).setImageResource(R.drawable.plus);
        showingAdvices = false;
    }

    /**
     * @method private void handleOnShareClick()
     * @description Handles on share button click
     */
    private void handleOnShareClick() {
        // Sharing needs both the game view and its activity.
        if (gameView == null) {
            return;
        }
        TAAbstractActivity activity = gameView.getActivity();
        if (activity == null) {
            return;
        }
        int gameScore = getCtrl().getPointManager().getComputedPlayerPoints();
        String defaultShareMessage;
        String keyAddon;
        GamesHelper helper = activity.getAchievements();
        int bestScore = gameScore;
        // The stored best for the current rule count replaces the game score only when a player id
        // exists.
        if (helper != null && helper.getPlayerIdOrDefault() != null) {
            bestScore = helper.getPlayerIdOrDefault().getBestStat(getCtrl().getRuleCount());
        }
        // The record wording is added only for a strictly higher score; an equal score gets none.
        if (gameScore > bestScore) {
            defaultShareMessage = gameView.getActivity().getString(R.string.newRecord);
        } else {
            defaultShareMessage = "";
        }
        // Rule count 1 maps to winType2, 2 to winType1, 3 to winType3 and 0 to winType4; other
        // counts add no mode text.
        switch (getCtrl().getRuleCount()) {
        case 1:
            keyAddon = getContext().getText(R.string.winType2).toString();
            break;
        case 2:
            keyAddon = getContext().getText(R.string.winType1).toString();
            break;
        case 3:
            keyAddon = getContext().getText(R.string.winType3).toString();
            break;
        case 0:
            keyAddon = getContext().getText(R.string.winType4).toString();
            break;
        default:
            keyAddon = "";
        }
        // The share message takes the score, the record wording and the mode text, in that order.
        String shareMessage = activity.getString(R.string.shareScoreMessage, Integer.toString(gameScore),
                defaultShareMessage, keyAddon);
        // A failed capture gives a null file, and the share then goes out with a null image URI.
        File bitmapFile = createScorePanelBitmap();
        Uri fileUri = null;
        if (bitmapFile != null) {
            fileUri = Uri.fromFile(bitmapFile);            
        }
        List<String> disabled = ActionUtils.sharePackages;
        ActionUtils.shareToGooglePlus(activity, shareMessage, fileUri);
    }
    
    /**
     * @method public File createScorePanelBitmap()
     * @description Create a temporary bitmap file for the score panel
     */
    public File createScorePanelBitmap() {
        // Each capture gets a new PNG name in the temp directory from the current time in
        // milliseconds.
        File saveBitmap = null;
        try {
            saveBitmap = new File(FileUtils.getTempDirectory(), "temp_" + System.currentTimeMillis() + ".png");
            ViewGroup content = (ViewGroup) findViewById(R.id.scoreGamePanelContent);
            // The share row is hidden and a flat background is set so the saved image shows only
            // the score content on a solid colour.
            content.findViewById(R.id.shareScoreRow).setVisibility(View.GONE);
            Drawable baseBackground = content.getBackground();
            content.setBackgroundColor(Color.parseColor("#656565"));
            try {
                ViewUtils.saveViewAsImage(content, saveBitmap, getContext().getString(R.string.app_name));
            } finally {
                ViewUtils.setBackground(content, baseBackground);
                content.findViewById(R.id.shareScoreRow).setVisibility(View.VISIBLE);
            }
        } catch (Throwable e) {
            Log.e("TAScorePanel", "Cannot write image", e);
            saveBitmap = null;
        }
        return saveBitmap;
    }

    /**
     * @method private void handleRenamePlayer(int numPlayer)
     * @description Renames a player
     * @param numPlayer Number of player
     */
    private void handleRenamePlayer(final int numPlayer) {
        try {
            // The player is taken by list index; index 0 is prompted as the human player and the
            // others as bots.
            final PlayerController ctrl = gameView.getGameCtrl().getGameContext().getPlayerCtrlList().get(numPlayer);
            final ButtonDialog renameDialog = new ButtonDialog(getContext(), com.valtavik.ta.util.ViewUtils.getTransparentTheme(), false);
            renameDialog.setMessage((numPlayer == 0) ? R.string.setPlayerName : R.string.setBotName);
            renameDialog.setFullWidth();
            Context tempContext = getContext();
            final EditText edit = new EditText(tempContext);
            edit.setSingleLine(true);
            renameDialog.setFullWidth();
            renameDialog.setCustomView(edit);
            // The field is prefilled with the current name cut to 10 characters and fully selected
            // below, so typing replaces it.
            edit.setText(PlayerNames.getTruncatedPlayerName(getContext(), ctrl, 10));
            renameDialog.setYesButton(android.R.string.ok, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String newName = edit.getText().toString();
                    // Empty input and an unknown index are ignored; the dialog closes either way.
                    if (newName != null && !"".equals(newName) && getPrefKey() != null) {
                        gameView.getActivity().setStringSetting(getPrefKey(), newName);
                        renamePlayers();
                    }
                    renameDialog.dismiss();
                }

                /**
                 * @desciption Return the preference key to set player name
                 * @method private String getPrefKey()
                 */
                private String getPrefKey() {
                    // These preference keys match the keys that renamePlayers uses to find the
                    // label views, so index and key stay in step.
                    switch (numPlayer) {
                        case 0:
                            return "playerName";
                        case 1:
                            return "bot1Name";
                        case 2:
                            return "bot2Name";
                        case 3:
                            return "bot3Name";
                    }
                    return null;
                }
            });
            // Touches outside do not dismiss the dialog, so it closes only through its buttons.
            renameDialog.setCanceledOnTouchOutside(false);
            renameDialog.show();
            edit.selectAll();
            edit.requestFocus();
        } catch (Exception e) {
            // Any failure, such as an index beyond the player list, is logged and no dialog is
            // shown.
            Log.e("TAScorePanel", "Cannot open rename dialog");
        }
    }

    /**
     * @method private void renamePlayers()
     * @description Updates players names in score panel
     */
    private void renamePlayers() {
        // Refreshes every place a player name appears without recomputing scores or stats.
        if (gameView == null) {
            return;
        }
        try {
            for (int i = 0; i < gameView.getGameCtrl().getGameContext().getPlayerCtrlList().size(); i++) {
                PlayerController ctrl = gameView.getGameCtrl().getGameContext().getPlayerCtrlList().get(i);
                updatePlayerName(ctrl);
                updateGraphLegendPlayerName(ctrl);
                String keyName;
                String keyNameExcuse;
                if (i == 0) {
                    keyName = "playerName";
                    keyNameExcuse = "playerNameExcuse";
                } else {
                    // Bots use their list index in the key, so player 2 maps to "bot2Name" and
                    // "bot2NameExcuse".
                    keyName = "bot" + i + "Name";
                    keyNameExcuse = "bot" + i + "NameExcuse";
                }
                String truncatedPlayerName = PlayerNames.getTruncatedPlayerName(getContext(), ctrl, 10);
                // Index -1 adds no suffix, so the excuse label id is looked up by the bare key
                // name.
                findTextViewById(getReflectedTextViewId(keyNameExcuse, -1)).setText(truncatedPlayerName);
                // Indexes 0 to 5 cover the all-rounds label and the 1- to 5-card labels built by
                // getReflectedTextViewId.
                for (int j = 0; j < 6; j++) {
                    int viewId = getReflectedTextViewId(keyName, j);
                    findTextViewById(viewId).setText(truncatedPlayerName);
                }
                // Null values and -1 colour change only the row labels and leave the numbers and
                // highlights.
                updateRowValue(R.id.excuseRow1, R.id.excuseRow2, i, truncatedPlayerName, null, -1);
                updateRowValue(R.id.cleanRoundRow1, R.id.cleanRoundRow2, i, truncatedPlayerName, null, -1);
                updateRowValue(R.id.cumulatedBetsRow1, R.id.cumulatedBetsRow2, i, truncatedPlayerName, null, -1);
                updateRowValue(R.id.lossAsDealerRow1, R.id.lossAsDealerRow2, i, truncatedPlayerName, null, -1);
                updateRowValue(R.id.cleanRoundsStreakRow1, R.id.cleanRoundsStreakRow2, i, truncatedPlayerName, null, -1);
                updateRowValue(R.id.winAloneRow1, R.id.winAloneRow2, i, truncatedPlayerName, null, -1);
                updateRowValue(R.id.leaderPositionRow1, R.id.leaderPositionRow2, i, truncatedPlayerName, null, -1);
            }
        } catch (Exception e) {
            Log.e("TAScorePanel", "Cannot rename player", e);
        }
    }

    /**
     * @method protected void updatePlayerName(PlayerController ctrl)
     * @description Update score panel name
     * @param ctrl Controller of the current player
     */
    protected void updatePlayerName(PlayerController ctrl) {
        String truncatedPlayerName;
        // Longer names fit on bigger screens: the full name on extra-large screens, 25 characters
        // on large, 20 on other tablets and 6 on phones.
        if (ScreenUtils.isXLargeScreen(getContext())) {
            truncatedPlayerName = PlayerNames.getPlayerName(getContext(), ctrl);
        } else if (ScreenUtils.isLargeScreen(getContext())) {
            truncatedPlayerName = PlayerNames.getTruncatedPlayerName(getContext(), ctrl, 25);
        } else if (ScreenUtils.isTablet(getContext())) {
            truncatedPlayerName = PlayerNames.getTruncatedPlayerName(getContext(), ctrl, 20);
        } else {
            truncatedPlayerName = PlayerNames.getTruncatedPlayerName(getContext(), ctrl, 6);
        }
        getNameTextView(ctrl).setText(truncatedPlayerName);
    }

    /**
     * @method private void handleFoldHistoryClick()
     * @description Handle fold history button click
     */
    private void handleFoldHistoryClick() {
        // Repeated clicks are ignored until onShow resets the flag.
        if (showingHistory || gameView == null) {
            return;
        }
        showingHistory = true;
        // Ads are moved to the next activity and the controller is placed on the application
        // object before the history activity starts.
        AdsManager.moveAdsActivity(gameView.getActivity());
        gameView.getActivity().getTarotApplication().setGameCtrl(gameView.getGameCtrl());
        Intent intent = new Intent(getContext(), FoldHistoryActivity.class);
        /* Do not keep the history activity in the back stack */
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        gameView.getActivity().startActivityForResult(intent, 0);
    }

    /**
     * @method public void onResume()
     * @description Called when resuming application, recreates the ads
     */
    public void onResume() {
        // Ads are recreated when the app resumes, with the same layout rules as on show.
        createScorePanelAds();
    }

    /**
     * @method private handleCloseClick()
     * @description Handle close button click
     */
    private void handleCloseClick() {
        // Ignored while the history is open or once a close was already handled in this showing.
        if (showingHistory || continueClicked) {
            return;
        }
        continueClicked = true;
        // leaveGame runs only when the game view is playable or the panel came from the pause
        // menu; otherwise the click is used up without effect.
        if (gameView != null && (gameView.isPlayable() || isFromPauseMenu())) {
            gameView.leaveGame(fromPauseMenu);
        }
    }

    /**
     * Update the score panel views
     */
    protected void updateScorePanel() {
        // Position rows
        int numPlayer = getCtrl().getGameContext().getPlayerCtrlList().size();
        // A copy is sorted so the game context's own player order is left untouched.
        List<PlayerController> playerList = new ArrayList<PlayerController>(getCtrl().getGameContext().getPlayerCtrlList());
        // Sort the player list
        Collections.sort(playerList, new PlayerCtrlPositionComparator(getCtrl()));
        // Update content
        TAGameRound lastRound;
        // Last and second-to-last rounds are used below to decide whether a result sign should
        // appear.
        LinkedList<TAGameRound> rounds = getCtrl().getPointManager().getGameRounds();
        if (rounds.isEmpty()) {
            lastRound = null;
        } else {
            lastRound = rounds.getLast();
        }
        TAGameRound gameRoundSecondToLast;
        if (rounds.size() < 2) {
            gameRoundSecondToLast = null;
        } else {
            gameRoundSecondToLast = rounds.get(rounds.size() - 2);
        }
        // Holds the previous player's position so ties can be shown as a dash.
        int previousPositionValue = -1;
        for (int i = 0; i < numPlayer; i++) {
            PlayerController playerCtrl = playerList.get(i);
            ViewGroup row = getPlayerRow(playerCtrl);
            View rowLine = getPlayerRowLine(playerCtrl);
            // Each row and its separator line are removed and appended again in ranking order,
            // leaving them at the end of their parent sorted by position.
            ViewGroup parent = (ViewGroup) row.getParent();
            parent.removeView(row);
            parent.removeView(rowLine);
            parent.addView(row);
            parent.addView(rowLine);
            // Only the human player's row gets the highlight background.
            if (!playerCtrl.isAi()) {
                row.setBackgroundColor(ViewUtils.getColorCompat(getContext(), R.color.ScorePlayerLineBackColor));
            }
            int pointsInt = getCtrl().getPointManager().getPoints(playerCtrl);
            // With animations the total starts from the previous points and slides to the current
            // ones below.
            if (isShowAnimations()) {
                pointsInt = getCtrl().getPointManager().getLastPoints(playerCtrl);
            }
            // A player sharing the previous player's position shows " -" instead of a rank;
            // positions 1, 2, 2, 4 display "1.", "2.", " -", "4.".
            int playerPosition = getCtrl().getPointManager().getPosition(playerCtrl);
            StringBuilder positionBuilder = new StringBuilder(20);
            // If we have a equality, show a dash
            if (previousPositionValue != -1 && previousPositionValue == playerPosition) {
                // Display a dash
                positionBuilder.append(" -");
            } else {
                positionBuilder.append(Integer.toString(i + 1)).append(".");
            }
            getPositionTextView(playerCtrl).setText(positionBuilder);
            updatePlayerName(playerCtrl);
            // INVISIBLE instead of GONE keeps the dealer marker's space so names stay aligned.
            if (getCtrl().getGameContext().getDealer() == playerCtrl) {
                getDealerImageView(playerCtrl).setVisibility(View.VISIBLE);
            } else {
                getDealerImageView(playerCtrl).setVisibility(View.INVISIBLE);
            }
            // Eliminated players get empty fold and bet cells.
            if (getCtrl().getAlivePlayers().contains(playerCtrl)) {
                getFoldTextView(playerCtrl).setText(
                        String.format(Locale.getDefault(), "%d", getCtrl().getGameContext().getFoldWon(playerCtrl)));
            } else {
                getFoldTextView(playerCtrl).setText("");
                getBetTextView(playerCtrl).setText("");
            }
            TextSwitcher totalView = getTotalTextView(playerCtrl);
            // The switcher needs exactly two children to swap between; any other count is cleared
            // and rebuilt by the factory.
            if (totalView.getChildCount() != 2) {
                totalView.removeAllViews();
                totalView.setFactory(new TextViewFactory(getContext(), R.style.ScoreContentText));
            }
            // Animations are removed first so the starting value is set instantly.
            totalView.setInAnimation(null);
            totalView.setOutAnimation(null);
            totalView.setText(Integer.toString(pointsInt));
            int newPointsInt = getCtrl().getPointManager().getPoints(playerCtrl);
            // The second setText animates from the old to the new total; it runs only when
            // animations are on and the value changed.
            if (isShowAnimations() && newPointsInt != pointsInt) {
                Animation nextAnim;
                Animation prevAnim;
                // Rising points for win type 2 or falling points for other win types slide down;
                // the opposite case slides up.
                if ((newPointsInt > pointsInt && getCtrl().getGameContext().getGameRules().getWinType() == 2)
                        || (newPointsInt < pointsInt && getCtrl().getGameContext().getGameRules().getWinType() != 2)) {
                    nextAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
                    prevAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down_to_bottom);
                    prevAnim.setStartTime(700L);
                } else {
                    nextAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
                    prevAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_to_top);
                    prevAnim.setStartTime(700L);
                }
                totalView.setInAnimation(nextAnim);
                totalView.setOutAnimation(prevAnim);
                totalView.setText(Integer.toString(getCtrl().getPointManager().getPoints(playerCtrl)));
            }
            getNameTextView(playerCtrl).setOnClickListener(buttonClickListener);
            // For win type 3 a player at zero gets the cross: it slides in if the previous points
            // were positive and otherwise simply appears.
            if (getCtrl().getGameContext().getGameRules().getWinType() == 3 && newPointsInt == 0) {
                // Show cross image
                getCrossImageView(playerCtrl).clearAnimation();
                if (getCtrl().getPointManager().getLastPoints(playerCtrl) > 0) {
                    showImage(getCrossImageView(playerCtrl), false);
                } else {
                    getCrossImageView(playerCtrl).setVisibility(View.VISIBLE);
                }
            }
            previousPositionValue = playerPosition;
        }
        // Each bet entry refreshes the bet text and clears both signs before deciding whether to
        // show one.
        for (TABetHistory tab : getCtrl().getGameContext().getBetList()) {
            PlayerController player = getCtrl().getGameContext().getPlayerCtrl(tab.getPlayer());
            getBetTextView(player).setText(Integer.toString(tab.getBet()));
            ViewUtils.setTextAppearanceCompat(getBetTextView(player), R.style.ScoreContentText);
            // Default: no check based on score
            getGoodScoreImageView(player).setVisibility(View.INVISIBLE);
            getGoodScoreImageView(player).clearAnimation();
            getBadScoreImageView(player).setVisibility(View.INVISIBLE);
            getBadScoreImageView(player).clearAnimation();
            // Missing rounds count as 0 points, and with fewer than two rounds the previous points
            // equal the last points, so no change is detected.
            int lastRoundPoints;
            if (lastRound != null) {
                lastRoundPoints = lastRound.getScoreMap().get(player);
            } else {
                lastRoundPoints = 0;
            }
            int gameRoundSecondToLastPoints;
            if (gameRoundSecondToLast != null) {
                gameRoundSecondToLastPoints = gameRoundSecondToLast.getScoreMap().get(player);
            } else {
                gameRoundSecondToLastPoints = lastRoundPoints;
            }
            // Result signs and coloured folds are only shown after a round, not when opened from
            // the pause menu.
            if (!isFromPauseMenu()) {
                if (getCtrl().getGameContext().getFoldWon(player) != tab.getBet()) {
                    // Failed
                    ViewUtils.setTextAppearanceCompat(getFoldTextView(player), R.style.FailedScoreContentText);
                    // On the first round, outside win type 2, a missed bet forces the previous
                    // points to -1 so the failed sign can appear.
                    if (gameRoundSecondToLast == null && getCtrl().getGameContext().getGameRules().getWinType() != 2) {
                        gameRoundSecondToLastPoints = -1;
                    }
                    // The failed sign needs a points change, and for win type 3 it also needs
                    // non-zero points, so a player at zero shows only the cross.
                    if (lastRoundPoints != gameRoundSecondToLastPoints
                            && (getCtrl().getGameContext().getGameRules().getWinType() != 3 || lastRoundPoints != 0)) {
                        // Failed sign
                        showImage(getBadScoreImageView(player), false);
                    }
                } else if (getCtrl().getGameContext().getGameRules().getWinType() == 2
                        && getCtrl().getGameContext().getFoldWon(player) == tab.getBet()
                        && getCtrl().getGameContext().getFoldWon(player) > 0) {
                    // Succeed by having natural bet = tried bet
                    ViewUtils.setTextAppearanceCompat(getFoldTextView(player), R.style.GoodScoreContentText);
                    // Win type 2 counts a met, non-zero bet as success; the sign appears only if
                    // the points changed.
                    if (lastRoundPoints != gameRoundSecondToLastPoints) {
                        // Show succeed sign
                        showImage(getGoodScoreImageView(player), true);
                    }
                } else if (lastRound != null && lastRound.getPlayerWonBackALife() == player) {
                    // Succeed
                    ViewUtils.setTextAppearanceCompat(getFoldTextView(player), R.style.GoodScoreContentText);
                    ViewUtils.setTextAppearanceCompat(getBetTextView(player), R.style.GoodScoreContentText);
                    // The player who won back a life gets green folds and bet, plus a sign if the
                    // points changed.
                    if (lastRoundPoints != gameRoundSecondToLastPoints) {
                        // Show succeed sign
                        showImage(getGoodScoreImageView(player), true);
                    }
                } else {
                    // Default
                    ViewUtils.setTextAppearanceCompat(getFoldTextView(player), R.style.ScoreContentText);
                }
            } else {
                // Default
                ViewUtils.setTextAppearanceCompat(getFoldTextView(player), R.style.ScoreContentText);
            }
        }
        // The message is shown only after a real round whose last round records a player winning
        // back a life, with distinct wording for the human player.
        if (!isFromPauseMenu() && lastRound != null && lastRound.getPlayerWonBackALife() != null) {
            findTextViewById(R.id.winBackALifeMessage).setVisibility(View.VISIBLE);
            if (lastRound.getPlayerWonBackALife().isAi()) {
                findTextViewById(R.id.winBackALifeMessage).setText(
                        getContext().getString(R.string.wonBackALife,
                                PlayerNames.getTruncatedPlayerName(getContext(), lastRound.getPlayerWonBackALife(), 10)));
            } else {
                findTextViewById(R.id.winBackALifeMessage).setText(getContext().getString(R.string.youWonBackALife));
            }
        } else {
            findTextViewById(R.id.winBackALifeMessage).setVisibility(View.GONE);
        }
    }

    /**
     * @method private Animation getMoveToTopAnimation()
     * @description Get the move to top animation object (Animation cache)
     */
    private Animation getMoveToTopAnimation() {
        // Created once with a 600 ms start offset and a 700 ms duration; fillAfter keeps the image
        // at its end position, and reset rewinds the shared instance before each use.
        if (moveArrowToTop == null) {
            moveArrowToTop = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
            moveArrowToTop.setStartTime(600);
            moveArrowToTop.setDuration(700);
            moveArrowToTop.setFillAfter(true);
        }
        moveArrowToTop.reset();
        return moveArrowToTop;
    }

    /**
     * @method private Animation getMoveToBottomAnimation()
     * @description Get the move to bottom animation object (Animation cache)
     */
    private Animation getMoveToBottomAnimation() {
        if (moveArrowToBottom == null) {
            moveArrowToBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
            moveArrowToBottom.setStartTime(600);
            moveArrowToBottom.setDuration(700);
            moveArrowToBottom.setFillAfter(true);
        }
        moveArrowToBottom.reset();
        return moveArrowToBottom;
    }

    /**
     * Shows a ViewImage with or without animation
     * @param imageView Image View to show
     * @param up Is the image to be sown with an animation to top or bottom
     */
    private void showImage(ImageView imageView, boolean up) {
        // Animated signs rely on the animation to reveal them; without animations the image is
        // just made visible.
        if (isShowAnimations()) {
            imageView.startAnimation(up ? getMoveToTopAnimation() : getMoveToBottomAnimation());
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @method protected TextView getPositionTextView(PlayerController ctrl)
     * @description Gets the position text view
     * @param ctrl
     */
    protected TextView getPositionTextView(PlayerController ctrl) {
        // The row getters below all rely on the fixed child index constants and return views of
        // the row bound to the player's list index.
        return (TextView) getPlayerRow(ctrl).getChildAt(POSITION_TEXT_CHILD_INDEX);
    }
    
    /**
     * @method protected TextView getNameTextView(PlayerController ctrl)
     * @description Gets the name text view
     * @param ctrl
     */
    protected TextView getNameTextView(PlayerController ctrl) {
        return (TextView) ((ViewGroup) getPlayerRow(ctrl).getChildAt(NAME_TEXT_CHILD_INDEX)).getChildAt(0);
    }
    
    /**
     * @method protected TextView getDealerImageView(PlayerController ctrl)
     * @description Gets the dealer view
     * @param ctrl
     */
    protected TextView getDealerImageView(PlayerController ctrl) {
        return (TextView) ((ViewGroup) getPlayerRow(ctrl).getChildAt(NAME_TEXT_CHILD_INDEX)).getChildAt(1);
    }
    
    /**
     * @method protected TextView getBetTextView(PlayerController ctrl)
     * @description Gets the bet text view
     * @param ctrl
     */
    protected TextView getBetTextView(PlayerController ctrl) {
        return (TextView) getPlayerRow(ctrl).getChildAt(BET_TEXT_CHILD_INDEX);
    }
    
    /**
     * @method protected TextView getFoldTextView(PlayerController ctrl)
     * @description Gets the fold text view
     * @param ctrl
     */
    protected TextView getFoldTextView(PlayerController ctrl) {
        return (TextView) getPlayerRow(ctrl).getChildAt(FOLD_TEXT_CHILD_INDEX);
    }
    
    /**
     * @method protected TextSwitcher getTotalTextView(PlayerController ctrl)
     * @description Gets the total text view
     * @param ctrl
     */
    protected TextSwitcher getTotalTextView(PlayerController ctrl) {
        return (TextSwitcher) getPlayerRow(ctrl).getChildAt(TOTAL_TEXT_CHILD_INDEX);
    }
    
    /**
     * @method protected ImageView getCrossImageView(PlayerController ctrl)
     * @description Gets the cross image view
     * @param ctrl
     */
    protected ImageView getCrossImageView(PlayerController ctrl) {
        return (ImageView) ((ViewGroup) getPlayerRow(ctrl).getChildAt(GOOD_BAD_SCORE_FRAME_INDEX)).getChildAt(2);
    }

    /**
     * @method protected ImageView getGoodScoreImageView(PlayerController ctrl)
     * @description Gets the good score image view
     * @param ctrl
     */
    protected ImageView getGoodScoreImageView(PlayerController ctrl) {
        return (ImageView) ((ViewGroup) getPlayerRow(ctrl).getChildAt(GOOD_BAD_SCORE_FRAME_INDEX)).getChildAt(0);
    }
    
    /**
     * @method protected ImageView getBadScoreImageView(PlayerController ctrl)
     * @description Gets the bad score image view
     * @param ctrl
     */
    protected ImageView getBadScoreImageView(PlayerController ctrl) {
        return (ImageView) ((ViewGroup) getPlayerRow(ctrl).getChildAt(GOOD_BAD_SCORE_FRAME_INDEX)).getChildAt(1);
    }

    /**
     * @method protected TextView getGraphLegendTextView(PlayerController ctrl)
     * @description Gets the graph legend text view
     * @param ctrl
     */
    protected TextView getGraphLegendTextView(PlayerController ctrl) {
        // Legend views are bound by player list index; players outside 0..3 get null.
        switch (getCtrl().getGameContext().getPlayerCtrlList().indexOf(ctrl)) {
        case 0:
            return (TextView) findViewById(R.id.graphaPlayerLegend);
        case 1:
            return (TextView) findViewById(R.id.graphaBot1Legend);
        case 2:
            return (TextView) findViewById(R.id.graphaBot2Legend);
        case 3:
            return (TextView) findViewById(R.id.graphaBot3Legend);
        }
        return null;
    }

    /**
     * @method protected ViewGroup getPlayerRow(PlayerController ctrl)
     * @description Get the row for a player by controller
     * @param ctrl
     */
    protected ViewGroup getPlayerRow(PlayerController ctrl) {
        // Rows are bound by list index, not by ranking; updateScorePanel reorders them visually
        // instead.
        switch (getCtrl().getGameContext().getPlayerCtrlList().indexOf(ctrl)) {
        case 0:
            return (ViewGroup) findViewById(R.id.playerRow);
        case 1:
            return (ViewGroup) findViewById(R.id.firstOpponentRow);
        case 2:
            return (ViewGroup) findViewById(R.id.secondOpponentRow);
        case 3:
            return (ViewGroup) findViewById(R.id.thirdOpponentRow);
        }
        return null;
    }

    /**
     * @method protected View getPlayerRowLine(PlayerController ctrl)
     * @description Gets the row line for a player
     * @param ctrl
     */
    protected View getPlayerRowLine(PlayerController ctrl) {
        switch (getCtrl().getGameContext().getPlayerCtrlList().indexOf(ctrl)) {
        case 0:
            return findViewById(R.id.playerRowLine);
        case 1:
            return findViewById(R.id.firstOpponentRowLine);
        case 2:
            return findViewById(R.id.secondOpponentRowLine);
        case 3:
            return findViewById(R.id.thirdOpponentRowLine);
        }
        return null;
    }

    /**
     * @method protected TAGameCtrl getCtrl()
     * @description Gets controller
     */
    protected TAGameCtrl getCtrl() {
        // Requires gameView to be set; there is no null check.
        return gameView.getGameCtrl();
    }

    /**
     * @method private void unSelectTab(int tabId)
     * @description Unselect a tab
     * @param tabId
     */
    private void unSelectTab(int tabId) {
        // The indicator lookup uses -1 for tabs without an indicator, so the null check covers
        // that case.
        TextView tv = findTextViewById(tabId);
        tv.setBackgroundResource(R.drawable.score_grey_unselected_tab_background);
        tv.setTextColor(ViewUtils.getColorCompat(getContext(), R.color.Black));
        View indicatorView = findViewById(getIndicatorByTabId(tabId));
        if (indicatorView != null) {
            indicatorView.setBackgroundResource(R.drawable.indicatorback);
        }
    }

    /**
     * @method private void selectTab(int tabId)
     * @description Highlights a tab
     * @param tabId
     */
    private void selectTab(int tabId) {
        TextView tv = findTextViewById(tabId);
        tv.setBackgroundResource(R.drawable.score_grey_tab_background);
        tv.setTextColor(ViewUtils.getColorCompat(getContext(), R.color.White));
        View indicatorView = findViewById(getIndicatorByTabId(tabId));
        if (indicatorView != null) {
            indicatorView.setBackgroundResource(R.drawable.indicatorselectedback);
        }
        // From API 16 on, the top bar is brought to the front after a tab change so it stays drawn
        // above the panels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bringChildToFront(findViewById(R.id.scoreTopBar));
        }
    }

    /**
     * @method private int getIndicatorByTabId(int tabId)
     * @description Gets the indicator view id from the tab view id
     * @param tabId
     */
    private int getIndicatorByTabId(int tabId) {
        if (tabId == R.id.tab_detail) {
            return R.id.tab_detail_indicator;
        } else if (tabId == R.id.tab_stats) {
            return R.id.tab_stats_indicator;
        } else {
            return -1;
        }
    }
    
    /**
     * Convenience cast; the id must refer to a TextView.
     */
    public TextView findTextViewById(int id) {
        return (TextView) findViewById(id);
    }
    
    /**
     * @class private static class TAScorePlayerStats
     * @description Contains scores for each players
     */
    private static class TAScorePlayerStats {
        /**
         * Per-player counters filled by UpdateStatsRunnable; they are public because
         * checkBestValue reads and sets them by name through Class.getField.
         */
        public int numRounds;
        public int cumuledBets;
        public int bestCleanRoundsInARow;
        public int currentCleanRoundsInARow;
        public int numLostRounds;
        public int numRounds1Card;
        public int numLostRounds1Card;
        public int numRounds2Card;
        public int numLostRounds2Card;
        public int numRounds3Card;
        public int numLostRounds3Card;
        public int numRounds4Card;
        public int numLostRounds4Card;
        public int numRounds5Card;
        public int numLostRounds5Card;
        public int numCleanRounds;
        public int numRoundsWithExcuse;
        public int numPointsWon;
        public int numPointsLost;
        public int numRoundsAsDealer;
        public int numRoundsAsFirstPlayer;
        public int numPointsLostAsDealer;
        public int numPointsWonAsDealer;
        public int numWinAlone;
        public int numLeaderPosition;
        /**
         * Flags set only by checkBestValue on the one player with the unique best value of the
         * matching counter.
         */
        public boolean isLessRoundsWithExcuse;
        public boolean isBestCleanRounds;
        public boolean isBestCumulatedBets;
        public boolean isLessPointsLostAsDealer;
        public boolean isBestCleanRoundsInARow;
        public boolean isBestWinAlone;
        public boolean isBestLeaderPosition;
    }
    
    /**
     * @class private static class DelayedUpdateOnlineScoreRunnable
     * @description Updates online score
     */
    private static class DelayedUpdateOnlineScoreRunnable implements Runnable {

        /**
         * Weak reference so a pending post does not keep a discarded panel alive.
         */
        private WeakReference<ScorePanel> mScorePanelWeakReference;
        
        public DelayedUpdateOnlineScoreRunnable(ScorePanel scorePanel) {
            mScorePanelWeakReference = new WeakReference<ScorePanel>(scorePanel);
        }
        
        @Override
        public void run() {
            // The update is skipped when the panel was already collected.
            ScorePanel scorePanel = mScorePanelWeakReference.get();
            if (scorePanel != null) {
                scorePanel.updateOnlineScore();
            }
        }
        
    }
    
    /**
     * @class private static class UpdateStatsRunnable
     * @description Update stats panel
     */
    private static class UpdateStatsRunnable implements Runnable {
        
        /**
         * Both the panel and the game view are held weakly; the stats are computed only if both
         * still exist when the runnable runs.
         */
        private WeakReference<ScorePanel> scorePanelWeakRef;
        private WeakReference<TAGameView> gameViewWeakRef;
        
        public UpdateStatsRunnable(ScorePanel scorePanel, TAGameView gameView) {
            this.scorePanelWeakRef = new WeakReference<ScorePanel>(scorePanel);
            this.gameViewWeakRef = new WeakReference<TAGameView>(gameView);
        }

        @Override
        public void run() {
            ScorePanel scorePanel = scorePanelWeakRef.get();
            TAGameView gameView = gameViewWeakRef.get();
            if (scorePanel != null && gameView != null) {
                TAScorePlayerStats[] statsList;
                TAGameContext ctx = gameView.getGameCtrl().getGameContext();
                // Shows the game's duration and the time elapsed since its start date.
                scorePanel.findTextViewById(R.id.statsTimeValue).setText(
                        ActionUtils.formatDuration(scorePanel.getContext(), gameView.getGameCtrl().getGameDuration()));
                scorePanel.findTextViewById(R.id.statsStartTimeValue).setText(
                        ActionUtils.formatDuration(scorePanel.getContext(),
                        System.currentTimeMillis() - gameView.getGameCtrl().getStartDate().getTime()));
                // The stats content also listens for swipes, to switch back to the game panel.
                scorePanel.findViewById(R.id.scoreStatsPanelContent).setOnTouchListener(scorePanel.gestureListener);
                // Update stats with round results
                int[] playerNumRewind = new int[4];
                
                // Four slots indexed like the player list; the arrays and row views assume at most
                // four players.
                statsList = new TAScorePlayerStats[4];
                statsList[0] = new TAScorePlayerStats();
                statsList[1] = new TAScorePlayerStats();
                statsList[2] = new TAScorePlayerStats();
                statsList[3] = new TAScorePlayerStats();
                
                boolean win;
                int lostPoints, wonPoints, numPlayersWithExcuse;
                // playerNumRewind counts met bets per player while the same dealer keeps dealing;
                // it is reset when the dealer changes between consecutive rounds.
                PlayerController lastRoundDealer = null;
                for (TAGameRound round : gameView.getGameCtrl().getPointManager().getGameRounds()) {
                    if (lastRoundDealer == null) {
                        lastRoundDealer = round.getDealer();
                    }
                    if (lastRoundDealer != round.getDealer()) {
                        playerNumRewind = new int[] { 0, 0, 0, 0 };
                        lastRoundDealer = round.getDealer();
                    }
                    // With more than three bets, numPlayersWithExcuse counts the players whose
                    // folds equal their bet; with fewer it stays 0.
                    if (round.getBetMap().size() > 3) {
                        numPlayersWithExcuse = 0;
                        for (Map.Entry<PlayerController, Integer> entry : round.getBetMap().entrySet()) {
                            if (round.getFoldWonMap().get(entry.getKey()).intValue() == entry.getValue()) {
                                numPlayersWithExcuse++;
                            }
                        }
                    } else {
                        numPlayersWithExcuse = 0;
                    }
                    for (int i = 0; i < ctx.getPlayerCtrlList().size(); i++) {
                        PlayerController ctrl = ctx.getPlayerCtrlList().get(i);
                        Integer bets = round.getBetMap().get(ctrl);
                        // Players with no bet in a round are skipped, so their counters ignore
                        // that round.
                        if (bets == null) {
                            continue;
                        }
                        TAScorePlayerStats pStats = statsList[i];
                        // The position map must have an entry for each betting player; position 1
                        // counts as a leader round.
                        if (round.getPositionMap().get(ctrl) == 1) {
                            pStats.numLeaderPosition++;
                        }
                        pStats.numRounds++;
                        pStats.cumuledBets += bets;
                        // win is true when folds differ from the bet, and that case is counted as
                        // a lost round below.
                        win = (bets.intValue() != round.getFoldWonMap().get(ctrl));
                        wonPoints = 0;
                        lostPoints = 0;
                        if (win) {
                            // Under the one-life-at-a-time rule a lost round costs 1, otherwise
                            // the gap between folds and bet; a bet of 2 with 0 folds costs 2.
                            if (ctx.getGameRules().isShouldLooseOnlyOneLifeATime()) {
                                lostPoints = 1;
                            } else {
                                lostPoints = Math.abs(round.getFoldWonMap().get(ctrl) - bets);
                            }
                        } else if (ctx.getGameRules().getWinType() == 2) {
                            // Only win type 2 credits points for a met bet, equal to the bet.
                            wonPoints = bets;
                        }
                        if (round.getPlayerWithExcuse() == ctrl) {
                            pStats.numRoundsWithExcuse++;
                        }
                        // A lost round ends the current streak and adds to lost rounds and lost
                        // points.
                        if (win) {
                            pStats.currentCleanRoundsInARow = 0;
                            pStats.numLostRounds++;
                            pStats.numPointsLost += lostPoints;
                        } else {
                            // Counted as winning alone when this player was the only one in the
                            // round to meet the bet.
                            if (numPlayersWithExcuse == 1) {
                                pStats.numWinAlone++;
                            }
                            pStats.currentCleanRoundsInARow++;
                            pStats.numPointsWon += wonPoints;
                            // The fifth met bet under one dealer adds a clean round; missed bets
                            // do not reset this counter, only a change of dealer does.
                            playerNumRewind[i]++;
                            if (playerNumRewind[i] == 5) {
                                statsList[i].numCleanRounds++;
                            }
                        }
                        // The best streak is raised whenever the current streak passes it.
                        if (pStats.currentCleanRoundsInARow > pStats.bestCleanRoundsInARow) {
                            pStats.bestCleanRoundsInARow = pStats.currentCleanRoundsInARow;
                        }
                        // Points are also split by whether the player dealt the round.
                        if (round.getDealer() == ctrl) {
                            pStats.numRoundsAsDealer++;
                            if (win) {
                                pStats.numPointsLostAsDealer += lostPoints;
                            } else {
                                pStats.numPointsWonAsDealer += wonPoints;
                            }
                        }
                        if (round.getFirstPlayer() == ctrl) {
                            pStats.numRoundsAsFirstPlayer++;
                        }
                        // Rounds with a card count outside 1..5 count only in the totals.
                        switch (round.getNumCards()) {
                        case 1:
                            pStats.numRounds1Card++;
                            if (win) {
                                pStats.numLostRounds1Card++;
                            }
                            break;
                        case 2:
                            pStats.numRounds2Card++;
                            if (win) {
                                pStats.numLostRounds2Card++;
                            }
                            break;
                        case 3:
                            pStats.numRounds3Card++;
                            if (win) {
                                pStats.numLostRounds3Card++;
                            }
                            break;
                        case 4:
                            pStats.numRounds4Card++;
                            if (win) {
                                pStats.numLostRounds4Card++;
                            }
                            break;
                        case 5:
                            pStats.numRounds5Card++;
                            if (win) {
                                pStats.numLostRounds5Card++;
                            }
                            break;
                        }
                    }
                }
                // Flags are set after all rounds are counted; excuse rounds and points lost as
                // dealer favour the lowest value, the rest the highest.
                scorePanel.checkBestValue(statsList, "bestCleanRoundsInARow", "isBestCleanRoundsInARow", true);
                scorePanel.checkBestValue(statsList, "numRoundsWithExcuse", "isLessRoundsWithExcuse", false);
                scorePanel.checkBestValue(statsList, "numCleanRounds", "isBestCleanRounds", true);
                scorePanel.checkBestValue(statsList, "cumuledBets", "isBestCumulatedBets", true);
                scorePanel.checkBestValue(statsList, "numPointsLostAsDealer", "isLessPointsLostAsDealer", false);
                scorePanel.checkBestValue(statsList, "numWinAlone", "isBestWinAlone", true);
                scorePanel.checkBestValue(statsList, "numLeaderPosition", "isBestLeaderPosition", true);
                // Names and per-card-count loss ratios are written into views found by reflected
                // ids, with keys following the same pattern as renamePlayers.
                for (int i = 0; i < ctx.getPlayerCtrlList().size(); i++) {
                    String textValue = PlayerNames.getPlayerName(scorePanel.getContext(), ctx.getPlayerCtrlList().get(i));
                    String keyName;
                    String sumKeyName;
                    if (i == 0) {
                        keyName = "playerName";
                        sumKeyName = "playerRatio";
                    } else {
                        keyName = "bot" + i + "Name";
                        sumKeyName = "bot" + i + "Ratio";
                    }
                    TAScorePlayerStats stats = statsList[i];
                    int lostCardRounds, totalCardRounds, viewId;
                    // Slot 0 uses totals over all rounds and slots 1 to 5 use the matching
                    // card-count counters.
                    for (int j = 0; j < 6; j++) {
                        viewId = getReflectedTextViewId(keyName, j);
                        scorePanel.findTextViewById(viewId).setText(textValue);
                        switch (j) {
                            case 0: {
                                totalCardRounds = stats.numRounds;
                                lostCardRounds = stats.numLostRounds;
                                break;
                            }
                            case 1: {
                                totalCardRounds = stats.numRounds1Card;
                                lostCardRounds = stats.numLostRounds1Card;
                                break;
                            }
                            case 2: {
                                totalCardRounds = stats.numRounds2Card;
                                lostCardRounds = stats.numLostRounds2Card;
                                break;
                            }
                            case 3: {
                                totalCardRounds = stats.numRounds3Card;
                                lostCardRounds = stats.numLostRounds3Card;
                                break;
                            }
                            case 4: {
                                totalCardRounds = stats.numRounds4Card;
                                lostCardRounds = stats.numLostRounds4Card;
                                break;
                            }
                            case 5: {
                                totalCardRounds = stats.numRounds5Card;
                                lostCardRounds = stats.numLostRounds5Card;
                                break;
                            }
                            default: {
                                totalCardRounds = 0;
                                lostCardRounds = 0;
                            }
                        }
                        // Ratio text and colour both come from the lost and total counts of that
                        // slot.
                        String ratioText = scorePanel.getTotalAndPercentValue(lostCardRounds, totalCardRounds);
                        int viewIdSum = getReflectedTextViewId(sumKeyName, j);
                        TextView textView = scorePanel.findTextViewById(viewIdSum);
                        textView.setText(ratioText);
                        textView.setTextColor(scorePanel.getTotalAndPercentTextColor(lostCardRounds, totalCardRounds));
                    }
                    // Each stats row gets the value and the good colour if this player holds the
                    // unique best value.
                    scorePanel.updateRowValue(R.id.excuseRow1, R.id.excuseRow2, i, textValue,
                            Integer.toString(stats.numRoundsWithExcuse), scorePanel.getStatsColor(stats.isLessRoundsWithExcuse));
                    scorePanel.updateRowValue(R.id.cleanRoundRow1, R.id.cleanRoundRow2, i, textValue,
                            Integer.toString(stats.numCleanRounds), scorePanel.getStatsColor(stats.isBestCleanRounds));
                    scorePanel.updateRowValue(R.id.cumulatedBetsRow1, R.id.cumulatedBetsRow2, i, textValue,
                            Integer.toString(stats.cumuledBets), scorePanel.getStatsColor(stats.isBestCumulatedBets));
                    scorePanel.updateRowValue(R.id.lossAsDealerRow1, R.id.lossAsDealerRow2, i, textValue,
                            Integer.toString(stats.numPointsLostAsDealer), scorePanel.getStatsColor(stats.isLessPointsLostAsDealer));
                    scorePanel.updateRowValue(R.id.cleanRoundsStreakRow1, R.id.cleanRoundsStreakRow2, i, textValue,
                            Integer.toString(stats.bestCleanRoundsInARow), scorePanel.getStatsColor(stats.isBestCleanRoundsInARow));
                    scorePanel.updateRowValue(R.id.winAloneRow1, R.id.winAloneRow2, i, textValue, Integer.toString(stats.numWinAlone),
                            scorePanel.getStatsColor(stats.isBestWinAlone));
                    scorePanel.updateRowValue(R.id.leaderPositionRow1, R.id.leaderPositionRow2, i, textValue,
                            Integer.toString(stats.numLeaderPosition), scorePanel.getStatsColor(stats.isBestLeaderPosition));
                }
                // The graph is rebuilt in the same pass as the stats.
                scorePanel.updateGraphView();
                FixedScrollView scrollView = (FixedScrollView) scorePanel.findViewById(R.id.scoreStatsPanel);
                // The scroll is posted to the scroll view so it runs after the new content is laid
                // out, bringing the stats back to the top.
                scrollView.post(new ScrollViewRunnable(scrollView));
            }
        }
    }
    
    /**
     * @class private static class ScrollViewRunnable
     * @description Scroll a scrollview as a runnable
     */
    private static class ScrollViewRunnable implements Runnable {
        
        /**
         * The scroll view is held weakly and the scroll is skipped if it was collected.
         */
        private WeakReference<ScrollView> viewWeakRef;
        
        public ScrollViewRunnable(ScrollView view) {
            this.viewWeakRef = new WeakReference<ScrollView>(view);
        }

        @Override
        public void run() {
            ScrollView view = viewWeakRef.get();
            if (view != null) {
                try {
                    view.fullScroll(ScrollView.FOCUS_UP);
                } catch (Exception e) {
                    // A failed scroll is only logged.
                    Log.w("TAScorePanel", "Cannot scroll to origin");
                }
            }
        }
    }
    
    /**
     * @class private static class OnScoreButtonClickListener
     * @description Generic listener for score button (game panel and stats panel)
     */
    private static class OnScoreButtonClickListener implements View.OnClickListener {

        /**
         * Held weakly so attaching this listener to child views does not keep the panel alive
         * through it.
         */
        private WeakReference<ScorePanel> scorePanelWeakRef;
        
        public OnScoreButtonClickListener(ScorePanel scorePanel) {
            this.scorePanelWeakRef = new WeakReference<ScorePanel>(scorePanel);
        }
        
        @Override
        public void onClick(View v) {
            ScorePanel scorePanel = scorePanelWeakRef.get();
            if (scorePanel != null) {
                // All clicks are dispatched to handleOnScoreButtonClick by view id.
                scorePanel.handleOnScoreButtonClick(v);
            }
        }
        
    }
    
    /**
     * @class private static class ScoreGestureListener
     * @description Gesture listener for swiping between score panels
     */
    private static class ScoreGestureListener extends SwipeGestureListener {

        /**
         * Weak reference, as for the click listener.
         */
        private WeakReference<ScorePanel> panelWeakRef;
        
        public ScoreGestureListener(ScorePanel scorePanel) {
            this.panelWeakRef = new WeakReference<ScorePanel>(scorePanel);
        }
        
        @Override
        protected void onSwipe(boolean rightToLeft) {
            ScorePanel scorePanel = panelWeakRef.get();
            if (scorePanel != null) {
                // The swipe direction is ignored: a swipe toggles to the stats panel when the game
                // panel is visible and back otherwise.
                if (scorePanel.findViewById(R.id.scoreGamePanel).getVisibility() == View.VISIBLE) {
                    scorePanel.showStatsPanel();
                } else {
                    scorePanel.showGamePanel();
                }
            }
        }
    }
    
    /**
     * @class private static class PlayerCtrlPositionComparator
     * @description Sort player control on comparison of their position
     */
    private static class PlayerCtrlPositionComparator implements Comparator<PlayerController> {

        /**
         * Held weakly; if the controller is collected during a sort, every pair compares equal.
         */
        private WeakReference<TAGameCtrl> weakReferenceCtrl;
        
        public PlayerCtrlPositionComparator(TAGameCtrl ctrl) {
            weakReferenceCtrl = new WeakReference<TAGameCtrl>(ctrl);
        }
        
        @Override
        public int compare(PlayerController lhs, PlayerController rhs) {
            // Null players sort after all others.
            if (lhs == null) {
                return 1;
            }
            if (rhs == null) {
                return -1;
            }
            TAGameCtrl ctrl = weakReferenceCtrl.get();
            if (ctrl == null) {
                return 0;
            }
            // Ascending by position, so the leader comes first and tied players keep the sort's
            // relative order.
            return ctrl.getPointManager().getPosition(lhs) - ctrl.getPointManager().getPosition(rhs);
        }
        
    }
}
