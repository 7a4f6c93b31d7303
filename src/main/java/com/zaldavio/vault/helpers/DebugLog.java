package com.zaldavio.vault.helpers;

public class DebugLog {
  /**
   * Categories passed to log; since log discards its input, a tag changes nothing.
   */
  public enum Tag {
    SYNC,
    DUP,
    DB,
    VIEW,
    ZOOM,
    BILLING,
    FILE,
    GTM,
    DECODING,
    SCAN
  }

  /**
   * Debug logging is disabled; messages are discarded.
   */
  public static void log(Tag tag, final String message) {
  }
}
