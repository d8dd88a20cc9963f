package com.facebook.android.extra;

import java.util.List;

/**
 * A list of Graph API objects, such as the data array of a response.
 */
public interface GraphObjectList<T> extends List<T> {
}
