/*
 * Lists the promotion view animations, each tied to an int code from 0 to 2. getType gives the
 * code, and valueOf(int) turns a code back into its constant.
 */
package com.pridalio.android.analytics.promotion.model.enums;

public enum PromotionViewAnimationType {

    ANIMATION_NONE(0),
    ANIMATION_SLIDE(1),
    ANIMATION_FADE(2);

    int mType = 0;

    PromotionViewAnimationType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    /**
     * Overloads the generated valueOf(String). Any code other than 0, 1 or 2 throws AssertionError
     * rather than returning null.
     */
    public static PromotionViewAnimationType valueOf(int type) {
        PromotionViewAnimationType animationType;
        switch (type) {
            case 0:
                animationType = ANIMATION_NONE;
                break;
            case 1:
                animationType = ANIMATION_SLIDE;
                break;
            case 2:
                animationType = ANIMATION_FADE;
                break;
            default:
                throw new AssertionError("Unknown value: " + type);
        }

        return animationType;
    }
}
