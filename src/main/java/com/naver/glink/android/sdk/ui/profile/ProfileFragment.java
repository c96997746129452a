/*
 * Shows a member profile screen: a header with picture, nickname, grade and visit count, and rows
 * that lead to the member's posts, comments and likes. After the view is built, the cached cafe
 * data is loaded, then login is checked, then onRetry requests the member data and bindMember
 * fills the views. A failed request may instead lay a join overlay or a pre-login info overlay
 * over the screen. removeOverlays takes either one away. The last good response is kept in
 * memberResponse, which the click handlers and the nickname dialog read.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.GlinkTracker;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.NetworkUtils;
import com.naver.glink.android.sdk.util.SafeClickListener;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.login.LoginManager;
import com.naver.glink.android.sdk.ui.DialogUtils;
import com.naver.glink.android.sdk.ui.base.BackStackHelper;
import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.widget.viewer.FullImageDialog;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends BaseFragment {

    /**
     * Bundle keys written by newInstanceWithOptions and read back in onCreate; the two must use
     * the same keys.
     */
    private static final String ARG_SHORTCUT = "com.naver.glink.ARG_SHORTCUT";
    private static final String ARG_OTHER_PROFILE = "com.naver.glink.OTHERPROFILE";
    private static final String ARG_OTHER_PROFILE_ID = "com.naver.glink.OTHERPROFILE_ID";
    private static final String ARG_IS_WRITER = "com.naver.glink.ISWRITER";

    /**
     * Profile id used when the screen shows the signed-in member's own profile; with
     * isOtherProfile false, otherProfileId is never sent in a request.
     */
    private static final String DEFAULT_PROFILE_ID = "-1";


    /**
     * Own-profile entry point: not another member's profile, default id, and isWriter true so the
     * likes row stays tappable.
     */
    public static ProfileFragment newInstance(boolean isShortcut) {
        return newInstanceWithOptions(isShortcut, false, DEFAULT_PROFILE_ID, true);
    }


    /**
     * Arguments go in a Bundle rather than fields, so they can be read back in onCreate when the
     * system re-creates the fragment.
     */
    public static ProfileFragment newInstanceWithOptions(boolean isShortcut, boolean isOtherProfile, String otherProfileId, boolean isWriter) {
        ProfileFragment fragment = new ProfileFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_SHORTCUT, isShortcut);
        args.putBoolean(ARG_OTHER_PROFILE, isOtherProfile);
        args.putString(ARG_OTHER_PROFILE_ID, otherProfileId);
        args.putBoolean(ARG_IS_WRITER, isWriter);

        fragment.setArguments(args);

        return fragment;
    }


    private boolean isShortcut;
    /**
     * When true, requests go to the other-member endpoints with otherProfileId, and the back
     * button shows while nickname editing is turned off.
     */
    private boolean isOtherProfile;
    private String otherProfileId;
    /**
     * When false, the likes row loses its click listener and a blank view covers it.
     */
    private boolean isWriter;

    /**
     * The fragment's root view, which gets the cafe-info and cafe-join overlays as extra children.
     */
    private ViewGroup container;

    private View profileInfoLayout;
    private View articlesLayout;

    /**
     * Each overlay is non-null only while it is attached to container; the null check stops the
     * same overlay being added twice.
     */
    private CafeInfoView cafeInfoView;
    private CafeJoinView cafeJoinView;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ImageView profileImage;

    private TextView nicknameView;
    private TextView gradeView;
    private TextView visitView;

    private View postLayout;
    private View commentLayout;
    private View likeLayout;
    private View articlesBlankView;

    private TextView articleCountView;
    private TextView commentCountView;
    private TextView likeCountView;

    /**
     * 회원 가입 후 수행할 동작
     */
    private OnJoinListener joinListener;

    /**
     * Null until the first successful bindMember. The profile-image handler checks for null, but
     * the article-row handlers and the nickname dialog read it without a check.
     */
    private Responses.MemberResponse memberResponse;


    public interface OnJoinListener {
        void onJoined(Responses.JoinResponse joinResponse);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments can be missing if the fragment was built without a factory method; the fields
        // then keep the Java defaults (false and null).
        if (getArguments() != null) {
            isShortcut = getArguments().getBoolean(ARG_SHORTCUT);
            isOtherProfile = getArguments().getBoolean(ARG_OTHER_PROFILE);
            otherProfileId = getArguments().getString(ARG_OTHER_PROFILE_ID);
            isWriter = getArguments().getBoolean(ARG_IS_WRITER);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_main, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        container = (ViewGroup) view;

        profileInfoLayout = view.findViewById(R.id.profile_info_layout);
        // Both content areas stay hidden until bindProfileHeader shows them, so empty views are
        // not seen while the first request runs.
        profileInfoLayout.setVisibility(View.GONE);

        articlesLayout = view.findViewById(R.id.profile_articles_layout);
        articlesLayout.setVisibility(View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(GlinkSdk.getTheme().primaryColor);
        // A pull-to-refresh repeats the member request directly and does not re-check login.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onRetry();
            }
        });

        View backButton = view.findViewById(R.id.back);
        backButton.setVisibility(isOtherProfile ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabsHelper.goBack();
            }
        });

        view.findViewById(R.id.header_nickname_setting).setVisibility(isOtherProfile ? View.GONE : View.VISIBLE);

        View nameLayout = view.findViewById(R.id.header_mem_name_layout);
        nameLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                showNicknameDialog();
            }
        });
        // Only your own nickname can be edited, so for other profiles the name area is made
        // non-clickable and disabled.
        nameLayout.setClickable(!isOtherProfile);
        nameLayout.setEnabled(!isOtherProfile);

        nicknameView = (TextView) view.findViewById(R.id.header_nickname);
        gradeView = (TextView) view.findViewById(R.id.header_grade);
        visitView = (TextView) view.findViewById(R.id.header_visit);

        profileImage = (ImageView) view.findViewById(R.id.profile_image);
        profileImage.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // The "image" tag lookup stops a second viewer from opening on a double tap, and
                // the null check skips taps made before any data has arrived.
                if (getFragmentManager().findFragmentByTag("image") == null && memberResponse != null) {
                    StringBuilder sb = new StringBuilder();
                    if (TextUtils.isEmpty(memberResponse.profileImage)) {
                        sb.append("https://cdn.example/static/m/cafe/plug/default/gl_desktop_profile_dimg.png");
                    } else if (memberResponse.profileImage.indexOf("type") == -1) {
                        sb.append(memberResponse.profileImage);
                    } else {
                        int index = memberResponse.profileImage.indexOf("type");
                        sb.append(memberResponse.profileImage, 0, index);
                        sb.append("type=ff960_960_q50");
                    }

                    List<String> urlList = new ArrayList<>();
                    urlList.add(sb.toString());
                    // The viewer gets a one-item list and starts at index 0.
                    getFragmentManager().beginTransaction().add(FullImageDialog.newInstance(0, urlList), "image").commit();
                }
            }
        });

        ImageView copyrightView = (ImageView) view.findViewById(R.id.copyright);
        copyrightView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                GlinkSdk.showPlugInfo(getActivity());
            }
        });
        Glide.with(getActivity())
             .load("https://cdn.example/static/m/cafe/plug/default/with_n_plug_a2.png")
             .asBitmap()
             .fitCenter()
             .into(copyrightView);


        articlesBlankView = view.findViewById(R.id.profile_articles_blank);
        postLayout = view.findViewById(R.id.profile_articles_post_layout);
        commentLayout = view.findViewById(R.id.profile_articles_comment_layout);
        likeLayout = view.findViewById(R.id.profile_articles_like_layout);
        View likeBlankView = view.findViewById(R.id.profile_articles_like_blank);

        postLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 게시한 글
                // 글쓰기 개수
                // 댓글 개수
                // 좋아요 개수
                TabsHelper.showMemberArticles(isOtherProfile ? otherProfileId : memberResponse.memberId, memberResponse.articleCount.write, memberResponse.articleCount.comment, memberResponse.articleCount.like, isWriter, ProfileArticlesFragment.TYPE_WRITE);
            }
        });

        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 댓글 단 글
                if (GlinkSdk.isGlobalApi() && memberResponse.articleCount.comment < 0) {
                    Toast.makeText(getActivity(), getString(R.string.under_construction), Toast.LENGTH_SHORT).show();
                }
                else {
                    TabsHelper.showMemberArticles(isOtherProfile ? otherProfileId : memberResponse.memberId, memberResponse.articleCount.write, memberResponse.articleCount.comment, memberResponse.articleCount.like, isWriter, ProfileArticlesFragment.TYPE_COMMENT);
                }
            }
        });

        likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 좋아요 한 글
                TabsHelper.showMemberArticles(isOtherProfile ? otherProfileId : memberResponse.memberId, memberResponse.articleCount.write, memberResponse.articleCount.comment, memberResponse.articleCount.like, isWriter, ProfileArticlesFragment.TYPE_LIKE);
            }
        });

        // 글/댓글/좋아요 아이콘
        GlinkSdk.getTheme().applyTint(view.findViewById(R.id.icon_post_go));
        GlinkSdk.getTheme().applyTint(view.findViewById(R.id.icon_comment_go));
        GlinkSdk.getTheme().applyTint(view.findViewById(R.id.icon_like_go));

        articleCountView = (TextView) view.findViewById(R.id.article_count);
        commentCountView = (TextView) view.findViewById(R.id.written_comment_count);
        likeCountView = (TextView) view.findViewById(R.id.like_article_count);

        articleCountView.setVisibility(View.GONE);
        commentCountView.setVisibility(View.GONE);
        likeCountView.setVisibility(View.GONE);


        // Sizes are set through the display helper rather than left to the layout file; the
        // picture, its frame and its stroke all share one size so they stay aligned.
        applyIconSizes(view);


        // Login and the member request wait until the cafe data has loaded. Each callback checks
        // isAdded so it does nothing once the fragment has left its activity.
        CacheRequests.loadCafeResponse(getActivity(), new RequestListener<Responses.CafeResponse>() {
            @Override
            public void onSuccess(Responses.CafeResponse response) {
                // An answer that comes after the screen has left is dropped.
                if (isAdded()) {
                    checkLoginAndLoad(false);
                }
            }

            @Override
            public void onFailure(Responses.CafeResponse responseCache, VolleyError error) {
                if (isAdded()) {
                    // On failure the cached cafe response passed to the callback is handed to the
                    // base class error display.
                    showResponseError(responseCache);
                }
            }
        });

        // This has to run after the likes listener is set above: setOnClickListener(null) here
        // undoes it for non-writers, and setClickable(true) keeps it active for writers.
        if (isWriter) {
            likeBlankView.setVisibility(View.GONE);
            likeLayout.setClickable(true);
        }
        else {
            likeBlankView.setVisibility(View.VISIBLE);
            likeLayout.setOnClickListener(null);
        }
    }


    private void applyIconSizes(View view) {
        View layoutImage = view.findViewById(R.id.profile_image_layout);
        View strokeImage = view.findViewById(R.id.profile_image_stroke);

        View postIcon = view.findViewById(R.id.icon_post_profile);
        View commentIcon = view.findViewById(R.id.icon_comment_profile);
        View likeIcon = view.findViewById(R.id.icon_like_profile);

        View copyrightIcon = view.findViewById(R.id.copyright);

        GlinkSdk.getDisplayHelper().setSize(profileImage, 70, 70);
        GlinkSdk.getDisplayHelper().setSize(layoutImage, 70, 70);
        GlinkSdk.getDisplayHelper().setSize(strokeImage, 70, 70);

        GlinkSdk.getDisplayHelper().setSize(postIcon, 16, 16);
        GlinkSdk.getDisplayHelper().setSize(commentIcon, 16, 16);
        GlinkSdk.getDisplayHelper().setSize(likeIcon, 16, 16);

        GlinkSdk.getDisplayHelper().setSize(copyrightIcon, 38, 14);
    }


    /**
     * Adds the pre-login info overlay over the whole root, at most once, until removeOverlays
     * clears the field.
     */
    private void showCafeInfo() {
        if (container != null && cafeInfoView == null) {
            cafeInfoView = new CafeInfoView(getActivity());

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            cafeInfoView.setLayoutParams(params);

            // After a login from the overlay, the normal content is restored but kept hidden, and
            // the overlay is removed before a new request starts.
            cafeInfoView.setOnCafeInfoListener(new CafeInfoView.OnCafeInfoListener() {
                @Override
                public void onLoggedIn() {
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    profileInfoLayout.setVisibility(View.GONE);
                    articlesLayout.setVisibility(View.GONE);

                    removeOverlays();

                    onRetry();
                }
            });

            container.addView(cafeInfoView);
        }
    }


    /**
     * Adds the cafe-join overlay at most once, filled with the failed member response and the
     * cached cafe data.
     */
    private void showCafeJoin(final Responses.MemberResponse memberResponse) {
        if (container != null && cafeJoinView == null) {
            cafeJoinView = new CafeJoinView(getActivity());
            cafeJoinView.bindMember(getActivity(), memberResponse);
            cafeJoinView.bindCafe(getActivity(), cafeJoinView, CacheRequests.getCafeResponse(), isAdded());

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            cafeJoinView.setLayoutParams(params);

            cafeJoinView.setCafeJoinListener(new CafeJoinView.CafeJoinListener() {
                @Override
                public void onJoinSuccess(Response response) {
                    swipeRefreshLayout.setVisibility(View.VISIBLE);

                    if (joinListener != null) {
                        joinListener.onJoined((Responses.JoinResponse) response);
                    }
                    else {
                        onRetry();
                    }

                    removeOverlays();

                    GlinkTracker.notifyCafeJoined();
                }


                @Override
                public void onJoinFailure(Response response) {
                    // Assumes a failed join response always has an error object and shows its
                    // message in an alert.
                    DialogUtils.showAlert(getFragmentManager(), response.getError().errorMessage);
                }


                @Override
                public void onLogoutRequested() {
                    DialogUtils.showConfirm(getFragmentManager(), getString(R.string.logout_confirm_message), new DialogUtils.OnDialogConfirmListener() {
                        @Override
                        public void onConfirm(DialogInterface dialog, int which) {
                            LoginManager.logout(getActivity());

                            // In standalone mode logout closes the whole SDK screen. Otherwise it
                            // returns to the home tab and removes only the join overlay, so a
                            // later failure can add it again.
                            if (BackStackHelper.isStandalone()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        GlinkSdk.close(getActivity());
                                    }
                                });
                            }
                            else {
                                TabsHelper.selectTab(Tab.Type.HOME);

                                Toast.makeText(getActivity(), getString(R.string.logout_complete_message), Toast.LENGTH_SHORT).show();

                                if (cafeJoinView != null) {
                                    container.removeView(cafeJoinView);
                                }
                                cafeJoinView = null;
                            }
                        }
                    });
                }
            });

            container.addView(cafeJoinView);
        }
    }


    /**
     * 카페 가입전 정보, 카페 미가입화면을 지움
     */
    public void removeOverlays() {
        if (cafeInfoView != null) {
            container.removeView(cafeInfoView);
            cafeInfoView = null;
        }
        if (cafeJoinView != null) {
            container.removeView(cafeJoinView);
            cafeJoinView = null;
        }
    }


    @Override
    public void onRetry() {
        RequestListener<Responses.MemberResponse> requestListener = new RequestListener<Responses.MemberResponse>() {

            @Override
            public void onSuccess(Responses.MemberResponse response) {
                if (isAdded()) {
                    bindMember(response);
                }
            }


            @Override
            public void onFailure(Responses.MemberResponse response, VolleyError error) {
                // Responses that arrive after the fragment has been detached are ignored, so no
                // views are touched then.
                if (!isAdded()) {
                    return;
                }
                // Failures are checked in this order: network error, pending join request, not
                // joined or terms not agreed, login error, and any other server error message.
                if (error != null) {
                    showErrorRes(R.string.network_error);
                }
                else if (response != null && response.getError() != null && response.getError().isPendingJoinError()) {
                    // 카페 미가입인데 대기중일 경우는 보여줄 화면이 없음
                    TabsHelper.hideProgress();
                    // A join request that is still pending has no overlay of its own, so only the
                    // waiting message is shown.
                    showError(getString(R.string.waiting_join_apply_message));
                }
                else if (response != null && response.getError() != null) {
                    if (response.getError().isNeedJoinError() || response.getError().isAgreeTermsError()) {
                        TabsHelper.hideProgress();
                        // 글 목록 숨기고 가입하기 보여줌
                        swipeRefreshLayout.setVisibility(View.GONE);
                        showCafeJoin(response);
                    }
                    else if (response.getError().isLoginError()) {
                        // A login error means the saved session is no longer valid: the member is
                        // logged out locally and the pre-login overlay is shown.
                        LoginManager.logout(getActivity());

                        TabsHelper.hideProgress();
                        // 글 목록 숨기고 가입전 화면 보여줌
                        swipeRefreshLayout.setVisibility(View.GONE);
                        showCafeInfo();
                    }
                    else {
                        // 에러
                        showError(response.getError().errorMessage);
                    }
                }
            }


            @Override
            public void onFinally(Responses.MemberResponse response, VolleyError error) {
                // Runs after success or failure, so the progress shown by TabsHelper is always
                // hidden once the request ends.
                super.onFinally(response, error);
                TabsHelper.hideProgress();
            }
        };

        // The endpoint depends on two things: own or other profile, and cafe or global API. If
        // neither API mode is active, no request is sent and the listener is never called.
        if (isOtherProfile) {
            if (GlinkSdk.isCafeApi()) {
                Requests.otherMemberRequest("W", otherProfileId).execute(getActivity(), requestListener);
            }
            else if (GlinkSdk.isGlobalApi()) {
                GRequests.otherMemberRequest(otherProfileId).execute(getActivity(), requestListener);
            }
        }
        else {
            if (GlinkSdk.isCafeApi()) {
                Requests.memberRequest("W").execute(getActivity(), requestListener);
            }
            else if (GlinkSdk.isGlobalApi()) {
                GRequests.memberRequest().execute(getActivity(), requestListener);
            }
        }
    }


    /**
     * The view check skips loading if this runs before onViewCreated or after the view is
     * destroyed; the forcePost argument does not change what checkLoginAndLoad does.
     */
    @Override
    public void onLoadComplete() {
        if (getView() != null) {
            checkLoginAndLoad(true);
        }
    }


    /**
     * api 응답을 그린다
     */
    private void bindMember(Responses.MemberResponse response) {
        // Clears any earlier error, shows the content again and stops the pull-to-refresh spinner
        // before the new data is drawn.
        hideError();

        swipeRefreshLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(false);

        // Stored before binding so the click handlers see the same data the screen shows.
        memberResponse = response;

        bindProfileHeader(response);
        bindArticleCounts(response);
    }

    /**
     * 최상단 프로필 영역 바인딩
     */
    private void bindProfileHeader(Responses.MemberResponse response) {
        // With a null response only the header is hidden here; bindArticleCounts hides the article
        // area.
        if (response == null) {
            profileInfoLayout.setVisibility(View.GONE);
        }
        else {
            profileInfoLayout.setVisibility(View.VISIBLE);
            articlesLayout.setVisibility(View.VISIBLE);

            Glide.with(getActivity())
                 .load(response.profileImage)
                 .asBitmap()
                 .placeholder(R.drawable.gl_img_personal_profile_none)
                 .centerCrop()
                 .into(new BitmapImageViewTarget(profileImage) {
                     @Override
                     protected void setResource(Bitmap resource) {
                         // Glide may deliver the bitmap after the fragment has been detached; with
                         // no activity there are no resources to build the circular drawable, so
                         // the image is left as it is.
                         if (getActivity() != null) {
                             RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getActivity().getResources(), resource);
                             circularBitmapDrawable.setCircular(true);
                             setDrawable(circularBitmapDrawable);
                         }
                     }
                 });


            nicknameView.setText(response.nickname);
            gradeView.setText(response.memberLevelName);
            // "%,d" adds grouping separators for the default locale, so a visit count of 12345
            // shows as "12,345" in an English locale.
            visitView.setText(String.format("%,d", response.visitCount));
        }
    }

    /**
     * 게시글, 댓글 개수 등
     */
    private void bindArticleCounts(Responses.MemberResponse response) {
        if (response == null) {
            articlesLayout.setVisibility(View.GONE);
            return;
        }

        // Counts are formatted with grouping separators; the like count is set only on the global
        // API and is shown without grouping.
        articleCountView.setText(String.format("%,d", response.articleCount.write));
        commentCountView.setText(String.format("%,d", response.articleCount.comment));
        if (GlinkSdk.isGlobalApi()) {
            likeCountView.setText("" + response.articleCount.like);
        }

        articleCountView.setVisibility(View.VISIBLE);

        // Matches the check in the comment row's click handler: on the global API a negative
        // comment count hides the comment row and its count, and shows the blank view in their
        // place.
        if (GlinkSdk.isGlobalApi() && response.articleCount.comment < 0) {
            commentLayout.setVisibility(View.GONE);
            commentCountView.setVisibility(View.GONE);
            articlesBlankView.setVisibility(View.VISIBLE);
        }
        else {
            commentLayout.setVisibility(View.VISIBLE);
            commentCountView.setVisibility(View.VISIBLE);
            articlesBlankView.setVisibility(View.GONE);
        }

        // The like count is shown only on the global API; on the cafe API it stays hidden even
        // though the likes row may be tappable.
        if (GlinkSdk.isGlobalApi()) {
            likeCountView.setVisibility(View.VISIBLE);
        }
        else {
            likeCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Makes sure the member is logged in and online before calling onRetry. If not logged in, the
     * login flow starts with setForceLogin(false). A failed login with a network connection shows
     * the pre-login overlay, and one without a connection shows a network error.
     */
    private void checkLoginAndLoad(boolean forcePost) {
        if (!LoginManager.isLoggedIn()) {
            LoginManager.login(getActivity(), new Glink.OnLoggedInListener() {
                @Override
                public void onLoggedIn(boolean isLoggedIn) {
                    // A successful login goes down the same path as an existing session: content
                    // shown, overlays removed, member data requested.
                    if (isLoggedIn) {
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                        removeOverlays();

                        onRetry();
                    }
                    else if (!NetworkUtils.isConnected(getActivity())) {
                        showErrorRes(R.string.network_error);
                    }
                    else {
                        // 글 목록 숨기고 가입전 화면 보여줌
                        swipeRefreshLayout.setVisibility(View.GONE);
                        showCafeInfo();
                    }
                }
            }).setForceLogin(false).start();
        }
        else if (!NetworkUtils.isConnected(getActivity())) {
            // Logged in but offline: only the error is shown and no request is sent.
            showErrorRes(R.string.network_error);
        }
        else {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            removeOverlays();

            onRetry();
        }
    }

    private void showNicknameDialog() {
        // Uses the activity's fragment manager with the tag "nickName" so a second tap cannot open
        // a second dialog.
        if (getActivity().getFragmentManager().findFragmentByTag("nickName") == null) {
            getActivity().getFragmentManager().beginTransaction().add(ProfileModifyDialogFragment.newInstance(memberResponse, new ProfileModifyDialogFragment.OnProfileModifiedListener() {
                @Override
                public void onProfileModified(Responses.MemberResponse memberResponse, boolean isNickNameChanged) {
                    // The screen reloads only when the nickname changed; other edits leave the
                    // shown data as it is.
                    if (isNickNameChanged) {
                        onRetry();
                    }
                }
            }), "nickName").commit();
        }

    }


    /**
     * Replaces the default reload after a successful join; pass null to go back to onRetry.
     */
    public void setJoinListener(OnJoinListener joinListener) {
        this.joinListener = joinListener;
    }

}
