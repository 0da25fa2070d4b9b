/*
 * Holds a key that may be scoped to a package, keeping the full form alongside its parts. The
 * public constructor makes an unscoped key whose full form comes from KeyNormalizer with a null
 * package. parse splits an existing full form, and toKeyOnly drops the package.
 */
package com.amazon.identity.auth.device;

public final class ScopedKey {
   private final String fullKey;
   private final String packageName;
   private final String key;

   public ScopedKey(String key) {
      this.fullKey = KeyNormalizer.normalize(null, key);
      this.packageName = null;
      this.key = key;
   }

   private ScopedKey(String fullKey, String packageName, String key) {
      this.fullKey = fullKey;
      this.packageName = packageName;
      this.key = key;
   }

   // Splits "package/key" at the first '/'; without one the whole string is the key.
   public static ScopedKey parse(String fullKey) {
      // A null fullKey throws NullPointerException here.
      int idx = fullKey.indexOf('/');
      String packageName;
      String key;
      if (idx == -1) {
         key = fullKey;
         packageName = null;
      } else {
         packageName = fullKey.substring(0, idx);
         // For "com.app/a/b" this gives package "com.app" and key "a/b", since only the first '/'
         // splits.
         key = fullKey.substring(idx + 1);
      }

      return new ScopedKey(fullKey, packageName, key);
   }

   public String getFullKey() {
      return this.fullKey;
   }

   public String getPackageName() {
      return this.packageName;
   }

   public String getKey() {
      return this.key;
   }

   public ScopedKey toKeyOnly() {
      // Goes through the public constructor, so the full key is recomputed from the key alone
      // rather than kept.
      return new ScopedKey(this.getKey());
   }
}
