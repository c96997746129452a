package com.naver.glink.android.sdk.ui.write.model;

import android.net.Uri;

/**
 * An image of an article: a static image URL, and for a GIF also the animated one.
 */
public class ImageAttachment {

    public String imageUrl;
    /** null unless the image is a GIF */
    public String gifUrl;
    public int width;
    public int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * A GIF is marked only by gifUrl being non-null.
     */
    public boolean isGif() {
        return gifUrl != null;
    }

    /**
     * imageUrl must be set: Uri.parse throws on null.
     */
    public Uri getImageUri() {
        return Uri.parse(imageUrl);
    }

    public Uri getGifUri() {
        return gifUrl == null ? null : Uri.parse(gifUrl);
    }
}
