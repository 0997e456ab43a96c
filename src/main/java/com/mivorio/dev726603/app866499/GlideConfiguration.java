package com.mivorio.dev726603.app866499;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Sets only the decode format; every other builder setting is left untouched.
     */
    @Override
    public final void a(f_2 builder) {
        // Decode images as ARGB_8888 where possible.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
