/*
 * Keeps the game view and game controller in a fragment that has no layout of its own and outlives
 * activity recreation, so a new activity instance can pick them up. Each method that takes an
 * Activity acts only when it is the fragment's current activity, so calls from a stale activity
 * are ignored. pauseGame raises resumePending and resumeGame consumes it to decide whether the
 * view is rebuilt. onDestroy drops the view and clears the controller.
 */
package com.valtavik.ta;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtavik.library.view.ViewUtils;
import com.valtavik.ta.ctrl.TAGameCtrl;
import com.valtavik.ta.view.TAGameView;

public final class GameFragment extends Fragment{
	private TAGameView gameView;
	private TAGameCtrl gameCtrl;
	/**
	 * Starts true so the first resumeGame restores the view; pauseGame sets it again and
	 * resumeGame clears it.
	 */
	private boolean resumePending = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance and its fields across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseGameView(getActivity());
		// remove the current controller
		final TarotAfricainActivity activity =  (TarotAfricainActivity ) getActivity();
		activity.getGameFragment().setGameCtrl(null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		return null;
	}
	
	public void releaseGameView(Activity activity) {
		// Ignores an activity other than the one currently attached.
		if (activity != getActivity()) {
			return;
		}
		
		final TAGameView view = gameView;
		if (view != null) {
			view.setActive(false);
			
			setGameView(activity, null);
		}
	}

	/**
	 * Clears the carpet view and the main container of the activity
	 * 
	 * @param activity
	 *            the activity holding the views
	 */
	public static void hideCarpetAndMainViews(Activity activity){
		final View carpetView = activity.findViewById(com.valtavik.ta.base.R.id.CarpetView);
		ViewUtils.clearView(carpetView);
		final View mainContainer = activity.findViewById(com.valtavik.ta.base.R.id.MainContainer);
		ViewUtils.clearView(mainContainer);
	}
	
	/**
	 * @return the gameView
	 */
	public TAGameView getGameView() {
		return gameView;
	}

	/**
	 * @param view
	 *            the gameView to set
	 */
	public void setGameView(Activity activity, TAGameView view) {
		if (activity == getActivity()) {
			this.gameView = view;
		}
	}

	public void resumeGame(Activity activity) {
		if (activity == getActivity()) {
			final TAGameView view = gameView;
			
			// E.g. after pauseGame resumePending is true, so restoreGameView runs even when the
			// controller is not clean.
			final boolean needRestore = resumePending || view.getGameCtrl().isClean();
			
			resumePending = false;
			if (needRestore) {
				view.restoreGameView(false);
			}
		}
	}
	
	public void pauseGame(Activity activity){
		if (activity == getActivity()) {
			final TAGameView view = gameView;
			resumePending = true;
			// Deactivates only a view whose controller exists and is not clean; resumePending is
			// set either way.
			if (view != null && view.getGameCtrl() != null && !view.getGameCtrl().isClean()) {
				view.setActive(false);
			}	
		}
		
	}

	public TAGameCtrl getGameCtrl() {
		return gameCtrl;
	}

	public void setGameCtrl(TAGameCtrl gameCtrl) {
		this.gameCtrl = gameCtrl;
	}
	
}
