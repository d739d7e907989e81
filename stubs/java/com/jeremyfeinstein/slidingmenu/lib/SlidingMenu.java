package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the sliding side menu library, which no registry serves: a view that holds the
 * activity's content and a menu beside it, shown or hidden on request.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_WINDOW = 0;

    private final FrameLayout above;
    private final FrameLayout behind;
    private View menu;

    private int mode;
    private int touchModeAbove;
    private int shadowWidth;
    private Drawable shadowDrawable;
    private int behindOffset;
    private float fadeDegree;

    public SlidingMenu(Context context) {
        super(context);
        above = new FrameLayout(context);
        behind = new FrameLayout(context);
        behind.setVisibility(GONE);
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Moves the window's content into this view and puts this view into the window.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        above.addView(content);
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int res) {
        behind.removeAllViews();
        menu = LayoutInflater.from(getContext()).inflate(res, behind, false);
        behind.setPadding(0, 0, behindOffset, 0);
        behind.addView(menu);
    }

    public View getMenu() {
        return menu;
    }

    /**
     * Shows the menu at once over the content, since behind was added last; the library slides the
     * content aside instead.
     */
    public void showMenu() {
        behind.setVisibility(VISIBLE);
    }

    public void showContent() {
        behind.setVisibility(GONE);
    }

    /**
     * Stored only; as with touch mode, shadow and fade, nothing here reads it, while the library
     * uses these values.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setShadowWidthRes(int res) {
        shadowWidth = getResources().getDimensionPixelSize(res);
    }

    public void setShadowDrawable(int res) {
        shadowDrawable = getContext().getDrawable(res);
    }

    public void setBehindOffsetRes(int res) {
        behindOffset = getResources().getDimensionPixelSize(res);
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }
}
