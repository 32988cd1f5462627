package com.telrovik.fuga.view;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Turns Glide images gray, built from a Context.
 */
public class GrayscaleTransformation extends jp.wasabeef.glide.transformations.GrayscaleTransformation {

    public GrayscaleTransformation(Context context) {
        super(Glide.get(context).getBitmapPool());
    }
}
