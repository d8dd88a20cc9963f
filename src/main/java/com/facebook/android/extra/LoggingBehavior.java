package com.facebook.android.extra;

/**
 * Used to control logging.
 */
public enum LoggingBehavior {
  /**
   * Declaration order fixes ordinal() and values() order; append new categories at the end to keep
   * both stable.
   */
  REQUESTS,
  /**
   * <p/>
   * Access tokens to be displayed in logs. Useful if you need to easily copy a token for use with
   * debugging tools, such as the Graph API explorer. You should never include logs of this type
   * in shipping application code.
   */
  INCLUDE_ACCESS_TOKENS,
  /**
   * <p/>
   * Raw responses from the server to be included in logs.
   */
  INCLUDE_RAW_RESPONSES,
  /**
   * <p/>
   * Information about cache usage.
   */
  CACHE;
}
