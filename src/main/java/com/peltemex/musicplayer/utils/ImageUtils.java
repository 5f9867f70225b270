package com.peltemex.musicplayer.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.peltemex.musicplayer.R;

public class ImageUtils {

    private static final ImageUtils sInstance = new ImageUtils();

    public static ImageUtils getInstance() {
        return sInstance;
    }

    /** Loads the art at the URL (http or content://) into the view, the placeholder until then or on failure. */
    public void loadImage(Context context, String url, ImageView view, boolean isDarkTheme) {
        Glide.with(context).load(url).placeholder(R.drawable.ic_default).error(R.drawable.ic_default).into(view);
    }
}
