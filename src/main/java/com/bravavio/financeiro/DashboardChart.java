/*
 * Draws a DashboardData.Result as a pie or donut, a line chart, or horizontal bars, depending on
 * the type string. The constructor stores the result and type, and onDraw reads them again on
 * every draw. One shared Paint is reused for every shape, and ink resets its colour and fill style
 * before each one. All offsets pass through dp so that the layout scales with screen density. Any
 * type other than "pie", "donut" or "line" uses the bar layout.
 */
package com.bravavio.financeiro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

final class DashboardChart extends View {
    final DashboardData.Result data;
    final String type;
    /**
     * Shared by every shape, and its colour, style and stroke width change as drawing goes on, so
     * each branch sets them before it draws.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    DashboardChart(Context context, DashboardData.Result result, String graphType) {
        super(context);
        data = result;
        type = graphType;
        // Accessibility services skip this view, so the chart is drawn only as pixels.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Converts density-independent units to pixels: at density 2, dp(8) gives 16 px.
     */
    float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Style is reset to FILL on each call because the line branch switches to STROKE for its path.
     */
    void ink(int value) {
        paint.setColor(AppTheme.paint(value));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no points nothing is drawn; this also guards get(0) in the line branch and the
        // division by count in the bar branch.
        if (data.points.isEmpty()) return;
        float width = getWidth();
        float height = getHeight();
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(dp(10));
        if (type.equals("pie") || type.equals("donut")) {
            long sum = 0;
            // Negative values are clamped to zero here and skipped below; if every value is zero
            // or negative, the early return avoids dividing by a zero sum.
            for (DashboardData.Point point : data.points) sum += Math.max(0, point.value);
            if (sum == 0) return;
            float radius = Math.min(width, height) / 2f - dp(8);
            float centerX = width / 2f;
            float centerY = height / 2f;
            RectF bounds = new RectF(centerX - radius, centerY - radius,
                    centerX + radius, centerY + radius);
            // Starting at -90 degrees puts the first slice at twelve o'clock; values 300 and 100
            // sweep 270 and 90 degrees.
            float angle = -90f;
            for (DashboardData.Point point : data.points) {
                if (point.value <= 0) continue;
                float sweep = (float) (point.value * 360.0 / sum);
                ink(SpendingPie.color(point.label));
                canvas.drawArc(bounds, angle, sweep, true, paint);
                angle += sweep;
            }
            if (type.equals("donut")) {
                ink(Color.WHITE);
                // The donut is the pie with a white disc, 60% of the radius, painted over its
                // centre.
                canvas.drawCircle(centerX, centerY, radius * .6f, paint);
            }
        } else if (type.equals("line")) {
            // Both bounds start at 0, so the zero baseline always lies inside the plotted range;
            // for values -200 and 500 the range is 700 and zero sits 2/7 of the way up from
            // bottom.
            long minimum = 0, maximum = 0;
            for (DashboardData.Point point : data.points) {
                minimum = Math.min(minimum, point.value);
                maximum = Math.max(maximum, point.value);
            }
            // The range is at least 1, so a series of all zeros does not divide by zero.
            double range = Math.max(1, (double) maximum - minimum);
            float left = dp(8), right = width - dp(8), top = dp(12);
            // The bottom 27 dp are kept free for the end labels, which are drawn at height minus 7
            // dp.
            float bottom = height - dp(27);
            float zero = (float) (bottom - ((0 - minimum) / range) * (bottom - top));
            ink(MainActivity.LINE);
            canvas.drawRect(left, zero, right, zero + dp(1), paint);
            Path path = new Path();
            for (int i = 0; i < data.points.size(); i++) {
                DashboardData.Point point = data.points.get(i);
                // Points are spaced evenly from left to right; max(1, n-1) keeps a single point at
                // the left edge instead of dividing by zero.
                float x = left + (right - left) * i / Math.max(1, data.points.size() - 1);
                float y = (float) (bottom - ((point.value - minimum) / range) * (bottom - top));
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            ink(MainActivity.FOREST);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2.5f));
            canvas.drawPath(path, paint);
            // Fill is restored so that the dots below are solid.
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < data.points.size(); i++) {
                DashboardData.Point point = data.points.get(i);
                float x = left + (right - left) * i / Math.max(1, data.points.size() - 1);
                float y = (float) (bottom - ((point.value - minimum) / range) * (bottom - top));
                canvas.drawCircle(x, y, dp(2), paint);
            }
            ink(MainActivity.MUTED);
            canvas.drawText(data.points.get(0).label, left, height - dp(7), paint);
            if (data.points.size() > 1) {
                String label = data.points.get(data.points.size() - 1).label;
                // The last label is right-aligned but never starts left of the left margin, so a
                // long label stays on screen.
                canvas.drawText(label, Math.max(left, right - paint.measureText(label)),
                        height - dp(7), paint);
            }
        } else {
            // Shows at most six rows. The maximum starts at 1 and uses absolute values, so
            // all-zero data avoids a zero divisor and negative values still get a length.
            int count = Math.min(6, data.points.size());
            long maximum = 1;
            for (DashboardData.Point point : data.points.subList(0, count)) maximum = Math.max(maximum, Math.abs(point.value));
            float rowHeight = height / count;
            for (int i = 0; i < count; i++) {
                DashboardData.Point point = data.points.get(i);
                float top = rowHeight * i;
                String label = point.label;
                // Drops one character at a time until the label fits in width minus 8 dp, stopping
                // at one character.
                while (label.length() > 1 && paint.measureText(label) > width - dp(8)) {
                    label = label.substring(0, label.length() - 1);
                }
                // If the label was cut and has more than two characters left, its last character
                // becomes an ellipsis.
                if (!label.equals(point.label) && label.length() > 2) {
                    label = label.substring(0, label.length() - 1) + "…";
                }
                ink(MainActivity.MUTED);
                canvas.drawText(label, dp(2), top + dp(12), paint);
                // A grey full-width track is drawn first, and the value bar is painted over it.
                ink(MainActivity.LINE);
                canvas.drawRoundRect(new RectF(0, top + dp(19), width, top + dp(26)),
                        dp(3), dp(3), paint);
                ink(point.value < 0 ? MainActivity.DANGER : SpendingPie.color(point.label));
                // Bar length is |value| / maximum × width: -300 with maximum 600 on a 400 px view
                // gives 200 px, drawn in the danger colour.
                float size = (float) ((double) Math.abs(point.value) / maximum * width);
                canvas.drawRoundRect(new RectF(0, top + dp(19), size, top + dp(26)),
                        dp(3), dp(3), paint);
            }
        }
    }
}
