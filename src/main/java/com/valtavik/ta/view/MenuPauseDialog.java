/*
 * Supplies the four-item pause menu (help, scores, home, continue) on top of PauseDialog and
 * decides what happens when the dialog goes away. The actionTaken flag carries that decision.
 * Scores, home and settings set it because they leave the game. Continue, help and a swipe-away
 * leave it false, so onDismiss restores the game view. Each menu action is a small runnable that
 * holds the dialog weakly and does nothing once the dialog is gone.
 */
package com.valtavik.ta.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.valtavik.ta.base.R;

import java.lang.ref.WeakReference;

public final class MenuPauseDialog extends PauseDialog implements DialogInterface.OnKeyListener {
    private boolean actionTaken;

    public MenuPauseDialog(Context context, TAGameView callback) {
        super(context, callback);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (this.getCallback() != null) {
                    this.goHome();
                    return true;
                }
                this.actionTaken = false;
            }
        }
        return false;
    }

    @Override
    protected final void populateMenu(LinearLayout layout) {
        // Reset on every build, since buildContent runs on each showing, so a flag left from an
        // earlier showing cannot stop the view from being restored.
        this.actionTaken = false;
        this.setOnKeyListener(this);

        this.addMenuItem(layout, R.string.help, R.drawable.help, false, new HelpRunnable(this));
        this.addMenuItem(layout, R.string.scores_menu, R.drawable.score_icon, false, new ScoresRunnable(this));
        this.addMenuItem(layout, R.string.goToHome, R.drawable.home_icon, false, new GoHomeRunnable(this));
        // Only the final item gets the last-row background.
        this.addMenuItem(layout, R.string.continueGame, R.drawable.revert_icon, true, new ContinueRunnable(this));
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Reached on every dismissal because PauseDialog.showAt registers this dialog as its own
        // dismiss listener.
        if (!this.actionTaken && this.getCallback() != null) {
        	this.getCallback().restoreGameView(true);
        }
    }

    @Override
    protected final void onSettingsClicked() {
    	final TAGameView callback = this.getCallback();
		if (callback == null || callback.getActivity() == null) {
            return;
        }
        this.actionTaken = true;
        // The dialog stays open here, but the flag means a later dismissal will not restore the
        // game view.
        callback.getActivity().handleOptions(null);
    }
    
    public final void goHome() {
    	if (this.getCallback() == null) {
            return;
        }
        // The flag must be set before cancel, which ends in onDismiss, or the game view would be
        // restored while going home.
        this.actionTaken = true;
        this.cancel();
        this.getCallback().getActivity().handleGoBack();
    }

    @Override
    public final int getMenuColumns() {
        // Four columns instead of the default three, which makes PauseDialog require a screen
        // height of at least 500 before it adds an ad banner.
        return 4;
    }

    private static final class ScoresRunnable implements Runnable {
        private WeakReference<MenuPauseDialog> pauseRef;

        public ScoresRunnable(MenuPauseDialog pause) {
            this.pauseRef = new WeakReference<MenuPauseDialog>(pause);
        }

        @Override
        public final void run() {
            MenuPauseDialog pause = this.pauseRef.get();
            if (pause != null && pause.getCallback() != null) {
                // Set before stopping and cancelling so the dismissal that follows does not
                // restore the game view.
                pause.actionTaken = true;
                pause.getCallback().getActivity().stopGame();
                pause.cancel();
            }
        }

    }

    private static final class HelpRunnable implements Runnable {
        private WeakReference<MenuPauseDialog> pauseRef;

        public HelpRunnable(MenuPauseDialog pause) {
            this.pauseRef = new WeakReference<MenuPauseDialog>(pause);
        }

        @Override
        public final void run() {
            MenuPauseDialog pause = this.pauseRef.get();
            if (pause != null && pause.getCallback() != null) {
            	// Help keeps the dialog open and leaves the flag false, so closing the menu later
            	// still resumes the game view.
            	pause.actionTaken = false;
                pause.getCallback().getActivity().handleHelp(null);
            }
        }

    }

    private static final class GoHomeRunnable implements Runnable {
        private WeakReference<MenuPauseDialog> pauseRef;

        public GoHomeRunnable(MenuPauseDialog pause) {
            this.pauseRef = new WeakReference<MenuPauseDialog>(pause);
        }

        @Override
        public final void run() {
        	MenuPauseDialog pause = this.pauseRef.get();
            if (pause != null) {
            	pause.goHome();
            }
        }

    }

    private static final class ContinueRunnable implements Runnable {
        private WeakReference<MenuPauseDialog> pauseRef;

        public ContinueRunnable(MenuPauseDialog pause) {
            this.pauseRef = new WeakReference<MenuPauseDialog>(pause);
        }

        @Override
        public final void run() {
            MenuPauseDialog pause = this.pauseRef.get();
            if (pause != null) {
            	// Continue depends on the flag being false so that onDismiss restores the game
            	// view.
            	pause.actionTaken = false;
                pause.cancel();
            }
        }

    }

}
