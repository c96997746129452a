/*
 * An InputFilter that measures the text as it would look after the edit. When that is too long, it
 * keeps the longest prefix of the inserted text that fits.
 */
package com.naver.glink.android.sdk.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.nio.charset.Charset;

/**
 * Keeps the text within maxBytes bytes (UTF-8): input that would pass the limit is cut back by
 * whole characters.
 */
public class ByteLengthFilter implements InputFilter {

    private static final Charset CHARSET = Charset.forName("UTF-8");
    private final int maxBytes;

    public ByteLengthFilter(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()).toString();
        // Bytes left once the replaced range dstart..dend is removed; a limit of 10 with 8 bytes
        // kept leaves 2. If dest is already over the limit, room is negative and nothing is kept.
        int room = maxBytes - kept.getBytes(CHARSET).length;
        CharSequence input = source.subSequence(start, end);
        if (input.toString().getBytes(CHARSET).length <= room) {
            // Returning null tells Android to accept the input unchanged.
            return null;
        }
        int keep = 0;
        int used = 0;
        while (keep < input.length()) {
            // A surrogate pair is measured as one step, so a character outside the BMP, which
            // takes 4 bytes in UTF-8, is never split.
            int next = Character.isHighSurrogate(input.charAt(keep)) && keep + 1 < input.length() ? 2 : 1;
            int bytes = input.subSequence(keep, keep + next).toString().getBytes(CHARSET).length;
            if (used + bytes > room) {
                break;
            }
            used += bytes;
            keep += next;
        }
        // With 2 bytes of room and the input "aé", the "a" takes 1 byte but "é" needs 2 more, so
        // only "a" is kept.
        return input.subSequence(0, keep);
    }
}
