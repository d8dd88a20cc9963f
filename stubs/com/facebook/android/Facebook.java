/*
 * Stand-in for the Facebook SDK's Facebook class, whose sign-in service can't be had here.
 * Sign-in completes at once with a token. Requests are real HTTP GETs to the Graph address: the
 * system property graph.url, by default https://graph.facebook.com.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);
	}

	private String accessToken;

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = UUID.randomUUID().toString();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void logout(Context context) throws IOException {
		SessionEvents.onLogoutBegin();
		accessToken = null;
		SessionEvents.onLogoutFinish();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	/**
	 * Sends a Graph path, or with a null path the REST method named by the "method" parameter, as
	 * a GET with the other parameters, and returns the body.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		if (isSessionValid() && !params.containsKey("access_token"))
			params.putString("access_token", accessToken);
		StringBuilder url = new StringBuilder(System.getProperty("graph.url", "https://graph.facebook.com"));
		url.append('/').append(graphPath != null ? graphPath : "method/" + params.getString("method")).append('?');
		for (String key : params.keySet())
			if (!key.equals("method"))
				url.append(key).append('=').append(URLEncoder.encode(params.getString(key), "UTF-8")).append('&');
		InputStream in = new URL(url.toString()).openStream();
		try {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
