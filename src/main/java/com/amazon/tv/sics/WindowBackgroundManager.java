/*
 * Shows a page image as the window's background, and falls back to the app-wide background while
 * no page image is ready. setPageImage starts observing and loading an image. When the observed
 * image shows or hides, the inner Background calls updateBackground. That method first clears any
 * page background it set, then either shows the page image, optionally fading in from the app
 * background, or defers to the parent, which applies the app background once it has loaded.
 */
package com.amazon.tv.sics;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Window;

import com.amazon.sics.IFileIdentifier;
import com.amazon.tv.util.SicsObserver;
import com.amazon.tv.view.FadeInBackgroundDrawable;

public class WindowBackgroundManager extends AppBackgroundManager {
  private String TAG = getClass().getSimpleName();
  private Background mPageBackground;
  private boolean mUseBackgroundFadeIn;

  public WindowBackgroundManager(Window window) {
    super(window);
    // A queued parent updateBackground runs only after the app background loads, after this
    // constructor has finished, so it can read this field.
    mPageBackground = new Background();
  }

  /**
   * Loads the image and shows it as the window's background once it is available; until then the
   * app background stays.
   */
  public void setPageImage(IFileIdentifier id) {
    mPageBackground.observeImageState(id);
    ImageManager.getInstance().loadImage(id);
  }

  @Override
  protected void updateBackground() {
    // Clearing first keeps a page image from lingering once the app background replaces it.
    mPageBackground.hide();
    if (mPageBackground.isReady()) {
      if (mUseBackgroundFadeIn) {
        // The app background drawable is null until it has loaded, which sends showWithFadeIn down
        // its logged fallback to a plain show.
        mPageBackground.showWithFadeIn(getAppBackgroundDrawable());
      } else {
        mPageBackground.show();
      }
    } else {
      super.updateBackground();
    }
  }

  private class Background extends SicsObserver {
    private FadeInBackgroundDrawable mFadeInBackgroundDrawable;
    private Drawable mBackgroundDrawable;
    private boolean mDimBackground;
    private boolean mShown;

    protected Background() {
      super(null);
    }

    @Override
    protected boolean showImage() {
      updateBackground();
      return true;
    }

    @Override
    protected void hideImage() {
      updateBackground();
    }

    public boolean isReady() {
      return isDrawableReady() || mBackgroundDrawable != null;
    }

    public void show() {
      Drawable drawable = isDrawableReady() ? getObservingImage().getDrawable() : mBackgroundDrawable;

      setBackground(drawable);
      mShown = true;
    }

    public void showWithFadeIn(Drawable drawableToFadeInFrom) {
      if (isDrawableReady() && drawableToFadeInFrom == null) {
        Log.e(TAG, "Can't fade in window's background image since drawableToFadeInFrom is NULL!");
        show();
      } else if (isDrawableReady() && getObservingImage().getDrawable() != null) {
        // Each repeated fade releases the drawable it replaces.
        if (mFadeInBackgroundDrawable != null) {
          mFadeInBackgroundDrawable.release();
        }

        mFadeInBackgroundDrawable = new FadeInBackgroundDrawable(
            drawableToFadeInFrom, getObservingImage().getDrawable(), mDimBackground, 1000);

        setBackground(mFadeInBackgroundDrawable);
        mFadeInBackgroundDrawable.startFadeIn();
      } else {
        setBackground(mBackgroundDrawable);
      }

      mShown = true;
    }

    public void hide() {
      // mShown keeps hide from clearing a background the parent set rather than this page.
      if (mShown) {
        setBackground(null);
        mShown = false;
      }
    }
  }
}
