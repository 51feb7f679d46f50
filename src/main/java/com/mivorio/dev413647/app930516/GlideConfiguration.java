package com.mivorio.dev413647.app930516;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder gb) {
        // Glide is told to prefer ARGB_8888 decoding, four bytes per pixel.
        gb.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
