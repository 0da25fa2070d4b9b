/*
 * Draws a text banner over the bottom of a card: a nine-patch underlay, an optional play icon or
 * animated icon, a title and a subtitle that may span several lines. Instances come from a shared
 * pool through acquire() and go back to it in release(), which wipes per-item state so the next
 * caller starts from defaults. Bitmaps, colours and base dimensions are static and loaded once
 * from resources. Each draw() scales the layout to the card height and fits the text to the
 * remaining width. It also advances title-move and subtitle-fade animations, driven by an
 * AnimationState value.
 */
package com.amazon.tv.carousel.decorations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;

import com.amazon.tv.animation.Animation;
import com.amazon.tv.animation.Arrive;
import com.amazon.tv.uilibrary.R;
import com.amazon.tv.util.FinitePool;
import com.amazon.tv.util.FontUtils;
import com.amazon.tv.util.Utils;

public class BannerDecoration extends ViewDecoration {
    /**
     * Shared by all instances and created on first use, so every pooled decoration is bound to the
     * first caller's application context.
     */
    private static FinitePool<BannerDecoration> sPool;

    /**
     * Creates the pool lazily with the application context, so pooled decorations do not keep a
     * shorter-lived context such as an activity. Later calls ignore their argument and return the
     * same pool.
     */
    private static FinitePool<BannerDecoration> getPool(Context context) {
        if (sPool == null) {
            final Context applicationContext = context.getApplicationContext();
            sPool = new FinitePool<BannerDecoration>(10, new FinitePool.Factory<BannerDecoration>() {

                @Override
                public BannerDecoration create() {
                    return new BannerDecoration(applicationContext);
                }

            });
        }
        return sPool;
    }

    /**
     * Returns a pooled instance that may have been used before; release() has reset its state.
     */
    public static BannerDecoration acquire(Context context) {
        return getPool(context).acquire();
    }

    // Static variables
    private static Bitmap sDefaultPlayButton;
    private static Paint sPlayButtonPaint;
    private static NinePatchDrawable sNinePatchDrawable;

    /**
     * Scratch rectangle that every instance reuses as the output of getTextBounds when measuring
     * the height of a capital letter.
     */
    private static final Rect sComputeTextBoundsRect = new Rect();

    private static int sTitleColor;
    private static int sHighlightedTitleColor;
    private static int sTitleShadowColor;
    private static float sSubtitleShadowSize;

    private static float sTitleDefaultHeight;
    private static float sSubtitleDefaultHeight;
    private static float sFocusedHomeRowHeight;
    private static float sLeftPadding;
    /**
     * Stays -1 until ensureBitmapsAndDrawables reads the underlay height dimension.
     */
    private static float sBannerHeightDefault = -1f;
    private static float sTopPaddingDefault;
    private static float sTitleTextBottomPositionPaddingDefault;
    private static float sTextPaddingDefault;

    /**
     * HIDING_SUBTITLE and SHOWING_SUBTITLE mean a transition is running.
     * updateTitleCurrentPosition moves them to SUBTITLE_HIDDEN or SUBTITLE_SHOWN when the title
     * move completes.
     */
    private static enum AnimationState {
        HIDING_SUBTITLE,
        SHOWING_SUBTITLE,
        SUBTITLE_HIDDEN,
        SUBTITLE_SHOWN
    }

    private final Context mContext;

    /**
     * Scaled by setTextScaleAndPosition; draw() uses it to set how far the underlay reaches up
     * from the bottom of the bounds.
     */
    private float mBannerHeight = -1f;
    private float mTopPadding = 0f;
    private float mSubtitleCharacterHeight = 0f;

    private float mTitlePosition = 0f;
    private float mSubtitlePosition = 0f;

    private float mTitleBottomPosition = 0f;
    private float mTitleCenteredPosition = 0f;

    private float mSubtitleCenteredPosition = 0f;

    private float mDetailsTitlePosition = 0f;
    private float mDetailsSubtitlePosition = 0f;

    private String mTitleText = null;
    private String mSelectedTitleText = null;

    private String mSubtitleText = null;
    private String mSelectedSubtitleText = null;

    private boolean mShowIcon = false;
    private boolean mSelectedShowIcon = false;

    private int mBannerIconHeightPx = 62;
    private int mBannerIconWidthPx = 62;

    private boolean mTitleSelectedHighlight = false;

    private boolean mShowIconAnimation = false;

    /**
     * When true, the getCurrent* accessors pick the mSelected* values once mSelectAmount passes
     * 0.5.
     */
    private boolean mIsSelectedDefined = false;
    private int mButtonPaintAlpha = 255;   // [0-255]  0 - invisible -> 255 - visible;
    private boolean mUseDetailsLayout = false;
    private boolean mFadeOutSelected = false;
    private float mTextRightPadding = 0;

    /**
     * Selection progress written by setSelectAmount. It sets the selected/unselected switch and,
     * with mFadeOutSelected, the fade alpha.
     */
    private float mSelectAmount = 0f;

    private AnimationDrawable mIconAnimationDrawable;

    private Bitmap mCustomButton;

    /**
     * Starts as SUBTITLE_SHOWN, and release() sets it back, so a fresh banner lays out title and
     * subtitle without animating.
     */
    private AnimationState mAnimationState = AnimationState.SUBTITLE_SHOWN;

    private Animation mTitleMoveAnimation = null;
    private Animation mSubtitleFadeAnimation = null;

    private TextPaint mTitleTextPaint;
    private TextPaint mSubtitleTextPaint;
    /**
     * -1 marks a position that has not been set since release(). draw() then places the title
     * directly at its end position for the current state.
     */
    private float mTitleCurrentPosition = -1f;
    private float mTitleEndPosition;
    private float mPreviousTextScale = 1.0f;

    /**
     * Set in draw() when the title's target position changes, and cleared after the animations for
     * that change are started.
     */
    private boolean mInitializeSubtitleAnimations;

    private float mButtonLeftPadding = 0;
    private float mButtonTopPadding = 0;
    private float mBannerHeightModifier = 0;
    private float mTopPaddingModifier = 0;
    private float mLeftPaddingModifier = 0;
    private float mSubtitleLeftPaddingModifier = 0;
    /**
     * Set by release() when a layout modifier was cleared, so the next draw() recomputes positions
     * even if the scale has not changed.
     */
    private boolean mForceTextScaleAndPositionRecompute = false;

    /**
     * Keep the last fitted title and subtitle for the given width and paint; release() resets them
     * so pooled reuse does not show stale text.
     */
    private final CachedTextFitting mTitleCachedTextFitting = new CachedTextFitting();
    private final CachedTextFitting mSubtitleCachedTextFitting = new CachedTextFitting();

    private final Rect mBannerBounds = new Rect();
    private final Rect mBitmapBounds = new Rect();

    /**
     * Static resources must be loaded before createTextPaints, because the paints read the static
     * colours and shadow size. The initial layout uses a scale of 1.
     */
    public BannerDecoration(Context context) {
        mContext = context;
        ensureBitmapsAndDrawables(mContext);
        createTextPaints();

        setTextScaleAndPosition(1.0f);
    }

    /**
     * Sets up banner information for the button decoration. In this case, the information is the title and subtitle.
     *
     * @param title         The string to be used as the title text.
     * @param subtitle      The string to be used as the subtitle text.
     * @param showPlayIcon  Whether to display the play icon or not.
     */
    public void setupBanner(String title, String subtitle, boolean showPlayIcon) {
        setupBanner(title, subtitle, showPlayIcon, false);
    }

    /**
     * Sets up banner information for the button decoration. In this case, the information is the title and subtitle.
     *
     * @param title            The string to be used as the title text.
     * @param subtitle         The string to be used as the subtitle text.
     * @param showPlayIcon     Whether to display the play icon or not.
     * @param useDetailsLayout Whether to use the details layout positions.
     */
    public void setupBanner(String title, String subtitle, boolean showPlayIcon, boolean useDetailsLayout) {
        // Only the unselected values are set here; the mSelected* fields keep whatever values they
        // already have.
        mTitleText = title;
        mSubtitleText = subtitle;
        mShowIcon = showPlayIcon;
        mUseDetailsLayout = useDetailsLayout;
        // Restores the play button to full opacity for the new item.
        mButtonPaintAlpha = 255;

        // Any running icon animation from the previous item is stopped and detached.
        stopAnimatingIcon();
    }

    /**
     * Clears the flag, stops the drawable and removes its callback, so it no longer calls back
     * into a view after the banner stops using it. Without a drawable only the flag changes.
     */
    public void stopAnimatingIcon() {
        mShowIconAnimation = false;
        if (mIconAnimationDrawable != null) {
            mIconAnimationDrawable.stop();
            mIconAnimationDrawable.setCallback(null);
        }
    }

    /**
     * Treats selection as a binary switch at the halfway point; for example 0.5 counts as
     * unselected and 0.51 as selected.
     */
    private boolean isSelected() {
        return mSelectAmount > 0.5f;
    }

    public String getCurrentTitleText() {
        return mIsSelectedDefined && isSelected() ? mSelectedTitleText : mTitleText;
    }

    public String getCurrentSubtitleText() {
        return mIsSelectedDefined && isSelected() ? mSelectedSubtitleText : mSubtitleText;
    }

    public boolean getCurrentShowIcon() {
        return mIsSelectedDefined && isSelected() ? mSelectedShowIcon : mShowIcon;
    }

    /**
     * Gives true only when selected values are defined, the banner counts as selected, and title
     * highlighting is on; otherwise normal colour.
     */
    public boolean getCurrentTitleHighlighted() {
        return mIsSelectedDefined && isSelected() && mTitleSelectedHighlight;
    }

    /**
     * setColor also replaces the alpha, so the current alpha is saved and put back to keep a
     * running fade or fade-out level.
     */
    public void setHighlightSubtitle(boolean shouldHighlight) {
        int alpha = mSubtitleTextPaint.getAlpha();
        mSubtitleTextPaint.setColor(shouldHighlight ? sHighlightedTitleColor : sTitleColor);
        mSubtitleTextPaint.setAlpha(alpha);
    }

    public void setHighlightTitle(boolean shouldHighlight) {
        int alpha = mTitleTextPaint.getAlpha();
        mTitleTextPaint.setColor(shouldHighlight ? sHighlightedTitleColor : sTitleColor);
        mTitleTextPaint.setAlpha(alpha);
    }

    @Override
    public void release() {
        // Resets every per-item field to its default before the instance goes back to the pool;
        // the pool may hand the same object out again straight away.
        super.release();

        stopAnimatingIcon();
        releaseTitleAnimations();

        mTitleText = null;
        mSubtitleText = null;
        mSelectedTitleText = null;
        mSelectedSubtitleText = null;
        mShowIcon = false;
        mSelectedShowIcon = false;
        mIsSelectedDefined = false;
        mUseDetailsLayout = false;
        mFadeOutSelected = false;
        mCustomButton = null;
        mIconAnimationDrawable = null;
        mTextRightPadding = 0;
        mTitleCurrentPosition = -1f;

        mTitleTextPaint.setAlpha(255);
        mSubtitleTextPaint.setAlpha(255);

        mButtonPaintAlpha = 255;
        mInitializeSubtitleAnimations = false;
        mAnimationState = AnimationState.SUBTITLE_SHOWN;

        mTitleCachedTextFitting.reset();
        mSubtitleCachedTextFitting.reset();
        setHighlightSubtitle(false);
        setHighlightTitle(false);

        mBannerIconWidthPx = 62;
        mBannerIconHeightPx = 62;

        mButtonLeftPadding = 0;
        mButtonTopPadding = 0;

        // The modifiers feed setTextScaleAndPosition, so clearing any of them forces a layout
        // recompute on the next draw, even at an unchanged scale.
        if (mBannerHeightModifier != 0 || mLeftPaddingModifier != 0 ||
                mTopPaddingModifier != 0 || mSubtitleLeftPaddingModifier != 0) {
            mBannerHeightModifier = 0;
            mLeftPaddingModifier = 0;
            mTopPaddingModifier = 0;
            mSubtitleLeftPaddingModifier = 0;
            mForceTextScaleAndPositionRecompute = true;
        }

        // Returning to the pool must come last, after all state has been reset.
        getPool(mContext.getApplicationContext()).release(this);
    }

    private void releaseTitleAnimations() {
        if (mSubtitleFadeAnimation != null) {
            mSubtitleFadeAnimation.release();
            mSubtitleFadeAnimation = null;
        }

        if (mTitleMoveAnimation != null) {
            mTitleMoveAnimation.release();
            mTitleMoveAnimation = null;
        }
    }

    /**
     * Does nothing if the state already matches the requested direction. Otherwise it starts two
     * parallel transitions: the title baseline from its current to its end position, and the
     * subtitle alpha from its current value to 255 (show) or 0 (hide).
     */
    private void initializeAnimations(boolean show) {
        if ((show && mAnimationState == AnimationState.SUBTITLE_SHOWN) ||
            (!show && mAnimationState == AnimationState.SUBTITLE_HIDDEN)) {
            return;
        }

        // Both transitions share one duration, so title movement and subtitle fade end together.
        final float titleAnimationDuration = 0.250f;

        mTitleMoveAnimation = Arrive.transition(titleAnimationDuration, mTitleCurrentPosition, mTitleEndPosition, mTitleMoveAnimation);
        mSubtitleFadeAnimation = Arrive.transition(titleAnimationDuration, mSubtitleTextPaint.getAlpha(), show ? 255.0f : 0, mSubtitleFadeAnimation);
    }

    /**
     * With a subtitle or details layout shown, the title sits in its upper slot. Otherwise it is
     * centred on the icon when an icon or details layout is used, or placed at the lower
     * single-line position. All values are offsets from the banner top.
     */
    private float getTitleEndPosition(boolean isDetailsOrSubtitleShown) {
        return isDetailsOrSubtitleShown ?
            mBannerBounds.top + (mUseDetailsLayout ? mDetailsTitlePosition : mTitlePosition) :
            mBannerBounds.top + (getCurrentShowIcon() || mUseDetailsLayout? mTitleCenteredPosition : mTitleBottomPosition);
    }

    /**
     * Advances the title animation by one frame and calls invalidate() so another frame is drawn.
     * Once complete it releases the animation and ends a HIDING or SHOWING transition in its
     * settled state.
     */
    private void updateTitleCurrentPosition() {
        if (mTitleMoveAnimation == null) {
            return;
        }

        if (mTitleMoveAnimation.isComplete()) {
            mTitleMoveAnimation.release();
            mTitleMoveAnimation = null;
            if (mAnimationState == AnimationState.HIDING_SUBTITLE) {
                mAnimationState = AnimationState.SUBTITLE_HIDDEN;
            } else if (mAnimationState == AnimationState.SHOWING_SUBTITLE) {
                mAnimationState = AnimationState.SUBTITLE_SHOWN;
            }
        } else {
            // The title baseline takes whatever value the animation gives for this frame; draw()
            // uses it right after.
            mTitleCurrentPosition = mTitleMoveAnimation.update();
            invalidate();
        }
    }

    /**
     * Works like updateTitleCurrentPosition but for the subtitle alpha, truncating the animated
     * float into the paint's 0-255 integer alpha. It does not change the animation state.
     */
    private void updateSubtitleAlpha() {
        if (mSubtitleFadeAnimation == null) {
            return;
        }

        if (mSubtitleFadeAnimation.isComplete()) {
            mSubtitleFadeAnimation.release();
            mSubtitleFadeAnimation = null;
        } else {
            mSubtitleTextPaint.setAlpha((int) mSubtitleFadeAnimation.update());
            invalidate();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        super.setColorFilter(colorFilter);
        // Both text paints and the icon animation get the same filter that the base class stores,
        // so tinting applies to the whole banner.
        mTitleTextPaint.setColorFilter(mColorFilter);
        mSubtitleTextPaint.setColorFilter(mColorFilter);

        if (mIconAnimationDrawable != null) {
            mIconAnimationDrawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public void draw(Canvas canvas, Rect bounds) {
        if (bounds == null) {
            return;
        }
        // Reloads the static resources if freeBitmapsAndDrawables cleared them since the last
        // draw.
        ensureBitmapsAndDrawables(mContext);

        // Scale is the card height divided by the reference row height; for example a 200 px card
        // against a 400 px reference gives 0.5, which halves text sizes, paddings and banner
        // height. Layout is only recomputed when this value changes or a recompute was forced.
        float textScale = bounds.height() / sFocusedHomeRowHeight;
        if (mPreviousTextScale != textScale || mForceTextScaleAndPositionRecompute) {
            setTextScaleAndPosition(textScale);
        }

        if (mFadeOutSelected) {
            // Alpha falls as selection rises; for example mSelectAmount 0.25 gives (int)(0.75 *
            // 255) = 191. Clamping keeps values outside 0-1 within 0-255.
            int alpha = (int) ((1.0f - mSelectAmount) * 255);
            alpha = Utils.clamp(alpha, 0, 255);

            mSubtitleTextPaint.setAlpha(alpha);
            mTitleTextPaint.setAlpha(alpha);
            sNinePatchDrawable.setAlpha(alpha);
        }

        // The play button paint is static and shared, so each draw sets it to this instance's
        // alpha before use.
        if (sPlayButtonPaint != null) {
            sPlayButtonPaint.setAlpha(mButtonPaintAlpha);
        }

        mBannerBounds.set(bounds);

        // Anchors the banner to the bottom of the card, with its height taken from the scaled
        // mBannerHeight.
        mBannerBounds.top = mBannerBounds.bottom - (int) mBannerHeight;

        // Renders the background.
        sNinePatchDrawable.setBounds(mBannerBounds);
        sNinePatchDrawable.setColorFilter(mColorFilter);
        sNinePatchDrawable.draw(canvas);

        // Sets the initial pixel-offset of the left padding from the card.
        float currentLeftPixelPosition = mBannerBounds.left + sLeftPadding + mLeftPaddingModifier;

        // Renders the play icon if it's enabled.
        if (getCurrentShowIcon()) {
            // Icon bounds start at the text start plus the button left padding, and the top
            // padding plus button top padding below the banner top. Their size is
            // mBannerIconWidthPx by mBannerIconHeightPx, 62 by 62 unless changed.
            if (mShowIconAnimation) {
                if (!mIconAnimationDrawable.isRunning()) {
                    mIconAnimationDrawable.start();
                }

                // Bounds are set on every frame because the card bounds and scale can change
                // between frames.
                mIconAnimationDrawable.setBounds((int) currentLeftPixelPosition + (int) mButtonLeftPadding,
                        (int) (mBannerBounds.top + mTopPadding + mButtonTopPadding),
                        (int) currentLeftPixelPosition + (int) mButtonLeftPadding + mBannerIconWidthPx,
                        (int) (mBannerBounds.top + mTopPadding + mButtonTopPadding) + mBannerIconHeightPx);

                mIconAnimationDrawable.draw(canvas);
            } else {
                sPlayButtonPaint.setColorFilter(mColorFilter);

                mBitmapBounds.set((int) currentLeftPixelPosition + (int) mButtonLeftPadding,
                        (int) (mBannerBounds.top + mTopPadding + mButtonTopPadding),
                        (int) (currentLeftPixelPosition + (int) mButtonLeftPadding + mBannerIconWidthPx),
                        (int) (mBannerBounds.top + mTopPadding + mButtonTopPadding + mBannerIconHeightPx));
                // Draws the custom button if one is set, otherwise the default play button,
                // stretched into the icon rectangle.
                canvas.drawBitmap(getButton(), null, mBitmapBounds, sPlayButtonPaint);
            }

            // Moves next draw location to the right.
            currentLeftPixelPosition += sLeftPadding + mBannerIconWidthPx;
        }

        // Text width is what remains right of the text start, minus the right padding; after an
        // icon the start is shifted by another sLeftPadding plus the icon width.
        int textWidth = (int) (mBannerBounds.right - currentLeftPixelPosition - mTextRightPadding);

        // Prepares Title and Subtitle text.
        mTitleCachedTextFitting.updateTextFitting(getCurrentTitleText(), textWidth, mTitleTextPaint);
        // Each fitting is given the current text, width and paint; a null fitted text later means
        // that line is not drawn.
        mSubtitleCachedTextFitting.updateTextFitting(getCurrentSubtitleText(), textWidth, mSubtitleTextPaint);
        final String textTitle = mTitleCachedTextFitting.getFittingText();
        final String textSubtitle = mSubtitleCachedTextFitting.getFittingText();


        final boolean showTitle = textTitle != null;
        // While the state is SUBTITLE_HIDDEN the subtitle is not drawn even when it has text.
        final boolean showSubtitle = textSubtitle != null && mAnimationState != AnimationState.SUBTITLE_HIDDEN;

        // Colour is only reapplied when it differs from the selection-dependent target, so
        // setHighlightTitle does not run on every frame.
        if (mIsSelectedDefined) {
            if (mTitleTextPaint.getColor() != (getCurrentTitleHighlighted() ? sHighlightedTitleColor : sTitleColor)) {
                setHighlightTitle(getCurrentTitleHighlighted());
            }
        }

        // The subtitle counts as visible for title placement only when it will be drawn and the
        // state is SUBTITLE_SHOWN or SHOWING_SUBTITLE.
        final float newTitleEndPosition = getTitleEndPosition(showSubtitle &&
            (mAnimationState == AnimationState.SUBTITLE_SHOWN || mAnimationState == AnimationState.SHOWING_SUBTITLE));

        if (mTitleEndPosition != newTitleEndPosition) {
            // The animations are initialized further below, once mAnimationState is known to be current.
            mTitleEndPosition = newTitleEndPosition;
            mInitializeSubtitleAnimations = true;
        }

        if (mTitleCurrentPosition != mTitleEndPosition &&
            (mAnimationState == AnimationState.SUBTITLE_SHOWN ||
             mAnimationState == AnimationState.SUBTITLE_HIDDEN)) {
            // Not animating: jump straight to the new end position.
            mTitleCurrentPosition = mTitleEndPosition;
        }

        // A switch with no default: the two states that end hidden also zero the subtitle alpha,
        // and the title starts at its no-subtitle position; the other two start it at the upper
        // slot.
        if (mTitleCurrentPosition == -1f) { // Position not yet initialized since release()
            switch (mAnimationState) {
                case SHOWING_SUBTITLE:
                case SUBTITLE_HIDDEN:
                    mSubtitleTextPaint.setAlpha(0);
                    mTitleCurrentPosition = getTitleEndPosition(false);
                    break;
                case HIDING_SUBTITLE:
                case SUBTITLE_SHOWN:
                    mTitleCurrentPosition = getTitleEndPosition(true);
                    break;
            }
        }

        // Animations start only in a transition state; in a settled state the title was already
        // snapped above and the flag is just cleared.
        if (mInitializeSubtitleAnimations) {
            if (mAnimationState == AnimationState.HIDING_SUBTITLE) {
                initializeAnimations(false);
            } else if (mAnimationState == AnimationState.SHOWING_SUBTITLE) {
                initializeAnimations(true);
            }
            mInitializeSubtitleAnimations = false;
        }
        // Title and alpha are advanced before drawing, so this frame uses the animated values.
        updateTitleCurrentPosition();
        updateSubtitleAlpha();

        // Layouts:
        // 1) Title and Subtitle
        //    - In the details layout the subtitle sits above the title
        // 2) Title only
        //    - Text is centered on the play button, or placed at the bottom position
        // 3) Subtitle only
        //    - Text is centered on the play button
        // 4) Neither Title nor Subtitle: nothing is drawn
        if (showTitle && showSubtitle) {
            // Title uses the animated mTitleCurrentPosition, but the subtitle uses a fixed slot
            // for the chosen layout; in the details layout that slot is above the title.
            final float subtitlePosition = mBannerBounds.top + (mUseDetailsLayout ? mDetailsSubtitlePosition : mSubtitlePosition);
            canvas.drawText(textTitle, currentLeftPixelPosition, mTitleCurrentPosition, mTitleTextPaint);

            drawSubtitleTextLineByLine(canvas, textSubtitle, currentLeftPixelPosition, subtitlePosition);
        } else {
            if (showTitle && !showSubtitle) {

                canvas.drawText(textTitle, currentLeftPixelPosition, mTitleCurrentPosition, mTitleTextPaint);
            } else if (!showTitle && showSubtitle) {
                // A subtitle without a title is centred on the icon height and can be shifted
                // sideways by mSubtitleLeftPaddingModifier.
                final float centeredSubtitlePosition = mBannerBounds.top + mSubtitleCenteredPosition;
                drawSubtitleTextLineByLine(canvas, textSubtitle, currentLeftPixelPosition + mSubtitleLeftPaddingModifier, centeredSubtitlePosition);
            }
        }
    }

    /**
     * Layout math in setTextScaleAndPosition also uses this bitmap's height, so the centred
     * positions follow the custom button.
     */
    private Bitmap getButton() {
        return mCustomButton != null ? mCustomButton : sDefaultPlayButton;
    }

    /**
     * Lines are stacked upward: the last line sits on startDrawingPosition and each earlier line
     * is raised by the subtitle character height plus 12 px. For "a\nb", numberOfLines is 2, "a"
     * is drawn at start - (h + 12) and "b" at start.
     */
    private void drawSubtitleTextLineByLine(Canvas canvas, String text, float startLeft, float startDrawingPosition) {
        int length = text.length();
        int numberOfLines = 1;
        int endIndex = -1;

        for (int i = 0; i < length; ++i) {
            if (text.charAt(i) == '\n') {
                ++numberOfLines;
                if (endIndex < 0) {
                    endIndex = i;
                }
            }
        }

        // With no newline the text is drawn once and the slicing loop is skipped.
        if (numberOfLines == 1) {
            canvas.drawText(text, startLeft, startDrawingPosition, mSubtitleTextPaint);

            return;
        }

        // endIndex already holds the first newline from the scan above, so the first pass draws
        // the first line.
        int startIndex = 0;
        int previousNumberOfLines = 0;
        do {
            // The multiplier counts the lines still below this one, so it drops by one each pass
            // and reaches 0 for the last line.
            canvas.drawText(text, startIndex, endIndex, startLeft, startDrawingPosition - (mSubtitleCharacterHeight  + 12) * (numberOfLines - previousNumberOfLines - 1), mSubtitleTextPaint);
            ++previousNumberOfLines;
            startIndex = endIndex + 1;
            endIndex = text.indexOf('\n', startIndex);
            if (endIndex < 0) {
                endIndex = length;
            }
        } while (startIndex < length);
    }


    /**
     * The subtitle paint is a copy of the title paint with a different typeface and a shadow, so
     * colour, style, alignment and flags start the same.
     */
    private void createTextPaints() {
        mTitleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        mTitleTextPaint.setStyle(Paint.Style.FILL);
        mTitleTextPaint.setTextAlign(Paint.Align.LEFT);
        mTitleTextPaint.setColor(sTitleColor);
        mTitleTextPaint.setTypeface(FontUtils.FontType.HelveticaNeueBold.getTypeface());

        mSubtitleTextPaint = new TextPaint();
        // Shadow radius and both offsets all use the one shadow-size dimension.
        mSubtitleTextPaint.set(mTitleTextPaint);
        mSubtitleTextPaint.setTypeface(FontUtils.FontType.HelveticaNeueMedium.getTypeface());
        mSubtitleTextPaint.setShadowLayer(sSubtitleShadowSize, sSubtitleShadowSize, sSubtitleShadowSize, sTitleShadowColor);
    }

    /**
     * The null check on sDefaultPlayButton guards the whole block, so all static colours and
     * dimensions are read at most once until freeBitmapsAndDrawables clears that bitmap.
     */
    private static void ensureBitmapsAndDrawables(Context context) {
        if (sDefaultPlayButton == null) {
            Resources res = context.getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.content_text_underlay);
            byte[] chunk = bitmap.getNinePatchChunk();
            // The underlay is built from the decoded bitmap's nine-patch chunk with an empty
            // padding rectangle, so it stretches to whatever bounds draw() sets.
            sNinePatchDrawable = new NinePatchDrawable(res, bitmap, chunk, new Rect(), null);
            
            sDefaultPlayButton = BitmapFactory.decodeResource(res, R.drawable.play_button_focused);
            sPlayButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

            sTitleColor = res.getColor(R.color.cover_banner_title);
            sHighlightedTitleColor = res.getColor(R.color.cover_banner_title_highlighted);
            sTitleShadowColor = res.getColor(R.color.cover_banner_title_shadow);
            sSubtitleShadowSize = res.getDimension(R.dimen.banner_subtitle_text_shadow_size);

            sTitleDefaultHeight = res.getDimension(R.dimen.banner_title_text_size);
            sSubtitleDefaultHeight = res.getDimension(R.dimen.banner_subtitle_text_size);
            sFocusedHomeRowHeight = res.getDimension(R.dimen.tombstone_height);
            sLeftPadding = res.getDimension(R.dimen.banner_left_padding);
            sTopPaddingDefault = res.getDimension(R.dimen.banner_title_text_top_padding);
            sTitleTextBottomPositionPaddingDefault = res.getDimension(R.dimen.banner_title_text_single_line_top_padding);
            sTextPaddingDefault = res.getDimension(R.dimen.banner_subtitle_text_top_padding);
            sBannerHeightDefault = res.getDimension(R.dimen.banner_underlay_height);
        }
    }

    // This apply the text scale to a default value and update various state variables accordingly
    private void setTextScaleAndPosition(float textScale) {

        // Every resource dimension is multiplied by the same scale; the modifiers are added before
        // scaling, so they are in unscaled units.
        float textPaddingScaled = sTextPaddingDefault * textScale;
        float titleTextBottomPositionPadding = sTitleTextBottomPositionPaddingDefault * textScale;

        // mTopPadding is stored because draw() also uses it to place the icon.
        mTopPadding = (sTopPaddingDefault + mTopPaddingModifier) * textScale;
        mBannerHeight = (sBannerHeightDefault + mBannerHeightModifier) * textScale;

        float titleSize = sTitleDefaultHeight * textScale;
        float subtitleSize = sSubtitleDefaultHeight * textScale;
        mTitleTextPaint.setTextSize(titleSize);
        mSubtitleTextPaint.setTextSize(subtitleSize);

        // The bounds of "A" give a cap height used to place baselines: a baseline sits one cap
        // height below the top of its slot.
        mTitleTextPaint.getTextBounds("A", 0, 1, sComputeTextBoundsRect);
        float titleHeight = sComputeTextBoundsRect.height();

        mTitlePosition = mTopPadding + titleHeight;
        // The title baseline is placed so a capital letter is vertically centred on the button
        // bitmap, measured from the top padding.
        mTitleCenteredPosition = mTopPadding + (getButton().getHeight() + sComputeTextBoundsRect.height()) * 0.5f;
        mTitleBottomPosition = titleTextBottomPositionPadding + titleHeight;

        mSubtitleTextPaint.getTextBounds("A", 0, 1, sComputeTextBoundsRect);
        mSubtitleCharacterHeight = sComputeTextBoundsRect.height();

        // Example with top padding 10, title cap 20, text padding 6, subtitle cap 14: title
        // baseline 30, subtitle baseline 30 + 6 + 14 = 50.
        mSubtitlePosition = mTitlePosition + textPaddingScaled + mSubtitleCharacterHeight;
        mSubtitleCenteredPosition = mTopPadding + (getButton().getHeight() + sComputeTextBoundsRect.height()) * 0.5f;

        // The details layout swaps the order; with the same numbers the subtitle baseline is 10 +
        // 14 = 24 and the title baseline 24 + 6 + 20 = 50.
        mDetailsSubtitlePosition = mTopPadding + mSubtitleCharacterHeight;
        mDetailsTitlePosition = mDetailsSubtitlePosition + textPaddingScaled + titleHeight;

        mPreviousTextScale = textScale;
        mForceTextScaleAndPositionRecompute = false;
    }

    /**
     * After this the next draw() or new instance reloads the bitmaps, paint and dimensions through
     * ensureBitmapsAndDrawables.
     */
    public static void freeBitmapsAndDrawables() {
        sNinePatchDrawable = null;
        sDefaultPlayButton = null;
        sPlayButtonPaint = null;
    }

    /**
     * Returns true only when the value changed and fade-out is on, telling the caller that a
     * redraw is needed because alpha depends on the amount.
     */
    @Override
    public boolean setSelectAmount(float selectAmount) {
        // Only force invalidation when fadeout is enabled
        if (selectAmount != mSelectAmount) {
            mSelectAmount = selectAmount;
            return mFadeOutSelected;
        }
        return false;
    }
}
