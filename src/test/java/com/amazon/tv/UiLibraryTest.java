/*
 * Exercises the TV UI library as a caller would, under Robolectric with native graphics, so drawn
 * pixels are real. Tests write solid-colour PNGs into an images directory under the app cache and
 * hand their paths to an ImageManager backed by a SicsCache. They wait with idleUntil for the
 * asynchronous loads, then draw views into bitmaps with a margin and check single pixels or counts
 * of near-white pixels. setUp resets process-wide state (the cross-fade setting, the DeviceInfo
 * singleton and the user location) because tests change it and all run in one process. Further
 * tests cover the serial executor, cover decorations, the mini-details container, window
 * backgrounds and text formatting.
 */
package com.amazon.tv;

import static com.amazon.tv.ffsprovisioneeclient.RunApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.test.core.app.ApplicationProvider;

import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.SicsCache;
import com.amazon.sics.SicsConfig;
import com.amazon.tv.carousel.CoverItemProvider;
import com.amazon.tv.carousel.adapter.CarouselAdapter1D;
import com.amazon.tv.carousel.decorations.BannerDecoration;
import com.amazon.tv.carousel.decorations.WatchProgressDecoration;
import com.amazon.tv.carousel.minidetails.IMiniDetailsListener;
import com.amazon.tv.carousel.minidetails.IMiniDetailsView;
import com.amazon.tv.carousel.minidetails.MiniDetailsContainer;
import com.amazon.tv.carousel.view.DecoratedCoverView;
import com.amazon.tv.concurrent.AsyncTaskManager;
import com.amazon.tv.concurrent.TaskType;
import com.amazon.tv.config.DeviceInfo;
import com.amazon.tv.sics.AppBackgroundManager;
import com.amazon.tv.sics.ImageManager;
import com.amazon.tv.sics.SICSCachingPolicy;
import com.amazon.tv.sics.WindowBackgroundManager;
import com.amazon.tv.uilibrary.R;
import com.amazon.tv.util.FontUtils;
import com.amazon.tv.util.ResourceImageLoader;
import com.amazon.tv.util.UserLocation;
import com.amazon.tv.util.UserLocationManager;
import com.amazon.tv.util.Utils;
import com.amazon.tv.view.FontableTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/** Jobs 12-16: the bundled TV UI library's parts as a caller uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiLibraryTest {
    /**
     * Fully opaque, so a drawn pixel equals it exactly only where nothing dims or blends over the
     * image.
     */
    static final int RED = 0xFFFF0000;
    static final int PLACEHOLDER = 0xFFF2F2F2; // the colour of R.drawable.play_button_focused

    private Application mApp;
    private File mDir;

    @Before
    public void setUp() {
        mApp = ApplicationProvider.getApplicationContext();
        // Both the written PNGs and every SicsConfig in these tests use this directory; writePng
        // creates it on first write.
        mDir = new File(mApp.getCacheDir(), "images");
        // The mini-details test turns cross-fade on for its second pass, so it is switched off
        // again before every test.
        LauncherLibrarySettings.getInstance().setCrossFadeMiniDetails(false);
        // LauncherLibrary.init creates the device info only if no earlier test did.
        ReflectionHelpers.setStaticField(DeviceInfo.class, "sInstance", null);
        // The font test moves the location to DE; every other test starts from US with no second
        // value.
        UserLocationManager.setUserLocation(new UserLocation("US", null));
    }

    @Test
    public void coverDrawsItsImageOrThePlaceholderWithTitleAndFollowsSelectAndDim() throws Exception {
        // This file is never written: newImageManager maps its path to a bundled drawable, and
        // newCover uses that path as the fallback image.
        File placeholder = new File(mDir, "placeholder.png");
        ImageManager imageManager = newImageManager(mApp, placeholder);
        DecoratedCoverView cover = newCover(mApp, imageManager, placeholder);
        DecoratedCoverView missing = newCover(mApp, imageManager, placeholder);
        // A 40x60 opaque red PNG; the true flag asks for semi-transparent images to be scaled
        // down, which this one is not.
        cover.setItem(new Item(writePng(new File(mDir, "cover.png"), RED, 40, 60), "Red", true));
        // With no URL the cover shows the fallback image, whose colour is PLACEHOLDER.
        missing.setItem(new Item(null, "No Image", false));
        // Requests made before the manager has its cache wait for it.
        imageManager.setSicsCache(new SicsCache(new SicsConfig(mDir), imageManager));
        // Fails if idleUntil gives up before both covers report a loaded image.
        assertTrue(idleUntil(() -> cover.isImageLoaded() && missing.isImageLoaded()));

        // Opaque, so not shrunk onto the app tile.
        Bitmap drawn = draw(cover, 40, 60);
        // Drawing at 40x60 gives an 80x100 bitmap; (M+1, M+1) is just inside the cover's top-left
        // corner, so red there means the image fills the cover edge to edge.
        assertEquals(RED, drawn.getPixel(M + 1, M + 1));
        assertEquals(RED, drawn.getPixel(M + 20, M + 30));
        cover.setDimmedAmount(0.5f);
        // Dimming by 0.5 halves the red channel: 0xFF * 0.5 = 127.5, so 0x7F or 0x80, hence the
        // tolerance of 1.
        assertEquals(0x7F, Color.red(draw(cover, 40, 60).getPixel(M + 20, M + 30)), 1);

        // Drawn at 200x300, tall enough to carry the title band along its bottom.
        drawn = draw(missing, 200, 300);
        assertEquals(PLACEHOLDER, drawn.getPixel(M + 100, M + 100));
        // Sampled inside the bottom-right corner of the cover, where the band lies over the
        // placeholder.
        int band = drawn.getPixel(M + 195, M + 290);
        // The placeholder's red channel is 0xF2, so a value under 0xC0 shows that the band darkens
        // it.
        assertTrue(Color.red(band) < 0xC0);
        // The bottom part of the cover, y 204 to 300, must hold more than 20 near-white pixels,
        // which the title text supplies.
        assertTrue(countBrightPixels(drawn, new Rect(M, M + 204, M + 200, M + 300)) > 20);
        // (M+100, M+310) lies 10 px below the cover, inside the margin, so only the shadow can
        // colour it; it is sampled before selection for the comparison below.
        int shadowBelow = draw(missing, 200, 300).getPixel(M + 100, M + 310);
        missing.setSelectAmount(1f);
        drawn = draw(missing, 200, 300);
        // The title banner stays, and the shadow grows.
        assertEquals(band, drawn.getPixel(M + 195, M + 290));
        assertTrue(Color.alpha(drawn.getPixel(M + 100, M + 310)) > Color.alpha(shadowBelow));
    }

    @Test
    public void stackCoverLoadsTheCoversOfItsAdapterAndFollowsIt() throws Exception {
        File placeholder = new File(mDir, "placeholder.png");
        ImageManager imageManager = newImageManager(mApp, placeholder);
        // Here the cache is set before any cover exists.
        imageManager.setSicsCache(new SicsCache(new SicsConfig(mDir), imageManager));
        // A mutable list, since the test adds a third cover later and the adapter reads the list
        // on every call.
        List<Item> covers = new ArrayList<>(List.of(
                new Item(writePng(new File(mDir, "front.png"), RED, 40, 60), "Front", false),
                new Item(writePng(new File(mDir, "back.png"), Color.BLUE, 40, 60), "Back", false)));
        // Count and items come straight from the list; ids are the positions.
        CarouselAdapter1D<Item> adapter = new CarouselAdapter1D<Item>() {
            @Override public int getCount() { return covers.size(); }
            @Override public Item getItem(int position) { return covers.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return null; }
        };
        DecoratedCoverView cover = newCover(mApp, imageManager, placeholder);
        // Overriding these two methods makes the cover treat the item as a stack and take its
        // images from the adapter, as the item's own URL is null.
        cover.setItem(new Item(null, "Stack", false) {
            @Override public boolean isStack() { return true; }
            @Override public CarouselAdapter1D<?> getStackAdapter() { return adapter; }
        });
        assertTrue(idleUntil(cover::isImageLoaded));
        // Red at the centre shows that the first adapter item, front.png, is the image drawn.
        assertEquals(RED, draw(cover, 40, 60).getPixel(M + 20, M + 30));

        covers.add(new Item(writePng(new File(mDir, "third.png"), Color.GREEN, 40, 60), "Third", false));
        // The cover reports the new count of 3 right after this call, before any idling.
        adapter.notifyDataSetChanged();
        assertEquals(3, cover.getRegionOfInterest().second);
        // The change starts a new load, which must finish too.
        assertTrue(idleUntil(cover::isImageLoaded));
    }

    @Test
    public void serializedExecutorsRunOneTaskAtATime() throws Exception {
        // Runs before getExecutor is asked for serialized executors.
        AsyncTaskManager.initSerialExecutor();
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(2);
        // Each run raises running and records its peak in most; the 200 ms sleep makes two
        // parallel runs overlap, which would leave most at 2.
        Runnable task = () -> {
            most.accumulateAndGet(running.incrementAndGet(), Math::max);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Rethrowing skips countDown, so an interrupted run makes the await below fail
                // rather than pass.
                throw new IllegalStateException(e);
            }
            running.decrementAndGet();
            done.countDown();
        };
        // Two different task types, both passing true, still share one serial queue, which is what
        // most == 1 proves.
        AsyncTaskManager.getExecutor(TaskType.SHORT_LIVED, true).execute(task);
        AsyncTaskManager.getExecutor(TaskType.LONG_LIVED, true).execute(task);
        // Two 200 ms runs back to back take about 400 ms, well inside the 5 s bound.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(1, most.get());
    }

    @Test
    public void bannerAndWatchProgressAreDrawnOverACover() {
        // The decorations are drawn over a solid red 200x300 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(RED);
        // Decorations come from acquire and go back through release at the end of the test.
        BannerDecoration banner = BannerDecoration.acquire(mApp);
        banner.setupBanner("Title", "Subtitle", false);
        banner.draw(canvas, new Rect(0, 0, 200, 300));
        WatchProgressDecoration progress = WatchProgressDecoration.acquire(mApp);
        // The bottom 6 px of the cover, where the progress bar goes.
        Rect bar = new Rect(0, 294, 200, 300);
        // Sampled after the banner is drawn, so it is what lies under the bar before any progress.
        int underBar = bitmap.getPixel(100, 297);
        // No progress yet: no bar.
        progress.draw(canvas, new Rect(bar));
        assertEquals(underBar, bitmap.getPixel(100, 297));
        assertEquals(RED, bitmap.getPixel(100, 100));
        // The first draw got a copy of bar, so bar is still full width here.
        progress.setProgress(0.25f);
        // Drawn with bar itself, which draw narrows to the filled part: 25% of 200 px is 50, so
        // the right edge becomes 50.
        progress.draw(canvas, bar);

        assertEquals(new Rect(0, 294, 50, 300), bar);
        // x 25 lies in the filled part and x 100 outside it, so the two pixels differ.
        assertNotEquals(bitmap.getPixel(25, 297), bitmap.getPixel(100, 297));
        // Both bands above the bar, y 204 to 240 and 250 to 290, must hold drawn near-white text.
        assertTrue(countBrightPixels(bitmap, new Rect(0, 204, 200, 240)) > 20);
        assertTrue(countBrightPixels(bitmap, new Rect(0, 250, 200, 290)) > 20);
        banner.release();
        progress.release();
    }

    @Test
    public void miniDetailsHostsOneOrTwoPanelsFromALayoutAndGivesKeysToTheVisibleOne() {
        // One ACTION_DOWN event is reused for both key codes; the panels go by the keyCode
        // argument, not by the event.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // Every method of the listener keeps its default; it only has to be recognised when passed
        // on.
        IMiniDetailsListener listener = new IMiniDetailsListener() { };
        // The same steps run without and then with cross-fade, which changes how many panels the
        // container builds and which one is visible.
        for (boolean crossFade : new boolean[] {false, true}) {
            LauncherLibrarySettings.getInstance().setCrossFadeMiniDetails(crossFade);
            // A fresh themed context per pass gives a fresh LayoutInflater, since a LayoutInflater
            // accepts setFactory2 only once.
            Context context = new ContextThemeWrapper(mApp, android.R.style.Theme);
            // The layout's root tag becomes a panel.
            LayoutInflater.from(context).setFactory2(new RootFactory(Panel::new));
            MiniDetailsContainer container = new MiniDetailsContainer(context, null);
            container.setInitialListener(listener);
            container.setViewAlpha(1, 1f);
            // The panels are inflated from this layout after the listener and alpha are set, so
            // both reach them.
            container.setLayoutId(android.R.layout.simple_list_item_1);

            // With cross-fade the container holds two panels.
            assertEquals(crossFade ? 2 : 1, container.getChildCount());
            Panel first = (Panel) container.getView(0);
            // The container passed its initial listener on through setListener.
            assertEquals(listener, first.mListener);
            assertEquals(View.INVISIBLE, first.getVisibility());
            // Down is kept from the list even when no panel takes it.
            assertTrue(container.handleKeyDown(context, KeyEvent.KEYCODE_DPAD_DOWN, down, listener));
            // Without cross-fade nothing is visible yet, so panel 0 is shown by hand to receive
            // the next key.
            if (!crossFade) {
                container.setViewVisibility(0, View.VISIBLE);
            }
            // The visible panel returns true only for DPAD_CENTER.
            assertTrue(container.handleKeyDown(context, KeyEvent.KEYCODE_DPAD_CENTER, down, listener));
            // With cross-fade the second panel, faded in before it was attached, is the visible one.
            Panel visible = (Panel) container.getView(crossFade ? 1 : 0);
            // With cross-fade the visible panel got both keys, though it refused DOWN; without,
            // panel 0 got only CENTER because it was invisible when DOWN came.
            assertEquals(crossFade ? List.of(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
                    : List.of(KeyEvent.KEYCODE_DPAD_CENTER), visible.mKeys);
            // The first panel got nothing with cross-fade, and only CENTER without.
            assertEquals(crossFade ? 0 : 1, first.mKeys.size());
        }
    }

    @Test
    public void windowBackgroundBecomesThePageImage() throws Exception {
        // A real activity window from Robolectric, so the decor view has a background to replace.
        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        ImageManager imageManager = new ImageManager(
                new ResourceImageLoader(mApp, Collections.<String, Integer>emptyMap()));
        imageManager.setSicsCache(new SicsCache(new SicsConfig(mDir), imageManager));
        AppBackgroundManager.registerResourceImages(mApp);
        WindowBackgroundManager manager = new WindowBackgroundManager(window);
        // Until a page image is set, the background is plain black.
        assertTrue(idleUntil(() -> window.getDecorView().getBackground() instanceof ColorDrawable
                && ((ColorDrawable) window.getDecorView().getBackground()).getColor() == Color.BLACK));

        // A 16x9 solid green PNG.
        String page = writePng(new File(mDir, "page.png"), 0xFF00A000, 16, 9);
        // The image id is made with the background URL parameters.
        manager.setPageImage(imageManager.getImageId(page, ImageManager.UrlParams.FOR_BACKGROUND));
        assertTrue(idleUntil(() -> window.getDecorView().getBackground() instanceof BitmapDrawable));
        Drawable background = window.getDecorView().getBackground();
        // (8, 4) is near the centre of the 16x9 image; the exact colour shows that it was neither
        // tinted nor blended.
        assertEquals(0xFF00A000, ((BitmapDrawable) background).getBitmap().getPixel(8, 4));
    }

    @Test
    public void fontableTextViewTakesItsAttributesAndDurationsAreFormatted() {
        LauncherLibrary.init(mApp);
        // With localeBasedOnPFM set, this location gives the view a German text locale.
        UserLocationManager.setUserLocation(new UserLocation("DE", "A1PA6795UKMFR9"));
        // fontFace "2" selects the bold typeface checked below; delimitedText carries two ${...}
        // placeholders.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fontFace, "2")
                .addAttribute(R.attr.textShadow, "true")
                .addAttribute(R.attr.delimitedText, "Pair your ${productName} in ${pairingTimeout}s")
                .addAttribute(R.attr.localeBasedOnPFM, "true")
                .build();
        FontableTextView view = new FontableTextView(mApp, attrs);

        // The placeholders become "TV" and "10".
        assertEquals("Pair your TV in 10s", view.getText().toString());
        assertEquals(FontUtils.FontType.HelveticaNeueBold.getTypeface(), view.getTypeface());
        assertTrue((view.getPaintFlags() & Paint.SUBPIXEL_TEXT_FLAG) != 0);
        // textShadow true yields radius 3, an offset of 2 down and colour 0xCC000000.
        assertEquals(3f, view.getShadowRadius(), 0f);
        assertEquals(2f, view.getShadowDy(), 0f);
        assertEquals(0xCC000000, view.getShadowColor());
        assertEquals(Locale.GERMAN, view.getTextLocale());

        StringBuilder seconds = new StringBuilder();
        // With the true flag, 3725 is read as seconds: 3600 + 120 + 5 gives 1 h, 2 min and 5 s.
        Utils.getDurationString(seconds, 3725, mApp, true);
        assertEquals("1h 2min 5sec", seconds.toString());
        StringBuilder minutes = new StringBuilder();
        // Without the flag the value is read as minutes, so 45 becomes "45min".
        Utils.getDurationString(minutes, 45, mApp);
        assertEquals("45min", minutes.toString());
    }

    // ---- helpers, also used by UiExample ----

    /** Margin around a drawn view, so what it draws outside itself (the shadow) shows. */
    static final int M = 20;

    /** An image manager whose placeholder image is a resource bundled with the library. */
    static ImageManager newImageManager(Context context, File placeholder) {
        // Only the placeholder path is mapped, to the bundled play_button_focused drawable, so
        // that path needs no file on disk.
        return new ImageManager(new ResourceImageLoader(context,
                Collections.singletonMap(placeholder.getPath(), R.drawable.play_button_focused)));
    }

    static DecoratedCoverView newCover(Context context, ImageManager imageManager, File placeholder) {
        // Every item's fallback id is the placeholder's, made with NONE; the item's own image is
        // requested with FOR_CAROUSEL.
        return new DecoratedCoverView(context, imageManager, new SICSCachingPolicy(),
                item -> imageManager.getImageId(placeholder.getPath(), ImageManager.UrlParams.NONE),
                ImageManager.UrlParams.FOR_CAROUSEL);
    }

    /**
     * Fills a bitmap with one colour and saves it; the returned path serves as an item URL or a
     * page image.
     */
    static String writePng(File file, int color, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        writePng(bitmap, file);
        return file.getPath();
    }

    static void writePng(Bitmap bitmap, File file) throws IOException {
        // Creates the images directory on first use; when it already exists, mkdirs just returns
        // false.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lays the view out at this size and draws it into a bitmap with a margin of {@link #M}. */
    static Bitmap draw(View view, int width, int height) {
        // EXACTLY specs force the view to the given size, whatever it would ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        // M extra on each side: 40x60 becomes 80x100.
        Bitmap bitmap = Bitmap.createBitmap(width + 2 * M, height + 2 * M, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Shifts the origin so the view's (0, 0) lands at (M, M) and its shadow can spill into the
        // margin.
        canvas.translate(M, M);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Counts pixels in area, with the right and bottom edges excluded, whose red and green both
     * exceed 0xF0; blue is ignored, so white and pale yellow both count.
     */
    static int countBrightPixels(Bitmap bitmap, Rect area) {
        int count = 0;
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                int pixel = bitmap.getPixel(x, y);
                count += Color.red(pixel) > 0xF0 && Color.green(pixel) > 0xF0 ? 1 : 0;
            }
        }
        return count;
    }

    /** A cover item over an image path or URL (null for none). */
    static class Item implements CoverItemProvider<String> {
        private final String mUrl;
        private final String mTitle;
        private final boolean mScaleDown;
        /**
         * Holds the file ids that cover code stores per URL parameter set; it starts empty, so the
         * first lookup for any UrlParams gives null.
         */
        private final Map<ImageManager.UrlParams, IFileIdentifier> mIds =
                new EnumMap<>(ImageManager.UrlParams.class);

        /**
         * The flag is used only as the answer of scaleSemiTransparentImageDown.
         */
        Item(String url, String title, boolean scaleSemiTransparentImageDown) {
            mUrl = url;
            mTitle = title;
            mScaleDown = scaleSemiTransparentImageDown;
        }

        @Override public String getImageUrl() { return mUrl; }
        @Override public IFileIdentifier getCachedFileId(ImageManager.UrlParams p) { return mIds.get(p); }
        @Override public void setCachedFileId(ImageManager.UrlParams p, IFileIdentifier id) { mIds.put(p, id); }
        @Override public String getTitle() { return mTitle; }
        @Override public boolean isStack() { return false; }
        @Override public boolean isCollage() { return false; }
        @Override public CarouselAdapter1D<?> getStackAdapter() { return null; }
        @Override public boolean showMissingImage() { return false; }
        @Override public boolean scaleSemiTransparentImageDown() { return mScaleDown; }
    }

    /** Makes every view of a layout it inflates, here only a root, with the given function. */
    static class RootFactory implements LayoutInflater.Factory2 {
        private final Function<Context, View> mMake;

        RootFactory(Function<Context, View> make) {
            mMake = make;
        }

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            // Name and attributes are ignored, so the layout's root tag, whatever it is, becomes a
            // view made by mMake.
            return mMake.apply(context);
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            return mMake.apply(context);
        }
    }

    /** A mini details panel that records its listener and the keys it is given. */
    static class Panel extends View implements IMiniDetailsView {
        IMiniDetailsListener mListener;
        final List<Integer> mKeys = new ArrayList<>();

        Panel(Context context) {
            super(context);
        }

        @Override
        public void setListener(IMiniDetailsListener listener) {
            mListener = listener;
        }

        @Override
        public boolean handleKeyDown(Context context, int keyCode, KeyEvent event, IMiniDetailsListener l) {
            // Every key is recorded, but only DPAD_CENTER is claimed as handled.
            mKeys.add(keyCode);
            return keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
        }
    }
}
