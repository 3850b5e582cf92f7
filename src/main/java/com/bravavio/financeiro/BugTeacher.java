/*
 * Custom View that draws a fixed cartoon figure with glasses, tie and ruler under a title. The
 * figure is laid out on a 320 by 155 design grid that onDraw scales to fit the view. The oval and
 * line helpers share Paint p and set only part of its state, so each step depends on what the step
 * before left in p.
 */
package com.bravavio.financeiro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

final class BugTeacher extends View {
    /**
     * Reused for every draw, so text size and typeface stay set between frames.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    BugTeacher(Context context) {
        super(context);
        setContentDescription(
                "BUG professor, com óculos, gravata e uma régua");
    }

    void oval(Canvas c, float x, float y, float rx, float ry, int col) {
        p.setColor(col);
        p.setStyle(Paint.Style.FILL);
        c.drawOval(x - rx, y - ry, x + rx, y + ry, p);
    }

    void line(Canvas c, float x1, float y1, float x2, float y2, int col, float w) {
        p.setColor(col);
        p.setStrokeWidth(w);
        p.setStrokeCap(Paint.Cap.ROUND);
        c.drawLine(x1, y1, x2, y2, p);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // One uniform scale fits the grid both ways. A 640 by 155 view gives s = 1 and a
        // horizontal offset of 160, which centers the figure while keeping it against the top
        // edge.
        float s = Math.min(getWidth() / 320f, getHeight() / 155f);
        c.save();
        c.translate((getWidth() - 320f * s) / 2f, 0);
        c.scale(s, s);
        int dark = 0xFF163C2B,
                yellow = 0xFFCCE580,
                white = 0xFFF8F3E5,
                green = 0xFF669448;
        // Later shapes paint over earlier ones, so the white belly, lenses, rims and pupils must
        // come after the body, in this order.
        oval(c, 160, 104, 60, 48, dark);
        line(c, 135, 69, 120, 38, dark, 5);
        line(c, 181, 67, 196, 32, dark, 5);
        oval(c, 120, 35, 6, 6, yellow);
        oval(c, 197, 29, 6, 6, yellow);
        oval(c, 160, 108, 45, 34, white);
        oval(c, 143, 98, 16, 15, yellow);
        oval(c, 180, 98, 16, 15, yellow);
        line(c, 159, 98, 165, 98, dark, 3);
        // oval left the style as FILL, so the rims need STROKE here, and the tie sets FILL again.
        p.setColor(dark);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3);
        c.drawCircle(143, 98, 16, p);
        c.drawCircle(180, 98, 16, p);
        oval(c, 145, 99, 3, 5, dark);
        oval(c, 178, 99, 3, 5, dark);
        line(c, 154, 119, 167, 119, dark, 3);
        Path tie = new Path();
        tie.moveTo(155, 128);
        tie.lineTo(165, 128);
        tie.lineTo(171, 145);
        tie.lineTo(160, 151);
        tie.lineTo(150, 145);
        tie.close();
        p.setStyle(Paint.Style.FILL);
        p.setColor(green);
        c.drawPath(tie, p);
        line(c, 211, 117, 233, 102, dark, 9);
        line(c, 230, 108, 260, 55, 0xFFBBA377, 5);
        p.setColor(yellow);
        p.setTextSize(16);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        c.drawText("AULA COM O BUG", 68, 18, p);
        c.restore();
    }
}
