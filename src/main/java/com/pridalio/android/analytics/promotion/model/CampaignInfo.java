/*
 * Holds four values copied from a Promotion when it is constructed: the custom key and value, used
 * as mission key and value, and the promotion begin and end dates. Later setter calls on the
 * Promotion don't reach it, and toString renders the four values as a JSON-shaped string.
 */
package com.pridalio.android.analytics.promotion.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CampaignInfo {
    
    String mMissionKey;
    long mMissionVal;
    
    Date mPromoDateBegin;
    Date mPromoDateEnd;
    
    public CampaignInfo (Promotion promotion) {
        this.mPromoDateBegin = promotion.getPromotionDateBegin();
        this.mPromoDateEnd = promotion.getPromotionDateEnd();
        this.mMissionKey = promotion.getCustomKey();
        this.mMissionVal = promotion.getCustomValue();
    }

    public String getMissionKey() {
        return this.mMissionKey;
    }

    public long getMissionVal() {
        return this.mMissionVal;
    }

    public Date getPromoDateBegin() {
        return this.mPromoDateBegin;
    }

    public Date getPromoDateEnd() {
        return this.mPromoDateEnd;
    }

    @Override
    public String toString() {
        // The formatter uses the device's default time zone, while Promotion parses the dates as
        // GMT, so printed times are local and can differ from the server strings.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        StringBuilder sb = new StringBuilder();

        sb.append("{")
            .append(String.format("\"missionKey\":\"%s\",", this.mMissionKey))
            .append(String.format("\"missionVal\":%d,", this.mMissionVal))
            .append(String.format("\"promotionDateBegin\":\"%s\",", sdf.format(this.mPromoDateBegin)))
            .append(String.format("\"promotionDateEnd\":\"%s\"", sdf.format(this.mPromoDateEnd)));
        sb.append("}");

        return sb.toString();
    }
}
