/*
 * Shows a prompt screen whose OK button closes it and whose second button opens a web page tagged
 * with the app's package name. Dialog helpers send the user either to static mode in OSLWTabs or
 * to the system live wallpaper chooser. They set OSLWEngine.OSLW_STATIC_ONLY on the way. Any
 * failure to start the live wallpaper chooser falls back to static mode.
 */
package com.belranex.lwp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.imadpush.ad.poster.AppPosterManager;

public class OSLWPrompt extends Activity {
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.prompt);
    Button ok = (Button) findViewById(R.id.ok);
    // The platform's own OK string is used, so the label follows the system language.
    ok.setText(getString(android.R.string.ok));

    ok.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });
    Button oslwlink = (Button) findViewById(R.id.oslwlink);
    oslwlink.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The package name is added as the fr query value of the page address.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri
            .parse("http://www5.promo-site.example/lwp_phone_promo.jsp?fr=" + getPackageName())));
      }
    });
    // The poster manager is created for this activity, and the returned object is not kept.
    new AppPosterManager(this,true);
  }

  private void chooseMode() {
    // Cancel is disabled, so the user must pick one of the two modes; static opens OSLWTabs and
    // finishes this activity.
    AlertDialog dlg = new AlertDialog.Builder(this).setCancelable(false).setPositiveButton(getString(R.string.staticwp),
        new android.content.DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            OSLWEngine.OSLW_STATIC_ONLY = true;
            startActivity(new Intent(OSLWPrompt.this, OSLWTabs.class));
            OSLWPrompt.this.finish();
          }
        }).setNegativeButton(getString(R.string.livewp), new android.content.DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        OSLWEngine.OSLW_STATIC_ONLY = false;
        try {
          // The message ends with the screen size, for example "480x800" for a 480 by 800 device.
          promptLwpPicker(getString(R.string.prompt) + " " + getString(R.string.phonescreensize) + " " + OSLWEngine.OSLW_DEVICE_WIDTH
              + "x" + OSLWEngine.OSLW_DEVICE_HEIGHT);
        } catch (Exception e) {
          promptNoLwpPicker();
        }
      }
    }).create();
    dlg.setMessage(getString(R.string.modedesc));
    dlg.setTitle(getString(R.string.modetitle));
    dlg.setIcon(R.drawable.icon);
    dlg.show();
  }

  private void promptLwpPicker(String msg) {
    OSLWEngine.OSLW_STATIC_ONLY = false;
    AlertDialog alertDialog = new AlertDialog.Builder(this).setCancelable(false).create();

    alertDialog.setMessage(msg);
    alertDialog.setTitle(getString(R.string.app_name));
    alertDialog.setIcon(R.drawable.icon);
    alertDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        try {
          // Finishing happens only after the chooser starts; a device without it throws, and the
          // catch switches to static mode.
          startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
          finish();
        } catch (Exception e) {
          promptNoLwpPicker();
        }
      }
    });
    alertDialog.show();
  }

  private void promptNoLwpPicker() {
    // Static mode is set when the dialog appears and again on OK, before OSLWTabs opens and this
    // activity finishes.
    OSLWEngine.OSLW_STATIC_ONLY = true;
    AlertDialog alertDialog = new AlertDialog.Builder(this).setCancelable(false).create();
    alertDialog.setMessage(getString(R.string.nolwpsupport));
    alertDialog.setTitle(getString(R.string.app_name));
    alertDialog.setIcon(R.drawable.icon);
    alertDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        OSLWEngine.OSLW_STATIC_ONLY = true;
        startActivity(new Intent(OSLWPrompt.this, OSLWTabs.class));
        OSLWPrompt.this.finish();
      }
    });
    alertDialog.show();
  }
}
