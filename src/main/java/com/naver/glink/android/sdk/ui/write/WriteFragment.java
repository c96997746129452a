package com.naver.glink.android.sdk.ui.write;

import com.naver.glink.android.sdk.ui.base.BaseFragment;

/**
 * The write screen (shell).
 */
public class WriteFragment extends BaseFragment {

    // TODO(article)

    /**
     * Posted on the bus when an article was written.
     */
    public static class ArticleWrittenEvent {
        public final int articleId;

        public ArticleWrittenEvent(int articleId) {
            this.articleId = articleId;
        }
    }
}
