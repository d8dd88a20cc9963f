/*
 * Checks the My Offers list built from the local store: which stored offers show and in what
 * order, and how the sort and expiry preferences change it. It also covers refreshing from the
 * feed through the header row of the list, a tap that lands while a refresh is still in flight,
 * and deleting with a long press.
 */
package com.zendatro.facebookoffers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.zendatro.facebookoffers.service.ParseBackgroundSaveMyofferService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MyOffersTest extends AppTestBase {

	static final long DAY = 86400000L;

	void storeSoonerLaterExpired() {
		long now = System.currentTimeMillis();
		storeOffer("1", "Later", now + 9 * DAY, now - 3 * DAY);
		storeOffer("2", "Sooner", now + 2 * DAY, now - 1 * DAY);
		storeOffer("3", "Expired", now - DAY, now - 2 * DAY);
	}

	@Test
	public void listsStoredOffersByExpiryWithoutExpiredOrDeleted() {
		storeSoonerLaterExpired();
		storeOffer("4", "Deleted", System.currentTimeMillis() + 5 * DAY, 0);
		// Offer 4 is valid for five more days, so only the Insert_Offer record can keep it off the
		// list.
		db().Insert_Offer("4");
		signIn();
		assertEquals(Arrays.asList("Sooner", "Later"), titles(list(startMain().get(), "my")));
	}

	@Test
	public void sortAndExpiryChoicesChangeTheList() {
		storeSoonerLaterExpired();
		signIn();
		prefs().edit().putBoolean("fb_exp", true).commit();
		// fb_exp true keeps the expired offer, still ordered by expiry: -1, +2, +9 days.
		assertEquals(Arrays.asList("Expired", "Sooner", "Later"), titles(list(startMain().get(), "my")));
		prefs().edit().putInt("fb_sort", 1).commit();
		// With fb_sort 1 the order follows the fourth storeOffer value, latest first: Sooner at -1
		// day, Expired at -2, Later at -3.
		assertEquals(Arrays.asList("Sooner", "Expired", "Later"), titles(list(startMain().get(), "my")));
		prefs().edit().putBoolean("fb_exp", false).commit();
		assertEquals(Arrays.asList("Sooner", "Later"), titles(list(startMain().get(), "my")));
	}

	@Test
	public void pullToRefreshStoresFeedOffersAndSharesThem() {
		signIn();
		MainActivity main = startMain().get();
		ListView list = list(main, "my");
		assertTrue(titles(list).isEmpty());
		// Child 0 is the refresh header; clicking it starts the refresh.
		list.getChildAt(0).performClick();
		waitFor(() -> titles(list).size() == 2);
		assertEquals(Arrays.asList("Pizza deal", "Coffee deal"), titles(list));
		// The fragment keeps all three feed offers in memory although two are shown.
		assertEquals(3, MyOffersFragment.offers.size());
		assertTrue(startedServices().contains(ParseBackgroundSaveMyofferService.class.getName()));
	}

	@Test
	public void aTapDuringARefreshOpensTheShownOfferAndLeavingEndsTheRefresh() throws Exception {
		storeOffer("1", "Far", System.currentTimeMillis() + 36500 * DAY, 0);
		signIn();
		ActivityController<MainActivity> main = startMain();
		ListView list = list(main.get(), "my");
		List<Runnable> background = new ArrayList<Runnable>();
		// AsyncTask work is captured instead of run, so the background part finishes on its own
		// thread while the main looper, which would deliver the result, stays unrun.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		list.getChildAt(0).performClick();
		Thread refresh = new Thread(background.get(0));
		refresh.start();
		refresh.join();
		// the feed's offers are stored, but the list on screen still shows only Far
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent tap = shadowOf(main.get()).getNextStartedActivity();
		// pos counts the header row, hence the minus one when indexing offer_name.
		assertEquals("Far", tap.getStringArrayListExtra("offer_name").get(tap.getIntExtra("pos", 0) - 1));
		// Only after destroy and idle is the held result delivered, and it must still start the
		// save service.
		main.pause().stop().destroy();
		idle();
		assertTrue(startedServices().contains(ParseBackgroundSaveMyofferService.class.getName()));
	}

	@Test
	public void longPressDeletesThePressedOfferForGood() {
		long now = System.currentTimeMillis();
		storeOffer("1", "First", now + DAY, now);
		storeOffer("2", "Second", now + 2 * DAY, now);
		signIn();
		ListView list = list(startMain().get(), "my");
		// position 1 is the first offer, below the refresh header
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Confirming removes First from the shown list, and a fresh main screen shows it gone from
		// the store as well.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("Second"), titles(list));
		assertEquals(Arrays.asList("Second"), titles(list(startMain().get(), "my")));
	}
}
