// Replacement for the ShowcaseView tutorial-overlay library (a copy renamed to
// co.dorteza.showcaseview), which no registry serves under this name: only the members this app
// calls.
package co.dorteza.showcaseview.targets;

import android.graphics.Rect;
import android.view.View;

/**
 * What a showcase highlights: a view, cut out of the dimmed overlay in the given shape.
 */
public class TargetView {

    public enum ShowcaseType {
        CIRCLE
    }

    private final View view;
    private final ShowcaseType type;

    public TargetView(View view, ShowcaseType type) {
        this.view = view;
        this.type = type;
    }

    public ShowcaseType getType() {
        return type;
    }

    /**
     * The highlighted view, which a tap on the target clicks; null when there is none.
     */
    public View getView() {
        return view;
    }

    /**
     * Puts the target's bounds, in window coordinates, into out. Returns false when there is
     * nothing to highlight.
     */
    public boolean getBoundsInWindow(Rect out) {
        View target = getView();
        if (target == null || target.getWindowToken() == null) return false;
        int[] location = new int[2];
        target.getLocationInWindow(location);
        out.set(location[0], location[1], location[0] + target.getWidth(), location[1] + target.getHeight());
        return true;
    }
}
