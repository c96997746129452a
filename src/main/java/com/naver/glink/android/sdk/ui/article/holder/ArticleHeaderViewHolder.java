/*
 * Fills the header row of an article view: circular writer avatar, member level icon, nickname,
 * member type, write date, and read, like and comment counts. The constructor finds all child
 * views once, and bind copies one article's data into them each time it is called. Taps on the
 * avatar and the nickname open the writer's profile through the fragment, and taps on the like
 * count go to the fragment's like handler. The like count and the comment count are optional
 * inputs and are written only when present.
 */
package com.naver.glink.android.sdk.ui.article.holder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.SafeClickListener;
import com.naver.glink.android.sdk.util.CountFormatter;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.request.CommentRequests;
import com.naver.glink.android.sdk.ui.article.ArticleFragment;

public class ArticleHeaderViewHolder {
    private final ImageView profileImage;
    private final ImageView staffImage;
    private final TextView nickname;
    private final TextView level;
    private final TextView date;
    private final TextView readCount;
    private final TextView likeCount;
    private final TextView commentsCount;

    /**
     * Each id must exist in the inflated layout, because bind uses every field without a null
     * check.
     */
    public ArticleHeaderViewHolder(View view) {
        profileImage = (ImageView) view.findViewById(R.id.writer_profile_image);
        staffImage = (ImageView) view.findViewById(R.id.staff_image);
        nickname = (TextView) view.findViewById(R.id.writer_nickname);
        level = (TextView) view.findViewById(R.id.writer_level);
        date = (TextView) view.findViewById(R.id.write_date);
        readCount = (TextView) view.findViewById(R.id.read_count);
        likeCount = (TextView) view.findViewById(R.id.like_count);
        commentsCount = (TextView) view.findViewById(R.id.comments_count);
    }

    public void bind(ArticleFragment fragment, final GResponses.ArticleResponse article,
                     CommentRequests.CommentsResponse.Count count, boolean liked, int likes) {
        // Without a fragment there is no activity to load the avatar with and nothing to receive
        // clicks, so the row keeps its previous content.
        if (fragment == null) {
            return;
        }

        // The default profile icon shows while the avatar loads, and setResource is overridden to
        // wrap the loaded bitmap in a circular drawable.
        Glide.with(fragment.getActivity())
                .load(article.writerProfileImageUrl)
                .asBitmap()
                .placeholder(R.drawable.gl_icon_profile)
                .fitCenter()
                .into(new BitmapImageViewTarget(profileImage) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // The activity is read again when the bitmap arrives; if the fragment has
                        // lost it by then, the bitmap is dropped and the placeholder stays.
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
                fragment.showProfile(article.writerId, article.isWriter);
            }
        });
        ArticleFragment.setMemberLevelIcon(staffImage, article.writerMemberLevel);
        nickname.setText(article.writerNickname);
        nickname.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                fragment.showProfile(article.writerId, article.isWriter);
            }
        });
        level.setText(article.writerMemberTypeName);
        date.setText(article.getFormattedWriteDateTime());
        readCount.setText(CountFormatter.format(fragment.getActivity(), article.readCount));
        // -1 means the like count is not known yet
        if (likes != -1) {
            // The text and the icon change together, and only for a known count: likes 12 with
            // liked true shows the formatted 12 with the pressed icon, while -1 leaves both as
            // they were.
            likeCount.setText(CountFormatter.format(fragment.getActivity(), likes));
            int drawable = liked ? R.drawable.gl_ls_icon_detail_like_pressed : R.drawable.gl_ls_icon_detail_like;
            likeCount.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
        }
        // Like taps are forwarded even while the count is still -1.
        likeCount.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                fragment.onLikeClick();
            }
        });
        // Without a count object the comments text keeps its previous value.
        if (count != null) {
            commentsCount.setText(CountFormatter.format(fragment.getActivity(), count.comment));
        }
    }
}
