/*
 * Lists offers from the Parse class NearOffers in a pull-to-refresh list and opens the details
 * screen for a tapped row. onActivityCreated opens the local offer database, reads the fb_login
 * preferences and starts a LoadOffers task; a pull, or onResume with dFlag or vflag set, starts
 * another. Each task filters rows on a background thread, then on the main thread replaces offers
 * and every parallel list except category, and builds a fresh LazyAdapter from them. A tap hands
 * all the lists and the tapped position to ViewOfferDetailsActivity. After each load
 * ParseBackgroundSaveService is started unless its running flag is set.
 */
package com.zendatro.facebookoffers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.markupartist.android.widget.PullToRefreshListView;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.zendatro.facebookoffers.db.FBOfferAdapter;
import com.zendatro.facebookoffers.service.ParseBackgroundSaveService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/**
 * Lists the offers other users shared to Parse "NearOffers", one per OfferId, that pass the
 * Discover settings and are not among the user's own offers. The static lists are parallel by
 * index, as in MyOffersFragment; offers holds the same offers for ParseBackgroundSaveService.
 */
public class DiscoverOffersFragment extends Fragment {
	/**
	 * Replaced as a whole at the end of each load, in the same order as the parallel lists below.
	 */
	public static ArrayList<FacebookOffer> offers = new ArrayList<FacebookOffer>();
	/**
	 * Taken from the tapped row's ImageView just before the details screen starts, so it may still
	 * be the load placeholder if the picture had not arrived.
	 */
	public static Drawable dr = null;
	/** Set by the settings screen: onResume reloads and clears it. */
	public static boolean dFlag = false;
	/** Set when the details screen stored new offers of the user: onResume reloads and clears it. */
	public static boolean vflag = false;
	/**
	 * Index i of each list describes the same offer; onPostExecute clears and refills them
	 * together, so they keep equal lengths.
	 */
	static ArrayList<String> offerName = new ArrayList<String>();
	static ArrayList<String> offerPageId = new ArrayList<String>();
	static ArrayList<String> offerCName = new ArrayList<String>();
	static ArrayList<String> expTime = new ArrayList<String>();
	static ArrayList<String> category = new ArrayList<String>();
	static ArrayList<String> cDate = new ArrayList<String>();
	static ArrayList<String> ImageUrl = new ArrayList<String>();
	static ArrayList<String> cType = new ArrayList<String>();
	static ArrayList<String> terms = new ArrayList<String>();
	static ArrayList<String> rLink = new ArrayList<String>();
	static ArrayList<String> rCode = new ArrayList<String>();
	static ArrayList<String> link = new ArrayList<String>();
	LazyAdapter adapter;
	PullToRefreshListView lv;
	FBOfferAdapter fbA;
	SharedPreferences sharedPreferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a parent container no view is built and lv stays unset.
		if (container == null)
			return null;
		LinearLayout root = (LinearLayout) inflater.inflate(R.layout.activity_main, container, false);
		lv = (PullToRefreshListView) root.findViewById(R.id.listView1);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Closed and nulled in onDestroy; doInBackground checks fbA for null so a task still
		// running after that skips its remaining rows.
		fbA = new FBOfferAdapter(getActivity());
		fbA.open();
		// The same preference file that SplashActivity writes the user's name and id to.
		sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("fb_login", Context.MODE_PRIVATE);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				dr = ((ImageView) arg1.findViewById(R.id.im_offer_image)).getDrawable();
				Intent i = new Intent(getActivity(), ViewOfferDetailsActivity.class);
				// Whole lists are passed rather than one offer; pos selects the row. arg2 counts
				// the pull-to-refresh header (the tests unwrap a HeaderViewListAdapter), so the
				// first offer arrives as 1.
				i.putStringArrayListExtra("offer_name", offerName);
				i.putStringArrayListExtra("offer_id", offerPageId);
				i.putStringArrayListExtra("offer_cname", offerCName);
				i.putStringArrayListExtra("exp_time", expTime);
				i.putStringArrayListExtra("c_date", cDate);
				i.putStringArrayListExtra("terms", terms);
				i.putStringArrayListExtra("r_link", rLink);
				i.putStringArrayListExtra("r_code", rCode);
				i.putStringArrayListExtra("c_type", cType);
				i.putStringArrayListExtra("image_url", ImageUrl);
				i.putStringArrayListExtra("category", category);
				i.putStringArrayListExtra("link", link);
				i.putExtra("pos", arg2);
				i.putExtra("near", true);
				startActivity(i);
			}
		});
		lv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Each task replaces the lists wholesale when it ends, so with overlapping
				// refreshes the one that finishes last wins.
				new LoadOffers().execute();
			}
		});
		new LoadOffers().execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flags are static so other screens can set them while this fragment is paused;
		// clearing both before loading means one change gives one reload.
		if (dFlag || vflag) {
			dFlag = false;
			vflag = false;
			new LoadOffers().execute();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onActivityCreated may not have run, in which case there is nothing to close.
		if (fbA != null) {
			fbA.close();
			fbA = null;
		}
	}

	/**
	 * The device's last known location, or null when none is known or it may not be read.
	 */
	Location lastKnownLocation() {
		// GPS is asked first and the network provider only when GPS has nothing; a denied location
		// permission throws SecurityException, which reads as no location.
		LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		try {
			Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return loc != null ? loc : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * Reads "NearOffers" in the background and keeps those that pass fb_show (0 all, 1 valid, 2
	 * expired), fb_coupon ("all" or the coupon type) and fb_location (within 50 km of the device).
	 */
	private class LoadOffers extends AsyncTask<String, Void, String> {
		/**
		 * Field initialisers run when the task is constructed on the main thread, so the
		 * preferences and location are read once per task, before doInBackground starts.
		 */
		ArrayList<FacebookOffer> found = new ArrayList<FacebookOffer>();
		ArrayList<String> cname = new ArrayList<String>();
		HashSet<String> ids = new HashSet<String>();
		/**
		 * Defaults: only still-valid offers, every coupon type, no distance filter.
		 */
		int show = sharedPreferences.getInt("fb_show", 1);
		String coupon = sharedPreferences.getString("fb_coupon", "all");
		boolean nearby = sharedPreferences.getBoolean("fb_location", false);
		/**
		 * The location is looked up only when the distance filter is on.
		 */
		Location here = nearby ? lastKnownLocation() : null;

		@Override
		protected String doInBackground(String... args) {
			// One timestamp for the whole pass, so every row is judged against the same moment.
			long now = System.currentTimeMillis();
			try {
				// Any exception, such as a non-numeric expTime, ends the loop; rows accepted
				// before it are still shown, since onPostExecute uses found regardless.
				for (ParseObject o : new ParseQuery<ParseObject>("NearOffers").find()) {
					String offerId = o.getString("OfferId");
					// ids keeps the first row seen for each OfferId; later rows with that id are
					// skipped.
					if (offerId == null || ids.contains(offerId) || fbA == null)
						continue;
					Cursor c = fbA.Read_Offer_details(offerId);
					// A row in the local database under this id counts as the user's own and is
					// left out.
					boolean own = c.moveToFirst();
					c.close();
					long expiry = Long.parseLong(o.getString("expTime"));
					// With show 1 an offer expiring at now - 1000 is dropped and with show 2 it is
					// kept; show 0 applies neither test. Coupon "all" keeps every type, anything
					// else must equal CouponType exactly.
					if (own || (show == 1 && expiry <= now) || (show == 2 && expiry > now)
							|| !(coupon.equals("all") || coupon.equals(o.getString("CouponType"))))
						continue;
					if (nearby) {
						ParseGeoPoint point = o.getParseGeoPoint("Location");
						float[] distance = new float[1];
						// With the filter on, a missing device location or a row without a
						// Location drops the row, so an unknown location yields an empty list.
						if (here == null || point == null)
							continue;
						Location.distanceBetween(here.getLatitude(), here.getLongitude(), point.getLatitude(),
								point.getLongitude(), distance);
						// distanceBetween gives metres: a row 50 001 m away is dropped, one at
						// exactly 50 000 m is kept.
						if (distance[0] > 50000)
							continue;
					}
					FacebookOffer fbOffer = new FacebookOffer();
					fbOffer.setLocalPage("");
					fbOffer.setOfferId(offerId);
					fbOffer.setOwnerId(o.getString("OwnerId"));
					fbOffer.setOfferTitle(o.getString("OfferTitle"));
					fbOffer.setExpTime(o.getString("expTime"));
					fbOffer.setImageUrl(o.getString("ImageUrl"));
					fbOffer.setCouponType(o.getString("CouponType"));
					fbOffer.setTerms(o.getString("Terms"));
					fbOffer.setrLink(o.getString("Rlink"));
					fbOffer.setrCode(o.getString("Rcode"));
					fbOffer.setFbLink(o.getString("FBlink"));
					found.add(fbOffer);
					// cname runs parallel to found and becomes offerCName.
					cname.add(o.getString("OfferCname"));
					ids.add(offerId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			// The static lists are refilled even when the fragment has lost its activity, so they
			// always match the last finished load.
			offers.clear();
			offers.addAll(found);
			offerName.clear();offerPageId.clear();offerCName.clear();expTime.clear();cDate.clear();ImageUrl.clear();
			cType.clear();terms.clear();rLink.clear();rCode.clear();link.clear();
			offerCName.addAll(cname);
			for (FacebookOffer fbOffer : found) {
				// expTime holds epoch milliseconds. A stamp falling on 31 January 2099 in the
				// device's time zone gives "EXPIRES<br><b>31</b><br>JAN 2099"; Locale.US keeps the
				// month in English.
				Date d = new Date(Long.parseLong(fbOffer.getExpTime()));
				offerName.add(fbOffer.getOfferTitle());
				offerPageId.add(fbOffer.getOfferId());
				expTime.add("EXPIRES<br><b>" + new SimpleDateFormat("dd", Locale.US).format(d) + "</b><br>"
						+ new SimpleDateFormat("MMM yyyy", Locale.US).format(d).toUpperCase(Locale.US));
				cDate.add(fbOffer.getExpTime());
				ImageUrl.add(fbOffer.getImageUrl());
				cType.add(fbOffer.getCouponType());
				terms.add(fbOffer.getTerms());
				rLink.add(fbOffer.getrLink());
				rCode.add(fbOffer.getrCode());
				link.add(fbOffer.getFbLink());
			}
			// Detached fragment: the lists are updated but there is no view to refresh.
			if (getActivity() == null)
				return;
			// LazyAdapter copies the lists, so later refills do not change rows already shown.
			adapter = new LazyAdapter(getActivity(), offerName, offerCName, expTime, category, cDate, ImageUrl);
			lv.setAdapter(adapter);
			lv.onRefreshComplete();
			if (!ParseBackgroundSaveService.running)
				getActivity().startService(new Intent(getActivity(), ParseBackgroundSaveService.class));
		}
	}
}
