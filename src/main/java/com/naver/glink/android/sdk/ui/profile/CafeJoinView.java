/*
 * Lets a logged-in member join the cafe. NicknameController checks the nickname field after each
 * edit. The join button enables only when the latest check found the nickname available and the
 * terms, if shown, are ticked. bindMember stores the activity and member response that every check
 * and join request receives; until it runs, both are null. bindCafe writes the cafe name and terms
 * into the view passed to it. Join results and logout taps go to the CafeJoinListener, if one is
 * set.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.util.SafeClickListener;

/**
 * The join form: nickname (checked as it is typed), the cafe's terms, join and logout.
 */
public class CafeJoinView extends FrameLayout {

    public interface CafeJoinListener {
        void onJoinSuccess(Response response);

        void onJoinFailure(Response response);

        void onLogoutRequested();
    }

    private final TextView cafeNameView;
    private final EditText nicknameView;
    private final TextView nicknameMessageView;
    private final TextView termsView;
    private final CheckBox termsAgreeView;
    private final View joinButton;
    private final NicknameController nicknameController;
    private Activity activity;
    private Responses.MemberResponse memberResponse;
    /**
     * Result of the latest nickname check, set only from the controller's callbacks; it starts
     * false, so the join button starts disabled.
     */
    private boolean nicknameAvailable;
    private CafeJoinListener cafeJoinListener;

    public CafeJoinView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_cafe_join, this, true);
        cafeNameView = (TextView) findViewById(R.id.join_cafe_name);
        nicknameView = (EditText) findViewById(R.id.join_nickname);
        nicknameMessageView = (TextView) findViewById(R.id.join_nickname_message);
        termsView = (TextView) findViewById(R.id.join_terms);
        termsAgreeView = (CheckBox) findViewById(R.id.join_terms_agree);
        joinButton = findViewById(R.id.join_button);
        GlinkSdk.getTheme().applyTo(joinButton);

        nicknameController = new NicknameController(new NicknameController.NicknameListener() {
            @Override
            public void onLoading() {
                // A new check is under way, so the previous result no longer applies, and join
                // stays disabled until the check returns.
                nicknameAvailable = false;
                updateJoinButton();
            }

            @Override
            public void onSuccess(Response response) {
                // The success and failure callbacks report the join request itself and go straight
                // to the listener; nothing in this view changes.
                if (cafeJoinListener != null) {
                    cafeJoinListener.onJoinSuccess(response);
                }
            }

            @Override
            public void onFailure(Response response, VolleyError error) {
                if (cafeJoinListener != null) {
                    cafeJoinListener.onJoinFailure(response);
                }
            }

            @Override
            public void onAvailabilityChecked(Responses.AvailableResponse response, String message, boolean available, int colorResId) {
                nicknameMessageView.setText(message);
                // The controller chooses both the message and its color resource; this view only
                // shows them.
                nicknameMessageView.setTextColor(ContextCompat.getColor(getContext(), colorResId));
                nicknameAvailable = available;
                updateJoinButton();
            }
        });

        nicknameView.setFilters(NicknameController.createNicknameFilters());
        nicknameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each keystroke can start a new check; the second
                // argument is false here, while the profile dialog passes true.
                nicknameController.checkNickname(s.toString(), false, nicknameView.hasFocus(), memberResponse, activity);
            }
        });
        termsAgreeView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateJoinButton();
            }
        });
        joinButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Joins with the field's current text; the button is enabled only after a check
                // reported that nickname available.
                nicknameController.requestJoin(nicknameView.getText().toString(), memberResponse, activity);
            }
        });
        findViewById(R.id.join_logout).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (cafeJoinListener != null) {
                    cafeJoinListener.onLogoutRequested();
                }
            }
        });
        // Before any check, nicknameAvailable is false, so the button starts disabled.
        updateJoinButton();
    }

    public void bindMember(Activity activity, Responses.MemberResponse memberResponse) {
        this.activity = activity;
        this.memberResponse = memberResponse;
        // Replaces any earlier check message with the nickname rules until the next check reports.
        nicknameMessageView.setText(NicknameController.getNicknameRuleMessage(activity));
    }

    /**
     * Shows the cafe's name and its terms (the terms must be agreed to join). Nothing is bound
     * when the calling screen is no longer added.
     */
    public void bindCafe(Activity activity, CafeJoinView view, Responses.CafeResponse cafeResponse, boolean isAdded) {
        // bindCafe writes into the view argument, not into this; a screen no longer added, a null
        // response or a null view leaves everything as it was.
        if (!isAdded || cafeResponse == null || view == null) {
            return;
        }
        view.cafeNameView.setText(cafeResponse.cafeName);
        // Example: null or empty terms hide both the text and the checkbox, and updateJoinButton
        // then treats the terms as agreed.
        boolean hasTerms = !TextUtils.isEmpty(cafeResponse.terms);
        view.termsView.setText(cafeResponse.terms);
        view.termsView.setVisibility(hasTerms ? VISIBLE : GONE);
        view.termsAgreeView.setVisibility(hasTerms ? VISIBLE : GONE);
        // The checkbox's visibility may have just changed, so the button state is recomputed.
        view.updateJoinButton();
    }

    public void setCafeJoinListener(CafeJoinListener listener) {
        this.cafeJoinListener = listener;
    }

    private void updateJoinButton() {
        // A hidden checkbox counts as agreed, while a visible one must be ticked. Example: an
        // available nickname with a visible, unticked box leaves join disabled.
        boolean termsAgreed = termsAgreeView.getVisibility() != VISIBLE || termsAgreeView.isChecked();
        joinButton.setEnabled(nicknameAvailable && termsAgreed);
    }
}
