package com.norbevel.adellamp3thebest;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 decoding, trading memory for full colour and alpha.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
