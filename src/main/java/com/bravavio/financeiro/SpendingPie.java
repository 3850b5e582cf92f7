/*
 * Draws one month's spending by category as a pie, pulls the selected slice outward, and turns
 * taps into a slice index. Drawing and hit testing use the same geometry: slices run clockwise
 * from twelve o'clock in report order, each sized by its amount over report.total. A completed tap
 * maps the touch angle to a category, redraws through select, and then notifies the Selection
 * callback. When the chart is hidden or the total is zero, it draws a placeholder circle and
 * ignores touches.
 */
package com.bravavio.financeiro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/** Pie chart of spending per category; a tapped slice is pulled out and reported to the selection listener. */
public final class SpendingPie extends View {
    interface Selection { void select(int index); }
    private static final int[] COLORS = {
        0xFF50793B, 0xFF547FA4, 0xFFBD7D48, 0xFF8770A6, 0xFFB85E66,
        0xFF438D86, 0xFFA39A42, 0xFF697BAA, 0xFFA86C91, 0xFF6E8872
    };
    private final Spending.Report report;
    private final boolean hidden;
    private final Selection selection;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selected;
    private boolean pressed;

    SpendingPie(Context context, Spending.Report report,
                boolean hidden, Selection selection) {
        super(context);
        selected = 0;
        this.report = report;
        this.hidden = hidden;
        this.selection = selection;
        setContentDescription(hidden ? "Gráfico com valores e proporções ocultos."
            : report.total == 0 ? "Sem gastos neste mês."
            : "Gráfico de pizza dos gastos por categoria. Valores, percentuais e lançamentos disponíveis na lista abaixo.");
    }

    /**
     * Unclassified spending gets its own neutral colour. Known categories are coloured by their
     * position in PurchaseEngine.CATEGORIES, and any other name by its hash, with the sign bit
     * cleared so the modulo can't go negative. The dark palette is indexed modulo COLORS.length,
     * so it must hold at least that many entries.
     */
    static int color(String category) {
        if (category.equals(Spending.UNCLASSIFIED)) return AppTheme.palette.dark
            ? AppTheme.palette.muted : 0xFFA1AAA2;
        for (int index = 0; index < PurchaseEngine.CATEGORIES.length; index++) {
            if (PurchaseEngine.CATEGORIES[index].equals(category)) {
                return AppTheme.palette.dark
                    ? ThemePalette.DARK_CHART[index % COLORS.length]
                    : COLORS[index % COLORS.length];
            }
        }
        int[] palette = AppTheme.palette.dark ? ThemePalette.DARK_CHART : COLORS;
        return palette[(category.hashCode() & Integer.MAX_VALUE) % COLORS.length];
    }
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
    void select(int index) {
        // Out-of-range indexes are ignored, so the current selection stays as it was.
        if (index < 0 || index >= report.categories.size()) return;
        selected = index;
        invalidate();
    }
    private float radius() {
        // The 12dp margin leaves room for the 6dp pull-out of the selected slice and its stroke. A
        // tiny view clamps to zero rather than a negative radius.
        return Math.max(0f, Math.min(getWidth(), getHeight()) / 2f - dp(12));
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float radius = radius();
        paint.setStyle(Paint.Style.FILL);
        if (hidden || report.total == 0) {
            paint.setColor(AppTheme.paint(0xFFE1E8D9));
            canvas.drawCircle(centerX, centerY, radius, paint);
            paint.setColor(AppTheme.paint(0xFF69776E));
            paint.setTextSize(dp(14));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(hidden ? "Valores ocultos" : "Sem gastos", centerX, centerY + dp(5), paint);
            paint.setTextAlign(Paint.Align.LEFT);
            return;
        }
        float start = -90f;
        for (int index = 0; index < report.categories.size(); index++) {
            Spending.Category category = report.categories.get(index);
            // Drawing starts at -90 degrees (twelve o'clock) and Canvas angles grow clockwise. The
            // last slice closes the circle at 270 degrees instead of using its own share, which
            // absorbs rounding: with amounts 50, 30 and 20 of 100 the sweeps are 180, 108 and 270
            // - 198 = 72.
            float sweep = index == report.categories.size() - 1
                ? 270f - start : (float) (category.amount * 360d / report.total);
            double middle = Math.toRadians(start + sweep / 2f);
            // The selected slice moves 6dp along its bisector. A single slice stays centred
            // because there is nothing to separate it from.
            float offset = index == selected && report.categories.size() > 1 ? dp(6) : 0f;
            float x = centerX + (float) Math.cos(middle) * offset;
            float y = centerY + (float) Math.sin(middle) * offset;
            RectF bounds = new RectF(x - radius, y - radius, x + radius, y + radius);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(AppTheme.paint(color(category.name)));
            canvas.drawArc(bounds, start, sweep, true, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(AppTheme.paint(Color.WHITE));
            paint.setStrokeWidth(dp(1.5f));
            if (report.categories.size() > 1) canvas.drawArc(bounds, start, sweep, true, paint);
            start += sweep;
        }
        paint.setStyle(Paint.Style.FILL);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (hidden || report.total == 0) return false;
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        // The hit area includes the 6dp pull-out, so the outer edge of the selected slice still
        // counts.
        boolean inside = (dx * dx) + (dy * dy) <= (radius() + dp(6)) * (radius() + dp(6));
        // Claiming ACTION_DOWN only inside the circle makes the view receive the rest of that
        // gesture. Later non-UP actions just repeat that decision.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressed = inside;
            return inside;
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            pressed = false;
            return false;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) return pressed;
        if (!pressed || !inside) { pressed = false; return false; }
        pressed = false;
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        // atan2 gives -180 to 180 degrees with zero at three o'clock. Adding 450 and taking the
        // remainder rotates zero to twelve o'clock, matching onDraw: a tap straight above the
        // centre (dx 0, dy negative) gives -90 + 450 = 360, which becomes 0.
        angle = (angle + 450d) % 360d;
        double start = 0d;
        // Defaults to the last slice, so an angle past the summed shares after rounding still
        // selects something.
        int index = report.categories.size() - 1;
        for (int candidate = 0; candidate < report.categories.size(); candidate++) {
            start += report.categories.get(candidate).amount * 360d / report.total;
            if (angle < start) { index = candidate; break; }
        }
        select(index);
        selection.select(index);
        performClick();
        return true;
    }
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
