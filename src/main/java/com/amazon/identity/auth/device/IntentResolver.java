/*
 * Builds explicit intents for a named class and keeps only those the package manager can resolve.
 * resolveIntent builds each candidate through buildComponentIntent and passes it to filterByCheck
 * with the activity check. It moves to a second candidate when the first is rejected or no package
 * record is found. A null result means neither candidate matched.
 */
package com.amazon.identity.auth.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class IntentResolver {
   private static final IntentCheck activityChecker = new IntentCheck() {
      public boolean matches(Context context, Intent intent) {
         List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
         // A null or empty query result means nothing installed handles the intent, so the check
         // fails.
         return list != null && list.size() > 0;
      }
   };
   private static final IntentCheck serviceChecker = new IntentCheck() {
      public boolean matches(Context context, Intent intent) {
         List<ResolveInfo> list = context.getPackageManager().queryIntentServices(intent, 0);
         return list != null && list.size() > 0;
      }
   };

   public static Intent buildComponentIntent(String packageName, String className) {
      Intent intent = new Intent();
      // A null className leaves the intent without a component, and packageName is then not used.
      if(className != null) {
         intent.setClassName(packageName, className);
      }

      return intent;
   }

   /**
    * Returns the same intent when the check passes and null otherwise, which is how resolveIntent
    * detects a miss.
    */
   private static Intent filterByCheck(Context context, IntentCheck check, Intent intent) {
      if(!check.matches(context, intent)) {
         intent = null;
      }

      return intent;
   }

   // Tries the class in the package from the package record first, then in the calling app's own package.
   public static Intent resolveIntent(Context context, String className) {
      IntentCheck check = activityChecker;
      PackageRecord record = PackageInfoProvider.findPackageRecord(context);
      Intent intent;
      if(record == null) {
         intent = null;
      } else {
         intent = filterByCheck(context, check, buildComponentIntent(record.mPackageName, className));
      }

      // Reached both when there is no package record and when its package has no matching
      // activity; if this candidate also fails, the method returns null.
      if(intent == null) {
         intent = filterByCheck(context, check, buildComponentIntent(context.getPackageName(), className));
      }

      return intent;
   }

   interface IntentCheck {
      boolean matches(Context context, Intent intent);
   }
}
