package com.valtavik.library.resources;

import com.valtavik.library.R;

/**
 * Constants aliasing the library's R resource ids, grouped by resource type; the ads code also reads
 * view ids (DrawableIds), the consent reset message (LayoutIds) and the "buy item" ids (DimenIds) here.
 */
public final class ResourceIds {

	public static final class DrawableIds {
		public static final int DRAWABLE_1 = R.drawable.google_play;
		public static final int DRAWABLE_2 = R.drawable.menu_selectable_background;
		public static final int DRAWABLE_3 = R.drawable.btn_check_off;
		public static final int DRAWABLE_4 = R.drawable.btn_check_on;
		public static final int DRAWABLE_5 = R.drawable.social_share_icon;
		public static final int adView = R.id.adView;
		public static final int adBannerImage = R.id.adBannerImage;
		public static final int secondaryBannerImage = R.id.secondaryBannerImage;
		public static final int overlayLayout = R.id.overlayLayout;
		public static final int overlayCloseButton = R.id.overlayCloseButton;
    }

	public static final class LayoutIds {
		public static final int LAYOUT_1 = R.layout.sharelistitem;
		public static final int consentResetMessage = R.string.consent_reset_message;
    }
	
	public static final class DimenIds {
		public static final int firstBuyItem = R.dimen.menu_item_height;
		public static final int secondBuyItem = R.dimen.menu_item_height_landscape_smallscreen;
		public static final int thirdBuyItem = R.dimen.menu_link_spacing;
		public static final int fourthBuyItem = R.dimen.menu_padding;
	} 
}
