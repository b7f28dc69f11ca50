/*
 * Static view helpers shared by the UI classes. They clip views to rounded outlines, add a touch
 * scale effect, build pill-shaped label TextViews, run a scale-in animation and resolve
 * theme-aware colors. Every size is given in dp and turned into pixels with the display density.
 */
package store.appsdone.android.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** Small UI helpers: rounded clipping, press-spring, chip drawables. */
public final class Ui {

    private Ui() {}

    public static void round(View v, int dp) {
        // Turns dp into pixels; for example, 14 dp at density 2.0 gives a radius of 28 px.
        final float r = dp * v.getResources().getDisplayMetrics().density;
        v.setClipToOutline(true);
        v.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View view, android.graphics.Outline out) {
                // The outline uses the view's current width and height each time it is requested,
                // so the rounding follows size changes.
                out.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
            }
        });
    }

    public static void pressScale(View v) {
        // This replaces any touch listener already set on the view.
        v.setOnTouchListener((view, e) -> {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(90).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f).setDuration(130).start();
                    break;
            }
            // Returning false leaves the touch unconsumed, so the click listeners set alongside
            // this still fire.
            return false;
        });
    }

    public static TextView chip(View host, String text, int bg, int fg) {
        TextView t = new TextView(host.getContext());
        t.setText(text);
        t.setTextSize(12);
        t.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.BOLD));
        t.setTextColor(fg);
        GradientDrawable bgd = new GradientDrawable();
        bgd.setShape(GradientDrawable.RECTANGLE);
        bgd.setColor(bg);
        // A 999 dp radius is larger than half of any chip's height, so both ends come out as full
        // semicircles.
        bgd.setCornerRadius(999 * host.getResources().getDisplayMetrics().density);
        t.setBackground(bgd);
        int pad = Math.round(12 * host.getResources().getDisplayMetrics().density);
        int padV = Math.round(5 * host.getResources().getDisplayMetrics().density);
        t.setPadding(pad, padV, pad, padV);
        return t;
    }

    public static void pop(View v) {
        // quick scale-in juice
        android.animation.ObjectAnimator sx = android.animation.ObjectAnimator.ofFloat(v, View.SCALE_X, 0.85f, 1f);
        android.animation.ObjectAnimator sy = android.animation.ObjectAnimator.ofFloat(v, View.SCALE_Y, 0.85f, 1f);
        android.animation.AnimatorSet set = new android.animation.AnimatorSet();
        set.playTogether(sx, sy);
        set.setDuration(320);
        // The overshoot interpolator with tension 1.4 lets the scale pass 1 briefly before it
        // settles.
        set.setInterpolator(new android.view.animation.OvershootInterpolator(1.4f));
        set.start();
    }

    public static void iconShape(ImageView iv) { round(iv, 14); }

    public static int color(View v, int colorRes) {
        // The color is resolved against the context's current theme, so theme-dependent color
        // resources follow light or dark mode.
        return v.getContext().getResources().getColor(colorRes, v.getContext().getTheme());
    }
}
