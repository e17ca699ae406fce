package com.valtavik.library.resources;

import com.valtavik.library.R;

/**
 * Constants aliasing the library's R resource ids used by the ads code: view ids (DrawableIds),
 * the consent reset message (LayoutIds) and the ids of the "buy item" banners (DimenIds).
 */
public final class ResourceIds {

	public static final class DrawableIds {
		public static final int adView = R.id.adView;
		public static final int adBannerImage = R.id.adBannerImage;
		public static final int secondaryBannerImage = R.id.secondaryBannerImage;
		public static final int overlayLayout = R.id.overlayLayout;
		public static final int overlayCloseButton = R.id.overlayCloseButton;
    }

	public static final class LayoutIds {
		public static final int consentResetMessage = R.string.consent_reset_message;
    }
	
	public static final class DimenIds {
		public static final int firstBuyItem = R.dimen.menu_item_height;
		public static final int secondBuyItem = R.dimen.menu_item_height_landscape_smallscreen;
		public static final int thirdBuyItem = R.dimen.menu_link_spacing;
		public static final int fourthBuyItem = R.dimen.menu_padding;
	} 
}
