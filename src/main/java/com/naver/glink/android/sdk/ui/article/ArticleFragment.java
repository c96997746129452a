/*
 * Loads and shows one article as a flat list of typed rows. loadArticle fetches the article; on
 * success, loadComments fetches the comments and then the replies of each comment held in replies.
 * Each result lands in fields that bindRows turns into rows for RowAdapter. The view holders call
 * back into the public methods for likes, profiles, edits, deletes and replies. Each successful
 * change reloads the comments or header and posts an ArticleChangedEvent. The bottom input either
 * writes a comment, writes a reply to replyParentId or saves editingComment, as submitComment
 * chooses.
 */
package com.naver.glink.android.sdk.ui.article;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.ArticleRequests;
import com.naver.glink.android.sdk.api.request.CommentRequests;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.ui.DialogUtils;
import com.naver.glink.android.sdk.ui.article.holder.ArticleHeaderViewHolder;
import com.naver.glink.android.sdk.ui.article.holder.ArticleMenuViewHolder;
import com.naver.glink.android.sdk.ui.article.holder.CommentViewHolder;
import com.naver.glink.android.sdk.ui.article.holder.ImageAttachmentViewHolder;
import com.naver.glink.android.sdk.ui.base.BaseListFragment;
import com.naver.glink.android.sdk.ui.profile.ProfileFragment;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.write.model.ImageAttachment;
import com.naver.glink.android.sdk.util.SafeClickListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One article: its menu and subject, writer and counters, contents, images and comments (a
 * comment's replies show once opened), with a comment input at the bottom.
 */
public class ArticleFragment extends BaseListFragment {

    private static final String ARG_ARTICLE_ID = "com.naver.glink.ARG_ARTICLE_ID";

    /** member level from which a member is staff (badge shown) */
    static final int STAFF_LEVEL = 9;

    /**
     * Row types double as indexes into ROW_LAYOUTS and as the adapter's view types, so their order
     * must match the layouts and stay within 0 to 4.
     */
    private static final int ROW_MENU = 0;
    private static final int ROW_HEADER = 1;
    private static final int ROW_CONTENTS = 2;
    private static final int ROW_IMAGE = 3;
    private static final int ROW_COMMENT = 4;
    private static final int[] ROW_LAYOUTS = {R.layout.item_article_menu, R.layout.item_article_header,
            R.layout.item_article_contents, R.layout.item_article_image, R.layout.item_article_comment};

    /**
     * Posted on the bus when the article changes.
     */
    public static class ArticleChangedEvent {
        public final int articleId;

        public ArticleChangedEvent(int articleId) {
            this.articleId = articleId;
        }
    }

    /**
     * The id travels in the arguments, so it survives the fragment being recreated; onCreate reads
     * it back.
     */
    public static ArticleFragment newInstance(int articleId) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ARTICLE_ID, articleId);
        fragment.setArguments(args);
        return fragment;
    }

    private int articleId;
    private GResponses.ArticleResponse article;
    private CommentRequests.CommentsResponse comments;
    private boolean liked;
    /**
     * Stays -1 until the article supplies its like count; after that, like responses keep liked
     * and likes current.
     */
    private int likes = -1;
    /** opened comments (by id) with their replies */
    private final Map<Integer, List<CommentRequests.CommentsResponse.CommonComment>> replies = new LinkedHashMap<>();
    /**
     * Rebuilt from scratch by each bindRows; RowAdapter reads it directly.
     */
    private final List<Row> rows = new ArrayList<>();
    private final RowAdapter adapter = new RowAdapter();
    private EditText commentInput;
    /** the comment being edited, or null */
    private CommentRequests.CommentsResponse.CommonComment editingComment;
    /** the comment a reply goes to, 0 for a new comment */
    private int replyParentId;

    private static class Row {
        final int type;
        final Object item;
        /**
         * True on a comment row whose replies are not opened, so its holder can offer to show
         * them.
         */
        final boolean showMoreReplies;

        Row(int type, Object item, boolean showMoreReplies) {
            this.type = type;
            this.item = item;
            this.showMoreReplies = showMoreReplies;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        articleId = getArguments().getInt(ARG_ARTICLE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_article, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        commentInput = (EditText) view.findViewById(R.id.comment_input);
        view.findViewById(R.id.comment_submit).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                submitComment();
            }
        });
        setListAdapter(adapter);
        // The first load starts once the list has its adapter; onRetry repeats it from the
        // article.
        loadArticle();
    }

    @Override
    public void onRetry() {
        loadArticle();
    }

    private void loadArticle() {
        // hideProgress runs in onFinally on either outcome, while the comments may still be
        // loading.
        TabsHelper.showProgress();
        ArticleRequests.articleRequest(articleId).execute(getActivity(), new RequestListener<GResponses.ArticleResponse>() {
            @Override
            public void onSuccess(GResponses.ArticleResponse response) {
                article = response;
                liked = response.liked;
                // Comments load only after the article succeeds, so a failed article leaves the
                // old comments in place.
                likes = response.likeCount;
                loadComments();
            }

            @Override
            public void onFailure(GResponses.ArticleResponse response, VolleyError error) {
                super.onFailure(response, error);
                // The callback can arrive after the fragment has left its activity; the check
                // skips the error UI then.
                if (isAdded()) {
                    showResponseError(response);
                }
            }

            @Override
            public void onFinally(GResponses.ArticleResponse response, VolleyError error) {
                super.onFinally(response, error);
                TabsHelper.hideProgress();
            }
        });
    }

    /**
     * Loads the comments, then the replies of each opened comment.
     */
    private void loadComments() {
        CommentRequests.commentsRequest(articleId).execute(getActivity(), new RequestListener<CommentRequests.CommentsResponse>() {
            @Override
            public void onSuccess(CommentRequests.CommentsResponse response) {
                comments = response;
                // Rows bind even when detached, so the list data stays current; only
                // onContentLoaded waits for isAdded.
                bindRows();
                if (isAdded()) {
                    onContentLoaded();
                }
                // The opened ids are copied before looping, and each one's replies are fetched
                // again; with comments 5 and 9 opened, two reply requests follow this reload.
                for (Integer commentId : new ArrayList<>(replies.keySet())) {
                    loadReplies(commentId);
                }
            }

            @Override
            public void onFailure(CommentRequests.CommentsResponse response, VolleyError error) {
                super.onFailure(response, error);
                if (isAdded()) {
                    showResponseError(response);
                }
            }
        });
    }

    private void loadReplies(final int commentId) {
        CommentRequests.repliesRequest(articleId, commentId).execute(getActivity(), new RequestListener<CommentRequests.CommentsResponse>() {
            @Override
            public void onSuccess(CommentRequests.CommentsResponse response) {
                // Storing the id marks the comment opened, so bindRows places these replies under
                // it and later reloads fetch them again.
                replies.put(commentId, response.comments);
                bindRows();
            }

            @Override
            public void onFailure(CommentRequests.CommentsResponse response, VolleyError error) {
                super.onFailure(response, error);
                // showAlert checks isAdded itself, so no check is needed here.
                showAlert(response);
            }
        });
    }

    private void bindRows() {
        // Article parts come first, then each comment followed by its opened replies. For example,
        // comments 1 and 2 with replies {2: [r1, r2]} give menu, header, contents, images, then 1
        // (more shown), 2, r1, r2.
        rows.clear();
        // Until the article loads, only comment rows appear.
        if (article != null) {
            rows.add(new Row(ROW_MENU, article, false));
            rows.add(new Row(ROW_HEADER, article, false));
            rows.add(new Row(ROW_CONTENTS, article, false));
            for (ImageAttachment image : article.getAllImagesForSlide()) {
                rows.add(new Row(ROW_IMAGE, image, false));
            }
        }
        if (comments != null && comments.comments != null) {
            for (CommentRequests.CommentsResponse.CommonComment comment : comments.comments) {
                List<CommentRequests.CommentsResponse.CommonComment> opened = replies.get(comment.commentId);
                rows.add(new Row(ROW_COMMENT, comment, opened == null));
                if (opened != null) {
                    for (CommentRequests.CommentsResponse.CommonComment reply : opened) {
                        rows.add(new Row(ROW_COMMENT, reply, false));
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void showAlert(Response response) {
        if (isAdded()) {
            DialogUtils.showAlert(getFragmentManager(), Response.getErrorMessage(getActivity(), response));
        }
    }

    /**
     * Runs a request that changes the article's comments, then reloads them and tells the bus.
     */
    private void changeComments(Request<Response> request) {
        // Used by deleteComment; on success it reloads the comments and tells the bus, but leaves
        // the input as it is.
        request.execute(getActivity(), new RequestListener<Response>(true) {
            @Override
            public void onSuccess(Response response) {
                loadComments();
                post(new ArticleChangedEvent(articleId));
            }

            @Override
            public void onFailure(Response response, VolleyError error) {
                super.onFailure(response, error);
                showAlert(response);
            }
        });
    }

    private void submitComment() {
        String contents = commentInput.getText().toString();
        // An edit in progress wins; otherwise replyParentId decides, with 0 writing a new comment.
        Request<Response> request = editingComment != null
                ? CommentRequests.editCommentRequest(articleId, editingComment.commentId, contents)
                : CommentRequests.writeCommentRequest(articleId, replyParentId, contents);
        request.execute(getActivity(), new RequestListener<Response>(true) {
            @Override
            public void onSuccess(Response response) {
                // A reply to a comment not yet opened gets an empty entry, so the loadComments
                // below fetches its replies and the new reply shows. Replying to 42 with nothing
                // opened adds key 42 before the reload.
                if (replyParentId != 0 && !replies.containsKey(replyParentId)) {
                    replies.put(replyParentId, new ArrayList<CommentRequests.CommentsResponse.CommonComment>());
                }
                // Input state resets only on success, so a failed send keeps the text for another
                // try.
                editingComment = null;
                replyParentId = 0;
                commentInput.setText("");
                commentInput.setHint(R.string.comment_hint);
                hideKeyboardFor(commentInput);
                loadComments();
                post(new ArticleChangedEvent(articleId));
            }

            @Override
            public void onFailure(Response response, VolleyError error) {
                super.onFailure(response, error);
                showAlert(response);
            }
        });
    }

    /**
     * Staff get the badge; other members none.
     */
    public static void setMemberLevelIcon(ImageView imageView, int level) {
        // Levels are compared, not matched: level 10 shows the badge like 9, and level 8 hides it.
        if (level >= STAFF_LEVEL) {
            imageView.setImageResource(R.drawable.gl_icon_staff);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    public void showProfile(String memberId, boolean mine) {
        TabsHelper.push(ProfileFragment.newInstanceWithOptions(false, !mine, memberId, mine));
    }

    /**
     * Likes the article or takes the like back, then binds the header again.
     */
    public void onLikeClick() {
        // Asks for the opposite of the current state; the response, not the request, sets liked
        // and likes.
        ArticleRequests.likeRequest(articleId, !liked).execute(getActivity(), new RequestListener<ArticleRequests.LikeResponse>() {
            @Override
            public void onSuccess(ArticleRequests.LikeResponse response) {
                liked = response.liked;
                likes = response.likeCount;
                // Redraws every row so the header binds the new like state and count.
                adapter.notifyDataSetChanged();
                post(new ArticleChangedEvent(articleId));
            }

            @Override
            public void onFailure(ArticleRequests.LikeResponse response, VolleyError error) {
                super.onFailure(response, error);
                showAlert(response);
            }
        });
    }

    /**
     * The writer may delete the article (after confirming); others have no action.
     */
    public void showMoreActions() {
        // Before the article has loaded, everyone gets the no-actions alert.
        if (article == null || !article.isWriter) {
            DialogUtils.showAlert(getFragmentManager(), getString(R.string.article_no_actions));
            return;
        }
        DialogUtils.showConfirm(getFragmentManager(), getString(R.string.article_delete_confirm), new DialogUtils.OnDialogConfirmListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                ArticleRequests.deleteArticleRequest(articleId).execute(getActivity(), new RequestListener<Response>(true) {
                    @Override
                    public void onSuccess(Response response) {
                        // Listeners are told of the deletion, then goBack leaves this screen.
                        post(new ArticleChangedEvent(articleId));
                        TabsHelper.goBack();
                    }

                    @Override
                    public void onFailure(Response response, VolleyError error) {
                        super.onFailure(response, error);
                        showAlert(response);
                    }
                });
            }
        });
    }

    /**
     * Puts the comment into the input; sending it saves the edit.
     */
    public void editComment(CommentRequests.CommentsResponse.CommonComment comment) {
        editingComment = comment;
        // Clearing the reply target keeps the input in one mode at a time.
        replyParentId = 0;
        commentInput.setText(comment.getContents());
        // Puts the cursor at the end of the prefilled text.
        commentInput.setSelection(commentInput.length());
        commentInput.requestFocus();
    }

    public void deleteComment(final CommentRequests.CommentsResponse.CommonComment comment) {
        DialogUtils.showConfirm(getFragmentManager(), getString(R.string.comment_delete_confirm), new DialogUtils.OnDialogConfirmListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                // Deletion runs only after confirming; changeComments reloads the comments once it
                // succeeds.
                changeComments(CommentRequests.deleteCommentRequest(articleId, comment.commentId));
            }
        });
    }

    /**
     * Opens the replies of the comment (of its parent for a reply); writeReply also makes the
     * input write a reply to it.
     */
    public void showReplies(CommentRequests.CommentsResponse.CommonComment comment, boolean writeReply) {
        // Replies hang off a top comment, so tapping reply 8 of comment 42 opens and targets 42,
        // not 8.
        int parentId = comment.isComment() ? comment.commentId : comment.parentCommentId;
        // The fetch also opens the comment, since its onSuccess stores the id in replies.
        loadReplies(parentId);
        if (writeReply) {
            editingComment = null;
            replyParentId = parentId;
            commentInput.setText("");
            // The hint names the tapped comment's writer, even when the reply goes to that
            // comment's parent.
            commentInput.setHint(getString(R.string.comment_reply_hint, comment.userName));
            commentInput.requestFocus();
        }
    }

    public void onAttachmentClicked() {
        hideKeyboard();
    }

    private class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position).item;
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, since rows have no stable identity across rebuilds.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // One type per layout, so a convertView handed to getView always has the row's type.
            return ROW_LAYOUTS.length;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are never clickable list items; actions come through the holders.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = rows.get(position);
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(ROW_LAYOUTS[row.type], parent, false);
                // A holder is made only when a view is inflated; recycled views keep theirs in the
                // tag.
                view.setTag(newHolder(row.type, view));
            }
            Object holder = view.getTag();
            switch (row.type) {
                case ROW_MENU:
                    ((ArticleMenuViewHolder) holder).bind(ArticleFragment.this, article);
                    break;
                case ROW_HEADER:
                    ((ArticleHeaderViewHolder) holder).bind(ArticleFragment.this, article,
                            comments == null ? null : comments.count, liked, likes);
                    break;
                // The contents row's holder is its TextView itself (see newHolder), so that
                // layout's root must be a TextView.
                case ROW_CONTENTS:
                    ((TextView) holder).setText(article.contents);
                    break;
                case ROW_IMAGE:
                    ((ImageAttachmentViewHolder) holder).bind(ArticleFragment.this, (ImageAttachment) row.item, article);
                    break;
                // Every other type is a comment row; the last-position flag tells the holder that
                // it ends the list.
                default:
                    ((CommentViewHolder) holder).bind(ArticleFragment.this,
                            (CommentRequests.CommentsResponse.CommonComment) row.item, row.showMoreReplies,
                            position == rows.size() - 1);
                    break;
            }
            return view;
        }

        private Object newHolder(int type, View view) {
            switch (type) {
                case ROW_MENU:
                    return new ArticleMenuViewHolder(view);
                case ROW_HEADER:
                    return new ArticleHeaderViewHolder(view);
                case ROW_CONTENTS:
                    // No holder object here; the inflated view itself becomes the tag.
                    return view;
                case ROW_IMAGE:
                    return new ImageAttachmentViewHolder(view);
                default:
                    return new CommentViewHolder(view);
            }
        }
    }
}
