package com.amazon.tv.carousel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.util.Log;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Adapter;

import com.amazon.android.graphics.drawable.DirectTextureDrawable;
import com.amazon.sics.IFileIdentifier;
import com.amazon.tv.animation.Animation;
import com.amazon.tv.animation.Arrive;
import com.amazon.tv.carousel.CarouselView;
import com.amazon.tv.carousel.CoverItemProvider;
import com.amazon.tv.carousel.ItemListListener;
import com.amazon.tv.carousel.MissingImageFactory;
import com.amazon.tv.carousel.OnCategoryChangeListener;
import com.amazon.tv.carousel.PagingView;
import com.amazon.tv.carousel.RegionOfInterest;
import com.amazon.tv.carousel.RegionOfInterestListener;
import com.amazon.tv.carousel.adapter.CarouselAdapter1D;
import com.amazon.tv.carousel.adapter.CarouselAdapter1DMode;
import com.amazon.tv.carousel.decorations.BannerDecoration;
import com.amazon.tv.carousel.decorations.ShadowDecoration;
import com.amazon.tv.carousel.decorations.ViewDecoration;
import com.amazon.tv.carousel.decorations.ViewDecorator;
import com.amazon.tv.concurrent.AsyncTaskManager;
import com.amazon.tv.concurrent.TaskType;
import com.amazon.tv.sics.ImageManager;
import com.amazon.tv.sics.SICSCachingPolicy;
import com.amazon.tv.uilibrary.R;
import com.amazon.tv.util.Releasable;
import com.amazon.tv.util.SicsObserver;
import com.amazon.tv.util.Utils;
import com.amazon.tv.view.DimmingColorFilter;
import com.amazon.tv.view.FocusedShimmerGradient;
import com.amazon.tv.view.FocusedShimmerView;
import com.amazon.tv.view.ViewLTR;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * View that draws a content cover, or a stack or collage of covers, with decorations added
 * through its {@link ViewDecorator}.
 */
@SuppressLint("ViewConstructor")
public class DecoratedCoverView extends ViewLTR implements
        PagingView,
        ICarouselItemView,
        Releasable {

    /**
     * Tag for log output; derived from the class name, so it follows a rename.
     */
    private static final String TAG = DecoratedCoverView.class.getSimpleName();

    /**
     * Makes the software-canvas warning in onDraw fire at most once per process, not once per
     * frame.
     */
    private static boolean sNonHwAcceleratedRenderingLogged;
    private static NinePatchDrawable sStackShadowDrawable;
    private static float sShadowWidth;
    private static ShadowDecoration sDummyShadowDecoration;
    /**
     * Looked up by reflection once, at class load. It stays null when DirectTextureDrawable has no
     * such method, and the transparency check then falls back to reading the pixel buffer.
     */
    private static Method sFullyTransparent22Method;

    private static float sDefaultOtherCoverWidth;

    /**
     * When an image is drawn over the app icon background, reduce the image size by this
     * amount.
     */
    private static float sAppIconReductionAmount = 0.9f;
    private static Future<Drawable> sAppIconBackgroundFuture;
    /**
     * Shared by every instance. onMeasure subtracts it from the measure spec and adds it back to
     * the result, and setupCoverBounds offsets the cover by it.
     */
    private static Rect sViewPadding = new Rect();

    static {
        try {
            sFullyTransparent22Method =
                    DirectTextureDrawable.class.getDeclaredMethod("fullyTransparent22");
        } catch (Exception e) {
            sFullyTransparent22Method = null;
            Log.d(TAG, "DirectTextureDrawable.fullyTransparent22 fast path unavailable");
        }
    }

    private Rect mCoverBounds;
    private Rect mCachedCoverBounds;

    protected CarouselAdapter1D<?> mStackAdapter;
    protected CoverItemProvider<?> mItem;

    protected ScaleType mScaleType;

    private int mStackSize;
    private int mAdapterIndex;
    private boolean mSelected;
    private float mDefaultCoverWidth;

    private DimmingColorFilter mDimmingColorFilter;

    private StackDataSetObserver mDataSetObserver;

    private ImageManager mImageManager;
    private ImageManager.UrlParams mImageUrlParams;
    private RegionOfInterest mRegionOfInterest;

    // For each item in our adapter, store the following:
    // 1. the drawable if we have one
    // 2. the SICS observer for its image
    // 3. the bounds we last applied to our drawable
    // 4. the matrix that transforms from our cover bounds to the drawable bounds
    // 4'. the boolean that indicates if the image is scale down to accomodate for the app icon
    private static class ImageData {

        /**
         * Null until the observer delivers an image; hideImage resets it to null.
         */
        public Drawable drawable;
        public DCVSicsObserver sicsObserver;
        /**
         * In FIT_XY this is the cell rect in view space. In CENTER_CROP it is (0, 0, intrinsic
         * width, intrinsic height), and imageTransform maps it into the cell.
         */
        public Rect drawableBounds;
        public Matrix imageTransform;
        public boolean scaleDownImage;

        public ImageData(Drawable drawable, DCVSicsObserver sicsObserver, Rect drawableBounds,
                         Matrix imageTransform, boolean scaleDownImage) {
            this.drawable = drawable;
            this.sicsObserver = sicsObserver;
            this.drawableBounds = drawableBounds;
            this.imageTransform = imageTransform;
            this.scaleDownImage = scaleDownImage;
        }
    }

    /**
     * Keeps the stack in step with its adapter. A content change can alter the count, so the count
     * is refreshed before the images are rebound; invalidation only rebinds.
     */
    private class StackDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            updateItemCount();
            updateImage();
        }

        @Override
        public void onInvalidated() {
            updateImage();
        }
    }

    private class DCVSicsObserver extends SicsObserver {

        /**
         * List of images, used to determine to what internal data structure this image data
         * should be placed.
         */
        private final ArrayList<ImageData> mObserverImageDataList;
        private final int mStackIndex;
        private final boolean mIsMissingImageBackground;

        /**
         *
         * @param imageManager SICS image manager to observe.
         * @param stackIndex Index of image within the stack.
         */
        public DCVSicsObserver(
                ImageManager imageManager, int stackIndex, boolean isMissingImageBackground) {
            super(imageManager);
            mStackIndex = stackIndex;

            // Picks the list that showImage and hideImage write into. A background observer never
            // touches the main cover slots.
            mObserverImageDataList = isMissingImageBackground ? mMissingImageBackgroundImageData
                    : mImageData;

            mIsMissingImageBackground = isMissingImageBackground;
        }

        @Override
        protected boolean showImage() {
            // Returns false when no drawable is ready yet. In that case the slot is left unchanged
            // rather than cleared.
            Drawable drawable = getObservingImage().getDrawable();
            if (drawable != null) {
                DecoratedCoverView.this.setImageDrawable(drawable, mStackIndex, mIsMissingImageBackground);
            }

            return drawable != null;
        }

        @Override
        protected void hideImage() {
            DecoratedCoverView.this.setImageDrawable(null, mStackIndex, mIsMissingImageBackground);
        }
    }

    private BannerDecoration mMissingImageDecoration;

    private ArrayList<ImageData> mImageData;

    private ArrayList<ImageData> mMissingImageBackgroundImageData;

    private MissingImageFactory mMissingImageFactory;

    private int mMaxImages;
    private SICSCachingPolicy mCachingPolicy;
    private Rect mTempDrawableBounds;
    private Resources mResources;

    private boolean mDelayFocusAnimation;

    private ShadowDecoration mShadowDecoration;

    private int mRevealedSpacing;
    private int mCollapsedSpacing;

    private ViewDecorator mDecorator;

    private Animation mFadeInAnimation;
    private boolean mFadeInAnimPending;
    private boolean mRequestFadeIn;

    /**
     * Needed for {@link #release}.
     */
    private boolean mIsReleased;

    /**
     * Scale Type enumeration which defines what scaling types may be to setup the drawable.
     * <p/>
     * {@link ScaleType#FIT_XY}
     * {@link ScaleType#CENTER_CROP}
     */
    public enum ScaleType {
        FIT_XY,
        CENTER_CROP
    }


    @Override
    protected boolean verifyDrawable(Drawable who) {
        /* Accept any non-null drawable so that invalidations from the cover images reach
         * this view.
         */
        return super.verifyDrawable(who) || (who != null);
    }

    @Override
    public void release() {
        // From here on invalidate, requestLayout and the carousel requests do nothing, until
        // setItem, updateImage or refreshImages clear the flag.
        mIsReleased = true;

        // Only the first mStackSize slots hold observers that may still be registered.
        for (int i = 0; i < mStackSize; i++) {
            mImageData.get(i).sicsObserver.deregisterImageObservation();
            mMissingImageBackgroundImageData.get(i).sicsObserver.deregisterImageObservation();
        }

        if (mFadeInAnimation != null) {
            mFadeInAnimation.release();
            mFadeInAnimation = null;
        }
    }

    /**
     * Configure 2D lists as needed to render shadows off of the current cover.
     * <p/>
     * @param use2DListShadows True if we should 2D shadows, false for 1D.
     */
    public void setUse2dListShadows(boolean use2DListShadows) {
        mShadowDecoration.setUse2dListShadows(use2DListShadows);
    }

    public void setScaleType(ScaleType scaleType) {
        if (scaleType != mScaleType) {
            mScaleType = scaleType;
            // Transforms depend on the scale type, so they are rebuilt before the layout request.
            updateAllImageTransforms();
            requestCarouselUpdate();
        }
    }

    /**
     * Update the {@link #mDefaultCoverWidth}.
     * <p/>
     * Used to size the cover when no drawable is available.
     *
     * @param defaultCoverWidth
     */
    public void setDefaultCoverWidth(float defaultCoverWidth) {
        mDefaultCoverWidth = defaultCoverWidth;
        requestCarouselUpdate();
    }

    public ScaleType getScaleType() {
        return mScaleType;
    }

    /**
     * Update the cover with a new drawable.
     * <p/>
     * @param drawable
     */
    public void setImageDrawable(Drawable drawable,
                                 int index,
                                 boolean isMissingImageBackground) {

        // Decides between a full carousel relayout and a plain invalidate at the end.
        boolean layoutNeeded = false;

        ImageData targetImageData = isMissingImageBackground
                ? mMissingImageBackgroundImageData.get(index) : mImageData.get(index);

        // Null replacing null changes nothing and is ignored.
        if (drawable != null || targetImageData.drawable != null) {

            Drawable oldDrawable = targetImageData.drawable;
            // Only the front cover starts the fade-in. mRequestFadeIn is set by onDraw when it
            // drew with no front drawable, so a cover that arrives after a blank frame fades in,
            // while a cover already on screen does not.
            if (drawable != null
                && (index == 0)
                && mRequestFadeIn) {

                mRequestFadeIn = false;
                mFadeInAnimPending = true;
                // Forces a relayout even when the same drawable is set again, so the pending
                // fade-in gets a frame in which to start.
                layoutNeeded = true;
            } else {
                layoutNeeded |= (drawable != oldDrawable);
            }

            targetImageData.drawable = drawable;
            CoverItemProvider<?> item = getCoverItemProvider(index);

            // The app-icon framing is only considered when the item asks for it. Any other
            // drawable clears the flag, so it never carries over from an earlier image.
            if (item != null && item.scaleSemiTransparentImageDown()) {
                targetImageData.scaleDownImage =
                        checkIfDrawableHasTransparentPixel(targetImageData.drawable);
            } else {
                targetImageData.scaleDownImage = false;
            }
            // Background images get no transform; onDraw centres them at their intrinsic size.
            if (!isMissingImageBackground) {
                updateImageTransform(targetImageData, index);
            }

            if (targetImageData.drawable != null) {
                // New drawables pick up the current dim and fade state at once, rather than
                // waiting for the next filter change.
                targetImageData.drawable.setColorFilter(
                        mDimmingColorFilter.getColorFilter(getFadeInAlpha()));
            }

            if (layoutNeeded) {
                requestCarouselUpdate();
            } else {
                invalidate();
            }

            // The parent carousel is invalidated in both branches, because it may draw on behalf
            // of this cover.
            requestCarouselInvalidate();
        }
    }

    /*
     * If possible, check if the incoming drawable has any pixels at 2x2 coordinate
     * with an eight bit alpha of zero. This would imply that the image block has
     * alpha which may require the cover image to be scaled down.
     *
     * Returns true if the drawable has a transparent pixel there.
     */
    private boolean checkIfDrawableHasTransparentPixel(Drawable drawable) {

        boolean hasTransparentPixel = false;
        if (drawable != null) {

            // Only DirectTextureDrawable and BitmapDrawable are inspected; any other drawable
            // counts as having no transparent pixel.
            if (drawable instanceof DirectTextureDrawable) {

                DirectTextureDrawable directDrawable = (DirectTextureDrawable) drawable;
                boolean checkedByFastPath = false;

                if (sFullyTransparent22Method != null) {
                    try {
                        // Fast path. If the call throws, checkedByFastPath stays false and the
                        // buffer is read below.
                        hasTransparentPixel =
                                (Boolean) sFullyTransparent22Method.invoke(directDrawable);
                        checkedByFastPath = true;
                    } catch (Exception e) {
                        Log.e(TAG, "Error invoking DirectTextureDrawable.fullyTransparent22", e);
                    }
                }

                // An opaque texture is never read, and the result stays false.
                if (!checkedByFastPath && directDrawable.hasAlpha()) {

                    int pixelFormat = directDrawable.getTexture().getPixelFormat();
                    int pixelStride = directDrawable.getPixelStride();
                    int firstLineStride = directDrawable.getByteStride();
                    int channelPixelStride = firstLineStride / pixelStride;

                    // The buffer is locked only for the one read and unlocked right after it.
                    ByteBuffer pixelBuffer = directDrawable.lockBuffer();
                    int pixel = getPixel(pixelBuffer,
                            (channelPixelStride * 2) + (firstLineStride * 2),
                            pixelFormat);
                    directDrawable.unlockBuffer();

                    hasTransparentPixel = isPixelFullyTransparent(pixel, pixelFormat);
                }
            } else if (drawable instanceof BitmapDrawable) {

                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap drawableAsBitmap = bitmapDrawable.getBitmap();

                // Bitmaps need at least 3×3 pixels so that (2, 2) exists; smaller or opaque
                // bitmaps count as not transparent.
                if (drawableAsBitmap.hasAlpha()
                    && drawableAsBitmap.getHeight() > 2
                    && drawableAsBitmap.getWidth() > 2) {

                    // getPixel gives ARGB, whose alpha is the top byte.
                    hasTransparentPixel = Color.alpha(drawableAsBitmap.getPixel(2, 2)) == 0;
                }
            }
        }

        return hasTransparentPixel;
    }

    /*
     * Returns the pixel at the requested byte offset {@code byteOffset}, or -1 if the
     * pixel format is not supported.
     */
    private int getPixel(ByteBuffer buffer, int byteOffset, int pixelFormat) {

        int pixel;
        // Only RGBA_8888 is read. Other formats give -1, and isPixelFullyTransparent reports false
        // for them.
        switch(pixelFormat) {

            case PixelFormat.RGBA_8888:
                pixel = buffer.getInt(byteOffset);
                break;

            default:
                pixel = -1;
                break;
        }
        return pixel;
    }

    /*
     * Returns true if the required pixel is fully transparent, else false when it is either
     * partially or full opaque.
     */
    private boolean isPixelFullyTransparent(int pixel, int pixelFormat) {

        boolean isPixelTransparent;

        switch(pixelFormat) {

            case PixelFormat.RGBA_8888:
                // The alpha byte of RGBA_8888 read as one int is taken from the lowest 8 bits.
                isPixelTransparent = (pixel & 0xff) == 0;
                break;

            default:
                isPixelTransparent = false;
                break;
        }

        return isPixelTransparent;
    }

    protected boolean isStack() {

        return mItem != null && mItem.isStack();
    }

    private boolean isCollage() {

        return mItem != null && mItem.isCollage();
    }

    @Override
    public Adapter getAdapter() {

        return mStackAdapter;
    }

    @Override
    public void refreshImages() {

        refreshImages(false);
    }

    public void refreshImages(boolean onlyIfDrawableIsNull) {

        mIsReleased = false;
        // With the flag set, an update runs only while the front cover has no drawable. That
        // avoids reloading covers that are already shown.
        if (!onlyIfDrawableIsNull || mImageData.get(0).drawable == null) {

            updateImage();
        }
    }

    public CoverItemProvider<?> getItem() {
        return mItem;
    }

    /**
     * When releaseData is false, observers stay registered, so a following updateImage can
     * re-point them without losing a shown image.
     */
    private void clearItemInternal(boolean releaseData) {

        if (releaseData) {

            for (int i=0; i<mStackSize; i++) {

                mImageData.get(i).sicsObserver.deregisterImageObservation();
                mMissingImageBackgroundImageData.get(i).sicsObserver.deregisterImageObservation();
            }
        }

        if (mStackAdapter != null) {

            mStackAdapter.unregisterDataSetObserver(mDataSetObserver);
            mStackAdapter = null;
        }
        mItem = null;
        // -1 means "no adapter position", and canShowImage then always lets the image show.
        mAdapterIndex = -1;
        mStackSize = 0;

        mFadeInAnimPending = false;
        removeAllInternalDecorations();
    }

    public void setItem(CoverItemProvider<?> item) {

        setItem(item, -1);
    }

    /**
     * Order matters. The slot count must be known before holders are created, holders must exist
     * before the count indexes them, and the URL params must be set before updateImage resolves
     * file identifiers.
     */
    public void setItem(CoverItemProvider<?> item, int adapterIndex) {

        mIsReleased = false;

        clearItemInternal(false);
        mItem = item;
        mAdapterIndex = adapterIndex;
        mStackAdapter = (isStack() || isCollage()) ? item.getStackAdapter() : null;
        if (mStackAdapter != null) {

            mStackAdapter.registerDataSetObserver(mDataSetObserver);
        }
        updateMaxImages();
        updateImageDataHolders();
        updateItemCount();
        updateImageUrlParams();
        updateImage();
        updateContentDescription();
    }

    private void updateMaxImages() {

        // A collage has four quadrants; otherwise the stack shows at most three covers, matching
        // getDefaultStackSize.
        mMaxImages = isCollage() ? 4 : getDefaultStackSize();
    }

    private void updateImageDataHolders() {

        // The lists only grow, never shrink. Every index below mMaxImages stays valid after a
        // switch from collage (4) back to stack (3).
        for (int i=mImageData.size(); i<mMaxImages; i++) {

            mImageData.add(new ImageData(
                    null,
                    new DCVSicsObserver(mImageManager, i, false),
                    null,
                    null,
                    false
            ));

            mMissingImageBackgroundImageData.add(new ImageData(
                    null,
                    new DCVSicsObserver(mImageManager, i, true),
                    null,
                    null,
                    false
            ));
        }
    }

    private void updateImageUrlParams() {

        // Only the two carousel variants are swapped. Any other URL params are passed to the
        // caching policy unchanged.
        if (mImageUrlParams == ImageManager.UrlParams.FOR_CAROUSEL && isCollage()) {

            mImageUrlParams = ImageManager.UrlParams.FOR_CAROUSEL_COLLAGE;
        } else if (mImageUrlParams == ImageManager.UrlParams.FOR_CAROUSEL_COLLAGE && !isCollage()) {

            mImageUrlParams = ImageManager.UrlParams.FOR_CAROUSEL;
        }
        mCachingPolicy.setImageUrlParams(mImageUrlParams);
    }

    public void updateItemCount() {

        if (isStack() || isCollage()) {

            // Capped at mMaxImages, so the loops over mStackSize never index past the slot lists.
            mStackSize = mStackAdapter != null ? Math.min(mStackAdapter.getCount(), mMaxImages) : 0;
        } else {

            mStackSize = (mItem != null) ? 1 : 0;
        }
    }

    public void updateImage() {

        mIsReleased = false;

        removeMissingImageDecorations();
        // Stacks refresh the caching policy before each stack item's identifier is resolved.
        if (isStack()) {

            mCachingPolicy.update();
        }

        // Create all the images to be displayed.
        for (int i=0; i<mStackSize; i++) {

            CoverItemProvider<?> item = getCoverItemProvider(i);

            IFileIdentifier image = (item != null)
                    ? Utils.getFileIdentifier(item, mImageUrlParams)
                    : null;

            // No item or no identifier: both observers are dropped. An item with no identifier
            // still gets the placeholder image.
            if (item == null || image == null) {

                mImageData.get(i).sicsObserver.deregisterImageObservation();
                mMissingImageBackgroundImageData.get(i).sicsObserver.deregisterImageObservation();
                if (item != null) {

                    setMissingImage(item, mImageData.get(i));
                }
            } else {

                // The placeholder goes in the main slot, and the real image is observed into the
                // background slot, where onDraw draws it centred behind the placeholder.
                if (item.showMissingImage()) {

                    setMissingImage(item, mImageData.get(i));

                    DCVSicsObserver missingImageBackgroundObserver =
                            mMissingImageBackgroundImageData.get(i).sicsObserver;
                    missingImageBackgroundObserver.observeImageState(image);
                } else {

                    mMissingImageBackgroundImageData.get(i).sicsObserver.deregisterImageObservation();

                    DCVSicsObserver observer = mImageData.get(i).sicsObserver;
                    observer.observeImageState(image);
                    // isImageLoaded checks every slot, so one empty slot triggers a load request
                    // for this item.
                    if (!isImageLoaded()) {

                        mImageManager.loadImage(image);
                    }
                }
            }
        }

        // Cancel observing for secondary images that may be shown but aren't relevant for the
        // current view.
        for (int i = mStackSize; i < mMaxImages; i++) {

            DCVSicsObserver observer = mImageData.get(i).sicsObserver;
            observer.deregisterImageObservation();
        }

        requestCarouselUpdate();
    }

    /*
     * Updates the color filter for our decorator and covers so that it matches the current
     * fade in, dimmed state.
     */
    protected void updateColorFilters() {

        // Reapply the color filter on our decorations and covers
        ColorFilter decoratorColorFilter = mDecorator.getColorFilter();
        ColorFilter newColorFilter = mDimmingColorFilter.getColorFilter(getFadeInAlpha());
        // The filter is compared by identity, and an unchanged filter object skips the walk over
        // all drawables.
        if (decoratorColorFilter != newColorFilter) {

            mDecorator.setColorFilter(newColorFilter);
            for (int i = mStackSize - 1; i >= 0; i--) {

                ImageData toRender = mImageData.get(i);
                Drawable toRenderDrawable = toRender.drawable;
                if (toRenderDrawable != null) {

                    toRenderDrawable.setColorFilter(newColorFilter);
                }
                
                toRenderDrawable = mMissingImageBackgroundImageData.get(i).drawable;
                if (toRenderDrawable != null) {
                
                    toRenderDrawable.setColorFilter(newColorFilter);
                }
            }
        }
    }

    protected void updateAllImageTransforms() {

        for (int i = 0; i < mImageData.size(); i++) {

            ImageData targetImageData = mImageData.get(i);
            updateImageTransform(targetImageData, i);
        }
    }

    /*
     * Updates the transform for mapping the supplied drawable within the supplied ImageData's
     * drawableBounds.
     */
    protected void updateImageTransform(ImageData imageData, int index) {

        Drawable drawable = imageData.drawable;

        if (drawable == null) {

            imageData.imageTransform = null;
        } else {

            // Negative indices are clamped to 0, the front slot.
            getDrawableBounds(Math.max(0, index), drawable, mTempDrawableBounds);
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            int cellWidth = mTempDrawableBounds.right - mTempDrawableBounds.left;
            int cellHeight = mTempDrawableBounds.bottom - mTempDrawableBounds.top;

            Rect drawableBounds = imageData.drawableBounds;
            if (drawableBounds == null) {

                drawableBounds = new Rect();
                imageData.drawableBounds = drawableBounds;
            }

            if (mScaleType == ScaleType.FIT_XY) {

                drawableBounds.set(mTempDrawableBounds);
                imageData.imageTransform = null;
            } else {

                drawableBounds.set(0, 0, drawableWidth, drawableHeight);
                Matrix drawableTransform = imageData.imageTransform;
                if (drawableTransform == null) {

                    drawableTransform = new Matrix();
                } else {

                    drawableTransform.reset();
                }

                // Additional scale types here...
                if (mScaleType == ScaleType.CENTER_CROP) {

                    float scale;
                    float dx, dy;

                    float startX = mTempDrawableBounds.left;
                    float startY = mTempDrawableBounds.top;

                    // Scale by height or width, and center.
                    if (drawableWidth * cellHeight > cellWidth * drawableHeight) {

                        scale = (float) cellHeight / (float) drawableHeight;
                        dx = startX + ((cellWidth - drawableWidth * scale) * 0.5f);
                        dy = startY;
                    } else {

                        scale = (float) cellWidth / (float) drawableWidth;
                        dx = startX;
                        dy = startY + ((cellHeight - drawableHeight * scale) * 0.5f);
                    }

                    drawableTransform.setScale(scale, scale);
                    // Translation is rounded to whole pixels (+0.5 then truncate) so the cover
                    // edges stay sharp.
                    drawableTransform.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                }

                imageData.imageTransform = drawableTransform;
            }
        }
    }

    /*
     * Computes the bounds each stacked drawable should be drawn into. You can always assume that
     * {@code mCoverBounds} is up to date when this is called. Takes a drawable as a parameter
     * because you can't assume the first drawable is still in mImageData. Put another way, if we
     * clear the first drawable, we won't be able to figure out how much width it occupied to set
     * the bounds.
     *
     * This function is also responsible for deciding when cells can overlap (and is further
     * constrained by the size computed in {@link #onMeasure(int, int)}).
     *
     * @param index The drawable's position in the stack, starting at 0.
     * @param cellBounds The associated rect for the drawable. Will be set to the appropriate
     *                   cell bounds.
     */
    protected void getDrawableBounds(int index, Drawable drawable, Rect cellBounds) {

        if (isCollage()) {

            getDrawableBoundsForCollage(index, cellBounds);
        } else {

            float selectedAmount = getSelectedAmount();

            // Expand and contract the Spacing in proportion to the shrink length.
            // Order so that the front cover sits on top.
            int spacingSize =
                    mCollapsedSpacing + (int) (mRevealedSpacing * selectedAmount);
            int startX = spacingSize * index;
            // Slots are right-aligned. With 3 covers and spacing 20, index 1 ends at right - 20
            // and index 2 ends at right.
            int endX = mCoverBounds.right - (mStackSize - 1 - index) * spacingSize;

            // If the drawable is non-null, set us to its aspect ratio.
            if (drawable != null && index > 0) {

                int newWidth = (int)Math.ceil((float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight() * mCoverBounds.height());
                startX = endX - newWidth;
            } else {

                startX += mCoverBounds.left;
            }

            cellBounds.set(startX, mCoverBounds.top, endX, mCoverBounds.bottom);
        }
    }

    /**
     * A 2×2 grid, filled row by row. Example: a 300×400 cover gives 150×200 cells, and index 3 is
     * at (left+150, top+200). An odd width or height leaves the last pixel uncovered.
     */
    private void getDrawableBoundsForCollage(int index, Rect cellBounds) {

        int targetCellWidth = mCoverBounds.width()/2;
        int targetCellHeight = mCoverBounds.height()/2;
        int column = index % 2;
        int row = index / 2;
        int startX = mCoverBounds.left + targetCellWidth * column;
        int startY = mCoverBounds.top + targetCellHeight * row;
        int endX = startX + targetCellWidth;
        int endY = startY + targetCellHeight;

        cellBounds.set(startX, startY, endX, endY);
    }

    /**
     * Get the view decorator for this view. This will return the top level decorator,
     * after removing the internal decorations.
     * <p/>
     * This is identical to calling {@link #getDecorator(boolean)}, supplying true as the
     * parameter.
     * <p/>
     * @return The ViewDecorator for this view.
     */
    public ViewDecorator getDecorator() {

        return getDecorator(true);
    }

    /**
     * Get the view decorator representing this view. If the shouldRemoveInternalDecorators
     * parameter is set to false, the "top level" decorator will be returned. This is the decorator
     * given out by this view to all clients. Note, that it may contain references to any
     * number of internal decorators, but that this view is the owner of the top level
     * decorator.
     * <p/>
     * If the shouldRemoveInternalDecorators parameter is set to true, the top level decorator will
     * be returned after all of the internal decorators are removed.
     * <p/>
     * <b>A word of caution.</b> If you choose the remove the internal decorators, it is your
     * responsibility to re-add them when using the decorator view to add decorations.
     * <p/>
     * {@link ViewDecorator}
     * <p/>
     * @param shouldRemoveInternalDecorators True if the internal decorators should be removed.
     * @return The ViewDecorator for this view.
     */
    public ViewDecorator getDecorator(boolean shouldRemoveInternalDecorators) {

        if (shouldRemoveInternalDecorators) {
            // This also removes and releases the missing-image banner. Callers that ask for the
            // plain decorator lose it until the next setMissingImage.
            removeAllInternalDecorations();
        }
        return mDecorator;
    }

    /*
     * Dims the view. Returns true if the dimmed amount changed.
     */
    @Override
    public boolean setDimmedAmount(float amount) {

        boolean changed = mDimmingColorFilter.setDimmedAmount(amount);
        if (changed) {

            updateColorFilters();
            invalidate();
        }
        return changed;
    }

    @Override
    public float getDimmedAmount() {

        return mDimmingColorFilter.getDimmedAmount();
    }

    @Override
    public void setMode(CarouselAdapter1DMode mode) {

        switch (mode) {
            case ONE_D:
                setUse2dListShadows(false);
                break;

            case TWO_D:
                setUse2dListShadows(true);
                break;
        }
    }

    @Override
    public boolean setSelectAmount(float currentAmount) {

        mDecorator.setSelectAmount(currentAmount);
        if (mShadowDecoration.setSelectAmount(currentAmount)) {

            requestCarouselUpdate();
            return true;
        } else {

            return false;
        }
    }

    public float getSelectedAmount() {

        return mShadowDecoration.getSelectedAmount();
    }

    /**
     * Set the select amount to the amount provided. This method should only be used in a masked
     * mode when we are dealing with a 2D list. When in this mode, the {@link #setSelectAmount}
     * is not used due to the expansion of each drawable. Instead, we want to first calculate
     * the appropriate cell bounds and then set the alpha of the shadow.
     * <p/>
     * @param amount Select amount to set.
     */
    public void set2DSelectAmount(float amount) {

        // The changed result is ignored, and no layout is requested; the caller sets up the cell
        // bounds itself.
        mShadowDecoration.setSelectAmount(amount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - sViewPadding.left - sViewPadding.right;
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - sViewPadding.bottom - sViewPadding.top;


        Drawable firstDrawable = (mStackSize == 0) ? null : (mImageData.get(0).drawable);
        float aspectRatio = -1;
        if (firstDrawable != null) {

            aspectRatio = (float) firstDrawable.getIntrinsicWidth() / firstDrawable.getIntrinsicHeight();
        }

        int newWidth, newHeight;
        // If we have an exact size in both dimensions, use it.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {

            newWidth = widthSize;
            newHeight = heightSize;
        // If we have a width constraint, calculate its corresponding height.
        } else if (widthMode != MeasureSpec.UNSPECIFIED) {

            // If there's no aspect ratio, derive one from the default cover width.
            if (!(aspectRatio > 0)) {

                // With no drawable, the ratio is taken as if the cover were mDefaultCoverWidth
                // wide. Example: width 200, default 100 gives ratio 2, so height = 100.
                aspectRatio = (float) widthSize / mDefaultCoverWidth;
            }

            newWidth = widthSize;
            newHeight = (int) Math.ceil(widthSize / aspectRatio);
        } else if (heightMode != MeasureSpec.UNSPECIFIED) {

            // If there's no aspect ratio, derive one from the default cover width.
            if (!(aspectRatio > 0)) {

                aspectRatio = (float) mDefaultCoverWidth / heightSize;
            }

            newWidth = (int) Math.ceil(heightSize * aspectRatio);
            newHeight = heightSize;
        } else {

            // If Android is asking us without a static size, we just return a generic size of
            // the image assuming our parent is Android, not a carousel.
            if (firstDrawable == null) {

                newWidth = (int) mDefaultCoverWidth;
                newHeight = (int) mDefaultCoverWidth;
            } else {

                newWidth = firstDrawable.getIntrinsicWidth();
                newHeight = firstDrawable.getIntrinsicHeight();
            }
        }


        // Example: collapsed 10, revealed 20, selected 1 gives 30 px per extra cover, so a 3-stack
        // adds 60 px of width.
        float overlappedPerItem = mCollapsedSpacing + getSelectedAmount() * mRevealedSpacing;

        float numAdditionalWidths = Math.max(0, mStackSize-1);
        // Collages keep the cover size, and a stack with no front drawable is not widened.
        if (firstDrawable != null && !isCollage()) {

            newWidth += numAdditionalWidths * overlappedPerItem;
        }

        setupCoverBounds(newWidth, newHeight);

        newWidth += sViewPadding.left + sViewPadding.right;
        newHeight += sViewPadding.bottom + sViewPadding.top;

        // Compared before setMeasuredDimension overwrites the old size.
        boolean dimensionsChanged =
                (newWidth != getMeasuredWidth() || newHeight != getMeasuredHeight());
        setMeasuredDimension(newWidth, newHeight);

        // Update the image transforms in case the view has been measured with a different size
        // since our last update
        updateAllImageTransforms();

        // This doesn't necessarily trigger draw if the view is the same as the last time it was
        // drawn, since we move the view sizes as they get scrolled on and off screen.
        invalidate();

        // The shimmer is laid out to mCoverBounds, so it is replayed after a size change or after
        // a play that was deferred because images were not loaded.
        if ((mDelayFocusAnimation || dimensionsChanged) && isImageLoaded()) {

            mDelayFocusAnimation = false;
            playFocusedAnimation();
        }
    }

    private boolean canShowImage(CoverLoadPolicy coverPolicy) {

        // Shows the image when there is no adapter index or no left-to-right policy. Otherwise the
        // policy decides per position.
        return mAdapterIndex < 0 || !coverPolicy.getLoadLeftToRight()
                || coverPolicy.canShowImage(mAdapterIndex);
    }

    public Rect getCoverBounds() {
        return mCoverBounds;
    }

    /*
     * Updates the fade in animation and returns true if animating.
     */
    private boolean updateFadeInAnim() {

        // A finished animation is released and dropped, and getFadeInAlpha then reports 255.
        if (mFadeInAnimation != null && mFadeInAnimation.isComplete()) {

            mFadeInAnimation.release();
            mFadeInAnimation = null;
        }

        return mFadeInAnimation != null;
    }

    /*
     * Returns 0-255 (inclusive) alpha value for the cover UI based on the fade in animation.
     */
    private int getFadeInAlpha() {

        // Example: an update() value of 0.5 gives alpha 127.
        return mFadeInAnimation == null ? 255 : (int) (mFadeInAnimation.update() * 255);
    }

    /*
     * Prevents a pending fade in animation from starting.
     */
    public void disableFadeInAnim() {
        mFadeInAnimPending = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        boolean drawn = false;
        CoverLoadPolicy loadPolicy = getLoadPolicy();
        boolean continueFadeIn = updateFadeInAnim();

        // Draw each drawable.
        mCachedCoverBounds.set(mCoverBounds);

        // Recorded on every frame, so setImageDrawable knows whether the front cover was blank
        // when last drawn.
        mRequestFadeIn = mImageData.get(0).drawable == null;

        // Try to make sure any flags or animation info we change above is reflected in our
        // decorator draw below.
        updateColorFilters();

        if (mStackSize > 0
                && mImageData.get(0).drawable != null
                && canShowImage(loadPolicy)) {

            // Once we get here the first drawable we find should start its animation.
            if (mFadeInAnimPending) {

                mFadeInAnimPending = false;
                mFadeInAnimation = Arrive.transition(0.3f, 0.0f, 1.0f, mFadeInAnimation);
            }

            // Draw each of the images that we have in our stack.
            for (int i = mStackSize - 1; i >= 0; i--) {

                ImageData imageData = mImageData.get(i);
                Drawable toDraw = imageData.drawable;
                if (toDraw != null) {
                    
                    CoverItemProvider<?> item = getCoverItemProvider(i);
                    getDrawableBounds(i, toDraw, mTempDrawableBounds);

                    // Fit to the bounds of our parent, don't draw outside the fence. Below, we
                    // may extend this over the edge of the actual display. This is where the
                    // underlying sides of our card got clipped if your item is either too wide or
                    // too tall for the cover size.
                    if (i != 0 && !isCollage())
                    {
                        Rect b = mImageData.get(i-1).drawableBounds;
                        if (b != null) {
                            mTempDrawableBounds.left = b.right;
                        }
                    }

                    canvas.save();
                    // Both clips apply, so a cover never paints outside the view's cover area or
                    // its own slot.
                    canvas.clipRect(mCoverBounds);
                    canvas.clipRect(mTempDrawableBounds);
                    Rect drawableBounds = imageData.drawableBounds;

                    boolean isMissingCover = item != null && item.showMissingImage();
                    if (isMissingCover) {
                        Drawable bg = mMissingImageBackgroundImageData.get(i).drawable;
                        if (bg != null) {

                            canvas.drawColor(
                                    mResources.getColor(
                                            R.color.tv_cover_missing_image_bg));
                            // The background is centred in the slot at its intrinsic size, with
                            // edges clamped to 0. Example: a 200-wide slot at 0 with a 100-wide
                            // background gives left 50, right 150.
                            bg.setBounds(Math.max(0, drawableBounds.left
                                    + (drawableBounds.width() / 2 - bg.getIntrinsicWidth() / 2)),
                                    Math.max(0, drawableBounds.top
                                            + (drawableBounds.height() / 2
                                            - bg.getIntrinsicHeight() / 2)),
                                    bg.getIntrinsicWidth() + (Math.max(0, drawableBounds.left
                                            + (drawableBounds.width() / 2
                                            - bg.getIntrinsicWidth() / 2))),
                                    bg.getIntrinsicHeight() + (Math.max(0, drawableBounds.top
                                            + (drawableBounds.height() / 2
                                            - bg.getIntrinsicHeight() / 2)))
                            );
                            bg.draw(canvas);
                        }
                    }

                    Matrix drawableMatrix = imageData.imageTransform;
                    if (!isCollage() && drawableMatrix != null) {

                        // Collages skip the transform, and their drawables are stretched to
                        // drawableBounds.
                        canvas.concat(drawableMatrix);
                    }

                    int fadeInAlpha = 0;
                    if (isMissingCover) {
                        // Placeholders use a fixed alpha and do not take part in the fade-in.
                        toDraw.setAlpha(230);
                    } else {
                        fadeInAlpha = getFadeInAlpha();
                        // Any cover still below full alpha keeps the frame loop going.
                        continueFadeIn |= (fadeInAlpha != 255);
                        toDraw.setAlpha(fadeInAlpha);
                    }

                    Drawable appIconBackgroundDrawable = getAppIconBackground(getContext());
                    boolean drawDrawableCentered = imageData.scaleDownImage && appIconBackgroundDrawable != null;

                    if (drawDrawableCentered) {
                        appIconBackgroundDrawable.setColorFilter(
                                mDimmingColorFilter.getColorFilter(getFadeInAlpha())
                        );
                        appIconBackgroundDrawable.setBounds(drawableBounds);
                        appIconBackgroundDrawable.draw(canvas);

                        // 90% of the slot, inset 5% on each side, so the image is centred on the
                        // tile. Example: a 200-px slot gives a 180-px image starting at 10.
                        int reducedWidth = (int) (drawableBounds.width() * sAppIconReductionAmount);
                        int reducedHeight = (int) (drawableBounds.height() * sAppIconReductionAmount);
                        int top = drawableBounds.top
                                + (int) (drawableBounds.height() * 0.05f);
                        int left = drawableBounds.left
                                + (int) (drawableBounds.width() * 0.05f);

                        toDraw.setBounds(
                                left,
                                top,
                                left + reducedWidth,
                                top + reducedHeight
                        );

                    } else {
                        toDraw.setBounds(drawableBounds);
                    }

                    if (!sNonHwAcceleratedRenderingLogged && !canvas.isHardwareAccelerated()) {
                        Log.wtf(TAG, "DecoratedCoverView drawing to a non-hardware accelerated canvas. UI"+
                                " performance may be severely degraded.");
                        sNonHwAcceleratedRenderingLogged = true;
                    }
                    toDraw.draw(canvas);
                    canvas.restore();
                    drawn = true;

                    // Draw stack shadows.
                    // Optimize - we're not looping X times since we always apply them from left to
                    // right, and so a strict cascade works well for our shadows. None is drawn
                    // while no stack shadow drawable has been set up.
                    if (!isCollage() && i != mStackSize - 1 && sStackShadowDrawable != null) {

                        sStackShadowDrawable.setBounds(
                                mTempDrawableBounds.right-1,
                                mTempDrawableBounds.top,
                                mTempDrawableBounds.right-1+(int)sShadowWidth,
                                mTempDrawableBounds.bottom
                        );

                        sStackShadowDrawable.draw(canvas);
                    }
                }
            }

            // Decorations are drawn only when the front cover is drawn; an invalidated decorator
            // keeps the frame loop going.
            mDecorator.drawDecorations(canvas, mCachedCoverBounds);
            continueFadeIn |= mDecorator.isInvalidated();
        }

        if (drawn) {

            int fadeInAlpha = getFadeInAlpha();
            mShadowDecoration.setAlpha(fadeInAlpha);
            mShadowDecoration.draw(canvas, mCachedCoverBounds);
            mCachedCoverBounds.set(mCoverBounds);
        }

        if (shouldShowFocusedAnimation()) {

            FocusedShimmerView focusedShimmerView = FocusedShimmerView.getInstance(getContext());
            if (focusedShimmerView != null && isImageLoaded() && drawn) {

                if (mFadeInAnimation == null || mFadeInAnimation.isComplete()) {

                    // The shimmer is shared between covers. It is reclaimed if another cover took
                    // it since the last play.
                    if (focusedShimmerView.getParentView() != this) {

                        playFocusedAnimation();
                    }

                    focusedShimmerView.draw(canvas);
                    // The shimmer animates every frame while it is shown.
                    postInvalidateOnAnimation();
                }
            }
        }

        if (continueFadeIn) {

            invalidate();
        }
    }

    private CoverItemProvider<?> getCoverItemProvider(int stackIndex) {

        CoverItemProvider<?> item;

        // Non-stack items, collages included, map every index to mItem.
        if (isStack()) {

            item = (mStackAdapter != null)
                    ? ((CoverItemProvider<?>) mStackAdapter.getItem(stackIndex))
                    : null;
        } else {

            item = mItem;
        }

        return item;
    }

    /**
     * Setup the cover bounds.
     * <p/>
     * @param width
     * @param height
     */
    private void setupCoverBounds(int width, int height) {

        mCoverBounds.top = sViewPadding.top;
        mCoverBounds.left = sViewPadding.left;
        mCoverBounds.bottom = sViewPadding.top + height;
        mCoverBounds.right = sViewPadding.left + width;
    }

    private void setMissingImage(CoverItemProvider<?> item, ImageData imageData) {

        IFileIdentifier image = mMissingImageFactory.getMissingImage(item);

        mImageManager.loadImage(image);
        imageData.sicsObserver.observeImageState(image);

        if (!isStack() && item != null && item.getTitle() != null) {

            tryToAddMissingImageBannerDecoration();
            if (mMissingImageDecoration != null) {

                mMissingImageDecoration.setupBanner(item.getTitle(), null, false);
            }
        }
    }

    private void tryToAddMissingImageBannerDecoration() {

        if (mMissingImageDecoration == null) {

            boolean bannerExists = false;
            // Any banner already present is left alone. mMissingImageDecoration then stays null,
            // and setupBanner is skipped.
            for (ViewDecoration decoration : mDecorator.getDecorations()) {

                if (decoration instanceof BannerDecoration) {

                    bannerExists = true;
                    break;
                }
            }

            if (!bannerExists) {

                mMissingImageDecoration = BannerDecoration.acquire(getContext());
                mDecorator.addDecoration(mMissingImageDecoration);
            }
        }
    }

    /**
     * Remove all internal decorations and release them. This is only needed if you wish to manually
     * manage your decorations. In this case, it is your responsibility to readd any decorations
     * meant for standard Cover views back after you call this method.
     */
    public void removeAllInternalDecorations() {

        removeMissingImageDecorations();
    }

    private void removeMissingImageDecorations() {

        if (mMissingImageDecoration != null) {

            mDecorator.removeDecoration(mMissingImageDecoration);

            // Released after removal and nulled, so the same banner is never released twice.
            mMissingImageDecoration.release();
            mMissingImageDecoration = null;
        }
    }

    @Override
    public boolean isSelected() {

        return mSelected;
    }

    @Override
    public void setSelected(boolean selected) {

        final boolean wasSelected = mSelected;
        mSelected = selected;

        AccessibilityManager manager =
                (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

        // The accessibility event is sent only on a real change, and only when accessibility is
        // on.
        if (mSelected != wasSelected
                && manager != null
                && manager.isEnabled()) {

            sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        }

        //
        // Start or Stop the FocusedShimmerGradient if needed
        //

        if (!wasSelected && selected) {

            playFocusedAnimation();
        } else if (wasSelected && !selected) {

            stopFocusedAnimation();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {

        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus && isSelected()) {

            playFocusedAnimation();
        } else {

            // The shimmer is stopped on losing window focus and whenever the cover is not
            // selected.
            stopFocusedAnimation();
        }
    }

    public void playFocusedAnimation() {

        if (!FocusedShimmerGradient.isEnabled()) {

            return;
        }

        FocusedShimmerView focusedShimmerView = FocusedShimmerView.getInstance(getContext());
        if (focusedShimmerView != null
            && isSelected()
            && hasWindowFocus()
            && getParent() instanceof CarouselView
            && ((CarouselView) getParent()).hasFocus()
            && ((CarouselView) getParent()).isEntered()) {

            if (isImageLoaded() && !mDelayFocusAnimation) {

                focusedShimmerView.attemptLayout(
                        mCoverBounds.left, mCoverBounds.top, mCoverBounds.right, mCoverBounds.bottom
                );

                focusedShimmerView.setupAndPlayAnimation(
                        this,
                        45.0f, 400.0f,
                        32.0f, 640.0f
                );
            } else {

                // Deferred; onMeasure plays the shimmer once all images are loaded.
                mDelayFocusAnimation = true;
            }
        }
    }

    public void stopFocusedAnimation() {

        if (!FocusedShimmerGradient.isEnabled()) {

            return;
        }

        FocusedShimmerView focusedShimmerView = FocusedShimmerView.getInstance(getContext());
        if (focusedShimmerView != null) {

            // Only the cover that owns the shared shimmer may stop it.
            if (focusedShimmerView.getParentView() == this) {

                focusedShimmerView.stopAnimation();
            }
        }
    }

    private boolean shouldShowFocusedAnimation() {

        return FocusedShimmerGradient.isEnabled()
                && isSelected()
                && hasWindowFocus()
                && getParent() instanceof CarouselView
                && ((CarouselView) getParent()).hasFocus()
                && ((CarouselView) getParent()).isEntered()
                && getDimmedAmount() == 0f
                && getSelectedAmount() == 1f;
    }

    public boolean isImageLoaded() {

        boolean allLoaded = true;
        for (int i = 0; i < mStackSize; i++) {

            if (mImageData.get(i).drawable == null) {

                allLoaded = false;
                break;
            }
        }
        // An empty stack never counts as loaded.
        allLoaded = allLoaded && mStackSize > 0;

        return allLoaded;
    }

    public boolean isImageDrawn() {

        return isImageLoaded() && canShowImage(getLoadPolicy());
    }

    /*
     * Calls {@link CarouselView#requestUpdate()}.
     *
     * This is generally used when we need to trigger our parent's layout based on an event for
     * our view, such as a new drawable being set.
     */
    private void requestCarouselUpdate() {

        if (!mIsReleased) {

            ViewParent parent = getParent();
            if (parent instanceof CarouselView) {

                ((CarouselView) parent).requestUpdate();
                // The carousel runs the pass, and forceLayout makes sure this view is measured
                // again in it.
                forceLayout();
            } else {

                requestLayout();
            }
        }
    }

    /*
     * Calls {@link CarouselView#invalidate()}.
     *
     * This is generally used when we need to trigger our parent to invalidate, such as when
     * we've loaded a new drawable at an idle alpha value. Since our view doesn't technically
     * have to layout, we only need to invalidate.
     */
    private void requestCarouselInvalidate() {

        if (!mIsReleased) {

            ViewParent parent = getParent();
            if (parent instanceof CarouselView) {

                ((CarouselView) parent).invalidate();
            }
        }
    }

    @Override
    public void invalidate() {

        if (!mIsReleased) {
            super.invalidate();
        }
    }

    @Override
    public void requestLayout() {

        if (!mIsReleased) {
            super.requestLayout();
        }
    }

    @Override
    public RegionOfInterest getRegionOfInterest() {

        // The same instance is returned on every call, overwritten with the range [0, mStackSize).
        mRegionOfInterest.first = 0;
        mRegionOfInterest.second = mStackSize;

        return mRegionOfInterest;
    }

    @Override
    public void addRegionOfInterestListener(RegionOfInterestListener regionOfInterestListener) {
        // Nothing to do.
    }

    @Override
    public void removeRegionOfInterestListener(RegionOfInterestListener regionOfInterestListener) {
        // Nothing to do.

    }

    public OnCategoryChangeListener getOnCategoryChangeListener() {
        return null;
    }

    public void setOnCategoryChangeListener(OnCategoryChangeListener categoryChangeListener) {
        // Nothing to do.
    }

    @Override
    public void addItemListListener(ItemListListener itemListListener) {
        // Nothing to do.
    }

    @Override
    public void removeItemListListener(ItemListListener itemListListener) {
        // Nothing to do.
    }

    private static Drawable getAppIconBackground(Context context) {

        doPreloading(context);
        return (Drawable) Utils.getFromFuture(sAppIconBackgroundFuture);
    }

    public static void trimPreload() {

        // The next doPreloading call starts a fresh load.
        sAppIconBackgroundFuture = null;
    }

    public static void doPreloading(Context context) {

        if (sAppIconBackgroundFuture != null) {

            return;
        }

        // The null check and the assignment of the shared future are not atomic. Keeping them on
        // the main thread stops two loads from being started.
        if (Looper.getMainLooper() != Looper.myLooper()) {

            throw new RuntimeException("Preloading must be triggered from the main thread to prevent race conditions.");
        }

        ExecutorService executor = AsyncTaskManager.getExecutor(TaskType.SHORT_LIVED);

        final Resources resources = context.getResources();
        sAppIconBackgroundFuture = executor.submit(new Callable<Drawable>() {

            @Override
            public Drawable call() {

                return resources.getDrawable(R.drawable.app_tile);
            }
        });

        // Creates the shared shimmer view early as well.
        FocusedShimmerView.getInstance(context);
    }

    /**
     * @return The associated {@link CoverLoadPolicy} to evaluate this carousel cover should be
     * displayed.
     */
    private CoverLoadPolicy getLoadPolicy() {

        // A parent that is not a CoverLoadPolicy falls back to the shared default.
        return getParent() instanceof CoverLoadPolicy
                ? (CoverLoadPolicy) getParent()
                : DefaultCoverLoadPolicy.getInstance();
    }

    /**
     * Update the DecoratedCoverView image contentDescription base on it's CoverItemProvider title.
     */
    private void updateContentDescription() {

        setContentDescription(((mItem != null) ? mItem.getTitle() : null));
    }

    public static int getDefaultStackSize() {

        return 3;
    }

    /**
     * @param imageManager        loads the cover images and tells this view when they change
     * @param cachingPolicy       the caching policy told which URL params the images use
     * @param missingImageFactory gives the placeholder of an item without an image
     * @param imageUrlParams      the URL params of the cover images, such as FOR_CAROUSEL
     */
    public DecoratedCoverView(Context context, ImageManager imageManager, SICSCachingPolicy cachingPolicy,
                              MissingImageFactory missingImageFactory,
                              ImageManager.UrlParams imageUrlParams) {

        super(context);
        mImageManager = imageManager;
        mCachingPolicy = cachingPolicy;
        mMissingImageFactory = missingImageFactory;
        mImageUrlParams = imageUrlParams;
        mResources = context.getResources();
        mScaleType = ScaleType.FIT_XY;
        mImageData = new ArrayList<ImageData>();
        mMissingImageBackgroundImageData = new ArrayList<ImageData>();
        mCoverBounds = new Rect();
        mCachedCoverBounds = new Rect();
        mTempDrawableBounds = new Rect();
        mDimmingColorFilter = new DimmingColorFilter();
        mDecorator = new ViewDecorator();
        mShadowDecoration = new ShadowDecoration();
        mRegionOfInterest = new RegionOfInterest();
        mDataSetObserver = new StackDataSetObserver();
    }
}
