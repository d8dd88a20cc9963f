/*
 * Sets up the main screen: on first creation both fragments go into one container with Discover
 * hidden, and the My Offers and Discover buttons swap which one is visible by tag. The settings
 * button opens FBOfferSettingsActivity. Hiding keeps both fragments alive, so each keeps its list
 * and its own load state while the other is shown.
 */
package com.zendatro.facebookoffers;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * The main screen: My Offers and Discover, one shown at a time, and the way to the settings.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		final FragmentManager fm = getSupportFragmentManager();
		// On recreation the fragment manager restores both fragments itself; adding them again
		// would put two of each in the container.
		if (savedInstanceState == null) {
			DiscoverOffersFragment discover = new DiscoverOffersFragment();
			// The tags "my" and "discover" are what the buttons and the tests look fragments up
			// by.
			fm.beginTransaction().add(R.id.container, MyOffersFragment.newInstance(), "my")
					.add(R.id.container, discover, "discover").hide(discover).commit();
			// Discover's nearby choice needs the location permission, asked at run time since API 23.
			if (Build.VERSION.SDK_INT >= 23)
				requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
		}
		findViewById(R.id.btnMyOffers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fm.beginTransaction().show(fm.findFragmentByTag("my")).hide(fm.findFragmentByTag("discover")).commit();
			}
		});
		findViewById(R.id.btnDiscover).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fm.beginTransaction().show(fm.findFragmentByTag("discover")).hide(fm.findFragmentByTag("my")).commit();
			}
		});
		findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, FBOfferSettingsActivity.class));
			}
		});
	}
}
