/*
 * Wraps Glide so a screen can load a local path or URL into an ImageView with optional
 * RequestOptions and an optional callback for success or failure. The four-argument form passes a
 * null callback, so no listener is attached and the load just runs.
 */
package com.welvalor.sdk.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

/**
 * Loads a file path or URL into an ImageView with Glide.
 */
public class ImageLoader {

    public interface Callback {
        void onSuccess();

        void onError();
    }

    public static void loadImage(Context context, String path, RequestOptions options, ImageView imageView) {
        loadImage(context, path, options, imageView, null);
    }

    public static void loadImage(Context context, String path, RequestOptions options, ImageView imageView,
                                 final Callback callback) {
        // Glide.with(context) ties the request to that context's lifecycle, so with an activity
        // context the load is cancelled when the activity is destroyed.
        RequestBuilder<Drawable> request = Glide.with(context).load(path);
        // Null options keep Glide's defaults, with no placeholder or error image.
        if (options != null) {
            request = request.apply(options);
        }
        if (callback != null) {
            request = request.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    callback.onError();
                    // Returning false lets Glide go on with its normal handling, so an error
                    // drawable set in the options is still shown.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                               DataSource dataSource, boolean isFirstResource) {
                    callback.onSuccess();
                    // Returning false lets Glide put the drawable into the view; returning true
                    // would leave the view untouched.
                    return false;
                }
            });
        }
        // into starts the load and replaces any earlier request on the same view.
        request.into(imageView);
    }
}
