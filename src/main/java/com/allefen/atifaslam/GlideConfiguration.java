/*
 * A Glide module that sets the preferred decode format to ARGB_8888 through the builder options.
 */
package com.allefen.atifaslam;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer ARGB_8888 decoding for all images.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * No loaders or decoders are added; Glide keeps its own components.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
