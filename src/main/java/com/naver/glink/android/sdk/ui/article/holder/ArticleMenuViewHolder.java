/*
 * Fills an article's title row: a menu icon and menu name tinted with the SDK theme's main color,
 * the subject text, and a more-actions button that asks the fragment to show its action menu.
 * Views are found once in the constructor, and bind can be called again with new data.
 */
package com.naver.glink.android.sdk.ui.article.holder;

import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.SafeClickListener;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.ui.article.ArticleFragment;

public class ArticleMenuViewHolder {
    private final TextView menuName;
    private final View menuIcon;
    private final View moreActions;
    private final TextView subject;

    public ArticleMenuViewHolder(View view) {
        menuIcon = view.findViewById(R.id.menu_icon);
        menuName = (TextView) view.findViewById(R.id.menu_name);
        moreActions = view.findViewById(R.id.more_actions);
        subject = (TextView) view.findViewById(R.id.subject);
    }

    public void bind(final ArticleFragment fragment, final GResponses.ArticleResponse article) {
        // With no fragment nothing is bound, so the row keeps its previous text and click handler.
        if (fragment == null) {
            return;
        }

        menuIcon.setBackgroundColor(GlinkSdk.getTheme().mainColor);
        menuName.setText(article.menuName);
        menuName.setTextColor(GlinkSdk.getTheme().mainColor);
        subject.setText(article.subject);
        moreActions.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                fragment.showMoreActions();
            }
        });
    }
}
