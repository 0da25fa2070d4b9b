package com.amazon.identity.auth.device;

import java.util.Locale;

public final class LocaleResolver {
   public static String localeForDomain(String domain) {
      String locale;
      if (domain == null) {
         locale = LocaleFormatter.format(Locale.getDefault());
      } else if (domain.endsWith("amazon.co.jp")) {
         locale = LocaleFormatter.format(Locale.JAPAN);
      } else if (domain.endsWith("amazon.cn")) {
         locale = LocaleFormatter.format(Locale.CHINA);
      } else {
         locale = LocaleFormatter.format(Locale.getDefault());
      }

      return locale;
   }
}
