package com.facebook.android.extra;

/**
 * Authorization type requested for the session
 */
public enum SessionAuthorizationType {
  /**
   * Indicates the session should be authorized with read permissions
   */
  READ,
  /**
   * Indicates the session should be authorized with publish permissions
   */
  PUBLISH;
}
