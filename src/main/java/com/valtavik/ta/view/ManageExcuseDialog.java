/*
 * Asks the human player, in a full-width dialog that the back key cannot cancel, whether to
 * announce 0 or 22. Either choice makes the game view say the value for the human player and play
 * a card built from TACardPackage.quadRank22, then dismisses the dialog and clears its listeners.
 * Cancel plays nothing and only hands input back to the view.
 */
package com.valtavik.ta.view;

import android.content.Context;
import android.view.View;

import com.valtavik.library.view.ButtonDialog;
import com.valtavik.ta.base.R;
import com.valtavik.ta.model.CardAndRank;
import com.valtavik.ta.model.TACardPackage;
import com.valtavik.ta.util.ViewUtils;

import java.lang.ref.WeakReference;

public final class ManageExcuseDialog extends ButtonDialog {
    /**
     * Weak so the open dialog does not keep the game view reachable.
     */
    private WeakReference<TAGameView> callbackRef;

    public ManageExcuseDialog(Context context, TAGameView callback) {
        super(context, ViewUtils.getTransparentTheme(), true);
        this.callbackRef = new WeakReference<TAGameView>(callback);
    }

    @Override
    public final void show() {
        this.setFullWidth();
        this.setMessage(this.getContext().getText(R.string.manageExcuse));
        this.setCancelable(false);
        // Buttons carry the literal values: neutral stands for 22 and yes for 0, matching the
        // click handlers below.
        this.setNeutralButton("22");
        this.setYesButton("0");
        this.setNoButton(R.string.cancel, null);
        super.show();
    }

    @Override
    protected final void onNoClick(View v) {
        TAGameView callback = this.callbackRef.get();
        if (callback != null) {
            callback.allowInput();
        }
        this.dismiss();
        com.valtavik.library.view.ViewUtils.clearDialogListeners(this);
    }

    @Override
    protected final void onYesClick(View v) {
        TAGameView callback = this.callbackRef.get();
        if (callback != null) {
            callback.say(callback.getHumanPlayer(), Integer.toString(0));
            // Unlike the neutral choice, the card is built here with a second argument of 0.
            callback.playCard(new CardAndRank(TACardPackage.quadRank22, 0));
        }
        this.dismiss();
        com.valtavik.library.view.ViewUtils.clearDialogListeners(this);
    }

    @Override
    protected final void onNeutralClick(View v) {
        TAGameView callback = this.callbackRef.get();
        if (callback != null) {
            callback.say(callback.getHumanPlayer(), Integer.toString(22));
            callback.playCard(new CardAndRank(TACardPackage.quadRank22));
        }
        this.dismiss();
        com.valtavik.library.view.ViewUtils.clearDialogListeners(this);
    }
}
