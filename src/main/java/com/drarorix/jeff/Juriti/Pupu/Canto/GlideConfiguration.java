/*
 * Configures Glide: its one method sets the builder's g field to DecodeFormat.PREFER_ARGB_8888.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/*
 * Application-wide Glide configuration: images are decoded as ARGB_8888.
 */
public class GlideConfiguration implements a {

  @Override
  public void a(f_2 builder) {
      builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}
