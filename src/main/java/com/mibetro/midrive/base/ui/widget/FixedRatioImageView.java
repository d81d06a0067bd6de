/*
 * An ImageView whose measured height is its width multiplied by the ratio attribute (default 1.0).
 * The height spec is ignored.
 */
package com.mibetro.midrive.base.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mibetro.midrive.base.R;

public class FixedRatioImageView extends ImageView {
    private float aspectRatio;

    public FixedRatioImageView(Context context) {
        this(context, null);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedRatioImageView, defStyle, 0);
        aspectRatio = a.getFloat(R.styleable.FixedRatioImageView_ratio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from the width spec alone. With an UNSPECIFIED spec this is 0, so the
        // view collapses.
        int originalWidth = getDefaultSize(0, widthMeasureSpec);

        // Example: a width of 400 and a ratio of 0.5 give a height of 200. The fraction is
        // truncated.
        int originalHeight = (int) (originalWidth * aspectRatio);

        setMeasuredDimension(originalWidth, originalHeight);
        setMaxHeight(originalHeight);
        setMaxWidth(originalWidth);

    }
}
