/*
 * Base pause dialog that builds its own view tree on each showing. The tree is a title row with an
 * optional settings icon, then the subclass's menu items, then an optional ad banner along the
 * bottom. Screen size, orientation and whether ads exist decide the layout. A swipe listener on
 * the window lets the user drag the whole content to the right, fading the dark backdrop, and a
 * long enough swipe cancels the dialog. slideOffset and alpha are shared between showAt, the swipe
 * listener and applyLayoutParams, which turns them into margins and background opacity.
 */
package com.valtavik.ta.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.view.ScreenUtils;
import com.valtavik.library.view.SwipeGestureListener;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.ta.base.R;

import java.lang.ref.WeakReference;

public abstract class PauseDialog extends Dialog implements DialogInterface.OnDismissListener,
		View.OnClickListener {
	/**
	 * Only ever initialised to true in this class, so the settings icon is always added.
	 */
	private boolean showSettings = true;
	private FrameLayout contentFrame;
	private TAGameView callback;
	private LinearLayout contentLayout;
	private SwipeGestureListener touchListener;
	/**
	 * Pixels the content is shifted right, or -1 for no shift.
	 */
	private int slideOffset;
	/**
	 * MAX_ALPHA and MIN_ALPHA bound the backdrop opacity on the 0-255 scale: 160 when resting, 10
	 * at most fade.
	 */
	private static int MAX_ALPHA = 160;
	private static int MIN_ALPHA = 10;
	private int alpha;

	public PauseDialog(Context context, TAGameView callback) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.callback = callback;
		this.touchListener = new SwipeDismissListener(this);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.getContext()
						.getApplicationContext());
		// Fullscreen defaults to on for any platform newer than DONUT. requestFeature has to run
		// here, before buildContent calls setContentView.
		if (prefs.getBoolean("fullscreen", Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT)) {
			this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	@Override
	public void cancel() {
		try {
			// An IllegalArgumentException from closing the window is logged instead of thrown.
			super.cancel();
		} catch (IllegalArgumentException e) {
			Log.e("PauseDialog", "Cannot close Pause dialog", e);
		}
	}

	protected final TAGameView getCallback() {
		return this.callback;
	}

	private void buildContent() {
		// Without a game view nothing is built, so contentFrame stays unset.
		if (this.callback == null) {
			return;
		}

		this.getWindow().getDecorView().setOnTouchListener(this.touchListener);
		setBackgroundAlpha(MIN_ALPHA);

		this.contentFrame = new FrameLayout(getContext());

		this.contentLayout = new LinearLayout(this.getContext());
		this.contentLayout.setBackgroundResource(R.drawable.margin_dialog_background);
		this.contentLayout.setOrientation(LinearLayout.VERTICAL);
		// Horizontal padding is the dialog inset plus 4dp, e.g. a 16px inset at density 1 gives
		// 20px.
		int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_inset) + ViewUtils.dpToPx(getContext(), 4);
        this.contentLayout.setPadding(padding, 0, padding, ViewUtils.dpToPx(getContext(), 4));
        this.contentLayout.setMinimumWidth(ViewUtils.dpToPx(getContext(), 400));
        
		LinearLayout contentLayout = this.contentLayout;
		RelativeLayout pauseTitleLayout = new RelativeLayout(getContext());
		TextView pausedTextView = new TextView(this.getContext());
		pausedTextView.setText(R.string.gamePaused);
		pausedTextView.setId(R.id.pausedTitle);
		pausedTextView.setTextAppearance(getContext(), R.style.TitleTextStyle);
		pausedTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		// Half the menu item padding is used around the title text and as the title row's vertical
		// margins.
		int paddingSize = getContext().getResources().getDimensionPixelSize(R.dimen.menu_item_padding) / 2;
		pausedTextView.setPadding(0, paddingSize, 0, paddingSize);
		final RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		pauseTitleLayout.addView(pausedTextView, rParams);
		
		if(showSettings){
			ImageView settings = new ImageView(this.getContext());
			settings.setImageResource(R.drawable.settings_icon);
			settings.setBackgroundResource(R.drawable.action_bar_icon_background);
			settings.setPadding(paddingSize, 5, paddingSize, 0);
			// The icon is the only view given this dialog as click listener, so onClick always
			// means settings.
			settings.setOnClickListener(this);
			int iconSize = getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_paused_setting_icon_size);
			final RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			pauseTitleLayout.addView(settings, rlParams);
		}
		LinearLayout.LayoutParams lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lParams.gravity = Gravity.CENTER_HORIZONTAL;
		lParams.topMargin = paddingSize;
		lParams.bottomMargin = paddingSize;
		contentLayout.addView(pauseTitleLayout, lParams);
		
		// Subclass items go after the title row inside the same vertical layout.
		populateMenu(this.contentLayout);

		final FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, 
				FrameLayout.LayoutParams.WRAP_CONTENT);
		fParams.gravity = Gravity.CENTER_HORIZONTAL;

		// Keep the menu clear of the ads on small landscape screens
		if (this.callback != null && this.callback.getActivity() != null
				&& !ScreenUtils.isLargeScreen(this.callback.getActivity())
				&& isLandscape()
				&& ViewUtils.getScreenHeight(this.callback.getActivity()) >= 600
				&& AdsManager.hasAds()) {
			// Needs a small landscape screen at least 600 high with ads. updateWindowGravity uses
			// 500 for the same test, so heights from 500 to 599 get a top-aligned window but a
			// vertically centred menu.
			fParams.gravity |= Gravity.TOP;
			fParams.topMargin = this.callback.getActivity().getResources().getDimensionPixelSize(R.dimen.alert_dialog_margin);
		} else {
			fParams.gravity |= Gravity.CENTER_VERTICAL;
		}
		this.contentLayout.setLayoutParams(fParams);

		this.contentFrame.addView(this.contentLayout);

		// Must run before setSlideOffset, whose applyLayoutParams sets layout params on
		// contentFrame.
		this.setContentView(this.contentFrame);

		FrameLayout limitedContentLayout = this.contentFrame;
		if (this.callback != null && this.callback.getActivity() != null
				&& ViewUtils.getScreenHeight(this.callback.getActivity()) >= 400) {
			// A banner needs a screen height of at least 400, and with more than three columns at
			// least 500.
			if (this.getMenuColumns() <= 3 || ViewUtils.getScreenHeight(this.callback.getActivity()) >= 500) {
				// The ad height from AdsManager is treated as dp and converted to pixels for the
				// banner's height.
				int size = ViewUtils.dpToPx(this.callback.getActivity(), 
						(int) AdsManager.getAdHeight(this.callback.getActivity()));
				FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, size);
				rl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
				// The banner is laid over the bottom of the same frame that holds the menu.
				AdsManager.createAds(this.callback.getActivity(),
						limitedContentLayout, rl);
				AdsManager.loadAds(this.callback.getActivity());
			}
		}
	}
	
	private void setBackgroundAlpha(int alpha){
		final ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(alpha);
        this.getWindow().setBackgroundDrawable(colorDrawable);
	}
	
	@Override
	public void onClick(View v) {
		this.onSettingsClicked();
	}

	/**
	 * Adds a 1px divider above every item, including the first, so the title row is also separated
	 * from the menu. A null action is ignored on click.
	 */
	protected final TextView addMenuItem(ViewGroup layout, int textResId,
			int iconResId, boolean last, Runnable action) {
		View v = new View(this.getContext());
		v.setBackgroundColor(this.getContext().getResources().getColor(R.color.dialog_stroke_color));
		v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		layout.addView(v);
		
		TextView itemTextView = (TextView) this.getLayoutInflater().inflate(R.layout.pauselistitem, layout, false);
		if(last){
			itemTextView.setBackgroundResource(R.drawable.last_menu_icon_background_selector);
		}
		itemTextView.setOnClickListener(new RunnableClickListener(action));
		itemTextView.setGravity(Gravity.CENTER_VERTICAL);
		itemTextView.setText(textResId);
		itemTextView.setCompoundDrawablePadding(ViewUtils.dpToPx(getContext(), 10));
		itemTextView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
		layout.addView(itemTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return itemTextView;
	}

	@Override
	public void show() {
		// A plain show starts with no slide offset and the full backdrop.
		this.showAt(-1);
	}
	
	/**
	 * Order matters: window gravity, then content, then offset, since the offset needs the frame
	 * built just before. The dismiss listener is set before the window appears.
	 */
	public final void showAt(int offset) {
        this.updateWindowGravity();

        this.buildContent();
        this.setSlideOffset(offset);
        this.setOnDismissListener(this);

        super.show();
    }
	
	// The background gets more transparent as the dialog slides away
	public final void setSlideOffset(int slideOffset){
		// Example: display width 1000 and offset 200 give a left margin of 800 and ratio 0.4, so
		// alpha = min(160, 10 + 150 × 0.4) = 70. The margin uses the absolute offset, the ratio
		// the signed one.
		if(slideOffset != -1){
			Display display = callback.getActivity().getWindowManager().getDefaultDisplay();
			Point displaySize = com.valtavik.library.view.ViewUtils.getDisplaySize(display);
			int dispWidth = displaySize.x;
			this.slideOffset = dispWidth - Math.abs(slideOffset);
			float ratio = ((float) slideOffset) * 2f / ((float) dispWidth); 
			this.alpha = Math.min(MAX_ALPHA, (int) (MIN_ALPHA + (MAX_ALPHA - MIN_ALPHA) * ratio));
		}
		else{
			this.slideOffset = slideOffset;
			this.alpha = MAX_ALPHA;
		}
		this.applyLayoutParams();
	}
	
	protected final ViewGroup.LayoutParams applyLayoutParams(){
		final FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// An equal negative right margin shifts the frame by slideOffset without shrinking it.
		if (this.slideOffset != -1) {
			fParams.leftMargin = this.slideOffset;
			fParams.rightMargin = -fParams.leftMargin;
			this.setBackgroundAlpha(alpha);
		} else {
			fParams.leftMargin = 0;
			fParams.rightMargin = 0;
			this.setBackgroundAlpha(MAX_ALPHA);
		}
		this.contentFrame.setLayoutParams(fParams);
		return fParams;
	}

	private void updateWindowGravity() {
		final TAGameView callback = this.callback;
		if(this.getWindow() == null || callback == null || callback.getActivity() == null){
			return;
		}
		WindowManager.LayoutParams wl = this.getWindow().getAttributes();
		if (!ScreenUtils.isLargeScreen(callback.getActivity()) && isLandscape()
				&& ViewUtils.getScreenHeight(this.callback.getActivity()) >= 500
				&& AdsManager.hasAds()) {
			wl.gravity = Gravity.TOP;
			// The margin is turned into a fraction of screen height, e.g. 20px on a 400px-high
			// screen gives 0.05.
			wl.verticalMargin = callback.getActivity().getResources().getDimensionPixelSize(R.dimen.alert_dialog_margin)
					/ (float) callback.getActivity().getResources().getDisplayMetrics().heightPixels;
		} else {
			wl.gravity = Gravity.CENTER;
		}
		this.getWindow().setAttributes(wl);
	}

	private boolean isLandscape() {
		return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	protected abstract void populateMenu(LinearLayout layout);
	
	/**
	 * Subclasses can raise this; PauseDialog only uses it to decide whether the ad banner fits.
	 */
	public int getMenuColumns() {
		return 3;
	}
	
	protected abstract void onSettingsClicked();

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	private static final class RunnableClickListener implements
			View.OnClickListener {
		private Runnable action;

		public RunnableClickListener(Runnable action) {
			this.action = action;
		}

		@Override
		public final void onClick(View v) {
			if (action != null) {
				action.run();
			}
		}

	}

	private static final class SwipeDismissListener extends
			SwipeGestureListener {
		private WeakReference<PauseDialog> pauseRef;
		private boolean swiping;

		public SwipeDismissListener(PauseDialog pause) {
			this.pauseRef = new WeakReference<PauseDialog>(pause);
		}

		@Override
		protected final void onSwipe(boolean canceled) {
			swiping = false;
			PauseDialog pause = this.pauseRef.get();
			if (pause != null && pause.isShowing() && !canceled) {
				pause.cancel();
			}
		}

		@Override
		protected final boolean isAllowedStartingPoint(float rawX, float rawY) {
			return super.isAllowedStartingPoint(rawX, rawY);
		}

		@Override
		protected final void currentlySwiping(float rawX, float deltaX,
				float rawY, float deltaY) {
			PauseDialog pause = this.pauseRef.get();
			// Only a mostly horizontal swipe to the left starts sliding the dialog
			if (!swiping) {
				// Sliding starts only on a mostly horizontal move where deltaX is negative. Once
				// started, any later move keeps updating the slide.
				if (deltaX >= 0f || Math.abs(deltaX) <= Math.abs(deltaY)) {
					return;
				}
			}
			if (pause != null && pause.isShowing()) {
				pause.slideOffset = Math.abs((int) deltaX);
				Display display = pause.getCallback().getActivity().getWindowManager().getDefaultDisplay();
				Point displaySize = com.valtavik.library.view.ViewUtils.getDisplaySize(display);
				int dispWidth = displaySize.x;
				// Alpha falls from 160 toward 10 over half the display width. At width 1000 and
				// deltaX -300, ratio is 0.6, so alpha = max(10, 160 - 90) = 70.
				float ratio = Math.abs(deltaX) * 2f / ((float) dispWidth); 
				pause.alpha = Math.max(MIN_ALPHA, (int)(MAX_ALPHA - ((MAX_ALPHA - MIN_ALPHA) * ratio)));
				pause.applyLayoutParams();
				swiping = true;
			}
		}

		@Override
		protected final float convertDistance(Context context, float distance) {
			// Distances stay in raw pixels, matching the pixel threshold below.
			return distance;
		}

		@Override
		protected final int getMinimumDistanceToSwipe(Context context) {
			PauseDialog pause = this.pauseRef.get();
			if (pause != null && pause.isShowing()) {
				if (pause.getCallback() != null) {
					Display display = pause.getCallback().getActivity().getWindowManager().getDefaultDisplay();
					Point displaySize = com.valtavik.library.view.ViewUtils.getDisplaySize(display);
					int dispWidth = displaySize.x;
					// The cancel threshold is half the display width on extra-large screens and
					// two thirds elsewhere, e.g. 720px on a 1080px display. The dialog uses 75dp
					// when it is gone, not showing, or has no game view.
					return ScreenUtils.isXLargeScreen(context) ? dispWidth / 2
							: (dispWidth * 2 / 3);
				}
			}
			return ViewUtils.dpToPx(context, 75);
		}

		@Override
		protected final boolean allowToSwipeOnUp() {
			return true;
		}

		@Override
		protected final void onUp() {
			super.onUp();
			this.swiping = false;
			PauseDialog pause = this.pauseRef.get();
			if (pause != null && pause.isShowing()) {
				// Lifting the finger snaps the content back with the full backdrop.
				pause.setSlideOffset(-1);
			}
		}

	}

}
