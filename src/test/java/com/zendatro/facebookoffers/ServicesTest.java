/*
 * Runs the app's background services directly and checks what each leaves in the local store and
 * in the Parse classes NearOffers and UserOffers. The cases cover storing the feed and stopping
 * without a session or after logout. They also cover sharing stored or in-memory offers with their
 * page data, failing page lookups, and saving Discover offers again.
 */
package com.zendatro.facebookoffers;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.zendatro.facebookoffers.db.FBOfferAdapter;
import com.zendatro.facebookoffers.service.NotificationService;
import com.zendatro.facebookoffers.service.ParseBackgroundSaveMyofferService;
import com.zendatro.facebookoffers.service.ParseBackgroundSaveService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ServicesTest extends AppTestBase {

	/**
	 * Fetches every object of a Parse class with a blocking query.
	 */
	static List<ParseObject> find(String className) throws Exception {
		return new ParseQuery<ParseObject>(className).find();
	}

	@Test
	public void notificationServiceStoresEveryFeedPageThenShares() {
		signIn();
		run(NotificationService.class, null);
		FBOfferAdapter db = db();
		for (String id : Arrays.asList("2001", "2002", "2003"))
			assertTrue(id, db.Read_Offer_details(id).moveToFirst());
		Cursor pizza = db.Read_Offer_details("2001");
		pizza.moveToFirst();
		// Besides the ids, the expiry of the feed offer is stored as this preformatted markup and
		// its terms unchanged.
		assertEquals("EXPIRES<br><b>31</b><br>JAN 2099", pizza.getString(pizza.getColumnIndex("exp_string")));
		assertEquals("One per table", pizza.getString(pizza.getColumnIndex("terms")));
		// Storing the feed is expected to start the My Offers save service and nothing else.
		assertEquals(Arrays.asList(ParseBackgroundSaveMyofferService.class.getName()), startedServices());
	}

	@Test
	public void notificationServiceStopsWithoutASessionOrAfterLogout() {
		run(NotificationService.class, null);
		// Called before the signed-in run so that the empty check at the end speaks only for the
		// run after logout.
		startedServices();
		signIn();
		prefs().edit().putBoolean("logout", true).commit();
		run(NotificationService.class, null);
		assertFalse(db().Read_Offer_details("2001").moveToFirst());
		assertTrue(startedServices().isEmpty());
	}

	@Test
	public void myOffersAreSharedWithTheirPageAndUser() throws Exception {
		signIn();
		// user_fbid is expected as the UserId of the UserOffers rows.
		prefs().edit().putString("user_fbid", "100001").commit();
		long now = System.currentTimeMillis();
		storeOffer("2001", "Pizza deal", now + 1000000, now);
		storeOffer("2002", "Coffee deal", now + 1000000, now);
		run(ParseBackgroundSaveMyofferService.class, null);
		List<ParseObject> near = find("NearOffers");
		assertEquals(2, near.size());
		// Query order is not fixed, so the Pizza deal row is picked by OfferId. Its owner, name
		// and location come from the page lookup, since storeOffer passes none of them.
		ParseObject pizza = near.get(near.get(0).getString("OfferId").equals("2001") ? 0 : 1);
		assertEquals("3001", pizza.getString("OwnerId"));
		assertEquals("Pizza Place", pizza.getString("OfferCname"));
		assertEquals(52.52, pizza.getParseGeoPoint("Location").getLatitude(), 1e-9);
		assertEquals(2, find("UserOffers").size());
		assertEquals("100001", find("UserOffers").get(0).getString("UserId"));
	}

	@Test
	public void refreshedOffersAreSharedFromMemory() throws Exception {
		signIn();
		FacebookOffer offer = new FacebookOffer();
		offer.setOfferId("2002");
		offer.setOfferTitle("Coffee deal");
		MyOffersFragment.offers.add(offer);
		// With the flag extra the service reads MyOffersFragment.offers instead of the store, so
		// only the one offer in memory is shared.
		run(ParseBackgroundSaveMyofferService.class,
				new Intent(app, ParseBackgroundSaveMyofferService.class).putExtra("flag", true));
		List<ParseObject> near = find("NearOffers");
		assertEquals(1, near.size());
		assertEquals("Cafe", near.get(0).getString("OfferCname"));
		assertEquals(48.14, near.get(0).getParseGeoPoint("Location").getLatitude(), 1e-9);
	}

	@Test
	public void nothingIsSharedWhenThePageLookupFails() throws Exception {
		signIn();
		storeOffer("2001", "Pizza deal", System.currentTimeMillis() + 1000000, 0);
		FacebookOffer offer = new FacebookOffer();
		offer.setLocalPage("");
		offer.setOfferId("2001");
		MyOffersFragment.offers.add(offer);
		DiscoverOffersFragment.offers.clear();
		DiscoverOffersFragment.offers.add(offer);
		// Stopping the Graph server makes every page lookup fail, and all three runs below must
		// then save nothing.
		graph.stop();
		run(ParseBackgroundSaveMyofferService.class, null);
		run(ParseBackgroundSaveMyofferService.class,
				new Intent(app, ParseBackgroundSaveMyofferService.class).putExtra("flag", true));
		run(ParseBackgroundSaveService.class, null);
		assertTrue(find("NearOffers").isEmpty());
	}

	@Test
	public void discoveredOffersAreSavedAgainWithTheirPage() throws Exception {
		signIn();
		FacebookOffer offer = new FacebookOffer();
		offer.setLocalPage("");
		offer.setOfferId("2001");
		offer.setOwnerId("3001");
		DiscoverOffersFragment.offers.clear();
		DiscoverOffersFragment.offers.add(offer);
		run(ParseBackgroundSaveService.class, null);
		// The running flag is expected to be cleared once the service is done.
		assertFalse(ParseBackgroundSaveService.running);
		List<ParseObject> near = find("NearOffers");
		assertEquals(1, near.size());
		assertEquals("Pizza Place", near.get(0).getString("OfferCname"));
		assertEquals(13.40, near.get(0).getParseGeoPoint("Location").getLongitude(), 1e-9);
	}
}
