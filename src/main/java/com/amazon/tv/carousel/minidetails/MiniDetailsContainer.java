/*
 * Holds the mini-details views for a list item: one view, or two when cross-fading is enabled in
 * LauncherLibrarySettings. The views are inflated either on the caller's thread or on the
 * long-lived background executor. They are then handed to setViews and added as children only once
 * every slot is filled and the optional callback allows it. Alpha, visibility and layer type are
 * stored per slot in arrays, so values set before the children exist are applied later by
 * attachChildren. Public index arguments wrap by modulo the view count, and key presses go only to
 * the first fully visible child.
 */
package com.amazon.tv.carousel.minidetails;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.amazon.tv.LauncherLibrarySettings;
import com.amazon.tv.concurrent.AsyncTaskManager;
import com.amazon.tv.concurrent.TaskType;
import com.amazon.tv.view.FrameLayoutLTR;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class MiniDetailsContainer extends FrameLayoutLTR {

    private CanAttachChildrenCallback mCanAttachChildrenCallback;
    private OnChildrenAttachedListener mOnChildrenAttachedListener;
    /**
     * Weak, so this container does not keep the listener alive; setViews reads it and passes it to
     * each new view.
     */
    private WeakReference<IMiniDetailsListener> mInitialListener;

    /**
     * Inflates the layout off the UI thread; onPostExecute then runs setViews on the UI thread,
     * where attaching children takes place.
     */
    private class InflateTask extends AsyncTask<Integer, Void, View[]> {

        @Override
        protected View[] doInBackground(Integer... params) {
            return inflateViews(params[0]);
        }

        @Override
        protected void onPostExecute(View[] result) {
            setViews(result);
        }
    }

    public interface CanAttachChildrenCallback {
        boolean canAttachMiniDetailsChildren();
    }

    public interface OnChildrenAttachedListener {
        /**
         * This is called the first time the mini details content actually becomes attached to the list
         * and therefore drawn
         */
        void onChildrenAttached();
    }

    private boolean mAttachedToWindow = false;
    private boolean mChildrenAttached = false;

    /**
     * Fixed at construction: 2 when cross-fading, otherwise 1, and every per-slot array below has
     * this length.
     */
    private final int mViewCount;

    private View[] mViews;
    /**
     * Values stored per slot while no child exists, then applied when attachChildren adds the
     * views.
     */
    private final float[] mViewAlpha;
    private final int[] mViewVisibility;
    private final int[] mViewLayerType;

    /**
     * Set the one time use for this container in the list, this is useful to make sure
     * that we catch all state changes of the mini details
     *
     * @param onChildrenAttachedListener - the listener to be set
     */
    public void setOnChildrenAttachedListener(OnChildrenAttachedListener onChildrenAttachedListener) {
        mOnChildrenAttachedListener = onChildrenAttachedListener;
    }

    public void setCanAttachChildrenCallback(CanAttachChildrenCallback canAttachChildrenCallback) {
        mCanAttachChildrenCallback = canAttachChildrenCallback;
    }

    private View[] inflateViews(int layoutId) {
        View[] viewContainers = new View[mViewCount];
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        for (int viewIndex = 0; viewIndex < mViewCount; ++viewIndex) {
            // Inflates with this container as the parent for layout params, but does not attach;
            // attachChildren adds the views later.
            viewContainers[viewIndex] = layoutInflater.inflate(layoutId, this, false);
        }
        return viewContainers;
    }

    public boolean areChildrenAttached() {
        return mChildrenAttached;
    }

    private boolean canAttachMiniDetailsChildren() {
        // With no callback set, attaching is always allowed.
        return (null == mCanAttachChildrenCallback) || mCanAttachChildrenCallback.canAttachMiniDetailsChildren();
    }

    private boolean areChildrenReadyToBeAttached() {
        boolean canBeAttach = true;
        // Any slot still null, for example while the async inflation is running, blocks attaching.
        for (int viewIndex = 0; viewIndex < mViewCount; ++viewIndex) {
            if (null == mViews[viewIndex]) {
                canBeAttach = false;
                break;
            }
        }
        return canBeAttach;
    }

    /**
     * Runs at most once per container: it needs every slot filled and the callback's permission.
     * It then replaces all children with the stored views and applies their saved alpha and layer
     * type, or visibility without cross-fade. The attached listener fires once and is then
     * cleared.
     */
    public void attachChildren() {
        if (!mChildrenAttached && areChildrenReadyToBeAttached()) {
            if (canAttachMiniDetailsChildren()) {
                mChildrenAttached = true;
                removeAllViews();
                for (int viewIndex = 0; viewIndex < mViews.length; ++viewIndex) {
                    View view = mViews[viewIndex];
                    addView(view);
                    if (LauncherLibrarySettings.getInstance().getCrossFadeMiniDetails()) {
                        setViewAlphaImpl(view, mViewAlpha[viewIndex]);
                        setViewLayerTypeImpl(view, mViewLayerType[viewIndex]);
                    } else {
                        setViewVisibilityImpl(view, mViewVisibility[viewIndex]);
                    }
                }
                if (null != mOnChildrenAttachedListener) {
                    mOnChildrenAttachedListener.onChildrenAttached();
                    mOnChildrenAttachedListener = null;
                }
            }
        }
    }

    public MiniDetailsContainer(Context context, AttributeSet attrs) {
        this(context, attrs, -1 /*don't apply style to the exposed public constructor*/);
    }

    public MiniDetailsContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final LauncherLibrarySettings launcherLibrarySettings = LauncherLibrarySettings.getInstance();
        // Read once here, so changing the setting later does not resize the arrays.
        mViewCount = launcherLibrarySettings.getCrossFadeMiniDetails() ? 2 : 1;
        mViews = new View[mViewCount];
        mViewAlpha = new float[mViewCount];
        mViewLayerType = new int[mViewCount];
        Arrays.fill(mViewLayerType, View.LAYER_TYPE_NONE);
        mViewVisibility = new int[mViewCount];
        // Slots start hidden until a caller shows them.
        Arrays.fill(mViewVisibility, View.INVISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mAttachedToWindow = true;

        //sync state
        for (int viewIndex = 0; viewIndex < getChildCount(); ++viewIndex) {
            View child = getChildAt(viewIndex);
            setViewLayerTypeImpl(child, mViewLayerType[viewIndex]);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mAttachedToWindow = false;
    }

    /**
     * With async true, setViews runs later on the UI thread from InflateTask; without it, views
     * are inflated and attached before this returns.
     */
    void setLayoutId(int layoutId, boolean async) {
        if (async) {
            new InflateTask().executeOnExecutor(AsyncTaskManager.getExecutor(TaskType.LONG_LIVED), layoutId);
        } else {
            setViews(inflateViews(layoutId));
        }
    }

    public void setLayoutId(int layoutId) {
        setLayoutId(layoutId, false);
    }

    public int getViewCount() {
        return mViewCount;
    }

    public void setViews(View[] views) {

        // Rejects arrays whose length differs from the view count, for example 1 view when
        // cross-fading needs 2.
        if (views.length != mViewCount) {
            throw new IllegalArgumentException("Incorrect number of mini details views");
        }

        for (int viewIndex = 0; viewIndex < mViewCount; ++viewIndex) {
            if (!(views[viewIndex] instanceof IMiniDetailsView)) {
                throw new IllegalArgumentException("Incorrect mini details view type");
            }
            mViews[viewIndex] = views[viewIndex];
            ((IMiniDetailsView)mViews[viewIndex]).setListener(mInitialListener.get());
            // Each new view starts hidden, by alpha 0 or by INVISIBLE depending on the mode.
            if (LauncherLibrarySettings.getInstance().getCrossFadeMiniDetails()) {
                mViews[viewIndex].setAlpha(0f);
            } else {
                mViews[viewIndex].setVisibility(View.INVISIBLE);
            }
        }

        // Attaching may still be put off here if the callback refuses; callers can retry with
        // attachChildren.
        attachChildren();
    }

    public View[] getViews() {
        return mViews;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // If we're becoming invisible reset state
        if (visibility != View.VISIBLE) {
            for (int index = 0; index < getChildCount(); ++index) {
                hideView(index);
            }
        }
    }

    /**
     * Hides a slot by the same mechanism the mode uses to show it, and also drops the layer type
     * to none when cross-fading.
     */
    public void hideView(int index) {
        if (LauncherLibrarySettings.getInstance().getCrossFadeMiniDetails()) {
            setViewAlpha(index, 0f);
            setViewLayerType(index, View.LAYER_TYPE_NONE);
        } else {
            setViewVisibility(index, View.INVISIBLE);
        }
    }

    private boolean isViewFullyVisible(View view) {
        if (LauncherLibrarySettings.getInstance().getCrossFadeMiniDetails()) {
            // Only an alpha of exactly 1 counts, so a view part-way through a cross-fade receives
            // no keys.
            return view.getAlpha() == 1f;
        } else {
            return view.getVisibility() == View.VISIBLE;
        }
    }

    public View getView(int index) {
        // Example: with 2 views, index 5 maps to child 1; returns null before the children are
        // attached.
        return getChildAt(index % mViewCount);
    }

    /**
     * Negative indexes give 0; if the child is not attached yet, the stored value is returned
     * instead.
     */
    public float getViewAlpha(int index) {
        if (index < 0) {
            return 0;
        }
        int viewIndex = index % mViewCount;
        View view = getChildAt(viewIndex);
        if (null != view) {
            return view.getAlpha();
        }
        return mViewAlpha[viewIndex];
    }

    /**
     * Negative indexes are ignored; the value is stored for the slot so attachChildren and
     * onAttachedToWindow can apply it later.
     */
    public void setViewLayerType(int index, int layerType) {
        if (index < 0) {
            return;
        }
        int viewIndex = index % mViewCount;
        mViewLayerType[viewIndex] = layerType;
        View view = getChildAt(viewIndex);
        if (null != view) {
            setViewLayerTypeImpl(view, layerType);
        }
    }

    private void setViewLayerTypeImpl(View view, int layerType) {
        // Skips the call when the type is already set, avoiding a needless layer rebuild.
        if (view.getLayerType() != layerType) {
            view.setLayerType(layerType, null);
        }
    }

    public void setViewVisibility(int index, int visibility) {
        if (index < 0) {
            return;
        }
        int viewIndex = index % mViewCount;
        mViewVisibility[viewIndex] = visibility;
        View view = getChildAt(viewIndex);
        if (null != view) {
            setViewVisibilityImpl(view, visibility);
        }
    }

    private void setViewVisibilityImpl(View view, int visibility) {
        view.setVisibility(visibility);
    }

    public void setViewAlpha(int index, float alpha) {
        if (index < 0) {
            return;
        }
        int viewIndex = index % mViewCount;
        mViewAlpha[viewIndex] = alpha;
        View view = getChildAt(viewIndex);
        if (null != view) {
            setViewAlphaImpl(view, alpha);
        }
    }

    private static void setViewAlphaImpl(View view, float alpha) {
        view.setAlpha(alpha);
        // Alpha below one 8-bit step (1/255 ≈ 0.0039), such as 0.002, makes the view INVISIBLE, so
        // it draws nothing and has no effect on isViewFullyVisible.
        view.setVisibility(alpha < 1f/255f ? View.INVISIBLE : View.VISIBLE);
    }

    public boolean handleKeyDown(Context context, int keyCode, KeyEvent event, IMiniDetailsListener listener) {
        // Only pass along the key code to the visible mini details view
        boolean consumed = false;
        // Only the first fully visible child is asked; whatever it returns stops the loop.
        for (int viewIndex = 0; viewIndex < getChildCount(); ++viewIndex) {
            View view = getChildAt(viewIndex);
            if (isViewFullyVisible(view)) {
                consumed = ((IMiniDetailsView) view).handleKeyDown(context, keyCode, event, listener);
                break;
            }
        }
        // A down press is always reported as consumed, whether or not a view took it.
        if (!consumed && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Consume the event if none of the views do so that down does nothing
            consumed = true;
        }
        return consumed;
    }

    public void setInitialListener(IMiniDetailsListener listener) {
        mInitialListener = new WeakReference<IMiniDetailsListener>(listener);
    }

}
