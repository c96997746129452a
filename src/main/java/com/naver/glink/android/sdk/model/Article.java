package com.naver.glink.android.sdk.model;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An article row of a list (Gson fills the public fields).
 */
public class Article {

    /** text size (sp) and gap (dp) of the info line below the subject */
    private static final float INFO_TEXT_SP = 12f;
    private static final float INFO_GAP_DP = 8f;

    public int articleId;
    public String subject;
    public String menuName;
    public String writerNickname;
    public long writeDateTime;
    public int readCount;
    public int commentCount;
    public int likeCount;
    /** null when the article has no image */
    public String thumbnailImage;
    /** when the member liked it; the paging value of cafe likes */
    public String likedItDateTime;

    public String getFormattedWriteDate() {
        // Only the date is shown, in the device time zone, with ASCII digits.
        return new SimpleDateFormat("yyyy.MM.dd.", Locale.US).format(new Date(writeDateTime));
    }

    /**
     * Width in px of the info line (nickname, date, read and comment counts) on one line.
     */
    public int getMeasureInfosWidth(Context context) {
        // Only the text size is set on this Paint, so the text is measured in the default
        // typeface.
        Paint paint = new Paint();
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, INFO_TEXT_SP,
                context.getResources().getDisplayMetrics()));
        float gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, INFO_GAP_DP,
                context.getResources().getDisplayMetrics());
        // A null nickname is measured as empty text, but its gap still counts.
        String[] infos = {writerNickname == null ? "" : writerNickname, getFormattedWriteDate(),
                String.valueOf(readCount), String.valueOf(commentCount)};
        float width = 0;
        for (String info : infos) {
            // A gap follows every item, the last one included. For example, texts of 40, 60, 20
            // and 20 px with an 8 dp gap at density 2 (16 px) give 140 + 64 = 204.
            width += paint.measureText(info) + gap;
        }
        // The width is rounded up so the line is never narrower than the measurement.
        return (int) Math.ceil(width);
    }
}
