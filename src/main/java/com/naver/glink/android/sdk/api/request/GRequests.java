/*
 * Mirrors the cafe calls of Requests against the global API. get and post wrap
 * Builders.globalBuilder with the shared Requests.DEFAULT_TIMEOUT_MS, and each public method only
 * picks a path, parameters and response class. A returned Request sends nothing until it is
 * executed.
 */
package com.naver.glink.android.sdk.api.request;

import com.android.volley.Request.Method;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;

import java.util.Map;

/**
 * Calls of the global API.
 */
public class GRequests {

    public static Request<Responses.CafeResponse> cafeRequest() {
        return get("info", Builders.params(), Responses.CafeResponse.class);
    }

    public static Request<Responses.MemberResponse> memberRequest() {
        // Unlike the cafe variant, no type parameter is sent, so no article page comes with the
        // member.
        return get("members/me", Builders.params(), Responses.MemberResponse.class);
    }

    public static Request<Responses.MemberResponse> otherMemberRequest(String memberId) {
        return get("members/" + memberId, Builders.params(), Responses.MemberResponse.class);
    }

    public static Request<Responses.AvailableResponse> nicknameAvailableRequest(String nickname) {
        return get("members/nickname/available", Builders.params("nickname", nickname), Responses.AvailableResponse.class);
    }

    public static Request<Response> membersRequest(String memberId, String nickname, String email, String encryptedAgreeTerms) {
        return post("members/me", Builders.params("memberId", memberId, "nickname", nickname, "email", email,
                "agreeTerms", encryptedAgreeTerms), Response.class);
    }

    /**
     * Like Requests.otherMemberArticleRequest; liked articles page by "offset".
     */
    public static Request<Responses.MemberArticlesResponse> memberArticleRequest(String type, String pagingValue, String pagingKey, String memberId) {
        // pagingKey is itself a parameter name, so one call can page by different keys; for
        // example, key "offset" with value "20" adds offset=20 beside type.
        return get("members/" + memberId + "/articles", Builders.params("type", type, pagingKey, pagingValue),
                Responses.MemberArticlesResponse.class);
    }

    /**
     * post differs only in the HTTP method; both give every global call the same builder and
     * timeout.
     */
    static <T extends Response> Request<T> get(String path, Map<String, String> params, Class<T> responseType) {
        return new Request<>(Builders.globalBuilder(Method.GET, path, params, responseType), Requests.DEFAULT_TIMEOUT_MS);
    }

    static <T extends Response> Request<T> post(String path, Map<String, String> params, Class<T> responseType) {
        return new Request<>(Builders.globalBuilder(Method.POST, path, params, responseType), Requests.DEFAULT_TIMEOUT_MS);
    }
}
