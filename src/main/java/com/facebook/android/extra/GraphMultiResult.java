package com.facebook.android.extra;

/**
 * Represents a JSON object that is a response to a request that doesn't return a specific graph
 * object. These response objects have an array of data elements, each of which may be graph
 * objects.
 */
public interface GraphMultiResult extends GraphObject {
    /**
     * Gets the data of the result.
     * @return the data
     */
    GraphObjectList<GraphObject> getData();
}
