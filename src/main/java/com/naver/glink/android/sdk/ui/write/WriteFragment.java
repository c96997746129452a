/*
 * Shows subject and content fields and sends them as a new article when submit is clicked. On
 * success it posts ArticleWrittenEvent with the new id, pops the write back stack entry and tells
 * GlinkSdk the write screen closed. On failure it shows the response's error message in an alert,
 * but only while the fragment is still attached.
 */
package com.naver.glink.android.sdk.ui.write;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.ArticleRequests;
import com.naver.glink.android.sdk.ui.DialogUtils;
import com.naver.glink.android.sdk.ui.base.BackStackHelper;
import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.naver.glink.android.sdk.util.SafeClickListener;

/**
 * The write screen: subject and content, sent as a new article. Opened through
 * BackStackHelper.addWriteFragment; BackStackHelper.isWriting() holds while it shows.
 */
public class WriteFragment extends BaseFragment {

    private EditText subject;
    private EditText contents;

    /**
     * Posted on the bus when an article was written.
     */
    public static class ArticleWrittenEvent {
        /**
         * Id of the created article, taken from the server response.
         */
        public final int articleId;

        public ArticleWrittenEvent(int articleId) {
            this.articleId = articleId;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_write, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set when the view is built and cleared in onDestroyView, so the flag follows the view's
        // lifetime rather than the fragment's.
        BackStackHelper.setWriting(true);
        subject = (EditText) view.findViewById(R.id.write_subject);
        contents = (EditText) view.findViewById(R.id.write_contents);
        View submit = view.findViewById(R.id.write_submit);
        GlinkSdk.getTheme().applyTo(submit);
        // SafeClickListener drops a second tap that comes within 600 ms, so a quick double tap
        // sends only one request.
        submit.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                submit();
            }
        });
    }

    @Override
    public void onDestroyView() {
        BackStackHelper.setWriting(false);
        super.onDestroyView();
    }

    private void submit() {
        // Both fields are read at click time, and their text is sent exactly as typed, with no
        // check here.
        ArticleRequests.writeRequest(subject.getText().toString(), contents.getText().toString())
                .execute(getActivity(), new RequestListener<GResponses.ArticleResponse>(true) {
                    @Override
                    public void onSuccess(GResponses.ArticleResponse response) {
                        // Posted first, whether or not the activity is still there.
                        post(new ArticleWrittenEvent(response.articleId));
                        Activity activity = getActivity();
                        // The response can arrive after the fragment is detached; getActivity is
                        // then null and the screen is not popped.
                        if (activity != null) {
                            BackStackHelper.popEntry(activity, GlinkSdk.getFragmentManager(activity), BackStackHelper.WRITE_BACK_STACK_TAG);
                            GlinkSdk.onWriteClosed(activity);
                        }
                    }

                    @Override
                    public void onFailure(GResponses.ArticleResponse response, VolleyError error) {
                        // The base listener's failure handling runs before the alert.
                        super.onFailure(response, error);
                        // The alert needs both getFragmentManager and getActivity, so it is shown
                        // only while the fragment is attached.
                        if (isAdded()) {
                            DialogUtils.showAlert(getFragmentManager(), Response.getErrorMessage(getActivity(), response));
                        }
                    }
                });
    }
}
