/*
 * Glide module that sets the bitmap decode preference; applyOptions receives the builder used to
 * create Glide.
 */
package com.mivorio.dev452380.app450189;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    // decode bitmaps with 32 bits per pixel
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  /**
   * No custom loaders or other components are registered.
   */
  @Override
  public void registerComponents(Context context, Glide glide) {
  }

}
