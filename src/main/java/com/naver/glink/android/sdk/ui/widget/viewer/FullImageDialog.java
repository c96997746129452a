/*
 * Shows a list of image URLs as full-screen pages in a dialog, each loaded by Glide into its own
 * ImageView. A label built from the one-based page number and the page count follows the pager,
 * and a close button dismisses the dialog. The URLs and the start index travel in the arguments,
 * and the index is clamped into range before the pager moves there.
 */
package com.naver.glink.android.sdk.ui.widget.viewer;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen image pager, opened at the given index.
 */
public class FullImageDialog extends DialogFragment {

    private static final String ARG_INDEX = "com.naver.glink.ARG_INDEX";
    private static final String ARG_URLS = "com.naver.glink.ARG_URLS";

    public static FullImageDialog newInstance(int index, List<String> urls) {
        FullImageDialog dialog = new FullImageDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        // Copied into an ArrayList because a Bundle stores string lists only in that form; urls
        // must not be null here.
        args.putStringArrayList(ARG_URLS, new ArrayList<>(urls));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the dialog window a black full-screen theme without a title bar.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_full_image, container, false);
        final List<String> urls = getArguments().getStringArrayList(ARG_URLS);
        final TextView indexView = (TextView) view.findViewById(R.id.image_index);
        ViewPager pager = (ViewPager) view.findViewById(R.id.image_pager);
        // Each page is a fresh ImageView added in instantiateItem and removed in destroyItem. The
        // view itself serves as the page key, which isViewFromObject checks by identity.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The load runs asynchronously; fitCenter scales the image to fit inside the page
                // while keeping its aspect ratio.
                Glide.with(getActivity()).load(urls.get(position)).fitCenter().into(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // position is zero-based, so the label gets position + 1; the first of three pages
                // passes 1 and 3.
                indexView.setText(getString(R.string.image_index, position + 1, urls.size()));
            }
        });
        // Clamps the index: with 3 URLs, 7 becomes 2 and -1 becomes 0. With an empty list, min
        // gives -1 and max then makes it 0.
        int index = Math.max(0, Math.min(getArguments().getInt(ARG_INDEX), urls.size() - 1));
        pager.setCurrentItem(index, false);
        // The label is set directly because onPageSelected does not fire when the current item
        // stays the same, as it does for index 0.
        indexView.setText(getString(R.string.image_index, index + 1, urls.size()));
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
