/*
 * updateView stores a fill height and requests a redraw; onDraw draws the icon first, then a
 * translucent rectangle from the bottom edge up by that many pixels.
 */
package com.cytato.liveclass.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Hand-up icon that fills from the bottom: updateView gives the filled height in pixels, drawn
 * as a translucent band over the icon.
 */
public class LoadingView extends ImageView {

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mFillHeight = 0;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mFillPaint.setColor(0x8000C853);
    }

    public void updateView(int fillHeight) {
        mFillHeight = fillHeight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A fill of zero or less draws only the icon.
        if (mFillHeight > 0) {
            int height = getHeight();
            // The top is clamped at 0: in a 100 px view a fill of 30 covers y 70 to 100, and a
            // fill of 150 covers the whole view instead of reaching above it.
            int top = Math.max(0, height - mFillHeight);
            canvas.drawRect(0, top, getWidth(), height, mFillPaint);
        }
    }
}
