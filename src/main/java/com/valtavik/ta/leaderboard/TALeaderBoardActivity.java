/*
 * Shows a game leaderboard screen: a spinner picks one of several leaderboards, the matching id is
 * resolved, scores are requested through the achievements helper, and the result is turned into
 * rows of a list with the player's own row highlighted and scrolled into view. Loading starts only
 * once sign-in is confirmed, either directly in onResume or through the GameHelper listener and
 * RestoreSelectionTask. selectLeaderboard and onScoresLoaded share scoreEntries, scoreAdapter and
 * selectedIndex, so a score response only lands when it still matches the current selection.
 * Callbacks hold the activity through weak references so pending work does not keep it alive.
 */
package com.valtavik.ta.leaderboard;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.LocaleUtils;
import com.valtavik.library.common.WeakActivityTask;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.games.GameHelper;
import com.valtavik.library.common.games.LeaderboardEntry;
import com.valtavik.library.view.HtmlDialog;
import com.valtavik.library.view.ScreenUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.ta.TAAbstractActivity;
import com.valtavik.ta.base.R;
import com.valtavik.ta.score.ScoreSave;
import com.valtavik.ta.tag.LegacyTag;
import com.valtavik.ta.tag.Tag;
import com.valtavik.ta.tag.TagV2;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.common.images.ImageRequest;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registered both as the spinner's selection listener and as the sign-in listener of the
 * achievements helper.
 */
public class TALeaderBoardActivity extends TAAbstractActivity implements AdapterView.OnItemSelectedListener, GameHelper.Listener {

	public TALeaderBoardActivity() {
		// -1 means no leaderboard loaded yet, so the first selectLeaderboard call never hits its
		// same-index early return.
		this.selectedIndex = -1;
		this.pendingCount = 0;
	}

	@Override
	public void onItemSelected(AdapterView<?> argAdapter, View argView, int argInt, long argLong) {
		// Only the leaderboard spinner triggers a load; other adapter views sharing this listener
		// are ignored.
		if (argAdapter.getId() == R.id.leaderboardChoice) {
			this.selectLeaderboard(argInt);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> argAdapterView) {
		// NOTHING.
	}

	@Override
    protected void onStart() {
        super.onStart();
        // When the user already chose to leave, for example while an interstitial was shown, the
        // layout and ads are not rebuilt.
        if (!this.exiting) {
	        this.applyOrientationPreference();
			getAchievements().onActivityStart(this);
	        AdsManager.loadInterstitial(this);
	        getTracker();
	        this.setContentView(R.layout.leaderboard);
	
	        // The ad is placed below the list and the content's bottom margin is set to the same
	        // pixel height so the last rows are not covered by the ad.
	        if (AdsManager.hasAds()) {
	            // Ads are placed at the bottom, except in landscape on small screens
	            if (!ScreenUtils.isLandscape(this) || ScreenUtils.isLargeScreen(this)) {
	                int height = ViewUtils.dpToPx(this, (int) AdsManager.getAdHeight(this));
	                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
	                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
	                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
	                AdsManager.createAds(this, (ViewGroup) this.findViewById(R.id.leaderboardView), layoutParams);
	
	                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.leaderboardContent).getLayoutParams();
	                params.bottomMargin = ViewUtils.dpToPx(this, (int) AdsManager.getAdHeight(this));
	
	                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) findViewById(R.id.leaderboardInfoMessageWidget).getLayoutParams();
	                // The info widget is pushed up by the same height so loading and error
	                // messages stay visible above the ad.
	                params2.bottomMargin = height;
	            }
	            AdsManager.loadAds(this);
	        }
	
	        this.leaderboardSpinner = (Spinner) this.findViewById(R.id.leaderboardChoice);
	        this.scoreListView = (ListView) this.findViewById(R.id.leaderboardContent);
	        this.leaderboardSpinner.setOnItemSelectedListener(this);
	        // Devices before Honeycomb use the platform spinner item layout instead of the app's
	        // title layout.
	        final int resource = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? android.R.layout.simple_spinner_item : R.layout.title_spinner;
	        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.leaderboards, resource);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        this.leaderboardSpinner.setAdapter(adapter);
	        this.infoMessageView = this.findViewById(R.id.leaderboardInfoMessageWidget);
        }
    }

    @Override
    public final void onSignInSuccess() {
		getAchievements().removeListener(this);
        // Posted to the UI thread because this listener may be called from the sign-in flow off
        // the main thread; the task restores the saved leaderboard and starts the load.
        this.runOnUiThread(new RestoreSelectionTask(this));
    }

    @Override
    public final void onSignInError() {
        // NOTHING
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resetting the selection makes the next onResume reload the saved leaderboard instead of
        // skipping it as already selected.
        this.selectedIndex = -1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.handleGoBack(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void handleGoBack(View view) {
        this.exiting = true;
        // Leaving is deferred only when the ad manager does not consume back, a low-priority
        // interstitial is shown and ads are active; finish then happens in onResume because
        // exiting is already true.
        if (!AdsManager.onBackPressed(this) && AdsManager.showLowPriorityInterstitial(this, leaderboardKey) && AdsManager.hasAds()) {
            return;
        }
        this.finish();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
        if (this.exiting) {
            this.finish();
            return;
        }
		
		// Three paths: already signed in loads at once; sign-in in progress registers the listener
		// and shows a waiting message; otherwise the sign-in dialog is offered unless the user has
		// already opted in or turned the question off.
		if (getAchievements().isSignedIn()) {
			this.onSignInSuccess();
		} else {
			if (getAchievements().isSigningIn()) {
				getAchievements().setListener(this);

				this.showInfoMessage(R.string.waitForSignin, true);
			} else {
				if (!this.getBooleanSetting("shouldUseGoogleAccount", false)
						&& this.getBooleanSetting("askShouldUseGoogleAccount", true)) {
					// SignInTask connects and registers this activity only after the dialog
					// completes.
					getAchievements().showSignInDialog(false, new SignInTask(this));
				} else {
					if (getAchievements() != null) {
						getAchievements().onActivityStart(this);
						getAchievements().setListener(this);
					}
				}
			}
		}
		
	}
	
    private int getTopScoreNumber() {
        // Number of top scores requested per leaderboard, 10 unless the preference holds another
        // value.
        return this.getIntPreferenceSafe("topScoreNumber", 10);
    }
	
	private void showInfoMessage(int argInt, boolean argBoolean) {
		this.showInfoMessage(this.getText(argInt), argBoolean);
	}

    private void showInfoMessage(CharSequence s, boolean showWheel) {
        // Layouts without the message text view skip the update entirely, icon included.
        if (this.findViewById(R.id.leaderboardInfoMessageText) != null) {
            ((TextView) this.findViewById(R.id.leaderboardInfoMessageText)).setText(s);
            this.findViewById(R.id.leaderboardInfoMessageIcon).setVisibility((showWheel) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Synchronized with onScoresLoaded so a new selection cannot clear scoreEntries while a
     * response is being appended.
     */
    protected final synchronized void selectLeaderboard(final int leaderboard) {
        // Setting the spinner after a restore calls back into this method with the same index;
        // this return stops a second request.
        if (leaderboard == this.selectedIndex) {
            return;
        }
        if (this.leaderboardSpinner == null) {
            return;
        }
        this.selectedIndex = leaderboard;
        this.showInfoMessage(R.string.waitLeaderboard, true);
        this.setLoading(true);
        // Saved so RestoreSelectionTask reopens the same leaderboard next time.
        this.setIntSetting("selectedLeaderboard", this.selectedIndex);
        this.loadStartTime = System.currentTimeMillis();

        // A fresh list and adapter are created per selection, so rows from the previous
        // leaderboard never mix with the new ones.
        this.myScore = null;
        this.scoreEntries = new ArrayList<Map<String, String>>();
        this.scoreAdapter = new LeaderboardAdapter(this, this.scoreEntries, R.layout.leaderboard_list_item, 
					new String[] { "playerPosition", "playerName", "playerScore", "playerScoreDetail" },
					new int[] { R.id.playerPosition, R.id.playerName, R.id.playerScore, R.id.playerScoreDetail });
        this.scoreListView.setAdapter(this.scoreAdapter);

        final String leaderboardId = getLeaderboardId(leaderboard);
        if (leaderboardId != null) {
            // The request is asynchronous; ScoresCompleteListener later calls onScoresLoaded with
            // the outcome, and a false return means the request could not even be sent.
            if (!this.getAchievements().loadLeaderboardScores(new ScoresCompleteListener(this), leaderboardId, this.getTopScoreNumber())) {
                Log.e("BeloteLB", ">>>> Cannot request leaderboard");
                this.showInfoMessage(R.string.ErrorLeaderboard, false);
                return;
            }
        } else {
            this.showInfoMessage(R.string.NoLeaderboard, false);
        }
    }

    public void handleHelp(View view) {
        final String language = LocaleUtils.getDeviceLanguage();
        final String title = this.getString(R.string.helpDialog, this.getString(R.string.app_name));
        // The help page path is built from the device language, so each language needs its own
        // help/leaderboard.html under assets.
        final HtmlDialog dialog = new HtmlDialog((Context) this, "file:///android_asset/" + language + "/help/leaderboard.html", com.valtavik.ta.util.ViewUtils.getFullscreenTheme(false), title);
        this.showDialog(dialog);

        getTracker();
    }
	
    /**
     * Maps the spinner position to a leaderboard id; positions 0 to 6 match the order of
     * R.array.leaderboards, and any other position yields an empty string.
     */
    private static String getLeaderboardId(final int leaderboard) {
        switch (leaderboard) {
            case 0: {
                return "YOUR_LEADERBOARD_ID";
            }
            case 1: {
                return ScoreSave.decrypt("MAX_POINTS_LOSES_");
            }
            case 2: {
                return ScoreSave.decrypt("MAX_POINTS_WINS_");
            }
            case 3: {
                return ScoreSave.decrypt("NUM_ROUNDS_");
            }
            case 4: {
                return ScoreSave.decrypt("SURVIVOR_");
            }
            case 5: {
                return ScoreSave.decrypt("SUM_SCORE");
            }
            case 6: {
                return ScoreSave.decrypt("NUM_GAMES");
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Adds the Options and Help entries to the activity menu, each through a runnable holding a
     * weak reference.
     */
    @Override
    protected final void addMenuItems(final LinearLayout layout, final int n) {
        // Options
        layout.addView(this.createShareItem(R.string.options, new OptionsRunnable(this)));

        // Aide
        layout.addView(this.createShareItem(R.string.help, new HelpRunnable(this)));
    }
	
	
	 private ImageManager imageManager;
	  /**
	   * Icons load only while the showPlayerIcons setting is on (default true); the ImageManager
	   * is created lazily and dropped in onStop, so it is rebuilt after each restart.
	   */
	  private void loadPlayerIcon(final Uri argUri, final ImageView argView) {
		  if (this.getBooleanSetting("showPlayerIcons", true)) {
	            if (this.imageManager == null) {
	                this.imageManager = ImageManager.create((Context) this);
	            }
	            try {
	                this.imageManager.a(new ImageRequest.ImageViewImageRequest(argView, argUri));
	            }
	            catch (Exception ex1) {
	                // A failed image request is logged and the view keeps whatever image it had.
	                Log.w("BeloteLB", "Cannot load image : " + ex1.getMessage());
	            }
	        }
	    }
	
	 /**
	  * Toggles between the info message widget and the list with its separator and rank line;
	  * exactly one of the two groups is visible.
	  */
	 private void setLoading(final boolean enabled) {
	        if (enabled) {
	            ViewUtils.setViewVisibility(this.infoMessageView, View.VISIBLE);
	            ViewUtils.setViewVisibility(this.scoreListView, View.GONE);
	            ViewUtils.setViewVisibility(this.findViewById(R.id.separator), View.GONE);
	            ViewUtils.setViewVisibility(this.findViewById(R.id.rank), View.GONE);
	        } else {
	            ViewUtils.setViewVisibility(this.infoMessageView, View.GONE);
	            ViewUtils.setViewVisibility(this.scoreListView, View.VISIBLE);
	            ViewUtils.setViewVisibility(this.findViewById(R.id.separator), View.VISIBLE);
	            ViewUtils.setViewVisibility(this.findViewById(R.id.rank), View.VISIBLE);
	        }
	    }
	 
	 /**
	  * Runs on each score response; loaded tracks whether the data was applied, and on failure the
	  * info widget shows the error with the list hidden.
	  */
	 public final synchronized void onScoresLoaded(final boolean success, final LeaderboardsClient.LeaderboardScores scores) {
	        boolean loaded = false;
	        if (success) {
	            try {
	                loaded = true;
	                final Leaderboard leaderboard = scores.a();
	                
	                // A response for a leaderboard other than the one now selected is dropped;
	                // loaded stays true, so no error appears and the finally block still runs.
	                if (!this.getLeaderboardId(this.selectedIndex).equals(leaderboard.a())) {
	                    return;
	                }
	                final ImageView imageView = (ImageView) this.findViewById(R.id.leaderboardIcon);
	                this.loadPlayerIcon(leaderboard.c(), imageView);
	                
	                final String playerId = getAchievements().getPlayerId();
	                
	                final LeaderboardScoreBuffer data = scores.c();
	                final boolean showRank = this.findViewById(R.id.rank) != null;
	                final Iterator<LeaderboardScore> iterator = data.iterator();
	                
	                boolean rankFound = false;
	                // The rank line starts as "-" and is replaced only if the player's score is
	                // found below.
	                if (showRank) {
	                    ((TextView) this.findViewById(R.id.rank)).setText(this.getString(R.string.leaderboardRank, new Object[] { "-" }));
	                }
	                while (iterator.hasNext()) {
	                    final LeaderboardScore score = iterator.next();
	                    this.scoreEntries.add(this.buildScoreRow(leaderboard.a(), playerId, score));
	                    if (score.i() != null) {
	                        // A row counts as the player's own when score.i() is non-null and its
	                        // a() equals playerId, the same test buildScoreRow uses to add the
	                        // "me" key.
	                        if (!showRank || playerId == null || !playerId.equals(score.i().a())) {
	                            continue;
	                        }
	                        ((TextView) this.findViewById(R.id.rank)).setText(this.getString(R.string.leaderboardRank, new Object[] { score.b() }));
	                        rankFound = true;
	                    }
	                }
	                if (!rankFound) {
	                    // Player not in the top list: use the first variant that holds a score of the player
	                    for (final LeaderboardVariant leaderboardVariant : leaderboard.e()) {
	                        // Only the first variant passing all three checks is used, and both
	                        // branches break, so at most one extra row is appended.
	                        final boolean matchingSpan = leaderboardVariant.b() == 0;
	                        if (matchingSpan && leaderboardVariant.i() > 0L && leaderboardVariant.d() > 0L) {
	                            final LeaderboardEntry leaderboardEntry = new LeaderboardEntry(leaderboardVariant, getAchievements().getPlayer());
	                            this.scoreEntries.add(this.buildScoreRow(leaderboard.a(), playerId, leaderboardEntry));
	                            if (showRank) {
	                                ((TextView) this.findViewById(R.id.rank)).setText(this.getString(R.string.leaderboardRank, new Object[] { leaderboardVariant.g() }));
	                                break;
	                            }
	                            break;
	                        }
	                    }
	                }
	                if (this.myScore != null && this.myScore.a() > this.getTopScoreNumber()) {
	                    this.scoreEntries.add(this.buildScoreRow(leaderboard.a(), playerId, this.myScore));
	                }
	                Log.i("BeloteLB", "Creating leaderboard took ..." + (System.currentTimeMillis() - this.loadStartTime) + "ms");
	                // The adapter already wraps scoreEntries, so notifying it is enough to show
	                // the appended rows.
	                this.scoreAdapter.notifyDataSetChanged();
	                this.setLoading(false);
	                if (this.scoreListView != null) {
	                    // Posted to the list so the scroll runs after the list has laid out the
	                    // new rows.
	                    this.scoreListView.post(new ScrollToMyScoreTask(this.scoreListView, this));
	                }
	            }
	            catch (Exception error) {
	                Log.e("BeloteLB", "Cannot load scores", error);
	                loaded = false;
	            }
	            finally {
	                // Runs on success, on the stale-response return and on exceptions alike.
	                if (scores != null) {
	                    scores.w_();
	                }
	            }
	        }
	        if (!loaded) {
	            // The message includes the success flag, so it reads false when the task failed
	            // and true when building the rows threw.
	            this.showInfoMessage((CharSequence) ("Erreur t\u00e9l\u00e9chargement classement : " + success), false);
	            this.setLoading(true);
	        }
	    }
	
	 /**
	  * Builds one row map whose keys match the from array given to LeaderboardAdapter, plus "me"
	  * and "playerIconURI", which are not bound to views but read in getView.
	  */
	 private Map<String, String> buildScoreRow(final String argLeaderboardId, final String argUserId,
				final LeaderboardScore argScore) {
			final HashMap<String, String> hashMap = new HashMap<String, String>();
			if (argScore.i() != null && argUserId != null && argUserId.equals(argScore.i().a())) {
				hashMap.put("me", "true");
			}
			if (argScore.g() != null) {
				hashMap.put("playerIconURI", argScore.g().toString());
			}
			hashMap.put("playerPosition", argScore.b());
			hashMap.put("playerName", argScore.f());

			StringBuilder stringBuilder = new StringBuilder(argScore.c());
			Tag tag = null;
			StringBuilder detailBuilder = new StringBuilder();
			String tagString = argScore.j();
			Tag parsedTag;
			if (tagString == null) {
				parsedTag = null;
			} else {
				// Tags starting with "V2" go to TagV2, anything else to LegacyTag; a null tag
				// leaves the row with only the raw score text and an empty detail.
				if (tagString.startsWith("V2")) {
					parsedTag = TagV2.parse(tagString);
				} else {
					parsedTag = LegacyTag.parse(tagString);
				}
			}
			tag = parsedTag;

			if (tag != null) {
				String formatTime;
				// The date comes from argScore.e() when it is non-zero, otherwise from the tag's
				// own timestamp.
				if (argScore.e() != 0L) {
					formatTime = this.formatTime(argScore.e());
				} else {
					formatTime = this.formatTime(tag.getTimestamp());
				}

				// The two-value detail line is skipped for the leaderboards returned for positions
				// 0 and 6; all others show both tag values formatted in the default locale.
				if (!"YOUR_LEADERBOARD_ID".equals(argLeaderboardId)
						&& !ScoreSave.decrypt("NUM_GAMES").equals(argLeaderboardId)) {
					try {
						String firstValue = String.format(Locale.getDefault(), "%d", Integer.valueOf(tag.getFirstValue()));
						String secondValue = String.format(Locale.getDefault(), "%d", Integer.valueOf(tag.getSecondValue()));
						detailBuilder.append(this.getString(R.string.leaderboardScoreDetail, firstValue, secondValue));
					} catch (Exception error) {
						Log.e("BeloteLB", "Cannot create map list error", error);
					}
				}
				// With a date the score reads as score text, " - ", then the date, for example
				// "1520 - 03/14/2021" in a US locale.
				if (formatTime != null && !"".equals(formatTime)) {
					stringBuilder.append(" - ");
					stringBuilder.append(formatTime);
				}
			}
			hashMap.put("playerScore", stringBuilder.toString());
			hashMap.put("playerScoreDetail", detailBuilder.toString());
			return hashMap;
		}
	 
	 private String formatTime(final long argLong) {
	        final Context applicationContext = this.getApplicationContext();
	        // Numeric date with year and no time of day, following the device's locale and date
	        // settings.
	        return DateUtils.formatDateTime(applicationContext, argLong, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
	    }

	
	@Override
    protected void onStop() {
        super.onStop();
		if (getAchievements() != null) {
			getAchievements().onActivityStop(this);
			// Unregistered here so sign-in callbacks do not reach a stopped activity; onResume
			// registers it again when needed.
			getAchievements().removeListener(this);
		}
		this.imageManager = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

		getAchievements().onActivityDestroyed(this);

		// Detaching listener and adapter drops the spinner's references back to this activity
		// before the view tree is cleared.
		this.leaderboardSpinner.setOnItemSelectedListener(null);
        this.leaderboardSpinner.setAdapter(null);
        this.leaderboardSpinner = null;
        ViewUtils.clearView(this.findViewById(R.id.leaderboardView));
    }
	
    private static final class HelpRunnable implements Runnable {
        /**
         * Weak so a menu item kept after the activity is gone does not hold it in memory; run does
         * nothing once it has been collected.
         */
        WeakReference<TALeaderBoardActivity> activityRef;

        public HelpRunnable(final TALeaderBoardActivity activity) {
            this.activityRef = new WeakReference<TALeaderBoardActivity>(activity);
        }

        @Override
        public final void run() {
            final TALeaderBoardActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.handleHelp(null);
            }
        }
    }

	private static final class OptionsRunnable implements Runnable {

		WeakReference<TALeaderBoardActivity> weakReference;

		OptionsRunnable(TALeaderBoardActivity activity) {
			this.weakReference = new WeakReference<TALeaderBoardActivity>(activity);
		}

		@Override
		public final void run() {
			TALeaderBoardActivity activity = weakReference.get();
			if (activity != null) {
				// Opens the achievements settings screen through the helper.
				activity.getAchievements().openSettings(activity);
			}
		}
	}

	 private static final class ScoresCompleteListener implements OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>> {

	        private WeakReference<TALeaderBoardActivity> activityRef;

	        ScoresCompleteListener(final TALeaderBoardActivity activity) {
	            this.activityRef = new WeakReference<TALeaderBoardActivity>(activity);
	        }

	        @Override
	        public final void onComplete(final Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
	            final TALeaderBoardActivity activity = this.activityRef.get();
	            if (activity != null) {
	                // getResult is only called on a successful task because the Tasks API throws
	                // when reading the result of a failed one; a failure passes null with success
	                // false.
	                activity.onScoresLoaded(task.isSuccessful(), task.isSuccessful() ? task.getResult().a() : null);
	            }
	        }
	    }
	 
	 /**
	  * Started from the sign-in dialog in onResume; connecting and registering the listener leads
	  * to onSignInSuccess and the first load.
	  */
	 public static final class SignInTask extends WeakActivityTask {

			@Override
			protected final void runOnActivity(Activity argActivity) {
				TALeaderBoardActivity activity = (TALeaderBoardActivity) argActivity;
				activity.getAchievements().connect((AbstractGameActivity) activity);
				activity.getAchievements().onActivityStart(activity);
				activity.getAchievements().setListener(activity);
			}

			SignInTask(TALeaderBoardActivity argActivity) {
				super(argActivity);
			}
		}
	 
	 /**
	  * Key passed to the ad manager when showing the low-priority interstitial on leaving this
	  * screen.
	  */
	 public static String leaderboardKey = "LEADERBOARD";

	    private static final class RestoreSelectionTask extends WeakActivityTask {

	        @Override
	        protected final void runOnActivity(final Activity activity) {

	            final TALeaderBoardActivity leaderboard = (TALeaderBoardActivity)activity;
	            // Falls back to position 0 when no leaderboard was saved.
	            final int overrideSelection = leaderboard.getIntSetting("selectedLeaderboard", 0);
	            leaderboard.selectLeaderboard(overrideSelection);
	            if (leaderboard.leaderboardSpinner != null) {
	                // Setting the spinner fires onItemSelected, which returns early because
	                // selectLeaderboard already stored this index.
	                leaderboard.leaderboardSpinner.setSelection(overrideSelection);
	            }
	        }

	        public RestoreSelectionTask(final TALeaderBoardActivity activity) {
	            super(activity);
	        }

	        @Override
	        protected final boolean skipWhenFinishing() {
	            return true;
	        }
	    }
	 
	 private static final class LeaderboardAdapter extends SimpleAdapter {

	        private WeakReference<TALeaderBoardActivity> activityRef;
	        private int highlightColor;

	        LeaderboardAdapter(final TALeaderBoardActivity activity, final List<? extends Map<String, ?>> list, final int layout, final String[] from, final int[] to) {
	            super(activity.getApplicationContext(), list, layout, from, to);
	            this.activityRef = new WeakReference<TALeaderBoardActivity>(activity);
	            // Colour resolved once per adapter and used to highlight the player's own row.
	            this.highlightColor = ViewUtils.getColorCompat((Context)activity, R.color.LineSelectColor);
	        }

	        @Override
	        public final View getView(final int position, final View convertView, final ViewGroup parent) {
				ViewGroup view = (ViewGroup) super.getView(position, convertView, parent);
				TALeaderBoardActivity activity = this.activityRef.get();
				// Rows still come from SimpleAdapter when the activity is gone, just without
				// highlight or icon handling.
				if (activity != null) {
					Map map = (Map) getItem(position);
					if (map.get("me") != null) {
						// Recycled row views keep their last background, so every branch sets it
						// explicitly to avoid leaving a stale highlight.
						view.setBackgroundColor(this.highlightColor);
					} else {
						ViewUtils.setBackground(view, null);
					}
					if (map.get("playerIconURI") != null) {
						activity.loadPlayerIcon(Uri.parse((String) map.get("playerIconURI")), (ImageView) view.findViewById(R.id.playerIcon));
					} else {
						((ImageView) view.findViewById(R.id.playerIcon)).setImageResource(R.drawable.user_image);
					}
				}
				return view;
			}
		}
	
	private static final class ScrollToMyScoreTask extends WeakActivityTask {
		@Override
		protected final void runOnActivity(final Activity activity) {
			final TALeaderBoardActivity leaderboard = (TALeaderBoardActivity) activity;
			final ListView listView = this.listViewRef.get();
			if (listView != null) {
				// size holds the index of the first row marked "me", or -1 when there is none and
				// no scroll happens.
				int size = -1;
				if (!leaderboard.scoreEntries.isEmpty()) {
					int index = 0;
					for (final Map map : leaderboard.scoreEntries) {
						if (map.get("me") != null) {
							size = index;
							break;
						}
						++index;
					}

				}
				if (size >= 0) {
					final boolean isLandscape = ScreenUtils.isLandscape(listView.getContext());
					final int minPositions = isLandscape ? 3 : 4;
					// Rows 0 to 3 keep the list at the top; later rows leave 4 rows above in
					// portrait or 3 in landscape, so "me" at index 10 selects row 6 in portrait
					// and row 7 in landscape.
					listView.setSelection((size < 4) ? 0 : (size - minPositions));
				}
			}
		}

		/**
		 * Weak so a posted scroll does not keep a destroyed list alive.
		 */
		private WeakReference<ListView> listViewRef;

		ScrollToMyScoreTask(final ListView argListView, final TALeaderBoardActivity leaderboard) {
			super(leaderboard);
			this.listViewRef = new WeakReference<ListView>(argListView);
		}
	}
	 
	private Spinner leaderboardSpinner;
	private ListView scoreListView;
	/**
	 * Index of the leaderboard whose scores were last requested, -1 when none; onScoresLoaded
	 * compares responses against it.
	 */
	private int selectedIndex;
	private int pendingCount;
	/**
	 * Set when a request starts; only used to log how long building the leaderboard took.
	 */
	private long loadStartTime;
	/**
	 * Set when leaving starts; makes onStart skip setup and onResume finish at once.
	 */
	private boolean exiting;
	private LeaderboardScore myScore;
	/**
	 * Backing list of the current adapter, replaced on each selection and also read by
	 * ScrollToMyScoreTask to find the player's row.
	 */
	private List<Map<String, String>> scoreEntries;
	private SimpleAdapter scoreAdapter;
	/**
	 * Widget holding the info text and progress icon, shown while loading or after an error.
	 */
	private View infoMessageView;

	
}
