/*
 * Checks the offer details screen under Robolectric against GRAPH_DATA: what it shows for an offer
 * with terms, redemption code, cover and paged comments, for one with none of these, and for an
 * expired stored offer. The last test deletes an offer from the details screen, checks the result
 * code, hands that result back to MainActivity and checks that My Offers no longer lists the
 * offer.
 */
package com.zendatro.facebookoffers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DetailsTest extends AppTestBase {

	/** Refreshes My Offers from the feed and taps the row at position (1 is the first offer). */
	ActivityController<ViewOfferDetailsActivity> openDetails(MainActivity main, int position) {
		ListView list = list(main, "my");
		// Clicking the pull-to-refresh header starts a load from the feed; the wait ends when the
		// adapter holds the two offers the feed yields.
		list.getChildAt(0).performClick();
		waitFor(() -> titles(list).size() == 2);
		// Positions count the header row, so 1 is the first offer.
		list.performItemClick(list.getChildAt(position), position, position);
		Intent tap = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ViewOfferDetailsActivity.class, tap).setup();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsShowTheOfferCoverAndCommentsPageByPage() {
		signIn();
		// Position 1 is Pizza deal, object 2001, whose data has terms, a redemption code and a
		// cover.
		ViewOfferDetailsActivity details = openDetails(startMain().get(), 1).get();
		assertEquals("Pizza Place", text(details, R.id.tvCname));
		assertEquals("In store only", text(details, R.id.tvCtype));
		assertEquals("Pizza deal", text(details, R.id.tvoffer));
		assertEquals("PIZZA", text(details, R.id.tvRcode));
		assertEquals(View.VISIBLE, details.findViewById(R.id.btnRedeem).getVisibility());
		assertEquals(View.INVISIBLE, details.findViewById(R.id.btnclaim).getVisibility());
		assertTrue(text(details, R.id.tvExp).startsWith("Offer expires in "));

		details.findViewById(R.id.btnTerms).performClick();
		Dialog terms = ShadowDialog.getLatestDialog();
		assertEquals("One per table", ((TextView) terms.findViewById(R.id.textView1)).getText().toString());

		ListView comments = (ListView) details.findViewById(R.id.lvComments);
		// Comments load in the background, so the test waits for the adapter before counting.
		waitFor(() -> comments.getAdapter() != null);
		// Only the first comments page, with Ann's comment, is loaded at first.
		assertEquals(1, comments.getAdapter().getCount());
		assertTrue(((ImageView) details.findViewById(R.id.im_coverphoto)).getDrawable() instanceof BitmapDrawable);
		View more = details.findViewById(R.id.btnShowComments);
		more.performClick();
		// The button becomes invisible once the second page, which has no next link, has been
		// read.
		waitFor(() -> more.getVisibility() == View.INVISIBLE);
		assertEquals(2, comments.getAdapter().getCount());
	}

	@Test
	public void offerWithoutCommentsOrCoverSaysSo() {
		signIn();
		// Position 2 is Coffee deal, object 2002: no terms, no redemption data, an empty comment
		// list, and a page without a cover.
		ViewOfferDetailsActivity details = openDetails(startMain().get(), 2).get();
		assertEquals("Online only", text(details, R.id.tvCtype));
		assertEquals(View.GONE, details.findViewById(R.id.btnTerms).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.trRedemption).getVisibility());
		waitFor(() -> details.findViewById(R.id.tvNoComments).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, details.findViewById(R.id.btnShowComments).getVisibility());
		// Page 3002 has no cover, so the image loader falls back to loadfailed.
		assertEquals(R.drawable.loadfailed,
				shadowOf(((ImageView) details.findViewById(R.id.im_coverphoto)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void expiredOfferSaysOfferExpired() {
		long now = System.currentTimeMillis();
		// Stored expiring one second ago, so the details screen must report it expired.
		storeOffer("9", "Gone", now - 1000, now);
		signIn();
		prefs().edit().putBoolean("fb_exp", true).commit();
		MainActivity main = startMain().get();
		ListView list = list(main, "my");
		// No refresh happens here; the row comes from the stored offer, and position 1 is the
		// first row after the header.
		list.performItemClick(list.getChildAt(1), 1, 1);
		ViewOfferDetailsActivity details = Robolectric
				.buildActivity(ViewOfferDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		assertEquals("Offer expired", text(details, R.id.tvExp));
	}

	@Test
	public void deleteOnDetailsReturns99AndTheListLosesTheOffer() {
		signIn();
		ActivityController<MainActivity> main = startMain();
		ViewOfferDetailsActivity details = openDetails(main.get(), 1).get();
		details.findViewById(R.id.im_delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(details.isFinishing());
		assertEquals(99, shadowOf(details).getResultCode());
		Intent tap = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
		// Robolectric does not deliver the result by itself, so it is handed to MainActivity here;
		// after that only Coffee deal should remain.
		shadowOf(main.get()).receiveResult(tap, 99, null);
		assertEquals(Arrays.asList("Coffee deal"), titles(list(main.get(), "my")));
	}
}
