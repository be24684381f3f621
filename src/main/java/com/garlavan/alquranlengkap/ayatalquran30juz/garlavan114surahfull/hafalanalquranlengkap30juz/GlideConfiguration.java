package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
    	  // Requests full 32-bit ARGB decoding for every image Glide loads, trading memory for
    	  // color quality.
    	  builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
