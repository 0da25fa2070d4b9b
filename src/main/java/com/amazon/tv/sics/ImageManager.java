package com.amazon.tv.sics;

import android.util.Log;
import android.util.LruCache;

import com.amazon.sics.FileIdentifiers;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.ISicsObserver;
import com.amazon.sics.SicsException;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsOperationProgress;
import com.amazon.tv.util.BiKey;
import com.amazon.tv.util.ImageURLHelper;
import com.amazon.tv.util.ResourceImageLoader;
import com.amazon.tv.util.ServiceRequestPriority;
import com.amazon.tv.util.Utils;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * The ImageManager class serves as a single point for managing image requests and responses.
 * All image downloading interaction can be handled through this single class. The ImageManager
 * serves as an ISicsObserver, which receives events related to image downloads.  In response to
 * these events, the ImageManager notifies registered image observers about changes to individual
 * images that they are observing.
 * <p/>
 * The ISicsImage objects are abstractions of remote images that contain metadata such as the
 * current state and the file identifier.  The ImageManagerObserver interface is an observer
 * pattern that enables a view to be notified of changes to the underlying ISicsImage.  The
 * ImageManager itself is responsible for handling the interaction and tracking of image objects
 * across screens and items in a single instance.
 * <p/>
 * Requests for remote images should go through this class.  Once a request for an image begins,
 * the remote file will be downloaded and placed in the Sics cache.  Any object that is interested
 * in the image can register an observer with ImageManager and will have their {@code
 * ImageManagerObserver#refreshImageDisplay()} method called.
 */
public class ImageManager implements ISicsObserver {
  private static final String TAG = ImageManager.class.getSimpleName();
  /**
   * 30 seconds = 30000 ms. Timed downloads still open past this are reported during table cleanup.
   */
  private static final int DOWNLOAD_METRIC_CUTOFF_MS =
      (int) TimeUnit.SECONDS.toMillis(30);

  private static ImageManager sGlobalImageManager;

  private static final String BANNER_PROCESSING_INSTRUCTION =
      ImageURLHelper.getDimensionInstruction(1930, 200, false);
  private static final String TALL_BANNER_PROCESSING_INSTRUCTION =
      ImageURLHelper.getDimensionInstruction(2048, 380, false);
  private static final String PERSON_PRESENTER_PROCESSING_INSTRUCTION =
      ImageURLHelper.getDimensionInstruction(219, 351, false);

  /**
   * HIGH requests use this value directly and MEDIUM requests use one less.
   */
  private AtomicLong mCurrentPriority = new AtomicLong();
  private int mCarouselHeight;
  private boolean mSicsReady;
  /**
   * Requests made while Sics is not ready are queued here, with at most one entry per id.
   */
  private Map<IFileIdentifier, ImageLoadParams> mPendingRequests =
      new HashMap<IFileIdentifier, ImageLoadParams>();
  /**
   * Keyed by resource file name rather than by id, because the resource loader works with names.
   */
  private Map<String, ImageLoadParams> mPendingResourceImages =
      new HashMap<String, ImageLoadParams>();
  private ImageDataTable mImageData = new ImageDataTable();
  private ImageIdCache mImageIdCache = new ImageIdCache();
  private PinnedImageList mPinnedImages = new PinnedImageList();
  private LoadedImageLruCache mLruCache = new LoadedImageLruCache();
  /**
   * Lets a downloaded file name be mapped back to the id that requested it.
   */
  private Map<String, IFileIdentifier> mPathToIdMap = new ConcurrentHashMap<String, IFileIdentifier>();
  private ISicsCache mSicsCache;
  private ResourceImageLoader mResourceImageLoader;
  private ResourceImageLoader.Callback mResourceImageCallback;

  private ImageDownloadListener mImageDownloadListener;

  /**
   * Listens for ImageManager download events
   */
  public static interface ImageDownloadListener {
    /**
     * Notifies that an image has been downloaded.
     *
     * @param id           The ID of the downloaded image
     * @param downloadMs   The download time in milliseconds
     */
    public void onImageDownloaded(IFileIdentifier id, int downloadMs);
  }

  private static class ImageLoadParams {
    public SicsImageState desiredState;
    public ServiceRequestPriority priority;

    ImageLoadParams(SicsImageState desiredState, ServiceRequestPriority priority) {
      this.desiredState = desiredState;
      this.priority = priority;
    }
  }

  public static enum UrlParams {
    NONE(0),
    FOR_CAROUSEL(1),
    FOR_CAROUSEL_SCALED(2),
    FOR_CAROUSEL_COLLAGE(3),
    FOR_CAROUSEL_PERSON(4),
    FOR_BACKGROUND(5),
    FOR_BANNER(6),
    FOR_TALL_BANNER(7);

    private final int id;

    UrlParams(int id) {
      this.id = id;
    }
  }

  /**
   * Creates an image manager and makes it the one {@link #getInstance()} returns. Requests made
   * before it is handed its cache through {@link #setSicsCache(ISicsCache)} are queued.
   *
   * @param resourceImageLoader loads the images bundled as app resources
   */
  public ImageManager(ResourceImageLoader resourceImageLoader) {
    mResourceImageLoader = resourceImageLoader;
    mResourceImageCallback = new ResourceImageLoader.Callback() {
      @Override
      public void onResourceImageLoaded(String path) {
        // The file is written now, so the request kept for it is made again, past the LRU that
        // already holds it.
        ImageLoadParams loadParams = mPendingResourceImages.remove(path);
        if (loadParams != null) {
          loadImage(mPathToIdMap.get(path), loadParams.desiredState, loadParams.priority, false);
        }
      }
    };
    sGlobalImageManager = this;
  }

  public static ImageManager getInstance() {
    return sGlobalImageManager;
  }

  /**
   * Hands the manager its image cache, which reports to this manager as its observer, and makes
   * the requests queued until now.
   */
  public void setSicsCache(ISicsCache sicsCache) {
    mSicsCache = sicsCache;
    mSicsReady = true;
    Map<IFileIdentifier, ImageLoadParams> pendingRequests = mPendingRequests;
    mPendingRequests = new HashMap<IFileIdentifier, ImageLoadParams>();
    for (Map.Entry<IFileIdentifier, ImageLoadParams> entry : pendingRequests.entrySet()) {
      // Queued requests already went through the LRU.
      loadImage(entry.getKey(), entry.getValue().desiredState, entry.getValue().priority, false);
    }
  }

  /**
   * Called by the cache on the main thread: observers show an image that became available and
   * drop one that did not stay so. A timed download is reported once it has completed.
   */
  @Override
  public void onImageStateChanged(ISicsImage image) {
    IFileIdentifier id = image.getFileIdentifier();
    SicsImageState state = image.getImageState(SicsOperationProgress.Current);
    ImageData imageData = mImageData.get(id);
    if (imageData != null && imageData.downloadStartTime >= 0 && state != SicsImageState.NotLoaded) {
      fireOnImageDownloaded(id, currentTime() - imageData.downloadStartTime);
    }
    if (state == SicsImageState.Available) {
      refreshImageDisplay(id);
    } else {
      disableCoversUsingImage(id);
    }
  }

  public String getCacheDir() {
    return mSicsCache.getConfig().getDlCacheDir().getPath();
  }

  public ISicsImage getSicsImage(IFileIdentifier fileIdentifier) {
    try {
      // Returns null for a null id or before Sics is ready, so callers must handle null.
      return (fileIdentifier == null || !mSicsReady) ? null : mSicsCache.get(fileIdentifier);
    } catch (SicsException e) {
      // Abort this call if it fails so that the calling code doesn't have to deal with cleanup.
      Log.w(TAG, "Sics exception in ImageManager.getSicsImage", e);
      return null;
    }
  }

  private String getDownloadPath(String urlString) {
    String cacheDir = getCacheDir();

    // MD5 is 16 bytes, giving 32 hex chars. With cacheDir "/c" the result is "/c/" + 32 hex chars
    // + suffix. The builder is sized exactly so it never grows.
    char[] hex = Hex.encodeHex(DigestUtils.md5(urlString));
    String suffix = Utils.getSuffix(urlString, 5);
    StringBuilder sb = new StringBuilder(
        cacheDir.length() + File.separator.length() + hex.length + suffix.length());
    sb.append(cacheDir);
    sb.append(File.separator);
    sb.append(hex);
    sb.append(suffix);

    return sb.toString();
  }

  public IFileIdentifier getImageId(String path, UrlParams params) {
    return mImageIdCache.lookup(path, params);
  }

  /**
   * Does nothing before Sics is ready. Failures are only logged.
   */
  public void startTransaction(String reason) {
    if (!mSicsReady) {
      return;
    }

    try {
      mSicsCache.startTransaction(reason);
    } catch (SicsException e) {
      Log.w(TAG, "Sics exception in ImageManager.startTransaction", e);
    }
  }

  public void commitTransaction() {
    if (!mSicsReady) {
      return;
    }

    try {
      mSicsCache.commitTransaction();
    } catch (SicsException e) {
      Log.w(TAG, "Sics exception in ImageManager.commitTransaction", e);
    }
  }

  /**
   * Stores a mapping of image id -> observer which can be used to notify observers when the image
   * data is ready.
   *
   * @param id       reference of the image which corresponds to an item, also known as the image
   *                 data
   * @param observer observes changes to an item's related image
   */
  public void bindImage(IFileIdentifier id, ImageManagerObserver observer) {
    // The first bind creates the entry. Because put() may run cleanup, other entries can vanish
    // here.
    ImageData imageData = mImageData.get(id);
    if (imageData == null) {
      imageData = new ImageData();
      mImageData.put(id, imageData);
    }
    // The set is backed by a WeakHashMap, so an observer that is collected drops out without being
    // unbound.
    imageData.observers.add(observer);
  }

  /**
   * Removes a mapping of image id -> observer
   *
   * @param id       The image reference that corresponds to an item, in other words, the image data
   * @param observer observes changes to an item's image data
   */
  public void unbindImage(IFileIdentifier id, ImageManagerObserver observer) {
    // The entry stays even when it has no observers left; the periodic cleanup removes it later.
    ImageData imageData = mImageData.get(id);
    if (imageData != null) {
      imageData.observers.remove(observer);
    }
  }

  /**
   * Dispatches {@link ImageManagerObserver#onImageEvicted(com.amazon.sics.ISicsImage)} event for
   * an
   * image
   *
   * @param id The id of a location of an image.  See {@link
   *           #getImageId(String, UrlParams)}
   */
  public void disableCoversUsingImage(IFileIdentifier id) {
    ImageData imageData = mImageData.get(id);
    // May be null before Sics is ready, and observers then receive null.
    ISicsImage sicsImage = getSicsImage(id);
    if (imageData != null && !imageData.observers.isEmpty()) {
      // A copy is iterated so observers may unbind during onImageEvicted.
      ArrayList<ImageManagerObserver> observers =
          new ArrayList<ImageManagerObserver>(imageData.observers);
      for (ImageManagerObserver observer : observers) {
        observer.onImageEvicted(sicsImage);
      }
    }
  }

  private void refreshImageDisplay(IFileIdentifier id) {
    ImageData imageData = mImageData.get(id);
    if (imageData != null) {
      Set<ImageManagerObserver> observers = imageData.observers;
      // This iterates the live set, so observers must not bind or unbind this id from inside
      // refreshImageDisplay.
      for (Iterator<ImageManagerObserver> iterator = observers.iterator(); iterator.hasNext(); ) {
        ImageManagerObserver observer = iterator.next();
        observer.refreshImageDisplay();
      }
    }
  }

  /**
   * Loads and caches a image from the web or file location by saving it in the cache
   * directory in the SIS
   *
   * @param id image file identifier: location of an image.  See {@link #getImageId(String,
   *           UrlParams)}.
   */
  public void loadImage(IFileIdentifier id) {
    loadImage(id, SicsImageState.Available, ServiceRequestPriority.HIGH);
  }

  public void loadImage(IFileIdentifier id, SicsImageState desiredState,
                        ServiceRequestPriority priority) {
    loadImage(id, desiredState, priority, true);
  }

  private void loadImage(IFileIdentifier id, SicsImageState desiredState,
                         ServiceRequestPriority priority, boolean useLruCache) {
    if (id == null) {
      return;
    }

    if (useLruCache) {
      // Only Available requests go through the LRU. If the id was already there, it is only
      // redisplayed and no Sics request is made. A first-time id is inserted and then loaded
      // normally.
      if (desiredState == SicsImageState.Available) {

        // Keep track of loaded images so that we may unload/release them later on in an
        // intelligent manner.  See the LoadedImageLruCache class for details.
        if (mLruCache.promoteImageToFront(id)) {
          refreshImageDisplay(id);
          return;
        }
      }
    }

    /**
     * Store the image id under its download path.
     */
    if (desiredState == SicsImageState.Available || desiredState == SicsImageState.Downloaded) {
      // Recorded before the readiness check, so queued requests are mapped too.
      mPathToIdMap.put(id.getDlFilename(), id);
    }

    if (!mSicsReady) {
      // Only the latest state and priority per id are kept while Sics is not ready.
      ImageLoadParams loadParams = mPendingRequests.get(id);
      if (loadParams == null) {
        loadParams = new ImageLoadParams(desiredState, priority);
        mPendingRequests.put(id, loadParams);
      } else {
        loadParams.desiredState = desiredState;
        loadParams.priority = priority;
      }
      return;
    }

    ISicsImage sicsImage = getSicsImage(id);
    if (sicsImage == null) {
      return;
    }
    String resourceImagePath = id.getFilename();
    ResourceImageLoader.State resourceImageState =
        mResourceImageLoader.getImageState(resourceImagePath);

    if (resourceImageState == ResourceImageLoader.State.UNREGISTERED
        || resourceImageState == ResourceImageLoader.State.READY) {
      // Not a resource image or the image has finished downloading,
      // load normally.
      if (sicsImage.getImageState(SicsOperationProgress.Current) == SicsImageState.NotLoaded
          && (desiredState == SicsImageState.Downloaded
          || desiredState == SicsImageState.Available)
          && !isLocalPath(resourceImagePath)
          && priority == ServiceRequestPriority.HIGH) {

        /**
         * Check if download time has been recorded yet.  If not recorded yet, we mark a time in
         * which we started to download the image.  See {@link ImageData#downloadStartTime} for
         * details.
         */
        ImageData imageData = mImageData.get(id);
        // An existing start time is kept, so a repeated request does not restart the timing. Only
        // HIGH-priority remote loads from NotLoaded are timed.
        if (imageData == null || imageData.downloadStartTime < 0) {
          recordDownloadStartTime(id);
        }
      }
      // The request object must be attached first, because transactImageFromRequest reads it back
      // from the image.
      setImageRequest(sicsImage, desiredState, getPriorityFromServiceRequestPriority(priority));
      transactImageFromRequest(sicsImage, "ImageManager.requestImage");
    } else if (resourceImageState == ResourceImageLoader.State.REGISTERED) {
      // Resource image is registered but not ready, set the
      // state here so we don't forget later.
      ImageLoadParams loadParams = mPendingResourceImages.get(resourceImagePath);
      // Only the first request for a pending resource image starts its load. Later requests just
      // overwrite the parameters.
      if (loadParams == null) {
        loadParams = new ImageLoadParams(desiredState, priority);
        mPendingResourceImages.put(resourceImagePath, loadParams);

        // After setting the state, notify the ResourceImageLoader
        // that we need this image.
        mResourceImageLoader.load(resourceImagePath, mResourceImageCallback);
      } else {
        loadParams.desiredState = desiredState;
        loadParams.priority = priority;
      }
    }
  }

  private void setImageRequest(ISicsImage sicsImage,
                               SicsImageState desiredState,
                               long priority) {
    sicsImage.setUserObject(new ImageRequest(priority, desiredState));
  }

  private void transactImageFromRequest(ISicsImage sicsImage, String reason) {
    try {
      // Priority and state are requested inside one transaction. Observers are notified only after
      // commit, and not at all if Sics throws.
      mSicsCache.startTransaction(reason);

      IFileIdentifier id = sicsImage.getFileIdentifier();
      ImageRequest imageRequest = (ImageRequest) sicsImage.getUserObject();

      sicsImage.requestPriority(imageRequest.getPriority());
      sicsImage.requestImageState(imageRequest.getState());
      mSicsCache.commitTransaction();

      // Other states produce no observer notification.
      switch (imageRequest.getState()) {
        case Downloaded:
        case NotLoaded:

          // The image is no longer loaded; tell the observers using it.
          disableCoversUsingImage(id);
          break;
        case Available:

          // The image is available; tell the observers using it to display it.
          refreshImageDisplay(id);
          break;
      }
    } catch (SicsException e) {
      Log.w(TAG, "Sics exception in transactImageFromRequest", e);
    }
  }

  /**
   * Stops the transfer of a download of an image by informing the downloader that you are no longer
   * interested in the image and allowing it to free up resources if possible.
   *
   * @param id The identifier of the image
   */
  public void releaseImage(IFileIdentifier id) {
    if (id == null) {
      return;
    }

    // Do not release the image if it is pinned
    if (mPinnedImages.isPinned(id)) {
      return;
    }

    if (!mSicsReady) {
      // Before Sics is ready, the only thing to undo is the queued request.
      mPendingRequests.remove(id);
      return;
    }

    ISicsImage sicsImage = getSicsImage(id);
    if (sicsImage == null) {
      return;
    }
    String imageName = sicsImage.getFileIdentifier().getFilename();

    // A resource image still loading only needs its pending parameters dropped. An Available image
    // is stepped down to Downloaded at priority 0, and any other state is left alone.
    if (mPendingResourceImages.containsKey(imageName)) {
      mPendingResourceImages.remove(imageName);
    } else if (sicsImage.getImageState(SicsOperationProgress.Current) == SicsImageState.Available) {
      setImageRequest(sicsImage, SicsImageState.Downloaded, 0);
      transactImageFromRequest(sicsImage, "ImageManager.releaseImage");
    }
  }

  private class ImageDataTable {

    /**
     * Number of times to write to the hash table before performing a cleanup of unused mappings
     */
    private static final int WRITES_PER_CLEANUP = 25;

    private Map<IFileIdentifier, ImageData> mMap = new HashMap<IFileIdentifier, ImageData>();
    private int mWriteCount;

    public ImageData get(IFileIdentifier id) {
      return mMap.get(id);
    }

    public void put(IFileIdentifier id, ImageData data) {
      mWriteCount++;
      // Every 25th put of a new entry runs cleanup before inserting, so the entry being added is
      // never swept in that pass.
      if (mWriteCount == WRITES_PER_CLEANUP) {
        mWriteCount = 0;
        cleanup();
      }

      mMap.put(id, data);
    }

    /**
     * Reports downloads that have run past the metric cutoff and clears all mappings that have
     * no observers and no download start time
     */
    private void cleanup() {
      Iterator<Map.Entry<IFileIdentifier, ImageData>> iter = mMap.entrySet().iterator();
      long currentTime = currentTime();

      while (iter.hasNext()) {
        Map.Entry<IFileIdentifier, ImageData> entry = iter.next();

        IFileIdentifier id = entry.getKey();
        ImageData data = entry.getValue();
        // For example, a start time of 1000 ms checked at 32000 ms gives 31000 > 30000, so it is
        // reported. That report resets the start time to -1, so the entry can be removed in this
        // same pass if it has no observers.
        boolean downloadCutoffExceeded = data.downloadStartTime >= 0
            && currentTime - data.downloadStartTime > DOWNLOAD_METRIC_CUTOFF_MS;

        if (downloadCutoffExceeded) {
          fireOnImageDownloaded(id, currentTime - data.downloadStartTime);
        }

        if (data.observers.isEmpty() && data.downloadStartTime < 0) {
          iter.remove();
        }
      }
    }
  }

  private long currentTime() {
    // nanoTime is monotonic, so elapsed times are unaffected by wall-clock changes. Only
    // differences between readings are meaningful.
    return System.nanoTime() / 1000000L; // Convert to ms
  }

  private void recordDownloadStartTime(IFileIdentifier id) {
    ImageData imageData = mImageData.get(id);
    if (imageData == null) {
      imageData = new ImageData();
      mImageData.put(id, imageData);
    }

    imageData.downloadStartTime = currentTime();
  }

  private void fireOnImageDownloaded(IFileIdentifier id, long downloadMs) {
    ImageData imageData = mImageData.get(id);
    if (imageData != null) {
      // Reset so each timed download is reported at most once per start time.
      imageData.downloadStartTime = -1;
    }

    if (mImageDownloadListener != null) {
      // The int cast is exact for any duration below about 24 days.
      mImageDownloadListener.onImageDownloaded(id, (int) downloadMs);
    }
  }

  private class ImageIdCache {
    private LruCache<BiKey<String, UrlParams>, IFileIdentifier> mCache =
        new LruCache<BiKey<String, UrlParams>, IFileIdentifier>(500);
    /**
     * A scratch key is reused for lookups to avoid an allocation each time. Stored entries get
     * their own key because this one is overwritten on every call.
     */
    private BiKey<String, UrlParams> mTmpKey = new BiKey<String, UrlParams>();

    public IFileIdentifier lookup(String path, UrlParams params) {
      // Null or empty paths yield null and are not cached.
      if (path == null || path.isEmpty()) {
        return null;
      }
      mTmpKey.set(path, params);

      IFileIdentifier result = mCache.get(mTmpKey);
      if (result == null) {
        result = createImageId(path, params);
        mCache.put(new BiKey<String, UrlParams>(path, params), result);
      }
      return result;
    }

  }

  /**
   * Any priority other than HIGH or MEDIUM maps to 0.
   */
  private long getPriorityFromServiceRequestPriority(ServiceRequestPriority userPriority) {
    long priority = 0;

    switch (userPriority) {
      case HIGH:
        priority = mCurrentPriority.get();
        break;
      case MEDIUM:
        priority = mCurrentPriority.get() - 1;
        break;
    }

    return priority;
  }

  private boolean isLocalPath(String imagePath) {
    // A leading "/" marks a local file path, which is never downloaded or timed.
    return imagePath.startsWith("/");
  }

  private String applyUrlParams(String imagePath, UrlParams params) {
    switch (params) {
      case FOR_CAROUSEL:
        imagePath = ImageURLHelper.insertDimensionsForHeight(imagePath, mCarouselHeight);
        break;
      case FOR_CAROUSEL_SCALED:
        imagePath = ImageURLHelper.insertDimensionsForHeight(imagePath, mCarouselHeight);
        break;
      case FOR_CAROUSEL_COLLAGE:
        // Collage tiles use half the carousel height, so 400 gives 200.
        imagePath = ImageURLHelper.insertDimensionsForHeight(imagePath, mCarouselHeight / 2);
        break;
      case FOR_CAROUSEL_PERSON:
        imagePath =
            ImageURLHelper.insertProcessingInstruction(imagePath, PERSON_PRESENTER_PROCESSING_INSTRUCTION);
        break;
      case FOR_BANNER:
        imagePath = ImageURLHelper.insertProcessingInstruction(
            imagePath, BANNER_PROCESSING_INSTRUCTION);
        break;
      case FOR_TALL_BANNER:
        imagePath = ImageURLHelper.insertProcessingInstruction(
            imagePath, TALL_BANNER_PROCESSING_INSTRUCTION);
        break;
      case FOR_BACKGROUND:
        imagePath = ImageURLHelper.insertProcessingInstruction(
            imagePath, "UX1600_UY1100_CR0,0,1600,900_SR960,540_");
        break;
    }
    return imagePath;
  }

  private IFileIdentifier createImageId(String path, UrlParams params) {
    IFileIdentifier result;
    // Resource images are checked first, then local paths. Only remote URLs get the params applied
    // and a download path, so only they can differ by UrlParams.
    if (mResourceImageLoader.isResourceImage(path)) {
      result = FileIdentifiers.valueOf(path, 0L);
    } else if (isLocalPath(path)) {
      result = FileIdentifiers.valueOf(path);
      // Falls back to the two-argument form when the one-argument form yields null.
      if (result == null) {
        result = FileIdentifiers.valueOf(path, 0L);
      }
    } else {
      path = applyUrlParams(path, params);
      result = FileIdentifiers.valueOf(path, getDownloadPath(path), 0L);
    }
    return result;
  }

  /**
   * Observers and download start time of an image.
   */
  private static class ImageData {
    private static int sNumImageData = 0;

    public Set<ImageManagerObserver> observers =
        Collections.newSetFromMap(new WeakHashMap<ImageManagerObserver, Boolean>());

    /**
     * A value of -1 indicates that the time has not been set
     */
    public long downloadStartTime = -1;

    public final int imageId;

    public ImageData() {
      // Numbers instances in creation order across all tables.
      imageId = sNumImageData;
      sNumImageData++;
    }
  }

  private class PinnedImageList {
    private ArrayDeque<PinnedData> mPinnedData =
        new ArrayDeque<PinnedData>();

    private class PinnedData {
      public IFileIdentifier id;
      public int refCount;

      @Override
      public boolean equals(Object o) {
        if (o == this) {
          return true;
        }

        if (o == null) {
          return false;
        }

        if (getClass() != o.getClass()) {
          return false;
        }

        PinnedData other = (PinnedData) o;
        // Equality looks only at id and ignores refCount.
        return id == null ? other.id == null : this.id.equals(other.id);
      }

      @Override
      public String toString() {
        return Integer.toString(refCount) + " references to " + id;
      }
    }

    private PinnedData find(IFileIdentifier id) {
      for (PinnedData data : mPinnedData) {
        // This is a linear scan, and every stored entry must have a non-null id.
        if (data.id.equals(id)) {
          return data;
        }
      }

      return null;
    }

    public boolean isPinned(IFileIdentifier id) {
      return find(id) != null;
    }
  }

  /**
   * Tracks the most recently loaded images.  This class is used to record the order
   * in which images have been loaded so that we may unload images that have not been used in a long
   * period of time to save memory.  Whenever an image is loaded using {@link
   * #loadImage(IFileIdentifier)}, {@link #promoteImageToFront(IFileIdentifier)}
   * is called.  This will put the image into the LruCache.  When the image is evicted,
   * {@link
   * #entryRemoved(boolean, IFileIdentifier, Boolean, Boolean)} will get called at which point the
   * image requested will be released unless it is pinned.
   */
  private class LoadedImageLruCache extends LruCache<IFileIdentifier, Boolean> {

    @Override
    protected void entryRemoved(boolean evicted, IFileIdentifier id, Boolean oldValue,
                                Boolean newValue) {
      // A null newValue means removal or eviction rather than replacement, so re-putting an id to
      // promote it never releases it.
      if (newValue == null && !mPinnedImages.isPinned(id)) {
        releaseImage(id);
      }
    }

    /**
     * Adding an item to the cache with any value for the key is useful to keep track of the image
     * and ensure that the eviction occurs when the Lru cache is full.  The {@code Map#put(Object,
     * Object)} method is seen as a way to promote an image closer to the front of the queue,
     * ensuring that less-used images are committed for eviction before most-used ones.
     *
     * @param id The id of the loaded image.
     * @return  true if the image was already in the cache, otherwise false.
     */
    public boolean promoteImageToFront(IFileIdentifier id) {
      // Setting any value for the Map key suffices.
      return put(id, Boolean.TRUE) != null;
    }

    /**
     * Creation of a LoadedImageLruCache.  The semantics of this cache are that only images
     * that have been loaded can exist in this data structure.  As soon as an image is evicted from
     * this cache, it gets released via a call to {@link #releaseImage(IFileIdentifier)}
     * unless it is pinned.
     */
    protected LoadedImageLruCache() {
      super(200);
    }
  }

  private class ImageRequest {
    private final long mPriority;
    private final SicsImageState mState;

    private int mRetryCount = 0;

    public ImageRequest(long priority, SicsImageState state) {
      this.mPriority = priority;
      this.mState = state;
    }

    public long getPriority() {
      return mPriority;
    }

    public SicsImageState getState() {
      return mState;
    }
  }
}
