/*
 * Shows a skin's live preview in a WebView. The key, wallpaper width and height come from intent
 * extras, and the device size comes from OSLWEngine as stored by OSLWTabs; together they form the
 * page query. A back button closes the activity.
 */
package com.belranex.lwp;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class OSLWWatch extends Activity {
	WebView livepreview;
	Button back;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watch);
		
		final Bundle extras = getIntent().getExtras();
		// Without extras no page loads and the title keeps its default, but the back button is
		// still wired.
		if (extras != null) {
			final String k = extras.getString("k");
			final String ww = extras.getString("ww");
			final String wh = extras.getString("wh");
			final String name = extras.getString("name");
			
			// The string extras are URI-encoded, while the integer device sizes are appended as
			// they are.
			final String url = "https://www.skinmaker.example/lwp_phone_watch.jsp?k=" + Uri.encode(k) + "&ww=" + Uri.encode(ww) + "&wh=" + Uri.encode(wh) + "&dw=" + OSLWEngine.OSLW_DEVICE_WIDTH + "&dh=" + OSLWEngine.OSLW_DEVICE_HEIGHT;
			livepreview = (WebView) findViewById(R.id.livepreview);
			// JavaScript, app cache, zoom and plugins are turned on for the preview page.
			livepreview.getSettings().setJavaScriptEnabled(true);
			livepreview.getSettings().setAppCacheEnabled(true);
			livepreview.getSettings().setBuiltInZoomControls(true);
			livepreview.getSettings().setLoadsImagesAutomatically(true);
			livepreview.getSettings().setPluginsEnabled(true);
			livepreview.getSettings().setSupportZoom(true);
			livepreview.loadUrl(url);
			setTitle("Live Preview - " + name);
		}
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				finish();
			}
		});
		
	}
}
