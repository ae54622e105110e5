// Replacement for the ShowcaseView tutorial-overlay library (a copy renamed to
// co.dorteza.showcaseview), which no registry serves under this name: only the members this app
// calls.
package co.dorteza.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import co.dorteza.showcaseview.targets.TargetView;
import co.dorteza.showcaseview.utils.PositionsUtil;

/**
 * A tutorial overlay: it dims the whole activity window, cuts a circle around the target and shows
 * a description drawable. It takes every touch. A tap outside the target hides it. A tap on the
 * target clicks the target view and, when hideOnAction is set, also hides the overlay. A one-shot
 * showcase is shown once per key: hiding it stores true under its key in the "TUTORIAL"
 * preferences, and build() shows nothing while that value is true.
 */
public class ShowcaseView extends View {

    public interface OnHideListener {
        /** isTriggered is true when the tap that hid the overlay was on the target. */
        void onHide(boolean isTriggered);
    }

    private static final String PREFS_NAME = "TUTORIAL";
    private static final int DIM_COLOR = 0xCC000000;
    private static final int TARGET_MARGIN_DP = 8;

    private final Builder builder;
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dimPath = new Path();
    private final Rect targetBounds = new Rect();
    private final int[] location = new int[2];
    private final Rect drawnBounds = new Rect();
    private final Rect checkedBounds = new Rect();

    private boolean hasTarget;
    private float circleX, circleY, circleRadius;

    private ShowcaseView(Context context, Builder builder) {
        super(context);
        this.builder = builder;
        dimPaint.setColor(DIM_COLOR);
        dimPath.setFillType(Path.FillType.EVEN_ODD);
    }

    /**
     * Redraws when the target has moved since the last draw, for instance while a button slides in.
     */
    private final ViewTreeObserver.OnPreDrawListener targetWatcher = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            boolean found = builder.target != null && builder.target.getBoundsInWindow(checkedBounds);
            if (found != hasTarget || (found && !checkedBounds.equals(drawnBounds))) {
                invalidate();
            }
            return true;
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(targetWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(targetWatcher);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        // The target is measured on every draw, so the circle follows it while the screen settles.
        hasTarget = builder.target != null && builder.target.getBoundsInWindow(targetBounds);
        dimPath.reset();
        dimPath.addRect(0, 0, width, height, Path.Direction.CW);
        Rect circleBounds = null;
        if (hasTarget) {
            drawnBounds.set(targetBounds);
            getLocationInWindow(location);
            targetBounds.offset(-location[0], -location[1]);
            circleX = targetBounds.exactCenterX();
            circleY = targetBounds.exactCenterY();
            circleRadius = Math.max(targetBounds.width(), targetBounds.height()) / 2f
                    + TARGET_MARGIN_DP * getResources().getDisplayMetrics().density;
            dimPath.addCircle(circleX, circleY, circleRadius, Path.Direction.CW);
            circleBounds = new Rect(Math.round(circleX - circleRadius), Math.round(circleY - circleRadius),
                    Math.round(circleX + circleRadius), Math.round(circleY + circleRadius));
        }
        canvas.drawPath(dimPath, dimPaint);

        if (builder.description != null) {
            builder.description.setBounds(PositionsUtil.getDescriptionBounds(builder.descriptionPosition,
                    builder.description, width, height, circleBounds));
            builder.description.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - circleX;
            float dy = event.getY() - circleY;
            if (hasTarget && dx * dx + dy * dy <= circleRadius * circleRadius) {
                if (builder.hideOnAction) {
                    hide(true);
                }
                View target = builder.target.getView();
                if (target != null) {
                    target.performClick();
                }
            } else {
                hide(false);
            }
        }
        return true;
    }

    private void hide(boolean isTriggered) {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) return;
        parent.removeView(this);
        if (builder.oneShot) {
            builder.activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean(builder.oneShotKey, true).apply();
        }
        if (builder.onHideListener != null) {
            builder.onHideListener.onHide(isTriggered);
        }
    }

    public static class Builder {
        private final Activity activity;
        private final String oneShotKey;
        private boolean oneShot;
        private boolean hideOnAction;
        private TargetView target;
        private Drawable description;
        private PositionsUtil.ItemPosition descriptionPosition = PositionsUtil.ItemPosition.CENTER;
        private OnHideListener onHideListener;

        /**
         * oneShotKey names the showcase in the "TUTORIAL" preferences.
         */
        public Builder(Activity activity, String oneShotKey) {
            this.activity = activity;
            this.oneShotKey = oneShotKey;
        }

        public Builder setOneShot(boolean oneShot) {
            this.oneShot = oneShot;
            return this;
        }

        public Builder setHideOnAction(boolean hideOnAction) {
            this.hideOnAction = hideOnAction;
            return this;
        }

        public Builder setTarget(TargetView target) {
            this.target = target;
            return this;
        }

        public Builder setDescriptionDrawable(Drawable description, PositionsUtil.ItemPosition position) {
            this.description = description;
            this.descriptionPosition = position;
            return this;
        }

        public Builder setOnHideListener(OnHideListener listener) {
            this.onHideListener = listener;
            return this;
        }

        /**
         * Shows the overlay over the activity's window and returns it, or returns null and shows
         * nothing when this one-shot showcase was already seen.
         */
        public ShowcaseView build() {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (oneShot && prefs.getBoolean(oneShotKey, false)) {
                return null;
            }
            ShowcaseView view = new ShowcaseView(activity, this);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }
    }
}
