/*
 * Builds Android notifications from public fields that callers fill in before building. build()
 * runs buildResult(), which calls applyTemplate() to create a fresh builder and a custom
 * RemoteViews layout. It then calls settingSoundFile(), sets the time and the tap intent, and adds
 * a big-picture style when both a picture and a resolvable small icon are given. Icons, sounds and
 * local pictures are given as resource names and looked up through ResourceUtil; the app icon or
 * the system sound is used when a lookup fails. The builder is a static field shared by all
 * instances, and getInstance() keeps the single instance created with the first Context it
 * receives.
 */
package com.pridalio.android.analytics.common.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.pridalio.android.analytics.ui.ResourceUtil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

public final class NotificationUtil {
    private static final String TAG = "NotificationUtil";
    /**
     * Static, and replaced on every applyTemplate() call. It stays null until the first such call,
     * so settingSoundFile() and settingDefaultVibrateAndLed() need applyTemplate() to have run
     * first.
     */
    public static NotificationCompat.Builder mBuilder;
    private static NotificationUtil mInstance;
    public String mBackgoundColor;
    public String mBig_picture_url;
    public Context mContext;
    /**
     * Resource id shown in the layout's icon slot. applyTemplate() sets it to the resolved
     * drawable or to the app icon, and buildResult() decodes it as the expanded large icon.
     */
    private int mLargeIconId;
    /**
     * Read by applyTemplate() as a drawable resource name.
     */
    public String mLargeIcon_url;
    public String mMessage;
    public String mMessageColor;
    public int mPackageIcon;
    public PendingIntent mPendingIntent;
    private Intent mNotificationIntent;
    public RemoteViews mContentView;
    public int mSmallIcon;
    public String mSmall_icon_label;
    public String mSmall_icon_url;
    /**
     * Either "default" in any case, meaning the system sound, or the name of a raw resource.
     */
    public String mSoundFileNm;
    public boolean mShowWhen;
    public String mSubText;
    public String mTitle;
    public String mTitleColor;
    public boolean mUseChronometer;
    public long mWhen;

    /**
     * Starts with the app name as title, an empty message, the app's launch intent, the system
     * sound and the app icon. The empty message is non-null, so the third layout line shows by
     * default.
     */
    public NotificationUtil(Context ctx) {
        this.mShowWhen = true;
        this.mUseChronometer = false;
        this.mTitleColor = null;
        this.mMessageColor = null;
        this.mLargeIcon_url = null;
        this.mLargeIconId = 0;
        this.mSmall_icon_label = null;
        this.mSmall_icon_url = null;
        this.mBig_picture_url = null;
        this.mBackgoundColor = null;
        this.mContext = ctx;
        this.mSmallIcon = 0;
        this.mTitle = ManifestUtil.getDefaultAppName(ctx);
        this.mMessage = "";
        setNotificationIntent(new Intent(this.mContext.getPackageManager().getLaunchIntentForPackage(this.mContext.getPackageName())));
        this.mSoundFileNm = "default";
        this.mPackageIcon = this.mContext.getApplicationInfo().icon;
    }

    public void applyTemplate() {
        // A new builder is made on each call, so settings from a previous notification do not
        // carry over.
        mBuilder = new NotificationCompat.Builder(this.mContext);
        // settingSoundFile later replaces the defaults with DEFAULT_SOUND when it uses the
        // system sound.
        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        settingDefaultVibrateAndLed();
        this.mContentView = new RemoteViews(this.mContext.getPackageName(), ResourceUtil.getResourceId("notification_layout", "layout"));
        if (this.mBackgoundColor != null) {
            try {
                // A value such as "FF0000" becomes "#FF0000", and the prefixed value is written
                // back to the field.
                if (!this.mBackgoundColor.startsWith("#")) {
                    this.mBackgoundColor = "#" + this.mBackgoundColor;
                }
                // The same color goes to the icon view and to the whole background. A parse
                // failure is swallowed, and the layout keeps its own background.
                int colorInt = Color.parseColor(this.mBackgoundColor);
                this.mContentView.setInt(ResourceUtil.getResourceId("notification.icon", "id"), "setBackgroundColor", colorInt);
                this.mContentView.setInt(ResourceUtil.getResourceId("notification.background", "id"), "setBackgroundColor", colorInt);
            } catch (Exception e) {
            }
        }
        boolean showLine3 = false;
        // The name must resolve to a drawable. Otherwise the app icon is shown and the name is
        // reset to null.
        if (this.mLargeIcon_url != null) {
            int id = ResourceUtil.getResourceId(this.mLargeIcon_url, "drawable");
            if (id != 0) {
                this.mContentView.setImageViewResource(ResourceUtil.getResourceId("notification.icon", "id"), id);
                this.mLargeIconId = id;
            } else {
                this.mContentView.setImageViewResource(ResourceUtil.getResourceId("notification.icon", "id"), this.mPackageIcon);
                this.mLargeIconId = this.mPackageIcon;
                this.mLargeIcon_url = null;
            }
        } else {
            this.mLargeIconId = this.mPackageIcon;
            this.mContentView.setImageViewResource(ResourceUtil.getResourceId("notification.icon", "id"), this.mPackageIcon);
        }
        int notiIconId = ResourceUtil.getResourceId("notification.right_icon", "id");
        if (this.mSmall_icon_url != null) {
            // When no small icon resolves, the large icon id doubles as the status bar icon and
            // the right-hand slot is hidden.
            int smallId = ResourceUtil.getResourceId(this.mSmall_icon_url, "drawable");
            if (smallId != 0) {
                this.mContentView.setImageViewResource(notiIconId, smallId);
                this.mContentView.setViewVisibility(notiIconId, View.VISIBLE);
                mBuilder.setSmallIcon(smallId);
            } else {
                mBuilder.setSmallIcon(this.mLargeIconId);
                this.mContentView.setViewVisibility(notiIconId, View.GONE);
                // Clearing the name here also stops buildResult() from adding a big picture,
                // because that step needs a non-null mSmall_icon_url.
                this.mSmall_icon_url = null;
            }
        } else {
            mBuilder.setSmallIcon(this.mLargeIconId);
            this.mContentView.setViewVisibility(notiIconId, View.GONE);
        }
        if (this.mTitle != null) {
            mBuilder.setContentTitle(this.mTitle);
            this.mContentView.setTextViewText(ResourceUtil.getResourceId("notification.title", "id"), this.mTitle);
        }
        // Unlike the background color, a title color that fails to parse throws out of
        // applyTemplate().
        if (this.mTitleColor != null) {
            // Like the background color, the text colors are accepted with or without the "#".
            this.mContentView.setTextColor(ResourceUtil.getResourceId("notification.title", "id"), Color.parseColor(this.mTitleColor.replaceFirst("^#?", "#")));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above the text defaults to opaque black so it stays readable on the
            // layout background.
            this.mContentView.setTextColor(ResourceUtil.getResourceId("notification.title", "id"), Color.BLACK);
        }
        if (this.mMessage != null) {
            mBuilder.setContentText(this.mMessage);
            this.mContentView.setTextViewText(ResourceUtil.getResourceId("notification.text", "id"), this.mMessage);
            showLine3 = true;
            // Messages of 48 bytes or more, by StringUtil's count, are only logged; the text is
            // not shortened.
            if (StringUtil.getTextByteLength(this.mMessage) >= 48) {
                Tracer.debug(TAG, "mMessage length :: " + StringUtil.getTextByteLength(this.mMessage));
            }
        }
        if (this.mMessageColor != null) {
            this.mContentView.setTextColor(ResourceUtil.getResourceId("notification.text", "id"), Color.parseColor(this.mMessageColor.replaceFirst("^#?", "#")));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.mContentView.setTextColor(ResourceUtil.getResourceId("notification.text", "id"), Color.BLACK);
        }
        if (this.mSmall_icon_label != null) {
            this.mContentView.setTextViewText(ResourceUtil.getResourceId("notification.info", "id"), this.mSmall_icon_label);
            this.mContentView.setViewVisibility(ResourceUtil.getResourceId("notification.info", "id"), View.VISIBLE);
            showLine3 = true;
        } else {
            this.mContentView.setViewVisibility(ResourceUtil.getResourceId("notification.info", "id"), View.GONE);
        }
        // With a subtext, the main text view shows the subtext and the message moves to the second
        // text view. For example, subtext "Sale" and message "50% off" show "Sale" on the first
        // line and "50% off" below it.
        if (this.mSubText != null) {
            this.mContentView.setTextViewText(ResourceUtil.getResourceId("notification.text", "id"), this.mSubText);
            if (this.mMessage != null) {
                this.mContentView.setTextViewText(ResourceUtil.getResourceId("notification.text2", "id"), this.mMessage);
                this.mContentView.setViewVisibility(ResourceUtil.getResourceId("notification.text2", "id"), View.VISIBLE);
                if (this.mMessageColor != null) {
                    this.mContentView.setTextColor(ResourceUtil.getResourceId("notification.text2", "id"), Color.parseColor(this.mMessageColor.replaceFirst("^#?", "#")));
                }
            } else {
                this.mContentView.setViewVisibility(ResourceUtil.getResourceId("notification.text2", "id"), View.GONE);
            }
        } else {
            this.mContentView.setViewVisibility(ResourceUtil.getResourceId("notification.text2", "id"), View.GONE);
        }
        this.mWhen = System.currentTimeMillis();
        // The time view is hidden when mShowWhen is false. Otherwise a chronometer or the clock
        // time is shown.
        if (this.mWhen == 0 || !this.mShowWhen) {
            this.mContentView.setViewVisibility(ResourceUtil.getResourceId("notification.time", "id"), View.GONE);
        } else if (this.mUseChronometer) {
            this.mContentView.setViewVisibility(ResourceUtil.getResourceId("notification.chronometer", "id"), View.VISIBLE);
            // The base converts the wall-clock start into the elapsed-realtime clock that the
            // chronometer counts from. With mWhen 1,000,000, elapsedRealtime 50,000 and
            // currentTimeMillis 1,000,005, the base is 49,995, so it reads about 0 s.
            this.mContentView.setLong(ResourceUtil.getResourceId("notification.chronometer", "id"), "setBase", (this.mWhen + SystemClock.elapsedRealtime()) - System.currentTimeMillis());
            this.mContentView.setBoolean(ResourceUtil.getResourceId("notification.chronometer", "id"), "setStarted", true);
        } else {
            this.mContentView.setViewVisibility(ResourceUtil.getResourceId("notification.time", "id"), View.VISIBLE);
            this.mContentView.setLong(ResourceUtil.getResourceId("notification.time", "id"), "setTime", this.mWhen);
        }
        // The third line is shown when a message or a small-icon label was set above.
        this.mContentView.setViewVisibility(ResourceUtil.getResourceId("notification.line3", "id"), showLine3 ? View.VISIBLE : View.GONE);
    }

    /**
     * Only this path attaches the custom layout. buildResult() on its own returns the notification
     * with the builder's standard view.
     */
    public Notification build() {
        Notification notification = buildResult();
        notification.contentView = this.mContentView;
        return notification;
    }

    public Notification buildResult() {
        // Order matters here: applyTemplate() creates mBuilder, which settingSoundFile() and the
        // calls below use.
        applyTemplate();
        settingSoundFile();
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentIntent(this.mPendingIntent);
        if (this.mBig_picture_url == null || this.mSmall_icon_url == null) {
            return mBuilder.build();
        }
        try {
            // The name is URL-decoded first, so "a%20b" becomes "a b". A decoding error drops the
            // picture.
            this.mBig_picture_url = URLDecoder.decode(this.mBig_picture_url, "UTF-8");
        } catch (Exception e) {
            this.mBig_picture_url = null;
            return mBuilder.build();
        }
        if (this.mBig_picture_url.contains("http://")) {
            Bitmap bigImages = downloadImgBitmap(this.mBig_picture_url);
            if (bigImages == null) {
                return mBuilder.build();
            }
            return build(this.mTitle, this.mMessage, bigImages, BitmapFactory.decodeResource(this.mContext.getResources(), this.mLargeIconId), mBuilder);
        }
        int id = ResourceUtil.getResourceId(this.mBig_picture_url, "drawable");
        if (id == 0) {
            this.mBig_picture_url = null;
            return mBuilder.build();
        }
        return build(this.mTitle, this.mMessage, BitmapFactory.decodeResource(this.mContext.getResources(), id), BitmapFactory.decodeResource(this.mContext.getResources(), this.mLargeIconId), mBuilder);
    }

    public void settingSoundFile() {
        if ("default".equalsIgnoreCase(this.mSoundFileNm)) {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            mBuilder.setSound(Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "0"));
            return;
        }
        int fileNum = ResourceUtil.getResourceId(this.mSoundFileNm, "raw");
        if (fileNum == 0) {
            Tracer.debug(TAG, "no Sound File : " + this.mSoundFileNm + ", fileNum : " + fileNum);
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            mBuilder.setSound(Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "0"));
        } else {
            mBuilder.setSound(Uri.parse("android.resource://" + this.mContext.getPackageName() + "/" + fileNum));
        }
        // Resets the field to the system sound, so a custom sound applies to one build unless it
        // is set again.
        this.mSoundFileNm = "default";
    }

    public void settingDefaultVibrateAndLed() {
        // The values are alternating off and on times in ms: no delay, 100 ms on, 200 ms off, 200
        // ms on.
        mBuilder.setVibrate(new long[]{0, 100, 200, 200});
        // Lights are green for 300 ms on and 1000 ms off.
        mBuilder.setLights(Color.GREEN, 300, 1000);
        // Tapping the notification dismisses it.
        mBuilder.setAutoCancel(true);
    }

    /**
     * Wraps the given builder in a big-picture style. The title and message become the expanded
     * title and summary, and the given icon is the large icon in the expanded view.
     */
    public static Notification build(String contentTitle, String bigPictureMessage, Bitmap bigPicture, Bitmap largIcon, NotificationCompat.Builder builder) {
        return new NotificationCompat.BigPictureStyle(builder).setBigContentTitle(contentTitle).bigPicture(bigPicture).bigLargeIcon(largIcon).setSummaryText(bigPictureMessage).build();
    }

    /**
     * Resets the styling fields, the title and the sound to their constructor defaults. The
     * message, subtext, intent and time flags keep their values.
     */
    public void inputContentClear() {
        this.mTitleColor = null;
        this.mMessageColor = null;
        this.mLargeIcon_url = null;
        this.mSmall_icon_label = null;
        this.mSmall_icon_url = null;
        this.mBig_picture_url = null;
        this.mBackgoundColor = null;
        this.mTitle = ManifestUtil.getDefaultAppName(this.mContext);
        this.mSoundFileNm = "default";
    }

    /**
     * Decodes the URL's content as a stream. Any exception is logged and returns null, which
     * buildResult() treats as no picture.
     */
    public Bitmap downloadImgBitmap(String urls) {
        try {
            return BitmapFactory.decodeStream((InputStream) new URL(urls).getContent());
        } catch (Exception e) {
            Tracer.error(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Created lazily on the first call. The Context given on that call is kept, and later Context
     * arguments are ignored.
     */
    public static NotificationUtil getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new NotificationUtil(ctx);
        }
        return mInstance;
    }

    public Intent getNotificationIntent() {
        return this.mNotificationIntent;
    }

    public void setNotificationIntent(Intent notificationIntent) {
        // With request code 0, each call updates one shared PendingIntent's extras.
        this.mPendingIntent = PendingIntent.getActivity(this.mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.mNotificationIntent = notificationIntent;
    }
}
