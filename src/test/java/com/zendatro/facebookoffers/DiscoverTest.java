/*
 * Checks the Discover list: offers are put into the Parse class NearOffers as other devices would,
 * the user signs in, and the "discover" list of the main screen is read back. The first test
 * follows a tap into the details screen and through a claim. The second rewrites the Discover
 * preferences and expects the list to reload on resume.
 */
package com.zendatro.facebookoffers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.zendatro.facebookoffers.service.ParseBackgroundSaveMyofferService;
import com.zendatro.facebookoffers.service.ParseBackgroundSaveService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DiscoverTest extends AppTestBase {

	/** Shares an offer as another user's device does. */
	static void share(String id, String title, long exp, String type, double lat, double lon) throws ParseException {
		ParseObject offer = new ParseObject("NearOffers");
		offer.put("OfferId", id);
		offer.put("OwnerId", "3001");
		offer.put("OfferTitle", title);
		offer.put("OfferCname", "Shop " + id);
		offer.put("expTime", "" + exp);
		offer.put("ImageUrl", "http://example.com/" + id + ".png");
		offer.put("CouponType", type);
		offer.put("Terms", "");
		offer.put("Rlink", "");
		offer.put("Rcode", "");
		offer.put("FBlink", "http://www.facebook.com/3001/posts/" + id);
		offer.put("Location", new ParseGeoPoint(lat, lon));
		offer.save();
	}

	/**
	 * 5001 is shared twice yet expected to show once, and 5002 expired a day ago. 2003 is also put
	 * in the local store by storeOffer, and the first test expects only Berlin deal.
	 */
	void shareOffers() throws ParseException {
		long now = System.currentTimeMillis();
		share("5001", "Berlin deal", now + 86400000L, "in_store_only", 52.52, 13.40);
		share("5001", "Berlin deal", now + 86400000L, "in_store_only", 52.52, 13.40);
		share("5002", "Munich deal", now - 86400000L, "online_only", 48.14, 11.58);
		share("2003", "My own deal", now + 86400000L, "in_store_only", 52.52, 13.40);
		storeOffer("2003", "My own deal", now + 86400000L, now);
	}

	@Test
	public void discoverListsOthersValidOffersAndClaimRefreshesFeed() throws Exception {
		shareOffers();
		signIn();
		MainActivity main = startMain().get();
		ListView list = list(main, "discover");
		waitFor(() -> titles(list).size() == 1);
		assertEquals(Arrays.asList("Berlin deal"), titles(list));
		// Loading Discover is expected to start ParseBackgroundSaveService, which ServicesTest
		// shows saving the shown offers again with their page data.
		assertTrue(startedServices().contains(ParseBackgroundSaveService.class.getName()));

		main.findViewById(R.id.btnDiscover).performClick();
		idle();
		// Position 1 is the first offer, under the header at 0; the intent from the tap is then
		// used to build the details screen.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent tap = shadowOf(main).getNextStartedActivity();
		ActivityController<ViewOfferDetailsActivity> details = Robolectric.buildActivity(ViewOfferDetailsActivity.class, tap).setup();
		assertEquals("Shop 5001", DetailsTest.text(details.get(), R.id.tvCname));
		assertEquals(View.VISIBLE, details.get().findViewById(R.id.btnclaim).getVisibility());
		assertEquals(View.INVISIBLE, details.get().findViewById(R.id.im_delete).getVisibility());

		details.get().findViewById(R.id.btnclaim).performClick();
		Intent claim = shadowOf(details.get()).getNextStartedActivity();
		// The claim opens the offer id under touch.facebook.com rather than the FBlink that was
		// shared.
		assertEquals("https://touch.facebook.com/5001", claim.getDataString());
		// Coming back from the claim with result code 0 and no data is expected to refresh the
		// feed, storing feed offer 2002 and raising both reload flags.
		shadowOf(details.get()).receiveResult(claim, 0, null);
		waitFor(() -> startedServices().contains(ParseBackgroundSaveMyofferService.class.getName()));
		assertTrue(db().Read_Offer_details("2002").moveToFirst());
		assertTrue(MyOffersFragment.sFlag && DiscoverOffersFragment.vflag);
	}

	@Test
	public void discoverSettingsFilterTheList() throws Exception {
		shareOffers();
		signIn();
		ActivityController<MainActivity> main = startMain();
		ListView list = list(main.get(), "discover");
		// fb_show 0 keeps valid and expired offers, 2 keeps only expired ones and 1 only valid
		// ones; online_only keeps Munich, the one offer of that type.
		assertEquals(Arrays.asList("Berlin deal", "Munich deal"), reload(main, list, 0, "all", false));
		assertEquals(Arrays.asList("Munich deal"), reload(main, list, 2, "all", false));
		assertEquals(Arrays.asList("Berlin deal"), reload(main, list, 1, "all", false));
		assertEquals(Arrays.asList("Munich deal"), reload(main, list, 0, "online_only", false));
		// nearby only: with no known location nothing is near
		assertEquals(Arrays.asList(), reload(main, list, 0, "all", true));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location potsdam = new Location(LocationManager.GPS_PROVIDER);
		potsdam.setLatitude(52.39);
		potsdam.setLongitude(13.06);
		// Potsdam is about 27 km from the Berlin share (0.13° of latitude is about 14 km, 0.34° of
		// longitude at 52° about 23 km) and over 400 km from Munich, so only Berlin is expected to
		// count as near.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, potsdam);
		assertEquals(Arrays.asList("Berlin deal"), reload(main, list, 0, "all", true));
	}

	/** Saves the Discover choices as the settings screen does and comes back to the main screen. */
	List<String> reload(ActivityController<MainActivity> main, ListView list, int show, String coupon, boolean nearby) {
		prefs().edit().putInt("fb_show", show).putString("fb_coupon", coupon).putBoolean("fb_location", nearby).commit();
		// Set as the settings screen does; the fragment is expected to reload on resume and clear
		// it, which the wait below checks.
		DiscoverOffersFragment.dFlag = true;
		main.pause().resume();
		List<String> before = titles(list);
		waitFor(() -> titles(list) != before && !DiscoverOffersFragment.dFlag);
		return titles(list);
	}
}
