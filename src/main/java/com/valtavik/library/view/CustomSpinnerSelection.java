package com.valtavik.library.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * A {@link android.widget.Spinner} whose {@link #getSelectedItemPosition()} returns 0
 * while {@link #performClick()} is running, and the real selected position otherwise.
 */
public class CustomSpinnerSelection extends AppCompatSpinner {

	/**
	 * True except while performClick runs; whenever it is false, getSelectedItemPosition reports
	 * 0.
	 */
	private boolean performingClick = true;

	public CustomSpinnerSelection(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSpinnerSelection(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public int getSelectedItemPosition() {
		return performingClick ? super.getSelectedItemPosition() : 0;
	}

	@Override
	public boolean performClick() {
		// Anything the base click calls reads position 0 until the flag is restored below.
		performingClick = false;
		final boolean result = super.performClick();
		performingClick = true;
		return result;
	}
}
