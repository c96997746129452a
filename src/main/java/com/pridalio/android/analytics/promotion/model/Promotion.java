/*
 * Models one promotion or reward entry from the server and builds it from a JSON object.
 * createWithMapData reads the keys shared by both kinds, then either the promotion-only keys
 * (mission, landing, repeat options, custom key and value, GMT dates) or the reward code and
 * value, and copies them in through the setters. A missing required key or an unreadable value
 * makes it return null, except for the impression position, which is read last. isPromotion and
 * isStartMission test the data type and mission type strings.
 */
package com.pridalio.android.analytics.promotion.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class Promotion {
    String mDataType;           // Is it promo type?
    int mPromoId;               // promoId
    /**
     * Not filled by createWithMapData; it stays 0 unless setUserType is called.
     */
    int mUserType;              // This promotion is targeted to specific user.
    int mCampaignId;
    String mType;
    String mPromotionName;  // name
    /**
     * Read only for promo entries; reward entries keep 0.
     */
    long mModifiedTime;
    /**
     * Parsed as GMT from the promoDateBegin and promoDateEnd strings for promo entries; null for
     * rewards or when the string is empty.
     */
    Date promotionDateBegin;
    Date promotionDateEnd;

    String mTargetPackageName;
    String mMissionType;    
    
    String mImpressionType;
    boolean mAllowAlreadyInstalledUser;
    
    String mFrameType;
    String mFrameImageUrl;
    String mCloseType;      
    String mCloseImgUrl;
    
    // Define UI View Properties.
    String mStartupImgUrl;
    String mPortraitImgUrl;
    String mLandscapeImgUrl;
    
    LandingType mLandingType;
    String mLandingUrl;
    String mEnableSkipOption;  // Define that the skip button is to be displayed or not.
    /**
     * mEnableSkipOption, mSkipOptionText and mSkipOptionColor are not filled by createWithMapData
     * and keep their defaults unless set.
     */
    int mSkipOptionText;
    String mSkipOptionColor;
    
    // Define extra properties
    String mExpire;
    /**
     * Read only for entries whose data type isn't promo; promo entries keep null and 0.
     */
    String mRewardCode;
    int mRewardValue;
    String mReserved;
    
    // Set whether to display or not after first presentation.
    String mIsRepeatImpression;
    /**
     * Repeat sentence, color and text are read only for promo entries and stay null for rewards.
     */
    String mRepeatOptionSentence;
    String mRepeatOptionColor;
    String mRepeatOptionText;
    
    /**
     * Built from the impressionPosition object, which is parsed last; if that fails, the promotion
     * is still returned without it.
     */
    PromotionViewProperty mProperty;

    /**
     * Promo-only values; CampaignInfo copies them as its mission key and mission value.
     */
    String mCustomKey;
    long mCustomValue;
    
    public enum LandingType {
        DeepLink,
        WebLink
    }
    
    public void setCustomKey(String customKey) {
        mCustomKey = customKey;
    }

    public void setCustomValue(long customValue) {
        mCustomValue = customValue;
    }

    public String getCustomKey() {
        return mCustomKey;
    }

    public long getCustomValue() {
        return mCustomValue;
    }

    public void setPromotionDateBegin(Date date) {
        this.promotionDateBegin = date;
    }

    public Date getPromotionDateBegin() {
        return this.promotionDateBegin;
    }

    public void setPromotionDateEnd(Date date) {
        this.promotionDateEnd = date;
    }

    public Date getPromotionDateEnd() {
        return this.promotionDateEnd;
    }

    public int getUserType() {
        return mUserType;
    }

    public void setUserType(int userType) {
        this.mUserType = userType;
    }

    public PromotionViewProperty getPromotionViewProperty() {
        return mProperty;
    }

    /**
     * Whichever branch runs, the field ends up equal to the argument, null included.
     */
    public void setPromotionViewProperty(PromotionViewProperty mProperty) {
        if (this.mProperty != mProperty) {
            this.mProperty = null;
        }
        this.mProperty = mProperty;
    }

    /**
     * The promoDateEnd string as received, unparsed, while promotionDateEnd holds the parsed Date;
     * null for reward entries.
     */
    public String getExpire(){
        return mExpire;
    }

    public void setExpire(String expire){
        this.mExpire = expire;
    }

    public String getDataType() {
        return mDataType;
    }

    public int getPromoId() {
        return mPromoId;
    }

    public int getCampaignId() {
        return mCampaignId;
    }

    public String getPromotionName() {
        return mPromotionName;
    }

    public long getModifiedTime() {
        return mModifiedTime;
    }

    public String getTargetPackageName() {
        return mTargetPackageName;
    }

    public String getMissionType() {
        return mMissionType;
    }

    public String getImpressionType() {
        return mImpressionType;
    }

    public boolean isAllowAlreadyInstalledUser() {
        return mAllowAlreadyInstalledUser;
    }

    public String getFrameType() {
        return mFrameType;
    }

    public String getFrameImageUrl() {
        return mFrameImageUrl;
    }

    public String getCloseType() {
        return mCloseType;
    }

    public String getCloseImgUrl() {
        return mCloseImgUrl;
    }

    public String getmStartupImgUrl() {
        return mStartupImgUrl;
    }

    public String getPortraitImgUrl() {
        return mPortraitImgUrl;
    }

    public String getLandscapeImgUrl() {
        return mLandscapeImgUrl;
    }

    /**
     * Never null for objects built by createWithMapData, which defaults to WebLink.
     */
    public LandingType getLandingType() {
        return mLandingType;
    }

    public String getLandingUrl() {
        return mLandingUrl;
    }

    public String getEnableSkipOption() {
        return mEnableSkipOption;
    }

    public int getSkipOptionText() {
        return mSkipOptionText;
    }

    public String getSkipOptionColor() {
        return mSkipOptionColor;
    }

    public String getRewardCode() {
        return mRewardCode;
    }

    public int getRewardValue() {
        return mRewardValue;
    }

    public String getReserved() {
        return mReserved;
    }

    public String getType(){
        return mType;
    }

    public void setDataType(String mDataType) {
        this.mDataType = mDataType;
    }

    public void setPromoId(int mPromoId) {
        this.mPromoId = mPromoId;
    }

    public void setCampaignId(int mCampainId) {
        this.mCampaignId = mCampainId;
    }

    public void setPromotionName(String mPromotionName) {
        this.mPromotionName = mPromotionName;
    }

    public void setModifiedTime(long modifiedTime) {
        this.mModifiedTime = modifiedTime;
    }

    public void setTargetPackageName(String mTargetPackageName) {
        this.mTargetPackageName = mTargetPackageName;
    }

    public void setMissionType(String mMissionType) {
        this.mMissionType = mMissionType;
    }

    public void setImpressionType(String mImpressionType) {
        this.mImpressionType = mImpressionType;
    }

    public void setAllowAlreadyInstalledUser(boolean mAllowAlreadyInstalledUser) {
        this.mAllowAlreadyInstalledUser = mAllowAlreadyInstalledUser;
    }

    public void setFrameType(String mFrameType) {
        this.mFrameType = mFrameType;
    }

    public void setFrameImageUrl(String mFrameImageUrl) {
        this.mFrameImageUrl = mFrameImageUrl;
    }

    public void setCloseType(String mCloseType) {
        this.mCloseType = mCloseType;
    }

    public void setCloseImgUrl(String mCloseImgUrl) {
        this.mCloseImgUrl = mCloseImgUrl;
    }

    public void setStartupImgUrl(String mStartupImgUrl) {
        this.mStartupImgUrl = mStartupImgUrl;
    }

    public void setPortraitImgUrl(String mPortraitImgUrl) {
        this.mPortraitImgUrl = mPortraitImgUrl;
    }

    public void setLandscapeImgUrl(String mLandscapeImgUrl) {
        this.mLandscapeImgUrl = mLandscapeImgUrl;
    }

    public void setLandingType(LandingType mLandingType) {
        this.mLandingType = mLandingType;
    }

    public void setLandingUrl(String mLandingUrl) {
        this.mLandingUrl = mLandingUrl;
    }

    public void setEnableSkipOption(String mEnableSkipOption) {
        this.mEnableSkipOption = mEnableSkipOption;
    }

    public void setSkipOptionText(int mSkipOptionText) {
        this.mSkipOptionText = mSkipOptionText;
    }

    public void setSkipOptionColor(String mSkipOptionColor) {
        this.mSkipOptionColor = mSkipOptionColor;
    }

    public void setRewardCode(String mRewardCode) {
        this.mRewardCode = mRewardCode;
    }

    public void setRewardValue(int mRewardValue) {
        this.mRewardValue = mRewardValue;
    }

    public void setReserved(String mReserved) {
        this.mReserved = mReserved;
    }

    public void setType(String mType){
        this.mType = mType;
    }

    public String getIsRepeatImpression() {
        return mIsRepeatImpression;
    }

    /**
     * Private, so only createWithMapData sets the repeat flag.
     */
    private void setIsRepeatImpression(String isRepeatImpression) {
        this.mIsRepeatImpression = isRepeatImpression;
    }

    public String getRepeatOptionSentence() {
        return mRepeatOptionSentence;
    }

    public void setRepeatOptionSentence(String mRepeatOptionSentence) {
        this.mRepeatOptionSentence = mRepeatOptionSentence;
    }

    public String getRepeatOptionColor() {
        return mRepeatOptionColor;
    }

    public void setRepeatOptionColor(String mRepeatOptionColor) {
        this.mRepeatOptionColor = mRepeatOptionColor;
    }

    public String getRepeatOptionText() {
        return mRepeatOptionText;
    }

    public void setRepeatOptionText(String mRepeatOptionText) {
        this.mRepeatOptionText = mRepeatOptionText;
    }

    /**
     * Lists only part of the state: the dates, custom key and value, landing, repeat and view
     * property fields are left out.
     */
    @Override
    public String toString() {
        return "Promotion [mDataType=" + this.mDataType + ", mPromoId="
                + this.mPromoId + ", mCampainId=" + this.mCampaignId + ", mType=" + this.mType + ", mPromotionName="
                + this.mPromotionName + ", mModifiedTime=" + this.mModifiedTime + ", mTargetPackageName="
                + this.mTargetPackageName + ", mMissionType=" + this.mMissionType + ", mImpressionType="
                + this.mImpressionType + ", mAllowAlreadyInstalledUser=" + this.mAllowAlreadyInstalledUser
                + ", mFrameType=" + this.mFrameType + ", mFrameImageUrl=" + this.mFrameImageUrl
                + ", mCloseType=" + this.mCloseType + ", mCloseImgUrl=" + this.mCloseImgUrl
                + ", mStartupImgUrl=" + this.mStartupImgUrl + ", mPortraitImgUrl=" + this.mPortraitImgUrl
                + ", mLandscapeImgUrl=" + this.mLandscapeImgUrl + ", mEnableSkipOption=" + this.mEnableSkipOption
                + ", mSkipOptionText=" + this.mSkipOptionText + ", mSkipOptionColor=" + this.mSkipOptionColor
                + ", mRewardCode=" + this.mRewardCode + ", mRewardValue=" + this.mRewardValue
                + ", mReserved=" + this.mReserved + "]";
    }
    
    /**
     * Null-safe, so an instance whose data type was never set is not a promotion.
     */
    public boolean isPromotion() {
        return this.mDataType != null && this.mDataType.equals("promo");
    }

    /**
     * True only for the exact string start; null or any other mission type gives false.
     */
    public boolean isStartMission() {
        return this.mMissionType != null && this.mMissionType.equals("start");
    }

    /**
     * org.json getters throw on a missing key or a value that can't be read as the asked type; a
     * failure before result is created sends control to the catch, and null is returned.
     */
    public static Promotion createWithMapData(JSONObject mapData){
        Promotion result = null;

        try {
            // These keys are required for every entry, promo or reward.
            String dataType = mapData.getString("dataType");
            int promoId = mapData.getInt("promoId");
            int campaignId = mapData.getInt("campaignId");
            String type = mapData.getString("type");
            String name = mapData.getString("name");
            String impressionType = mapData.getString("impressionType");
            String frameType = mapData.getString("frameType");
            String frameImgUrl = mapData.getString("frameImgUrl");
            String closeType = mapData.getString("closeType");
            String closeImgUrl = mapData.getString("closeImgUrl");
            String portraitImgUrl = mapData.getString("portraitImgUrl");
            String landscapeImgUrl = mapData.getString("landscapeImgurl");
            String customKey = null;
            long customValue = 0l;
            Date promotionDateBegin = null;
            Date promotionDateEnd = null;

            long modifiedTime = 0;
            String missionType = null;
            String expire = null; 
            String targetPackageName = null;
            String startupImgUrl = null;
            LandingType landingType = LandingType.WebLink;  // WebLink is Default.
            String landingUrl = null;

            String isRepeatedImpression = null;
            String repeatOptionColor = null;
            String repeatOptionText = null;
            String repeatOptionSetence = null;
            
            boolean allowAlreadyInstalledUser = false;

            String rewardCode = null;
            int rewardValue = 0;

            // Only the exact string promo takes this branch; any other data type, reward included,
            // takes the else branch and must carry rewardCode and rewardValue.
            if(dataType.equals("promo")) {
                // parse 'promotion' specific properties. 
                modifiedTime =  mapData.getLong("modifiedTime");
                missionType = mapData.getString("missionType");
                // promoDateEnd is kept twice: raw here as the expire string, and parsed further
                // down into a Date.
                expire = mapData.getString("promoDateEnd");
                targetPackageName = mapData.getString("targetPackageName");
                startupImgUrl = mapData.getString("startupImgUrl");
                // An absent landingType or any value other than 10 keeps the WebLink default.
                if (mapData.has("landingType") && mapData.getInt("landingType") == 10) {
                    landingType = LandingType.DeepLink;
                }

                landingUrl = mapData.getString("landingUrl");
                // Set Repeat Properties.
                isRepeatedImpression = mapData.getString("isRepeatImpression");
                repeatOptionSetence = mapData.getString("repeatOptionSentence");
                repeatOptionColor = mapData.getString("repeatOptionColor");
                repeatOptionText = mapData.getString("repeatOptionText");

                if(mapData.has("allowAlreadyInstalledUser")){
                    allowAlreadyInstalledUser = mapData.getBoolean("allowAlreadyInstalledUser");
                }
                customKey = mapData.getString("customKey");
                customValue = mapData.getLong("customValue");

                // A new formatter is made per call, so concurrent calls share no SimpleDateFormat
                // state; the pattern is yyyy-MM-dd HH:mm:ss.SSS read as GMT.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                String temp = mapData.getString("promoDateBegin");
                // An empty string leaves the date null; text that doesn't match the pattern throws
                // ParseException, and the whole entry comes back null.
                if (temp != null && temp.length() > 0) {
                    promotionDateBegin = sdf.parse(temp);
                }
                temp = mapData.getString("promoDateEnd");
                if (temp != null && temp.length() > 0) {
                    promotionDateEnd = sdf.parse(temp);
                }

            } else {
                // parse 'reward' specific properties.
                rewardCode = mapData.getString("rewardCode");
                rewardValue = mapData.getInt("rewardValue");
            }
            // From here on result is non-null, so a failure below still returns a filled object.
            result = new Promotion();
            result.setDataType(dataType);
            result.setPromoId(promoId);
            result.setExpire(expire);
            result.setCampaignId(campaignId);
            result.setType(type);
            result.setPromotionName(name);
            result.setModifiedTime(modifiedTime);
            result.setTargetPackageName(targetPackageName);
            result.setMissionType(missionType);
            result.setImpressionType(impressionType);
            result.setAllowAlreadyInstalledUser(allowAlreadyInstalledUser);
            result.setFrameType(frameType);
            result.setFrameImageUrl(frameImgUrl);
            result.setCloseType(closeType);
            result.setCloseImgUrl(closeImgUrl);
            result.setStartupImgUrl(startupImgUrl);
            result.setPortraitImgUrl(portraitImgUrl);
            result.setLandscapeImgUrl(landscapeImgUrl);
            result.setLandingType(landingType);
            result.setLandingUrl(landingUrl);
            result.setRewardCode(rewardCode);
            result.setRewardValue(rewardValue);
            result.setCustomKey(customKey);
            result.setCustomValue(customValue);
            result.setPromotionDateBegin(promotionDateBegin);
            result.setPromotionDateEnd(promotionDateEnd);

            // Repeat property. 
            result.setIsRepeatImpression(isRepeatedImpression); 
            result.setRepeatOptionSentence(repeatOptionSetence);
            result.setRepeatOptionColor(repeatOptionColor);
            result.setRepeatOptionText(repeatOptionText);

            // getJSONObject throws when impressionPosition is missing or is not an object; the
            // catch then returns the already filled promotion with no view property.
            JSONObject impressionPositionObj = mapData.getJSONObject("impressionPosition");
            if(impressionPositionObj != null){
                PromotionViewProperty property = PromotionViewProperty.createWithMap(impressionPositionObj);
                result.setPromotionViewProperty(property);
                
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when a required key or a date failed; otherwise the built promotion, with or
        // without its view property.
        return result;
    }
}
