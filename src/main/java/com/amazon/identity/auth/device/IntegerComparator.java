package com.amazon.identity.auth.device;

public final class IntegerComparator {
   // Null sorts before any value.
   public static int compare(Integer first, Integer second) {
      int result;
      if(first == null) {
         result = -1;
         // Two nulls compare equal.
         if(second == null) {
            result = 0;
         }
      } else if(second == null) {
         result = 1;
      } else {
         // Compared, not subtracted, so extreme values cannot overflow; always -1, 0 or 1.
         result = Integer.compare(first, second);
      }

      return result;
   }
}
