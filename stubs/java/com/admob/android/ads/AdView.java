// Stand-in for the ad network's banner view: the ad server can't be had, so it stays an empty
// view and asks for no ad.
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void requestFreshAd() {
	}
}
