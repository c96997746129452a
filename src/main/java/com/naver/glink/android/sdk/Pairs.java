/*
 * Builds a support-library Pair, inferring both type arguments.
 */
package com.naver.glink.android.sdk;

import android.support.v4.util.Pair;

public class Pairs {

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }
}
