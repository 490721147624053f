package com.mivorio.dev452380.app450189;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

  /**
   * ARGB_8888 takes 4 bytes per pixel, so a 1000x1000 image needs about 4 MB.
   */
  @Override
  public final void a(GlideBuilder builder) {
    // decode bitmaps with 32 bits per pixel
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }

}
