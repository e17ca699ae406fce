/*
 * Holds state that lasts for the whole process and is shared by all activities: the running game
 * controller, an in-game flag, and a single achievements helper that activities create and
 * release. onCreate sets the tracking name and key, then installs a secure seed source for the
 * game's random numbers.
 */
package com.valtavik.ta;

import android.util.Log;

import com.valtavik.library.common.AbstractGameApplication;
import com.valtavik.library.common.PRNGFixes;
import com.valtavik.library.common.settings.Config;
import com.valtavik.ta.ctrl.TAGameCtrl;
import com.valtavik.ta.score.GamesHelper;
import com.valtavik.ta.util.GameContextLoader;
import com.valtavik.ta.util.RandomProvider;

public abstract class AbstractTarotAfricainApplication extends AbstractGameApplication {
	// game
	private boolean inGame;

	// games helper
	private GamesHelper achievements;
	private TAGameCtrl gameCtrl;

	@Override
	public void onCreate() {
		super.onCreate();
		Config.setName("UA-00000000-0");
		Config.setKey("UA-00000000-0");
		try {
			PRNGFixes.apply();
			RandomProvider
					.setSeedSource(new GameContextLoader.SecureRandomSource());
		} catch (final Exception cre) {
			Log.w("AbstractTAApp", "Cannot generate seed", cre);
		}
	}

	public final void setInGame(final boolean inGame) {
		this.inGame = inGame;
	}

	/**
	 * Any existing helper is told the activity is gone before a new one is built for the given
	 * activity, so only one helper is live at a time.
	 */
	public final void initAchievements(final TAAbstractActivity activity) {
		if (achievements != null) {
			achievements.onActivityDestroyed(activity);
		}
		try {
			achievements = new GamesHelper(activity);
			Log.i("TAApp", "Achievement helper created");
		} catch (Exception e) {
			Log.e("TAApp", "Cannot create achievements helper", e);
		}
	}

	/**
	 * The field is cleared only when onDestroy completes; if it throws, the old helper is kept.
	 */
	public final void releaseAchievements() {
		if (achievements != null) {
			try {
				achievements.onDestroy();
				achievements = null;
			} catch (final Exception e) {
				Log.e("TAApp", "Cannot create achievements helper");
			}
		}
	}

	public final GamesHelper getAchievements() {
		return achievements;
	}

	/**
	 * The in-game flag follows the controller: passing null marks the player as out of a game.
	 */
	public final void setGameCtrl(final TAGameCtrl gameCtrl) {
		this.gameCtrl = gameCtrl;
		this.inGame = gameCtrl != null;
	}

	public final TAGameCtrl getGameCtrl() {
		return gameCtrl;
	}
}
