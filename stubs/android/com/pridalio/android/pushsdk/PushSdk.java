// Stand-in for the push SDK's listener bases (GCM listener service, Tencent XG receiver).
package com.pridalio.android.pushsdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.tencent.android.tpush.XGPushTextMessage;

public class PushSdk {

    /**
     * A service started with a GCM message: extra "from" is the sender, the other extras are the
     * message's data.
     */
    public abstract static class GcmListener extends Service {

        public abstract void onMessageReceived(String from, Bundle data);

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent != null) {
                Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
                String from = data.getString("from");
                data.remove("from");
                onMessageReceived(from, data);
            }
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * A receiver of XG text messages: extras "title", "content" and "custom_content".
     */
    public abstract static class XgListener extends BroadcastReceiver {

        public abstract void onTextMessage(Context context, XGPushTextMessage message);

        @Override
        public void onReceive(Context context, Intent intent) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("title"),
                    intent.getStringExtra("content"), intent.getStringExtra("custom_content")));
        }
    }
}
