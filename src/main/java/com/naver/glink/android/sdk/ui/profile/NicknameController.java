/*
 * Drives a nickname form: delayed server checks of whether a typed nickname is free, submission of
 * member details, and a join request, each reporting results through one NicknameListener.
 * checkNickname cancels any earlier check, then either reports the rule message at once or waits
 * one second before sending a request picked by GlinkSdk.isDomestic(). The availabilityRequest
 * field is shared by the timer and the response callback, so late timers and late replies can tell
 * whether they are still current. The static helpers give input filters and rule text that follow
 * the same domestic/global split.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.ActivityUtils;
import com.naver.glink.android.sdk.util.ByteLengthFilter;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.Requests;

import java.util.HashMap;
import java.util.Map;

public class NicknameController {

    /**
     * Limit passed to whichever length filter createNicknameFilters builds.
     */
    static final int NICKNAME_MAX_LENGTH = 20;
    /**
     * Maps a server messageCode to the text shown after a check; codes missing from the map fall
     * back to the not-available message in handleAvailability.
     */
    private static final Map<Integer, Integer> NICKNAME_MESSAGES = new HashMap<>();

    static {
        NICKNAME_MESSAGES.put(200, R.string.available_nickname_message);
        NICKNAME_MESSAGES.put(400, R.string.not_available_nickname_message);
        NICKNAME_MESSAGES.put(401, R.string.already_exist_nickname_message);
        NICKNAME_MESSAGES.put(402, R.string.exist_prohibit_word_nickname_message);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this controller; the
     * one-second delay is posted here.
     */
    private Handler handler = new Handler();
    /**
     * Latest availability request, compared by identity so stale timers and responses can be
     * dropped.
     */
    private Request<Responses.AvailableResponse> availabilityRequest;
    private NicknameListener listener;

    public NicknameController(NicknameListener listener) {
        this.listener = listener;
    }

    /**
     * Meant to be called on each nickname change; returns without any callback if the activity is
     * gone or finishing.
     */
    public void checkNickname(
            String nickname, boolean isFinished, boolean isFocused,
            Responses.MemberResponse memberResponse, Activity activity
    ) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Cancelling first keeps at most one check pending, and the empty-nickname branch also
        // clears it so an older reply cannot overwrite the rule message.
        if (availabilityRequest != null) {
            availabilityRequest.cancel();
            availabilityRequest = null;
        }
        final Request<Responses.AvailableResponse> pendingRequest;
        // Empty input shows the gray rule message with available false and sends nothing.
        if (TextUtils.isEmpty(nickname)) {
            if (listener != null) {
                listener.onAvailabilityChecked(null, getNicknameRuleMessage(activity), false, R.color.gray4);
            }
        } else if (isFinished && memberResponse != null && TextUtils.equals(memberResponse.nickname, nickname)) {
            if (listener != null) {
                listener.onAvailabilityChecked(null, getNicknameRuleMessage(activity), false, R.color.gray4);
            }
        } else if (isFocused) {
            if (listener != null) {
                listener.onLoading();
            }
            if (GlinkSdk.isDomestic()) {
                pendingRequest = Requests.nicknameAvailableRequest(nickname);
            } else {
                pendingRequest = GRequests.nicknameAvailableRequest(nickname);
            }
            // Example: typing "ab" then "abc" within a second makes the "ab" timer find
            // availabilityRequest pointing at the "abc" request, so only "abc" is sent.
            availabilityRequest = pendingRequest;
            // Delayed check; only runs if no newer request replaced this one in the meantime.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pendingRequest == availabilityRequest) {
                        pendingRequest.execute(activity, new RequestListener<Responses.AvailableResponse>() {

                            @Override
                            public void onSuccess(Responses.AvailableResponse response) {
                                handleAvailability(response);
                            }

                            void handleAvailability(Responses.AvailableResponse response) {
                                // A second identity check drops replies that arrive after a newer
                                // checkNickname call; nulling the field marks this check as done.
                                if (pendingRequest == availabilityRequest) {
                                    availabilityRequest = null;

                                    // Example: messageCode 401 gives the already-exists text, an
                                    // unmapped 999 gives the not-available text, while the colour
                                    // follows only response.available.
                                    Integer resId = NICKNAME_MESSAGES.get(response.messageCode);
                                    resId = resId == null ? R.string.not_available_nickname_message : resId;
                                    String message = activity.getString(resId);
                                    if (listener != null) {
                                        listener.onAvailabilityChecked(response, message, response.available,
                                                response.available ? R.color.blue2 : R.color.red1);
                                    }
                                }
                            }
                        });
                    }
                }
            }, 1000);
        }
    }

    /**
     * Sends nickname, email and encrypted terms for a member whose lookup had no error; if
     * memberResponse carries an error, nothing is sent.
     */
    public void submitMembers(
            String nickname, Responses.MemberResponse memberResponse, String email, String encryptedAgreeTerms,
            Activity activity
    ) {
        if (memberResponse == null || activity == null) {
            return;
        }
        if (memberResponse.getError() != null) {
            return;
        }
        Request<Response> request;
        if (GlinkSdk.isDomestic()) {
            request = Requests.membersRequest(
                    memberResponse.memberId, nickname, email, encryptedAgreeTerms);
        } else {
            request = GRequests.membersRequest(
                    memberResponse.memberId, nickname, email, encryptedAgreeTerms);
        }
        request.execute(activity, new RequestListener<Response>(true) {

            @Override
            public void onSuccess(Response response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Response response, VolleyError error) {
                // Failures whose response has no error message are not forwarded to the listener.
                if (response != null && response.hasErrorMessage()) {
                    listener.onFailure(response, error);
                }
            }
        });
    }

    /**
     * Acts only when the member lookup failed with a need-join or agree-terms error, and always
     * builds the request with Requests, not GRequests.
     */
    public void requestJoin(String nickname, Responses.MemberResponse memberResponse, Activity activity) {
        if (memberResponse == null || activity == null) {
            return;
        }
        if (memberResponse.getError() != null
                && (memberResponse.getError().isNeedJoinError() || memberResponse.getError().isAgreeTermsError())) {
            Request<Responses.JoinResponse> request = Requests.joinRequest(nickname,
                    ActivityUtils.getInfo(activity).value, true);
            request.execute(activity, new RequestListener<Responses.JoinResponse>(true) {

                @Override
                public void onFailure(Responses.JoinResponse response, VolleyError error) {
                    handleJoinFailure(response, error);
                }

                @Override
                public void onSuccess(Responses.JoinResponse response) {
                    handleJoinSuccess(response);
                }

                void handleJoinSuccess(Responses.JoinResponse response) {
                    listener.onSuccess(response);
                }

                void handleJoinFailure(Responses.JoinResponse response, VolleyError error) {
                    // Only general errors reach the listener; other join failures are dropped.
                    if (response != null && response.getError().isGeneralError()) {
                        listener.onFailure(response, error);
                    }
                }
            });
        }
    }

    /**
     * Domestic mode uses ByteLengthFilter, while global mode uses the platform's character-count
     * LengthFilter, both with the same limit.
     */
    public static InputFilter[] createNicknameFilters() {
        if (GlinkSdk.isDomestic()) {
            return new InputFilter[]{new ByteLengthFilter(NICKNAME_MAX_LENGTH)};
        }
        return new InputFilter[]{new InputFilter.LengthFilter(NICKNAME_MAX_LENGTH)};
    }

    /**
     * Shown in gray whenever a check result does not apply, such as on empty input.
     */
    public static String getNicknameRuleMessage(Context context) {
        return context.getString(GlinkSdk.isDomestic() ? R.string.nickname_rule_message
                : R.string.nickname_rule_global_message);
    }

    /**
     * onAvailabilityChecked receives a null response when no server request was made.
     */
    public interface NicknameListener {

        void onLoading();

        void onSuccess(Response response);

        void onFailure(Response response, VolleyError error);

        void onAvailabilityChecked(Responses.AvailableResponse response,
                                   String message, boolean available, int colorResId);
    }
}
