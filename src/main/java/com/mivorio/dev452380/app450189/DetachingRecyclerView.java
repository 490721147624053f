package com.mivorio.dev452380.app450189;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Gives up its adapter each time it leaves the window, so a caller that attaches it again must set
 * the adapter again.
 */
public class DetachingRecyclerView extends RecyclerView {

  public DetachingRecyclerView(Context context) {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Drop the adapter and recycle the existing views so they are not kept
    // after this view leaves the window.
    swapAdapter(null, true);
  }

}
