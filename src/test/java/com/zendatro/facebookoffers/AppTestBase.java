/*
 * Gives each test a fresh Graph replacement over GRAPH_DATA and resets the statics the app shares
 * between screens, then stops the server after the test. The helpers sign in by saving a session,
 * store offers straight into the local database, start MainActivity, find a fragment's list, read
 * the titles its adapter holds, and run services the way the system would, waiting on the main
 * looper and background threads with a time limit.
 */
package com.zendatro.facebookoffers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;


import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.markupartist.android.widget.PullToRefreshListView;
import com.parse.ParseObject;
import com.zendatro.facebookoffers.db.FBOfferAdapter;

import graphserver.GraphServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts a Graph replacement over the tests' own data and resets what the app keeps in statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Keys under objects are Graph paths, query included, and files maps paths to files in
	 * stubs/graphserver. The feed has two pages: the first holds three offer posts and a status,
	 * the second one offer whose object expired in 2020; 2009 has no object entry. Comments for
	 * 2001 span two pages, 2002 has none, and 3002 has no cover.
	 */
	static final String GRAPH_DATA = """
			{"objects": {
			  "me": {"id": "100001", "name": "Test User"},
			  "me/feed": {"data": [
			    {"type": "offer", "name": "Removed deal", "object_id": "2009", "link": "http://www.facebook.com/3001/posts/9"},
			    {"type": "offer", "name": "Pizza deal", "object_id": "2001", "link": "http://www.facebook.com/3001/posts/1",
			     "created_time": "2026-01-10T10:00:00+00:00"},
			    {"type": "status", "message": "hello"},
			    {"type": "offer", "name": "Coffee deal", "object_id": "2002", "link": "http://www.facebook.com/3002/posts/2",
			     "created_time": "2026-01-11T10:00:00+00:00"}],
			    "paging": {"next": "https://graph.facebook.com/me/feed?until=1"}},
			  "me/feed?until=1": {"data": [
			    {"type": "offer", "name": "Old deal", "object_id": "2003", "link": "http://www.facebook.com/3001/posts/3",
			     "created_time": "2020-01-01T10:00:00Z"}], "paging": {}},
			  "2001": {"id": "2001", "from": {"id": "3001", "name": "Pizza Place"}, "expiration_time": "2099-01-31T10:00:00Z",
			    "image_url": "https://graph.facebook.com/files/offer.png", "coupon_type": "in_store_only",
			    "terms": "One per table", "redemption_code": "PIZZA", "redemption_link": "http://example.com/r"},
			  "2002": {"id": "2002", "from": {"id": "3002", "name": "Cafe"}, "expiration_time": "2099-02-28T10:00:00Z",
			    "image_url": "https://graph.facebook.com/files/offer.png", "coupon_type": "online_only"},
			  "2003": {"id": "2003", "from": {"id": "3001", "name": "Pizza Place"}, "expiration_time": "2020-03-31T10:00:00Z",
			    "image_url": "https://graph.facebook.com/files/offer.png", "coupon_type": "in_store_only"},
			  "2001/comments": {"data": [{"from": {"id": "100003", "name": "Ann"}, "message": "Tasty",
			    "created_time": "2026-01-12T10:00:00+00:00"}], "paging": {"next": "https://graph.facebook.com/2001/comments?after=1"}},
			  "2001/comments?after=1": {"data": [{"from": {"id": "100004", "name": "Bob"}, "message": "Cheap"}], "paging": {}},
			  "2002/comments": {"data": []},
			  "3001": {"id": "3001", "name": "Pizza Place", "cover": {"source": "https://graph.facebook.com/files/cover.png"},
			    "location": {"latitude": 52.52, "longitude": 13.40}},
			  "3002": {"id": "3002", "name": "Cafe", "location": {"latitude": 48.14, "longitude": 11.58}}},
			 "files": {"files/offer.png": "offer.png", "files/cover.png": "cover.png", "100003/picture": "profile.png"}}
			""";

	Application app;
	GraphServer graph;

	@Before
	public void startGraph() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A new server per test, so data served in one test cannot leak into the next.
		graph = new GraphServer(GRAPH_DATA, new File("stubs/graphserver"));
		// Statics outlive a test in the same JVM, so flags and offer lists are reset here.
		MyOffersFragment.sFlag = false;
		MyOffersFragment.offers.clear();
		ViewOfferDetailsActivity.offers.clear();
		DiscoverOffersFragment.dFlag = false;
		DiscoverOffersFragment.vflag = false;
		// ParseObject keeps a static map named saved; it is cleared by reflection so rows saved by
		// an earlier test are gone.
		Field saved = ParseObject.class.getDeclaredField("saved");
		saved.setAccessible(true);
		((Map<?, ?>) saved.get(null)).clear();
	}

	@After
	public void stopGraph() throws Exception {
		graph.stop();
	}

	SharedPreferences prefs() {
		// The same preference file the app reads its settings and user data from.
		return app.getSharedPreferences("fb_login", Application.MODE_PRIVATE);
	}

	void signIn() {
		// Saves a session holding a token, as a completed sign-in would, without going through the
		// dialog.
		Facebook facebook = new Facebook("test");
		facebook.setAccessToken("token");
		SessionStore.save(facebook, app);
	}

	FBOfferAdapter db() {
		// Each call opens a new adapter, and none of them is closed here.
		return new FBOfferAdapter(app).open();
	}

	/** Stores an offer as the feed readers do, expiring at exp and added at added (epoch ms). */
	void storeOffer(String id, String name, long exp, long added) {
		// exp and added are stored as decimal strings of epoch milliseconds; the expiry text is
		// fixed, whatever exp says.
		db().Insert_Offer_details(id, name, "Shop " + id, "" + exp, "EXPIRES<br><b>01</b><br>JAN 2099",
				"http://example.com/" + id + ".png", "in_store_only", "", "", "", "http://www.facebook.com/3001/posts/" + id,
				"" + added);
	}

	static void waitFor(BooleanSupplier condition) {
		// At most 15 seconds; each round drains the main looper, then sleeps 20 ms so background
		// threads can post their results.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	ActivityController<MainActivity> startMain() {
		// setup runs the activity through create, start and resume; idle then runs what they
		// posted.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return main;
	}

	static PullToRefreshListView list(MainActivity main, String tag) {
		// The tag is the one MainActivity gave the fragment: "my" or "discover".
		return (PullToRefreshListView) main.getSupportFragmentManager().findFragmentByTag(tag).getView()
				.findViewById(R.id.listView1);
	}

	static List<String> titles(ListView list) {
		if (list.getAdapter() == null)
			return new ArrayList<String>();
		// The pull-to-refresh header wraps the adapter in a HeaderViewListAdapter; offerName is
		// LazyAdapter's copy, so it shows what the list was built from.
		return ((LazyAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).offerName;
	}

	/** The classes of the services started since the last call, in order. */
	List<String> startedServices() {
		List<String> started = new ArrayList<String>();
		// Each started service is consumed as it is read, so a later call reports only newer
		// starts.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			started.add(i.getComponent().getClassName());
		return started;
	}

	/** Runs a service as the system does and waits until it stops itself. */
	void run(Class<? extends Service> service, Intent intent) {
		// Start flags 0 and start id 1. The wait consumes stop records of other classes too, and
		// ends only at a stop of this class.
		Robolectric.buildService(service, intent).create().startCommand(0, 1);
		waitFor(() -> {
			Intent stopped = shadowOf(app).getNextStoppedService();
			return stopped != null && stopped.getComponent().getClassName().equals(service.getName());
		});
	}

	static void idle() {
		// Runs everything queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
