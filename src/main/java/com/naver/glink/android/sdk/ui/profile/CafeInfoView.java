/*
 * Inflates a cafe summary (name, introduction, member count and image) and starts loading the
 * cafe's data through CacheRequests as soon as it is constructed. A successful load, or a failed
 * one whose response carries no error, fills the views through bind; otherwise the introduction
 * line shows an error message. The login button shows only while LoginManager reports no login.
 * Tapping it starts a forced login; on success the button hides and the OnCafeInfoListener, if
 * set, is told. The view's context must be an Activity, since load and login cast it.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.login.LoginManager;
import com.naver.glink.android.sdk.util.CountFormatter;
import com.naver.glink.android.sdk.util.SafeClickListener;

/**
 * The cafe's info, with a login button while nobody is signed in.
 */
public class CafeInfoView extends FrameLayout {

    public interface OnCafeInfoListener {
        void onLoggedIn();
    }

    private final TextView nameView;
    private final TextView introductionView;
    private final TextView memberCountView;
    private final ImageView imageView;
    private final View loginButton;
    private OnCafeInfoListener onCafeInfoListener;

    public CafeInfoView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_cafe_info, this, true);
        nameView = (TextView) findViewById(R.id.cafe_name);
        introductionView = (TextView) findViewById(R.id.cafe_introduction);
        memberCountView = (TextView) findViewById(R.id.cafe_member_count);
        imageView = (ImageView) findViewById(R.id.cafe_image);
        loginButton = findViewById(R.id.login_button);
        GlinkSdk.getTheme().applyTo(loginButton);
        // Visibility is decided once here; afterwards, only a successful login through this view's
        // button changes it.
        loginButton.setVisibility(LoginManager.isLoggedIn() ? GONE : VISIBLE);
        loginButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                login();
            }
        });
        // Loading begins inside the constructor, so its callbacks can arrive after the view is
        // built; the listener set later is used only by login.
        load();
    }

    public void setOnCafeInfoListener(OnCafeInfoListener listener) {
        this.onCafeInfoListener = listener;
    }

    private void load() {
        CacheRequests.loadCafeResponse((Activity) getContext(), new RequestListener<Responses.CafeResponse>() {
            @Override
            public void onSuccess(Responses.CafeResponse response) {
                bind(response);
            }

            @Override
            public void onFailure(Responses.CafeResponse response, VolleyError error) {
                // A failure can still deliver a usable response; one with no error object is shown
                // as if the request had succeeded.
                if (response != null && response.getError() == null) {
                    bind(response);
                } else {
                    // The error text reuses the introduction line, and the name and member count
                    // views keep whatever they already showed.
                    introductionView.setText(Response.getErrorMessage(getContext(), response));
                }
            }
        });
    }

    private void bind(Responses.CafeResponse response) {
        nameView.setText(response.cafeName);
        introductionView.setText(response.introduction);
        // memberCount is shortened by CountFormatter before it goes into the cafe_member_count
        // string.
        memberCountView.setText(GlinkSdk.formatString(R.string.cafe_member_count,
                new Object[]{CountFormatter.format(getContext(), response.memberCount)}));
        Glide.with(getContext()).load(response.cafeImage).placeholder(R.drawable.gl_img_personal_profile_none).into(imageView);
    }

    private void login() {
        // setForceLogin(true) is applied before start, and the callback's flag tells success from
        // failure.
        LoginManager.login((Activity) getContext(), new Glink.OnLoggedInListener() {
            @Override
            public void onLoggedIn(boolean isLoggedIn) {
                if (isLoggedIn) {
                    // The button stays visible after a failed login, so the user can try again;
                    // the failure shows only a short toast.
                    loginButton.setVisibility(GONE);
                    if (onCafeInfoListener != null) {
                        onCafeInfoListener.onLoggedIn();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.login_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }).setForceLogin(true).start();
    }
}
