/*
 * Supplies a ViewSwitcher with centred TextViews of size 36 styled with the given text appearance,
 * holding the context weakly so the factory does not keep it alive.
 */
package com.valtavik.ta.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valtavik.library.view.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * provides text views for a view switcher
 */
public final class TextViewFactory implements ViewSwitcher.ViewFactory {
	private WeakReference<Context> contextRef;
	private int styleResId;

	public TextViewFactory(final Context context, final int styleResId) {
		contextRef = new WeakReference<>(context);
		this.styleResId = styleResId;
	}

	@Override
	public final View makeView() {
		final Context context = contextRef.get();
		if(context != null) {
			final TextView textView = new TextView(context);
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(36);
			ViewUtils.setTextAppearanceCompat(textView, styleResId);
			return textView;
		}
		// Reached only after the context has been collected; no view is built.
		return null;
	}
}
