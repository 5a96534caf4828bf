/*
 * While the view is attached, a runnable advances the wave phase every 40 ms and invalidates, so
 * onDraw redraws a shifted sine curve about 25 times a second. onDraw clips to the largest centred
 * circle, fills it with the light colour, then fills the area below a sine wave around half height
 * with the darker colour.
 */
package com.cytato.liveclass.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round button filled to half height with a moving water wave.
 */
public class WaterWaveView extends View {

    private static final long FRAME_MS = 40;

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mWavePath = new Path();
    private final Path mClipPath = new Path();
    private float mPhase = 0;

    private final Runnable mWaveMover = new Runnable() {
        @Override
        public void run() {
            // Each frame shifts the wave by 0.3 rad, so one full cycle of 2π takes about 21
            // frames, roughly 0.84 s.
            mPhase += 0.3f;
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public WaterWaveView(Context context) {
        this(context, null);
    }

    public WaterWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaterWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCirclePaint.setColor(0xFFFFE0E6);
        mWavePaint.setColor(0xFFFF4D6D);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The animation starts on attach and is removed on detach, so the runnable stops reposting
        // itself once the view leaves the window.
        postDelayed(mWaveMover, FRAME_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mWaveMover);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Before layout gives a size there is nothing to draw; this also keeps x / w below from
        // dividing by zero.
        if (w == 0 || h == 0) {
            return;
        }
        float radius = Math.min(w, h) / 2f;
        mClipPath.reset();
        mClipPath.addCircle(w / 2f, h / 2f, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        canvas.drawCircle(w / 2f, h / 2f, radius, mCirclePaint);

        float level = h / 2f;
        // In a 160 px high view the wave swings 10 px above and below the level line at y = 80.
        float amplitude = h / 16f;
        mWavePath.reset();
        mWavePath.moveTo(0, h);
        // The path starts at the bottom-left, follows the wave in 4 px steps and returns along the
        // bottom, so the filled shape is the water below the curve; one sine period spans the full
        // width.
        for (int x = 0; x <= w; x += 4) {
            float y = level + amplitude * (float) Math.sin(2 * Math.PI * x / w + mPhase);
            mWavePath.lineTo(x, y);
        }
        mWavePath.lineTo(w, h);
        mWavePath.close();
        canvas.drawPath(mWavePath, mWavePaint);
        canvas.restore();
    }
}
