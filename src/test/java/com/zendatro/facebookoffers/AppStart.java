/*
 * Runs the app's start path end to end under Robolectric and prints what the main screen shows. It
 * swaps the base class's graph server for one over the sample data, clicks sign-in on the splash
 * screen, waits for it to finish, runs each service it started one after another, then builds
 * MainActivity from the intent the splash screen sent and prints the My Offers rows.
 */
package com.zendatro.facebookoffers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import graphserver.GraphServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start: launches the app at SplashActivity against the sample Graph data in stubs/,
 * signs in, runs the services the app starts as the system would, and prints the main screen.
 */
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		// The base class already started a server over GRAPH_DATA; it is stopped first, and since
		// graph now refers to the new one, the @After method stops that.
		graph.stop();
		graph = new GraphServer(new String(Files.readAllBytes(new File("stubs/graphserver/sample.json").toPath()), "UTF-8"),
				new File("stubs/graphserver"));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TextView login = (TextView) splash.findViewById(R.id.btnLogin);
		System.out.println("SPLASH: [" + login.getText() + "]");
		login.performClick();
		// The splash screen finishes only after the me request answered and openMain ran.
		waitFor(() -> splash.isFinishing());
		// getNextStartedService consumes the queue, so services started while an earlier one runs
		// are picked up by later rounds of this loop.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;)
			run(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service);
		Intent open = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		idle();
		System.out.println("MAIN SCREEN, signed in as " + prefs().getString("uname", "") + ": [My Offers] [Discover] [Settings]");
		ListView list = list(main, "my");
		// Child 0 is the pull-to-refresh header, so only its text is printed; offer rows start at
		// 1.
		System.out.println("  " + ((TextView) list.getChildAt(0)).getText());
		for (int i = 1; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// The expiry text comes from HTML with br tags, which become line breaks, so they are
			// flattened to spaces for one printed line.
			System.out.println("  " + text(row, R.id.tvOfferTitle) + " | " + text(row, R.id.tvOfferCname) + " | "
					+ text(row, R.id.tvOfferExp).replace('\n', ' '));
		}
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
