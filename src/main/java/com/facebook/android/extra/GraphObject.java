package com.facebook.android.extra;

/**
 * A Graph API object, as read from a response.
 */
public interface GraphObject {
}
