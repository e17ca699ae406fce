/*
 * Shows the trick history of the current game as a list with one row per fold, giving each of the
 * four seats' card plus markers for who led and who won. onStart gets the game context from the
 * application, loading it if it is absent, then builds the layout and calls populateFolds.
 * populateFolds first fills the seat header labels, then turns each TAFoldHistory into a string
 * map that ArrowAdapter binds to a row. ArrowAdapter draws a direction background behind every
 * cell of a row except the one named by the row's "noarrow" entry. onDestroy detaches the adapters
 * and drops the context reference.
 */
package com.valtavik.ta.folds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valtavik.library.common.WeakActivityTask;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.view.ScreenUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.ta.TAAbstractActivity;
import com.valtavik.ta.base.R;
import com.valtavik.ta.ctrl.PlayerController;
import com.valtavik.ta.model.CardAndRank;
import com.valtavik.ta.model.TABetHistory;
import com.valtavik.ta.model.TAFoldHistory;
import com.valtavik.ta.model.TAGameContext;
import com.valtavik.ta.util.DrawableUtils;
import com.valtavik.ta.util.FeedbackUtils;
import com.valtavik.ta.util.GameContextLoader;
import com.valtavik.ta.util.PlayerNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FoldHistoryActivity extends TAAbstractActivity implements
		View.OnClickListener {

	/**
	 * Binds fold rows like SimpleAdapter, then draws a clockwise or anticlockwise background on
	 * the row's children to match the game's play direction.
	 */
	private static final class ArrowAdapter extends SimpleAdapter {
		private boolean clockwise;

		public ArrowAdapter(boolean clockwise, Context context,
				List<Map<String, String>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			this.clockwise = clockwise;
		}

		@Override
		public final boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			// The row returned by SimpleAdapter is cast to ViewGroup so its direct children can be
			// walked by index; each index is compared with the row's "noarrow" value.
			ViewGroup view = (ViewGroup) super.getView(position, convertView,
					parent);
			Map<?, ?> item = (Map<?, ?>) getItem(position);
			for (int i = 0; i < view.getChildCount(); i++) {
				// "noarrow" is stored as a decimal string by populateFolds and parsed back here. A
				// child whose index equals it gets no background; every other child gets the arrow
				// drawable.
				if (Integer.valueOf((String) item.get("noarrow")).intValue() != i) {
					ViewUtils.setBackground(view.getChildAt(i),
							ViewUtils.getDrawableCompat(view.getContext(),
									clockwise ? R.drawable.fold_history_clockwise_background
											: R.drawable.fold_history_anticlockwise_background));
				} else {
					ViewUtils.setBackground(view.getChildAt(i), null);
				}
			}
			return view;
		}
	}

	/**
	 * Menu action that opens the comment dialog for the current game controller once it runs on
	 * the activity.
	 */
	private static final class ReportErrorAction extends WeakActivityTask {

		ReportErrorAction(FoldHistoryActivity activity) {
			super(activity);
		}

		@Override
		protected final void runOnActivity(Activity activity) {
			// The cast is needed to reach getTarotApplication; this task is only created with a
			// FoldHistoryActivity.
			FeedbackUtils.showCommentDialog(activity,
					((FoldHistoryActivity) activity).getTarotApplication()
							.getGameCtrl());
		}
	}

	/**
	 * Turns a seat into an index in the fold's card list, which runs in play order from the
	 * starter. Example with 4 alive players, clockwise, starter 3, player at 1: (1 - 3) = -2,
	 * wrapped to 2, so the third card played. Anticlockwise the difference is negated before
	 * wrapping.
	 */
	private CardAndRank findCardForPlayer(PlayerController p,
			TAFoldHistory foldHistory) {
		int playerPos = ctrl.getAlivePlayerList().indexOf(p);
		int starterPos = foldHistory.getFirstPlayerPosition();
		int nbPlayer = ctrl.getAlivePlayerList().size();
		boolean clockwise = ctrl.getGameRules().isClockwise();
		int virtualPos = wrapIndex((clockwise ? 1 : -1)
				* (playerPos - starterPos), nbPlayer);
		return foldHistory.getFold().get(
				virtualPos).getCardAndRank();
	}

	/**
	 * Ranks 22 and 0 have dedicated drawables; any other rank falls back to the drawable for the
	 * card itself.
	 */
	private static int rankToDrawable(CardAndRank c) {
		if (c.getRank() == 22) {
			return R.drawable.trump_22_22;
		} else if (c.getRank() == 0) {
			return R.drawable.trump_22_0;
		}
		return DrawableUtils.getDrawableId(c.getCard());
	}

	/**
	 * Java's % keeps the sign of the dividend, so a negative remainder is shifted up. Example: -1
	 * % 4 = -1, which becomes 3. A zero nbPlayer throws ArithmeticException.
	 */
	private static int wrapIndex(int playerPos, int nbPlayer) {
		playerPos = playerPos % nbPlayer;
		if (playerPos < 0) {
			playerPos += nbPlayer;
		}
		return playerPos;
	}

	/**
	 * Game context read in onStart and cleared in onDestroy; every populate helper reads it, so
	 * they must run between the two.
	 */
	TAGameContext ctrl;
	ListView foldsList;
	ListView previewList;
	private SimpleAdapter foldsAdapter;

	/**
	 * Returns the bet of the first entry whose player is the same object as the controller's
	 * player, or 0 when that player has no entry.
	 */
	private int getPlayerBet(PlayerController p) {
		for (TABetHistory hb : ctrl.getBetList()) {
			if (hb.getPlayer() == p.getPlayer()) {
				return hb.getBet();
			}
		}
		return 0;
	}

	@Override
	protected final void addMenuItems(LinearLayout parent, int id) {
		// Adds a single menu entry, which reports an error through ReportErrorAction.
		parent.addView(createShareItem(R.string.report_error,
				new ReportErrorAction(this)));
	}

	/**
	 * Writes three map entries for one seat, all as drawable ids in string form, which
	 * SimpleAdapter parses to set image resources.
	 */
	private void fillPlayerColumns(TAFoldHistory foldHistory,
			Map<String, String> map, PlayerController p, int position,
			String nameCard, String nameStart, String nameWin) {
		// A seat missing from the alive list gets blank images in all three columns, so
		// findCardForPlayer is never called for it.
		if (!ctrl.getAlivePlayerList().contains(p)) {
			map.put(nameCard, Integer.toString(R.drawable.empty_img));
			map.put(nameStart, Integer.toString(R.drawable.empty_img));
			map.put(nameWin, Integer.toString(R.drawable.empty_img));
		} else {
			map.put(nameCard, String.valueOf(rankToDrawable(findCardForPlayer(
					p, foldHistory))));
			// position is the seat's index in getPlayerCtrlList; it is compared directly with the
			// fold's starter and winner positions.
			if (foldHistory.getFirstPlayerPosition() == position) {
				map.put(nameStart, String.valueOf(R.drawable.go_bottom));
			} else {
				map.put(nameStart, Integer.toString(R.drawable.empty_img));
			}
			if (foldHistory.getWinnerPosition() == position) {
				map.put(nameWin, String.valueOf(R.drawable.go_bottom));
			} else {
				map.put(nameWin, Integer.toString(R.drawable.empty_img));
			}
		}
	}

	/**
	 * Returns RESULT_OK with an intent whose action is "normal", then closes the activity.
	 */
	public void handleGoBack(View v) {
		Intent i = new Intent("normal");
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	@Override
	public void handleMenuMore(View view) {
		// Shows the menu popup under the tapped view after registering it under the key "MENU".
		PopupWindow popUp = createMenuPopup(this, 0,
				android.R.color.background_dark);
		registerPopup(popUp, "MENU");
		popUp.showAsDropDown(view);
	}

	/**
	 * Fills the header labels, then builds one map per fold and attaches a new ArrowAdapter to the
	 * fold list.
	 */
	private void populateFolds() {
		foldsList = (ListView) findViewById(R.id.listfolds);

		List<Map<String, String>> foldsTA = new ArrayList<Map<String, String>>();
		List<PlayerController> players = new ArrayList<PlayerController>(ctrl
				.getPlayerCtrlList());
		for (PlayerController p : players) {
			TextView lb = null;
			StringBuilder playerName = new StringBuilder(PlayerNames
					.getPlayerName(this, p));
			// Narrow portrait screens put the counts on a second line. Example: name, then
			// "\n(3/5)" for 3 folds won against a bet of 5.
			if (!ScreenUtils.isLandscape(this) && !ScreenUtils.isXLargeScreen(this)) {
				playerName.append("\n");
			} else {
				playerName.append(" ");
			}
			playerName.append("(").append(ctrl.getFoldWon(p)).append("/")
					.append(getPlayerBet(p)).append(")");
			// Only player indices 0 to 3 have a header label.
			switch (ctrl.getPlayerCtrlList().indexOf(p)) {
			case 0:
				lb = (TextView) findViewById(R.id.playerFoldName);
				break;
			case 1:
				lb = (TextView) findViewById(R.id.bot1FoldName);
				break;
			case 2:
				lb = (TextView) findViewById(R.id.bot2FoldName);
				break;
			case 3:
				lb = (TextView) findViewById(R.id.bot3FoldName);
				break;
			}

			Drawable dealer;
			if (ctrl.getDealer() == p) {
				dealer = ViewUtils.getDrawableCompat(this, R.drawable.dealer_button_shape);
				int dim = getResources().getDimensionPixelOffset(
						R.dimen.fold_history_dealer_token_size);
				// setCompoundDrawables uses the drawable's own bounds, so they are set here to the
				// token size; without them the dealer token would have no size.
				dealer.setBounds(0, 0, dim, dim);
			} else {
				dealer = null;
			}
			lb.setCompoundDrawablePadding(0);
			// Passing null for a player who is not dealer clears any token left from an earlier
			// start.
			lb.setCompoundDrawables(null, null, dealer, null);
			lb.setText(playerName);
		}
		boolean clockwise = ctrl.getGameRules().isClockwise();
		// Reads players 0 to 3 by index, so getPlayerCtrlList() must hold four entries.
		for (TAFoldHistory foldHistory : ctrl.getFoldHistoryList()) {
			Map<String, String> fold = new HashMap<String, String>();
			/* Player : */
			fillPlayerColumns(foldHistory, fold, ctrl.getPlayerCtrlList().get(0), 0,
					"playerCard", "playerStart", "playerWin");
			/* Bot 2 : */
			fillPlayerColumns(foldHistory, fold, ctrl.getPlayerCtrlList().get(2), 2, "bot2Card",
					"bot2Start", "bot2Win");

			/* Bot 1 : */
			fillPlayerColumns(foldHistory, fold, ctrl.getPlayerCtrlList().get(1), 1, "bot1Card",
					"bot1Start", "bot1Win");
			/* Bot 3 : */
			fillPlayerColumns(foldHistory, fold, ctrl.getPlayerCtrlList().get(3), 3, "bot3Card",
					"bot3Start", "bot3Win");

			// Clockwise, the cell left bare is the one before the starter. Example: starter 0 with
			// 4 players gives wrapIndex(-1, 4) = 3. Anticlockwise it is the starter's own index.
			int noarrow = wrapIndex(foldHistory.getFirstPlayerPosition() - 1, players.size());
			if (!clockwise) {
				noarrow = foldHistory.getFirstPlayerPosition();
			}
			fold.put("noarrow", Integer.toString(noarrow));
			foldsTA.add(fold);
		}
		// The key array and the id array pair up by position, so both must be changed together.
		foldsAdapter = new ArrowAdapter(ctrl.getGameRules().isClockwise(),
				this,
				foldsTA,
				R.layout.foldhistoryitem,
				new String[] { "playerCard", "playerStart", "playerWin",
						"bot1Card", "bot1Start", "bot1Win", "bot3Card",
						"bot3Start", "bot3Win", "bot2Card", "bot2Start",
						"bot2Win", },
				new int[] { R.id.playerCard, R.id.playerStart, R.id.playerWin,
						R.id.bot1Card, R.id.bot1Start, R.id.bot1Win,
						R.id.bot3Card, R.id.bot3Start, R.id.bot3Win,
						R.id.bot2Card, R.id.bot2Start, R.id.bot2Win, });

		foldsList.setAdapter(foldsAdapter);
	}

	@Override
	public void onClick(View v) {
		// Only the top bar icon is handled; it acts as the back button.
		if (v.getId() == R.id.topBarIconContainer) {
			handleGoBack(v);
		}

	}

	@Override
	protected void onDestroy() {
		// Adapters are detached and fields nulled so the destroyed activity no longer holds the
		// game context or list views.
		super.onDestroy();
		ctrl = null;
		if (previewList != null) {
			previewList.setAdapter(null);
			previewList = null;
		}
		if (foldsList != null) {
			foldsList.setAdapter(null);
			foldsList = null;
			foldsAdapter = null;
		}
		ViewUtils.clearView(findViewById(R.id.foldHistoryRoot));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// If the application has no controller, one is loaded; if that still yields none, the
		// activity finishes at the end of the method.
		if (getTarotApplication().getGameCtrl() == null) {
			Log.w("FoldHistory", "Should create new ctrl ...");
			getTarotApplication().setGameCtrl(
					GameContextLoader.loadGameCtrl(this));
		}
		if (getTarotApplication().getGameCtrl() != null) {
			ctrl = getTarotApplication().getGameCtrl().getGameContext();
			setContentView(R.layout.foldshistory);
			if (AdsManager.hasAds()) {
				if (!ScreenUtils.isLandscape(this) || ScreenUtils.isLargeScreen(this)) {
					// ads only in portrait or on large screens
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					// -1 is RelativeLayout.TRUE, which turns these rules on.
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
					AdsManager.createAds(this, (ViewGroup) findViewById(R.id.foldHistoryRoot),
							params);
					View l = findViewById(R.id.listfolds);
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) l
							.getLayoutParams();
					// The list gets a bottom margin equal to the ad height, converted from dp to
					// pixels, so the ad at the bottom does not cover its last rows.
					p.bottomMargin = ViewUtils.dpToPx(this,
							(int) AdsManager.getAdHeight(this));
				}
				AdsManager.loadAds(this);
			}
			findViewById(R.id.topBarIconContainer).setOnClickListener(this);
			populateFolds();
			return;
		}
		// Reached only when no game controller could be obtained.
		finish();
	}
}
