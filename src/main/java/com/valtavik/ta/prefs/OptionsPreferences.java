/*
 * Static helpers that open the options screens and wire up each preference page. openOptionsScreen
 * picks the activity class by API level and passes the requested page either as a plain extra or
 * as a fragment name. configurePreferenceGroup takes a group and, depending on its key, removes
 * preferences, seeds summaries and attaches listeners. Those listeners in turn call
 * importPreferences, restartActivity and the summary binders defined here. debugUnlockCount is
 * static state shared across calls: it is reset when the about page is configured and counted up
 * by taps on the creator entry. clearNameAndLocaleListeners detaches the listeners set on the
 * names, version, mail and locale entries.
 */
package com.valtavik.ta.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.valtavik.library.common.AbstractPreferenceActivity;
import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.LocaleUtils;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.prefs.AdsConsentPrefs;
import com.valtavik.library.common.prefs.PreferenceFileXMLHandler;
import com.valtavik.library.common.prefs.PreferenceXmlExporter;
import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.HtmlDialog;
import com.valtavik.ta.AbstractTarotAfricainApplication;
import com.valtavik.ta.base.R;
import com.valtavik.ta.score.GamesHelper;
import com.valtavik.ta.prefs.fragment.OptionsAboutFragment;
import com.valtavik.ta.prefs.fragment.OptionsGeneralFragment;
import com.valtavik.ta.prefs.fragment.OptionsIHMFragment;
import com.valtavik.ta.prefs.fragment.OptionsNamesFragment;
import com.valtavik.ta.prefs.fragment.OptionsOpponentsFragment;
import com.valtavik.ta.prefs.fragment.OptionsRulesFragment;
import com.valtavik.ta.prefs.fragment.OptionsSocialFragment;
import com.valtavik.ta.theme.ThemeActivity;
import com.valtavik.ta.util.FeedbackUtils;
import com.valtavik.ta.util.FileUtils;
import com.valtavik.ta.util.ViewUtils;
import com.valtavik.ta.view.MessageDialog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Options management logic
 */
public final class OptionsPreferences {
	// debugUnlockCount : Count the tap on creator field until unlocking the settings
	public static int debugUnlockCount = 0;

	/**
	 * Open the options screen, with restricted view if configured
	 *
	 * @param activity the activity to use to open the options screen
	 * @param prefPageExtra the sub screen to display
	 * @param originExtra the navigation origin
	 */
	public static void openOptionsScreen(final Activity activity,
	                                     final String prefPageExtra,
	                                     final String originExtra) {
		// Preference fragments arrive with Honeycomb, so older devices get the compatibility
		// activity and newer ones the fragment-based activity.
		final Class<? extends PreferenceActivity> activityClass;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			activityClass = OptionsActivityCompatibility.class;
		} else {
			activityClass = OptionsActivityWithFragment.class;
		}
		final Intent intent = new Intent(activity, activityClass);

		// With both extras null, the intent is started with no extras at all.
		if (prefPageExtra != null || originExtra != null) {
			// Manage Honeycomb activity
			String fragmentName = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// On older devices the page key is passed unchanged under "prefPageExtra", and the
				// fragment mapping below is skipped.
				intent.putExtra("prefPageExtra", prefPageExtra);
			} else {
				if (prefPageExtra != null) {
					// Maps a page key to a fragment class name, e.g. "ihmPref" gives
					// OptionsIHMFragment. An unknown key gives null, and null is also what gets
					// put when only originExtra was given.
					fragmentName = ("rulesPref".equals(prefPageExtra)) ? OptionsRulesFragment.class.getName()
							: (("ihmPref".equals(prefPageExtra)) ? OptionsIHMFragment.class.getName()
							: (("aboutPref".equals(prefPageExtra)) ? OptionsAboutFragment.class.getName()
									: (("generalPref".equals(prefPageExtra)) ? OptionsGeneralFragment.class.getName()
									: (("namesPref".equals(prefPageExtra)) ?OptionsNamesFragment.class.getName()
											: (("socialPref".equals(prefPageExtra)) ? OptionsSocialFragment.class.getName()
													: (("opponentsPref".equals(prefPageExtra)) ?
															OptionsOpponentsFragment.class.getName() : null))))));
				}
				// EXTRA_SHOW_FRAGMENT together with EXTRA_NO_HEADERS makes PreferenceActivity open
				// directly on that fragment, without its headers list.
				intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragmentName);
				intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
			}
			// Add origin key
			if (originExtra != null) {
				intent.putExtra("originExtra", originExtra);
			}
		}
		// Started for a result with request code 100. Pages opened this way set result 999 when
		// fullscreen is tapped or after a refreshed import.
		activity.startActivityForResult(intent, 100);
	}

	/**
	 * Configure options screens according to the key of the preference group
	 *
	 * @param activity the activity associated with the option
	 * @param parent the preference group to configure
	 */
	@SuppressWarnings("deprecation")
	public static void configurePreferenceGroup(
			final AbstractPreferenceActivity activity, final PreferenceGroup parent) {
		// Rules page configuration
		if ("rulesPref".equals(parent.getKey())) {
			// Remove advertisement preference if there is no game controller
			if (activity.getApplicationContext() instanceof AbstractTarotAfricainApplication
					&& ((AbstractTarotAfricainApplication) activity.getApplicationContext()).getGameCtrl() == null) {
				// The advertisement entry is dropped only when the application is an
				// AbstractTarotAfricainApplication with no game controller. Any other application
				// keeps it.
				Preference target = parent.findPreference("rulesAdvertisement");
				parent.removePreference(target);
			}
			// Opponents page configuration
		} else if ("opponentsPref".equals(parent.getKey())) {
			// Remove advertisement preference if there is no game controller
			if (activity.getApplicationContext() instanceof AbstractTarotAfricainApplication
					&& ((AbstractTarotAfricainApplication) activity.getApplicationContext()).getGameCtrl() == null) {
				Preference target = parent.findPreference("aiAdvertisement");
				parent.removePreference(target);
			}

			// Opponent 1 level
			final ListPreference botOneLevel = (ListPreference) parent.findPreference("opponent1Level");
			// The summary is seeded from the current entry here because the bound listener updates
			// it only on later changes.
			botOneLevel.setSummary(botOneLevel.getEntry());
			bindListSummaryUpdater(botOneLevel);
			// Opponent 2 level
			final ListPreference botTwoLevel = (ListPreference) parent.findPreference("opponent2Level");
			botTwoLevel.setSummary(botTwoLevel.getEntry());
			bindListSummaryUpdater(botTwoLevel);
			// Opponent 3 level
			final ListPreference botThreeLevel = (ListPreference) parent.findPreference("opponent3Level");
			botThreeLevel.setSummary(botThreeLevel.getEntry());
			bindListSummaryUpdater(botThreeLevel);
			// Opponents focus on first
			final ListPreference opponentsFocusOnFirst = (ListPreference) parent.findPreference("opponentsFocusOnFirst");
			opponentsFocusOnFirst.setSummary(opponentsFocusOnFirst.getEntry());
			bindListSummaryUpdater(opponentsFocusOnFirst);

			// IHM page configuration
		} else if ("ihmPref".equals(parent.getKey())) {
			// Card speed
			final ListPreference cardSpeedPref = (ListPreference) parent.findPreference("cardSpeed");
			// The card speed summary wraps the entry label in a format string, unlike the
			// plain-entry summaries above. For that reason it gets its own listener instead of
			// bindListSummaryUpdater.
			cardSpeedPref.setSummary(activity.getString(R.string.pref_card_speed_sum, cardSpeedPref.getEntry()));
			final int pref_card_speed_sum = R.string.pref_card_speed_sum;
			cardSpeedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(final Preference preference, final Object newValue) {
					// findIndexOfValue returns -1 when newValue is not one of the entry values.
					// The length check also covers entry and value arrays of different sizes.
					final int speed = cardSpeedPref.findIndexOfValue((String) newValue);
					// Do not remove condition as index could be -1 or not corresponding to an entry (security)
					if (speed != -1 && speed < cardSpeedPref.getEntries().length) {
						cardSpeedPref.setSummary(activity.getString(
								pref_card_speed_sum, cardSpeedPref.getEntries()[speed]));
					}
					// Returns true in every case, so the new value is stored even when the summary
					// is left as it was.
					return true;
				}
			});

			final Preference fullscreenPref = parent.findPreference("fullscreen");
			fullscreenPref.setEnabled(true);
			// Set result code 999 when fullscreen is clicked
			fullscreenPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(final Preference preference) {
					// Result 999 goes back to the activity that started this one for a result.
					// importPreferences sets the same code after a refreshed import.
					activity.setResult(999);
					return true;
				}
			});
			parent.findPreference("goToTheme").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(final Preference preference) {
					// The theme screen is a separate activity started with no extras; this page
					// stays beneath it.
					Intent intent = new Intent(activity.getApplicationContext(), ThemeActivity.class);
					activity.startActivity(intent);
					return true;
				}
			});
			// About page configuration
		} else if ("aboutPref".equals(parent.getKey())) {
			// Reset debug unlock counter
			debugUnlockCount = 0;
			// Manage ads consent, debug preferences and buy the full version
			try {
				// Everything up to the buy button runs inside one try block. An exception at any
				// step skips the remaining steps in the block, but the privacy, mail and version
				// setup after it still runs.
				AdsConsentPrefs.setupAdsConsentPreference(activity, parent);

				final SharedPreferences defaultPrefs = PreferenceManager
						.getDefaultSharedPreferences(activity.getApplicationContext());
				// The debug category stays removed until "showDebugPrefs" is stored as true in the
				// default preferences.
				if (!defaultPrefs.getBoolean("showDebugPrefs", false)) {
					// Remove debug category and reveal it on creator click
					final Preference debugCategory = parent.findPreference("debugCategory");
					parent.removePreference(debugCategory);
					final Preference creator = parent.findPreference("creator");
					creator.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(final Preference preference) {
							// The counter is static and reset only when the about page is
							// configured, so the taps are counted within one showing of the page.
							// Taps 1 and 2 do nothing, tap 3 shows the toast and stores the flag,
							// and tap 4 onward count past 3 with no effect.
							debugUnlockCount++;
							if (debugUnlockCount == 3) {
								Toast.makeText(activity,
										"Debug unlocked, relaunch options",
										Toast.LENGTH_SHORT)
										.show();
								final SharedPreferences.Editor editor = defaultPrefs.edit();
								editor.putBoolean("showDebugPrefs", true);
								// apply() writes asynchronously. The removed category comes back
								// only the next time this page is configured, hence the "relaunch
								// options" toast.
								editor.apply();
							}
							return true;
						}
					});
				} else {
					// Choose the ads system to load
					if (!AdsManager.hasAds()) {
						// In debug mode, the forced ad system choice is removed when there are no
						// ads. Otherwise it shows its current entry as its summary and follows
						// later changes.
						final Preference askAdsConsent = parent.findPreference("forcedAdSystem");
						parent.removePreference(askAdsConsent);
					} else {
						final ListPreference forcedAdSystem = (ListPreference) parent.findPreference("forcedAdSystem");
						forcedAdSystem.setSummary(forcedAdSystem.getEntry());
						bindListSummaryUpdater(forcedAdSystem);
					}
				}

				// Offer the full version only when ads are shown, else remove the buy button
				final Preference buyTheFullVersion = parent.findPreference("buyTheFull");
				// The buy entry is kept and enabled only when AdsManager reports ads; otherwise it
				// is removed from the page.
				if (AdsManager.hasAds()) {
					buyTheFullVersion.setEnabled(true);

					buyTheFullVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(final Preference preference) {
							// ActionUtils.checkGameApplication runs before the market intent is
							// built and started.
							ActionUtils.checkGameApplication(activity);
							final Uri uri = Uri.parse("market://details?id=com.valtavik.adless.ta");
							final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							// FLAG_ACTIVITY_NEW_TASK opens the market details view in its own
							// task.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);
							return true;
						}
					});
				} else {
					parent.removePreference(buyTheFullVersion);
				}
			} catch (Exception e) {
				// Errors while configuring these preferences are ignored
			}
			// Set up after the try block, so the privacy entry is wired even when the ads or debug
			// setup above threw.
			final Preference privacyPolicy = parent.findPreference("privacyPolicy");
			privacyPolicy.setEnabled(true);

			privacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(final Preference preference) {
					AdsConsentPrefs.showPrivacyPolicy(activity);
					return true;
				}
			});
			// SEND MAIL : send feedback with device information
			parent.findPreference("sendMail").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(final Preference preference) {
					// The builder is presized to 1000 characters; FeedbackUtils fills it with
					// device details before it is handed to the mail share.
					final StringBuilder builder = new StringBuilder(1000);
					FeedbackUtils.appendDeviceInfo(activity, builder);
					ActionUtils.shareByEmail(activity, builder);
					return true;
				}
			});
			// Show version name and build number
			final Preference versionPref = parent.findPreference("version");
			// The summary joins "v", the version name, "_B" and the version code; e.g. name 2.1
			// and code 42 give "v2.1_B42".
			versionPref.setSummary("v" + FeedbackUtils.getVersionName(activity)
					+ "_B" + FeedbackUtils.getVersionCode(activity));
			versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(final Preference preference) {
					final String versionName = FeedbackUtils.getVersionName(activity);
					String language = LocaleUtils.getDeviceLanguage();
					String title = activity.getString(R.string.versionDialog, versionName);
					// Display html of version dialog
					final HtmlDialog dialog = new HtmlDialog((Context) activity, "file:///android_asset/"
							+ language + "/" + versionName + "/version.html",
							ViewUtils.getFullscreenTheme(false), title);
					dialog.show();
					return true;
				}
			});
		// General setting page configuration
		} else if ("generalPref".equals(parent.getKey()) || "rootPref".equals(parent.getKey())) {
			// Set language preferences
			final ListPreference localePref = (ListPreference) parent.findPreference("locale");
			// This block also runs for "rootPref", so that screen needs the same locale, help,
			// export and import entries. Otherwise findPreference returns null and the calls on it
			// throw.
			localePref.setSummary(localePref.getEntry());
			localePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(final Preference preference, final Object newValue) {
					final String newLocale = String.valueOf(newValue);

					Locale locale;
					// Only "fr" and "en" map to fixed locales. Any other value keeps the current
					// default locale, and after an earlier switch in the same process that default
					// is the earlier choice.
					if ("fr".equals(newLocale)) {
						locale = Locale.FRENCH;
					} else if ("en".equals(newLocale)) {
						locale = Locale.ENGLISH;
					} else {
						locale = Locale.getDefault();
					}

					Locale.setDefault(locale);
					// The new Configuration carries only the locale and is applied to the base
					// context's resources.
					Configuration config = new Configuration();
					config.locale = locale;
					activity.getBaseContext().getResources()
							.updateConfiguration(config,
									activity.getBaseContext().getResources().getDisplayMetrics());
					// The activity is finished and relaunched with its own intent so that its
					// texts reload in the new locale.
					restartActivity(activity);
					return true;
				}
			});
			// HELP : Display the help page
			parent.findPreference("help").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(final Preference preference) {
					// Help is read from help/<language>/index.html in the assets, using the
					// language from LocaleUtils.
					String language = LocaleUtils.getDeviceLanguage();
					String title = activity.getString(R.string.helpDialog,
							activity.getString(R.string.app_name));
					final MessageDialog dialog = new MessageDialog(activity,
							"file:///android_asset/help/"
									+ language + "/index.html", title, false);
					dialog.show();
					return true;
				}
			});

			// import / export preferences to file
			final Preference exportPrefs = parent.findPreference("exportPrefs");
			exportPrefs.setEnabled(true);
			exportPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						File prefFile = FileUtils.getPreferencesFile(activity);
						try {
							// First tries copying the preferences file straight to the export
							// path. On IOException it falls back to serialising the default shared
							// preferences to XML and writing that text to the same relative path
							// on external storage.
							FileUtils.exportPreferencesToSdCard(prefFile.getAbsolutePath(),
									"TarotAfricainAndr/preferences/settings.xml");
						} catch (IOException e) {
							final CharSequence content = PreferenceXmlExporter.exportToXml(
									PreferenceManager.getDefaultSharedPreferences(activity), new String[0]);
							// If export failed, re-thrown exception.
							if (content == null || content.length() == 0) {
								// An empty or null export rethrows the first IOException. The
								// outer catch then logs it and no success toast is shown.
								throw e;
							}
							try {
								final File sdCard = Environment.getExternalStorageDirectory();
								// If the external storage root is not writable, the first
								// IOException is rethrown.
								if (sdCard.canWrite() && content != null) {
									final File to = new File(sdCard, "TarotAfricainAndr/preferences/settings.xml");
									if (!to.getParentFile().exists()) {
										// Missing parent folders are created before the FileWriter
										// opens the target file.
										to.getParentFile().mkdirs();
									}
									final FileWriter writer = new FileWriter(to);
									try {
										writer.write(content.toString());
									} finally {
										// The writer is closed in finally, so a failed write does
										// not leave the file open.
										writer.close();
									}
								} else {
									throw e;
								}
							} catch (IOException e2) {
								// IOExceptions from the fallback write reach the outer catch and
								// are logged. Any other exception is logged here, and the click
								// ends without a toast.
								throw e2;
							} catch (Exception e2) {
								Log.e("IOUtils", "Cannot write content to sd", e2);
								return true;
							}
						}
						// Display confirm message when export succeed.
						Toast.makeText(activity.getApplicationContext(),
								activity.getString(R.string.prefs_exported,
										"TarotAfricainAndr/preferences/settings.xml"),
								Toast.LENGTH_SHORT).show();
					} catch (IOException e) {
						// Export failures are only logged; no toast is shown in that case.
						Log.e("Options", "Cannot export preferences", e);
					}
					return true;
				}
			});
			final Preference importPrefs = parent.findPreference("importPrefs");
			importPrefs.setEnabled(true);
			importPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Import runs only when the user taps yes, with refreshOptions set to true.
					// The dialog is not cancelable, so back or an outside tap does not close it.
					final AlertDialog.Builder builder = ViewUtils.createDialogBuilder(activity);
					builder.setMessage(activity.getString(R.string.pref_import_prefs_message))
							.setCancelable(false)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									importPreferences(activity, true);
								}
							})
							.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									dialog.cancel();
								}
							});
					builder.create();
					builder.show();
					return true;
				}
			});
			// Add Players Names
		} else if ("namesPref".equals(parent.getKey())) {
			// Define players name if default name used
			setDefaultNameSummary(activity, parent, "playerName", R.string.aPlayer);
			setDefaultNameSummary(activity, parent, "bot1Name", R.string.aBot1);
			setDefaultNameSummary(activity, parent, "bot2Name", R.string.aBot2);
			setDefaultNameSummary(activity, parent, "bot3Name", R.string.aBot3);

			// From here on the summary follows each edit with the raw new text.
			bindEditTextSummaryUpdater(parent, "playerName");
			bindEditTextSummaryUpdater(parent, "bot1Name");
			bindEditTextSummaryUpdater(parent, "bot2Name");
			bindEditTextSummaryUpdater(parent, "bot3Name");
		} else if ("socialPref".equals(parent.getKey())) {
			// These are looked up first so the listeners below can capture them; once removed, the
			// group no longer returns them.
			final Preference disableLeaderboard = parent.findPreference("disableLeaderboard");
			final Preference disableAchievement = parent.findPreference("disableAchievement");
			final CheckBoxPreference shouldUseGoogleAccount = (CheckBoxPreference) parent.findPreference("shouldUseGoogleAccount");
			final Preference debugSocial = parent.findPreference("debugSocial");
			final Preference fixAchievements = parent.findPreference("fixAchievements");
			final Preference sendDebugData = parent.findPreference("sendDebugData");
			final Preference resetLocalAchievements = parent.findPreference("resetLocalData");
			// On unsupported devices the social entries are removed and the placeholder stays. On
			// supported devices the placeholder is removed and the remaining entries are wired.
			if (!ActionUtils.isSupportedDevice(activity)) {
				// Remove social dependent features
				parent.removePreference(shouldUseGoogleAccount);
				parent.removePreference(disableLeaderboard);
				parent.removePreference(disableAchievement);
				parent.removePreference(debugSocial);
				parent.removePreference(resetLocalAchievements);
				parent.removePreference(sendDebugData);
				parent.removePreference(fixAchievements);
				try {
					// This removal has its own try, so any exception from it is ignored and
					// configuration goes on.
					parent.removePreference(parent.findPreference("askShouldUseGoogleAccount"));
				} catch (Exception e) {
					// clean reference. Allow ignoring removal errors
				}
			} else {
				parent.removePreference(parent.findPreference("socialDisabledPlaceHolder"));
				shouldUseGoogleAccount.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						CheckBoxPreference checkPref = (CheckBoxPreference) preference;
						// A checkbox has already toggled when its click listener runs, so
						// isChecked gives the new state. That state enables or disables the
						// dependent entries.
						fixAchievements.setEnabled(checkPref.isChecked());
						disableLeaderboard.setEnabled(checkPref.isChecked());
						disableAchievement.setEnabled(checkPref.isChecked());
						sendDebugData.setEnabled(checkPref.isChecked());
						return true;
					}
				});
				fixAchievements.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						final AbstractPreferenceActivity dialogActivity = activity;
						final Runnable fixAchievementsTask = new Runnable() {
							@Override
							public void run() {
								// Achievements or the player's save may be null; a toast is then
								// shown instead of fixing anything.
								final GamesHelper achievements = ((AbstractTarotAfricainApplication) dialogActivity
										.getApplicationContext()).getAchievements();
								// Either a missing achievements helper or a missing player id
								// leads to the "cannot fix" toast instead of clearing anything.
								if (achievements == null || achievements.getPlayerIdOrDefault() == null) {
									Toast.makeText(dialogActivity, R.string.pref_cannot_fix_achievements, Toast.LENGTH_SHORT).show();
								} else {
									achievements.getPlayerIdOrDefault().clearAchievements();
									Toast.makeText(dialogActivity, R.string.pref_achievements_fixed, Toast.LENGTH_SHORT).show();
								}
							}
						};
						// The fix runs only from the yes button, and both buttons close the
						// dialog.
						final ButtonDialog buttonDialog = new ButtonDialog(activity, com.valtavik.library.view.ViewUtils.getTransparentTheme());
						buttonDialog.setMessage(R.string.pref_ask_clear_achievements);
						buttonDialog.setCancelable(false);
						buttonDialog.setYesButton(R.string.yes, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								fixAchievementsTask.run();
								buttonDialog.cancel();
							}
						});
						buttonDialog.setNoButton(R.string.no, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								buttonDialog.cancel();
							}
						});
						buttonDialog.show();
						// Returns false, so the click is reported as not handled, unlike most
						// listeners in this class.
						return false;
					}
				});
				sendDebugData.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Debug data is only sent when achievements and the player's save are
						// available; otherwise a toast explains it cannot be sent.
						final GamesHelper achievements = ((AbstractTarotAfricainApplication) activity
								.getApplicationContext()).getAchievements();
						// Both the helper and its player id must be present before the debug mail
						// is built; otherwise a toast is shown.
						if (achievements != null && achievements.getPlayerIdOrDefault() != null) {
							final String account = achievements.getPlayerIdOrDefault().toString();
							final Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("plain/text");
							intent.putExtra(Intent.EXTRA_SUBJECT, "Belote Andr DEBUG DATA");
							final SharedPreferences defaultPrefs = PreferenceManager
									.getDefaultSharedPreferences(activity.getApplicationContext());
							// The body lists the three disable flags from the default preferences,
							// then the player id text. Device info is appended after it below.
							final StringBuilder content = new StringBuilder(100).append("\n--\n\n")
									.append("Disable Leaderboard : ")
									.append(defaultPrefs.getBoolean("disableLeaderboard", false)).append("\n")
									.append("Disable Achievements : ")
									.append(defaultPrefs.getBoolean("disableAchievement", false)).append("\n")
									.append("Disable Challenge announces : ")
									.append(defaultPrefs.getBoolean("disableQuestAnnounce", false)).append("\n")
									.append(account).append("\n--\n\n");
							FeedbackUtils.appendDeviceInfo(activity, content);
							intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
							intent.putExtra(Intent.EXTRA_TEXT, (CharSequence) content);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// The send intent is wrapped in a chooser so the user picks the mail
							// app.
							activity.startActivity(Intent.createChooser(intent,
									activity.getString(R.string.pref_debug_send_mail)));
						} else {
							Toast.makeText(activity, R.string.pref_cannot_send_social_data, Toast.LENGTH_SHORT).show();
						}
						return false;
					}
				});
				// resetLocalData is removed on this branch as well, so neither branch shows it.
				parent.removePreference(resetLocalAchievements);

				// The initial enabled state mirrors the checkbox, and the click listener above
				// keeps it in step afterwards.
				fixAchievements.setEnabled(shouldUseGoogleAccount.isChecked());
				disableLeaderboard.setEnabled(shouldUseGoogleAccount.isChecked());
				disableAchievement.setEnabled(shouldUseGoogleAccount.isChecked());
				sendDebugData.setEnabled(shouldUseGoogleAccount.isChecked());
			}
		}
	}

	/**
	 * Import preferences from the xml settings file on external storage
	 * @param activity activity to update with imported preferences
	 * @param refreshOptions Set to <code>true</code> to refresh options. {@link #restartActivity(Activity)}
	 */
	public static void importPreferences(final Activity activity, final boolean refreshOptions) {
		// Every failure, including an unreadable storage root or an absent file, ends in the catch
		// below. That catch shows the error toast with the exception message.
		try {
			final File sdCard = Environment.getExternalStorageDirectory();
			if (sdCard.canRead()) {
				final File from = new File(sdCard, "TarotAfricainAndr/preferences/settings.xml");

				if (from.exists()) {
					FileReader reader = new FileReader(from);
					try {

					// Create a new handler to read file
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();

					XMLReader xr = sp.getXMLReader();
					// Do not resolve external entities of the imported file
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

					PreferenceFileXMLHandler xmlHandler = new PreferenceFileXMLHandler(activity,
							PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()) );
					xr.setContentHandler(xmlHandler);
					InputSource inputSource = new InputSource( reader );
					xr.parse( inputSource );

					} finally {
						// The reader is closed in finally so a parse error does not leave the file
						// open. The exception still reaches the outer catch.
						reader.close();
					}

					Toast.makeText(activity.getApplicationContext(),
							activity.getString(R.string.prefs_import_ok),
							Toast.LENGTH_SHORT)
							.show();
					// Result 999 is set before the restart, so it is on the activity when it
					// finishes.
					if (refreshOptions) {
						activity.setResult(999);
						restartActivity(activity);
					}
					return;
				}
			}
			// Reached only when storage cannot be read or the file does not exist. Throwing here
			// sends that case to the same error toast.
			throw new IOException("No pref file to export");
		} catch (Exception e) {
			// If import fails, catch exception and display error
			Toast.makeText(activity.getApplicationContext(),
					activity.getString(R.string.prefs_import_error, e.getMessage()),
					Toast.LENGTH_SHORT)
					.show();
			Log.e("BelotePrefs", "Error Importing preferences", e);
		}
	}

	/**
	 * Helper method to bind listener in order to update summary of the preference
	 *
	 * @param listPreference the preference to bind
	 */
	private static void bindListSummaryUpdater(final ListPreference listPreference) {
		listPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// Example: values {"0","1","2"} with entries {"Easy","Normal","Hard"} and newValue
				// "2" give index 2 and summary "Hard". An unknown value gives -1, and the summary
				// stays as it was.
				final int opp = listPreference.findIndexOfValue((String) newValue);
				// Do not remove condition as index could be -1 or not corresponding to an entry (security)
				if (opp != -1 && opp < listPreference.getEntries().length) {
					listPreference.setSummary(listPreference.getEntries()[opp]);
				}
				// Returning true accepts the change, so the new value is stored.
				return true;
			}
		});
	}

	/**
	 * Helper method to bind listener in order to update summary of the preference
	 *
	 * @param group preference group containing the preference
	 * @param editPreferenceKey the key of the preference to bind
	 */
	private static void bindEditTextSummaryUpdater(final PreferenceGroup group, final String editPreferenceKey) {
		final EditTextPreference editPreference = (EditTextPreference) group.findPreference(editPreferenceKey);
		editPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// The summary becomes the raw new text, even when it equals the default name that
				// setDefaultNameSummary would show as an invitation.
				editPreference.setSummary((String) newValue);
				return true;
			}
		});
	}

	/**
	 * Set the summary of a name preference, inviting to change the name when the default one is used
	 *
	 * @param context the context to load resources
	 * @param group preference group to modify
	 * @param preferenceKey the preference key to find
	 * @param defaultNameId resource id of the default name
	 */
	private static void setDefaultNameSummary(Context context, PreferenceGroup group, String preferenceKey,
	                                          int defaultNameId) {
		EditTextPreference preference = (EditTextPreference) group.findPreference(preferenceKey);
		String defaultPlayer = context.getString(defaultNameId);
		CharSequence pref1Val = preference.getText();
		// When the stored text equals the default name resource, the summary comes from
		// pref_change_name_sum. Any other text becomes the summary directly, including null when
		// nothing is stored.
		if (defaultPlayer.equals(pref1Val)) {
			preference.setSummary(context.getString(R.string.pref_change_name_sum, defaultPlayer));
		} else {
			preference.setSummary(pref1Val);
		}
	}

	/**
	 * Restart activity to refresh options window
	 *
	 * @param activity the activity to restart
	 */
	static void restartActivity(final Activity activity) {
		// The current intent is kept before finish() so the new instance starts with the same
		// extras, such as the same page and origin.
		final Intent googleApps = activity.getIntent();
		activity.finish();
		activity.startActivity(googleApps);
	}

	/**
	 * Remove the listeners of the name, version, mail and locale preferences
	 *
	 * @param group the group to clean
	 */
	public static void clearNameAndLocaleListeners(final PreferenceGroup group) {
		// Several of these listeners capture the activity, and clearing them drops those
		// references. Keys missing from the group are skipped.
		clearPreferenceListeners(group, "playerName");
		clearPreferenceListeners(group, "bot1Name");
		clearPreferenceListeners(group, "bot2Name");
		clearPreferenceListeners(group, "bot3Name");
		clearPreferenceListeners(group, "version");
		clearPreferenceListeners(group, "sendMail");
		clearPreferenceListeners(group, "locale");
	}

	/**
	 * Helpers to reset preference listeners
	 *
	 * @param group the parent group
	 * @param preferenceKey the key of the sub preference to clean
	 */
	private static void clearPreferenceListeners(final PreferenceGroup group, final String preferenceKey) {
		// A null group is ignored. A key not found in the group leaves that group unchanged.
		if (group == null) {
			return;
		}

		final Preference preference = group.findPreference(preferenceKey);
		if (preference != null) {
			// Both the change and click listeners are reset, because the entries above carry one
			// kind or the other.
			preference.setOnPreferenceChangeListener(null);
			preference.setOnPreferenceClickListener(null);
		}
	}
}
