// Replacement for the ShowcaseView tutorial-overlay library (a copy renamed to
// co.dorteza.showcaseview), which no registry serves under this name: only the members this app
// calls.
package co.dorteza.showcaseview.targets;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Targets the home button of the activity's action bar: the clickable view at the start of its
 * toolbar, looked up when the showcase draws.
 */
public class ActionBarTarget extends TargetView {

    private final Activity activity;

    public ActionBarTarget(Activity activity, ShowcaseType type) {
        super(null, type);
        this.activity = activity;
    }

    @Override
    public View getView() {
        View toolbar = findToolbar(activity.getWindow().getDecorView());
        if (toolbar == null) return null;
        // The home slot is a square of the bar's height at its start.
        int x = toolbar.getHeight() / 2;
        int y = toolbar.getHeight() / 2;
        return findClickableAt(toolbar, x, y);
    }

    private static View findToolbar(View view) {
        if (view instanceof android.support.v7.widget.Toolbar || view instanceof android.widget.Toolbar) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findToolbar(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The deepest visible clickable view under (x, y), given in parent's coordinates.
     */
    private static View findClickableAt(View parent, int x, int y) {
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE
                        && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                    View found = findClickableAt(child, x - child.getLeft(), y - child.getTop());
                    if (found != null) return found;
                }
            }
        }
        return parent.isClickable() ? parent : null;
    }
}
