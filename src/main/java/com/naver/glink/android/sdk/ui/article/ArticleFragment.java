package com.naver.glink.android.sdk.ui.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.naver.glink.android.sdk.api.request.CommentRequests;
import com.naver.glink.android.sdk.ui.base.BaseListFragment;

/**
 * One article with its rows (shell: the members its rows and TabsHelper call).
 */
public class ArticleFragment extends BaseListFragment {

    private static final String ARG_ARTICLE_ID = "com.naver.glink.ARG_ARTICLE_ID";

    /**
     * Posted on the bus when the article changes.
     */
    public static class ArticleChangedEvent {
        public final int articleId;

        public ArticleChangedEvent(int articleId) {
            this.articleId = articleId;
        }
    }

    public static ArticleFragment newInstance(int articleId) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ARTICLE_ID, articleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TODO(article)
        FrameLayout layout = new FrameLayout(getActivity());
        ListView listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        layout.addView(listView);
        return layout;
    }

    public static void setMemberLevelIcon(ImageView imageView, int level) {
        // TODO(article)
    }

    public void showProfile(String memberId, boolean mine) {
        // TODO(article)
    }

    public void onLikeClick() {
        // TODO(article)
    }

    public void showMoreActions() {
        // TODO(article)
    }

    public void editComment(CommentRequests.CommentsResponse.CommonComment comment) {
        // TODO(article)
    }

    public void deleteComment(CommentRequests.CommentsResponse.CommonComment comment) {
        // TODO(article)
    }

    public void showReplies(CommentRequests.CommentsResponse.CommonComment comment, boolean writeReply) {
        // TODO(article)
    }

    public void onAttachmentClicked() {
        // TODO(article)
    }
}
