/*
 * Maps a card to its drawable resource id. It builds the field name "colorName_value", padding
 * values below 10 with a zero (value 7 gives "_07"), and reads that field from R.drawable by
 * reflection. A null card, a null figure or a missing field gives -1.
 */
package com.valtavik.ta.util;

import android.util.Log;

import com.valtavik.ta.base.R;
import com.valtavik.ta.model.Color;
import com.valtavik.ta.model.TACard;

public final class DrawableUtils {

	public static int getDrawableId(final TACard card) {
		if (card != null && card.getFigure() != null) {
			final StringBuilder stringBuilder = new StringBuilder(20);
			stringBuilder.append(Color.getName(card.getColor())).append("_");
			if (card.getFigureValue() < 10) {
				stringBuilder.append("0").append(card.getFigureValue());
			} else {
				stringBuilder.append(card.getFigureValue());
			}
			try {
				return R.drawable.class.getField(stringBuilder.toString()).getInt(null);
			} catch (Throwable e) {
				Log.e("DrawableUtils", "Cannot get drawable field : " + stringBuilder.toString(), e);
				return -1;
			}
		} else {
			return -1;
		}
	}

}
