/*
 * Helper.with collects the error image and loader, and create builds the viewer, copies those
 * settings into it and adds it as a full-size child of the activity's content frame, hidden. show
 * finds the thumbnail's index in thumbList, takes the URL at that same index, shows the
 * thumbnail's drawable at once and asks the loader for the full picture. mShowingUrl ties each
 * loader answer to the picture currently open, so answers for another URL, or arriving after a tap
 * has closed the viewer, are ignored.
 */
package com.cytato.liveclass.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

/**
 * Full-screen picture viewer laid over the activity's content. show opens the picture of the
 * tapped thumbnail, loading it through the Loader; a tap closes it.
 */
public class ImageWatcher extends FrameLayout {

    /**
     * Single full-size image view; FIT_CENTER keeps the whole picture visible inside it.
     */
    private final ImageView mImageView;
    private int mErrorImageRes;
    private Loader mLoader;
    /**
     * URL of the picture on screen, or null while closed; every load callback compares its URL
     * with this.
     */
    private String mShowingUrl;

    private ImageWatcher(Context context) {
        super(context);
        // The black background hides the content underneath while the viewer is open.
        setBackgroundColor(Color.BLACK);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setVisibility(View.GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
                // Clearing the URL makes any loader answer still pending for this picture be
                // ignored.
                mShowingUrl = null;
            }
        });
    }

    /**
     * Shows the picture at urlList's position of thumb in thumbList, starting with the
     * thumbnail's own drawable until the loader answers.
     */
    public void show(ImageView thumb, List<ImageView> thumbList, List<String> urlList) {
        // thumbList and urlList are read as parallel lists: the thumbnail at index 2 opens
        // urlList.get(2). A thumbnail not in the list, or an index past the end of urlList, leaves
        // the viewer as it is.
        int position = thumbList.indexOf(thumb);
        if (position < 0 || position >= urlList.size()) {
            return;
        }
        final String url = urlList.get(position);
        mShowingUrl = url;
        // The thumbnail's drawable fills the screen right away, so something is shown before the
        // loader answers.
        mImageView.setImageDrawable(thumb.getDrawable());
        // Brings the viewer above content views that were added after it.
        bringToFront();
        setVisibility(View.VISIBLE);
        // Without a loader the thumbnail's drawable is all that is shown.
        if (mLoader == null) {
            return;
        }
        mLoader.load(getContext(), url, new LoadCallback() {
            @Override
            public void onResourceReady(Bitmap resource) {
                // If the viewer was closed or another picture opened in the meantime, this answer
                // belongs to a picture no longer shown and is dropped.
                if (url.equals(mShowingUrl)) {
                    mImageView.setImageBitmap(resource);
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                if (url.equals(mShowingUrl)) {
                    if (errorDrawable != null) {
                        mImageView.setImageDrawable(errorDrawable);
                    } else {
                        mImageView.setImageResource(mErrorImageRes);
                    }
                }
            }

            @Override
            public void onLoadStarted(Drawable placeholder) {
                // A null placeholder keeps the thumbnail's drawable instead of blanking the view.
                if (url.equals(mShowingUrl) && placeholder != null) {
                    mImageView.setImageDrawable(placeholder);
                }
            }
        });
    }

    public static class Helper {
        private final Activity mActivity;
        private int mErrorImageRes;
        private Loader mLoader;

        private Helper(Activity activity) {
            mActivity = activity;
        }

        public static Helper with(Activity activity) {
            return new Helper(activity);
        }

        public Helper setErrorImageRes(int errorImageRes) {
            mErrorImageRes = errorImageRes;
            return this;
        }

        public Helper setLoader(Loader loader) {
            mLoader = loader;
            return this;
        }

        /**
         * Builds the viewer and lays it over the activity's content view.
         */
        public ImageWatcher create() {
            ImageWatcher watcher = new ImageWatcher(mActivity);
            watcher.mErrorImageRes = mErrorImageRes;
            watcher.mLoader = mLoader;
            // The viewer is added to the window's content frame, so it covers the layout set with
            // setContentView.
            ViewGroup content = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
            content.addView(watcher, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return watcher;
        }
    }

    /**
     * Supplied by the caller; it loads the picture at the URL and reports back through the given
     * callback.
     */
    public interface Loader {
        void load(Context context, String url, LoadCallback lc);
    }

    public interface LoadCallback {
        void onResourceReady(Bitmap resource);

        void onLoadFailed(Drawable errorDrawable);

        void onLoadStarted(Drawable placeholder);
    }
}
