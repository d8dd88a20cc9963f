/*
 * Uploads the offers found on the discover screen to Parse as NearOffers objects, adding each
 * offer's company name and, when available, its location fetched from Facebook by FQL. The offer
 * list is taken from DiscoverOffersFragment.offers in onCreate. Each start runs a
 * SaveOffersInBackground task when that list is non-empty and stops the service at once otherwise.
 * The static running field is true while a task is in progress, and a "logout" preference ends the
 * loop early.
 */
package com.zendatro.facebookoffers.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.zendatro.facebookoffers.DiscoverOffersFragment;
import com.zendatro.facebookoffers.FacebookOffer;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseBackgroundSaveService extends Service
{
	private AsyncFacebookRunner mAsyncRunner;
	private Facebook 			mFacebook;
	private Context				mActivity;
	private final ZendaTroAuthListener authListener = new ZendaTroAuthListener();
	public static final String 	APP_ID = "YOUR_FACEBOOK_APP_ID";
	ParseObject 				nearOfferObject;
	ArrayList<FacebookOffer> 	offers = new ArrayList<FacebookOffer>();
	List<ParseObject> NearOffers = new ArrayList<ParseObject>();
	/**
	 * Set true in onPreExecute and false when the task finishes or the service is destroyed; a
	 * start with an empty list never sets it.
	 */
	public static boolean running = false;
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	@Override
	public void onCreate() 
	{
		super.onCreate();
		mActivity = getApplicationContext();
		mFacebook = new Facebook(APP_ID);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		SessionStore.restore(mFacebook, mActivity);
		SessionEvents.addAuthListener(authListener);
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
		// Read once per service instance; later starts reuse the same list object, so its current
		// contents are what get saved.
		offers = DiscoverOffersFragment.offers;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		System.out.println("Inside Parse save service...");
		// With no offers there is nothing to query, so the service stops itself without starting a
		// task.
		if(offers.size()>0)
			new SaveOffersInBackground().execute();
		else
		{

			Intent i = new Intent(mActivity, ParseBackgroundSaveService.class);
			stopService(i);
		}
		return START_STICKY;
	}
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		running = false;
		System.out.println("Parse save completed...");
		SessionEvents.removeAuthListener(authListener);
	}
	// Saves the discovered offers to Parse, together with their page name and location
	public void populateParseSaveList()
	{
		for(int i=0;i<offers.size();i++)
		{
			// The logout preference is reread before each offer, so a logout during a run stops
			// the remaining saves.
			if(getApplicationContext().getSharedPreferences("fb_login", MODE_PRIVATE).getBoolean("logout", false))
			{
				System.out.println("breaking 33333looooooooooooooooooooooooooooooooooooooooop");
				break;
			}
			// Prints a 1-based progress count, for example saved 3/10 for the third of ten offers.
			System.out.println("saved "+(i+1)+"/"+offers.size());
			nearOfferObject = new ParseObject("NearOffers");
			FacebookOffer fbOffer = offers.get(i);
			try 
			{
				String response="";
				// An offer with an empty local page is resolved through its offer id; otherwise
				// its local page value is looked up directly as page ids.
				if(fbOffer.getLocalPage().equals(""))
					response =executeSubquery(fbOffer.getOfferId(),false);
				else
					response =executeSubquery(fbOffer.getLocalPage(),true);
				JSONArray jsubArray = new JSONArray(response);
				if(jsubArray.length()>0)
				{
					JSONObject jsubobj = jsubArray.getJSONObject(0);
					nearOfferObject.put("OfferId", fbOffer.getOfferId());
					// OwnerId comes from the offer object here, so the query only has to supply
					// name and location.
					nearOfferObject.put("OwnerId", fbOffer.getOwnerId());
					nearOfferObject.put("OfferTitle", fbOffer.getOfferTitle());
					nearOfferObject.put("OfferCname", jsubobj.getString("name"));
					nearOfferObject.put("expTime", fbOffer.getExpTime());
					nearOfferObject.put("ImageUrl", fbOffer.getImageUrl());
					nearOfferObject.put("CouponType", fbOffer.getCouponType());
					nearOfferObject.put("Terms", fbOffer.getTerms());
					nearOfferObject.put("Rlink", fbOffer.getrLink());
					nearOfferObject.put("Rcode", fbOffer.getrCode());
					nearOfferObject.put("FBlink", fbOffer.getFbLink());
					// Location is set only when the page has a latitude; otherwise the object is
					// saved without a Location field instead of at 0.0, 0.0.
					if(jsubobj.has("location"))
						if(jsubobj.getJSONObject("location").has("latitude"))
							nearOfferObject.put("Location", new ParseGeoPoint(Double.parseDouble(jsubobj.getJSONObject("location").getString("latitude")),Double.parseDouble(jsubobj.getJSONObject("location").getString("longitude"))));
					try 
					{
						// Blocks until Parse responds; a failed save is printed and the loop moves
						// on to the next offer.
						nearOfferObject.save();
						System.out.println("service save success...");
					} 
					catch (ParseException e) 
					{
						System.out.println("service save failed...");
					}
				}
			} 
			catch (NullPointerException e1) 
			{
				e1.printStackTrace();
			} 
			catch (JSONException e1) 
			{
				e1.printStackTrace();
			}
		}
	}

	//This method sends an FQL query to Facebook and retrieves the name and location of the offer's page
	public String executeSubquery(String id,boolean local)
	{
		String subQuery="";
		// With local set, id becomes the list inside IN (...), for example page_id IN (111);
		// otherwise the nested query resolves the offer id to its owner page.
		if(local)
			subQuery ="SELECT location,name FROM page WHERE page_id IN ("+id+")";
		else
			subQuery = "SELECT name,location FROM page where page_id IN(SELECT owner_id FROM offer WHERE id="+id+")";
		Bundle params = new Bundle();
		params.putString("method", "fql.query");
		params.putString("query", subQuery);
		params.putString("access_token", mFacebook.getAccessToken());
		String result = null;
		try 
		{
			// Returns the raw JSON array text, or null on a caught I/O error, in which case the
			// caller's catch blocks skip that offer.
			result = mFacebook.request(null, params,"GET");
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * On login the session is saved and a "me" request is sent whose listener ignores the
	 * response; registration lasts from onCreate to onDestroy.
	 */
	public class ZendaTroAuthListener implements SessionEvents.AuthListener
	{
		public void onAuthSucceed() 
		{
			SessionStore.save(mFacebook, mActivity);
			Log.w("onAuthSucceed", "You have logged in!");
			mAsyncRunner.request("me", new ZendaTroRequestListener());
		}

		public void onAuthFail(String error) 
		{
			Log.w("Login Failed", error);
		}
	}
	public class ZendaTroRequestListener extends BaseRequestListener 
	{
		public void onComplete(final String response, final Object state) 
		{

		}
	}

	// This class runs the facebook queries on a background thread to prevent the service from freezing
	private class SaveOffersInBackground extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute() 
		{
			System.out.println("Inside save asynctask...");
			// Set on the main thread before the background pass begins.
			running = true;
		}
		@Override
		protected String doInBackground(String... args)
		{
			populateParseSaveList();
			return null;
		}
		@Override
		protected void onPostExecute(String response)
		{
			// Cleared before stopService, so readers see the save as finished even before
			// onDestroy runs.
			running = false;
			Intent i = new Intent(mActivity, ParseBackgroundSaveService.class);
			stopService(i);
		}
	}

}
