package com.pridalio.android.analytics.promotion.interfaces;

import android.app.Activity;

import com.pridalio.android.analytics.GameAnalytics;

/**
 * Controls promotion polling and display. The show and hide calls return an int status whose
 * meaning the implementation defines.
 */
public interface IPromotionManager {

    public abstract void start();

    public abstract void stop();

    public abstract void setOnCampaignListener(final GameAnalytics.CampaignListener listener);

    public abstract int showPromotion(final String campaignType, final Activity activity);

    public abstract int showPromotion(final String campaignType, final Activity activity, final int x,
            final int y);

    public abstract int hidePromotion(final String campaignType);

    public abstract int hidePromotion(final String campaignType, final int resultCode);

}
