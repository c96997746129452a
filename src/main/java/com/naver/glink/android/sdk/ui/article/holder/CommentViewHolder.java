/*
 * Binds one comment or reply row: circular avatar, level icon, nickname, date, contents with
 * highlighted mentions, and edit, delete, reply and more-replies controls. bind sets each
 * control's visibility from the comment's deleted and mine flags and from the caller's
 * showMoreReplies and hideDivider, and sends every tap back to the fragment. buildContents
 * produces the displayed text by swapping mention keys for display values. The divider is decided
 * last because it reads the more-replies visibility set just before it.
 */
package com.naver.glink.android.sdk.ui.article.holder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.SafeClickListener;
import com.naver.glink.android.sdk.api.request.CommentRequests;
import com.naver.glink.android.sdk.ui.article.ArticleFragment;

public class CommentViewHolder {
    private final View deleteButton;
    private final TextView contents;
    private final TextView date;
    private final ImageView profileImage;
    private final ImageView staffImage;
    private final TextView nickname;
    private final View editButton;
    private final View replyButton;
    private final TextView moreReplies;
    private final View divider;

    public CommentViewHolder(View view) {
        profileImage = (ImageView) view.findViewById(R.id.writer_profile_image);
        staffImage = (ImageView) view.findViewById(R.id.staff_image);
        nickname = (TextView) view.findViewById(R.id.writer_nickname);
        date = (TextView) view.findViewById(R.id.write_date);
        contents = (TextView) view.findViewById(R.id.contents);
        editButton = view.findViewById(R.id.edit);
        deleteButton = view.findViewById(R.id.delete);
        replyButton = view.findViewById(R.id.reply);
        moreReplies = (TextView) view.findViewById(R.id.more_replies);
        divider = view.findViewById(R.id.comment_divider);
    }

    /**
     * showMoreReplies lets the caller allow the more-replies link, and hideDivider removes the
     * divider whatever else holds.
     */
    public void bind(ArticleFragment fragment, CommentRequests.CommentsResponse.CommonComment comment,
                     boolean showMoreReplies, boolean hideDivider) {
        if (fragment == null) {
            return;
        }

        // Unlike the article header, no placeholder is set: the default profile icon appears only
        // if the load fails, and setResource makes the bitmap circular.
        Glide.with(fragment.getActivity())
                .load(comment.userProfileImage)
                .asBitmap()
                .error(R.drawable.gl_icon_profile)
                .fitCenter()
                .into(new BitmapImageViewTarget(profileImage) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // The bitmap is dropped if the fragment no longer has an activity when it
                        // arrives.
                        final Activity activity = fragment.getActivity();
                        if (activity != null) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(activity.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            setDrawable(circularBitmapDrawable);
                        }
                    }

                });
        profileImage.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // The listener is always attached, but a deleted comment never opens a profile.
                if (!comment.deleted) {
                    fragment.showProfile(comment.userIdNo, comment.mine);
                }
            }
        });

        // Deleted comments hide the level icon and the nickname; the name text is still assigned
        // while it is hidden.
        if (comment.deleted) {
            staffImage.setVisibility(View.GONE);
        } else {
            ArticleFragment.setMemberLevelIcon(staffImage, comment.getCafeMemberLevel());

        }
        nickname.setVisibility(comment.deleted ? View.GONE : View.VISIBLE);
        nickname.setText(comment.userName);
        nickname.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (!comment.deleted) {
                    fragment.showProfile(comment.userIdNo, comment.mine);
                }
            }
        });
        date.setText(comment.getFormattedDate());
        // Both branches set a color, so a rebound view never keeps the previous comment's color:
        // gray4 for deleted comments, gray7 otherwise.
        int color = ContextCompat.getColor(fragment.getActivity(),
                comment.deleted ? R.color.gray4 : R.color.gray7);
        contents.setTextColor(color);
        contents.setText(buildContents(fragment.getActivity(), comment));

        // Edit and delete show only for the user's own comment that is not deleted; their
        // listeners are set regardless, and a GONE view receives no taps.
        editButton.setVisibility(comment.mine && !comment.deleted ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                fragment.editComment(comment);
            }
        });
        deleteButton.setVisibility(comment.mine && !comment.deleted ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                fragment.deleteComment(comment);
            }
        });
        replyButton.setVisibility(comment.deleted ? View.GONE : View.VISIBLE);
        // The reply button passes true and the more-replies link passes false for the same
        // comment.
        replyButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                fragment.showReplies(comment, true);
            }
        });
        // The link shows only if the caller allows it and replyCount is above zero:
        // showMoreReplies true with 3 replies shows it, with 0 replies hides it. Its text is
        // formatted even when it is hidden.
        moreReplies.setVisibility(showMoreReplies && comment.replyCount > 0 ? View.VISIBLE : View.GONE);
        moreReplies.setText(GlinkSdk.formatString(R.string.replies_more_view, new Object[]{comment.replyCount}));
        moreReplies.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                fragment.showReplies(comment, false);
            }
        });
        // Example: a comment whose more-replies link is shown gets no divider, while an item whose
        // isComment() is false gets one if hideDivider is false and the link is hidden.
        divider.setVisibility((showMoreReplies || !comment.isComment()) && !hideDivider && moreReplies.getVisibility() != View.VISIBLE
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Deleted comments get the localized deleted text. Otherwise the contents are copied into a
     * builder, and each mention key is swapped for its display value and colored black2.
     */
    private CharSequence buildContents(Context context, CommentRequests.CommentsResponse.CommonComment comment) {
        CharSequence contents;
        if (comment.deleted) {
            contents = GlinkSdk.getString(R.string.deleted_comment);
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder(comment.getContents());
            if (comment.mentions != null) {
                // Replace each "@key" with its display text and highlight it.
                for (String key : comment.mentions.keySet()) {
                    String mentionKey = "@" + key;
                    String mentionValue = comment.mentions.get(key);
                    // Only the first match of each "@key" is replaced. For example, "hi @k" with
                    // mentions {k: "nick"} becomes "hi nick", with the span covering 3 to 7.
                    final int index = TextUtils.indexOf(builder, mentionKey);
                    if (index != -1) {
                        builder.replace(index, index + mentionKey.length(), mentionValue);
                        final int blackColor = ContextCompat.getColor(context, R.color.black2);
                        // The span end uses the display value's length because the replacement has
                        // changed the text length at that point.
                        builder.setSpan(new ForegroundColorSpan(blackColor),
                                index, index + mentionValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            contents = builder;
        }
        return contents;
    }
}
