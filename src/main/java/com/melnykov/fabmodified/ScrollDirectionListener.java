/*
 * Receives scroll direction events forwarded by the shared scroll detector.
 */
package com.melnykov.fabmodified;

public interface ScrollDirectionListener {

    public abstract void onScrollDown();

    public abstract void onScrollUp();
}
