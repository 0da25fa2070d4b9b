/*
 * Draws a watched-progress bar as a pooled view decoration: an empty bar nine-patch stretched over
 * the whole region, then a fill nine-patch covering the watched fraction from the left edge.
 * Instances come from a static pool through acquire() and go back through release(). Both
 * nine-patches are static and shared by every instance. They are decoded on first construction,
 * dropped by freeBitmapsAndDrawables(), and decoded again by the next draw.
 */
package com.amazon.tv.carousel.decorations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.amazon.tv.uilibrary.R;
import com.amazon.tv.util.FinitePool;

/**
 * A decoration that indicates the percentage of an item which has been watched
 */
public class WatchProgressDecoration extends ViewDecoration {

    /**
     * Created on the first getPool call and holds up to 10 instances; the context passed on that
     * first call is the one every later instance is built from.
     */
    private static FinitePool<WatchProgressDecoration> sPool;
    private static NinePatchDrawable sBarNinePatch;
    private static NinePatchDrawable sFillNinePatch;

    private boolean mIsVisible;
    private float mProgress = 0;
    private final Context mContext;

    private static FinitePool<WatchProgressDecoration> getPool(final Context context) {
        if (sPool == null) {
            sPool = new FinitePool<WatchProgressDecoration>(10, new FinitePool.Factory<WatchProgressDecoration>() {
                @Override
                public WatchProgressDecoration create() {
                    // Uses the application context, so pooled instances never keep the caller's
                    // context.
                    return new WatchProgressDecoration(context.getApplicationContext());
                }
            });
        }
        return sPool;
    }

    /**
     * Pair each acquire with release(), which hands the instance back to this pool.
     */
    public static WatchProgressDecoration acquire(Context context) {
        return getPool(context).acquire();
    }

    public WatchProgressDecoration(Context context) {
        mContext = context;
        ensureBitmapsAndDrawables(context);
    }

    /**
     * Sets the part watched, from 0 to 1; the bar is shown only when some of it was watched.
     */
    public void setProgress(float progress) {
        // The value is stored unclamped; draw limits the fill to the bar's right edge, and a value
        // of 0 or below hides the bar.
        mProgress = progress;
        mIsVisible = progress > 0;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas, Rect drawingRegion) {

        if (drawingRegion == null) {
            return;
        }

        if (!mIsVisible) {
            return;
        }

        // Re-decodes the nine-patches if freeBitmapsAndDrawables() has cleared them since
        // construction.
        ensureBitmapsAndDrawables(mContext);

        sBarNinePatch.setBounds(drawingRegion);
        sBarNinePatch.draw(canvas);

        // Example: a region 200 px wide with progress 0.25 gives a fill 50 px wide; with progress
        // 1.5 the 300 px result is cut back to the region's right edge by the next two lines.
        int fillWidth = (int) ((drawingRegion.right - drawingRegion.left) * mProgress);
        int potentialRight = drawingRegion.left + fillWidth;
        // This changes the right edge of the caller's Rect itself, not a copy.
        drawingRegion.right = (potentialRight > drawingRegion.right) ? drawingRegion.right : potentialRight;
        sFillNinePatch.setBounds(drawingRegion);
        sFillNinePatch.draw(canvas);
    }

    private static void ensureBitmapsAndDrawables(Context context) {
        // Both drawables are built together, so a null bar means the fill is also missing.
        if (sBarNinePatch == null) {
            Resources resources = context.getResources();
            //Read in the bitmap
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.content_related_progress_bar_empty);

            //Create a 9-patch and store it statically
            byte[] chunk = bitmap.getNinePatchChunk();
            sBarNinePatch = new NinePatchDrawable(resources, bitmap, chunk, new Rect(), null);

            bitmap = BitmapFactory.decodeResource(resources, R.drawable.content_related_progress_bar_fill);
            chunk = bitmap.getNinePatchChunk();
            sFillNinePatch = new NinePatchDrawable(resources, bitmap, chunk, new Rect(), null);
        }
    }

    /**
     * The next construction or draw decodes both bitmaps again.
     */
    public static void freeBitmapsAndDrawables() {
        sBarNinePatch = null;
        sFillNinePatch = null;
    }

    @Override
    public void release() {
        // Runs the superclass release before the instance goes back into the pool.
        super.release();
        getPool(mContext).release(this);
    }

}
