// Stand-in for Tencent XG push's text message (com.tencent.android.tpush.XGPushTextMessage).
package com.tencent.android.tpush;

/**
 * A pushed text message: title, content and the sender's custom content (JSON text).
 */
public class XGPushTextMessage {
    String mTitle;
    String mContent;
    String mCustomContent;

    public XGPushTextMessage(String title, String content, String customContent) {
        mTitle = title;
        mContent = content;
        mCustomContent = customContent;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContent() {
        return mContent;
    }

    public String getCustomContent() {
        return mCustomContent;
    }

    @Override
    public String toString() {
        return "XGPushTextMessage [title=" + mTitle + ", content=" + mContent + ", customContent=" + mCustomContent + "]";
    }
}
