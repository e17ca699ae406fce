package com.valtavik.ta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdActivity;
import com.valtavik.library.common.ads.ConsentDialog;
import com.valtavik.ta.base.R;
import com.valtavik.ta.ctrl.TAGameCtrl;
import com.valtavik.ta.model.TACardPackage;
import com.valtavik.ta.util.RandomProvider;
import com.valtavik.ta.view.CardView;
import com.valtavik.ta.view.ManageExcuseDialog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Drives the game the way a user does: taps the views of the running activity. */
public final class TableDriver {
    public final ActivityController<TarotAfricainActivity> controller;
    public final TarotAfricainActivity activity;

    /** Starts the app with the shared deck random seeded, so deals and the first dealer repeat. */
    public TableDriver(long seed) throws Exception {
        Field random = RandomProvider.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random(seed));
        TACardPackage.resetDeck();
        controller = Robolectric.buildActivity(TarotAfricainActivity.class).setup();
        activity = controller.get();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Answers the ads consent the first start asks for, so the screens load interstitials. */
    public void answerAdsConsent() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ConsentDialog && dialog.isShowing()) {
                dialog.findViewById(R.id.relevantAdsButton).performClick();
            }
        }
    }

    /**
     * The host's part of a full-screen ad the screen started: the screen pauses and stops, the ad
     * activity is built from its intent and tapped closed, then the screen restarts and resumes.
     */
    public static void closeAd(ActivityController<?> screen) {
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        if (intent == null || !AdActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("no ad started: " + intent);
        }
        screen.pause().stop();
        AdActivity ad = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        if (!ad.isFinishing()) {
            throw new AssertionError("the ad stays after a tap");
        }
        screen.restart().resume();
        idle(100);
    }

    public View view(int id) {
        return activity.findViewById(id);
    }

    public boolean shown(int id) {
        View v = view(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    public TAGameCtrl ctrl() {
        return activity.getGameView().getGameCtrl();
    }

    /** Start on the menu, then the start button of the start dialog. */
    public void newGame() {
        view(R.id.StartButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.startButton).performClick();
        idle(100);
    }

    public List<CardView> hand() {
        List<CardView> cards = new ArrayList<>();
        ViewGroup zone = (ViewGroup) view(R.id.SouthPlayerPlayingZone);
        for (int i = 0; zone != null && i < zone.getChildCount(); i++) {
            if (zone.getChildAt(i) instanceof CardView) {
                cards.add((CardView) zone.getChildAt(i));
            }
        }
        return cards;
    }

    public List<Integer> handKeys() {
        List<Integer> keys = new ArrayList<>();
        for (CardView card : hand()) {
            keys.add(card.getCard().getUniqueKey());
        }
        return keys;
    }

    public View firstEnabledBet() {
        for (int id : new int[] {R.id.Bet0, R.id.Bet1, R.id.Bet2, R.id.Bet3, R.id.Bet4, R.id.Bet5}) {
            if (shown(id) && view(id).isEnabled()) {
                return view(id);
            }
        }
        return null;
    }

    /** The first card of the hand that is not the Excuse (or the Excuse if it is the only one). */
    public CardView playableCard() {
        List<CardView> cards = hand();
        for (CardView card : cards) {
            if (card.getCard().getFigureValue() < 22) {
                return card;
            }
        }
        return cards.isEmpty() ? null : cards.get(0);
    }

    /** Plays for the user (first allowed bet, first card) until done, at most steps x 200 ms of game time. */
    public boolean playUntil(BooleanSupplier done, int steps) {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof ManageExcuseDialog && dialog.isShowing()) {
                dialog.findViewById(R.id.yesButton).performClick();
            } else if (shown(R.id.BetPanel) && firstEnabledBet() != null) {
                firstEnabledBet().performClick();
            } else if (shown(R.id.waitForUser) && playableCard() != null) {
                playableCard().performClick();
            }
            idle(200);
        }
        return done.getAsBoolean();
    }

    /** Clicks the first shown text view under root whose text is text. */
    public static boolean clickText(View root, CharSequence text) {
        if (root instanceof TextView && root.isShown() && text.toString().equals(((TextView) root).getText().toString())) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (clickText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
