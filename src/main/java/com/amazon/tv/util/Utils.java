package com.amazon.tv.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.sics.IFileIdentifier;
import com.amazon.tv.UnhandledException;
import com.amazon.tv.carousel.CoverItemProvider;
import com.amazon.tv.sics.ImageManager;
import com.amazon.tv.uilibrary.R;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    private static final Pattern ANY_BUT_DIGITS = Pattern.compile("[^\\d]+"); 
    
    private static final String[] sTypeToString = {"NULL", "INTEGER", "FLOAT", "STRING", "BLOB"};
    
    
    
	// gets results from a Future but sets timeout of 5 seconds by default
    public static Object getFromFuture(Future<?> future){
    	try {
			// Blocks for at most 5 seconds. Interruption, a failed task or a timeout is reported
			// and yields null, which callers cannot tell apart from a task that returned null.
			return future.get(5000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			UnhandledException.onException(TAG, e);
		} catch (ExecutionException e) {
			UnhandledException.onException(TAG, e);
		} catch (TimeoutException e) {
			UnhandledException.onException(TAG, e);
		}
		return null;
    }

    public static String getCoverImageUrl(CoverItemProvider<?> item) {
        String imageUrl = item == null ? null : item.getImageUrl();
        // An empty URL is treated the same as a missing one.
        return (imageUrl == null || imageUrl.isEmpty()) ? null : imageUrl;
    }

    public static IFileIdentifier getFileIdentifier(CoverItemProvider<?> item, ImageManager.UrlParams params) {
        // Unlike getCoverImageUrl, this requires a non-null item. The cache is per params. When
        // there is no URL, nothing is cached, so a later call tries again.
        IFileIdentifier imageId = item.getCachedFileId(params);

        if (imageId == null) {
            String imageUrl = getCoverImageUrl(item);
            if (imageUrl != null) {
                imageId = ImageManager.getInstance().getImageId(imageUrl, params);
                item.setCachedFileId(params, imageId);
            }
        }

        return imageId;
    }

    // Appends the duration as "hr min" (and optionally "sec") to the builder.
    // This variant takes the duration in minutes and does not show the seconds.
    public static boolean getDurationString(StringBuilder durationString, int duration, Context context) {
        // Minutes are converted to seconds. Values above Integer.MAX_VALUE / 60 (35791394)
        // overflow.
        return getDurationString(durationString, duration * 60, context, false);
    }
    
    // Takes the duration in seconds; showSeconds controls whether the seconds are appended.
    public static boolean getDurationString(StringBuilder durationString, int duration, Context context, boolean showSeconds) {
        // Check if we have a duration
        // if not return out
        if (duration <= 0) {
            // Zero or negative durations append nothing and return false.
            return false;
        }

        // For example, 3725 seconds gives 62 minutes, then 1 hour and 2 minutes, with 5 seconds
        // left for the seconds part.
        int runtimeInMinutes = duration / 60;
        int runtimeInHrs = runtimeInMinutes / 60 ;
        runtimeInMinutes = runtimeInMinutes % 60;

        // Build the hours section
        // hr
        if (runtimeInHrs > 0) {
            durationString.append(runtimeInHrs);
            durationString.append(context.getString(R.string.runtime_value_hour_short));
        }

        // Build the minutes section
        if (runtimeInMinutes > 0 || runtimeInHrs > 0) {
            // Minutes are shown whenever hours are, even as 0; 3600 s gives 1 hour and 0 minutes.
            // Below one minute without seconds, nothing is appended but true is still returned.
            // The separator also follows text the caller had already put in the builder.
            if(durationString.length() > 0) {
                durationString.append(context.getString(R.string.runtime_value_whitespace));
            }

            durationString.append(runtimeInMinutes);
            durationString.append(context.getString(R.string.runtime_value_min_short));
        }

        // Build the seconds section if called for
        if(showSeconds) {
            int runtimeInSecs = duration % 60;
            if (durationString.length() > 0) {
            	durationString.append(context.getString(R.string.runtime_value_whitespace));
            }

            durationString.append(runtimeInSecs);
            durationString.append(context.getString(R.string.runtime_value_sec_short));
        }

        return true;
    }

    /**
     * Checks {@link Log#isLoggable(String, int)} with the tag truncated to at most 23 characters.
     * Prefer calling this instead of Log.isLoggable directly.
     * This function returns true if the specified TAG has been set to at least the specified priority.
     *
     * For example, initialized tag
     * <pre>
     *  private static final String TAG = AViewRenderer.class.getSimpleName();
     *  private static final String TAG2 = "AnReallyReallyReallyReallyLongTagForMyClass";
     * </pre>
     *
     * Then element tag can be checked for debug as such:
     * <pre>
     *  isSafeLoggable(TAG, Log.DEBUG);
     *  isSafeLoggable(TAG2, Log.DEBUG);
     * </pre>
     * @see Log#isLoggable(String, int)
     */
    public static boolean isSafeLoggable(String tag, int level) {
        // Log.isLoggable can throw IllegalArgumentException for tags over 23 characters. Longer
        // tags are checked under their first 23 characters, which is the name to use when setting
        // the log level property.
        if (tag.length() < 23) {
            return Log.isLoggable(tag, level);
        }

        return Log.isLoggable(tag.substring(0, 23), level);
    }

	public static String getSuffix(String uri, int maxLength) {
        String suffix = "";
        int lastSlashIndex = uri.lastIndexOf('/');
        int lastDotIndex = uri.lastIndexOf('.');
        // A suffix exists only when the last dot follows the last slash, so a URI without a slash
        // gives "". The suffix includes the dot and is at most maxLength characters long;
        // "a/b.jpeg" with 4 gives ".jpe". maxLength must not be negative.
        if ((lastDotIndex != -1) && (lastSlashIndex != -1) && (lastSlashIndex < lastDotIndex)) {
            suffix = uri.substring(lastDotIndex, lastDotIndex + Math.min(uri.length() - lastDotIndex, maxLength));
        }
        return suffix;
	}

    public static boolean isUserBuild() {
        // Only an exact, case-sensitive match of the build type "user" counts.
        return Build.TYPE.equals("user");
    }

    /**
     * Assumes min <= max. Otherwise a value below min returns min even though it exceeds max.
     */
    public static int clamp(int x, int min, int max) {
        if (x < min) return min;
        if (x > max) return max;
        return x;
    }
}
