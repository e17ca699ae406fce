/*
 * Collects the win type, its limit and the play direction before a game starts, then builds
 * TAGameRules and hands them to the activity. show wires the listeners and restores the last win
 * type and direction from the default shared preferences. Selecting a win type loads that type's
 * stored limit into the text field, and each text change refreshes the rules label through
 * lastSelectedType. Start and the more-rules link both save the current choices first, and the
 * remaining rules come only from preferences.
 */
package com.valtavik.ta.view;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtavik.ta.TarotAfricainActivity;
import com.valtavik.ta.base.R;
import com.valtavik.ta.model.TAAIConfiguration;
import com.valtavik.ta.model.TAGameRules;
import com.valtavik.ta.prefs.OptionsPreferences;
import com.valtavik.ta.util.PlayerNames;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * pop up asking for only a few game properties before starting a game
 * shows additional game properties linking to options
 * stores the last config properties selected by the user
 */
public class StartGameDialog extends Dialog implements View.OnClickListener, TextWatcher, AdapterView.OnItemSelectedListener {
	/**
	 * Held weakly; show and onClick return early once the activity has been collected.
	 */
	private WeakReference<TarotAfricainActivity> activityRef;
	private SharedPreferences prefs;

	public StartGameDialog(TarotAfricainActivity activity) {
		// Older platforms get the transparent theme, newer ones the library dialog theme.
		super(activity, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? R.style.Theme_Transparent : com.valtavik.library.view.ViewUtils.getDialogTheme());
		this.activityRef = new WeakReference<>(activity);
		prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// Must precede setContentView, since window features cannot be requested after content is
		// set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.startgame);
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		final boolean isLandscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// On landscape displays whose height from getDisplaySize is under 500, the window is
		// pinned to the top with no vertical margin.
		if(isLandscape && com.valtavik.library.view.ViewUtils.getDisplaySize(activity.getWindowManager().getDefaultDisplay()).y < 500) {
			attrs.gravity = Gravity.TOP;
			attrs.verticalMargin = 0f;
		}
	}

	@Override
	public void show() {
		final TarotAfricainActivity activity = activityRef.get();
		// Nothing is shown without a live activity.
		if(activity == null) return;
		final Spinner wintype = findViewById(R.id.winType);
		// The listener is attached before setSelection so the restored position, default 1,
		// reaches onItemSelected, which fills the limit field.
		wintype.setOnItemSelectedListener(this);
		wintype.setSelection(prefs.getInt("winType", 1));
		final EditText maxPoints = findViewById(R.id.maxPoints);
		// Watching the field keeps the rules label in step with manual edits.
		maxPoints.addTextChangedListener(this);
		final CheckBox clockWise = findViewById(R.id.clockWise);
		clockWise.setChecked(prefs.getBoolean("clockWise", true));
		findViewById(R.id.startButton).setOnClickListener(this);
		findViewById(R.id.closeButton).setOnClickListener(this);
		findViewById(R.id.moreRulesLink).setOnClickListener(this);
		findViewById(R.id.startButton).requestFocus();
		super.show();
	}

	@Override
	public void onClick(final View v) {
		final TarotAfricainActivity activity = activityRef.get();
		if(activity == null) return;
		final int id = v.getId();
		if(id == R.id.startButton) {
			// Saved before the dialog is cancelled, so the next show restores this exact
			// configuration.
			savePreferences();
			final CheckBox clockWise = findViewById(R.id.clockWise);
			final Spinner wintype = findViewById(R.id.winType);
			final int maxPoints = readMaxPoints(wintype.getSelectedItemPosition());
			final TAGameRules rules = new TAGameRules();
			rules.setWinType(wintype.getSelectedItemPosition());
			rules.setNumMaxPointsOrRounds(maxPoints);
			rules.setClockwise(clockWise.isChecked());
			rules.setPlayersAIConfigurations(buildAiConfigurations(activity));

			// These rules have no widget here; they are read from preferences edited on the
			// options screen that moreRulesLink opens.
			rules.setBlindBet(prefs.getBoolean("blindBet", false));
			rules.setWinBackALife(prefs.getBoolean("winAlifeWhenAllLoose", true));
			rules.setNoConstraintWith1Card(prefs.getBoolean("noConstraintWith1Card", false));
			rules.setShouldLooseOnlyOneLifeATime(prefs.getBoolean("oneLifeAtTime", false));
			// start the game
			activity.startNewGame(rules);
			this.cancel();
		} else if(id == R.id.closeButton) {
			this.cancel();
		} else if(id == R.id.moreRulesLink) {
			// Saved so the choices made here survive the trip to the options screen; this dialog
			// stays open.
			savePreferences();
			OptionsPreferences.openOptionsScreen(activity, "rulesPref", getClass().getSimpleName());
		}
	}

	@Override
	public void afterTextChanged(final Editable s) {
		updateRulesLabel();
	}

	/**
	 * Win type currently shown in the limit field; -1 until the first selection, so the first
	 * onItemSelected always runs its switch.
	 */
	private int lastSelectedType = -1;

	private void updateRulesLabel() {
		final boolean oneLifeAtTime = prefs.getBoolean("oneLifeAtTime", false);
		final TextView label = findViewById(R.id.rulesLabel);
		// Uses lastSelectedType rather than the spinner, so a field that fails to parse falls back
		// to that type's default; oneLifeAtTime comes only from preferences.
		label.setText(PlayerNames.getRoundLabel(getContext(), lastSelectedType, readMaxPoints(lastSelectedType), oneLifeAtTime));
	}

	private void savePreferences() {
		final SharedPreferences.Editor editor = prefs.edit();
		final CheckBox clockWise = findViewById(R.id.clockWise);
		final Spinner wintype = findViewById(R.id.winType);
		final int maxPoints = readMaxPoints(wintype.getSelectedItemPosition());
		// Types 1 and 2 share the maxPoints key, type 0 stores rounds and type 3 lives; for
		// example type 3 with 5 in the field writes lives=5.
		String maxPointKey = "maxPoints";
		switch(wintype.getSelectedItemPosition()) {
			case 0:
				maxPointKey = "numRound";
				break;
			case 3:
				maxPointKey = "lives";
				break;
		}
		editor.putInt(maxPointKey, maxPoints);
		editor.putBoolean("clockWise", clockWise.isChecked());
		editor.putInt("winType", wintype.getSelectedItemPosition());
		// commit writes synchronously, so the values are stored before the caller goes on.
		editor.commit();
	}

	private int readMaxPoints(final int wintype) {
		final EditText maxPoints = findViewById(R.id.maxPoints);
		int maxPts;
		try {
			// Any parse failure, such as an empty field, non-digit text or a value beyond int
			// range, falls back to the win type's default: an empty field under type 0 gives 10.
			maxPts = Integer.parseInt(maxPoints.getText().toString());
		} catch(final Exception e) {
			maxPts = defaultMaxPoints(wintype);
		}
		return maxPts;
	}

	/**
	 * The list always has four entries, indexed by seat as startNewGame reads them: seats 1, 2 and
	 * 3 read opponent1Level, opponent2Level and opponent3Level (default 2); seat 0, the human's,
	 * also gets opponent3Level, unused. A failing read leaves that field unset, but the entry is
	 * still added.
	 */
	private static List<TAAIConfiguration> buildAiConfigurations(final TarotAfricainActivity activity) {
		final List<TAAIConfiguration> conf = new ArrayList<>();
		for(int i = 0; i < 4; i++) {
			final TAAIConfiguration aiConf = new TAAIConfiguration();
			try {
				switch(i) {
					case 1:
						aiConf.setAiLevel(activity.getIntPreferenceSafe("opponent1Level", 2));
						break;
					case 2:
						aiConf.setAiLevel(activity.getIntPreferenceSafe("opponent2Level", 2));
						break;
					default:
						aiConf.setAiLevel(activity.getIntPreferenceSafe("opponent3Level", 2));
						break;
				}
			} catch(final Exception e) {
				Log.w("StartDialog", "Cannot set AiLevel");
			}
			try {
				// Every entry, the human seat included, reads the same opponentsFocusOnFirst
				// value, default 1.
				aiConf.setFocusOnFirstPlayer(activity.getIntPreferenceSafe("opponentsFocusOnFirst", 1));
			} catch(final Exception e) {
				Log.w("StartDialog", "Cannot set focus on first");
			}
			conf.add(aiConf);
		}
		return conf;
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long rowId) {
		// Re-selecting the position already shown leaves a typed value untouched.
		if(lastSelectedType != position) {
			switch(position) {
				case 0: {
					final TextView maxLabel = findViewById(R.id.maxPointsLabel);
					maxLabel.setText(R.string.roundLabel);
					final EditText maxPoints = findViewById(R.id.maxPoints);
					// setText fires afterTextChanged while lastSelectedType still holds the
					// previous type.
					maxPoints.setText(Integer.toString(prefs.getInt("numRound", defaultMaxPoints(position))));
					break;
				}
				case 2: {
					final TextView maxLabel = findViewById(R.id.maxPointsLabel);
					maxLabel.setText(R.string.maxWinLabel);
					final EditText maxPoints = findViewById(R.id.maxPoints);
					maxPoints.setText(Integer.toString(prefs.getInt("maxPoints", defaultMaxPoints(position))));
					break;
				}
				case 3: {
					final TextView maxLabel = findViewById(R.id.maxPointsLabel);
					maxLabel.setText(R.string.survivorScoreLabel);
					final EditText maxPoints = findViewById(R.id.maxPoints);
					maxPoints.setText(Integer.toString(prefs.getInt("lives", defaultMaxPoints(position))));
					break;
				}
				// Position 1 and any unlisted position use the loss-limit label and share the
				// maxPoints key with position 2.
				default: {
					final TextView maxLabel = findViewById(R.id.maxPointsLabel);
					maxLabel.setText(R.string.maxLooseLabel);
					final EditText maxPoints = findViewById(R.id.maxPoints);
					maxPoints.setText(Integer.toString(prefs.getInt("maxPoints", defaultMaxPoints(position))));
					break;
				}
			}
			lastSelectedType = position;
			// Runs again now that lastSelectedType matches, because the refresh triggered by
			// setText above still used the previous type.
			updateRulesLabel();
		}
	}

	/**
	 * Round limit 10 for type 0, limit 15 for every other type.
	 */
	private static int defaultMaxPoints(final int wintype) {
		switch(wintype) {
			case 0:
				return 10;
			case 2:
				return 15;
			case 3:
				return 15;
			default:
				return 15;
		}
	}
}
