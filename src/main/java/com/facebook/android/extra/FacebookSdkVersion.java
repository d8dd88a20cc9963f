package com.facebook.android.extra;

/**
 * Holds version constants; package-private, so only this package reads them.
 */
final class FacebookSdkVersion {

  /**
   * The current version of the SDK.
   */
  public static final String BUILD = "3.0.0";

  /**
   * SDK version marker in migration bundle form.
   */
  public static final String MIGRATION_BUNDLE = "fbsdk:20121026";
}
