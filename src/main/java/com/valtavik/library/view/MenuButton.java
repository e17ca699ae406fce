package com.valtavik.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button for menu items. Removes the drop shadow on the text when disabled.
 */
public class MenuButton extends Button {

	/**
	 * Instantiates a new menu button.
	 *
	 * @param context the context
	 * @param attrs   the attrs
	 */
	public MenuButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Instantiates a new menu button.
	 *
	 * @param context  the context
	 * @param attrs    the attrs
	 * @param defStyle the def style
	 */
	public MenuButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.View#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);

		// if disabled, no shadow on text
		if (!enabled) {
			// A zero radius removes the text shadow layer. Enabling the button again does not
			// bring the previous shadow back.
			setShadowLayer(0, 0, 0, 0);
		}
	}
}
