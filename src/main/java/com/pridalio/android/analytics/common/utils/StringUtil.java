/*
 * Null-tolerant string helpers that treat null as empty, with zero length.
 */
package com.pridalio.android.analytics.common.utils;

import java.nio.charset.StandardCharsets;

public class StringUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Length of the text in UTF-8 bytes.
     */
    public static int getTextByteLength(String text) {
        // Counts UTF-8 bytes: "a" is 1 byte and "가" is 3, so "a가" gives 4.
        return text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length;
    }
}
