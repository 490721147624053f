/*
 * Sizes an ImageView so its box follows the intrinsic aspect ratio of its drawable. The
 * constructor reads the styled attributes once into final fields. onMeasure takes the space
 * offered by the measure specs minus padding and may shrink it to a fraction of a named ancestor's
 * size. It then passes exact specs to ImageView's own measuring, according to which adjust bits
 * are set. With no drawable, no usable intrinsic size or no adjust bits, it measures like a plain
 * ImageView.
 */
package com.mivorio.dev452380.app450189;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView} that resizes itself to match the
 * aspect ratio of the image drawable in the view.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * With both flags set the image is scaled to fit inside both limits; with one set, only that
     * dimension is derived from the other.
     */
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * Stays -1 when the attribute is absent, and -1 turns off the ancestor lookup in onMeasure.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's size. Both default to 1, and when both are 1 the ancestor lookup
     * is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray is recycled right after the five reads below, so every attribute must be
        // read before that call.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // adjust is a bit set: value 1 enables height adjustment, 2 enables width adjustment,
        // and 3 enables both.
        adjustHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        parentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int measWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measHeight= MeasureSpec.getSize(heightMeasureSpec);

        // Padding is taken off the available size here and added back onto each computed spec, so
        // the content box keeps the image's ratio and the padding is preserved.
        int horizPadding =  getPaddingLeft() + getPaddingRight();
        int vertPadding = getPaddingTop() + getPaddingBottom();

        // If parentId is set, calculate this view's maximum available size from widthRatio and heightRatio
        double maxWidth =  MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
        double maxHeight =  MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

        // Example: an ancestor 1000 wide, widthRatio 0.5 and padding 20 give ratioWidth
        // 1000*0.5-20 = 480, so a spec width of 700 (limit 680) is cut down to 480.
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // The walk starts at the direct parent and climbs until a view's id matches parentId.
            View parent = (View)getParent();
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // A fixed layout width wins. MATCH_PARENT and WRAP_CONTENT are negative,
                        // so for them the ancestor's last measured width is used, which is 0
                        // before its first measure pass.
                        double parentWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
                        double ratioWidth = parentWidth * widthRatio - horizPadding;
                        double ratioHeight = 0.0d;
                        if (params.height > 0) {
                            ratioHeight = params.height * heightRatio - vertPadding;
                        } else {
                            ratioHeight = parent.getMeasuredHeight() * heightRatio - vertPadding;
                        }
                        // Ratios can only shrink the limit. A non-positive result, such as one
                        // from an unmeasured ancestor, or a larger one leaves the spec-derived
                        // limit in place.
                        if (ratioWidth > 0.0d && maxWidth > ratioWidth) {
                            maxWidth = ratioWidth;
                        }
                        if (ratioHeight > 0.0d && maxHeight > ratioHeight) {
                            maxHeight = ratioHeight;
                        }
                    }
                    // The walk stops at the first matching ancestor, even when it has no layout
                    // params.
                    break;
                } else {
                    // The window root's parent is not a View: the walk ends there.
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustHeight && adjustWidth) {
                double containerWidth = maxWidth;
                double containerHeight = maxHeight;
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, for example a color drawable, so
                // the incoming specs are used unchanged.
                if (drawableWidth <= 0.0d || drawableHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Example: limits 600x400 and drawable 300x300 give min(2, 1.33) = 1.33, so
                    // the view measures 400x400 plus padding. The +0.5 rounds to nearest, and abs
                    // keeps the factor non-negative when padding exceeds the spec size.
                    double ratio = Math.min(Math.abs(containerWidth / drawableWidth), Math.abs(containerHeight / drawableHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (drawableWidth * ratio + 0.5) + horizPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (drawableHeight * ratio + 0.5) + vertPadding, MeasureSpec.EXACTLY));
                }
            } else if (adjustHeight) {
                // These locals hold intrinsic pixel sizes. Height = maxWidth
                // * h / w, e.g. 300 * 400 / 600 = 200.
                double drawableWidth = drawable.getIntrinsicWidth();
                // A non-positive intrinsic width would divide by zero or give a negative height,
                // so the original specs are kept.
                if (drawableWidth > 0.0d) {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (maxWidth * drawableHeight / drawableWidth + 0.5) + vertPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                // Width = maxHeight * w / h.
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0.0d) {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (maxHeight * drawableWidth / drawableHeight + 0.5) + horizPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // No adjust bits are set, so the view behaves as a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
