/*
 * Shows an HTML message identified by messageId, in a dialog whose theme follows the caller's
 * fullscreen flag.
 */
package com.valtavik.ta.view;

import android.app.Activity;
import android.content.Context;

import com.valtavik.library.view.HtmlDialog;
import com.valtavik.ta.util.ViewUtils;

public final class MessageDialog extends HtmlDialog {
	
	public MessageDialog(Activity activity, String messageId, String message, boolean fullscreen) {
		super((Context) activity, messageId, ViewUtils.getFullscreenTheme(fullscreen), message);
	}

}
