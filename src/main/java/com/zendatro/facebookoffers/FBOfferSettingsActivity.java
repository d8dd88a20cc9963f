/*
 * Runs a settings screen where each row opens a single-choice dialog that writes one value to the
 * "fb_login" SharedPreferences file. Each choice also raises a static refresh flag on
 * MyOffersFragment or DiscoverOffersFragment. getPrefs runs in onCreate before any row can be
 * tapped: it loads the stored values and turns them into the checked index each dialog opens with,
 * and every choice updates that index too. The refresh row runs LogoutTask, which logs out of
 * Facebook, clears the session, stored offers and user preferences, restarts at the splash screen,
 * broadcasts a logout action and finishes this screen. The offer adapter and the SessionEvents
 * listeners are set up in onCreate and released in onDestroy.
 */
package com.zendatro.facebookoffers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableRow;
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
import com.zendatro.facebookoffers.service.NotificationService;

import java.io.IOException;
import java.net.MalformedURLException;

public class FBOfferSettingsActivity extends Activity {
	
	/**
	 * App id given to every Facebook client built here, both in onCreate and again inside
	 * LogoutTask.
	 */
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    /**
     * onCreate restores the saved session into this client, and the auth listener saves it back;
     * LogoutTask replaces it with a new client before calling logout.
     */
    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;
    
	Button btn;
	Typeface font;
	SharedPreferences prefs;
	/**
	 * Raw stored values read by getPrefs; they are used only to derive the checked indexes below.
	 */
	boolean exp = false, location;
	int sort = 0;
	String filter;
	int expiry;
	/**
	 * Checked item indexes for the five dialogs; getPrefs fills them and each dialog's handler
	 * sets its own, so reopening a dialog shows the last choice.
	 */
	private int btnDiscoverShow1, btnDiscoverCoupon1, btnDiscoverLocation1, btnMyExpiry1, btnMySort1;
	RadioButton rbtn, rbtn1, rbtn2, rbtn3;
	FBOfferAdapter fbA;
	private RelativeLayout btnMyExpiry, btnMySort, btnDiscoverLocation, btnDiscoverShow, btnDiscoverCoupon, btnTerms, btnPrivacy;
	RelativeLayout imRefresh;
	TableRow tr, tr1;
	String uname;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	/**
	 * Held in fields so the same instances registered with SessionEvents in onCreate can be
	 * removed in onDestroy.
	 */
	private final ZendaTroAuthListener authListener = new ZendaTroAuthListener();
	private final ZendaTroLogoutListener logoutListener = new ZendaTroLogoutListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		
		// Get the GoogleAnalytics singleton.
		mGaInstance = GoogleAnalytics.getInstance(this);

		// Use the GoogleAnalytics singleton to get a Tracker.
		mGaTracker = mGaInstance.getTracker("YOUR_GA_TRACKING_ID");

		// Opened here and closed in onDestroy; LogoutTask calls delete_all on it while it is still
		// open.
		fbA = new FBOfferAdapter(this);
		fbA.open();
		
		mFacebook = new Facebook(APP_ID);
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        // The stored session is restored before the listeners are registered.
        SessionStore.restore(mFacebook, this);
        SessionEvents.addAuthListener(authListener);
        SessionEvents.addLogoutListener(logoutListener);
		

		// font
		try {
			// If the asset cannot be loaded, the exception is swallowed and the title keeps its
			// default typeface.
			font = Typeface.createFromAsset(getAssets(), "harabara.ttf");
			((TextView) findViewById(R.id.tvTitle)).setTypeface(font);
		} catch (Exception e) {
		}
		
		// btns
		btnMyExpiry = (RelativeLayout) findViewById(R.id.btnMyExpiry);
		btnMySort = (RelativeLayout) findViewById(R.id.btnMySort);
		btnDiscoverLocation = (RelativeLayout) findViewById(R.id.btnDiscoverLocation);
		btnDiscoverShow = (RelativeLayout) findViewById(R.id.btnDiscoverShow);
		btnDiscoverCoupon = (RelativeLayout) findViewById(R.id.btnDiscoverCoupon);
		btnTerms = (RelativeLayout) findViewById(R.id.btnTerms);
		btnPrivacy = (RelativeLayout) findViewById(R.id.btnPrivacy);
		
		// Sets prefs, which every dialog handler edits, and the initial checked indexes, so it
		// must run before any row can be clicked.
		getPrefs();

		// Terms and privacy rows open the web view activity, passing a bundled asset page as the
		// "url" extra.
		btnTerms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(FBOfferSettingsActivity.this,
						ZendaTroWebviewActivity.class);
				i.putExtra("url", "file:///android_asset/terms.htm");
				startActivity(i);
			}

		});
		
		btnPrivacy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(FBOfferSettingsActivity.this,
						ZendaTroWebviewActivity.class);
				i.putExtra("url", "file:///android_asset/privacy_policy.htm");
				startActivity(i);
			}

		});
		
		// listeners
		btnMyExpiry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			
				// The list opens checked at btnMyExpiry1; no buttons are added and the handler
				// never dismisses it, so it stays open after a choice until cancelled.
				AlertDialog.Builder builder = new AlertDialog.Builder(FBOfferSettingsActivity.this);
				CharSequence options[] = new CharSequence[]{"Yes", "No"};
				
				builder.setTitle("Show expired offers");
				builder.setSingleChoiceItems(
						options,
						btnMyExpiry1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Index 0 ("Yes") stores fb_exp true and index 1 stores false;
								// commit writes synchronously before the toast appears.
								switch (which) {
								case 0:
									SharedPreferences.Editor edit = prefs.edit();
									edit.putBoolean("fb_exp", true);
									edit.commit();
									btnMyExpiry1 = 0;
									// Raises the static flag on MyOffersFragment; whatever reads
									// and resets it lives in that class.
									MyOffersFragment.sFlag = true;
									Toast.makeText(FBOfferSettingsActivity.this, "Settings saved!", Toast.LENGTH_SHORT).show();
									break;

								case 1:
									SharedPreferences.Editor edit1 = prefs.edit();
									edit1.putBoolean("fb_exp", false);
									edit1.commit();
									btnMyExpiry1 = 1;
									MyOffersFragment.sFlag = true;
									Toast.makeText(FBOfferSettingsActivity.this, "Settings saved!", Toast.LENGTH_SHORT).show();
									break;

								default:
									break;
								}
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				
			}
		});
		
		btnMySort.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Stores fb_sort as the chosen index: 0 for "Expiry", 1 for "Claimed", matching
				// the sort == 0 test in getPrefs.
				AlertDialog.Builder builder = new AlertDialog.Builder(FBOfferSettingsActivity.this);
				CharSequence options[] = new CharSequence[] {"Expiry", "Claimed"};
				
				builder.setTitle("Sort offers by");
				builder.setSingleChoiceItems(
						options,
						btnMySort1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									SharedPreferences.Editor edit = prefs.edit();
									edit.putInt("fb_sort", 0);
									edit.commit();
									btnMySort1 = 0;
									MyOffersFragment.sFlag = true;
									Toast.makeText(FBOfferSettingsActivity.this, "Settings saved!", Toast.LENGTH_SHORT).show();
									break;

								case 1:
									SharedPreferences.Editor edit1 = prefs.edit();
									edit1.putInt("fb_sort", 1);
									edit1.commit();
									btnMySort1 = 1;
									MyOffersFragment.sFlag = true;
									Toast.makeText(FBOfferSettingsActivity.this, "Settings saved!", Toast.LENGTH_SHORT).show();
									break;

								default:
									break;
								}
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		btnDiscoverLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// "Nearby only" at index 0 stores fb_location true and the default at index 1
				// stores false; both raise DiscoverOffersFragment.dFlag.
				AlertDialog.Builder builder = new AlertDialog.Builder(FBOfferSettingsActivity.this);
				CharSequence options[] = new CharSequence[] {"Nearby only", "All(default)"};
				
				builder.setTitle("Show offers nearby");
				builder.setSingleChoiceItems(
						options,
						btnDiscoverLocation1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									SharedPreferences.Editor edit = prefs.edit();
									edit.putBoolean("fb_location", true);
									edit.commit();
									btnDiscoverLocation1 = 0;
									DiscoverOffersFragment.dFlag = true;
									Toast.makeText(FBOfferSettingsActivity.this, "Settings saved!", Toast.LENGTH_SHORT).show();
									break;

								case 1:
									SharedPreferences.Editor edit1 = prefs.edit();
									edit1.putBoolean("fb_location", false);
									edit1.commit();
									btnDiscoverLocation1 = 1;
									DiscoverOffersFragment.dFlag = true;
									Toast.makeText(FBOfferSettingsActivity.this, "Settings saved!", Toast.LENGTH_SHORT).show();
									break;

								default:
									break;
								}
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		btnDiscoverShow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// fb_show is stored as the chosen index itself (0 All, 1 Valid, 2 Expired), so
				// getPrefs can copy it straight back.
				AlertDialog.Builder builder = new AlertDialog.Builder(FBOfferSettingsActivity.this);
				CharSequence options[] = new CharSequence[] {"All", "Valid", "Expired"};
				
				builder.setTitle("Show offers");
				builder.setSingleChoiceItems(
						options,
						btnDiscoverShow1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									SharedPreferences.Editor edit = prefs.edit();
									edit.putInt("fb_show", 0);
									edit.commit();
									btnDiscoverShow1 = 0;
									DiscoverOffersFragment.dFlag = true;
									Toast.makeText(FBOfferSettingsActivity.this, "Settings saved!", Toast.LENGTH_SHORT).show();
									break;

								case 1:
									SharedPreferences.Editor edit1 = prefs.edit();
									edit1.putInt("fb_show", 1);
									edit1.commit();
									btnDiscoverShow1 = 1;
									DiscoverOffersFragment.dFlag = true;
									Toast.makeText(FBOfferSettingsActivity.this, "Settings saved!", Toast.LENGTH_SHORT).show();
									break;
									
								case 2:
									SharedPreferences.Editor edit2 = prefs.edit();
									edit2.putInt("fb_show", 2);
									edit2.commit();
									btnDiscoverShow1 = 2;
									DiscoverOffersFragment.dFlag = true;
									Toast.makeText(FBOfferSettingsActivity.this, "Settings saved!", Toast.LENGTH_SHORT).show();
									break;

								default:
									break;
								}
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		btnDiscoverCoupon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Index 0 to 3 maps to the strings "all", "online_only", "in_store_only" and
				// "in_store_and_online"; getPrefs reverses this mapping, so both must change
				// together.
				AlertDialog.Builder builder = new AlertDialog.Builder(FBOfferSettingsActivity.this);
				CharSequence options[] = new CharSequence[] {"All", "Online", "Instore", "Online and Instore"};
				
				builder.setTitle("Sort offers by");
				builder.setSingleChoiceItems(
						options,
						btnDiscoverCoupon1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									SharedPreferences.Editor edit = prefs.edit();
									edit.putString("fb_coupon", "all");
									edit.commit();
									btnDiscoverCoupon1 = 0;
									DiscoverOffersFragment.dFlag = true;
									Toast.makeText(FBOfferSettingsActivity.this, "Settings saved!", Toast.LENGTH_SHORT).show();
									break;

								case 1:
									SharedPreferences.Editor edit1 = prefs.edit();
									edit1.putString("fb_coupon", "online_only");
									edit1.commit();
									btnDiscoverCoupon1 = 1;
									DiscoverOffersFragment.dFlag = true;
									Toast.makeText(FBOfferSettingsActivity.this, "Settings saved!", Toast.LENGTH_SHORT).show();
									break;
									
								case 2:
									SharedPreferences.Editor edit2 = prefs.edit();
									edit2.putString("fb_coupon", "in_store_only");
									edit2.commit();
									btnDiscoverCoupon1 = 2;
									DiscoverOffersFragment.dFlag = true;
									Toast.makeText(FBOfferSettingsActivity.this, "Settings saved!", Toast.LENGTH_SHORT).show();
									break;
									
								case 3:
									SharedPreferences.Editor edit3 = prefs.edit();
									edit3.putString("fb_coupon", "in_store_and_online");
									edit3.commit();
									btnDiscoverCoupon1 = 3;
									DiscoverOffersFragment.dFlag = true;
									Toast.makeText(FBOfferSettingsActivity.this, "Settings saved!", Toast.LENGTH_SHORT).show();
									break;

								default:
									break;
								}
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		// The refresh row starts the logout flow rather than reloading data.
		imRefresh = (RelativeLayout) findViewById(R.id.imRefresh);
		imRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A new task is built on every click, because one AsyncTask instance can only be
				// executed once.
				new LogoutTask().execute();
				
			}
		});
		
		
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes activity results to the Facebook client so it can finish an authorize flow that
        // returns here.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }
	
	@Override    
	protected void onDestroy ()   
	{
	    super.onDestroy();
	    
	    // Closes the adapter opened in onCreate and removes the session listeners.
	    SessionEvents.removeAuthListener(authListener);
	    SessionEvents.removeLogoutListener(logoutListener);
	    // Guarded because fbA is only assigned partway through onCreate.
	    if (fbA != null) {
	    	fbA.close();
	    }
	   
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Paired with activityStop in onStop; the screen view is sent each time the activity
	    // becomes visible.
	    EasyTracker.getInstance().activityStart(this); 
	    mGaTracker.sendView("Settings Screen");
	    
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this); 
	}
	
	/**
	 * Reads stored values with defaults (fb_exp false, fb_sort 0, fb_show 1, fb_coupon "all",
	 * fb_location false) and maps them to dialog indexes. With nothing stored, the show dialog
	 * opens at 1 ("Valid"), the coupon dialog at 0, the location dialog at 1, the expiry dialog at
	 * 1 ("No") and the sort dialog at 0.
	 */
	public void getPrefs() {
		// LogoutTask uses the same "fb_login" file, so keys here and there share one store.
		prefs = getApplicationContext().getSharedPreferences("fb_login", MODE_PRIVATE);
		exp = prefs.getBoolean("fb_exp", false);
		sort = prefs.getInt("fb_sort", 0);
		expiry = prefs.getInt("fb_show", 1);
		filter = prefs.getString("fb_coupon", "all");
		location = prefs.getBoolean("fb_location", false);
		
		// A stored value outside 0 to 2 matches no case and leaves btnDiscoverShow1 unchanged,
		// which is 0 on the first call.
		switch (expiry) {
		case 0:
			btnDiscoverShow1 = 0;
			break;

		case 1:
			btnDiscoverShow1 = 1;
			break;
			
		case 2:
			btnDiscoverShow1 = 2;
			break;

		default:
			break;
		}
		
		if (filter.equals("all")) {
			btnDiscoverCoupon1 = 0;
		}
		else if (filter.equals("online_only")) {
			btnDiscoverCoupon1 = 1;
		}
		else if (filter.equals("in_store_only")) {
			btnDiscoverCoupon1 = 2;
		}
		else {
			btnDiscoverCoupon1 = 3;
		}
		
		if (location) {
			btnDiscoverLocation1 = 0;
		}
		else {
			btnDiscoverLocation1 = 1;
		}
		
		if (exp) { // yes radiobtn at index 0
			btnMyExpiry1 = 0;
		}
		else {
			btnMyExpiry1= 1;
		}
		
		if (sort == 0) { // expiry radiobtn at index 0
			btnMySort1 = 0;
		}
		else {
			btnMySort1 = 1;
		}

	}

	/**
	 * Logout runs in three steps: onPreExecute shows a wait dialog and sets a "logout" flag; the
	 * background step does the stop, logout, clearing and navigation; onPostExecute closes this
	 * screen.
	 */
	private class LogoutTask extends AsyncTask<String, Void, String> {

		/**
		 * Built with the activity as its context when the task is constructed, on the UI thread.
		 */
		private final ProgressDialog dialog = new ProgressDialog(
				FBOfferSettingsActivity.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Please wait...");
			// Failures to show the dialog are caught and printed, so the logout flag and the
			// background work still proceed.
			try {
				this.dialog.show();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The "logout" flag is committed on the UI thread before doInBackground starts.
			SharedPreferences sharedPreferences = getApplicationContext()
					.getSharedPreferences("fb_login", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("logout", true);
			editor.commit();
			
		}

		@Override
		protected String doInBackground(String... args) {

			// The notification service is stopped before the session is torn down.
			Intent i = new Intent(FBOfferSettingsActivity.this,
					NotificationService.class);
			stopService(i);
			
			// Logout runs on a new client built from APP_ID, not on the one restored in onCreate.
			mFacebook = new Facebook(APP_ID);
			// If logout throws, the session clear, delete_all and preference reset still run,
			// as do the splash screen and logout broadcast.
			try {
				mFacebook.logout(FBOfferSettingsActivity.this);			
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		    	// Clears the saved session, deletes all offers in the local store, then blanks
		    	// "uname" and resets "load" to 0.
		    	SessionStore.clear(FBOfferSettingsActivity.this);
		    	fbA.delete_all();
		    	SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("fb_login", MODE_PRIVATE);
				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.putString("uname", "");
				edit.putInt("load", 0);
				edit.commit();

			// NEW_TASK together with CLEAR_TASK clears the existing task, so the splash screen
			// starts as the new root.
			Intent in = new Intent(getApplicationContext(), SplashActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(in);
			
		 	// The logout action is broadcast after the splash screen has been started.
		 	Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction("com.example.facebookoffers.ACTION_LOGOUT");
	        sendBroadcast(broadcastIntent);
			
			// The result is never used; onPostExecute ignores it.
			return null;
		}

		@Override
		protected void onPostExecute(String response) {

			// Dismisses the wait dialog if it is still showing and then finishes this screen; any
			// exception is printed and not rethrown.
			try {
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
				}
				finish();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Only logs when logout starts; when it finishes, the saved session is cleared as well.
     */
    public class ZendaTroLogoutListener implements SessionEvents.LogoutListener {
        @Override
        public void onLogoutBegin() {
            Log.w( "onLogoutBegin", "Logging out..." );
        }
        
        @Override
        public void onLogoutFinish() {
        	 SessionStore.clear(FBOfferSettingsActivity.this);
             Log.w( "onLogoutFinish", "You have logged out!" );
        }
    }
    
    /**
     * On success the session is saved and a "me" request is sent; on failure only the error is
     * logged.
     */
    public class ZendaTroAuthListener implements SessionEvents.AuthListener {
    	
        @Override
        public void onAuthSucceed() {
        	SessionStore.save(mFacebook, FBOfferSettingsActivity.this);
        	Log.w( "onAuthSucceed", "You have logged in!" );
        	
        	mAsyncRunner.request( "me", new ZendaTroRequestListener() );
        }
 
        @Override
        public void onAuthFail( String error ) {
          Log.w( "Login Failed", error);
        }
    }
    
    /**
     * onComplete is empty, so the "me" response is received and discarded.
     */
    public class ZendaTroRequestListener extends BaseRequestListener {
        @Override
        public void onComplete( final String response, final Object state ) {
        }
    }
}
