// Stand-in for GraphView 3.x (com.jjoe64.graphview.GraphView, with the names ScorePanel uses): a grid with labels; subclasses draw the series.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends View {
    private final String title;
    private final Style style = new Style();
    private final List<b> series = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawPoints;
    /**
     * Vertical and horizontal labels start empty, so without set labels no grid lines or labels
     * are drawn; GraphView 3.x instead generates labels from the data range when none are set.
     */
    private String[] verticalLabels = new String[0];
    private com.jjoe64.graphview.a[] horizontalLabels = new com.jjoe64.graphview.a[0];
    private int numHorizontalLabels;

    public GraphView(Context context, String title) {
        super(context);
        this.title = title;
    }

    /** addSeries */
    public void a(b series) {
        this.series.add(series);
        invalidate();
    }

    /** getGraphViewStyle */
    public Style c() {
        return style;
    }

    /** draws a dot on the points marked for it */
    public void a(boolean drawPoints) {
        this.drawPoints = drawPoints;
    }

    /** setVerticalLabels, top to bottom */
    public void a(String[] labels) {
        verticalLabels = labels;
    }

    /** setHorizontalLabels, left to right */
    public void a(com.jjoe64.graphview.a[] labels) {
        horizontalLabels = labels;
    }

    /** number of horizontal label slots */
    public void a(int count) {
        numHorizontalLabels = count;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (b s : series) {
            for (c v : s.values) {
                if (v != null) {
                    minX = Math.min(minX, v.x);
                    maxX = Math.max(maxX, v.x);
                    minY = Math.min(minY, v.y);
                    maxY = Math.max(maxY, v.y);
                }
            }
        }
        if (minX > maxX) {
            return;
        }
        paint.setTextSize(style.textSize);
        float left = style.textSize * 3, top = style.textSize * (title == null || title.isEmpty() ? 1 : 2);
        float width = getWidth() - left - style.textSize, height = getHeight() - top - style.textSize * 2;
        if (title != null && !title.isEmpty()) {
            paint.setColor(style.verticalLabelColor);
            canvas.drawText(title, left, style.textSize, paint);
        }
        int rows = verticalLabels.length;
        for (int i = 0; i < rows; i++) {
            float y = top + (rows == 1 ? 0 : height * i / (rows - 1));
            paint.setColor(style.gridColor);
            canvas.drawLine(left, y, left + width, y, paint);
            paint.setColor(style.verticalLabelColor);
            canvas.drawText(verticalLabels[i], 0, y + style.textSize / 3, paint);
        }
        int columns = Math.max(numHorizontalLabels, horizontalLabels.length);
        for (int i = 0; i < horizontalLabels.length; i++) {
            float x = left + (columns == 1 ? 0 : width * i / (columns - 1));
            paint.setColor(style.gridColor);
            canvas.drawLine(x, top, x, top + height, paint);
            paint.setColor(horizontalLabels[i].color == -1 ? style.horizontalLabelColor : horizontalLabels[i].color);
            canvas.drawText(horizontalLabels[i].text, x - paint.measureText(horizontalLabels[i].text) / 2, top + height + style.textSize * 1.5f, paint);
        }
        for (b s : series) {
            drawSeries(canvas, s, drawPoints, left, top, width, height, minX, maxX == minX ? minX + 1 : maxX, minY, maxY == minY ? minY + 1 : maxY);
        }
    }

    protected abstract void drawSeries(Canvas canvas, b series, boolean drawPoints, float left, float top, float width,
                                       float height, double minX, double maxX, double minY, double maxY);

    /** GraphViewData: one point, optionally marked with a dot */
    public static class c {
        final double x, y;
        final boolean marked;

        public c(double x, double y) {
            this(x, y, false);
        }

        public c(double x, double y, boolean marked) {
            this.x = x;
            this.y = y;
            this.marked = marked;
        }
    }

    /** GraphViewStyle */
    public static class Style {
        int gridColor = Color.DKGRAY, horizontalLabelColor = Color.WHITE, verticalLabelColor = Color.WHITE;
        float textSize = 20;

        /** setGridColor */
        public void c(int color) {
            gridColor = color;
        }

        /** setHorizontalLabelsColor */
        public void b(int color) {
            horizontalLabelColor = color;
        }

        /** setVerticalLabelsColor */
        public void a(int color) {
            verticalLabelColor = color;
        }

        /** setTextSize */
        public void a(float size) {
            textSize = size;
        }
    }
}
