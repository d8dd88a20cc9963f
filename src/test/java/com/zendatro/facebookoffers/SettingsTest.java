/*
 * Drives the settings screen: each row opens a single-choice dialog whose pick is written to
 * preferences with a "Settings saved!" toast, and the dialogs mark what is already stored. The
 * terms and privacy rows open a web view. The logout row clears session, store and user
 * preferences before returning to the splash screen, from which signing in works again.
 */
package com.zendatro.facebookoffers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.zendatro.facebookoffers.service.NotificationService;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	/** Opens the dialog of a settings row; returns the choice it marks, then picks another. */
	static int choose(FBOfferSettingsActivity settings, int row, int pick) {
		settings.findViewById(row).performClick();
		ListView options = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		// Read before the pick, so it reports what the dialog marked when it opened.
		int marked = options.getCheckedItemPosition();
		shadowOf(options).performItemClick(pick);
		idle();
		assertEquals("Settings saved!", ShadowToast.getTextOfLatestToast());
		return marked;
	}

	@Test
	public void eachChoiceIsSavedAndItsListReloadsOnReturn() {
		long now = System.currentTimeMillis();
		storeOffer("1", "Expired", now - 1000, now);
		signIn();
		ActivityController<MainActivity> main = startMain();
		assertTrue(titles(list(main.get(), "my")).isEmpty());
		main.pause();
		FBOfferSettingsActivity settings = Robolectric.buildActivity(FBOfferSettingsActivity.class).setup().get();
		// Index 0 of the expiry and location dialogs means true; on a fresh install the marks are
		// 1, 0, 1, 1 and 0 in the order tested here.
		assertEquals(1, choose(settings, R.id.btnMyExpiry, 0));
		assertTrue(prefs().getBoolean("fb_exp", false));
		assertEquals(0, choose(settings, R.id.btnMySort, 1));
		assertEquals(1, prefs().getInt("fb_sort", 0));
		assertEquals(1, choose(settings, R.id.btnDiscoverLocation, 0));
		assertTrue(prefs().getBoolean("fb_location", false));
		assertEquals(1, choose(settings, R.id.btnDiscoverShow, 2));
		assertEquals(2, prefs().getInt("fb_show", 0));
		assertEquals(0, choose(settings, R.id.btnDiscoverCoupon, 3));
		assertEquals("in_store_and_online", prefs().getString("fb_coupon", ""));
		// After the picks both reload flags are up; the main screen acts on them only when
		// resumed.
		assertTrue(MyOffersFragment.sFlag && DiscoverOffersFragment.dFlag);
		main.resume();
		waitFor(() -> !DiscoverOffersFragment.dFlag);
		// The stored offer expired a second ago, so it appears only because fb_exp is now true.
		assertEquals(Arrays.asList("Expired"), titles(list(main.get(), "my")));
		assertFalse(MyOffersFragment.sFlag);
	}

	@Test
	public void storedChoicesAreMarkedWhenTheScreenOpens() {
		prefs().edit().putBoolean("fb_exp", true).putInt("fb_sort", 1).putBoolean("fb_location", true)
				.putInt("fb_show", 0).putString("fb_coupon", "in_store_only").commit();
		FBOfferSettingsActivity settings = Robolectric.buildActivity(FBOfferSettingsActivity.class).setup().get();
		// Stored values map back to marks: fb_exp true gives 0, fb_sort 1 gives 1, fb_location
		// true gives 0 and fb_show 0 gives 0. Coupon in_store_only gives 2, one below
		// in_store_and_online.
		assertEquals(0, choose(settings, R.id.btnMyExpiry, 0));
		assertEquals(1, choose(settings, R.id.btnMySort, 1));
		assertEquals(0, choose(settings, R.id.btnDiscoverLocation, 0));
		assertEquals(0, choose(settings, R.id.btnDiscoverShow, 0));
		assertEquals(2, choose(settings, R.id.btnDiscoverCoupon, 2));
	}

	@Test
	public void termsAndPrivacyOpenTheirPages() {
		FBOfferSettingsActivity settings = Robolectric.buildActivity(FBOfferSettingsActivity.class).setup().get();
		for (int row : new int[] { R.id.btnTerms, R.id.btnPrivacy }) {
			settings.findViewById(row).performClick();
			Intent page = shadowOf(settings).getNextStartedActivity();
			ZendaTroWebviewActivity web = Robolectric.buildActivity(ZendaTroWebviewActivity.class, page).setup().get();
			// The web view is taken as the first child of the content frame and must have loaded
			// the url extra that the row passed.
			WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(page.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
		}
	}

	@Test
	public void logoutClearsEverythingAndSigningInAgainWorks() {
		signIn();
		storeOffer("1", "Deal", System.currentTimeMillis() + 100000, 0);
		prefs().edit().putString("uname", "Test User").putInt("load", 1).commit();
		MainActivity main = startMain().get();
		FBOfferSettingsActivity settings = Robolectric.buildActivity(FBOfferSettingsActivity.class).setup().get();
		// imRefresh acts as logout here. It is expected to finish both screens, stop
		// NotificationService, clear the session, stored offers, uname and load, and start
		// SplashActivity.
		settings.findViewById(R.id.imRefresh).performClick();
		waitFor(() -> settings.isFinishing() && main.isFinishing());
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(SessionStore.restore(new Facebook("x"), app));
		assertFalse(db().Read_Offer_details("1").moveToFirst());
		assertEquals("", prefs().getString("uname", null));
		assertEquals(0, prefs().getInt("load", -1));
		Intent splash = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());

		SplashActivity again = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
		// Signing in again must store a session and start NotificationService, now that load is
		// back to 0.
		again.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> again.isFinishing());
		assertTrue(SessionStore.restore(new Facebook("x"), app));
		assertTrue(startedServices().contains(NotificationService.class.getName()));
	}
}
