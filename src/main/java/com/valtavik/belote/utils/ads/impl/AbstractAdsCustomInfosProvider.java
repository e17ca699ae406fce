/*
 * Supplies ad settings shared by subclasses: a store link chosen by buy-item id, a fixed publisher
 * id string, and no StartApp id.
 */
package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;
import android.content.Context;

import com.valtavik.library.common.ads.AdsConfig;
import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.resources.ResourceIds;

public abstract class AbstractAdsCustomInfosProvider implements AdsConfig {
    @Override
    public String getAdlessURL(Activity context, int buyItemDimenId) {
        // The ids are tested in order, so if two are equal the earlier branch wins; an unmatched
        // id falls through to getAdlessAppUrl.
        if(buyItemDimenId==ResourceIds.DimenIds.fourthBuyItem) {
            return ActionUtils.getPresidentMarketUrl((Context)context);
        } else if(buyItemDimenId==ResourceIds.DimenIds.firstBuyItem) {
            return ActionUtils.getBeloteMarketUrl((Context)context);
        } else if(buyItemDimenId==ResourceIds.DimenIds.secondBuyItem) {
            return ActionUtils.getTaMarketUrl((Context)context);
        } else if(buyItemDimenId==ResourceIds.DimenIds.thirdBuyItem) {
            return ActionUtils.getSolitaireMarketUrl((Context)context);
        }

        return ActionUtils.getAdlessAppUrl(context);
    }

    @Override
    public String getAdmobPublisherId() {
        return "pub-0000000000000000";
    }

    /**
     * Null for every context unless a subclass overrides it.
     */
    public String getStartAppId(Context context) {
        return null;
    }

}
