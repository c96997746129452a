/*
 * Builds the domestic cafe API calls. get and post pair Builders.cafeBuilder with
 * DEFAULT_TIMEOUT_MS, and each public method only chooses a path, parameters and response class.
 * GRequests reuses the same timeout for the global API. Nothing is sent until the returned Request
 * is executed.
 */
package com.naver.glink.android.sdk.api.request;

import com.android.volley.Request.Method;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;

import java.util.Map;

/**
 * Calls of the domestic cafe API.
 */
public class Requests {

    /**
     * Ten seconds, which Request uses as the timeout of its single attempt.
     */
    static final int DEFAULT_TIMEOUT_MS = 10000;

    public static Request<Responses.CafeResponse> cafeRequest() {
        return get("info", Builders.params(), Responses.CafeResponse.class);
    }

    /**
     * The signed-in member, with the first page of the articles of the type (W, C or L).
     */
    public static Request<Responses.MemberResponse> memberRequest(String type) {
        return get("members/me", Builders.params("type", type), Responses.MemberResponse.class);
    }

    public static Request<Responses.MemberResponse> otherMemberRequest(String type, String memberId) {
        // Takes the same type codes as memberRequest, for another member's page.
        return get("members/" + memberId, Builders.params("type", type), Responses.MemberResponse.class);
    }

    public static Request<Responses.AvailableResponse> nicknameAvailableRequest(String nickname) {
        return get("members/nickname/available", Builders.params("nickname", nickname), Responses.AvailableResponse.class);
    }

    public static Request<Response> membersRequest(String memberId, String nickname, String email, String encryptedAgreeTerms) {
        return post("members/me", Builders.params("memberId", memberId, "nickname", nickname, "email", email,
                "agreeTerms", encryptedAgreeTerms), Response.class);
    }

    public static Request<Responses.JoinResponse> joinRequest(String nickname, String appInfo, boolean agreeTerms) {
        // agreeTerms goes as the text "true" or "false", unlike membersRequest, which passes an
        // already encrypted value.
        return post("join", Builders.params("nickname", nickname, "appInfo", appInfo,
                "agreeTerms", String.valueOf(agreeTerms)), Responses.JoinResponse.class);
    }

    /**
     * A page of the member's written (W), commented (C) or liked (L) articles after the paging key's
     * value; memberId "-1" is the signed-in member.
     */
    public static Request<Responses.MemberArticlesResponse> otherMemberArticleRequest(String type, String pagingValue, String pagingKey, String memberId) {
        // pagingKey names the parameter and pagingValue fills it. For example, liked articles can
        // page with an Article's likedItDateTime as the value.
        return get("members/" + memberId + "/articles", Builders.params("type", type, pagingKey, pagingValue),
                Responses.MemberArticlesResponse.class);
    }

    static <T extends Response> Request<T> get(String path, Map<String, String> params, Class<T> responseType) {
        return new Request<>(Builders.cafeBuilder(Method.GET, path, params, responseType), DEFAULT_TIMEOUT_MS);
    }

    static <T extends Response> Request<T> post(String path, Map<String, String> params, Class<T> responseType) {
        return new Request<>(Builders.cafeBuilder(Method.POST, path, params, responseType), DEFAULT_TIMEOUT_MS);
    }
}
