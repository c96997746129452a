package com.example.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.configure.GlinkConfiguration;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.exception.CampaignException;
import com.pridalio.android.analytics.promotion.PromotionManager;

import java.util.List;

/**
 * Example (not part of the SDKs): a game's activity doing the host's part for both SDKs. It starts
 * the analytics SDK with a campaign listener and the player's id, shows and hides a promotion, and
 * opens glink over itself at the profile tab. The cafe's API host comes with the launch intent.
 */
public class GameActivity extends Activity implements GameAnalytics.CampaignListener {
    /**
     * Intent extra key for the cafe's API host; without it getStringExtra yields null and that
     * goes into the configuration as is.
     */
    public static final String EXTRA_CAFE_HOST = "cafeHost";
    /**
     * Show and hide must use the same adspace name, so both read this one constant.
     */
    public static final String ADSPACE = "main_popup";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty FrameLayout is the game's screen; in activity mode glink adds its own root view
        // to the content next to it.
        setContentView(new FrameLayout(this));

        GameAnalytics.setCampaignListener(this);
        GameAnalytics.initializeSDK(this, "demo-game", "1.0", false);
        GameAnalytics.setUserId("player-1");

        // Runs after the analytics SDK is set up. The activity is passed, but GlinkSdk keeps only
        // its application context.
        Glink.init(this, new GlinkConfiguration(GlinkConfiguration.ApiType.CAFE, getIntent().getStringExtra(EXTRA_CAFE_HOST), 100));
    }

    public int showPromotion() {
        // Returns the analytics SDK's code unchanged; the caller decides which codes mean "try
        // again".
        return PromotionManager.getInstance().showPromotion(ADSPACE, this);
    }

    public int hidePromotion() {
        return PromotionManager.getInstance().hidePromotion(ADSPACE);
    }

    public void openCommunity() {
        Glink.start(this, Tab.Type.PROFILE);
    }

    /**
     * These callbacks only print, so a run shows the order the SDK reports events in.
     */
    @Override
    public void onMissionComplete(List<String> missionList) {
        System.out.println("game: mission complete " + missionList);
    }

    @Override
    public void onCampaignVisibilityChanged(String adspaceName, boolean show) {
        System.out.println("game: promotion " + adspaceName + (show ? " shown" : " hidden"));
    }

    @Override
    public void onCampaignLoadSuccess(String adspaceName) {
        System.out.println("game: promotion " + adspaceName + " loaded");
    }

    @Override
    public void onCampaignLoadFail(String adspaceName, CampaignException e) {
        System.out.println("game: promotion " + adspaceName + " failed " + e.getErrorCode());
    }

    @Override
    public void onCampaignClick(String landingUrl) {
        System.out.println("game: campaign click " + landingUrl);
    }

    @Override
    public void onPromotionVisibilityChanged(boolean show) {
        System.out.println("game: promotion page " + (show ? "shown" : "closed"));
    }
}
