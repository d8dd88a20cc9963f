package com.facebook.android.extra;

/**
 * Enum representing possible HTTP methods to use when sending requests to the Facebook server.
 */
public enum HttpMethod {
  /**
   * GET: used to retrieve data.
   */
  GET,
  /*
   * POST: used to create new data.
   */
  POST,
  /**
   * DELETE: used to remove data.
   */
  DELETE;
}
