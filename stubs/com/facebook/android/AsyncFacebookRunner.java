/*
 * Stand-in for the Facebook SDK's AsyncFacebookRunner: runs a Graph request on its own thread and
 * hands the answer to the listener.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.IOException;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(facebook.request(graphPath, new Bundle(), "GET"), null);
				} catch (IOException e) {
					listener.onIOException(e, null);
				}
			}
		}.start();
	}
}
