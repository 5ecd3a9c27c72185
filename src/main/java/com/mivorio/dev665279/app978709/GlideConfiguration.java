/*
 * Glide module that changes one option: decoded images prefer the ARGB_8888 bitmap format. It
 * registers no extra components.
 */
package com.mivorio.dev665279.app978709;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder options) {
        // ARGB_8888 keeps 8 bits for each colour channel and for alpha, four bytes per pixel.
        options.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
