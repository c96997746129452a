/*
 * Declares the promotion manager contract: start and stop the manager, register a campaign
 * listener, and show or hide a promotion by ad space name, optionally with an animation and
 * lifetime, each show and hide returning an int.
 */
package com.pridalio.android.analytics.promotion.interfaces;

import android.app.Activity;

import com.pridalio.android.analytics.GameAnalytics;

public interface IPromotionManager {

    public abstract void start();

    public abstract void stop();

    public abstract void setOnCampaignListener(final GameAnalytics.CampaignListener listener);

    public abstract int showPromotion(final String adSpaceName, final Activity activity);

    public abstract int showPromotion(final String adSpaceName, final Activity activity, final int animation,
            final int lifeTime);

    public abstract int hidePromotion(final String adSpaceName);

    public abstract int hidePromotion(final String adSpaceName, final int animation);

}
