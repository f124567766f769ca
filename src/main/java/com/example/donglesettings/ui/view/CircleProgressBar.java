/*
 * Draws a grey ring with two arcs that can show together. While running, a quarter arc spins,
 * driven by the turn callback. A progress arc grows clockwise from the top in proportion to
 * progress out of 100, and an optional ProgressFormatter supplies the centre text on each draw.
 */
package com.example.donglesettings.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条：连接时圆环转动，结束时按进度画满
 */
public class CircleProgressBar extends View {

    public interface ProgressFormatter {
        CharSequence format(int progress, int max);
    }

    private static final int MAX = 100;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ProgressFormatter progressFormatter;
    private int progress = 0;
    private int angle = 0;
    private boolean running = false;

    /**
     * Moves the arc 10 degrees every 30 ms, so one turn takes 36 steps, about 1.1 s. It reposts
     * itself only while running.
     */
    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            angle = (angle + 10) % 360;
            invalidate();
            postDelayed(this, 30);
        }
    };

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 8 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(width);
        ringPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(width);
        arcPaint.setColor(Color.rgb(0x19, 0x76, 0xD2));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(4 * width);
    }

    public void setProgressFormatter(ProgressFormatter formatter) {
        progressFormatter = formatter;
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamps to 0..100, so 150 shows a full ring and -5 shows none.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public void start() {
        // A second start is ignored, so only one turn chain runs; two chains would spin twice as
        // fast.
        if (running) {
            return;
        }
        running = true;
        progress = 0;
        post(turn);
    }

    public void stop() {
        running = false;
        removeCallbacks(turn);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by a whole stroke width keeps the stroke, which is drawn centred on the oval,
        // inside the view.
        float inset = ringPaint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(oval, ringPaint);
        if (running) {
            canvas.drawArc(oval, angle, 90, false, arcPaint);
        }
        if (progress > 0) {
            // Starts at -90, the top, and sweeps clockwise: progress 25 gives 90 degrees.
            canvas.drawArc(oval, -90, 360f * progress / MAX, false, arcPaint);
        }
        if (progressFormatter != null) {
            CharSequence text = progressFormatter.format(progress, MAX);
            // The baseline is the centre moved by half of ascent plus descent, which centres the
            // glyphs vertically.
            canvas.drawText(text, 0, text.length(), getWidth() / 2f,
                    getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
