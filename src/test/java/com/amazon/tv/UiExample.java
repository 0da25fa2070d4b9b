/*
 * Builds one TV-style screen in a Robolectric activity from the library's views and helpers, waits
 * until every image has loaded, then draws the window into a bitmap, saves it as a PNG and prints
 * a summary of each part. Gradient PNGs written into the image directory serve as cover and page
 * images, referred to by file path. Native graphics mode is needed so that drawing produces real
 * pixels.
 */
package com.amazon.tv;

import static com.amazon.tv.UiLibraryTest.newCover;
import static com.amazon.tv.UiLibraryTest.writePng;
import static com.amazon.tv.ffsprovisioneeclient.RunApp.idleUntil;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.test.core.app.ApplicationProvider;

import com.amazon.sics.SicsCache;
import com.amazon.sics.SicsConfig;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsOperationProgress;
import com.amazon.tv.carousel.CarouselView;
import com.amazon.tv.carousel.decorations.BannerDecoration;
import com.amazon.tv.carousel.decorations.WatchProgressDecoration;
import com.amazon.tv.carousel.minidetails.IMiniDetailsListener;
import com.amazon.tv.carousel.minidetails.IMiniDetailsView;
import com.amazon.tv.carousel.minidetails.MiniDetailsContainer;
import com.amazon.tv.carousel.view.DecoratedCoverView;
import com.amazon.tv.sics.ImageManager;
import com.amazon.tv.sics.WindowBackgroundManager;
import com.amazon.tv.uilibrary.R;
import com.amazon.tv.util.UserLocation;
import com.amazon.tv.util.UserLocationManager;
import com.amazon.tv.util.Utils;
import com.amazon.tv.view.FontableTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;

/**
 * The UI library example: a small TV screen built from the library's parts, drawn to
 * target/ui-example.png. Run it by name: {@code mvn -B test -Dtest=UiExample}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiExample {
    /**
     * Screen size in pixels. The decor view is measured and laid out at exactly this size, and the
     * page gradient is drawn at it too.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 360;

    @Test
    public void buildDrawAndSaveAScreen() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Initialised before any library view is built; the report line below lists what this sets
        // up.
        LauncherLibrary.init(app);
        // The user location fixes the marketplace from which the heading's locale is read, as the
        // report prints.
        UserLocationManager.setUserLocation(new UserLocation("GB", "A1F83G8C2ARO7P"));
        File dir = new File(app.getCacheDir(), "images");

        // The image manager over the image cache; the placeholder is an image bundled as a resource.
        File placeholder = new File(dir, "placeholder.png");
        ImageManager imageManager = UiLibraryTest.newImageManager(app, placeholder);
        // The cache and the manager are linked both ways, and the cache is configured with the
        // same directory the gradients are written into.
        imageManager.setSicsCache(new SicsCache(new SicsConfig(dir), imageManager));

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme is set before setup() creates the activity, so the window is built full screen
        // without a title bar.
        controller.get().setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Activity activity = controller.setup().get();
        WindowBackgroundManager background = new WindowBackgroundManager(activity.getWindow());
        String page = writeGradient(new File(dir, "page.png"), 0xFF0B1A33, 0xFF2C5364, WIDTH, HEIGHT);
        // The page image is named by its file path and turned into an image id with the background
        // parameters.
        background.setPageImage(imageManager.getImageId(page, ImageManager.UrlParams.FOR_BACKGROUND));

        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(40, 24, 40, 0);

        // Attributes are given as strings, the way a layout file supplies them: font index 2, a
        // text shadow, text with a ${productName} placeholder, and a locale taken from the
        // marketplace.
        FontableTextView heading = new FontableTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fontFace, "2")
                .addAttribute(R.attr.textShadow, "true")
                .addAttribute(R.attr.delimitedText, "Watch on your ${productName}")
                .addAttribute(R.attr.localeBasedOnPFM, "true")
                .build());
        heading.setTextSize(28);
        heading.setTextColor(0xFFFFFFFF);
        screen.addView(heading);

        CarouselView carousel = new CarouselView(activity);
        DecoratedCoverView[] covers = {
                newCover(activity, imageManager, placeholder),
                newCover(activity, imageManager, placeholder),
                newCover(activity, imageManager, placeholder)};
        // Each item gets a gradient file path as its image. The third item has none, but the wait
        // below still expects it to report its image as loaded.
        covers[0].setItem(new UiLibraryTest.Item(
                writeGradient(new File(dir, "sunrise.png"), 0xFFFF7E5F, 0xFFFEB47B, 120, 180), "Sunrise", false));
        covers[1].setItem(new UiLibraryTest.Item(
                writeGradient(new File(dir, "ocean.png"), 0xFF2193B0, 0xFF6DD5ED, 120, 180), "Ocean", false));
        covers[2].setItem(new UiLibraryTest.Item(null, "No Image", false));
        BannerDecoration banner = BannerDecoration.acquire(activity);
        banner.setupBanner("Sunrise", "Episode 1", false);
        covers[0].getDecorator().addDecoration(banner);
        for (DecoratedCoverView cover : covers) {
            carousel.addView(cover);
        }
        // The first cover is fully selected and the second partly dimmed, so the report shows
        // different amounts per cover.
        covers[0].setSelected(true);
        covers[0].setSelectAmount(1f);
        covers[1].setDimmedAmount(0.4f);
        screen.addView(carousel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 180));

        // The watch progress bar of the first cover, in a strip below it.
        final WatchProgressDecoration progress = WatchProgressDecoration.acquire(activity);
        // This decoration is not attached to a cover, because the strip below draws it itself.
        progress.setProgress(0.4f);
        final Rect filled = new Rect();
        // Draws the progress decoration into a rectangle as wide as the strip. filled is shared
        // with the report, which prints its width after drawing.
        View progressStrip = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                filled.set(0, 0, 120, getHeight());
                progress.draw(canvas, filled);
            }
        };
        screen.addView(progressStrip, new LinearLayout.LayoutParams(120, 8));

        // Mini details from a layout whose root the inflater makes a details panel.
        Context context = new ContextThemeWrapper(activity, android.R.style.Theme_Black);
        // LayoutInflater accepts only one factory per inflater, so the factory is set on the
        // inflater of a separate themed context, and the details container is created with that
        // context.
        LayoutInflater.from(context).setFactory2(new UiLibraryTest.RootFactory(DetailsPanel::new));
        MiniDetailsContainer details = new MiniDetailsContainer(context, null);
        details.setInitialListener(new IMiniDetailsListener() { });
        details.setLayoutId(android.R.layout.simple_list_item_1);
        details.setViewVisibility(0, View.VISIBLE);
        // The result is kept for the report, which shows whether the select key was taken.
        boolean keyTaken = details.handleKeyDown(context, KeyEvent.KEYCODE_DPAD_CENTER,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER), null);
        screen.addView(details);
        activity.setContentView(screen);

        // idleUntil must return true once all three covers report a loaded image and the window
        // background has become a bitmap. A false result fails the test before anything is drawn.
        assertTrue(idleUntil(() -> covers[0].isImageLoaded() && covers[1].isImageLoaded()
                && covers[2].isImageLoaded()
                && activity.getWindow().getDecorView().getBackground() instanceof BitmapDrawable));

        View decor = activity.getWindow().getDecorView();
        // Measured with EXACTLY specs and laid out at the origin, so the drawing has the fixed
        // 640x360 size whatever display Robolectric emulates.
        decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, WIDTH, HEIGHT);
        Bitmap shot = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The path is relative to the working directory, which for a Maven run is the module root,
        // so the file lands in its target folder.
        File png = new File("target", "ui-example.png").getAbsoluteFile();
        writePng(shot, png);

        // The report reads values back from the views after drawing, so each line shows what the
        // components actually hold rather than what was set.
        System.out.println("UI library example");
        System.out.println("- LauncherLibrary.init: DeviceInfo, ${productName} and ${pairingTimeout}, animation values");
        System.out.println("- FontableTextView: \"" + heading.getText() + "\", font index 2, shadow radius "
                + heading.getShadowRadius() + ", locale " + heading.getTextLocale() + " from marketplace "
                + UserLocationManager.getPreferredMarketplace());
        for (DecoratedCoverView cover : covers) {
            System.out.println("- DecoratedCoverView \"" + cover.getContentDescription() + "\": "
                    + cover.getWidth() + "x" + cover.getHeight() + " at x=" + cover.getLeft()
                    + ", image loaded " + cover.isImageLoaded() + ", selected " + cover.getSelectedAmount()
                    + ", dimmed " + cover.getDimmedAmount() + ", decorations "
                    + cover.getDecorator(false).getDecorations().size());
        }
        System.out.println("- ImageManager over the image cache: sunrise "
                + state(imageManager, new File(dir, "sunrise.png")) + ", placeholder written from the resource "
                + placeholder.isFile() + " and " + state(imageManager, placeholder));
        System.out.println("- BannerDecoration on \"Sunrise\": title \"" + banner.getCurrentTitleText()
                + "\", subtitle \"" + banner.getCurrentSubtitleText() + "\", play icon " + banner.getCurrentShowIcon());
        System.out.println("- WatchProgressDecoration: 40% filled " + filled.width() + " of 120 px");
        System.out.println("- MiniDetailsContainer: " + details.getChildCount() + " panel \""
                + ((FontableTextView) details.getView(0)).getText() + "\", DPAD_CENTER taken by it " + keyTaken);
        System.out.println("- WindowBackgroundManager: window background is the page image "
                + decor.getBackground().getIntrinsicWidth() + "x" + decor.getBackground().getIntrinsicHeight());
        System.out.println("- Wrote " + png + " (" + png.length() + " bytes)");
    }

    /**
     * Builds the image id from the file path with no URL parameters and returns, as text, the
     * image's state for the current operation.
     */
    private static String state(ImageManager imageManager, File file) {
        SicsImageState state = imageManager.getSicsImage(
                imageManager.getImageId(file.getPath(), ImageManager.UrlParams.NONE))
                .getImageState(SicsOperationProgress.Current);
        return state.toString();
    }

    private static String writeGradient(File file, int top, int bottom, int width, int height)
            throws IOException {
        // Creates one bitmap of the given size and fills it with a vertical gradient from the top
        // colour at y=0 to the bottom colour at y=height; CLAMP keeps the end colours beyond that
        // range.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, height, top, bottom, Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawPaint(paint);
        writePng(bitmap, file);
        // The path is returned because the image manager and the items refer to images by path.
        return file.getPath();
    }

    /** A details panel: a text view that takes the select key. */
    static class DetailsPanel extends FontableTextView implements IMiniDetailsView {
        /**
         * Created by the inflater's root factory in place of the layout's root view, with its text
         * fixed here in the constructor.
         */
        DetailsPanel(Context context) {
            super(context);
            StringBuilder duration = new StringBuilder();
            Utils.getDurationString(duration, 3725, context, true);
            setText("Sunrise - " + duration);
            setTextColor(0xFFE0E0E0);
            setTextSize(18);
        }

        /**
         * The listener is ignored, since the panel needs none to take the select key.
         */
        @Override
        public void setListener(IMiniDetailsListener listener) {
        }

        @Override
        public boolean handleKeyDown(Context context, int keyCode, KeyEvent event, IMiniDetailsListener l) {
            // Only DPAD_CENTER is taken; any other key returns false and stays unhandled here.
            return keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
        }
    }
}
