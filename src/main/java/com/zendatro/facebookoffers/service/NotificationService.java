/*
 * An Android Service that, once started, walks the signed-in user's Facebook feed page by page on
 * a background AsyncTask and stores every post of type "offer" in the offer detail table through
 * FBOfferAdapter. onCreate restores the saved session, opens the adapter and seeds nextPage with
 * the first feed URL. ShowOffers then loops over getOffers, which fetches nextPage and advances it
 * from the response's paging data. For each offer post, getOfferDetails fetches the offer object
 * and inserts it. The loop ends when no page is left, when the page fails to advance, or when the
 * "logout" flag in the "fb_login" preferences is set; the service then may start
 * ParseBackgroundSaveMyofferService and stops itself.
 */
package com.zendatro.facebookoffers.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.zendatro.facebookoffers.CustomHttpClient;
import com.zendatro.facebookoffers.MyOffersFragment;
import com.zendatro.facebookoffers.db.FBOfferAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService extends Service {
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private Context mActivity;
	/**
	 * One instance is both added in onCreate and removed in onDestroy, so the registration is
	 * undone for the same object.
	 */
	private final ZendaTroAuthListener authListener = new ZendaTroAuthListener();


	/**
	 * Returning null means clients cannot bind; the service runs only when started.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;

	}

	@Override
	public void onCreate() {
		super.onCreate();
		mActivity = getApplicationContext();
		mFacebook = new Facebook(APP_ID);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		SessionStore.restore(mFacebook, mActivity);
		SessionEvents.addAuthListener(authListener);
		fbA = new FBOfferAdapter(this);
		fbA.open();
		// Seeding nextPage with a non-empty URL is what lets the loop in ShowOffers, which needs a
		// non-empty value, run at all; the token is read once here.
		nextPage = "https://graph.facebook.com/me/feed?access_token="+mFacebook.getAccessToken();
	}

	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);	
         System.out.println("GGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGG");
		// Each start command launches a new ShowOffers task, and these tasks share nextPage and
		// fbA; START_STICKY lets the system restart the service after killing it.
		new ShowOffers().execute(new String[] {});
		 return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD");
		SessionEvents.removeAuthListener(authListener);
		// Nulling fbA makes getOfferDetails skip its insert if a fetch finishes after destruction;
		// the lock waits for an insert already under way.
		synchronized (this) {
		if(fbA!=null){
		fbA.close();
		fbA=null;
		}
		}
	}

	FBOfferAdapter fbA;

	// next feed page to fetch; empty when there are no more pages
	String nextPage = "";

	/**
	 * With an invalid session nothing is fetched and nextPage stays unchanged, which makes
	 * ShowOffers stop; any exception is printed and swallowed.
	 */
	public void getOffers() {

		boolean valid = mFacebook.isSessionValid();

		try {
			if (valid) {
				

				String fd_response;
				if(nextPage.equals(""))
				fd_response = CustomHttpClient
						.executeHttpGet("https://graph.facebook.com/me/feed?access_token="
								+ mFacebook.getAccessToken());
				else
				{	
					fd_response = CustomHttpClient.executeHttpGet(nextPage);
					
					}
				JSONObject JObj = new JSONObject(fd_response);
                // nextPage advances before the data array is read, so an error later in this page
                // still moves on; an error before this point leaves it unchanged, and ShowOffers
                // then stops.
                if(JObj.has("paging")){
				JSONObject JObj2 = JObj.getJSONObject("paging");
                if(JObj2.has("next"))
				nextPage = JObj2.getString("next");
                else
                nextPage = "";}
                else
                nextPage = "";
				// A missing "data" array throws JSONException, which the catch below handles after
				// nextPage has already advanced.
				JSONArray JArray = JObj.getJSONArray("data");
				if (JArray.length() > 0) {
					for (int i = 0; i < JArray.length(); i++) {
						// A post lacking "type" is passed over like any other post that is not an
						// offer.
						if (JArray.getJSONObject(i).optString("type")
								.equalsIgnoreCase("offer")) {
							// getString throws if "name", "object_id" or "link" is missing; the
							// outer catch then skips the rest of this page, and because nextPage
							// has moved on, those posts are not revisited.
							String name = JArray.getJSONObject(i).getString(
									"name");
							String id = JArray.getJSONObject(i).getString(
									"object_id");
							// "0" marks a missing created time; getOfferDetails stores it as is
							// instead of parsing it.
							String created = "0";
							if(JArray.getJSONObject(i).has("created_time"))
							created = JArray.getJSONObject(i).getString(
									"created_time");
							getOfferDetails(id, name, JArray.getJSONObject(i).getString(
									"link"),created);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getOfferDetails(String oId, String name, String link1,String created_time) {
		
		MyOffersFragment.sFlag = true;
		boolean valid = mFacebook.isSessionValid();

		try {
			if (valid) {

				String res = CustomHttpClient
						.executeHttpGet("https://graph.facebook.com/" + oId
								+ "?access_token="
								+ mFacebook.getAccessToken());
				JSONObject JObj = new JSONObject(res);
				JSONObject JObj1 = JObj.getJSONObject("from");
				final String c_name = JObj1.getString("name");
				// Characters 5 to 7 hold the month, e.g. "2013-01-31T10:00:00+0000" gives "01",
				// which is 1; if parsing fails, mid stays 0.
				int mid = 0;
				try {
					mid = Integer
							.parseInt(JObj.getString("expiration_time")
									.substring(5, 7));
				} catch (Exception e) {
				}
				// For the example above this yields "EXPIRES<br><b>31</b><br>JAN 2013"; a string
				// shorter than 10 characters throws and skips the offer.
				final String exp_string = "EXPIRES<br><b>"
						+ JObj.getString("expiration_time").substring(8, 10)
						+ "</b><br>" + getMonth(mid) + " "
						+ JObj.getString("expiration_time").substring(0, 4);
				// Stored as epoch milliseconds in decimal text, which is what the adapter's expiry
				// filters compare against.
				final String exp_time = String.valueOf(parse(
						JObj.getString("expiration_time")).getTime());
				final String created = created_time.equals("0") ? created_time : String.valueOf(parse(
						created_time).getTime());
				final String image_url = JObj.getString("image_url");
				final String ctype = JObj.getString("coupon_type");
				// Optional fields default to "" because every detail column is NOT NULL.
				String terms1 = "";
				if (JObj.has("terms"))
					terms1 = JObj.getString("terms");

				String redem_link = "";
				if (JObj.has("redemption_link"))
					redem_link = JObj.getString("redemption_link");

				String redem_code = "";
				if (JObj.has("redemption_code"))
					redem_code = JObj.getString("redemption_code");
				// Shares the service lock with onDestroy; the adapter's post-id check stores an
				// offer seen twice only once.
				synchronized (this) {
				if (fbA != null) {
					fbA.Insert_Offer_details(oId, name, c_name,
							exp_time, exp_string, image_url, ctype,
							terms1, redem_link, redem_code,link1,created);
					
				}
				}
		

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// parses ISO 8601 timestamps such as 2013-01-31T10:00:00+0000 or ...Z
	public static Date parse(String input) throws ParseException {
		java.text.SimpleDateFormat df = new java.text.SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssz");
		String s = input;
		if (input.endsWith("Z")) {
			s = input.substring(0, input.length() - 1) + "GMT-00:00";
		} else if (input.charAt(input.length() - 3) == ':') {
			int inset = 6;
			String s0 = input.substring(0, input.length() - inset);
			String s1 = input.substring(input.length() - inset, input.length());
			s = s0 + "GMT" + s1;

		}
		return df.parse(s);

	}

	/**
	 * Formats in UTC, then keeps everything except the 9 characters before the last 6; if the zone
	 * prints as "UTC", "2013-01-31T10:00:00UTC" becomes "2013-01-31T10:00+00:00".
	 */
	public static String toString(Date date) {
		java.text.SimpleDateFormat df = new java.text.SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssz");
		TimeZone tz = TimeZone.getTimeZone("UTC");
		df.setTimeZone(tz);
		String output = df.format(date);
		int inset0 = 9;
		int inset1 = 6;
		String s0 = output.substring(0, output.length() - inset0);
		String s1 = output.substring(output.length() - inset1, output.length());
		String result = s0 + s1;
		result = result.replaceAll("UTC", "+00:00");
		return result;
	}

	/**
	 * Keeps the last name set, so a month outside 1 to 12 gets back the previous result, or ""
	 * before any valid month.
	 */
	String monthName = "";

	public String getMonth(int month) {
		switch (month) {
		case 1:
			monthName = "JAN";
			break;
		case 2:
			monthName = "FEB";
			break;
		case 3:
			monthName = "MAR";
			break;
		case 4:
			monthName = "APR";
			break;
		case 5:
			monthName = "MAY";
			break;
		case 6:
			monthName = "JUN";
			break;
		case 7:
			monthName = "JUL";
			break;
		case 8:
			monthName = "AUG";
			break;
		case 9:
			monthName = "SEP";
			break;
		case 10:
			monthName = "OCT";
			break;
		case 11:
			monthName = "NOV";
			break;
		case 12:
			monthName = "DEC";
			break;
		default:
			break;

		}
		return monthName;
	}

	/**
	 * On success it saves the session and requests "me"; ZendaTroRequestListener ignores the
	 * response.
	 */
	public class ZendaTroAuthListener implements SessionEvents.AuthListener {

		@Override
		public void onAuthSucceed() {
			SessionStore.save(mFacebook, mActivity);
			Log.w("onAuthSucceed", "You have logged in!");
			mAsyncRunner.request("me", new ZendaTroRequestListener());
		}

		@Override
		public void onAuthFail(String error) {
			Log.w("Login Failed", error);
		}
	}

	public class ZendaTroRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(final String response, final Object state) {
		}
	}

	private class ShowOffers extends AsyncTask<String, Void, String> {
		/**
		 * Volatile so that a value set in onCancelled is seen by the loop running on the
		 * background thread.
		 */
		private volatile boolean running = true;

		@Override
		protected void onPreExecute() {
			System.out.println("{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{");
		}

		@Override
		protected String doInBackground(final String... args) {
			// keep fetching feed pages until there are none left or the user logged out
			while (!nextPage.equals("")&&running) {
				
				  // The logout flag is read again for every page, so logging out during the crawl
				  // stops it before the next fetch.
				  SharedPreferences sp=getApplicationContext().getSharedPreferences("fb_login",
							MODE_PRIVATE);
					Boolean logout = sp.getBoolean(
							"logout", false);
					if(logout){
						System.out.println("breaking 1looooooooooooooooooooooooooooooooooooooooop");
						break;
					}
				// If getOffers leaves nextPage unchanged (invalid session, or an error before the
				// paging data was read), breaking here keeps the loop from refetching the same
				// page forever.
				String page = nextPage;
				getOffers();
				if (nextPage.equals(page))
					break;
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			running = false;

		}

		/**
		 * Runs on the main thread after the loop ends; stopping the service triggers onDestroy,
		 * which closes the adapter.
		 */
		@Override
		protected void onPostExecute(String result) {
			SharedPreferences sp=getApplicationContext().getSharedPreferences("fb_login",
					MODE_PRIVATE);
			Boolean logout = sp.getBoolean(
					"logout", false);
			
			if(!logout){
			
			Intent i = new Intent(mActivity,
					ParseBackgroundSaveMyofferService.class);
			startService(i);}
			
			Intent i = new Intent(mActivity,
					NotificationService.class);
			stopService(i);
		}
	}

}
