/*
 * Shows a member's profile activity as a paged list whose top row holds three counters for written
 * articles, comments and likes, and these act as tabs that choose what the list shows. The inner
 * adapter keeps a mixed list: Integer markers that name a row's view type, such as the header or
 * the empty message, and Article rows. loadArticles builds one request at a time from the last
 * Article row, the selected tab and the SDK mode, then appends the results and advances nextPage.
 * Scrolling near the end, pull to refresh, tab clicks and bus events all go through reload, which
 * resets the paging state before loading again.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.ui.article.ArticleFragment;
import com.naver.glink.android.sdk.ui.articles.ArticleViewHolder;
import com.naver.glink.android.sdk.ui.base.BaseListFragment;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.write.WriteFragment;
import com.naver.glink.android.sdk.util.DisplayUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * Paged profile article list. The paging fields (nextPage, loadedCount, articlesRequest,
 * lastResponse) and the three counts are shared between the scroll listener, the request callbacks
 * and the header row.
 */
public class ProfileArticlesFragment extends BaseListFragment {

    // 한번에 로딩하는 게시물 개수
    private static final int PAGE_SIZE = 10;

    // 목록 스크롤 시 다음 페이지 로딩 기준. 마지막 게시물에서 5번째
    private static final int LOAD_MORE_THRESHOLD = 5;

    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String KEY_OTHER_PROFILE_ID = "com.naver.glink.OTHERPROFILE_ID";
    /**
     * Sentinel -1. It marks a deleted article row, serves as the paging value of a first page, and
     * in global mode a nextOffset of -1 ends the likes list.
     */
    public static final int INVALID_ID = -1;
    /**
     * Passed as otherProfileId by the overload that takes no profile id.
     */
    public static final String INVALID_ID_TEXT = "-1";

    private static final String KEY_IS_WRITER = "com.naver.glink.ISWRITER";
    private static final String KEY_WRITE_COUNT = "com.naver.glink.WRITE_COUNT";
    private static final String KEY_COMMENT_COUNT = "com.naver.glink.COMMENT_COUNT";
    private static final String KEY_LIKE_COUNT = "com.naver.glink.LIKE_COUNT";

    /**
     * Tab codes. The adapter hands the selected one to the request builders, and it picks the
     * paging key, paging value and last-page rule.
     */
    public static final String TYPE_WRITE = "W";
    public static final String TYPE_COMMENT = "C";
    public static final String TYPE_LIKE = "L";

    public static final int UNSET_COUNT = -1;

    private static final String KEY_TYPE = "com.naver.glink.TYPE";

    private SwipeRefreshLayout refreshLayout;

    private ProfileArticleAdapter adapter;

    /**
     * Non-null while a request is in flight. loadArticles returns early in that state, and
     * onFinally and reload set it back to null.
     */
    private Request<Responses.MemberArticlesResponse> articlesRequest;

    // 다음에 요청할 페이지
    private int nextPage = 1;
    // 지금까지 불러온 게시물 개수
    private int loadedCount = 0;

    // 프로필 아이디
    private String otherProfileId;
    // 작성자 프로필 여부
    private boolean isWriter;
    /**
     * Tab to open first. The adapter falls back to TYPE_WRITE when this is not one of the three
     * codes, including when it is null.
     */
    private String type;

    /**
     * Header counters. Each successful load overwrites the one for the selected tab with the
     * server's totalCount. In global mode a negative commentCount hides the comment tab.
     */
    private int writeCount;
    private int commentCount;
    private int likeCount;

    /**
     * Kept only so getPagingValue can read nextOffset for global-mode likes.
     */
    private Responses.MemberArticlesResponse lastResponse;

    /**
     * Same as the full overload, with INVALID_ID_TEXT as the profile id.
     */
    public static ProfileArticlesFragment newInstance(int writeCount, int commentCount, int likeCount,
                                                      boolean isWriter, String type) {
        return newInstance(INVALID_ID_TEXT, writeCount,  commentCount, likeCount, isWriter, type);
    }

    /**
     * Stores every value in the arguments bundle so onCreate can restore it when the fragment is
     * recreated.
     */
    public static ProfileArticlesFragment newInstance(String otherProfileId, int writeCount, int commentCount, int likeCount, boolean isWriter, String type) {
        Bundle arguments = new Bundle();
        ProfileArticlesFragment fragment = new ProfileArticlesFragment();
        arguments.putString(KEY_OTHER_PROFILE_ID, otherProfileId);
        arguments.putBoolean(KEY_IS_WRITER, isWriter);
        arguments.putInt(KEY_WRITE_COUNT, writeCount);
        arguments.putInt(KEY_COMMENT_COUNT, commentCount);
        arguments.putInt(KEY_LIKE_COUNT, likeCount);
        arguments.putString(KEY_TYPE, type);

        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Copies the arguments into fields. Without arguments the fields keep their defaults, so the
     * counts are 0 and type is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            otherProfileId = getArguments().getString(KEY_OTHER_PROFILE_ID);
            isWriter = getArguments().getBoolean(KEY_IS_WRITER);
            writeCount = getArguments().getInt(KEY_WRITE_COUNT);
            commentCount = getArguments().getInt(KEY_COMMENT_COUNT);
            likeCount = getArguments().getInt(KEY_LIKE_COUNT);
            type = getArguments().getString(KEY_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    /**
     * Wires the list, the refresh gesture, paging on scroll and the back button, then starts the
     * first load.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The wiring and the first load run only when no saved state is passed.
        if (savedInstanceState == null) {
            // 당겨서 새로고침
            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
            refreshLayout.setColorSchemeColors(GlinkSdk.getTheme().primaryColor);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull to refresh calls reload(true, true, false). Article rows are cleared,
                    // but the tab progress is not shown because the refresh spinner is already
                    // visible.
                    getListView().clearChoices();
                    onRetry();
                }
            });

            adapter = new ProfileArticleAdapter(getActivity());
            setListAdapter(adapter);
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    // loadedCount != 0 blocks scroll loads until a page has come back with rows.
                    // The threshold starts the load before the end is reached. For example, with
                    // 12 rows a last visible position of 7 gives 12, which is not greater than 12,
                    // while position 8 gives 13 and loads.
                    if (loadedCount != 0 && view.getLastVisiblePosition() + LOAD_MORE_THRESHOLD > totalItemCount) {
                        // nextPage == -1 means the last page has been seen. Repeated scroll
                        // callbacks are also harmless because loadArticles ignores calls while a
                        // request is pending.
                        if (nextPage != -1) {
                            loadArticles();
                        }
                    }
                }
            });

            view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabsHelper.goBack();
                }
            });

            // The header marker is added before any Article, so it sits at position 0 and survives
            // removeArticles. reload(false, true, true) has nothing to clear, so it only shows the
            // tab progress and loads.
            adapter.addHeader();
            adapter.reload(false, true, true);
        }
    }

    /**
     * Full reload without the tab progress. The bus handlers also use it, and it does nothing
     * before onViewCreated has built the adapter.
     */
    @Override
    public void onRetry() {
        if (adapter != null) {
            adapter.reload(true, true, false);
        }
    }

    /**
     * Requests the next page for the selected tab. The key and value of that page come from the
     * last Article row, and the results are appended in the success callback.
     */
    private void loadArticles() {
        // Only one request may run. A second call while one is pending is dropped rather than
        // queued.
        if (articlesRequest != null) {
            return;
        }

        // First-page defaults: the value "-1" under the article id key.
        String pagingValue = String.valueOf(INVALID_ID);
        String pagingKey = ProfileArticleAdapter.PAGING_KEY_ARTICLE_ID;

        // Paging continues from the last row only when the adapter holds more than three items and
        // the last one is an Article. For example, the header plus 10 articles is 11 items, so
        // article 10 supplies the paging value.
        if (adapter != null && adapter.getCount() > 3 && adapter.getItem(adapter.getCount() - 1) instanceof Article) {
            pagingValue = getPagingValue((Article) adapter.getItem(adapter.getCount() - 1));
            pagingKey = getPagingKey();
        }

        // Clears the empty-message marker so it does not stay above rows that this request may
        // add.
        adapter.removeEmptyItems();

        // Cafe mode and global mode use different request builders with the same arguments.
        if (GlinkSdk.isCafeMode()) {
            articlesRequest = Requests.otherMemberArticleRequest(adapter.getType(), pagingValue, pagingKey, otherProfileId);
        } else if (GlinkSdk.isGlobalMode()) {
            articlesRequest = GRequests.memberArticleRequest(adapter.getType(), pagingValue, pagingKey, otherProfileId);
        }

        RequestListener listener = new RequestListener<Responses.MemberArticlesResponse>() {
            @Override
            public void onSuccess(Responses.MemberArticlesResponse response) {
                // Saved before anything else so the next getPagingValue can read nextOffset from
                // it.
                lastResponse = response;
                loadedCount += response.articles.size();

                // 관련 글이 더 이상 존재하지 않는 경우를 처리
                if (!TYPE_LIKE.equals(adapter.getType()) && response.metadata.totalCount < loadedCount) {
                    nextPage = -1;
                    return;
                }

                // Rows are appended after any existing ones. reload clears old rows first when a
                // new list is needed.
                adapter.addAll(response.articles);

                // 다음 페이지
                nextPage++;

                // A first page with no rows leaves loadedCount at 0, so the empty message is shown
                // and scroll paging stays off.
                if (loadedCount == 0) {
                    adapter.addEmptyItem();
                }

                if (isLastPage(response)) {
                    // 마지막 페이지인 경우
                    nextPage = -1;
                }

                if (TYPE_WRITE.equals(adapter.getType())) {
                    // 글 개수 업데이트
                    writeCount = response.metadata.totalCount;
                } else if (TYPE_COMMENT.equals(adapter.getType())) {
                    // 댓글 개수 업데이트
                    commentCount = response.metadata.totalCount;
                } else if (TYPE_LIKE.equals(adapter.getType())) {
                    // 좋아요 개수 업데이트
                    likeCount = response.metadata.totalCount;
                }
                // Pushes the new totals into the header row if it is on screen.
                adapter.updateHeaderCounts();

                onContentLoaded();
            }

            @Override
            public void onFailure(Responses.MemberArticlesResponse response, VolleyError e) {
                // Shows the server error. The adapter contents and nextPage stay as they were, so
                // a later scroll or refresh can try again.
                super.onFailure(response, e);
                showResponseError(response);
            }

            @Override
            public void onFinally(Responses.MemberArticlesResponse response, VolleyError e) {
                // Runs after success or failure. It releases the request slot and stops both
                // progress indicators.
                articlesRequest = null;
                TabsHelper.hideProgress();
                refreshLayout.setRefreshing(false);
            }
        };

        articlesRequest.execute(getActivity(), listener);
    }

    // 페이징을 처리할 때 사용하는 value
    private String getPagingValue(Article lastArticle) {
        String value;
        // The value must match the key that getPagingKey returns for the same tab. Write uses the
        // last article id, comment uses the next page number, and like uses either an offset or
        // the last row's liked date.
        switch (adapter.getType()) {
            case TYPE_WRITE:
                value = String.valueOf(lastArticle.articleId);
                break;
            case TYPE_COMMENT:
                value = String.valueOf(nextPage);
                break;
            case TYPE_LIKE:
                // Global likes page by the offset from the previous response. Cafe likes, and
                // global likes with no response yet, use the last row's liked time.
                value = (GlinkSdk.isGlobalMode() && lastResponse != null) ? String.valueOf(lastResponse.metadata.nextOffset) : lastArticle.likedItDateTime;
                break;
            default:
                value = String.valueOf(INVALID_ID);
                break;
        }

        return value;
    }

    // 페이징을 처리할 때 사용하는 key
    private String getPagingKey() {
        String key;
        // Key names for the request builders. Each tab's key matches its value in getPagingValue.
        switch (adapter.getType()) {
            case TYPE_WRITE:
                key = ProfileArticleAdapter.PAGING_KEY_ARTICLE_ID;
                break;
            case TYPE_COMMENT:
                key = ProfileArticleAdapter.PAGING_KEY_PAGE;
                break;
            case TYPE_LIKE:
                key = GlinkSdk.isGlobalMode() ? ProfileArticleAdapter.PAGING_KEY_OFFSET : ProfileArticleAdapter.PAGING_KEY_LIKED_DATE;
                break;
            default:
                key = ProfileArticleAdapter.PAGING_KEY_ARTICLE_ID;
                break;
        }

        return key;
    }

    /**
     * Decides whether to stop paging after a page. Write and cafe likes stop on a short page: with
     * PAGE_SIZE 10, a page of 7 rows is the last. Comments follow the server flag. Global likes
     * stop on the lastPage flag or a nextOffset of -1.
     */
    private boolean isLastPage(Responses.MemberArticlesResponse response) {
        boolean isLastPage;
        switch (adapter.getType()) {
            case TYPE_WRITE:
                isLastPage = response.articles.size() < PAGE_SIZE;
                break;
            case TYPE_COMMENT:
                isLastPage = response.metadata.isLastPage;
                break;
            case TYPE_LIKE:
                isLastPage = GlinkSdk.isGlobalMode() ? response.metadata.lastPage || response.metadata.nextOffset == INVALID_ID : response.articles.size() < PAGE_SIZE;
                break;
            default:
                isLastPage = false;
                break;
        }

        return isLastPage;
    }

    private boolean isLastMemberPage(Responses.MemberResponse response) {
        boolean isLastPage;
        switch (adapter.getType()) {
            case TYPE_WRITE:
                isLastPage = response.articles.size() < PAGE_SIZE;
                break;
            case TYPE_COMMENT:
                isLastPage = response.articles.size() < PAGE_SIZE;
                break;
            case TYPE_LIKE:
                isLastPage = response.articles.size() < PAGE_SIZE;
                break;
            default:
                isLastPage = false;
                break;
        }

        return isLastPage;
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // Only Article rows open an article. Header, empty and deleted rows are ignored.
        if (listView.getItemAtPosition(position) instanceof Article
                && ((Article) listView.getItemAtPosition(position)).articleId != INVALID_ID) {
            TabsHelper.showArticle(((Article) listView.getItemAtPosition(position)).articleId);
        }
    }

    /**
     * Adapter over a mixed list. Integer items are markers whose value is their view type, and
     * Article items are rendered through ArticleViewHolder. Resource id 0 is passed because
     * getView inflates every row itself.
     */
    private class ProfileArticleAdapter extends ArrayAdapter<Object> {
        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_ARTICLE_INFO = 1;
        private static final int VIEW_TYPE_ARTICLE_INFO_THUMBNAIL = 2;
        private static final int VIEW_TYPE_ARTICLE_TWO_LINE = 3;
        private static final int VIEW_TYPE_ARTICLE_TWO_LINE_THUMBNAIL = 4;
        private static final int VIEW_TYPE_EMPTY = 5;
        private static final int VIEW_TYPE_PENDING = 6;
        private static final int VIEW_TYPE_DELETED = 7;

        private static final String PAGING_KEY_ARTICLE_ID = "lastArticleId";
        private static final String PAGING_KEY_PAGE = "page";
        private static final String PAGING_KEY_LIKED_DATE = "lastLikedItDateTime";
        private static final String PAGING_KEY_OFFSET = "offset";

        /**
         * Selected tab. The header buttons change it, and loading, paging and the empty message
         * read it through getType.
         */
        private String selectedType;

        public ProfileArticleAdapter(Context context) {
            super(context, 0, new ArrayList<>());
            selectedType = type;

            if (!TYPE_WRITE.equals(selectedType) && !TYPE_COMMENT.equals(selectedType)
                    && !TYPE_LIKE.equals(selectedType)) {
                selectedType = TYPE_WRITE;
            }
        }

        /**
         * Decides whether an article's meta line must wrap. The fixed part is 84dp, or 146dp when
         * there is a thumbnail. For example, at 2px per dp with no thumbnail that is 168px, and a
         * 600px meta width gives 768px, which is over a 720px screen, so two lines are used.
         */
        private boolean needsTwoLines(Article article) {
            int fixedWidth = 0;
            if (article.thumbnailImage == null) {
                fixedWidth = DisplayUtils.dpToPx(72.0f + 12.0f);
            } else {
                fixedWidth = DisplayUtils.dpToPx(72.0f + 12.0f + 62.0f);
            }

            return GlinkSdk.getDisplayInfo().width < (fixedWidth + article.getMeasureInfosWidth(getContext()));
        }

        @Override
        public int getItemViewType(int position) {
            int type = -1;
            if (getItem(position) instanceof Article) {
                Article article = (Article) getItem(position);
                // An articleId of -1 is a deleted entry, with or without a thumbnail. Other rows
                // with thumbnailImage null map to ARTICLE_TWO_LINE or ARTICLE_INFO, and rows with
                // a thumbnail map to the THUMBNAIL types.
                if (article.articleId == INVALID_ID) {
                    type = VIEW_TYPE_DELETED;
                } else if (article.thumbnailImage == null) {
                    if (needsTwoLines(article)) {
                        type = VIEW_TYPE_ARTICLE_TWO_LINE;
                    } else {
                        type = VIEW_TYPE_ARTICLE_INFO;
                    }
                } else {
                    if (needsTwoLines(article)) {
                        type = VIEW_TYPE_ARTICLE_TWO_LINE_THUMBNAIL;
                    } else {
                        type = VIEW_TYPE_ARTICLE_INFO_THUMBNAIL;
                    }
                }
            } else {
                // Markers are boxed Integers whose value is the view type itself, for example
                // VIEW_TYPE_HEADER for the header row.
                type = (int) getItem(position);
            }

            return type;
        }

        /**
         * Must cover every type value 0 to 7. ListView only recycles a convertView into a row of
         * the same type.
         */
        @Override
        public int getViewTypeCount() {
            return 8;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            switch (getItemViewType(position)) {
                case VIEW_TYPE_ARTICLE_INFO:
                case VIEW_TYPE_ARTICLE_INFO_THUMBNAIL:
                case VIEW_TYPE_ARTICLE_TWO_LINE:
                case VIEW_TYPE_ARTICLE_TWO_LINE_THUMBNAIL:
                    view = getArticleView(position, convertView, parent);
                    break;
                case VIEW_TYPE_HEADER:
                    view = getHeaderView(convertView, parent);
                    break;
                case VIEW_TYPE_EMPTY:
                    view = getEmptyView(convertView, parent);
                    break;
                // A fixed message row with no data bound.
                case VIEW_TYPE_PENDING:
                    view = convertView;
                    if (view == null) {
                        view = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_pending_message, parent, false);
                    }
                    break;
                case VIEW_TYPE_DELETED:
                    view = getDeletedArticleView(position, convertView, parent);
                    break;
                default:
                    throw new IllegalStateException("지원하지 않는 view type 입니다.");
            }

            return view;
        }

        /**
         * Empty-list row. The message depends on the selected tab, and the row is pushed down by a
         * top padding.
         */
        private View getEmptyView(View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_articles_empty, parent, false);
            }

            TextView emptyMessage = (TextView) view.findViewById(R.id.tv_no_article_error);
            switch (getType()) {
                case ProfileArticlesFragment.TYPE_WRITE:
                    emptyMessage.setText(getString(R.string.error_no_article_wirte));
                    break;
                case ProfileArticlesFragment.TYPE_COMMENT:
                    emptyMessage.setText(getString(R.string.error_no_article_comment));
                    break;
                case ProfileArticlesFragment.TYPE_LIKE:
                    emptyMessage.setText(getString(R.string.error_no_article_like));
                    break;
            }

            // 40dp in landscape and 65dp otherwise, then multiplied by the display scale. For
            // example, 65dp at 2px per dp is 130px, and a scale of 0.5 gives 65px. Left, right and
            // bottom padding are reset to 0.
            int topMargin = DisplayUtils.dpToPx(GlinkSdk.isLandscape() ? 40 : 65);
            topMargin = (int) (topMargin * GlinkSdk.getDisplayInfo().scale);

            view.setPadding(0, topMargin, 0, 0);

            return view;
        }

        /**
         * Article row. The layout stubs are chosen once, when the view is inflated. After that,
         * recycling by view type guarantees the reused view already has the matching thumbnail
         * side and info line.
         */
        private View getArticleView(int position, View convertView, ViewGroup parent) {
            Article article = (Article) getItem(position);
            int type = getItemViewType(position);

            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_articles_article, parent, false);
                View thumbnailViewStub = null;
                // The thumbnail sits on the right in portrait and on the left otherwise.
                if (GlinkSdk.isPortrait()) {
                    thumbnailViewStub = view.findViewById(R.id.right_thumbnail_view_stub);
                    thumbnailViewStub.setVisibility(View.VISIBLE);
                } else {
                    thumbnailViewStub = view.findViewById(R.id.left_thumbnail_view_stub);
                    thumbnailViewStub.setVisibility(View.VISIBLE);
                }

                View infosViewStub = null;
                switch (type) {
                    case VIEW_TYPE_ARTICLE_INFO:
                    case VIEW_TYPE_ARTICLE_INFO_THUMBNAIL:
                        infosViewStub = view.findViewById(R.id.infos_view_stub);
                        break;
                    case VIEW_TYPE_ARTICLE_TWO_LINE:
                    case VIEW_TYPE_ARTICLE_TWO_LINE_THUMBNAIL:
                        infosViewStub = view.findViewById(R.id.two_line_infos_view_stub);
                        break;
                }

                if (infosViewStub != null) {
                    infosViewStub.setVisibility(View.VISIBLE);
                }

                int padding = DisplayUtils.dpToPxByOrientation(24.0f, 18.0f);
                view.setPadding(padding, 0, padding, 0);
            }

            // The holder is cached in the view tag, so a recycled view does not search for its
            // children again.
            ArticleViewHolder viewHolder = (ArticleViewHolder) view.getTag();
            if (viewHolder == null) {
                viewHolder = new ArticleViewHolder(view);
                view.setTag(viewHolder);
            }

            viewHolder.bind(getContext(), article, ArticleViewHolder.Type.PROFILE);

            updatePadding(position, view);

            return view;
        }

        /**
         * Header row with the three tab buttons. The listeners and a ViewUpdater are created only
         * when the view is inflated. The updater is stored on the view and rerun on every bind, so
         * a recycled header shows current counts and selection.
         */
        private View getHeaderView(View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_articles_header, parent, false);
                final View articleCountBtn = view.findViewById(R.id.article_count_btn);
                final TextView articleCount = (TextView) view.findViewById(R.id.article_count);
                final TextView articleCountText = (TextView) view.findViewById(R.id.article_count_txt);
                final View commentCountBtn = view.findViewById(R.id.written_comment_count_btn);
                final TextView commentCount = (TextView) view.findViewById(R.id.written_comment_count);
                final TextView commentCountText = (TextView) view.findViewById(R.id.written_comment_count_txt);
                final View likeCountBtn = view.findViewById(R.id.like_article_count_btn);
                final TextView likeCount = (TextView) view.findViewById(R.id.like_article_count);
                final TextView likeCountText = (TextView) view.findViewById(R.id.like_article_count_txt);
                final View totalLayout = view.findViewById(R.id.total_article_layout);

                // style
                GlinkSdk.getTheme().applyTheme(articleCountBtn);
                GlinkSdk.getTheme().applyTheme(commentCountBtn);
                GlinkSdk.getTheme().applyTheme(likeCountBtn);

                // The local TextViews shadow the count fields, so the comment and like fields are
                // reached through ProfileArticlesFragment.this. The writeCount field is not
                // shadowed.
                final ViewUpdater viewUpdater = new ViewUpdater() {
                    @Override
                    public void update() {
                        articleCount.setText(String.format("%,d", writeCount));

                        // In global mode a negative comment count hides that number instead of
                        // showing it.
                        if (GlinkSdk.isGlobalMode() && ProfileArticlesFragment.this.commentCount < 0) {
                            commentCount.setVisibility(View.GONE); // 보류
                        } else {
                            commentCount.setText(String.format("%,d", ProfileArticlesFragment.this.commentCount));
                        }

                        if (GlinkSdk.isGlobalMode()) {
                            likeCount.setText(String.format("%,d", ProfileArticlesFragment.this.likeCount));
                        }
                        // Marks the selected tab's number, label and button as selected and clears
                        // the other two.
                        switch (selectedType) {
                            case ProfileArticlesFragment.TYPE_WRITE:
                                articleCount.setSelected(true);
                                commentCount.setSelected(false);
                                likeCount.setSelected(false);

                                articleCountText.setSelected(true);
                                commentCountText.setSelected(false);
                                likeCountText.setSelected(false);

                                articleCountBtn.setSelected(true);
                                commentCountBtn.setSelected(false);
                                likeCountBtn.setSelected(false);

                                updateCount(writeCount, selectedType);
                                break;
                            case ProfileArticlesFragment.TYPE_COMMENT:
                                articleCount.setSelected(false);
                                commentCount.setSelected(true);
                                likeCount.setSelected(false);

                                articleCountText.setSelected(false);
                                commentCountText.setSelected(true);
                                likeCountText.setSelected(false);

                                articleCountBtn.setSelected(false);
                                commentCountBtn.setSelected(true);
                                likeCountBtn.setSelected(false);

                                updateCount(ProfileArticlesFragment.this.commentCount, selectedType);
                                break;
                            case ProfileArticlesFragment.TYPE_LIKE:
                                articleCount.setSelected(false);
                                commentCount.setSelected(false);
                                likeCount.setSelected(true);

                                articleCountText.setSelected(false);
                                commentCountText.setSelected(false);
                                likeCountText.setSelected(true);

                                articleCountBtn.setSelected(false);
                                commentCountBtn.setSelected(false);
                                likeCountBtn.setSelected(true);

                                updateCount(ProfileArticlesFragment.this.likeCount, selectedType);
                                break;
                            default:
                                break;
                        }
                    }

                    // In portrait the first number is overwritten with the selected tab's count.
                    // On the cafe like tab it is blanked and the total layout is hidden.
                    private void updateCount(int count, String type) {
                        if (GlinkSdk.isPortrait()) {
                            if (GlinkSdk.isCafeMode() && TYPE_LIKE.equals(type)) {
                                articleCount.setText("");
                                totalLayout.setVisibility(View.GONE);
                            } else {
                                articleCount.setText(String.format("%,d", count));
                                totalLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                };
                viewUpdater.update();

                // The key of a keyed tag must be a resource id, so the header layout id serves as
                // one. getHeaderView reads the updater back with the same key.
                view.setTag(R.layout.item_profile_articles_header, viewUpdater);

                // Switching tabs updates the header first, then clears the article rows and loads
                // page one of the new tab with the tab progress shown.
                articleCountBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedType = TYPE_WRITE;
                        viewUpdater.update();

                        reload(true, true, true);
                    }
                });

                commentCountBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In global mode a negative comment count turns the comment button into a
                        // toast and leaves the tab unchanged.
                        if (GlinkSdk.isGlobalMode() && ProfileArticlesFragment.this.commentCount < 0) {
                            Toast.makeText(getActivity(), getString(R.string.under_construction), Toast.LENGTH_SHORT).show(); // 보류
                        } else {
                            selectedType = TYPE_COMMENT;
                            viewUpdater.update();

                            reload(true, true, true);
                        }
                    }
                });

                likeCountBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedType = TYPE_LIKE;
                        viewUpdater.update();

                        reload(true, true, true);
                    }
                });

                // The like tab is shown only when isWriter is true.
                if (!isWriter) {
                    likeCountBtn.setVisibility(View.GONE);
                } else {
                    likeCountBtn.setVisibility(View.VISIBLE);
                }

                if (GlinkSdk.isGlobalMode() && ProfileArticlesFragment.this.commentCount < 0) {
                    commentCountBtn.setVisibility(View.GONE); // 보류
                } else {
                    commentCountBtn.setVisibility(View.VISIBLE);
                }
            }

            ViewUpdater viewUpdater = (ViewUpdater) view.getTag(R.layout.item_profile_articles_header);
            if (viewUpdater != null) {
                viewUpdater.update();
            }

            return view;
        }

        /**
         * Placeholder row for articles whose id is INVALID_ID. Only padding is set and no data is
         * bound.
         */
        private View getDeletedArticleView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_articles_deleted_article, parent, false);

                int padding = DisplayUtils.dpToPxByOrientation(24.0f, 18.0f);

                view.setPadding(padding, 0, padding, 0);
            }

            updatePadding(position, view);

            return view;
        }

        public String getType() {
            return selectedType;
        }

        /**
         * Resets the paging state. clear drops Article rows but keeps markers. Any pending request
         * is cancelled and its slot freed, so the loadArticles that follows is not ignored. setTab
         * shows the tab progress, and load starts page one.
         */
        public void reload(boolean clear, boolean load, boolean setTab) {
            if (clear) {
                removeArticles();
            }

            loadedCount = 0;
            nextPage = 1;

            // Without this, a late response from the previous tab could append rows to the new
            // one. Setting the field to null is also what lets the next load run.
            if (articlesRequest != null) {
                articlesRequest.cancel();
                articlesRequest = null;
            }

            if (setTab) {
                TabsHelper.showProgress();
            }

            if (load) {
                loadArticles();
            }
        }

        public void addHeader() {
            add(VIEW_TYPE_HEADER);
        }

        public void addEmptyItem() {
            add(VIEW_TYPE_EMPTY);
        }

        /**
         * Adds 8dp of bottom space to the last row only. The left padding is reused for the right,
         * keeping the two sides equal.
         */
        private void updatePadding(int position, View view) {
            int bottomPadding = position == getCount() - 1 ? DisplayUtils.dpToPx(8.0f) : 0;
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingLeft(), bottomPadding);
        }

        /**
         * Walks backwards so each removal does not shift the indices still to be visited.
         */
        public void removeArticles() {
            for (int index = getCount() - 1; index >= 0; index--) {
                if (getItem(index) instanceof Article) {
                    remove(getItem(index));
                }
            }
        }

        public void removeEmptyItems() {
            for (int index = getCount() - 1; index >= 0; index--) {
                if (getItem(index) instanceof Integer) {
                    int value = (int) getItem(index);
                    if (value == VIEW_TYPE_EMPTY) {
                        // ArrayAdapter.remove takes an item, not an index, so the int is boxed and
                        // the first marker equal to VIEW_TYPE_EMPTY is removed.
                        remove(VIEW_TYPE_EMPTY);
                    }
                }
            }
        }

        /**
         * Rewrites the counts in the header row that is currently on screen, without rebinding the
         * list. The text it sets mirrors ViewUpdater.update and its updateCount.
         */
        public void updateHeaderCounts() {
            int headerIndex = getCount();
            for (int index = 0; index < getCount(); ++index) {
                if (getItemViewType(index) == VIEW_TYPE_HEADER) {
                    headerIndex = index;
                    break;
                }
            }

            if (headerIndex != getCount()) {
                // getChildAt counts from the first visible row, so the lookup is only valid when
                // the header position is on screen. Otherwise nothing is written, and the header's
                // ViewUpdater refreshes it when the row is next bound.
                View headerView = getListView().getChildAt(headerIndex);
                if (headerView != null && getListView().getFirstVisiblePosition() <= headerIndex) {
                    final TextView articleCount = (TextView) headerView.findViewById(R.id.article_count);
                    final TextView commentCount = (TextView) headerView.findViewById(R.id.written_comment_count);
                    final TextView likeCount = (TextView) headerView.findViewById(R.id.like_article_count);
                    final View totalLayout = headerView.findViewById(R.id.total_article_layout);

                    articleCount.setText(String.format("%,d", writeCount));

                    if (GlinkSdk.isGlobalMode() && ProfileArticlesFragment.this.commentCount < 0) {
                        commentCount.setVisibility(View.GONE); // 보류
                    } else {
                        commentCount.setText(String.format("%,d", ProfileArticlesFragment.this.commentCount));
                    }

                    if (GlinkSdk.isGlobalMode()) {
                        likeCount.setText(String.format("%,d", ProfileArticlesFragment.this.likeCount));
                    }

                    if (GlinkSdk.isPortrait()) {
                        if (GlinkSdk.isCafeMode() && TYPE_LIKE.equals(getType())) {
                            articleCount.setText("");
                            totalLayout.setVisibility(View.GONE);
                        } else {
                            articleCount.setText(String.format("%,d", TYPE_WRITE.equals(getType()) ? writeCount
                                    : TYPE_COMMENT.equals(getType()) ? ProfileArticlesFragment.this.commentCount : ProfileArticlesFragment.this.likeCount));
                            totalLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads after an article changes, but only while the profile tab is current.
     */
    @Subscribe
    public void onArticleEvent(ArticleFragment.ArticleChangedEvent event) {
        if (TabsHelper.getCurrentTabType() == Tab.Type.PROFILE) {
            onRetry();
        }
    }

    @Subscribe
    public void onWriteEvent(WriteFragment.ArticleWrittenEvent event) {
        if (TabsHelper.getCurrentTabType() == Tab.Type.PROFILE) {
            onRetry();
        }
    }

    /**
     * Refresh callback that getHeaderView stores on the header row.
     */
    interface ViewUpdater {
        void update();
    }
}
