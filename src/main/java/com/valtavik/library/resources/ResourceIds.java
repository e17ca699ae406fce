package com.valtavik.library.resources;

import com.valtavik.library.R;

/**
 * Constants aliasing the library's R resource ids, grouped by resource type.
 */
public final class ResourceIds {

	public static final class DrawableIds {
		public static final int DRAWABLE_1 = R.drawable.google_play;
		public static final int DRAWABLE_2 = R.drawable.menu_selectable_background;
		public static final int DRAWABLE_3 = R.drawable.btn_check_off;
		public static final int DRAWABLE_4 = R.drawable.btn_check_on;
		public static final int DRAWABLE_5 = R.drawable.social_share_icon;
    }

	public static final class LayoutIds {
		public static final int LAYOUT_1 = R.layout.sharelistitem;
    }
	
	public static final class DimenIds {
		public static final int DIMEN_1 = R.dimen.menu_item_height;
		public static final int DIMEN_2 = R.dimen.menu_item_height_landscape_smallscreen;
		public static final int DIMEN_3 = R.dimen.menu_link_spacing;
		public static final int DIMEN_4 = R.dimen.menu_padding;
	} 
}
