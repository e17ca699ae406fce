// Stand-in for GraphView's LineGraphView (com.jjoe64.graphview): draws each series as a line through its points.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

public class LineGraphView extends GraphView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    @Override
    protected void drawSeries(Canvas canvas, b series, boolean drawPoints, float left, float top, float width, float height,
                              double minX, double maxX, double minY, double maxY) {
        paint.setColor(series.style.color);
        paint.setStrokeWidth(series.style.thickness);
        paint.setPathEffect(series.style.dash > 0 ? new DashPathEffect(new float[]{8f * series.style.dash, 6f * series.style.dash}, 0) : null);
        float lastX = 0, lastY = 0;
        boolean first = true;
        for (GraphView.c v : series.values) {
            if (v == null) {
                continue;
            }
            float x = left + (float) ((v.x - minX) / (maxX - minX) * width);
            float y = top + height - (float) ((v.y - minY) / (maxY - minY) * height);
            if (!first) {
                canvas.drawLine(lastX, lastY, x, y, paint);
            }
            if (drawPoints && v.marked) {
                canvas.drawCircle(x, y, series.style.thickness + 2, paint);
            }
            lastX = x;
            lastY = y;
            first = false;
        }
    }
}
