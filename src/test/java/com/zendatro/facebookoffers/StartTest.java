/*
 * Covers the launch flow: signing in from the splash screen, skipping it when a session is stored,
 * and the main screen switching between the my and discover fragments and opening settings.
 */
package com.zendatro.facebookoffers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.zendatro.facebookoffers.service.NotificationService;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void signInKeepsSessionAndUserAndLoadsFeedOnce() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		View login = splash.findViewById(R.id.btnLogin);
		assertEquals(View.VISIBLE, login.getVisibility());
		// The stubbed sign-in completes at once, so the wait covers only the user lookup and the
		// hand-over to the main screen.
		login.performClick();
		waitFor(() -> splash.isFinishing());

		assertTrue(SessionStore.restore(new Facebook("x"), app));
		assertFalse(prefs().getBoolean("logout", true));
		// Name and id come from the Graph user of the test server, and load 1 keeps later sign-ins
		// from reading the whole feed.
		assertEquals("Test User", prefs().getString("uname", ""));
		assertEquals("100001", prefs().getString("user_fbid", ""));
		assertEquals(1, prefs().getInt("load", 0));
		assertEquals(Arrays.asList(NotificationService.class.getName()), startedServices());
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		// a second sign-in while load is 1 does not read the whole feed again
		SessionStore.clear(app);
		SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
		second.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> second.isFinishing());
		assertTrue(startedServices().isEmpty());
	}

	@Test
	public void validSessionOpensMainScreenAtOnce() {
		signIn();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// With a stored token the splash screen finishes during setup and hides its login button.
		assertTrue(splash.isFinishing());
		assertEquals(View.GONE, splash.findViewById(R.id.btnLogin).getVisibility());
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainScreenSwitchesListsAndOpensSettings() {
		signIn();
		MainActivity main = startMain().get();
		View my = main.getSupportFragmentManager().findFragmentByTag("my").getView();
		View discover = main.getSupportFragmentManager().findFragmentByTag("discover").getView();
		assertEquals(View.VISIBLE, my.getVisibility());
		assertEquals(View.GONE, discover.getVisibility());

		main.findViewById(R.id.btnDiscover).performClick();
		// Visibility is checked only after idling the main looper, where the switch takes effect.
		shadowOf(main.getMainLooper()).idle();
		assertEquals(View.GONE, my.getVisibility());
		assertEquals(View.VISIBLE, discover.getVisibility());

		main.findViewById(R.id.btnMyOffers).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertEquals(View.VISIBLE, my.getVisibility());

		// Settings opens as a new activity, seen here only as the started intent.
		main.findViewById(R.id.btnSettings).performClick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(FBOfferSettingsActivity.class.getName(), settings.getComponent().getClassName());
	}
}
