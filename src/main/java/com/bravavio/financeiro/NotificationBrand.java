/*
 * Creates reminder notification builders with a generated large icon: a themed rounded square with
 * the bug mascot drawn inside, plus an accent colour passed through AppTheme.
 */
package com.bravavio.financeiro;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

final class NotificationBrand {
    static final int RED = 0xffa94332;
    static final int AMBER = 0xff996622;
    static final int GREEN = 0xff225d43;

    private NotificationBrand() {}

    static Notification.Builder builder(Context context, String channel, int accent, int eye) {
        // Runs before the AppTheme background and foreground colour lookups below.
        AppTheme.configure(context);
        Bitmap icon = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(AppTheme.background(0xffe9f2dd));
        canvas.drawRoundRect(0, 0, 128, 128, 28, 28, paint);
        // These three transforms place the mascot's drawing point (120, 100) at the icon centre
        // (64, 64) at 60% scale.
        canvas.translate(64, 64);
        canvas.scale(0.60f, 0.60f);
        canvas.translate(-120f, -100f);
        BugMascot.bug(canvas, paint, false, eye, 0f);
        return new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notice)
                .setLargeIcon(icon)
                .setColor(AppTheme.foreground(accent))
                .setCategory(Notification.CATEGORY_REMINDER);
    }
}
