package store.appsdone.android.util;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/** Clips an avatar view to a rounded rectangle (corner radius 22% of the width). */
public class AvatarOutline extends ViewOutlineProvider {
    @Override
    public void getOutline(View view, Outline outline) {
        int w = view.getWidth();
        int h = view.getHeight();
        // Before layout the size is 0 and the outline is left empty.
        if (w <= 0 || h <= 0) return;
        // For example, a 100 px wide avatar gets 22 px corners.
        outline.setRoundRect(0, 0, w, h, w * 0.22f);
    }
}
