/*
 * Copies the user's saved offers to Parse in the background. For each offer it asks Facebook, by
 * FQL, for the owning page's id, name and location, then saves a NearOffers object and, when a
 * Facebook user id is stored, a UserOffers link. Each start runs one SaveOffersInBackground task.
 * That task reads offers from the local database through FBOfferAdapter or, when the start intent
 * carried "flag", from a static in-memory list. The Facebook session and the adapter are set up in
 * onCreate and released in onDestroy, and the task stops the service when it finishes.
 */
package com.zendatro.facebookoffers.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.zendatro.facebookoffers.FacebookOffer;
import com.zendatro.facebookoffers.MyOffersFragment;
import com.zendatro.facebookoffers.ViewOfferDetailsActivity;
import com.zendatro.facebookoffers.db.FBOfferAdapter;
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

public class ParseBackgroundSaveMyofferService extends Service
{
	/**
	 * Used only for the "me" request sent after a login event.
	 */
	private AsyncFacebookRunner mAsyncRunner;
	private Facebook 			mFacebook;
	/**
	 * Holds the application context, used for the session store and for building the stop intent.
	 */
	private Context				mActivity;
	/**
	 * Registered with SessionEvents in onCreate and removed in onDestroy, so login events reach
	 * this service only while it exists.
	 */
	private final ZendaTroAuthListener authListener = new ZendaTroAuthListener();
	public static final String 	APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Reassigned to a fresh NearOffers object for each offer, so no fields carry over from the
	 * previous one.
	 */
	ParseObject 				nearOfferObject;
	/**
	 * After onStartCommand this refers to the same list object as one of the static offers fields,
	 * so changes made there during a run are seen by the loop.
	 */
	ArrayList<FacebookOffer> 	offers = new ArrayList<FacebookOffer>();
	/**
	 * Set by a "flag" extra and never cleared in this class, so once true it keeps choosing the
	 * in-memory source for later starts of the same instance.
	 */
	boolean 					flag = false;
	/**
	 * Opened in onCreate, then closed and set to null in onDestroy; populateParseSaveList does
	 * nothing while it is null.
	 */
	FBOfferAdapter 				fbA;
	List<ParseObject> NearOffers = new ArrayList<ParseObject>();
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
		// The saved session must be restored before any query, because executeSubquery sends
		// mFacebook's access token with every FQL request.
		SessionStore.restore(mFacebook, mActivity);
		SessionEvents.addAuthListener(authListener);
		fbA = new FBOfferAdapter(this);
		fbA.open();
		// Parse must be initialized before the background task calls save on any ParseObject.
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		System.out.println("Inside Parse save myoffer service...");
		// The source list is reset to MyOffersFragment.offers on every start. A "view" extra
		// switches it to ViewOfferDetailsActivity.offers. Only the presence of an extra matters,
		// not its value.
		offers = MyOffersFragment.offers;
		if(intent!=null)
		{
			if(intent.hasExtra("flag"))
				flag = true;
			if(intent.hasExtra("view"))
				offers = ViewOfferDetailsActivity.offers;
		}
		// Every start launches a new task; the service is stopped from that task's onPostExecute,
		// not here.
		new SaveOffersInBackground().execute();

		// If the system restarts the service it may pass a null intent, which the check above
		// accepts, falling back to MyOffersFragment.offers and the current flag.
		return START_STICKY;
	}
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		System.out.println("Parse save myoffer completed...");
		SessionEvents.removeAuthListener(authListener);
		if(fbA!=null)
		{
			// Runs after the task's stopService call, so the adapter stays open for the whole
			// database pass.
			fbA.close();
			fbA=null;
		}
	}
	// Saves the offers stored in the local database to Parse, together with their page name and location
	public void populateParseSaveList()
	{
		if(fbA!=null)
		{
			// Each cursor row is one locally stored offer, and every field is fetched by column
			// name.
			Cursor c = fbA.Read_Offer_list();
			if(c!=null&&c.moveToFirst())
			{
				while(!c.isAfterLast())
				{
					// The logout preference is reread before each row, so logging out mid-run
					// stops further saves; rows already saved stay in Parse.
					if(getApplicationContext().getSharedPreferences("fb_login", MODE_PRIVATE).getBoolean("logout", false))
					{
						System.out.println("breaking 23looooooooooooooooooooooooooooooooooooooooop");
						break;
					}
					nearOfferObject = new ParseObject("NearOffers");
					try 
					{
						// The save at the end of the loop body is skipped when this lookup throws
						// or returns an empty array, since the object then has no Location.
						String response =executeSubquery(c.getString(c.getColumnIndex("post_id")));
						// A failed request leaves response null; the exception this raises is
						// caught below and the row gets no Location.
						JSONArray jsubArray = new JSONArray(response);
						if(jsubArray.length()>0)
						{
							// Only the first result element supplies the owner id, company name
							// and location.
							JSONObject jsubobj = jsubArray.getJSONObject(0);
							nearOfferObject.put("OfferId",c.getString(c.getColumnIndex("post_id")));
							nearOfferObject.put("OwnerId", jsubobj.getString("page_id"));
							nearOfferObject.put("OfferTitle",c.getString(c.getColumnIndex("offer_name")));
							nearOfferObject.put("OfferCname", jsubobj.getString("name"));
							nearOfferObject.put("expTime", c.getString(c.getColumnIndex("exp_time")));
							nearOfferObject.put("ImageUrl", c.getString(c.getColumnIndex("image_url")));
							nearOfferObject.put("CouponType", c.getString(c.getColumnIndex("coupon_type")));
							nearOfferObject.put("Terms", c.getString(c.getColumnIndex("terms")));
							nearOfferObject.put("Rlink", c.getString(c.getColumnIndex("r_link")));
							nearOfferObject.put("Rcode", c.getString(c.getColumnIndex("r_code")));
							nearOfferObject.put("FBlink", c.getString(c.getColumnIndex("link")));
							System.out.println("offer cname--- "+jsubobj.getString("name"));

							// The UserOffers link is saved before Location is set and apart from
							// the NearOffers save, so a failure of either save does not affect the
							// other.
							String userid =getApplicationContext().getSharedPreferences("fb_login", MODE_PRIVATE).getString("user_fbid","");
							if(!userid.equals(""))
							{
								ParseObject UserOffer = new ParseObject("UserOffers");
								UserOffer.put("OfferId", c.getString(c.getColumnIndex("post_id")));
								UserOffer.put("UserId", userid);
								try 
								{
									UserOffer.save();
								} 
								catch (ParseException e) 
								{
								}
							}
							if(jsubobj.has("location"))
							{
								// Latitude and longitude arrive as strings and are parsed to
								// doubles; a page with no location, or with a location that lacks
								// latitude, is stored at 0.0, 0.0.
								if(jsubobj.getJSONObject("location").has("latitude"))
									nearOfferObject.put("Location", new ParseGeoPoint(Double.parseDouble(jsubobj.getJSONObject("location").getString("latitude")),Double.parseDouble(jsubobj.getJSONObject("location").getString("longitude"))));
								else
									nearOfferObject.put("Location", new ParseGeoPoint(0.0, 0.0));
							}
							else
								nearOfferObject.put("Location", new ParseGeoPoint(0.0, 0.0));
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
					if(nearOfferObject.getParseGeoPoint("Location")!=null)
					try 
					{
						// The save blocks until Parse responds, which is why this loop runs only
						// inside the background task.
						nearOfferObject.save();
						System.out.println("service save myoffers success...");
					} 
					catch (ParseException e) 
					{
						System.out.println("service save myoffers failed...");
					}
					// Advancing happens after both saves and after any caught exception, so a bad
					// row does not stall the loop.
					c.moveToNext();
				}
			}
			// Closed after the loop ends or after a logout break.
			c.close();
		}
	}

	//This method sends an FQL query to Facebook and retrieves the id, name and location of the page owning the offer
	public String executeSubquery(String id)
	{
		// The inner query finds the offer's owner_id and the outer one reads that page's id, name
		// and location; for id 123 the condition reads WHERE id=123.
		String subQuery = "SELECT page_id,name,location FROM page where page_id IN(SELECT owner_id FROM offer WHERE id="+id+")";
		Bundle params = new Bundle();
		params.putString("method", "fql.query");
		params.putString("query", subQuery);
		params.putString("access_token", mFacebook.getAccessToken());
		String result = null;
		try 
		{
			// Returns the raw JSON array text, or null when one of the caught I/O errors occurs.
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
	// Saves the offers from the in-memory list to Parse, together with their page name and location
	public void populateParseRefreshSaveList()
	{
		// Walks the list chosen in onStartCommand. Every offer with a page result gets a Location,
		// so the save below needs no check.
		for(int i=0;i<offers.size();i++)
		{
			if(getApplicationContext().getSharedPreferences("fb_login", MODE_PRIVATE).getBoolean("logout", false))
			{
				System.out.println("breaking 2looooooooooooooooooooooooooooooooooooooooop");
				break;
			}
			nearOfferObject = new ParseObject("NearOffers");
			FacebookOffer fbOffer = offers.get(i);
			try 
			{
				String response =executeSubquery(fbOffer.getOfferId());
				JSONArray jsubArray = new JSONArray(response);
				if(jsubArray.length()>0)
				{
					JSONObject jsubobj = jsubArray.getJSONObject(0);
					// Offer fields come from the FacebookOffer object, while OwnerId and
					// OfferCname come from the query result.
					nearOfferObject.put("OfferId", fbOffer.getOfferId());
					nearOfferObject.put("OwnerId", jsubobj.getString("page_id"));
					nearOfferObject.put("OfferTitle", fbOffer.getOfferTitle());
					nearOfferObject.put("OfferCname", jsubobj.getString("name"));
					nearOfferObject.put("expTime", fbOffer.getExpTime());
					nearOfferObject.put("ImageUrl", fbOffer.getImageUrl());
					nearOfferObject.put("CouponType", fbOffer.getCouponType());
					nearOfferObject.put("Terms", fbOffer.getTerms());
					nearOfferObject.put("Rlink", fbOffer.getrLink());
					nearOfferObject.put("Rcode", fbOffer.getrCode());
					nearOfferObject.put("FBlink", fbOffer.getFbLink());
					
					String userid =getApplicationContext().getSharedPreferences("fb_login", MODE_PRIVATE).getString("user_fbid","");
					if(!userid.equals(""))
					{
						ParseObject UserOffer = new ParseObject("UserOffers");
						UserOffer.put("OfferId", fbOffer.getOfferId());
						UserOffer.put("UserId", userid);
						try 
						{
							UserOffer.save();
						} 
						catch (ParseException e) 
						{
						}
					}
					if(jsubobj.has("location"))
					{
						if(jsubobj.getJSONObject("location").has("latitude"))
							nearOfferObject.put("Location", new ParseGeoPoint(Double.parseDouble(jsubobj.getJSONObject("location").getString("latitude")),Double.parseDouble(jsubobj.getJSONObject("location").getString("longitude"))));
						else
							nearOfferObject.put("Location", new ParseGeoPoint(0.0, 0.0));
					}
					else
						nearOfferObject.put("Location", new ParseGeoPoint(0.0, 0.0));
					// Saved inside the result branch, so an offer whose query fails or returns no
					// pages produces no NearOffers object.
					try 
					{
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
	/**
	 * On login, the session is persisted and "me" is requested. The response is ignored by
	 * ZendaTroRequestListener.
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
			System.out.println("Inside save myoffer asynctask...");
		}
		@Override
		protected String doInBackground(String... args)
		{
			// flag picks the source: true for the in-memory list, false for the local database.
			if(flag)
				populateParseRefreshSaveList();
			else
				populateParseSaveList();
			return null;
		}
		@Override
		protected void onPostExecute(String response)
		{
			// onPostExecute runs on the main thread after the pass; stopping here triggers
			// onDestroy, which closes the database adapter.
			Intent i = new Intent(mActivity, ParseBackgroundSaveMyofferService.class);
			stopService(i);
		}
	}

}
