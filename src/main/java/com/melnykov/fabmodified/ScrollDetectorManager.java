/*
 * Shares one scroll detector across floating action buttons. A scroll down shows every live
 * registered button, and a scroll up hides them. The event then goes to at most one listener.
 * Buttons are held as weak references in a list that only addButton prunes.
 */
package com.melnykov.fabmodified;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ScrollDetectorManager extends AbsListViewScrollDetector {

    private static final int INTER_BUTTON_ANIMATION_DELAY = 100;
    private static ScrollDetectorManager instance;

    private ArrayList<WeakReference<FloatingActionButton>> buttonList = new ArrayList<>();
    private ScrollDirectionListener mListener;

    /**
     * Creates the single instance on first call. Later calls return the same object, so buttons
     * and the listener registered anywhere share state.
     */
    public static ScrollDetectorManager getInstance() {
        if (instance == null) {
            instance = new ScrollDetectorManager();
        }
        return instance;
    }

    /**
     * Only one listener is held. A new call replaces the old one, and null stops forwarding.
     */
    public void setListener(ScrollDirectionListener scrollDirectionListener) {
        this.mListener = scrollDirectionListener;
    }

    @Override
    public void onScrollDown() {
        // Cleared references are skipped here rather than removed.
        for (int i = 0; i < buttonList.size(); i++) {
            FloatingActionButton fab = buttonList.get(i).get();
            if (fab != null) fab.show();
        }
        if (mListener != null) {
            mListener.onScrollDown();

        }
    }

    @Override
    public void onScrollUp() {
        for (int i = 0; i < buttonList.size(); i++) {
            FloatingActionButton fab = buttonList.get(i).get();
            if (fab != null) fab.hide();
        }
        if (mListener != null) {
            mListener.onScrollUp();

        }
    }

    public void addButton(FloatingActionButton button) {
        boolean exist = false;
        for (int i = 0; i < buttonList.size(); i++) {
            FloatingActionButton added = buttonList.get(i).get();
            // Duplicates are judged by equals, so a button added twice is kept once. Buttons are
            // held weakly, and one that is gone or has left its window (its screen closed) is dropped.
            if (button.equals(added)) {
                exist = true;
                break;
            } else if (added == null || added.getWindowToken() == null) {
                // i-- cancels the loop's increment so the entry that shifted into slot i is
                // checked next. For example, removing index 1 of three entries re-checks index 1.
                // Once a duplicate is found, the break stops the loop, so later entries are not
                // pruned.
                buttonList.remove(i--);
            }
        }
        if (!exist) {
            buttonList.add(new WeakReference<>(button));
        }
    }
}
