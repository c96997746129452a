/*
 * Builds the comment calls of one article. Each method only formats a path under
 * articles/{articleId}/comments and its parameters, then hands them to ArticleRequests.call, which
 * makes the Request, so nothing is sent until the caller executes it. Listing calls parse into
 * CommentsResponse, whose CommonComment rows serve both comments and replies. Writing, editing and
 * deleting parse into the plain Response.
 */
package com.naver.glink.android.sdk.api.request;

import com.android.volley.Request.Method;
import com.naver.glink.android.sdk.api.Response;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Comments of an article.
 */
public class CommentRequests {

    /**
     * The article's comments, each with its reply count.
     */
    public static Request<CommentsResponse> commentsRequest(int articleId) {
        return ArticleRequests.call(Method.GET, "articles/" + articleId + "/comments", Builders.params(), CommentsResponse.class);
    }

    /**
     * Replies use the same row shape as the comment list; the replies of comment 7 on article 3
     * come from articles/3/comments/7/replies.
     */
    public static Request<CommentsResponse> repliesRequest(int articleId, int commentId) {
        return ArticleRequests.call(Method.GET, "articles/" + articleId + "/comments/" + commentId + "/replies",
                Builders.params(), CommentsResponse.class);
    }

    /**
     * parentCommentId 0 writes a comment, else a reply to that comment.
     */
    public static Request<Response> writeCommentRequest(int articleId, int parentCommentId, String contents) {
        return ArticleRequests.call(Method.POST, "articles/" + articleId + "/comments",
                Builders.params("parentCommentId", String.valueOf(parentCommentId), "contents", contents), Response.class);
    }

    public static Request<Response> editCommentRequest(int articleId, int commentId, String contents) {
        // An edit posts to the comment's own path rather than to the collection, and sends only
        // the new contents.
        return ArticleRequests.call(Method.POST, "articles/" + articleId + "/comments/" + commentId,
                Builders.params("contents", contents), Response.class);
    }

    public static Request<Response> deleteCommentRequest(int articleId, int commentId) {
        return ArticleRequests.call(Method.DELETE, "articles/" + articleId + "/comments/" + commentId,
                Builders.params(), Response.class);
    }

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
                // Null contents read as an empty string, so callers such as the comment input can
                // use the result directly.
                return contents == null ? "" : contents;
            }

            public String getFormattedDate() {
                // writeDate is read as epoch milliseconds and formatted in the device's default
                // time zone.
                return new SimpleDateFormat("yyyy.MM.dd. HH:mm", Locale.US).format(new Date(writeDate));
            }

            public boolean isComment() {
                return parentCommentId == 0;
            }
        }

        /**
         * Starts as an empty Count, so count.comment reads 0 when the body carries no count.
         */
        public Count count = new Count();
        public List<CommonComment> comments;
    }
}
