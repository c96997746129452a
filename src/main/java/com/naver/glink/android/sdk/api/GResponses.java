/*
 * The article screen's response model, with helpers that format the write time and list the image
 * attachments for the slide view.
 */
package com.naver.glink.android.sdk.api;

import com.naver.glink.android.sdk.ui.write.model.ImageAttachment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Responses of the article screen.
 */
public class GResponses {

    public static class ArticleResponse extends Response {
        public int articleId;
        public String menuName;
        public String subject;
        public String contents;
        public String writerId;
        public String writerNickname;
        public String writerProfileImageUrl;
        public String writerMemberTypeName;
        public int writerMemberLevel;
        /** the signed-in member wrote it */
        public boolean isWriter;
        public long writeDateTime;
        public int readCount;
        public int likeCount;
        public boolean liked;
        public List<ImageAttachment> images = new ArrayList<>();

        public String getFormattedWriteDateTime() {
            // writeDateTime is taken as epoch milliseconds and printed in the default time zone,
            // e.g. 0 gives "1970.01.01. 00:00" under UTC.
            return new SimpleDateFormat("yyyy.MM.dd. HH:mm", Locale.US).format(new Date(writeDateTime));
        }

        public List<ImageAttachment> getAllImagesForSlide() {
            // Returns the response's own list, so changes made by the caller change this
            // response's images.
            return images;
        }

        public List<String> getAllImageUrlsForSlide() {
            // One URL per attachment, in attachment order; an article without images gives an
            // empty list.
            List<String> urls = new ArrayList<>();
            for (ImageAttachment image : images) {
                urls.add(image.getImageUri().toString());
            }
            return urls;
        }
    }
}
