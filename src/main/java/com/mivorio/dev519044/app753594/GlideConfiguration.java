package com.mivorio.dev519044.app753594;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder glideBuilder) {
        // Decodes images as full 32-bit ARGB instead of Glide's lower-memory default.
        glideBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
