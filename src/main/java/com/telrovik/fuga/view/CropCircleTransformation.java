package com.telrovik.fuga.view;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Crops Glide images to a circle, built from a Context.
 */
public class CropCircleTransformation extends jp.wasabeef.glide.transformations.CropCircleTransformation {

    /**
     * Takes the bitmap pool of the Glide instance for this Context.
     */
    public CropCircleTransformation(Context context) {
        super(Glide.get(context).getBitmapPool());
    }
}
