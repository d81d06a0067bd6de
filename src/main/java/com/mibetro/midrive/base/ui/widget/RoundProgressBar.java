/*
 * A view that draws a full circle outline in one colour and, over it, a clockwise arc in another.
 * The arc starts at the top and its sweep shows progress as a percent. Colours and stroke width
 * come from styled attributes, and setProgress triggers a redraw.
 */
package com.mibetro.midrive.base.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mibetro.midrive.base.R;

public class RoundProgressBar extends View {
    private Paint paint;
    private int roundColor;
    private int progressColor;
    private float strokeWidth;
    private int progress = 0;

    public RoundProgressBar(Context context) {
        this(context, null);

    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar, defStyle, 0);
        roundColor = a.getColor(R.styleable.RoundProgressBar_round_color, Color.GRAY);
        progressColor = a.getColor(R.styleable.RoundProgressBar_round_progress_color, Color.WHITE);
        // If the attribute is absent, the stroke is 4 pixels.
        strokeWidth = a.getDimensionPixelSize(R.styleable.RoundProgressBar_round_width, 4);
        a.recycle();
        paint = new Paint();
    }

    /**
     * No clamping is applied. Values are read as percent, so 100 is a full circle and larger
     * values draw past it.
     */
    public void setProgress(int p) {
        progress = p;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is inset by half the stroke so the line stays inside the view. Example: a
        // 100x80 view with a 4 px stroke gives 40 - 2 = 38.
        int radius = (int) (Math.min(getWidth(), getHeight()) / 2 - strokeWidth / 2);
        paint.setColor(roundColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        // The same Paint is reused for both passes, so stroke style and width are set again before
        // each draw.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);

        paint.setStrokeWidth(strokeWidth);
        paint.setColor(progressColor);
        RectF oval = new RectF(getWidth() / 2 - radius, getHeight() / 2 - radius, getWidth() / 2 + radius, getHeight() / 2 + radius);
        paint.setStyle(Paint.Style.STROKE);
        // Integer arithmetic: progress 25 gives a 90 degree sweep, and progress 1 gives 3 degrees.
        // A start of -90 is 12 o'clock.
        canvas.drawArc(oval, -90, progress * 360 / 100, false, paint);  //根据进度画圆弧

    }
}
