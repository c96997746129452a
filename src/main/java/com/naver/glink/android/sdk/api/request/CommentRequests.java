package com.naver.glink.android.sdk.api.request;

import com.naver.glink.android.sdk.api.Response;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Comments of an article (the calls are added with the article screen).
 */
public class CommentRequests {

    public static class CommentsResponse extends Response {

        public static class Count {
            public int comment;
        }

        public static class CommonComment {
            public int commentId;
            /** 0 for a comment, the parent's id for a reply */
            public int parentCommentId;
            public String userIdNo;
            public String userName;
            public String userProfileImage;
            public int memberLevel;
            public String contents;
            /** "@key" in contents is shown as mentions.get(key) */
            public Map<String, String> mentions;
            public long writeDate;
            public boolean deleted;
            public boolean mine;
            public int replyCount;

            public int getCafeMemberLevel() {
                return memberLevel;
            }

            public String getContents() {
                return contents == null ? "" : contents;
            }

            public String getFormattedDate() {
                return new SimpleDateFormat("yyyy.MM.dd. HH:mm", Locale.US).format(new Date(writeDate));
            }

            public boolean isComment() {
                return parentCommentId == 0;
            }
        }

        public Count count = new Count();
        public List<CommonComment> comments;
    }
}
