package com.melnykov.fabmodified;

import java.util.ArrayList;

public class ScrollDetectorManager extends AbsListViewScrollDetector {

    private static final int INTER_BUTTON_ANIMATION_DELAY = 100;
    private static ScrollDetectorManager instance;

    private ArrayList<FloatingActionButton> buttonList = new ArrayList<>();
    private ScrollDirectionListener mListener;

    public static ScrollDetectorManager getInstance() {
        // Lazy, unsynchronized creation; every caller shares one button list and listener.
        if (instance == null) {
            instance = new ScrollDetectorManager();
        }
        return instance;
    }

    public void setListener(ScrollDirectionListener scrollDirectionListener) {
        // Only one listener is kept; a new one replaces the old, and null silences it.
        this.mListener = scrollDirectionListener;
    }

    @Override
    public void onScrollDown() {
        for (int i = 0; i < buttonList.size(); i++) {
            FloatingActionButton fab = buttonList.get(i);
            fab.show();
        }
        if (mListener != null) {
            mListener.onScrollDown();

        }
    }

    @Override
    public void onScrollUp() {
        for (int i = 0; i < buttonList.size(); i++) {
            FloatingActionButton fab = buttonList.get(i);
            fab.hide();
        }
        if (mListener != null) {
            mListener.onScrollUp();

        }
    }

    public void addButton(FloatingActionButton button) {
        boolean exist = false;
        for (int i = 0; i < buttonList.size(); i++) {
            FloatingActionButton added = buttonList.get(i);
            // Duplicates are judged by equals, so a button added twice is kept once; nothing here
            // removes buttons.
            if (added.equals(button)) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            buttonList.add(button);
        }
    }
}
