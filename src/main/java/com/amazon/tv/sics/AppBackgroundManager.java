package com.amazon.tv.sics;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Window;

import com.amazon.tv.LauncherLibrarySettings;
import com.amazon.tv.concurrent.AsyncTaskManager;
import com.amazon.tv.concurrent.TaskType;

import java.util.ArrayList;
import java.util.List;

/**
 * All instances share one app background drawable, loaded once off the main thread and handed to
 * any manager queued before the load finished.
 */
public class AppBackgroundManager {
  private static boolean sEnabled = false;
  private static Drawable sAppBackgroundDrawable = null;
  private static final List<AppBackgroundManager> sManagersAwaitingAppBackgroundImageLoad
      = new ArrayList<AppBackgroundManager>();

  public static void registerResourceImages(final Context context) {
    // Only the first call starts a load. Later calls return at once even while that load is
    // running, so only the first context is ever used.
    if (sEnabled) {
      return;
    }
    sEnabled = true;

    new AsyncTask<Void, Void, Void>() {
      @Override protected Void doInBackground(Void... params) {
        // Assigned on the executor thread. AsyncTask runs onPostExecute on the main thread after
        // this completes, so the waiting managers see the value there.
        sAppBackgroundDrawable = context.getResources().getDrawable(
            LauncherLibrarySettings.getInstance().getBackgroundResourceId());
        return null;
      }

      @Override protected void onPostExecute(Void result) {
        for (int i = 0, size = sManagersAwaitingAppBackgroundImageLoad.size(); i < size; i++) {
          AppBackgroundManager manager = sManagersAwaitingAppBackgroundImageLoad.get(i);
          manager.updateBackground();
        }
        // Cleared after the loop so each queued manager is updated exactly once.
        sManagersAwaitingAppBackgroundImageLoad.clear();
      }
    }.executeOnExecutor(AsyncTaskManager.getExecutor(TaskType.SHORT_LIVED));
  }

  protected static Drawable getAppBackgroundDrawable() {
    return sAppBackgroundDrawable;
  }

  private Window mWindow;

  /**
   * Shows the app background on the window, at once if it has loaded, otherwise once it has.
   */
  public AppBackgroundManager(Window window) {
    mWindow = window;
    if (isReady()) {
      // Not updateBackground(), which a subclass overrides and cannot run before it is set up.
      setBackground(sAppBackgroundDrawable);
    } else {
      sManagersAwaitingAppBackgroundImageLoad.add(this);
    }
  }

  protected void updateBackground() {
    // Until the shared drawable has loaded this does nothing, and the window keeps whatever
    // background it had.
    if (isReady()) {
      setBackground(sAppBackgroundDrawable);
    }
  }

  protected boolean isReady() {
    return sAppBackgroundDrawable != null;
  }

  protected void setBackground(Drawable drawable) {
    // Passing null removes the decor view background, which is how hide() clears it.
    mWindow.getDecorView().setBackground(drawable);
  }
}
