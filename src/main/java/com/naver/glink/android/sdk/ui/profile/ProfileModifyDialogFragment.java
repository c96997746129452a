/*
 * A dialog that edits the member's nickname. The field is prefilled from the member response, and
 * NicknameController checks it after each edit; the message line shows the result, which also
 * enables or disables Save. When the text still equals the stored nickname, Save sends no request:
 * it reports an unchanged profile and closes. Otherwise it submits the new nickname, and on
 * success it updates memberResponse in place, reports the change and closes. The member response
 * and listener are held in plain fields set by newInstance.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.util.SafeClickListener;

/**
 * Changes the member's nickname: checked as it is typed, saved through submitMembers.
 */
public class ProfileModifyDialogFragment extends DialogFragment {

    public interface OnProfileModifiedListener {
        void onProfileModified(Responses.MemberResponse memberResponse, boolean isNickNameChanged);
    }

    private Responses.MemberResponse memberResponse;
    private OnProfileModifiedListener listener;
    private NicknameController nicknameController;
    private EditText nicknameView;
    private TextView messageView;
    private View saveButton;

    /**
     * Fields are assigned directly, and the listener later receives the same memberResponse object
     * that this dialog modifies.
     */
    public static ProfileModifyDialogFragment newInstance(Responses.MemberResponse memberResponse, OnProfileModifiedListener listener) {
        ProfileModifyDialogFragment fragment = new ProfileModifyDialogFragment();
        fragment.memberResponse = memberResponse;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            // The title bar is removed before the layout is inflated, since a window feature must
            // be requested before content is set.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.dialog_profile_modify, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nicknameView = (EditText) view.findViewById(R.id.modify_nickname);
        messageView = (TextView) view.findViewById(R.id.modify_nickname_message);
        saveButton = view.findViewById(R.id.modify_save);
        GlinkSdk.getTheme().applyTo(saveButton);

        nicknameController = new NicknameController(new NicknameController.NicknameListener() {
            @Override
            public void onLoading() {
                // Save stays disabled while a check runs; onAvailabilityChecked decides whether to
                // enable it again.
                saveButton.setEnabled(false);
            }

            @Override
            public void onSuccess(Response response) {
                // The stored nickname is taken from the field's current text, the listener is told
                // it changed, and dismissAllowingStateLoss closes the dialog even if state was
                // already saved.
                memberResponse.nickname = nicknameView.getText().toString();
                if (listener != null) {
                    listener.onProfileModified(memberResponse, true);
                }
                dismissAllowingStateLoss();
            }

            @Override
            public void onFailure(Response response, VolleyError error) {
                // Shows the server's error message in red; the failure response must carry an
                // error object here.
                showMessage(response.getError().errorMessage, R.color.red1);
            }

            @Override
            public void onAvailabilityChecked(Responses.AvailableResponse response, String message, boolean available, int colorResId) {
                // Example: available false with a null response still enables Save.
                showMessage(message, colorResId);
                // the own nickname (no response) can be kept
                saveButton.setEnabled(available || response == null);
            }
        });

        nicknameView.setFilters(NicknameController.createNicknameFilters());
        if (memberResponse != null) {
            // The text is set before the watcher is added, so the prefill does not start a check.
            nicknameView.setText(memberResponse.nickname);
        }
        // The rules message stays until the first check writes its own message.
        messageView.setText(NicknameController.getNicknameRuleMessage(getActivity()));
        nicknameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The second argument is true here, while CafeJoinView passes false; the member
                // response and activity go with every check.
                nicknameController.checkNickname(s.toString(), true, nicknameView.hasFocus(), memberResponse, getActivity());
            }
        });
        saveButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                save();
            }
        });
        view.findViewById(R.id.modify_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
    }

    private void save() {
        String nickname = nicknameView.getText().toString();
        // Example: if the field still reads the stored nickname, the listener gets false and the
        // dialog closes without a request. A null memberResponse takes the same path.
        if (memberResponse == null || TextUtils.equals(nickname, memberResponse.nickname)) {
            if (listener != null) {
                listener.onProfileModified(memberResponse, false);
            }
            dismissAllowingStateLoss();
            return;
        }
        // The result comes back through onSuccess or onFailure in the controller's listener above.
        nicknameController.submitMembers(nickname, memberResponse, null, null, getActivity());
    }

    private void showMessage(String message, int colorResId) {
        messageView.setText(message);
        // colorResId is resolved to an actual color against the dialog's activity.
        messageView.setTextColor(ContextCompat.getColor(getActivity(), colorResId));
    }
}
