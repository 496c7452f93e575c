// Stand-in for the ad poster service: the ad network can't be had, so it shows no poster.
package com.imadpush.ad.poster;

import android.app.Activity;

public class AppPosterManager {
	public AppPosterManager(Activity activity, boolean show) {
	}
}
