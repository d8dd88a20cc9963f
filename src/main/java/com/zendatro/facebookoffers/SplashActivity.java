package com.zendatro.facebookoffers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.zendatro.facebookoffers.service.NotificationService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. With a valid session the main screen opens at once; otherwise the sign-in button
 * shows, and once signed in the user's name and id are kept and the first feed load starts.
 */
public class SplashActivity extends Activity {

	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		mFacebook = new Facebook(APP_ID);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		sharedPreferences = getApplicationContext().getSharedPreferences("fb_login", MODE_PRIVATE);
		if (SessionStore.restore(mFacebook, this)) {
			openMain();
			return;
		}
		Button login = (Button) findViewById(R.id.btnLogin);
		login.setVisibility(View.VISIBLE);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFacebook.authorize(SplashActivity.this, new String[] { "read_stream" }, new LoginListener());
			}
		});
	}

	private void openMain() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	public class LoginListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			// The listeners of earlier screens save their own sessions, so this one is saved last.
			SessionEvents.onLoginSuccess();
			SessionStore.save(mFacebook, SplashActivity.this);
			sharedPreferences.edit().putBoolean("logout", false).commit();
			mAsyncRunner.request("me", new MeRequestListener());
		}
	}

	public class MeRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(String response, Object state) {
			try {
				JSONObject me = new JSONObject(response);
				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.putString("uname", me.getString("name"));
				edit.putString("user_fbid", me.getString("id"));
				// The whole feed is read once after sign-in; logout sets load back to 0.
				if (sharedPreferences.getInt("load", 0) == 0) {
					startService(new Intent(SplashActivity.this, NotificationService.class));
					edit.putInt("load", 1);
				}
				edit.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					openMain();
				}
			});
		}
	}
}
