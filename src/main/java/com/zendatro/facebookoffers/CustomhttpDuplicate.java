package com.zendatro.facebookoffers;

/**
 * The same HTTP GET as CustomHttpClient, under the second name some callers use.
 */
public class CustomhttpDuplicate extends CustomHttpClient {
}
