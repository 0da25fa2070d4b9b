package com.amazon.identity.auth.device;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;

public final class BlockingHandlerRunner {
   private static final String TAG = BlockingHandlerRunner.class.getName();

   private BlockingHandlerRunner() {
   }

   // Posts the runnable to the handler and blocks until it has run.
   public static void postAndAwait(Handler handler, final Runnable runnable) {
      final CountDownLatch latch = new CountDownLatch(1);
      handler.post(new Runnable() {
         public void run() {
            // If the runnable throws, the finally block still counts down, so the waiting caller
            // is released.
            try {
               runnable.run();
            } finally {
               latch.countDown();
            }
         }
      });

      try {
         // Calling this on the handler's own thread blocks forever, because the posted runnable
         // can't run until this returns.
         latch.await();
      } catch (InterruptedException e) {
         // An interrupt ends the wait early, and the runnable may not have run yet.
         AuthLogger.error(TAG, "Latch was interrupted.", e);
      }

   }
}
