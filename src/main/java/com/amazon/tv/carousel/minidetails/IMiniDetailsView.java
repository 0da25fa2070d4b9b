/*
 * Defines what a MiniDetailsContainer asks of its root view: a listener to report to, and the
 * first say on key presses.
 */
package com.amazon.tv.carousel.minidetails;

import android.content.Context;
import android.view.KeyEvent;

/**
 * The root view of a mini details layout, hosted by a {@link MiniDetailsContainer}.
 */
public interface IMiniDetailsView {
    void setListener(IMiniDetailsListener listener);

    /**
     * @return true if the view consumed the key
     */
    boolean handleKeyDown(Context context, int keyCode, KeyEvent event, IMiniDetailsListener listener);
}
