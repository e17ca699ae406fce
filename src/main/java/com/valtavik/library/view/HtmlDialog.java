package com.valtavik.library.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavik.library.common.R;

import java.lang.ref.WeakReference;

/**
 * Modal dialog for html dialogs
 */
public class HtmlDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {

	private String url;
	private String title;
	private WebView webView;
	private TextView titleText;
	private Button closeButton;
	private Button backButton;
	private View topBarIcon;

	// Configuration to display web view
	private boolean backEnabled;

	/**
	 * Instantiates a new html dialog.
	 *
	 * @param activity        the activity
	 * @param url             the url
	 * @param themeResourceId the theme resource id
	 * @param title           the title
	 */
	public HtmlDialog(Activity activity, String url, int themeResourceId, String title) {
		this((Context) activity, url, themeResourceId, title);
	}

	/**
	 * Instantiates a new html dialog.
	 *
	 * @param context         the context
	 * @param url             the url
	 * @param themeResourceId the theme resource id
	 * @param title           the title
	 */
	public HtmlDialog(Context context, String url, int themeResourceId, String title) {
		super(context, themeResourceId);
		// Must come before setContentView; Android rejects window feature requests once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.html);

		this.title = title;
		this.url = url;
		backEnabled = true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Dialog#dismiss()
	 */
	@Override
	public void dismiss() {
		try {
			// An IllegalArgumentException from dismissing is logged and swallowed instead of
			// reaching the caller.
			super.dismiss();
		} catch (IllegalArgumentException ignore) {
			Log.w("HtmlDialog", "Error closing modal dialog : " + ignore.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.content.DialogInterface.OnKeyListener#onKey(android.content.DialogInterface, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
		// Every back-key event is consumed here, so the default Dialog back handling never runs
		// while this listener is set.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				handleGoBack(null);
			}
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v) {
		final int id = v.getId();
		// The top bar icon and the close button both close the dialog through hide.
		if (id == R.id.topBarIconContainer || id == R.id.closeButton) {
			// Finish ourself
			hide();
		} else if (id == R.id.back) {
			handleGoBack(v);
		}
	}

	/**
	 * Handle the back property of the menu items. If the url loaded is the page opened with the dialog, close the window, otherwise go back
	 *
	 * @param button the clicked button, may be null
	 */
	public void handleGoBack(View button) {
		// Use the back history if possible
		if (webView != null) {
			String activeUrl = webView.getUrl();
			// On the start page, or with no history left, back closes the dialog; elsewhere it
			// steps back in the WebView history. The match is exact string equality with url.
			if (((activeUrl != null) && activeUrl.equals(url)) || !webView.canGoBack()) {
				hide();
			} else {
				webView.goBack();
			}
		}
	}

	@Override
	public void hide() {
		// With the WebView reference dropped, handleGoBack does nothing until show runs again.
		if (webView != null) {
			webView.destroyDrawingCache();
			webView.setWebChromeClient(null);
			webView = null;
		}
		setOnKeyListener(null);
		super.hide();
		// cancel also dismisses the dialog and notifies any cancel listener, so hide fully closes
		// it.
		cancel();
	}

	/**
	 * Views are looked up and wired on every show, and each show reloads url. topBarIconContainer
	 * and topBarText must exist in the layout; the other views are optional.
	 */
	@Override
	public void show() {
		// Set up the top bar
		topBarIcon = findViewById(R.id.topBarIconContainer);
		topBarIcon.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.topBarText);
		titleText.setText(title);

		webView = (WebView) findViewById(R.id.webview);

		setOnKeyListener(this);

		// Without a webview in the layout, nothing is loaded and back handling does nothing.
		if (webView != null) {
			webView.setWebChromeClient(new HtmlChromeClient(this));
			WebSettings settings = webView.getSettings();
			// Disable caching for web view
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setJavaScriptEnabled(false);
			webView.setWebViewClient(new HtmlLinkClient(this));
			webView.loadUrl(url);
		}

		closeButton = (Button) findViewById(R.id.closeButton);
		if (closeButton != null) {
			closeButton.setOnClickListener(this);
		}
		backButton = (Button) findViewById(R.id.back);
		if (backButton != null) {
			// The back button's parent must be a LinearLayout; hiding the button sets that
			// parent's weight sum to 1.
			if (!backEnabled) {
				// Hide the back button
				backButton.setVisibility(View.GONE);
				((LinearLayout) backButton.getParent()).setWeightSum(1);
			} else {
				backButton.setOnClickListener(this);
			}
		}
		super.show();
	}

	/**
	 * Opens links inside the web view.
	 */
	private static final class HtmlLinkClient extends WebViewClient { // NOSONAR
		// Use a WeakReference to avoid potential leak of HtmlDialog
		private WeakReference<HtmlDialog> dialogRef;

		/**
		 * Instantiates a new html link client.
		 *
		 * @param dialog the dialog
		 */
		HtmlLinkClient(final HtmlDialog dialog) {
			// A weak reference, so this client does not keep the dialog alive.
			this.dialogRef = new WeakReference<>(dialog);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.webkit.WebViewClient# shouldOverrideUrlLoading (android.webkit.WebView, java.lang.String)
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Every link loads in this same WebView, and returning true stops any other handling
			// of it.
			view.loadUrl(url);

			return true;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, android.webkit.WebResourceRequest)
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			try {
				// API 24+ overload. A failed load is logged, and the link still counts as handled.
				view.loadUrl(request.getUrl().toString());
			} // support for Android N
			catch (final Exception ignore) {
				Log.e("HtmlDialog", "Cannot open html link", ignore);
			}
			return true;
		}
	}

	/**
	 * Used for handling back button.
	 */
	private static final class HtmlChromeClient extends WebChromeClient { // NOSONAR
		// Use a WeakReference to avoid potential leak of HtmlDialog
		private WeakReference<HtmlDialog> dialogRef;

		/**
		 * Instantiates a new html chrome client.
		 *
		 * @param dialog the dialog
		 */
		HtmlChromeClient(final HtmlDialog dialog) {
			this.dialogRef = new WeakReference<>(dialog);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.webkit.WebChromeClient#onProgressChanged(android.webkit.WebView, int)
		 */
		@Override
		public final void onProgressChanged(WebView view, int progress) {
			// Once the dialog has been collected, only the base callback runs.
			HtmlDialog dialog = dialogRef.get();
			if (dialog != null) {
				// Progress of 99 or more counts as finished loading; the back button is looked up
				// again each time.
				if (progress >= 99) {
					dialog.backButton = (Button) dialog.findViewById(R.id.back);
					if (dialog.backButton != null) {
						if (dialog.backButton.getVisibility() == View.VISIBLE) {
							// Enable the the Back button if we have a back page
							String activeUrl = view.getUrl();
							// Enabled only away from the start page, and a null URL disables it.
							// It is only updated while the button is visible.
							dialog.backButton.setEnabled((activeUrl != null) && !activeUrl.equals(dialog.url));
						}
					}
				}
			}
			super.onProgressChanged(view, progress);
		}
	}
}
