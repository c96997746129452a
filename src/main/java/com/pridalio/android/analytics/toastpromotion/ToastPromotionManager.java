/*
 * Fetches one "icon" promotion from a server on a background thread, caches its button image in
 * the app's cache directory, and later opens its landing page while reporting the show to a second
 * host. `initialize` must run first, because the fetch thread, the image path and the package
 * checks all use the stored `Context` and `PackageManager`. `NetworkTask` writes the shared fields
 * (device id, promotion info, mission key, display flag, image file name).
 * `getPromotionButtonImagePath` and `launchPromotionPage` read those fields on the caller's
 * thread. Launching also snapshots installed packages for `isInstalledPackage`, then starts a
 * reporting thread whose success callback hands the mission key to the campaign listener.
 */
package com.pridalio.android.analytics.toastpromotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;

import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.PromotionActivity;
import com.pridalio.android.analytics.common.Analytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.network.PromotionRequest;
import com.pridalio.android.analytics.common.network.RequestLoggingAnalyticsDataOperation;
import com.pridalio.android.analytics.common.network.RequestOperation;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.common.utils.TransactionIdCounter;
import com.pridalio.android.analytics.googleplayservices.GooglePlayServicesManager;
import com.pridalio.android.analytics.model.RequestData;
import com.pridalio.android.analytics.promotion.view.PromotionUIBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToastPromotionManager {
	private static final String TAG = "ToastPromotion";
	/**
	 * Created eagerly when the class loads, so `getInstance` never returns null, but the instance
	 * is unusable until `initialize` sets the context.
	 */
	private static ToastPromotionManager sInstance = new ToastPromotionManager();

	private Context mContext;
	private PackageManager mPackageManager;
	private ToastPromotionInfoVO mToastpromotionInfo;

	private String mButtonImageFileName = "";
	private String mDeviceId = "";
	private boolean mIsDisplayButton = false;

	/**
	 * Filled only by `launchPromotionPage`; while it is empty, `isInstalledPackage` asks the
	 * `PackageManager` instead.
	 */
	private List<String> mInstalledPackageList = new ArrayList<String>();
	/**
	 * Holds "customKey|customValue" from the last successful fetch and stays null until a fetch
	 * gets that far.
	 */
	private String mMissionKeyVal;
	GameAnalytics.CampaignListener mCampaignListener;
	/**
	 * Decides whether the show report sends the stored campaign user id or the advertising id as
	 * loggingUserId.
	 */
	boolean mIsUseLoggingUserId;

	/* Singleton pattern */
	public static ToastPromotionManager getInstance() {
		return sInstance;
	}

	private ToastPromotionManager() {
	}

	public void initialize(Context context) {
		mContext = context;
		mPackageManager = context.getPackageManager();
	}

	/* Get promotion information on a background thread. */
	public void getToastPromotionInfo(boolean isUseLoggingUserId) {
		// Stored on the manager as well as passed to the task, so the later show report picks its
		// loggingUserId source the same way the fetch did.
		mIsUseLoggingUserId = isUseLoggingUserId;
		// Each call starts a new thread, and each thread overwrites the shared promotion fields
		// when it runs.
		NetworkTask networkTask = new NetworkTask(isUseLoggingUserId);
		networkTask.start();
	}

	/* Get the path of Promotion Button Image file */
	public String getPromotionButtonImagePath() {
		String path = "";
		// The flag is true only after a fetch found an icon promotion and its image was cached or
		// saved; an empty string tells the caller to show no button.
		if (!mIsDisplayButton || StringUtil.isEmpty(mButtonImageFileName)) {
			Tracer.notice(TAG, "Cannot execute promotion : [" + mIsDisplayButton + " / " + mButtonImageFileName + "]");
			return path;
		}
		
		if(!InformationUtil.getCanExecutePromotion()){
			Tracer.notice(TAG, "Cannot execute promotion : adid tracking disabled");
			return path;
		} else {
			// Rebuilds the same path `NetworkTask` wrote to, e.g. the cache dir plus "/" plus "97"
			// for a URL whose hash is 97.
			path = mContext.getCacheDir().getPath() + "/" + mButtonImageFileName;
		}

		return path;
	}

	/*
	 * Opens the promotion page.
	 * 
	 * @param android.app.Activity
	 * 
	 * @return result code
	 * 32768 : SDK is not initialized
	 * 28679 : user id is empty
	 * 32772 : promotion information is empty
	 */
	public int launchPromotionPage(Activity curActivity) {
		// Stays 0 when the page is launched, so 0 is the success code.
		int result = 0;

		/* Checking analytics module is initialized */
		if (!Analytics.isInitialized()) {
			result = 32768;
			Tracer.error(TAG, "SDK is not initialized. ('initializeSDK' API)");
			return result;
		}

		/* Checking User ID is set. */
		if (InformationUtil.getCampaignUserId() == null) {
			result = 28679;
			Tracer.error(TAG, "Campaign User ID is empty. ('setUserId' API)");
			return result;
		}

		/* Checking promotion information is empty */
		// Read once: a background fetch may replace or clear the field meanwhile.
		ToastPromotionInfoVO promotionInfo = mToastpromotionInfo;
		if (promotionInfo == null) {
			result = 32772;
			return result;
		}

		/* Make installed packagename list */
		mInstalledPackageList.clear();
		if (mPackageManager != null) {
			try {
				List<ApplicationInfo> apps = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
				for (ApplicationInfo app : apps) {
					mInstalledPackageList.add(app.packageName);
				}
			} catch (Exception e) {
				Tracer.error(TAG, "Collecting packagename is failed");
				e.printStackTrace();
			}
		}

		/* Run Promotion Page(WebView) */
		getInstance().visibilityChangeCallback(true);
		Intent activityIntent = new Intent(curActivity, PromotionActivity.class);
		// `PromotionActivity` reads the landing page address from the "promotion_page_url" extra.
		activityIntent.putExtra("promotion_page_url", promotionInfo.getLandingUrl());
		curActivity.startActivity(activityIntent);

		// Taken from the local snapshot, so the reported id matches the page that was opened.
		int promotionId = promotionInfo.getPromoId();
		/* Report the shown promotion to the server */
		notifyCampaignShowToServer(promotionId);

		Analytics.traceRewardClick(String.valueOf(promotionId));

		return result;
	}

	/* Checking specified packagename is installed or not. */
	public boolean isInstalledPackage(String packageName) {
		// Without the snapshot, the package counts as installed when `getPackageInfo` returns
		// without throwing `NameNotFoundException`.
		boolean result = false;

		/* If InstalledPackage List is empty, Use PackageManager class */
		if (mInstalledPackageList.isEmpty()) {
			try {
				mPackageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				result = true;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		else {
		
			/* If InstalledPackage List is NOT empty, Just compares with this list. */
			result = mInstalledPackageList.contains(packageName);
		}
		return result;
	}

	/*
	 * Get Installed Packagename List in ToString() method
	 */
	public String getInstalledPackageList() {
		return mInstalledPackageList.toString();
	}


	/**
	 * Does nothing when no listener is set.
	 */
	public void visibilityChangeCallback(boolean visibility){
		if(mCampaignListener != null) mCampaignListener.onPromotionVisibilityChanged(visibility);
	}


	public void setOnCampaignListener(GameAnalytics.CampaignListener lsn){
		// Always ends with `lsn` stored; passing null removes the listener.
		if(mCampaignListener != lsn) mCampaignListener = null;
		mCampaignListener = lsn;
	}

	/**
	 * Returns true only when PNG compression succeeds and the stream also closes without an
	 * `IOException`.
	 */
	private boolean saveBitmapToFile(Bitmap bitmap, File file) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// PNG is lossless, so the quality argument 0 is ignored by `Bitmap.compress`.
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos)) {
				return false;
			}
			Tracer.debug(TAG, "Save Image File Success!");
		} catch (Exception e) {
			Tracer.error(TAG, "Save Image File Exception!");
			e.printStackTrace();
			return false;

		} finally {
			try {
				if (fos != null) {
					fos.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/**
	 * Builds the show-report body; returns null if any step throws, and the caller then sends
	 * nothing.
	 */
	private RequestData makePromotionExecData(int promotionId) {
		Settings setting = Settings.getInstance();
		RequestData requestData = null;
		try {
			Map<String, Integer> headerParams = new HashMap<String, Integer>();
			// The transaction id is narrowed to int before it is placed in the header map.
			headerParams.put("transactionId", (int) TransactionIdCounter.getInstance().getTransactionId());

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("header", headerParams);
			params.put("userId", InformationUtil.getCampaignUserId());
			params.put("appId", setting.getObjectForKey("appId"));
			params.put("promoId", promotionId);
			params.put("deviceId", mDeviceId);

			if (mIsUseLoggingUserId) {
				params.put("loggingUserId", setting.getObjectForKey("campaign_userId"));
			} else {
				// Without logging user ids, the advertising id fetched by `NetworkTask` doubles as
				// loggingUserId.
				params.put("loggingUserId", mDeviceId);
			}

			params.put("countryCode", InformationUtil.getCountryCode());
			params.put("os", "aos");
			params.put("campaignId", 0);
			requestData = RequestData.createWithMapData(params);
		} catch (Exception e) {
			Tracer.error(TAG, e.getMessage());
		}
		return requestData;
	}

	/**
	 * Runs the report on its own thread so the network call never blocks the activity launch.
	 */
	private void notifyCampaignShowToServer(final int promotionId) {
		Tracer.debug(TAG, "NotifyCampaignShowToServer - promotionID:" + promotionId);
		Thread reward = new Thread(new Runnable() {

			@Override
			public void run() {
				RequestData requestData = makePromotionExecData(promotionId);
				if (requestData != null) {
					// The report goes to the "promotionExecHost" setting, not the host used to
					// fetch the promotion list.
					String promotionExecServerHost = Settings.getInstance().getObjectForKey("promotionExecHost");
					RequestLoggingAnalyticsDataOperation notifyOperation = new RequestLoggingAnalyticsDataOperation();

					notifyOperation.setOnCompleteListener(new RequestOperation.IOnCompleteListener<String>() {

						@Override
						public void onComplete(String response) {
							Tracer.debug(TAG, "execute_promotion success : " + response);
							if(mCampaignListener == null) {
								Tracer.error(TAG, "Campaign Listener is NULL!!!");								
							}

							// The mission callback fires only with a listener and a non-empty key;
							// it always carries a one-element list.
							if(mCampaignListener != null && mMissionKeyVal.length() > 0){
								Tracer.debug(TAG, "send onMissionCompleted callback : " + mMissionKeyVal);
								ArrayList<String> missionList = new ArrayList<String>();
								missionList.add(mMissionKeyVal);
								mCampaignListener.onMissionComplete(missionList);
							}
						}
					});

					notifyOperation.setOnFailListener(new RequestOperation.IOnFailListener() {

						@Override
						public void onFail(Exception e) {
							Tracer.error(TAG, "execute_promotion fail : " + e.getMessage());
						}
					});

					Tracer.debug(TAG, "execute_promotion : " + requestData.getJsonData());
					notifyOperation.setRequest(new PromotionRequest(requestData, promotionExecServerHost));
					notifyOperation.execute();
				}
			}
		});
		reward.start();
	}

	/**
	 * Does the whole fetch in order: advertising id, promotion list request, parse, then button
	 * image download or cache reuse.
	 */
	private class NetworkTask extends Thread {

		/**
		 * Written by the request callbacks and returned by `getPromotionListFromServer`; a failure
		 * resets it to empty.
		 */
		private String mPromotionResponse = "";
		private boolean mIsUseLogginUserId;

		public NetworkTask(boolean isUseLogginUserId) {
			this.mIsUseLogginUserId = isUseLogginUserId;
		}

		@Override
		public void run() {
			mDeviceId = getAdvertiseID();
			// With no advertising id, the task stops before any request and leaves the fields from
			// earlier runs untouched.
			if (mDeviceId == null || mDeviceId.length() == 0) {
				Tracer.debug(TAG, "Device ID is empty or disabled. Cannot execute promotion.");
				return;
			}

			/* Get Promotion Information */
			mToastpromotionInfo = parsePromotionResult(getPromotionListFromServer());
			// Null when the response is empty, the JSON is malformed or lacks a field, or no entry
			// has impressionType "icon".
			if (mToastpromotionInfo == null) {
				Tracer.debug(TAG, "Promotion info is not exist.");
				mIsDisplayButton = false;
				return;
			}

			/* Make MissionKey for callback's event */
			mMissionKeyVal = String.format("%s|%d", mToastpromotionInfo.getCustomKey(), mToastpromotionInfo.getCustomVal());

			// Set before the image step; each failure path below resets it, so the button shows
			// only with a usable image file.
			mIsDisplayButton = true;

			/* Download Promotion Button Image */
			String buttonUrl = mToastpromotionInfo.getStartUpImageUrl();
			String buttonImageFileName = makeLocalFileName(buttonUrl);
			// The file name comes from the URL's hash, so the same URL maps to the same cached
			// file and is downloaded once.
			File buttonImageFile = new File(mContext.getCacheDir().getPath() + "/" + buttonImageFileName);
			if (buttonImageFile.exists()) {
				Tracer.debug(TAG, "Button Image Exist : " + buttonImageFile.getPath());
				mButtonImageFileName = buttonImageFileName;
			} else {
				try {
					Tracer.debug(TAG, "Download Image File : " + buttonImageFile.getPath());
					URL imgURL = new URL(buttonUrl);
					// `decodeStream` returns null for content it cannot decode, which hides the
					// button.
					Bitmap buttonBitmap = BitmapFactory.decodeStream((InputStream) imgURL.getContent());
					if (buttonBitmap == null) {
						mIsDisplayButton = false;
					} else {

						Tracer.debug(TAG, "Download Image File Success!");

						if (!saveBitmapToFile(buttonBitmap, buttonImageFile)) {
							mIsDisplayButton = false;
							// A broken file would be reused by later runs without a download.
							buttonImageFile.delete();
						}

					}
					// The name is stored even after a failed decode or save, but the false display
					// flag still keeps `getPromotionButtonImagePath` from returning it.
					mButtonImageFileName = buttonImageFileName;
				} catch (IOException e) {
					e.printStackTrace();
					mIsDisplayButton = false;
				}
			}
		}

		private String getAdvertiseID() {
			return GooglePlayServicesManager.getInstance().getAdvertiseID(mContext);
		}

		/**
		 * Takes the first entry whose impressionType is "icon" and ignores the rest; a missing
		 * "promotionList" key throws `JSONException`, which yields null.
		 */
		private ToastPromotionInfoVO parsePromotionResult(String promotionResult) {

			if (promotionResult.isEmpty()) {
				return null;
			}

			ToastPromotionInfoVO infoVO = null;
			try {
				JSONObject jsonObject = new JSONObject(promotionResult);
				JSONArray jsonArray = jsonObject.getJSONArray("promotionList");
				if (jsonArray == null || jsonArray.length() == 0) {
					return infoVO;
				}

				int jsonLen = jsonArray.length();
				for (int i = 0; i < jsonLen; i++) {
					JSONObject json = (JSONObject) jsonArray.get(i);
					if (json.getString("impressionType").equals("icon")) {
						infoVO = new ToastPromotionInfoVO();

						infoVO.setCustomKey(json.getString("customKey"));
						infoVO.setCustomVal(json.getLong("customValue"));
						infoVO.setStartUpImageUrl(json.getString("startupImgUrl"));
						infoVO.setLandingUrl(json.getString("landingUrl"));
						infoVO.setPromoId(json.getInt("promoId"));

						break;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return infoVO;
		}

		private String makeLocalFileName(String strUrl) {
			// Example: a URL hashing to -97 gives "97"; `Math.abs(Integer.MIN_VALUE)` stays
			// negative, so that single hash yields a name with a leading minus sign.
			int buttonimageURLHashCode = Math.abs(strUrl.hashCode());
			return String.valueOf(buttonimageURLHashCode);
		}

		/**
		 * Returns whatever the callbacks have stored in `mPromotionResponse` once `execute`
		 * returns, or the initial empty string if neither callback has run.
		 */
		private String getPromotionListFromServer() {
			RequestLoggingAnalyticsDataOperation requestLoggingAnalyticsDataOperation = new RequestLoggingAnalyticsDataOperation();
			requestLoggingAnalyticsDataOperation.setOnCompleteListener(new RequestOperation.IOnCompleteListener<String>() {

				@Override
				public void onComplete(String response) {
					mPromotionResponse = response;
					Tracer.debug(TAG, "Promotion data fetch success : " + response);
				}
			});

			requestLoggingAnalyticsDataOperation.setOnFailListener(new RequestOperation.IOnFailListener() {

				@Override
				public void onFail(Exception e) {
					mPromotionResponse = "";
					Tracer.debug(TAG, "Promotion data fetch fail");
				}
			});

			RequestData requestData = makePromotionRequestData();
			if (requestData != null) {
				Tracer.debug(TAG, "Promotion data request : " + requestData.getJsonData());
			}
			// The list request goes to the "toastPromotionInfoHost" setting.
			String promotionListServerHost = Settings.getInstance().getObjectForKey("toastPromotionInfoHost");
			requestLoggingAnalyticsDataOperation.setRequest(new PromotionRequest(requestData, promotionListServerHost));
			requestLoggingAnalyticsDataOperation.execute();

			return mPromotionResponse;
		}

		/**
		 * Country code comes from the mobile network, falling back to the default locale; both are
		 * uppercased, e.g. "fr" becomes "FR".
		 */
		private RequestData makePromotionRequestData() {
			String countryCode = "";
			try {
				final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				countryCode = tm.getNetworkCountryIso();

			} catch (Exception e) {
				Tracer.error(TAG, "TelephonyManager Exception => " + e.getMessage());
			} finally {

				// Runs in `finally` so the locale fallback also applies when `TelephonyManager`
				// throws, not only when it returns an empty code.
				if (StringUtil.isEmpty(countryCode)) {
					countryCode = Locale.getDefault().getCountry().toUpperCase();
				} else {
					countryCode = countryCode.toUpperCase();
				}

			}

			RequestData requestData = null;
			Settings setting = Settings.getInstance();
			try {

				Map<String, Object> params = new HashMap<String, Object>();
				Map<String, Integer> headerParams = new HashMap<String, Integer>();
				headerParams.put("transactionId", (int) TransactionIdCounter.getInstance().getTransactionId());
				params.put("header", headerParams);
				params.put("appId", setting.getObjectForKey("appId"));
				params.put("appVersion", setting.getObjectForKey("appVersion"));
				params.put("operatingSystem", "aos");
				params.put("countryCode", countryCode);
				// Sends the UI builder's last modification time along with the request.
				params.put("lastModifiedTime", PromotionUIBuilder.getInstance().getModifiedTime());

				// Mirrors the loggingUserId choice in `makePromotionExecData`, but uses the flag
				// this task was created with.
				if (mIsUseLogginUserId) {
					params.put("loggingUserId", setting.getObjectForKey("campaign_userId"));
				} else {
					params.put("loggingUserId", mDeviceId);
				}

				requestData = RequestData.createWithMapData(params);
			} catch (Exception e) {
				Tracer.error(TAG, "====makePromotionPollingData : " + e.getMessage());
			}

			return requestData;
		}
	}

	/**
	 * Holds the five fields of one parsed icon entry; each setter also logs the value it stores.
	 */
	private class ToastPromotionInfoVO {
		private String mCustomKey;
		private long mCustomVal;
		private String mStartUpImageUrl;
		private String mLandingUrl;
		private int mPromoId;

		public ToastPromotionInfoVO() {
		}

		public void setCustomKey(String mCustomKey) {
			Tracer.debug(TAG, "Custom Key : " + mCustomKey);
			this.mCustomKey = mCustomKey;
		}

		public void setCustomVal(long mCustomVal) {
			Tracer.debug(TAG, "Custom Val : " + mCustomVal);
			this.mCustomVal = mCustomVal;
		}

		public void setStartUpImageUrl(String mStartUpImageUrl) {
			Tracer.debug(TAG, "Button Image URL : " + mStartUpImageUrl);
			this.mStartUpImageUrl = mStartUpImageUrl;
		}

		public void setLandingUrl(String mLandingUrl) {
			Tracer.debug(TAG, "Promotion Page URL : " + mLandingUrl);
			this.mLandingUrl = mLandingUrl;
		}

		public void setPromoId(int promoId) {
			Tracer.debug(TAG, "Promotion ID : " + promoId);
			this.mPromoId = promoId;
		}

		public String getCustomKey() {
			return this.mCustomKey;
		}

		public long getCustomVal() {
			return this.mCustomVal;
		}

		public String getStartUpImageUrl() {
			return this.mStartUpImageUrl;
		}

		public String getLandingUrl() {
			return this.mLandingUrl;
		}

		public int getPromoId() {
			return this.mPromoId;
		}
	}
}
