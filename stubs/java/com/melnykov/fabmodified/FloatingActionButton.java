// Replacement for the modified melnykov FloatingActionButton library (com.melnykov.fabmodified),
// which no registry serves under this name: only the members this app calls.
package com.melnykov.fabmodified;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A round action button, 56dp across, drawn in code: a circle in the normal colour, the pressed
 * colour while pressed (with a ripple on Lollipop and later), or a circular bitmap in place of the
 * colour. It slides out below its bottom edge when hidden and back when shown. It can own sub-menu
 * views, shown while it is expanded together with a modal view that dims the screen. The normal
 * colour starts as the theme's accent colour.
 */
public class FloatingActionButton extends ImageButton {

    public interface OnVisibilityListener {
        void onShown();

        void onHidden();
    }

    private static final int SIZE_DP = 56;
    private static final int ANIMATION_DURATION = 200;
    private static final int DEFAULT_COLOR = 0xFF2196F3;
    private static final int PRESSED_SHADE = 0x33000000;

    private final int size;
    private int colorNormal;
    private int colorPressed;
    private int colorRipple;
    private Bitmap backgroundBitmap;

    private boolean visible = true;
    private OnVisibilityListener visibilityListener;

    private View modal;
    private final List<View> subMenus = new ArrayList<>();
    private boolean expanded;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        size = Math.round(SIZE_DP * getResources().getDisplayMetrics().density);

        TypedValue accent = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            colorNormal = accent.data;
        } else {
            colorNormal = DEFAULT_COLOR;
        }
        colorPressed = darker(colorNormal);
        colorRipple = colorPressed;

        setScaleType(ScaleType.CENTER);
        updateBackground();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(size, size);
    }

    public void setColorNormalResId(int colorResId) {
        colorNormal = getResources().getColor(colorResId);
        updateBackground();
    }

    public void setColorPressedResId(int colorResId) {
        colorPressed = getResources().getColor(colorResId);
        updateBackground();
    }

    public void setColorRippleResId(int colorResId) {
        colorRipple = getResources().getColor(colorResId);
        updateBackground();
    }

    /**
     * Draws the bitmap, cut to a circle, as the button and removes its icon; null goes back to the
     * coloured circle (the caller sets an icon again).
     */
    public void setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
        if (bitmap != null) {
            setImageDrawable(null);
        }
        updateBackground();
    }

    public void setAnimationListener(OnVisibilityListener listener) {
        visibilityListener = listener;
    }

    public void show() {
        show(true);
    }

    public void hide() {
        hide(true);
    }

    public void show(boolean animate) {
        setShown(true, animate);
    }

    public void hide(boolean animate) {
        setShown(false, animate);
    }

    /**
     * Shows this button while the list scrolls back toward its start and hides it while the list
     * scrolls on, through the shared ScrollDetectorManager, which becomes the list's scroll listener.
     */
    public void attachToListView(AbsListView listView) {
        ScrollDetectorManager manager = ScrollDetectorManager.getInstance();
        manager.addButton(this);
        listView.setOnScrollListener(manager);
    }

    /**
     * The view shown behind the sub-menus while they are expanded.
     */
    public void setModal(View modal) {
        this.modal = modal;
    }

    public void addSubMenu(View subMenu) {
        subMenus.add(subMenu);
    }

    public void clearSubMenu() {
        subMenus.clear();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void toggleExpand() {
        if (expanded) {
            hideSubMenus();
            return;
        }
        expanded = true;
        if (modal != null) {
            modal.setVisibility(View.VISIBLE);
        }
        for (View subMenu : subMenus) {
            subMenu.setVisibility(View.VISIBLE);
            subMenu.setAlpha(0f);
            subMenu.animate().alpha(1f).setDuration(ANIMATION_DURATION);
        }
    }

    /**
     * Collapses: hides the sub-menus and the modal view.
     */
    public void hideSubMenus() {
        expanded = false;
        if (modal != null) {
            modal.setVisibility(View.GONE);
        }
        for (View subMenu : subMenus) {
            subMenu.animate().cancel();
            subMenu.setVisibility(View.GONE);
        }
    }

    private void setShown(boolean shown, boolean animate) {
        if (visible == shown) return;
        visible = shown;

        float translationY = 0f;
        if (!shown) {
            int height = getHeight() > 0 ? getHeight() : size;
            int marginBottom = getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                    ? ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin : 0;
            translationY = height + marginBottom;
        }
        if (animate) {
            animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(ANIMATION_DURATION)
                    .translationY(translationY);
        } else {
            animate().cancel();
            setTranslationY(translationY);
        }

        if (visibilityListener != null) {
            if (shown) {
                visibilityListener.onShown();
            } else {
                visibilityListener.onHidden();
            }
        }
    }

    private void updateBackground() {
        Drawable normal;
        Drawable pressed;
        if (backgroundBitmap != null) {
            normal = circularBitmap();
            pressed = new LayerDrawable(new Drawable[]{circularBitmap(), oval(PRESSED_SHADE)});
        } else {
            normal = oval(colorNormal);
            pressed = oval(colorPressed);
        }
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[0], normal);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setBackground(new RippleDrawable(ColorStateList.valueOf(colorRipple), states, oval(Color.WHITE)));
        } else {
            setBackgroundDrawable(states);
        }
    }

    private Drawable circularBitmap() {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), backgroundBitmap);
        drawable.setCircular(true);
        return drawable;
    }

    private static Drawable oval(int color) {
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(color);
        return oval;
    }

    private static int darker(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
