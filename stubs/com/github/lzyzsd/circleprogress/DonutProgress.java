// Stand-in for circleprogress (com.github.lzyzsd), which no registry serves: a ring that shows a
// progress of 0 to 100 and its percentage.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getProgress() {
        return progress;
    }

    public void setDonut_progress(String percent) {
        progress = Math.max(0, Math.min(100, Integer.parseInt(percent)));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Colours, stroke width and text size are fixed in this stub; the library reads them from
        // the view's XML attributes.
        float stroke = getWidth() / 10f;
        RectF ring = new RectF(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0xFFE0E0E0);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(0xFF1E88E5);
        canvas.drawArc(ring, -90, progress * 3.6f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(getHeight() / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f + paint.getTextSize() / 3, paint);
    }
}
