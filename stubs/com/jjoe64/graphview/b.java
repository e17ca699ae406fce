// Stand-in for GraphView's series (com.jjoe64.graphview.b = GraphViewSeries, as ScorePanel names it): named points with a line style.
package com.jjoe64.graphview;

public class b {
    final String name;
    final a style;
    final GraphView.c[] values;

    public b(String name, a style, GraphView.c[] values) {
        this.name = name;
        this.style = style;
        this.values = values;
    }

    /** GraphViewSeriesStyle: colour, thickness, and a dash (0 for a solid line) */
    public static class a {
        final int color, thickness, dash;

        public a(int color, int thickness) {
            this(color, thickness, 0);
        }

        public a(int color, int thickness, int dash) {
            this.color = color;
            this.thickness = thickness;
            this.dash = dash;
        }
    }
}
