/*
 * Supplies application-wide objects: createStatsConfig returns an AdsInfosProvider,
 * createReportConfig an AndroidAdManager, and createActivityHelper a new DefaultConfig on each
 * call, regardless of the activity passed.
 */
package com.valtavik.ta;

import android.app.Activity;

import com.valtavik.belote.utils.ads.impl.AndroidAdManager;
import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.ads.AdsConfig;
import com.valtavik.library.common.ads.AdsHandler;
import com.valtavik.library.common.settings.Config;
import com.valtavik.library.common.settings.DefaultConfig;
import com.valtavik.ta.ads.AdsInfosProvider;

public class TarotAfricainApplication extends AbstractTarotAfricainApplication {
	
	@Override
	public final AdsConfig createStatsConfig() {
		return new AdsInfosProvider();
	}
	
	@Override
	public final AdsHandler createReportConfig() {
		return new AndroidAdManager();
	}
	
	@Override
	public final Config createActivityHelper(Activity activity) {
		Long.toString(ActionUtils.getInstallTime(activity));
		return new DefaultConfig();
	}
	
}
