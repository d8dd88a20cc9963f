/*
 * Stand-in for Google Analytics v2's Tracker, which is not served: it only logs.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void sendView(String screen) {
		Log.d("Tracker", trackingId + " view " + screen);
	}
}
