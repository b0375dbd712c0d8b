package com.allefen.atifaslam;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only the decode format on the passed builder is changed here.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 decoding for all images.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
