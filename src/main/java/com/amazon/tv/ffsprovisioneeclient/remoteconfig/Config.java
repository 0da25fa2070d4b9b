/*
 * Holds the remote configuration as two immutable sections, one with an enabled flag and one with
 * a sync interval and jitter in seconds. The outer config and each section are built through
 * builders that track whether a value was set and fall back to a default otherwise. Enabled
 * defaults to true, the interval to 18 hours (64800 seconds) and the jitter to 6 hours (21600
 * seconds).
 */
package com.amazon.tv.ffsprovisioneeclient.remoteconfig;

import java.util.concurrent.TimeUnit;

/**
 * Configuration Model representing the remote config values for the Provisionee Client
 */
public final class Config {

  public static final class Ffr {
    private final boolean isEnabled;

    public static FfrBuilder builder() {
      return new FfrBuilder();
    }

    public boolean isEnabled() {
      return isEnabled;
    }

    /**
     * Used by the builder when no value was set, making an unset flag true.
     */
    private static boolean defaultIsEnabled() {
      return true;
    }

    Ffr(final boolean isEnabled) {
      this.isEnabled = isEnabled;
    }

    public static class FfrBuilder {
      private boolean isEnabled;
      private boolean isEnabledSet;

      FfrBuilder() {
      }

      public Ffr build() {
        // The set flag tells "never set" apart from an explicit false. Without it, an unset
        // builder would give false rather than the default true.
        return new Ffr((this.isEnabledSet) ? (this.isEnabled) : Ffr.defaultIsEnabled());
      }

      /**
       * Prints the raw field even when unset, so an unset builder shows false although build would
       * give true.
       */
      public String toString() {
        return "Config.Ffr.FfrBuilder(isEnabled=" + this.isEnabled + ")";
      }
    }
  }

  public static final class Common {
    private final long remoteConfigSyncIntervalInSeconds;
    private final long remoteConfigSyncJitterIntervalInSeconds;

    public static CommonBuilder builder() {
      return new CommonBuilder();
    }

    public long getRemoteConfigSyncIntervalInSeconds() {
      return this.remoteConfigSyncIntervalInSeconds;
    }

    public long getRemoteConfigSyncJitterIntervalInSeconds() {
      return this.remoteConfigSyncJitterIntervalInSeconds;
    }

    private static long defaultRemoteConfigSyncIntervalInSeconds() {
      return TimeUnit.HOURS.toSeconds(18L);
    }

    private static long defaultRemoteConfigSyncJitterIntervalInSeconds() {
      return TimeUnit.HOURS.toSeconds(6L);
    }

    /**
     * Stores the values as given with no range check, so a zero or negative interval passes
     * through.
     */
    Common(final long remoteConfigSyncIntervalInSeconds, final long remoteConfigSyncJitterIntervalInSeconds) {
      this.remoteConfigSyncIntervalInSeconds = remoteConfigSyncIntervalInSeconds;
      this.remoteConfigSyncJitterIntervalInSeconds = remoteConfigSyncJitterIntervalInSeconds;
    }

    public static class CommonBuilder {
      private long remoteConfigSyncIntervalInSeconds;
      private boolean remoteConfigSyncIntervalInSecondsSet;
      private long remoteConfigSyncJitterIntervalInSeconds;
      private boolean remoteConfigSyncJitterIntervalInSecondsSet;

      CommonBuilder() {
      }

      public Common build() {
        // Each field falls back to its default unless its set flag is true, so an explicit 0 is
        // kept as 0.
        return new Common(
            (this.remoteConfigSyncIntervalInSecondsSet) ? (this.remoteConfigSyncIntervalInSeconds) : Common.defaultRemoteConfigSyncIntervalInSeconds(),
            (this.remoteConfigSyncJitterIntervalInSecondsSet) ? (this.remoteConfigSyncJitterIntervalInSeconds) : Common.defaultRemoteConfigSyncJitterIntervalInSeconds());
      }

      /**
       * As with the Ffr builder, an unset field prints as 0 although build would return its
       * default.
       */
      public String toString() {
        return "Config.Common.CommonBuilder(remoteConfigSyncIntervalInSeconds=" + this.remoteConfigSyncIntervalInSeconds + ", remoteConfigSyncJitterIntervalInSeconds=" + this.remoteConfigSyncJitterIntervalInSeconds + ")";
      }
    }
  }

  private final Ffr ffr;
  private final Common common;

  private static Ffr defaultFfr() {
    return Ffr.builder().build();
  }

  private static Common defaultCommon() {
    return Common.builder().build();
  }

  /**
   * Package private, so outside this package a Config comes only from its builder; a null section
   * throws a NullPointerException that names the missing one.
   */
  Config(final Ffr ffr, final Common common) {
    if (ffr == null) {
      throw new NullPointerException("ffr");
    } else if (common == null) {
      throw new NullPointerException("common");
    } else {
      this.ffr = ffr;
      this.common = common;
    }
  }

  public static ConfigBuilder builder() {
    return new ConfigBuilder();
  }

  public Ffr getFfr() {
    return this.ffr;
  }

  public Common getCommon() {
    return this.common;
  }

  public static class ConfigBuilder {
    private Ffr ffr;
    private boolean ffrSet;
    private Common common;
    private boolean commonSet;

    ConfigBuilder() {
    }

    /**
     * An explicitly set null section is passed on as is and fails in the constructor; only a
     * never-set section falls back to its default.
     */
    public Config build() {
      return new Config((this.ffrSet) ? (this.ffr) : Config.defaultFfr(),
          (this.commonSet) ? (this.common) : Config.defaultCommon());
    }

    public String toString() {
      return "Config.ConfigBuilder(ffr=" + this.ffr + ", common=" + this.common + ")";
    }
  }
}
