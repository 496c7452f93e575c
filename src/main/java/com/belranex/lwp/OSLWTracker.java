/*
 * A static wrapper holds one Google Analytics tracker. startTracker creates and starts it once,
 * and the track and dispatch calls do nothing until it exists. stopTracker stops it and clears the
 * field, so a later start creates a new one. Every call swallows any exception, so tracking
 * failures never reach callers.
 */
package com.belranex.lwp;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class OSLWTracker {
	private static GoogleAnalyticsTracker tracker;
	
	static public void startTracker(final Context context) {
		// The null check makes repeated starts do nothing.
		try { if (tracker == null) {
			// setup google analytics tracker
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start("UA-XXXXXXXX-X", context);
		}} catch (SQLiteException e){ } catch (Exception e) { };
	}
	static public void stopTracker() {
		try { if (tracker != null) {
			tracker.stop();
			tracker = null;
		}} catch (SQLiteException e){ } catch (Exception e) { };
	}
	static public void trackPageView(final String page) {
		try { if (tracker != null) {
			tracker.trackPageView(page);
		}} catch (SQLiteException e){ } catch (Exception e) { };
	}
	static public void trackEvent(final String category, final String key, final String value, final int count) {
		try { if (tracker != null) {
			tracker.trackEvent(category, key, value, count);
		}} catch (SQLiteException e){ } catch (Exception e) { };
	}
	static public void dispatch() {
		try {if (tracker != null) {
			tracker.dispatch();
		}} catch (SQLiteException e){ } catch (Exception e) { };
	}

}
