package com.naver.glink.android.sdk.api.request;

import com.android.volley.Request.Method;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;

import java.util.Map;

/**
 * Calls of the article screen and the write screen, on the configured API.
 */
public class ArticleRequests {

    public static class LikeResponse extends Response {
        public boolean liked;
        public int likeCount;
    }

    public static Request<GResponses.ArticleResponse> articleRequest(int articleId) {
        // GET with no parameters, so nothing is appended to the URL.
        return call(Method.GET, "articles/" + articleId, Builders.params(), GResponses.ArticleResponse.class);
    }

    /**
     * Only the writer may delete the article.
     */
    public static Request<Response> deleteArticleRequest(int articleId) {
        return call(Method.DELETE, "articles/" + articleId, Builders.params(), Response.class);
    }

    /**
     * Likes the article (true) or takes the like back (false); answers the new state and count.
     */
    public static Request<LikeResponse> likeRequest(int articleId, boolean like) {
        // Same path for both directions; only the method differs.
        return call(like ? Method.POST : Method.DELETE, "articles/" + articleId + "/like", Builders.params(), LikeResponse.class);
    }

    /**
     * Answers the written article.
     */
    public static Request<GResponses.ArticleResponse> writeRequest(String subject, String contents) {
        // POST, so subject and contents go in a url-encoded form body, not the query.
        return call(Method.POST, "articles", Builders.params("subject", subject, "contents", contents),
                GResponses.ArticleResponse.class);
    }

    static <T extends Response> Request<T> call(int method, String path, Map<String, String> params, Class<T> responseType) {
        // Every call here uses the default timeout and goes through apiBuilder, so the configured
        // flavour picks the prefix.
        return new Request<>(Builders.apiBuilder(method, path, params, responseType), Requests.DEFAULT_TIMEOUT_MS);
    }
}
