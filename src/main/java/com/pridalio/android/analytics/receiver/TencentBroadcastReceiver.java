/*
 * Shows a status-bar notification for a Tencent XG text message. onTextMessage hands each non-null
 * message to a new worker thread, which calls onNotification with the context and message captured
 * when the thread was created. onNotification takes the title and body from the message and every
 * other setting from the JSON in its custom content. It then follows the same steps as the GCM
 * receiver: it chooses the tap intent, adds the tracking extras, fills NotificationUtil and posts
 * the result under a time-based id.
 */
package com.pridalio.android.analytics.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.XGPushTextMessage;
import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.utils.NotificationUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.ui.ResourceUtil;
import com.pridalio.android.pushsdk.PushSdk;

import org.json.JSONObject;

public class TencentBroadcastReceiver extends PushSdk.XgListener {
	static final String TAG = "TencentBroadcastReceiver";

	/**
	 * Hand-off slots read by the field initialisers of TencentReceiverHandler; they are written on
	 * the callback thread just before each thread is started.
	 */
	private Context mContext;
	private XGPushTextMessage mMessage;

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		Tracer.notice(TAG, "onTextMessage()");
		if(message != null) {
			// The context and message are kept in fields; the worker thread takes them when it is
			// made, so a second message cannot replace them before it reads them.
			mContext = context;
			mMessage = message;
			Tracer.notice(TAG, "XGPushTextMessage : " + message.toString());
			new TencentReceiverHandler().start();
		}
	}

	// Builds the notification off the calling thread
	class TencentReceiverHandler extends Thread{
		private final Context mHandlerContext = mContext;
		private final XGPushTextMessage mHandlerMessage = mMessage;

		@Override
		public void run() {
			onNotification(mHandlerContext, mHandlerMessage);
		}
	}

	protected void onNotification(Context context, XGPushTextMessage xgTextMessage) {
		Tracer.notice(TAG, "onNotification called");

		// This uses the same time-based id as the GCM path, the low 32 bits of the millisecond
		// clock; for example, 4,294,967,297 ms gives id 1.
		final int notifyId = (int) System.currentTimeMillis();
		// Package lookups go through the passed context, because this method runs on the worker
		// thread rather than on a Context of its own.
		Intent clickIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

		if (GameAnalytics.getPushIntent() != null) {
			clickIntent = GameAnalytics.getPushIntent();
		}


		String title         = xgTextMessage.getTitle();
		String content       = xgTextMessage.getContent();
		String customContent = xgTextMessage.getCustomContent();
		// Because these default to "", keys missing from the custom JSON reach the tap intent as
		// empty strings rather than null, and they skip the field assignments below.
		String cid = "";
		String psq = "";
		String pexe = "";

		String titleColor = "";
		String messageColor = "";
		String backgoundColor = "";
		String large_icon_url = "";
		String small_icon_label = "";
		String small_icon_url = "";
		String big_picture_url = "";

		// Custom content is parsed as a JSON object, and each key is read only if it is present.
		// For example, {"cid":"7","ta_icon_url":"u"} sets cid to "7" and large_icon_url to "u" and
		// leaves the rest empty.
		try {
			if (!StringUtil.isEmpty(customContent)) {
				JSONObject jsonData = new JSONObject(customContent);

			    if(jsonData.has("cid")) cid = jsonData.getString("cid");
			    if(jsonData.has("psq")) psq = jsonData.getString("psq");
			    if(jsonData.has("pexe")) pexe = jsonData.getString("pexe");

			    if(jsonData.has("ta_title_color")) titleColor = jsonData.getString("ta_title_color");
			    if(jsonData.has("ta_body_color")) messageColor = jsonData.getString("ta_body_color");
			    if(jsonData.has("ta_bg_color")) backgoundColor = jsonData.getString("ta_bg_color");
			    if(jsonData.has("ta_icon_url")) large_icon_url = jsonData.getString("ta_icon_url");
			    if(jsonData.has("ta_mini_icon_label")) small_icon_label = jsonData.getString("ta_mini_icon_label");
			    if(jsonData.has("ta_mini_icon_url")) small_icon_url = jsonData.getString("ta_mini_icon_url");
			    if(jsonData.has("ta_big_picture_url")) big_picture_url = jsonData.getString("ta_big_picture_url");

			}
		} catch (Exception e) {
			// Malformed JSON is only logged. Keys read before the failure keep their values, the
			// rest stay empty, and the notification is still posted.
			Tracer.error(TAG, e.getMessage());
		}

		// ResourceUtil is initialised lazily from the callback's context, before the notification
		// is built.
		if(ResourceUtil.getContext() == null) {
			ResourceUtil.initialize(context);
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// With no launcher intent and no push intent, the message is dropped without a
		// notification.
		if(clickIntent != null) {
			clickIntent.putExtra("cid", cid);
			clickIntent.putExtra("content", content);
			clickIntent.putExtra("pexe", pexe);
			clickIntent.putExtra("psq", psq);

			NotificationUtil notification = NotificationUtil.getInstance(context);
			// Cleared before the fields are filled. No sound is set on this path, so the sound
			// stays whatever inputContentClear leaves.
			notification.inputContentClear();
			notification.setNotificationIntent(clickIntent);

			if (!StringUtil.isEmpty(content)) {
				notification.mMessage = content;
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

			// Removes any notification with the same id before posting, as the GCM path does.
			notificationManager.cancel(notifyId);
			notificationManager.notify(notifyId, notification.build());

		}
	}
}
