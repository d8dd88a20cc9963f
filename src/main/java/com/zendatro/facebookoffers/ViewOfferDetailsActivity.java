/*
 * Shows one Facebook offer picked from parallel string lists in the launching intent, at the "pos"
 * extra minus one, and loads the offer page's cover photo and its comments from the Graph API on
 * background tasks. GetCoverPhoto runs first, and its completion starts ShowOffersComments. Later
 * clicks fetch more comment pages by following the paging link kept in nextCommentPage. A
 * CountDownTimer rewrites the expiry text each second. With the "near" extra the user can open the
 * offer page to claim it; on return ShowOffers walks the user's feed and stores offer details
 * through FBOfferAdapter. Without it the offer can be deleted, which also removes it from
 * MyOffersFragment's static lists.
 */
package com.zendatro.facebookoffers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.zendatro.facebookoffers.db.FBOfferAdapter;
import com.zendatro.facebookoffers.service.ParseBackgroundSaveMyofferService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewOfferDetailsActivity extends Activity {

	/**
	 * Page id found by getCoverImage, kept so the im_fb click listener can open that page.
	 */
	String resp = "";

	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private Facebook mFacebook;

	private AsyncFacebookRunner mAsyncRunner;

	private Activity mActivity;

	/**
	 * Shared by every instance of the activity because it is static.
	 */
	public static ArrayList<FacebookOffer> offers = new ArrayList<FacebookOffer>();

	ImageView im1, im2, im3;

	Bitmap coverPhoto = null;

	private Handler mHandler;

	ImageView im;
	Button getOffer;

	/**
	 * Index into all the parallel lists below. Every click handler and background method reads it,
	 * so it must stay valid for as long as the activity is shown.
	 */
	static int pos = 0;

	TextView tv;

	MyCounter myCounter;

	String timer = "";

	String days = "";
	String hour = "";
	String min = "";
	String sec = "";
	String day = "";
	
	FBOfferAdapter fbA;

	/**
	 * Set once a ShowOffers run has finished, so that onRestart knows to refresh again.
	 */
	boolean aFlag = false;

	ArrayList<String> offerName = new ArrayList<String>();
	ArrayList<String> offerPageId = new ArrayList<String>();
	ArrayList<String> offerCName = new ArrayList<String>();
	ArrayList<String> expTime = new ArrayList<String>();
	ArrayList<String> category = new ArrayList<String>();
	ArrayList<String> cDate = new ArrayList<String>();
	ArrayList<String> ImageUrl = new ArrayList<String>();
	ArrayList<String> cType = new ArrayList<String>();
	ArrayList<String> terms = new ArrayList<String>();
	ArrayList<String> rLink = new ArrayList<String>();
	ArrayList<String> rCode = new ArrayList<String>();
	/**
	 * True when the intent has the "near" extra. It chooses the drawable source, which buttons are
	 * shown and whether delete is reachable.
	 */
	boolean near = false;

	Button showComment;

	ListView lv;
	CommentLazyAdapter commentAdapter;
	/**
	 * Set by getOfferDetails when a database insert returns -1. It stops the feed loop in
	 * getOffers and the page loop in ShowOffers, and is reset in ShowOffers.onPostExecute.
	 */
	boolean fFlag = false;
	/**
	 * Next feed page URL for getOffers. An empty string means there is no further page.
	 */
	String nextPage = "";
	/**
	 * Next comments page URL. An empty string stops getOffersComments and hides the show-comments
	 * button.
	 */
	String nextCommentPage="";
	
	String monthName = "";
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	/**
	 * Held in fields so that onDestroy can unregister the same instances that onCreate registers.
	 */
	private final ZendaTroAuthListener authListener = new ZendaTroAuthListener();
	private final ZendaTroLogoutListener logoutListener = new ZendaTroLogoutListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_offer_details);
		
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");

		mActivity = this;

		mHandler = new Handler();

		mFacebook = new Facebook(APP_ID);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);

		// The saved session is restored before any access token is read, because the feed and
		// comment URLs built below embed mFacebook.getAccessToken().
		SessionStore.restore(mFacebook, this);
		SessionEvents.addAuthListener(authListener);
		SessionEvents.addLogoutListener(logoutListener);

		fbA = new FBOfferAdapter(this);
		fbA.open();
		
		nextPage = "https://graph.facebook.com/me/feed?access_token="
				+ mFacebook.getAccessToken();

		// All the extras are parallel lists, and entry pos of each one describes the same offer.
		// The Bundle b is never filled.
		Intent i = getIntent();
		Bundle b = new Bundle();
		if (i.getExtras() != null) {
			pos = i.getIntExtra("pos", 0);
			offerName = i.getStringArrayListExtra("offer_name");
			offerPageId = i.getStringArrayListExtra("offer_id");
			offerCName = i.getStringArrayListExtra("offer_cname");
			expTime = i.getStringArrayListExtra("exp_time");
			category = i.getStringArrayListExtra("category");
			cDate = i.getStringArrayListExtra("c_date");
			cType = i.getStringArrayListExtra("c_type");
			terms = i.getStringArrayListExtra("terms");
			rLink = i.getStringArrayListExtra("r_link");
			rCode = i.getStringArrayListExtra("r_code");
			ImageUrl=i.getStringArrayListExtra("image_url");
			link =i.getStringArrayListExtra("link");

			im = (ImageView) findViewById(R.id.im_offer);

			near = getIntent().hasExtra("near");

			// Both branches use one less than the "pos" extra as the list index. For example, a
			// "pos" of 3 reads entry 2 of every list. Only the fragment whose static drawable is
			// shown differs.
			if (near) {
				pos = pos - 1;
				im.setImageDrawable(DiscoverOffersFragment.dr);
			} else {
				pos = pos - 1;
				im.setImageDrawable(MyOffersFragment.dr);
			}
			
			// Built from the offer id at pos, so getOffersComments first fetches that object's
			// comments.
			nextCommentPage = "https://graph.facebook.com/" +offerPageId.get(pos)+"/comments?access_token="
					+ mFacebook.getAccessToken();
			
			tv = (TextView) findViewById(R.id.tvCname);
			tv.setText(offerCName.get(pos));

			tv = (TextView) findViewById(R.id.tvCtype);
			// Maps the coupon_type values online_only and in_store_only to labels. Any other
			// value, including an unknown one, is shown as both in store and online.
			if (cType.get(pos).equals("online_only"))
				tv.setText("Online only");
			else if (cType.get(pos).equals("in_store_only"))
				tv.setText("In store only");
			else
				tv.setText("In store and online");

			tv = (TextView) findViewById(R.id.tvoffer);
			tv.setText(offerName.get(pos));
			
			// The terms button stays in its layout default state unless terms are non-empty. The
			// dialog reads terms.get(pos) when clicked, not when the listener is set.
			if (!terms.get(pos).equals("")) {
				findViewById(R.id.btnTerms).setVisibility(View.VISIBLE);
				findViewById(R.id.btnTerms).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final Dialog dialog = new Dialog(ViewOfferDetailsActivity.this);
								dialog.setContentView(R.layout.dialog_layout);
								dialog.setTitle("Terms");
								TextView text = (TextView) dialog
										.findViewById(R.id.textView1);
								text.setText(terms.get(pos));
								Button dialogButton = (Button) dialog
										.findViewById(R.id.button1);
								dialogButton
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												dialog.dismiss();
											}
										});
								dialog.show();
							}
						});
			}

			tv = (TextView) findViewById(R.id.tvExp);
			// This default stays if the countdown never ticks. The countdown length is the stored
			// millisecond value minus the current time, and a negative length makes CountDownTimer
			// finish at once. A stored value of "0" is one such case.
			tv.setText("Offer expired");

			myCounter = new MyCounter(Long.parseLong(cDate.get(pos))
					- (System.currentTimeMillis()), 1000);
			myCounter.start();

			// The redemption row and redeem button appear only for a non-empty code. The click
			// builds its intent first but starts it only when the link at pos is non-empty.
			if (!rCode.get(pos).equals("")) {
				findViewById(R.id.trRedemption)
						.setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.tvRcode);
				tv.setText(rCode.get(pos));

				findViewById(R.id.btnRedeem)
						.setVisibility(View.VISIBLE);

				findViewById(R.id.btnRedeem)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(rLink.get(pos)));
								if(!rLink.get(pos).equals(""))
									startActivity(i);
							}
						});
			}

			im1 = (ImageView) findViewById(R.id.im_coverphoto);
			im3 = (ImageView) findViewById(R.id.im_delete);
			getOffer = (Button) findViewById(R.id.btnclaim);

			// With the near extra, only claim is shown. Without it, delete and the Facebook page
			// icon are shown and claim is hidden. Because INVISIBLE views take no clicks,
			// showAlert is reachable only in the second mode.
			if (near) {
				im3.setVisibility(View.INVISIBLE);
				findViewById(R.id.im_fb)
						.setVisibility(View.INVISIBLE);
				getOffer.setVisibility(View.VISIBLE);
			} else {
				im3.setVisibility(View.VISIBLE);
				findViewById(R.id.im_fb)
						.setVisibility(View.VISIBLE);
				getOffer.setVisibility(View.INVISIBLE);
			}

			showComment = (Button) findViewById(R.id.btnShowComments);
			showComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each click loads one more page of comments into the same FbCommentList.
					new ShowOffersComments().execute();
				}
			});

			lv = (ListView) findViewById(R.id.lvComments);

			getOffer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Opens the offer's mobile page with request code 100, which onActivityResult
					// uses to start a feed refresh when the user returns.
					i.setData(Uri.parse("https://touch.facebook.com/"+offerPageId.get(pos)));
					startActivityForResult(i, 100);
				}
			});

			im3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showAlert();
				}
			});

			// Comments are not requested here, because GetCoverPhoto.onPostExecute starts the
			// first ShowOffersComments after the cover attempt, whether it worked or not.
			new GetCoverPhoto().execute();

		} else {
			finish();
		}
	}

	/**
	 * Accumulates comments across pages and is never cleared, so each new adapter shows every page
	 * fetched so far.
	 */
	ArrayList<FacebookComment> FbCommentList = new ArrayList<FacebookComment>();
	FacebookComment fbComment ;
	private class ShowOffersComments extends AsyncTask<String, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(
				ViewOfferDetailsActivity.this);

		private volatile boolean running = true;

		protected void onPreExecute() {
			// Disabled so that a second click can't start an overlapping fetch while this one
			// runs. onPostExecute enables it again.
			showComment.setEnabled(false);
		}

		protected String doInBackground(String... args) {
			getOffersComments();
			return null;
		}

		@Override
		protected void onCancelled() {
			running = false;
		}

		protected void onPostExecute(String response) {
			
			// If the list is empty after a fetch, the "no comments" text is shown and the button
			// is hidden. The list stays empty when the request fails, because getOffersComments
			// swallows its exceptions.
			findViewById(R.id.linearLayout1).setVisibility(View.VISIBLE);
			
			if (FbCommentList.size() > 0) {
				findViewById(R.id.tvNoComments)
						.setVisibility(View.GONE);
				commentAdapter = new CommentLazyAdapter(mActivity,FbCommentList);
				lv.setAdapter(commentAdapter);
				Utility.setListViewHeightBasedOnChildren(lv);
			}
			else
			{
				findViewById(R.id.tvNoComments)
				.setVisibility(View.VISIBLE);
				showComment.setVisibility(View.INVISIBLE);
			}
			
			showComment.setEnabled(true);
			
			// No further page exists, so the button is hidden even when comments were shown.
			if(nextCommentPage.equals(""))
			 {
				 showComment.setVisibility(View.INVISIBLE);
			 }

		}
	}

	private class GetCoverPhoto extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			try {
				im1.setImageResource(R.drawable.load);
			} catch (OutOfMemoryError ofe) {
			} catch (Exception ofe) {
			}
		}

		/**
		 * The cover URL comes from getCoverImage. The im_fb listener is attached and the bitmap
		 * downloaded only when that URL is non-empty. Any exception ends in an empty string, which
		 * leaves coverPhoto null.
		 */
		protected String doInBackground(String... args) {
			try {
				String couponImage = getCoverImage();
				if (!couponImage.equals("")) {

					im2 = (ImageView) findViewById(R.id.im_fb);
					
					im2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("http://www.facebook.com/"
									+ resp));
							startActivity(i);
						}
					});

					coverPhoto = loadImageFromWeb(couponImage);

				}
				return couponImage;
			} catch (StringIndexOutOfBoundsException e) {
			} catch (Exception e) {
			}
			return "";
		}

		protected void onPostExecute(String couponImage) {
			if (coverPhoto != null) {
				try {
					im1.setImageBitmap(coverPhoto);
				} catch (OutOfMemoryError ofe) {
				} catch (Exception ofe) {
				}

				// Scales the view height to a 720:264 ratio of its current width. For example, a
				// width of 1080 gives (1080*264)/720 = 396.
				int width = im1.getWidth();
				int height = (width * 264) / 720;
				ViewGroup.LayoutParams lp = im1.getLayoutParams();
				lp.height = height;
			} else {
				im1.setImageResource(R.drawable.loadfailed);
			}

			// Chains the first comment fetch after the cover attempt, on the UI thread.
			new ShowOffersComments().execute();
		}
	}

	public String getCoverImage() {
		String couponSource = "";
		String link1 = link.get(pos);
		String id;
		if (link1.contains("http://www.facebook.com/")) {
			link1 = link1.replace("http://www.facebook.com/", "");
			
			// the page id is the first path segment of the link
			int index = link1.indexOf("/");
			id = link1.substring(0, index);
		} else {
			id = link1;
		}

		if (mFacebook.isSessionValid()) {
			try {
				// The id is stored before the request, so the im_fb link works even if this fetch
				// then fails.
				resp = id;
				String response = CustomHttpClient
						.executeHttpGet("https://graph.facebook.com/"
								+ id + "?access_token="
								+ mFacebook.getAccessToken());
				JSONObject JObj = new JSONObject(response);
				if (JObj.has("cover")) {
					JSONObject JObj1 = JObj.getJSONObject("cover");
					if (JObj1.has("source")) {
						couponSource = JObj1.getString("source");
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return couponSource;
	}

	/**
	 * The URL is fetched twice, because the bounds-only decode consumes the first stream. The
	 * target size uses the same 720:264 ratio as the view, so inSampleSize shrinks large covers
	 * before the pixels are decoded. Any exception or OutOfMemoryError returns null, and
	 * onPostExecute then shows the loadfailed image.
	 */
	private Bitmap loadImageFromWeb(String url) {
		Log.i("Spot_disp", "Fetching image");
		Bitmap bmp = null;
		try {
			InputStream is = (InputStream) new URL(url).getContent();

			int width = im1.getWidth();
			int height = (width * 264) / 720;
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(is, null, options);
			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, width, height);

			options.inJustDecodeBounds = false;
			is.close();

			is = (InputStream) new URL(url).getContent();
			bmp = BitmapFactory.decodeStream(is, null, options);
			is.close();

			Log.i("Spot_disp", "Created image from stream");

		} catch (OutOfMemoryError ofe) {

		} catch (Exception e) {
			Log.i("Spot_disp", "Error fetching image");
		}
		return bmp;
	}

	/**
	 * This rewrites the zone suffix into the "GMT+hh:mm" form that the "z" pattern accepts. A
	 * trailing "Z" becomes "GMT-00:00". An offset with a colon is the last six characters; for
	 * example, "2012-01-01T10:00:00+05:30" becomes "2012-01-01T10:00:00GMT+05:30". A "+hhmm"
	 * offset is parsed as it is. Input shorter than three characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public static Date parse(String input) throws java.text.ParseException {

	        // NOTE: SimpleDateFormat uses GMT[-+]hh:mm for the TZ which breaks
	        // things a bit.  Before we go on we have to repair this.
	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");

	        // this is zero time so we need to add that TZ indicator
	        if ( input.endsWith("Z")) {
	            input = input.substring( 0, input.length() - 1) + "GMT-00:00";
	        } else if (input.charAt(input.length() - 3) == ':') {
	            int inset = 6;

	            String s0 = input.substring( 0, input.length() - inset );
	            String s1 = input.substring( input.length() - inset, input.length() );

	            input = s0 + "GMT" + s1;
	        }

	        return df.parse( input );

	    }
	      
	
	 /**
	  * Formats in UTC with the same pattern as parse. It then removes a fixed span counted from
	  * the end of the text and replaces "UTC" with "+00:00".
	  */
	 public static String toString( Date date ) {

	        // NOTE: SimpleDateFormat uses GMT[-+]hh:mm for the TZ which breaks
	        // things a bit.  Before we go on we have to repair this.
	        SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssz" );

	        // setTimeZone UTC before calling format(...)
	        TimeZone tz = TimeZone.getTimeZone("UTC");
	        df.setTimeZone( tz );

	        String output = df.format( date );

	        int inset0 = 9;
	        int inset1 = 6;

	        String s0 = output.substring( 0, output.length() - inset0 );
	        String s1 = output.substring( output.length() - inset1, output.length() );

	        String result = s0 + s1;

	        result = result.replaceAll( "UTC", "+00:00" );

	        return result;

	    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops onTick from updating the views of a destroyed activity. The
		// adapter opened in onCreate is closed and the session listeners are removed here too.
		SessionEvents.removeAuthListener(authListener);
		SessionEvents.removeLogoutListener(logoutListener);
		if (myCounter != null) {
			myCounter.cancel();
		}
		if (fbA != null) {
			fbA.close();
		}
	}

	public void showAlert() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				mActivity);
		alertDialogBuilder.setTitle("Delete");
		alertDialogBuilder
				.setMessage("Do you want to delete this offer?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						// Insert_Offer is given the offer id, and -1 is treated as failure, which
						// leaves the lists and the activity as they are. On success, the same
						// index pos is removed from every MyOffersFragment list so that they stay
						// aligned. Result code 99 then tells the caller that an offer was removed.
						long flag=fbA.Insert_Offer(offerPageId.get(pos));
						if (flag != -1) {
							
							Toast.makeText(mActivity,	"Offer deleted successfully.", Toast.LENGTH_SHORT).show();
						
							MyOffersFragment.offerName.remove(pos);
							MyOffersFragment.offerPageId.remove(pos);
							MyOffersFragment.offerCName.remove(pos);
							MyOffersFragment.expTime.remove(pos);
							MyOffersFragment.cDate.remove(pos);
							MyOffersFragment.ImageUrl.remove(pos);
							MyOffersFragment.cType.remove(pos);
							MyOffersFragment.terms.remove(pos);
							MyOffersFragment.rLink.remove(pos);
							MyOffersFragment.rCode.remove(pos);
							MyOffersFragment.link.remove(pos);
							setResult(99);
							finish();
						}
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		try {
			alertDialog.show();
		} catch (WindowManager.BadTokenException e) {
		} catch (Exception e) {
		}
	}

	/**
	 * The result is the smaller of the rounded height and width ratios, and it stays 1 when the
	 * image already fits. For example, a 1440x528 image requested at 720x264 gives ratios 2 and 2,
	 * so inSampleSize is 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			if (heightRatio < widthRatio) {
				inSampleSize = heightRatio;
			} else
				inSampleSize = widthRatio;

		}
		return inSampleSize;
	}

	/**
	 * This decodes twice, first for bounds and then for pixels. The stream is marked before the
	 * first pass and reset for the second, and buffered first when it can't be reset itself.
	 */
	public static Bitmap decodeSampledBitmapFromResource(InputStream is,
			int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if (!is.markSupported())
			is = new BufferedInputStream(is);
		// The mark limit of Integer.MAX_VALUE lets reset succeed however many bytes the bounds
		// pass reads. A failed reset returns null instead of decoding from the wrong position.
		is.mark(Integer.MAX_VALUE);
		BitmapFactory.decodeStream(is, null, options);
		try {
			is.reset();
		} catch (IOException e) {
			return null;
		}

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeStream(is, null, options);

		return bmp;
	}

	@Override
	public void onStart() {
		super.onStart();
		// This call is paired with activityStop in onStop, so that EasyTracker sees the activity's
		// visible span.
		EasyTracker.getInstance().activityStart(this);
		mGaTracker.sendView("Main Screen");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this); 
	}
	
	private class ShowOffers extends AsyncTask<String, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog( ViewOfferDetailsActivity.this);
		private volatile boolean running = true;
		
		protected void onPreExecute() {
			dialog.setMessage("Refreshing. Please wait...");
			dialog.setCancelable(false);
			dialog.show();
		}
		
		/**
		 * Fetches at most five feed pages. It stops early when there is no next page, the task is
		 * cancelled or an insert failure set fFlag. nextPage is then reset to the first feed page,
		 * so the next refresh starts from the top again.
		 */
		protected String doInBackground(String... args) {
			int count=0;
			while(count<5)
			{
				
				if(!nextPage.equals("") && running && fFlag==false)
					getOffers();
				else
					break;
				count++;
			}
			nextPage="https://graph.facebook.com/me/feed?access_token="
					+ mFacebook.getAccessToken();
			
			return null;
		}
		
		@Override
		protected void onCancelled() {
			running = false;
		}
		
		protected void onPostExecute(String response) {
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			
			// After the refresh, this starts ParseBackgroundSaveMyofferService with the flag and
			// view extras set to true. It also clears fFlag for the next run and sets aFlag so
			// that onRestart refreshes again.
			Intent i = new Intent(ViewOfferDetailsActivity.this, ParseBackgroundSaveMyofferService.class);
			i.putExtra("flag", true);
			i.putExtra("view", true);
			startService(i);
			fFlag=false;
		
			aFlag = true;
			
		}
		
	}

	public void getOffers(){
		boolean isSessionValid = mFacebook.isSessionValid();

		try {
			if (isSessionValid) {
				String responsePoints = "";
				// An empty nextPage falls back to the first feed page. When the response has no
				// paging object, nextPage is left as it was.
				if(nextPage.equals(""))
				responsePoints = CustomHttpClient
						.executeHttpGet("https://graph.facebook.com/me/feed?access_token="
								+ mFacebook.getAccessToken());
				else
					responsePoints = CustomHttpClient.executeHttpGet(nextPage);
				JSONObject JObj = new JSONObject(responsePoints);
				if(JObj.has("paging"))
				{
					JSONObject JObj2 = JObj.getJSONObject("paging");
					if(JObj2.has("next"))
					{
						nextPage=JObj2.getString("next");
					}
					else
					{
						nextPage="";
					} 
				}
				JSONArray JArray = JObj.getJSONArray("data");

				if (JArray.length() > 0) {
					String name = null;
					String id = null;
					String link = null;
					String created_time = null;
					
					// Only feed items whose type is "offer" (case-insensitive) are expanded. A
					// missing created_time is passed on as "0". The loop stops as soon as an
					// insert failure sets fFlag.
					for (int i = 0; i < JArray.length(); i++) {
						if(fFlag)
							break;
						
						String type_r = JArray.getJSONObject(i).optString("type");
						if(type_r.equalsIgnoreCase("offer"))
						{
							name = JArray.getJSONObject(i).getString("name");
							
							id = JArray.getJSONObject(i).getString("object_id");
							
							link = JArray.getJSONObject(i).getString("link");
							
							if(JArray.getJSONObject(i).has("created_time"))
								created_time = JArray.getJSONObject(i).getString("created_time");
							else
								created_time="0";
							
							
							getOfferDetails(id, name,link, created_time);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads the offer object by id and requires from.name, expiration_time, image_url and
	 * coupon_type, or the whole offer is skipped through the catch. Terms and the redemption
	 * fields default to empty strings. The expiry and creation times are turned into epoch
	 * milliseconds with parse, while a creation value of "0" is kept as it is.
	 */
	public void getOfferDetails(String oId, String name, String link , String c_date)
	{
		String link1=link;
		boolean isSessionValid = mFacebook.isSessionValid();

		try {
			if (isSessionValid) {
				String responsePoints = CustomHttpClient
						.executeHttpGet("https://graph.facebook.com/" + oId
								+ "?access_token=" + mFacebook.getAccessToken());
				JSONObject JObj = new JSONObject(responsePoints);
				String c_name=JObj.getJSONObject("from").getString("name");
				int mid = 0;
				try {
					 // Characters 5 and 6 of expiration_time are taken as the month. If they don't
					 // parse, mid stays 0 and getMonth returns whatever monthName last held.
					 mid = Integer.parseInt(JObj.getString("expiration_time").substring(5, 7));
				} catch (Exception e) {
				}
				
				// Builds the HTML label from characters 8 and 9 (day), the month abbreviation and
				// characters 0 to 3 (year). For example, a month of "05" gives "MAY".
				String exp_string = "EXPIRES<br><b>"+JObj.getString("expiration_time").substring(8, 10)+"</b><br>"+getMonth(mid)+" "+JObj.getString("expiration_time").substring(0, 4);
			
				String exp_time = String.valueOf(parse(JObj.getString("expiration_time")).getTime()) ;
				String c_d=c_date.equals("0") ? c_date : String.valueOf(parse(c_date).getTime());
				String image_url=JObj.getString("image_url");
				String ctype = JObj.getString("coupon_type");
				String terms;
				String rlink;
				String rcode;
				if (JObj.has("terms"))
					terms = JObj.getString("terms");
				else
					terms = "";
				if (JObj.has("redemption_link"))
					rlink = JObj.getString("redemption_link");
				else
					rlink = "";
				if (JObj.has("redemption_code"))
					rcode = JObj.getString("redemption_code");
				else
					rcode = "";
				
				if (fbA != null) {
					
					FacebookOffer fbOffer = new FacebookOffer();
					
					fbOffer.setOfferId(oId);
					fbOffer.setOfferTitle(name);
					fbOffer.setOwnerId("");
					fbOffer.setExpTime(exp_time);
					fbOffer.setCouponType(ctype);
					fbOffer.setTerms(terms);
					fbOffer.setrLink(rlink);
					fbOffer.setrCode(rcode);
					fbOffer.setImageUrl(image_url);
					fbOffer.setFbLink(link1);
					
					// offers is static and grows with every offer fetched here, across instances
					// of this activity.
					offers.add(fbOffer);
					long i =fbA.Insert_Offer_details(oId, name, c_name,exp_time,exp_string,image_url, ctype,
							terms, rlink, rcode, link1, c_d);
					if (i == -1) {
						// A failed insert stops the remaining fetching. A successful one sets the
						// static flags read by MyOffersFragment and DiscoverOffersFragment.
						fFlag=true;
						System.out.println("NOT INSERTED:::::::::::::::::::::::::::::");
					}
					else
					{
						MyOffersFragment.sFlag = true;
						DiscoverOffersFragment.vflag = true;
					}
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Maps 1 to 12 to three-letter names. For any other value it returns the field's previous
	 * value, which is empty until a valid month has been seen.
	 */
	public String getMonth(int month) {
		switch(month)
		{
		case 1: monthName="JAN";
		break;
		case 2: monthName="FEB";
		break;
		case 3: monthName="MAR";
		break;
		case 4: monthName="APR";
		break;
		case 5: monthName="MAY";
		break;
		case 6: monthName="JUN";
		break;
		case 7: monthName="JUL";
		break;
		case 8: monthName="AUG";
		break;
		case 9: monthName="SEP";
		break;
		case 10: monthName="OCT";
		break;
		case 11: monthName="NOV";
		break;
		case 12: monthName="DEC";
		break;
		}
		return monthName;
	}


	@Override
	 protected void onActivityResult(int requestCode, int resultCode,
			    Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Only request 100, started by the claim button, triggers a refresh. It runs whatever
			// the result code is.
			if(requestCode==100)
			{
				System.out.println("inside onresume viewoffer");
				new ShowOffers().execute();
			}
			}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// No refresh happens until a first ShowOffers run has finished, because aFlag is set only
		// in ShowOffers.onPostExecute.
		if (aFlag) {
			System.out.println("inside onrestart viewoffer");
			new ShowOffers().execute();
		}
	}
	
	/**
	 * Parallel to the other offer lists, from the "link" extra. getCoverImage reads it at pos.
	 */
	ArrayList<String> link = new ArrayList<String>();

	public void getOffersComments() {
		boolean isSessionValid = mFacebook.isSessionValid();

		try {
			// Does nothing without a valid session or once no further comment page is left.
			// Otherwise it fetches the current page and moves nextCommentPage to paging.next, or
			// to an empty string when there is none.
			if (isSessionValid && !nextCommentPage.equals("")) {
				String responsePoints = CustomHttpClient.executeHttpGet(nextCommentPage);
				System.out.println("respose----" + responsePoints);
				JSONObject JObj = new JSONObject(responsePoints);
				if (JObj.has("paging")) {
					JSONObject JObj2 = JObj.getJSONObject("paging");
					if (JObj2.has("next")) {
						nextCommentPage = JObj2.getString("next");
					} else {
						nextCommentPage = "";
					}
				}
				JSONArray JArray = JObj.getJSONArray("data");

				if (JArray.length() > 0) {
					for (int i = 0; i < JArray.length(); i++) {
						JSONObject jobj2 = JArray.getJSONObject(i);
						JSONObject jSubObj = jobj2.getJSONObject("from");
						String name = jSubObj.getString("name");
						String id = jSubObj.getString("id");
						String message = jobj2.getString("message");
						System.out.println("message---- " + message);
						String c_date;
						if (jobj2.has("created_time")) {
							int mid = 0;
							try {
								// Takes the same fixed character positions as the expiry label to
								// build "dd MON yyyy". A comment without created_time is given "0"
								// instead.
								mid = Integer.parseInt(jobj2.getString("created_time").substring(5, 7));
							} catch (Exception e) {
							}
							c_date = jobj2.getString("created_time").substring(8, 10) + " " + getMonth(mid)
									+ " " + jobj2.getString("created_time").substring(0, 4);
						} else {
							c_date = "0";
						}

						fbComment = new FacebookComment();
						fbComment.setCreated_time(c_date);
						fbComment.setId(id);
						fbComment.setMessage(message);
						fbComment.setName(name);
						// Builds the avatar URL from the commenter's id, requested at 75x75.
						fbComment.setProfile_pic("http://graph.facebook.com/" + id
								+ "/picture?width=75&height=75");
						FbCommentList.add(fbComment);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public class ZendaTroAuthListener implements SessionEvents.AuthListener {

		@Override
		public void onAuthSucceed() {
			// The session is saved before the "me" request is sent. The listener given to that
			// request has an empty onComplete, so its response is not used.
			SessionStore.save(mFacebook, ViewOfferDetailsActivity.this);
			Log.w("onAuthSucceed", "You have logged in!");
			mAsyncRunner.request("me", new ZendaTroRequestListener());
		}

		@Override
		public void onAuthFail(String error) {
			Log.w("Login Failed", error);
		}
	}

	public class ZendaTroLogoutListener implements SessionEvents.LogoutListener {

		@Override
		public void onLogoutBegin() {
			Log.w("onLogoutBegin", "Logging out...");
		}

		@Override
		public void onLogoutFinish() {
			// Clears the stored session, so that SessionStore.restore in a later onCreate finds no
			// token.
			SessionStore.clear(ViewOfferDetailsActivity.this);
			Log.w("onLogoutFinish", "You have logged out!");
		}
	}

	public class ZendaTroRequestListener extends BaseRequestListener {

		@Override
		public void onComplete(final String response, final Object state) {

		}
	}

	public class MyCounter extends CountDownTimer {

		public MyCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Splits the remaining time into days, hours, minutes and seconds. For example,
			// 90,061,000 ms gives 25 hours, which is 1 day and 1 hour, with 61,000 ms left over.
			// That is shown as 1 min and 1 sec, so the text reads "1 days 1 hrs 1 min 1 sec".
			long i = millisUntilFinished;
			if (millisUntilFinished > 0) {
				long j = (i / (1000 * 60 * 60));
				day = String.valueOf((int) (j / 24));
				j = j % 24;

				i = i % (1000 * 60 * 60);
				long k = i / (1000 * 60);
				long l = (i % (1000 * 60)) / 1000;
				days = day + " days ";
				hour = String.valueOf(j) + " hrs ";
				min = String.valueOf(k) + " min ";
				sec = String.valueOf(l) + " sec";
				timer = days + hour + min + sec;

				((TextView) findViewById(R.id.tvExp))
						.setText("Offer expires in " + timer);
			} else {
				((TextView) findViewById(R.id.tvExp)).setText("Offer expired");
			}
		}
	}

}
