/*
 * Horizontal scroller for the section strip that sets its position once, on the first layout that
 * has a child and a nonzero width, and afterwards reports each scroll through the listener, so the
 * owner can keep the offset and pass it back to the next instance.
 */
package com.bravavio.financeiro;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * Faixa horizontal das seções. Na primeira disposição restaura a rolagem
 * salva e, se pedido, traz a seção selecionada para a área visível.
 */
final class DataSectionBar extends HorizontalScrollView {
    interface PositionListener {
        void changed(DataSectionBar view, int scrollX);
    }

    private final int savedX;
    private final boolean revealSelection;
    private final PositionListener listener;
    private View selectedItem;
    private boolean positioned;

    DataSectionBar(Context context, int scrollX, boolean reveal,
                   PositionListener onScroll) {
        super(context);
        savedX = Math.max(0, scrollX);
        revealSelection = reveal;
        listener = onScroll;
        setHorizontalScrollBarEnabled(true);
        setScrollbarFadingEnabled(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        // The view saves none of its own state; the starting offset comes only from the scrollX
        // given to the constructor.
        setSaveEnabled(false);
    }

    void selectedItem(View item) {
        selectedItem = item;
    }

    boolean positioned() {
        return positioned;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The positioned flag makes this run once, so later layouts keep whatever the user
        // scrolled to.
        if (positioned || getChildCount() == 0 || getWidth() == 0) return;
        int visible = getWidth() - getPaddingLeft() - getPaddingRight();
        // max is how far the child can scroll, so a saved offset beyond it is clamped.
        int max = Math.max(0, getChildAt(0).getWidth() - visible);
        int target = Math.min(savedX, max);
        if (revealSelection && selectedItem != null) {
            int margin = Math.round(8f
                * getResources().getDisplayMetrics().density);
            int start = selectedItem.getLeft() - margin;
            int end = selectedItem.getRight() + margin;
            // With 8 dp margins, an item wider than the view or starting left of target is aligned
            // at its start, and one past the right edge is aligned at its end; for example visible
            // 300, target 0 and an item at 350–420 give start 342 and end 428, so target becomes
            // 128.
            if (end - start > visible || start < target) {
                target = start;
            } else if (end > target + visible) {
                target = end - visible;
            }
        }
        // The flag is set before scrollTo so the scroll change it causes is reported too; the
        // explicit call also covers a position that did not change.
        positioned = true;
        scrollTo(Math.max(0, Math.min(target, max)), 0);
        listener.changed(this, getScrollX());
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft,
                                   int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (positioned && listener != null) listener.changed(this, left);
    }
}
