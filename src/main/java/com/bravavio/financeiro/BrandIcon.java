/*
 * Clips an ImageView to a rounded rectangle through its outline provider, which recomputes the
 * corner radius from the view's current size whenever the outline is queried.
 */
package com.bravavio.financeiro;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/** Arredonda o logotipo pelo contorno da view, que vale antes de ela ter tamanho ou pai. */
final class BrandIcon {
    private BrandIcon() {
    }

    static void round(ImageView view) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline outline) {
                int size = Math.min(v.getWidth(), v.getHeight());
                // The radius is 22% of the shorter side: a 100 by 80 view gets corners of 0.22 ×
                // 80 = 17.6 px.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), size * 0.22f);
            }
        });
        view.setClipToOutline(true);
    }
}
