/*
 * Stand-in for the Facebook SDK's SessionEvents: hands sign-in and logout events to the
 * registered listeners.
 */
package com.facebook.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionEvents {

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}

	private static final List<AuthListener> authListeners = new CopyOnWriteArrayList<AuthListener>();
	private static final List<LogoutListener> logoutListeners = new CopyOnWriteArrayList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		logoutListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		authListeners.remove(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		logoutListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : authListeners)
			listener.onAuthSucceed();
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : logoutListeners)
			listener.onLogoutBegin();
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : logoutListeners)
			listener.onLogoutFinish();
	}
}
