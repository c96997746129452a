/*
 * Holds the views of one article row and fills them from an Article on each bind. The views are
 * looked up once, in the constructor. The info line and the thumbnail may be missing from a row's
 * layout, so bind checks them for null and skips those parts. The menu name shows only for PROFILE
 * rows that have a non-empty name. Counts are shortened by CountFormatter and put into string
 * resources, and the thumbnail loads through Glide.
 */
package com.naver.glink.android.sdk.ui.articles;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.util.CountFormatter;

/**
 * Binds an article row: subject, info line (nickname, date, read and comment counts) and the
 * thumbnail that the row's inflated stubs hold.
 */
public class ArticleViewHolder {

    public enum Type {
        /** a member's articles: the menu name shows before the subject */
        PROFILE,
        LIST
    }

    private final TextView subject;
    private final TextView menuName;
    private final TextView nickname;
    private final TextView date;
    private final TextView readCount;
    private final TextView commentCount;
    private final ImageView thumbnail;

    /**
     * findViewById returns null for any id the row's layout lacks; bind allows that only for
     * nickname and thumbnail.
     */
    public ArticleViewHolder(View view) {
        subject = (TextView) view.findViewById(R.id.article_subject);
        menuName = (TextView) view.findViewById(R.id.article_menu_name);
        nickname = (TextView) view.findViewById(R.id.article_nickname);
        date = (TextView) view.findViewById(R.id.article_date);
        readCount = (TextView) view.findViewById(R.id.article_read_count);
        commentCount = (TextView) view.findViewById(R.id.article_comment_count);
        thumbnail = (ImageView) view.findViewById(R.id.article_thumbnail);
    }

    public void bind(Context context, Article article, Type type) {
        subject.setText(article.subject);
        menuName.setText(article.menuName);
        // The text is set even when hidden. Example: a PROFILE row with a menu name shows it,
        // while a LIST row, or a null or empty name, gets GONE and takes no space.
        menuName.setVisibility(type == Type.PROFILE && !TextUtils.isEmpty(article.menuName) ? View.VISIBLE : View.GONE);
        // The nickname view stands for the whole info line: when it exists, the date, read count
        // and comment count views are used without their own null checks.
        if (nickname != null) {
            nickname.setText(article.writerNickname);
            date.setText(article.getFormattedWriteDate());
            readCount.setText(context.getString(R.string.article_read_count, CountFormatter.format(context, article.readCount)));
            commentCount.setText(context.getString(R.string.article_comment_count, CountFormatter.format(context, article.commentCount)));
        }
        if (thumbnail != null) {
            if (article.thumbnailImage == null) {
                // Clearing cancels any Glide load still pending on a recycled view, so an earlier
                // article's image cannot land in a row that has no thumbnail.
                Glide.clear(thumbnail);
                thumbnail.setVisibility(View.GONE);
            } else {
                thumbnail.setVisibility(View.VISIBLE);
                Glide.with(context).load(article.thumbnailImage).placeholder(R.drawable.gl_img_personal_profile_none).centerCrop().into(thumbnail);
            }
        }
    }
}
