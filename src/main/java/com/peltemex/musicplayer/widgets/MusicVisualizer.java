/*
 * Draws three fixed bars with one Paint. setColor changes the paint and redraws; nothing else
 * changes the drawing.
 */
package com.peltemex.musicplayer.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Three bars in the given colour that mark the playing row.
 */
public class MusicVisualizer extends View {

    private final Paint paint = new Paint();

    public MusicVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The width splits into five equal slots: the bars fill slots 0, 2 and 4, and slots 1 and
        // 3 are gaps. The middle bar starts 20% from the top, and the outer two start halfway
        // down.
        float bar = getWidth() / 5f;
        for (int i = 0; i < 3; i++) {
            float top = getHeight() * (i == 1 ? 0.2f : 0.5f);
            canvas.drawRect(bar * (2 * i), top, bar * (2 * i + 1), getHeight(), paint);
        }
    }
}
