package com.amazon.identity.auth.device;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;

public final class BlockingHandlerRunner {
   private static final String TAG = "com.amazon.identity.auth.device.hz";

   private BlockingHandlerRunner() {
   }

   // Posts the runnable to the handler and blocks until it has run.
   public static void postAndAwait(Handler handler, final Runnable runnable) {
      final CountDownLatch latch = new CountDownLatch(1);
      handler.post(new Runnable() {
         public void run() {
            // If the runnable throws, this finally block counts down, so the waiting caller is
            // still released.
            boolean running = false;

            label41: {
               try {
                  running = true;
                  runnable.run();
                  running = false;
                  break label41;
               } finally {
                  if(running) {
                     latch.countDown();
                  }
               }
            }

            latch.countDown();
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
