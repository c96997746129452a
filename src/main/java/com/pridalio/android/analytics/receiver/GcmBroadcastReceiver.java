/*
 * Turns an incoming push message carried as a Bundle into a status-bar notification.
 * onMessageReceived drops null or empty bundles and passes the rest, with the receiver's
 * application context, to onNotification. onNotification reads a fixed set of keys, picks the
 * intent to open on tap, copies the tracking keys into it as extras, fills the fields of the
 * NotificationUtil returned by getInstance and posts the built result. When no tap intent can be
 * found, nothing is posted.
 */
package com.pridalio.android.analytics.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.utils.NotificationUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.ui.ResourceUtil;
import com.pridalio.android.pushsdk.PushSdk;

public class GcmBroadcastReceiver extends PushSdk.GcmListener {
	static final String TAG = "GcmBroadcastReceiver";

	@Override
	public void onMessageReceived(String from, Bundle data) {
		Tracer.notice(TAG, "onMessageReceived(" + from + ")");
		if(data != null && !data.isEmpty()) {
			Tracer.notice(TAG, "Bundle : " + data.toString());
			onNotification(getApplicationContext(), data);
		}
	}

	protected void onNotification(Context context, Bundle data) {
		Tracer.notice(TAG, "onNotification called");

		// The id is the millisecond clock cut to its low 32 bits, so it can be negative and it
		// repeats; for example, a count of 4,294,967,297 gives id 1. Pushes that arrive in
		// different milliseconds get different ids and so appear as separate notifications.
		final int notifyId = (int) System.currentTimeMillis();
		// The default tap target is the app's own launcher intent; a push intent set through
		// GameAnalytics replaces it.
		Intent clickIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

		if (GameAnalytics.getPushIntent() != null) {
			clickIntent = GameAnalytics.getPushIntent();
		}

		String title     		 = data.getString("title");
		String content          = data.getString("body");
		String cid              = data.getString("cid");
		String psq              = data.getString("psq");
		String pexe             = data.getString("pexe");
		String sound            = data.getString("sound");
		// A missing or empty sound key falls back to the literal "default".
		if (StringUtil.isEmpty(sound)) {
			sound = "default";
		}
		String titleColor       = data.getString("ta_title_color");
		String messageColor     = data.getString("ta_body_color");
		String backgoundColor   = data.getString("ta_bg_color");
		String large_icon_url   = data.getString("ta_icon_url");
		String small_icon_label = data.getString("ta_mini_icon_label");
		String small_icon_url   = data.getString("ta_mini_icon_url");
		String big_picture_url  = data.getString("ta_big_picture_url");

		// ResourceUtil is initialised from this context only when it holds none yet, and always
		// before the notification is built.
		if(ResourceUtil.getContext() == null) {
			ResourceUtil.initialize(context);
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// getLaunchIntentForPackage returns null when the package has no launcher activity; if
		// there is no push intent either, the message is logged but nothing is shown.
		if(clickIntent != null) {
			// These extras tell the opened screen which push was tapped; keys absent from the
			// bundle are put as null.
			clickIntent.putExtra("cid", cid);
			clickIntent.putExtra("content", content);
			clickIntent.putExtra("pexe", pexe);
			clickIntent.putExtra("psq", psq);

			NotificationUtil notification = NotificationUtil.getInstance(context);
			// Cleared before any field is set; each field below is assigned only when its value is
			// non-empty, so a missing key keeps whatever inputContentClear leaves.
			notification.inputContentClear();
			notification.setNotificationIntent(clickIntent);

			if (!StringUtil.isEmpty(content)) {
				notification.mMessage = content;
			}

			if (!StringUtil.isEmpty(sound)) {
				notification.mSoundFileNm = sound;
			}

			if (!StringUtil.isEmpty(title)) {
				notification.mTitle = title;
			}

			if (!StringUtil.isEmpty(titleColor)) {
				notification.mTitleColor = titleColor;
			}

			if (!StringUtil.isEmpty(messageColor)) {
				notification.mMessageColor = messageColor;
			}

			if (!StringUtil.isEmpty(backgoundColor)) {
				notification.mBackgoundColor = backgoundColor;
			}

			if (!StringUtil.isEmpty(large_icon_url)) {
				notification.mLargeIcon_url = large_icon_url;
			}

			if (!StringUtil.isEmpty(small_icon_label)) {
				notification.mSmall_icon_label = small_icon_label;
			}

			if (!StringUtil.isEmpty(small_icon_url)) {
				notification.mSmall_icon_url = small_icon_url;
			}

			if (!StringUtil.isEmpty(big_picture_url)) {
				notification.mBig_picture_url = big_picture_url;
			}

			// Removes any notification already posted under this id before posting the new one.
			notificationManager.cancel(notifyId);
			notificationManager.notify(notifyId, notification.build());
		}
	}
}
