/*
 * A fragment that lists Facebook offers kept in a local database and refreshes them from the Graph
 * API feed. onActivityCreated restores the Facebook session and opens FBOfferAdapter. It then
 * fills a set of static parallel lists from a database cursor and binds them to a LazyAdapter on a
 * pull-to-refresh list. A pull runs ShowOffers, which calls getOffers once per feed page.
 * getOffers calls getOfferDetails for each offer entry, which fetches and stores it, and then
 * rebuilds the lists on the UI thread. State is shared through static fields (the lists, dr, ref,
 * sFlag, isActive, isInFront) and instance fields (nextPage, fFlag), and fbA lives from
 * onActivityCreated until onDestroy.
 */
package com.zendatro.facebookoffers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.markupartist.android.widget.PullToRefreshListView;
import com.zendatro.facebookoffers.db.FBOfferAdapter;
import com.zendatro.facebookoffers.service.ParseBackgroundSaveMyofferService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyOffersFragment extends Fragment
	{
	/**
	 * Passed to the Facebook constructor in onActivityCreated.
	 */
	public static final String APP_ID="YOUR_FACEBOOK_APP_ID";
	static final int BATCH_SIZE = 100; 
	/**
	 * The twelve static lists below are parallel: index i in each describes the same offer, so
	 * every add and remove must touch them together to keep them aligned. Being static, they
	 * outlive any one fragment instance and are handed by reference to LazyAdapter and to the
	 * details intent. category is only ever cleared in this class.
	 */
	static ArrayList<String> offerName=new ArrayList<String>();
	static ArrayList<String> offerPageId=new ArrayList<String>();
	static ArrayList<String> offerCName=new ArrayList<String>();
	/**
	 * Filled from the exp_string column, the HTML expiry label built in getOfferDetails, not from
	 * the millisecond time.
	 */
	static ArrayList<String> expTime=new ArrayList<String>();
	static ArrayList<String> category=new ArrayList<String>();
	/**
	 * Filled from the exp_time column, which getOfferDetails stores as epoch milliseconds in a
	 * string.
	 */
	static ArrayList<String> cDate=new ArrayList<String>();
	static ArrayList<String> ImageUrl=new ArrayList<String>();
	static ArrayList<String> cType=new ArrayList<String>();
	static ArrayList<String> terms=new ArrayList<String>();
	static ArrayList<String> rLink=new ArrayList<String>();
	static ArrayList<String> rCode=new ArrayList<String>();
	static ArrayList<String> link=new ArrayList<String>();
	int[] index;
	static int LIST_SIZE;
	private Activity mActivity;
	private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;
    LazyAdapter adapter;
    PullToRefreshListView lv;
    /**
     * URL of the next feed page to fetch; an empty string means no further page, which stops the
     * ShowOffers loop.
     */
    String nextPage="";
    Button btn_login_fb;
    FBOfferAdapter fbA;
    SharedPreferences sharedPreferences;
    private GoogleAnalytics mGaInstance;
    /**
     * When set, onResume reloads the lists from the database and clears it again.
     */
    public static boolean sFlag=false;
    /**
     * Set in onResume and cleared in onPause; together with isActive it decides whether
     * onPostExecute may bind the adapter at once.
     */
    static boolean isInFront;
    LinearLayout root;
    Intent intent;
    private Tracker mGaTracker;
    private final ZendaTroAuthListener authListener = new ZendaTroAuthListener();
    BroadcastReceiver bReceiver;
    /**
     * Receives one FacebookOffer per successful detail fetch in getOfferDetails.
     */
    public static ArrayList<FacebookOffer> offers=new ArrayList<FacebookOffer>();
    /**
     * Holds the image of the tapped row so the details activity can read it without putting it in
     * the intent.
     */
    public static Drawable dr=null;
    Location loc=null;
    static boolean isActive;
    /**
     * Set when a refresh finishes while the fragment is stopped or paused, so onResume rebinds the
     * adapter then.
     */
    static boolean ref=false;
    /**
     * Written by getMonth; because it is a field, an unmapped month returns whatever the last call
     * left in it.
     */
    String monthName="";
    int rCount=0;
    public static MyOffersFragment newInstance() {       
    	MyOffersFragment fragment = new MyOffersFragment();       
    	return fragment;    
    }
    @Override  
    public void onCreate(Bundle savedInstanceState) 
    {        
    	super.onCreate(savedInstanceState);    
    }
	/**
	 * Raised when a database insert returns -1. It ends the entry loop in getOffers and the page
	 * loop in ShowOffers, and onPostExecute lowers it.
	 */
	boolean fFlag=false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // With no container, no view is built, and root and lv stay null.
        if (container == null) 
        {
            return null;
        }
        root = (LinearLayout) inflater.inflate(R.layout.activity_main,container, false);
        lv = (PullToRefreshListView) root.findViewById(R.id.listView1);
        return root;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
         super.onActivityCreated(savedInstanceState);
         mGaInstance = GoogleAnalytics.getInstance(getActivity());		
         mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
         // Finishes the host activity when the logout action is broadcast; onDestroy unregisters
         // it.
         IntentFilter intentFilter = new IntentFilter();
         intentFilter.addAction("com.example.facebookoffers.ACTION_LOGOUT");
         bReceiver=new BroadcastReceiver()
		 {   
			 public void onReceive(Context context, Intent intent) 
			 {   
				 Log.d("onReceive","Logout in progress");                
				 getActivity().finish();            
				 } 
				 };
         getActivity().registerReceiver(bReceiver, intentFilter);
         // ref is static and may still be set by an earlier instance, so it is reset along with
         // fFlag before anything loads.
         ref=false;
         fFlag=false;
         mActivity	= getActivity();
 		 mFacebook = new Facebook(APP_ID);
 		 mAsyncRunner = new AsyncFacebookRunner(mFacebook);
 		 // The session must be restored before nextPage is built below, because that URL carries
 		 // the session's access token.
 		 SessionStore.restore(mFacebook, getActivity());
 		 SessionEvents.addAuthListener(authListener);	 	 
		 fbA=new FBOfferAdapter(getActivity()); 
		 // Opened here and closed in onDestroy, which also nulls fbA; the fbA null checks later
		 // skip database work after that.
		 fbA.open();
		 sharedPreferences=getActivity().getApplicationContext().getSharedPreferences("fb_login", Context.MODE_PRIVATE);
		 // Starting at the first feed page lets the first refresh pass the non-empty nextPage
		 // check in ShowOffers.
		 nextPage="https://graph.facebook.com/me/feed?access_token="+mFacebook.getAccessToken();
		 // The static lists may hold data from a previous instance, so all of them are emptied
		 // before reloading to keep indexes aligned.
		 offerName.clear();
			offerPageId.clear();offerCName.clear();expTime.clear();category.clear();
			cDate.clear();cType.clear();terms.clear();rLink.clear();rCode.clear();ImageUrl.clear();link.clear();
			if(fbA!=null)
			{
				// Two preferences pick one of four queries. fb_sort equal to 0 picks the plain
				// variant and any other value the _added variant. fb_exp false picks the variant
				// that takes the current time in milliseconds. With both defaults (false, 0) the
				// query is Read_Offer_list_without_exp(now).
				boolean bool=sharedPreferences.getBoolean("fb_exp", false);
				int sort=sharedPreferences.getInt("fb_sort", 0);
				Cursor c=null,c1=null;
				if(sort==0)
				{
					if(bool)
					c=fbA.Read_Offer_list();
					else
					c=fbA.Read_Offer_list_without_exp(System.currentTimeMillis());
				}
				else
				{
					if(bool)
					c=fbA.Read_Offer_list_added();
					else
					c=fbA.Read_Offer_list_without_exp_added(System.currentTimeMillis());
				}
				if(c!=null && c.moveToFirst())
				{
					while(!c.isAfterLast())
					{
						// A row is listed only when Read_Offer for its post_id returns an empty
						// cursor, and only its first row per post_id is kept. For example, rows A,
						// B, A where Read_Offer(B) has a row give one entry, A. c1 is closed on
						// every pass so cursors are not leaked.
						c1=fbA.Read_Offer(c.getString(c.getColumnIndex("post_id")));
						if(!c1.moveToFirst())
						{
							if(!offerPageId.contains(c.getString(c.getColumnIndex("post_id"))))
							{
								offerPageId.add(c.getString(c.getColumnIndex("post_id")));
								offerName.add(c.getString(c.getColumnIndex("offer_name")));
								offerCName.add(c.getString(c.getColumnIndex("offer_cname")));
								expTime.add(c.getString(c.getColumnIndex("exp_string")));
								cDate.add(c.getString(c.getColumnIndex("exp_time")));
								cType.add(c.getString(c.getColumnIndex("coupon_type")));
								terms.add(c.getString(c.getColumnIndex("terms")));
								rLink.add(c.getString(c.getColumnIndex("r_link")));
								rCode.add(c.getString(c.getColumnIndex("r_code")));
								ImageUrl.add(c.getString(c.getColumnIndex("image_url")));
								link.add(c.getString(c.getColumnIndex("link")));
							}
						}
						c1.close();
						c.moveToNext();
					}
					c.close();
				}
			}
			// LazyAdapter gets six of the lists; offerPageId, cType, terms, rLink, rCode and link
			// reach only the details activity.
			adapter=new LazyAdapter(getActivity(),offerName,offerCName,expTime,category,cDate,ImageUrl);
			lv.setAdapter(adapter);
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	            @Override
	            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,final int arg2, long arg3) 
	            {
	               // The header row shifts positions by one.
	               showAlert(arg2-1);
	               return true;
	            }
	        });
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	        	{
	            @Override
	            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
	            {
	            	// dr must be set before the activity starts, since the details screen reads
	            	// the image from this static field.
	            	dr=((ImageView) arg1.findViewById(R.id.im_offer_image)).getDrawable();
	                Intent i=new Intent(getActivity(),ViewOfferDetailsActivity.class);
	                // The details activity gets every list, the current nextPage and the raw row
	                // position; arg2 is passed as is, unlike the long-click handler.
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
		            i.putExtra("next_page", nextPage);
		            i.putExtra("pos", arg2);
		            // onActivityResult reacts to resultCode 99 and does not check this request
		            // code.
		            startActivityForResult(i, 1111);
	            }
	        });
			lv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() 
			{
	            @Override
	            public void onRefresh() 
	            {
	            	// Do work to refresh the list here.
	            	if(isNetworkAvailable())
	            	{
	            		try
						{
	            			// A fresh ShowOffers is created on every pull, because an AsyncTask
	            			// instance can be executed only once.
	            			new ShowOffers().execute();	
						}catch(Exception e){
							
						}	
	            	}
	            	else
	            	{
	            		Toast.makeText(getActivity(), "Network connection failed.", Toast.LENGTH_SHORT).show();
	            	}
	            }
	        });
    }
    @Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
		// Every result is first passed to the Facebook SDK so its login flow can complete,
		// whatever the request code.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
		// Result 99 rebinds a new adapter over the current list contents and sets the item-click
		// listener again. The long-click and refresh listeners from onActivityCreated stay in
		// place.
		if(resultCode==99)
		{
			adapter=new LazyAdapter(getActivity(),offerName,offerCName,expTime,category,cDate,ImageUrl);
			lv.setAdapter(adapter);	
			 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		        	{
		            @Override
		            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
		            {
		            	dr=((ImageView) arg1.findViewById(R.id.im_offer_image)).getDrawable();
		               Intent i=new Intent(getActivity(),ViewOfferDetailsActivity.class);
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
			            i.putExtra("next_page", nextPage);
			            i.putExtra("pos", arg2);
			            startActivityForResult(i, 1111);
		            }
		        });
		}
	}
	 /**
	  * Maps 1 to 12 to a three-letter month; any other value, such as the 0 fallback in
	  * getOfferDetails, returns monthName unchanged, which is "" before the first match.
	  */
	 public String getMonth(int month)
		{
			switch(month)
			{
			case 1:
				monthName="JAN";
				break;
			case 2:
				monthName="FEB";
				break;
			case 3:
				monthName="MAR";
				break;
			case 4:
				monthName="APR";
				break;
			case 5:
				monthName="MAY";
				break;
			case 6:
				monthName="JUN";
				break;
			case 7:
				monthName="JUL";
				break;
			case 8:
				monthName="AUG";
				break;
			case 9:
				monthName="SEP";
				break;
			case 10:
				monthName="OCT";
				break;
			case 11:
				monthName="NOV";
				break;
			case 12:
				monthName="DEC";
				break;
			default:
					break;
			}
			return monthName;
		}
	@Override
    public void onDestroy() 
    {
    	super.onDestroy();
    	// The receiver was registered on the host activity, so it is unregistered there, together
    	// with the auth listener that was added.
    	getActivity().unregisterReceiver(bReceiver);
    	SessionEvents.removeAuthListener(authListener);
    	// ref is static, so it is cleared here to stop a later instance from rebinding on its
    	// first resume.
    	ref=false;
    	 if(fbA!=null)
	        {
	      	   fbA.close();
	      	   fbA=null;
	        }
    }
	/**
	 * Rewrites the offset into a form the z pattern accepts. "2012-06-01T12:00:00Z" becomes
	 * "2012-06-01T12:00:00GMT-00:00", and "2012-06-01T12:00:00+05:30" becomes
	 * "2012-06-01T12:00:00GMT+05:30". A "+hhmm" offset, as in "2012-06-01T12:00:00+0000", is
	 * parsed as it is. Input shorter than three characters throws StringIndexOutOfBoundsException. A new
	 * SimpleDateFormat is made per call because the class is not thread-safe and this runs on a
	 * background thread.
	 */
	public static Date parse(String input) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
        if (input.endsWith("Z")) {
        	
            input = input.substring(0, input.length() - 1)
                   .concat("GMT-00:00");
        } else if (input.charAt(input.length() - 3) == ':') {
           // Turn a "+hh:mm" suffix into "GMT+hh:mm" so the z pattern accepts it
           String s0 = input.substring(0, input.length() - 6);
           String s1 = input.substring(input.length() - 6, input.length());

           input = s0 + "GMT" + s1;
        }
        return df.parse(input);


    }
	public static String toString(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
        TimeZone tz = TimeZone.getTimeZone("UTC");
        df.setTimeZone(tz);
        String output = df.format(date);
        int inset0 = 9;
        int inset1 = 6;
        String s0 = output.substring(0, output.length() - inset0);
        String s1 = output.substring(output.length() - inset1, output
                .length());

        String result = s0  + s1;

        result = result.replaceAll("UTC", "+00:00");
        return result;
    }
	
	/**
	 * pos indexes the parallel lists, already shifted for the header. The Yes handler removes that
	 * index from eleven lists, every one except category, and then rebinds a new adapter.
	 */
	public void showAlert(final int pos)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
 		alertDialogBuilder.setTitle("Delete");
		alertDialogBuilder.setMessage("Do you want to delete this offer?")
		.setCancelable(false)
		.setPositiveButton("Yes",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				// Only a return other than -1 from Insert_Offer changes the lists; on -1 nothing
				// is removed and no message is shown.
				if(fbA.Insert_Offer(offerPageId.get(pos))!=-1)
				 {
					 Toast.makeText(mActivity, "Offer deleted successfully.", Toast.LENGTH_SHORT).show();
					 offerName.remove(pos);offerPageId.remove(pos);offerCName.remove(pos);expTime.remove(pos);
					 	cDate.remove(pos);ImageUrl.remove(pos);cType.remove(pos);terms.remove(pos);rLink.remove(pos);
					 	rCode.remove(pos);link.remove(pos);
						adapter=new LazyAdapter(getActivity(),offerName,offerCName,expTime,category,cDate,ImageUrl);
						lv.setAdapter(adapter);
				 }
			}
		  })
		.setNegativeButton("No",new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog,int id) 
		    {
		    	dialog.cancel();
		    }
		}); 
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show throws BadTokenException when the activity's window is gone; it is caught, so the
		// dialog simply does not appear.
		try
		{
			alertDialog.show();
		}catch(WindowManager.BadTokenException e)
		{
			
		}catch(Exception e)
		{
			
		}
	}
	/**
	 * Runs on the ShowOffers background thread through getOffers. It fetches one offer object by
	 * oId, builds an expiry label and millisecond times, stores a row and appends a FacebookOffer.
	 * For expiration_time "2013-07-15T23:59:59+0000", mid is 7, the label is
	 * "EXPIRES<br><b>15</b><br>JUL 2013", and exp_time is that instant in epoch milliseconds.
	 */
	public void getOfferDetails(String oId,String name,String link1,String c_date)
	{
		boolean sessionValid = mFacebook.isSessionValid();
		try	
		{
			if(sessionValid)
			{	
				String responsePoints=CustomHttpClient.executeHttpGet("https://graph.facebook.com/"+oId+"?access_token="+mFacebook.getAccessToken());
				JSONObject	JObj = new JSONObject(responsePoints);
				// The offer owner's name comes from the nested "from" object and is stored as the
				// offer_cname value.
				JSONObject JObj1=JObj.getJSONObject("from");
				String c_name=JObj1.getString("name");
				int mid=0;
			 	try
			 	{
			 		// If the month cannot be read, mid stays 0 and the label takes getMonth's
			 		// fallback.
			 		mid=Integer.parseInt(JObj.getString("expiration_time").substring(5,7));
			 	}catch(Exception e)
			 	{
			 		
			 	}
			 	String exp_string="EXPIRES<br><b>"+JObj.getString("expiration_time").substring(8,10)+"</b><br>"+getMonth(mid)+" "+JObj.getString("expiration_time").substring(0,4);
			 	String exp_time =""+ parse(JObj.getString("expiration_time")).getTime();
			 	// "0" is the marker getOffers passes when the feed entry has no created_time; it
			 	// is stored as is instead of being parsed.
			 	String s=c_date.equals("0") ? c_date : ""+ parse(c_date).getTime();
			 	String image_url=JObj.getString("image_url");
			 	String ctype=JObj.getString("coupon_type");
			 	// terms, redemption_link and redemption_code are optional in the response and
			 	// default to empty strings.
			 	String terms1="",rlink="",rcode="";
			 	if(JObj.has("terms"))
				 {
					 	terms1=JObj.getString("terms");
				 }
				 if(JObj.has("redemption_link"))
				 {
				 	rlink=JObj.getString("redemption_link");
				 }
				 if(JObj.has("redemption_code"))
				 {
				 	rcode=JObj.getString("redemption_code");
				 }
				 // After onDestroy nulls fbA, nothing is stored and nothing is appended to offers.
				 if(fbA!=null)
				 {
					FacebookOffer fbOffer=new FacebookOffer();
					fbOffer.setOfferId(oId);
					fbOffer.setOfferTitle(name);
					fbOffer.setOwnerId("");
					fbOffer.setExpTime(exp_time);
					fbOffer.setCouponType(ctype);
					fbOffer.setTerms(terms1);
					fbOffer.setrLink(rlink);
					fbOffer.setrCode(rcode);
					fbOffer.setImageUrl(image_url);
					fbOffer.setFbLink(link1);
					// offers is only ever appended to in this class, so it grows across
					// refreshes.
					offers.add(fbOffer);
					// A -1 from the insert raises fFlag, which stops the remaining entries and
					// pages of this refresh.
					if(fbA.Insert_Offer_details(oId, name,c_name, exp_time, exp_string, image_url, ctype, terms1, rlink, rcode, link1,s)==-1)
					 {
						 fFlag=true;
						 System.out.println("NOT INSERTED:::::::::::::::::::::::::::::");
					 }
				 }
			}
		}catch (Exception e) 
        {
            // Any failure, whether network, a missing JSON key or a date parse, ends here; the
            // toast is posted to the UI thread because this runs in the background.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mActivity, "Network connection failed.", Toast.LENGTH_SHORT).show();
                }
            });
            e.printStackTrace();
        } 
	}
	/**
	 * Fetches one feed page and stores its offers, then always rebuilds the lists from the
	 * database on the UI thread, which reads them, even when the session is invalid or the fetch
	 * failed.
	 */
	public void getOffers()
	{
		boolean sessionValid = mFacebook.isSessionValid();
		if(sessionValid)
		{	
			try 
			{
				String responsePoints;
				if(nextPage.equals(""))
					responsePoints=CustomHttpClient.executeHttpGet("https://graph.facebook.com/me/feed?access_token="+mFacebook.getAccessToken());
				else
					responsePoints=CustomHttpClient.executeHttpGet(nextPage);
				JSONObject	JObj = new JSONObject(responsePoints);
				// A paging object without "next" sets nextPage to "", so ShowOffers stops fetching
				// after this page.
				if(JObj.has("paging"))
				{
					JSONObject	JObj1 = JObj.getJSONObject("paging");
					if(JObj1.has("next"))
						nextPage=JObj1.getString("next");
					else
						nextPage="";
				}
				JSONArray JArray=JObj.getJSONArray("data");
				String id="",name="",s;
				if(JArray.length()>0)
				{
				// Only entries whose type is "offer", in any case, are fetched; object_id becomes
				// the offer id, and the loop ends early once fFlag is raised.
				for(int i=0;i<JArray.length()&&!fFlag;i++)
				{
					if(JArray.getJSONObject(i).optString("type").equalsIgnoreCase("offer"))
					{
						name=JArray.getJSONObject(i).getString("name");
						id=JArray.getJSONObject(i).getString("object_id");
						if(JArray.getJSONObject(i).has("created_time"))
						 {
							s=JArray.getJSONObject(i).getString("created_time");
						 }
						 else
							 s="0";
						getOfferDetails(id,name,JArray.getJSONObject(i).getString("link"),s);
					}
				}
				}
			}catch(Exception e){e.printStackTrace();}
		}
		// The rebuild is posted to the UI thread because the adapter reads these lists. It uses
		// the same query choice and filter as onActivityCreated, and one rebuild is posted per
		// fetched page.
		mActivity.runOnUiThread(new Runnable() {
		public void run() {
		offerName.clear();
		offerPageId.clear();offerCName.clear();expTime.clear();category.clear();
		cDate.clear();cType.clear();terms.clear();rLink.clear();rCode.clear();ImageUrl.clear();link.clear();
		if(fbA!=null)
		{
			boolean bool=sharedPreferences.getBoolean("fb_exp", false);
			int sort=sharedPreferences.getInt("fb_sort", 0);
			Cursor c=null,c1=null;
			if(sort==0)
			{
				if(bool)
				c=fbA.Read_Offer_list();
				else
				c=fbA.Read_Offer_list_without_exp(System.currentTimeMillis());
			}
			else
			{
				if(bool)
				c=fbA.Read_Offer_list_added();
				else
				c=fbA.Read_Offer_list_without_exp_added(System.currentTimeMillis());
			}
			if(c!=null && c.moveToFirst())
			{
				while(!c.isAfterLast())
				{
					c1=fbA.Read_Offer(c.getString(c.getColumnIndex("post_id")));
					if(!c1.moveToFirst())
					{
						if(!offerPageId.contains(c.getString(c.getColumnIndex("post_id"))))
						{
							offerPageId.add(c.getString(c.getColumnIndex("post_id")));
							offerName.add(c.getString(c.getColumnIndex("offer_name")));
							offerCName.add(c.getString(c.getColumnIndex("offer_cname")));
							expTime.add(c.getString(c.getColumnIndex("exp_string")));
							cDate.add(c.getString(c.getColumnIndex("exp_time")));
							cType.add(c.getString(c.getColumnIndex("coupon_type")));
							terms.add(c.getString(c.getColumnIndex("terms")));
							rLink.add(c.getString(c.getColumnIndex("r_link")));
							rCode.add(c.getString(c.getColumnIndex("r_code")));
							ImageUrl.add(c.getString(c.getColumnIndex("image_url")));
							link.add(c.getString(c.getColumnIndex("link")));
						}
					}
					c1.close();
					c.moveToNext();
				}	
				c.close();
			}
		}
		}
		});
	}
	/**
	 * On successful login it saves the session and requests "me"; ZendaTroRequestListener ignores
	 * the reply, and any exception is swallowed.
	 */
	public class ZendaTroAuthListener implements SessionEvents.AuthListener {
		@Override
		public void onAuthSucceed() {
			try
			{
				SessionStore.save(mFacebook, getActivity());
				Log.w("onAuthSucceed","You have logged in!");
				mAsyncRunner.request("me", new ZendaTroRequestListener());
			} catch (NullPointerException e1) 
			{
			
			} catch (Exception e1)
			{
			
			}
		}
		@Override
		public void onAuthFail(String error) {
			Log.w("Login Failed" , error);
		 }
	}
	public class ZendaTroRequestListener extends BaseRequestListener 
	{
		public void onComplete(final String response, final Object state) {	
		}
	}
	private class ShowOffers extends AsyncTask<String, Void, String>
	{
		private volatile boolean running = true;
		private final ProgressDialog dialog = new ProgressDialog(getActivity());
		@Override
		protected void onPreExecute() {
			dialog.setMessage("Please wait...");
			dialog.setCancelable(false);
			
		}
		@Override
		protected String doInBackground(String... args) 
		{
			// Up to seven pages per pull, with the condition checked each pass. For a feed of
			// three pages, passes one to three fetch, page three has no "next", and passes four to
			// seven do nothing.
			for(int i=0;i<7;i++)
				if(!nextPage.equals("") && running && !fFlag)
		            {
		            	getOffers();	
		            }
			// Resetting to the first page with the current token makes the next pull start from
			// the top of the feed again.
			nextPage="https://graph.facebook.com/me/feed?access_token="+mFacebook.getAccessToken();
			return null;
		}
		@Override 
		protected void onCancelled()
		{
			// running is read only between page fetches, so a page already in progress still
			// completes.
			running = false;      
		}

		@Override
		protected void onPostExecute(String s) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// After every refresh the background service is started with flag true, whether or not
			// any page was fetched.
			Intent i=new Intent(mActivity,ParseBackgroundSaveMyofferService.class);
			i.putExtra("flag", true);
			mActivity.startService(i);
			fFlag=false;
			adapter=new LazyAdapter(mActivity,offerName,offerCName,expTime,category,cDate,ImageUrl);
			// The new adapter is bound only while the fragment is both started and resumed;
			// otherwise ref defers the binding to onResume.
			if(isActive && isInFront)
				lv.setAdapter(adapter);
			else
				ref=true;
			// The pull-to-refresh header is reset in either branch.
			lv.onRefreshComplete();
        }
    }
	@Override
	public void onResume()
	{
		super.onResume();
		System.out.println("onresumeeeeeeeeeeeeee my offer");
		// ref takes priority: if ref and sFlag are both set, only the rebind happens and sFlag
		// waits for a later resume.
		if(ref)
		{
			adapter=new LazyAdapter(getActivity(),offerName,offerCName,expTime,category,cDate,ImageUrl);
			lv.setAdapter(adapter);
			ref=false;
		}
		else if(sFlag)
		{
			offerName.clear();offerPageId.clear();offerCName.clear();expTime.clear();category.clear();
		cDate.clear();cType.clear();terms.clear();rLink.clear();rCode.clear();ImageUrl.clear();link.clear();
			if(fbA!=null)
			{
				boolean bool=sharedPreferences.getBoolean("fb_exp", false);
				int sort=sharedPreferences.getInt("fb_sort", 0);
				Cursor c=null,c1=null;
				if(sort==0)
				{
					if(bool)
					c=fbA.Read_Offer_list();
					else
					c=fbA.Read_Offer_list_without_exp(System.currentTimeMillis());
				}
				else
				{
					if(bool)
					c=fbA.Read_Offer_list_added();
					else
					c=fbA.Read_Offer_list_without_exp_added(System.currentTimeMillis());
				}
				if(c!=null && c.moveToFirst())
				{
					while(!c.isAfterLast())
					{
						c1=fbA.Read_Offer(c.getString(c.getColumnIndex("post_id")));
							// The same filter as the other rebuilds, written as one condition: the
							// row must have an empty Read_Offer cursor and an unseen post_id.
							if(!c1.moveToFirst()&&!offerPageId.contains(c.getString(c.getColumnIndex("post_id"))))
							{
								offerPageId.add(c.getString(c.getColumnIndex("post_id")));
								offerName.add(c.getString(c.getColumnIndex("offer_name")));
								offerCName.add(c.getString(c.getColumnIndex("offer_cname")));
								expTime.add(c.getString(c.getColumnIndex("exp_string")));
								cDate.add(c.getString(c.getColumnIndex("exp_time")));
								cType.add(c.getString(c.getColumnIndex("coupon_type")));
								terms.add(c.getString(c.getColumnIndex("terms")));
								rLink.add(c.getString(c.getColumnIndex("r_link")));
								rCode.add(c.getString(c.getColumnIndex("r_code")));
								ImageUrl.add(c.getString(c.getColumnIndex("image_url")));
								link.add(c.getString(c.getColumnIndex("link")));
							}
						c1.close();
						c.moveToNext();
					}
					c.close();
				}
			}
			sFlag=false;
			adapter=new LazyAdapter(getActivity(),offerName,offerCName,expTime,category,cDate,ImageUrl);
			lv.setAdapter(adapter);
		}
		isInFront=true;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		isInFront=false;
	}
	
    @Override
	public void onStart()
    {
    	super.onStart();  
    	isActive=true;
    	// Analytics sessions are started and stopped with the fragment's onStart and onStop,
    	// reported against the host activity.
    	EasyTracker.getInstance().activityStart(getActivity());  
        mGaTracker.sendView("Main Screen");
      }
    
    @Override
	public void onStop()
    {
        super.onStop();
        isActive=false;
        EasyTracker.getInstance().activityStop(getActivity());  
    }
    /**
     * Returns true whenever there is an active network, without checking whether it is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
}
