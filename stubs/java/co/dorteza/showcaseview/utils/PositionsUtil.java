// Replacement for the ShowcaseView tutorial-overlay library (a copy renamed to
// co.dorteza.showcaseview), which no registry serves under this name: only the members this app
// calls.
package co.dorteza.showcaseview.utils;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Where a showcase places its description drawable.
 */
public class PositionsUtil {

    public enum ItemPosition {
        /** Centred across, above the target when the target is in the lower half, else below it. */
        ADJUST_HEIGHT,
        /** Centred in the overlay. */
        CENTER,
        /** Centred across, at the top: just below the target when there is one. */
        TOP_CENTER
    }

    /**
     * The bounds of the drawable in an overlay of width x height. The drawable keeps its aspect
     * ratio and is scaled down when it is wider than the overlay. target is the highlighted circle's
     * bounds, or null when there is none.
     */
    public static Rect getDescriptionBounds(ItemPosition position, Drawable drawable, int width, int height, Rect target) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
            w = width;
            h = height / 3;
        } else if (w > width) {
            h = h * width / w;
            w = width;
        }

        int left = (width - w) / 2;
        int top;
        switch (position) {
            case TOP_CENTER:
                top = target != null ? target.bottom : 0;
                break;
            case ADJUST_HEIGHT:
                if (target == null) {
                    top = (height - h) / 2;
                } else if (target.centerY() > height / 2) {
                    top = target.top - h;
                } else {
                    top = target.bottom;
                }
                break;
            case CENTER:
            default:
                top = (height - h) / 2;
                break;
        }
        return new Rect(left, top, left + w, top + h);
    }
}
