/*
 * Rejects null arguments with an IllegalArgumentException whose message names the offending
 * parameter.
 */
package com.amazon.identity.auth.device;

public final class ArgumentChecks {
   public static void requireNonNull(Object obj, String name) {
      if(obj == null) {
         throw new IllegalArgumentException(String.format("%s cannot be null", name));
      }
   }
}
