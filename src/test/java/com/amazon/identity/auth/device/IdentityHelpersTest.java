/*
 * Robolectric tests for small identity helpers: argument checks, key parsing, locale choice by
 * domain, null-aware integer comparison, intent resolution against a faked package manager, and a
 * call that blocks until a handler thread has run a runnable.
 */
package com.amazon.identity.auth.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** Job 17: the identity helpers; they need no part of the app, so a plain Application hosts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IdentityHelpersTest {

    @Test
    public void argumentsKeysLocalesAndOrder() {
        ArgumentChecks.requireNonNull("x", "token");
        try {
            // A null value must throw IllegalArgumentException, and fail() runs only when nothing
            // was thrown.
            ArgumentChecks.requireNonNull(null, "token");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("token cannot be null", e.getMessage());
        }

        // The package name ends at the first slash, so "pkg/a/b" keeps "a/b" whole as the key, and
        // a string without a slash has no package.
        ScopedKey scoped = ScopedKey.parse("pkg/a/b");
        assertEquals("pkg", scoped.getPackageName());
        assertEquals("a/b", scoped.getKey());
        assertEquals("a/b", scoped.toKeyOnly().getFullKey());
        assertNull(scoped.toKeyOnly().getPackageName());
        assertNull(ScopedKey.parse("key").getPackageName());

        assertEquals("ja_JP", LocaleResolver.localeForDomain("www.amazon.co.jp"));
        assertEquals("zh_CN", LocaleResolver.localeForDomain("amazon.cn"));
        // The default locale is JVM-wide, so it is saved here and restored in finally to keep it
        // from leaking into later tests.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.UK);
        try {
            // Domains without a locale of their own, and null, follow the default locale, which is
            // set to the UK here and gives "en_GB".
            assertEquals("en_GB", LocaleResolver.localeForDomain("amazon.com"));
            assertEquals("en_GB", LocaleResolver.localeForDomain(null));
        } finally {
            Locale.setDefault(before);
        }

        // Null ranks below every value and equal to null.
        assertEquals(-1, IntegerComparator.compare(null, 5));
        assertEquals(1, IntegerComparator.compare(5, null));
        assertEquals(0, IntegerComparator.compare(null, null));
        // MIN_VALUE minus 1 would wrap to a positive number, so this case shows the result is not
        // taken from a subtraction.
        assertEquals(-1, IntegerComparator.compare(Integer.MIN_VALUE, 1));
    }

    @Test
    public void resolveIntentPrefersTheUidPackageThenTheOwnOne() {
        Context context = ApplicationProvider.getApplicationContext();
        String own = context.getPackageName();
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        // The process uid now maps to "other.pkg", which the resolver must prefer over the app's
        // own package.
        packages.setPackagesForUid(Process.myUid(), "other.pkg");
        packages.addActivityIfNotPresent(new ComponentName("other.pkg", "a.Both"));
        packages.addActivityIfNotPresent(new ComponentName(own, "a.Both"));
        packages.addActivityIfNotPresent(new ComponentName(own, "a.OwnOnly"));

        // "a.Both" exists in both packages and resolves into the uid's package, "a.OwnOnly" falls
        // back to the own package, and an unknown class gives null.
        assertEquals(new ComponentName("other.pkg", "a.Both"),
                IntentResolver.resolveIntent(context, "a.Both").getComponent());
        assertEquals(new ComponentName(own, "a.OwnOnly"),
                IntentResolver.resolveIntent(context, "a.OwnOnly").getComponent());
        assertNull(IntentResolver.resolveIntent(context, "a.Missing"));
        assertNull(IntentResolver.buildComponentIntent("other.pkg", null).getComponent());
    }

    @Test
    public void postAndAwaitReturnsAfterTheRunnableRanOnTheHandlerThread() throws Exception {
        HandlerThread thread = new HandlerThread("identity");
        thread.start();
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        // The runnable sleeps before recording its thread, so a call that returned early would
        // leave ranOn null and fail the assertion below.
        BlockingHandlerRunner.postAndAwait(new Handler(thread.getLooper()), () -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ranOn.set(Thread.currentThread());
        });
        assertEquals(thread, ranOn.get());
        thread.quit();
    }
}
