/*
 * Stand-in for the Facebook SDK's BaseRequestListener: a request listener that logs failures.
 */
package com.facebook.android;

import android.util.Log;

import java.io.IOException;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	@Override
	public void onIOException(IOException e, Object state) {
		Log.e("Facebook", "Request failed", e);
	}
}
