/*
 * Finds the EditText that currently has focus and hides the soft keyboard for it. The activity's
 * own focus is checked first. When the SDK is not in activity mode, the focus inside the root
 * dialog fragment's window is checked next.
 */
package com.naver.glink.android.sdk.ui.base;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.naver.glink.android.sdk.GlinkSdk;

@SuppressWarnings("WeakerAccess")
public class InputHelper {

    /**
     * Returns null for a null activity, or when neither the activity nor the dialog window has an
     * EditText in focus.
     */
    @Nullable
    public static EditText findFocusedEditText(Activity activity) {
        
        EditText editText;
        // 현재 액티비티의 focus 를 가져온다
        if (activity == null) {
            editText = null;
        } else {
            View curFocus = activity.getCurrentFocus();
            if (curFocus instanceof EditText) {
                editText = (EditText) curFocus;
            } else {
                editText = null;
                // Activity 로 뛰운 경우가 아니면
                if (!GlinkSdk.isActivityMode()) {
                    // 다이얼로그 창의 focus 를 확인
                    DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(BackStackHelper.ROOT_FRAGMENT_TAG);
                    if (fragment != null && fragment.getDialog() != null) {
                        Window dialogWindow = fragment.getDialog().getWindow();
                        View focus = dialogWindow.getCurrentFocus();
                        if (focus instanceof EditText) {
                            editText = (EditText) focus;
                        }
                    }
                }
            }
        }
        return editText;
    }

    public static void hideKeyboard(Activity activity) {

        if (activity != null) {
            EditText editText = findFocusedEditText(activity);
            hideSoftInput(activity, editText);
        }
    }

    /**
     * Does nothing if either argument is null. Clearing focus afterwards means a later
     * findFocusedEditText no longer returns this field.
     */
    public static void hideSoftInput(Activity activity, EditText editText) {

        if (activity != null && editText != null) {
            // 키보드 숨기는 Method
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            editText.clearFocus();
        }
    }
}
