/*
 * Binds an image attachment row. It sizes the image to the screen and loads a still bitmap with
 * Glide, and for a GIF it shows a play button that loads the animated version into a second image
 * view. bind sets both view sizes, starts a bitmap load unless the same URL is already loading
 * into the view, and resets the GIF view and progress bar. Tapping play runs loadGif, which first
 * returns the other holders in the fragment's list to their still image, finding them through each
 * child view's tag. Tapping either image opens the image viewer at this attachment's position in
 * the article's slide list.
 */
package com.naver.glink.android.sdk.ui.article.holder;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.Pairs;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.DisplayUtils;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.ui.article.ArticleFragment;
import com.naver.glink.android.sdk.ui.article.ImageViewer;
import com.naver.glink.android.sdk.ui.write.model.ImageAttachment;

public class ImageAttachmentViewHolder {
    private ImageView imageView;
    private ImageView gifImageView;
    private ImageView gifPlayButton;
    private ProgressBar gifProgressBar;
    /**
     * Set per bind from isGif; showStaticImage and the bitmap listener read it to decide whether
     * the play button comes back.
     */
    private boolean showPlayButton;

    /**
     * Reference widths for calculateSize: attachments at or below them are scaled relative to
     * them, and wider ones fill the whole available width.
     */
    private static final int MAX_SIZE_LANDSCAPE = 540;
    private static final int MAX_SIZE_PORTRAIT = 360;

    public ImageAttachmentViewHolder(View view) {
        imageView = (ImageView) view.findViewById(R.id.image_view);
        gifImageView = (ImageView) view.findViewById(R.id.gif_image_view);
        gifPlayButton = (ImageView) view.findViewById(R.id.gif_play);
        gifProgressBar = (ProgressBar) view.findViewById(R.id.gif_progress_bar);
    }

    /**
     * Landscape uses the full landscape display width; portrait uses five portrait unit widths.
     */
    private int getMaxImageWidth() {
        int maxWidth;
        if (GlinkSdk.isLandscape()) {
            maxWidth = GlinkSdk.getDisplaySize().landscapeWidth;
        } else {
            maxWidth = GlinkSdk.getDisplaySize().portraitUnitWidth * 5;
        }
        return maxWidth;
    }

    // Images narrower than the reference size are shrunk proportionally; the aspect ratio is kept.
    private Pair<Integer, Integer> calculateSize(ImageAttachment image) {
        // The width is multiplied before dividing so integer division loses little. Example in
        // portrait with maxWidth 1000 after the margins: a 180x120 image gives 1000*180/360 = 500
        // by 120*500/180 = 333, and a 720x480 image gives 1000 by 666. A zero width would divide
        // by zero, which bind rules out.
        int maxSize = GlinkSdk.isLandscape() ? MAX_SIZE_LANDSCAPE : MAX_SIZE_PORTRAIT;
        int maxWidth = getMaxImageWidth();
        // Twice 22dp is taken off the available width.
        maxWidth -= DisplayUtils.dpToPx(22.0F) * 2;

        int shortenWidth;
        if (image.getWidth() <= maxSize) {
            shortenWidth = maxWidth * image.getWidth() / maxSize;
        } else {
            shortenWidth = maxWidth;
        }
        int shortenHeight = image.getHeight() * shortenWidth / image.getWidth();
        return Pairs.of(shortenWidth, shortenHeight);
    }

    public void bind(final ArticleFragment fragment, final ImageAttachment attachment, final GResponses.ArticleResponse article) {
        if (fragment == null) {
            return;
        }

        // Keeps calculateSize from dividing by a zero width. A recycled row drops the image it
        // showed before, so no tap opens it.
        if (attachment.getWidth() <= 0 || attachment.getHeight() <= 0) {
            // showPlayButton is cleared before showStaticImage so that the play button is hidden
            // as well.
            showPlayButton = false;
            showStaticImage();
            Glide.clear(imageView);
            imageView.setTag(R.id.glide_image_url_tag, null);
            imageView.setVisibility(View.GONE);
            return;
        }

        // Must be set before the load starts, because the bitmap listener reads it when the bitmap
        // is ready.
        showPlayButton = attachment.isGif();
        Pair<Integer, Integer> size = calculateSize(attachment);
        final int width = size.first;
        final int height = size.second;
        // Both views get the same size, so switching between the still and the animated image
        // keeps the row's dimensions.
        setViewSize(imageView, width, height);
        setViewSize(gifImageView, width, height);

        // Play stays hidden until the still bitmap is ready, and handleReady then shows it for
        // GIFs.
        gifPlayButton.setVisibility(View.GONE);
        gifPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.onAttachmentClicked();
                loadGif(fragment, attachment, width, height);
            }
        });
        String url = attachment.getImageUri().toString();
        String currentUrl = (String) imageView.getTag(R.id.glide_image_url_tag);
        // The tag holds the URL of a load still in progress, so a second bind with that URL starts
        // no new request. Both listener callbacks clear the tag, so after a load ends even the
        // same URL is loaded again on the next bind.
        if (!TextUtils.equals(url, currentUrl)) {
            imageView.setTag(R.id.glide_image_url_tag, url);
            Glide.with(fragment.getActivity())
                    .load(url)
                    .asBitmap()
                    .override(width, height)
                    .dontAnimate()
                    .listener(new RequestListener() {
                        @Override
                        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                            return handleFailure(e, (String) model, target, isFirstResource);
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return handleReady((Bitmap) resource, (String) model, target, isFromMemoryCache, isFirstResource);
                        }

                        public boolean handleFailure(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            imageView.setTag(R.id.glide_image_url_tag, null);
                            // Returning false lets Glide deliver the failure to the view as usual.
                            return false;
                        }

                        public boolean handleReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            imageView.setTag(R.id.glide_image_url_tag, null);

                            gifPlayButton.setVisibility(showPlayButton ? View.VISIBLE : View.GONE);
                            // Returning false lets Glide set the bitmap into the view as usual.
                            return false;
                        }
                    })
                    .into(imageView);
        }
        // Visibility is restored here because the invalid-size path hides the view on an earlier
        // bind.
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.onAttachmentClicked();
                openImageViewer(fragment, attachment, article);
            }
        });

        // A GIF playing from an earlier bind is cleared and hidden, so each bind starts from the
        // still image.
        Glide.clear(gifImageView);
        gifImageView.setVisibility(View.GONE);
        gifImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.onAttachmentClicked();
                openImageViewer(fragment, attachment, article);
            }
        });

        gifProgressBar.setVisibility(View.GONE);
    }

    private void openImageViewer(ArticleFragment fragment, ImageAttachment attachment,
                                 GResponses.ArticleResponse article) {
        // indexOf gives -1 when the attachment is not in the slide list, and that value goes to
        // the viewer unchanged.
        int index = article.getAllImagesForSlide().indexOf(attachment);

        ImageViewer.open(fragment.getActivity(), index, article.getAllImageUrlsForSlide());
    }

    private void loadGif(final ArticleFragment fragment, final ImageAttachment attachment, final int width, final int height) {
        // The other rows are reset first, so among the list's current child views only this one is
        // loading or playing a GIF.
        stopOtherGifs(fragment.getListView());
        imageView.setVisibility(View.VISIBLE);
        gifImageView.setVisibility(View.GONE);
        gifPlayButton.setVisibility(View.GONE);
        // While the GIF loads, the still image stays visible along with the progress bar.
        gifProgressBar.setVisibility(View.VISIBLE);
        // The GIF bypasses the memory cache and keeps its source data in the disk cache, and it is
        // decoded at the same size as the still image.
        Glide.with(fragment.getActivity())
                .load(attachment.getGifUri())
                .asGif()
                .dontAnimate()
                .dontTransform()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .override(width, height)
                .listener(new RequestListener() {
                    @Override
                    public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                        return handleGifFailure(e, (Uri) model, target, isFirstResource);
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return handleGifReady((GifDrawable) resource, (Uri) model, target, isFromMemoryCache, isFirstResource);
                    }

                    public boolean handleGifFailure(Exception e, Uri uri, Target<GifDrawable> target, boolean isFirstResource) {
                        // On failure the row goes back to the still image, and showStaticImage
                        // shows the play button again for GIFs.
                        showStaticImage();
                        return false;
                    }

                    public boolean handleGifReady(GifDrawable resource, Uri uri, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Only when the animation is ready does the GIF view replace the still
                        // image, and the play button and the progress bar are hidden.
                        imageView.setVisibility(View.GONE);
                        gifImageView.setVisibility(View.VISIBLE);
                        gifPlayButton.setVisibility(View.GONE);
                        gifProgressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(gifImageView);
    }

    private void stopOtherGifs(ListView listView) {
        // Holders are read from each child's tag; children without a holder tag are skipped, and
        // this holder is left alone so its own load goes on.
        for (int i = 0, childCount = listView.getChildCount(); i < childCount; i++) {
            View child = listView.getChildAt(i);
            if (child != null && (child.getTag() instanceof ImageAttachmentViewHolder)) {
                ImageAttachmentViewHolder holder = (ImageAttachmentViewHolder) child.getTag();
                if (this != holder) {
                    holder.showStaticImage();
                }
            }
        }
    }

    /**
     * Also called on other rows by stopOtherGifs. It cancels the GIF request and brings back the
     * still image, with the play button shown only for GIFs.
     */
    public void showStaticImage() {
        Glide.clear(gifImageView);
        imageView.setVisibility(View.VISIBLE);
        gifImageView.setVisibility(View.GONE);
        gifPlayButton.setVisibility(showPlayButton ? View.VISIBLE : View.GONE);
        gifProgressBar.setVisibility(View.GONE);
    }

    /**
     * The view's existing layout params are changed in place, so the view must already have
     * params.
     */
    private void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }
}
