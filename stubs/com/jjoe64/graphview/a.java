// Stand-in for GraphView's label (com.jjoe64.graphview.a, as ScorePanel names it): a horizontal label with its colour.
package com.jjoe64.graphview;

public class a {
    final String text;
    /** -1: the style's label colour */
    final int color;

    public a(String text) {
        this(text, -1);
    }

    public a(String text, int color) {
        this.text = text;
        this.color = color;
    }
}
