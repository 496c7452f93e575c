/*
 * Builds the wallpaper settings screen and turns each stored preference change into a static field
 * on OSLWEngine. Before loading, it asks the running service's engine whether it has any sounds,
 * and it removes the sound category when there are none. Click handlers open the editor, an image
 * picker, more wallpapers, a help email or a web page. onCreate registers the change listener and
 * onDestroy unregisters it. A picked image comes back through onActivityResult, which stores its
 * path in both preferences and OSLWEngine.
 */
package com.belranex.lwp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;

import java.io.File;

public class OSLWSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Check if our lwp has provided sounds
		boolean hassound = false;
		OSLWService svc = OSLWService.getInstance();
		// With no running service, hassound stays false and the sound category is removed below.
		if (svc != null) {
			OSLWEngine engine = svc.getEngine();
			if (engine != null)
				hassound = engine.getSoundCount() > 0;
			svc.forceClose();
		}
		// This must come before addPreferencesFromResource so that the loaded preferences read and
		// write the named file rather than the default one.
		getPreferenceManager().setSharedPreferencesName("OSLW");
		// Load settings
		addPreferencesFromResource(R.xml.settings);
		// Register listener
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Get our lwp specific settings
		final PreferenceCategory prefcat = (PreferenceCategory) findPreference("sound_main");
		// Set sound settings
		if (hassound) {
			CheckBoxPreference touch = (CheckBoxPreference) findPreference("sound_touch");
			// The checkboxes mirror bits of OSLW_SOUND: bit 0 for touch and bit 2 for shake. For
			// example, a value of 4 leaves touch unchecked and shake checked.
			touch.setChecked((OSLWEngine.OSLW_SOUND & 1) != 0);
			CheckBoxPreference shake = (CheckBoxPreference) findPreference("sound_shake");
			shake.setChecked((OSLWEngine.OSLW_SOUND & 4) != 0);
		} else {
			PreferenceScreen pref = (PreferenceScreen) findPreference("ownskin_settings");
			// The category is removed from the root screen that holds it, so none of its options
			// are shown.
			pref.removePreference(prefcat);
		}
		// Lwp editor
		Preference editpref = findPreference("oslwedit");
		editpref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				String data = null;
				boolean ret = false;
				// Without storage, the user is warned and the click is reported as unhandled. If
				// storage is present but no default key can be read, the click is still consumed
				// without opening anything.
				if (OSLWEngine.OSLW_STANDALONE || OSLWUtil.hasStorage(true)) {
					data = OSLWUtil.readLineFromFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP);
					if (data != null) {
						OSLWTracker.trackEvent("LWP_USAGE", "EDIT", data, 0);
						Intent i = new Intent(OSLWSettings.this, OSLWPreview.class);
						i.putExtra("lwp", data);
						startActivity(i);
					}
					ret = true;
				} else {
					OSLWUtil.warnNoSD(OSLWSettings.this);
				}
				return ret;
			}
		});
		// Lwp custom image
		Preference imagepref = findPreference("own_background_img");
		imagepref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				openGallery();
				return true;
			}
		});
		// More lwp
		Preference morelwppref = findPreference("oslwmgr");
		// In standalone mode the entry is retitled and points to a web page; otherwise it opens
		// the OSLWTabs screen.
		if (OSLWEngine.OSLW_STANDALONE) {
			morelwppref.setTitle(R.string.getoslwtitle);
			morelwppref.setSummary(R.string.getoslwdesc);
			morelwppref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.lwpvendor.example/lwp_phone_moredownload.jsp"));
					startActivity(i);
					return true;
				}
			});
		} else {
			morelwppref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent i = new Intent(OSLWSettings.this, OSLWTabs.class);
					startActivity(i);
					return true;
				}
			});
		}
		// Report problem
		Preference emailpref = findPreference("oslwhelp");
		emailpref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// The chooser lets the user pick a mail app. The subject carries the app name in
				// brackets so reports can be told apart.
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@lwpvendor.example" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.emailsubj) + "(" + getString(R.string.app_name) + ")");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.emailtext));
				startActivity(Intent.createChooser(emailIntent, getString(R.string.selectemail)));
				return true;
			}
		});
		// Lwp tool web page
		Preference sharepref = findPreference("oslwtool");
		sharepref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.lwpvendor.example/livewallpaper"));
				startActivity(i);
				return true;
			}
		});
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Finish settings if tabs closed
		if (OSLWTabs.getInstance() != null && OSLWTabs.quit)
			finish();
	}

	@Override
	protected void onDestroy() {
		// Unregistering first stops callbacks reaching an activity that is being torn down.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys match regardless of case. fps, step and landscape_mode are stored as strings and
		// parsed to int, with the current field as the default. A value that fails to parse leaves
		// the field unchanged.
		if (key.equalsIgnoreCase("fps")) {
			try {
				OSLWEngine.OSLW_FPS = Integer.parseInt(sharedPreferences.getString(key, String.valueOf(OSLWEngine.OSLW_FPS)));
			} catch (Exception e) {
			}
		} else if (key.equalsIgnoreCase("step")) {
			try {
				OSLWEngine.OSLW_ANIMATION_STEP = Integer.parseInt(sharedPreferences.getString(key, String.valueOf(OSLWEngine.OSLW_ANIMATION_STEP)));
			} catch (Exception e) {
			}
		} else if (key.equalsIgnoreCase("sound_touch")) {
			try {
				// Touch sound defaults to on and shake to off when the key is absent. Each mask
				// clears only its own bit; for example, turning touch off with OSLW_SOUND at 5
				// leaves 4.
				boolean sound = sharedPreferences.getBoolean(key, true);
				if (sound)
					OSLWEngine.OSLW_SOUND |= 1;
				else
					OSLWEngine.OSLW_SOUND &= 254; // 0b11111110
			} catch (Exception e) {
			}
		} else if (key.equalsIgnoreCase("sound_shake")) {
			try {
				boolean sound = sharedPreferences.getBoolean(key, false);
				if (sound)
					OSLWEngine.OSLW_SOUND |= 4;
				else
					OSLWEngine.OSLW_SOUND &= 251; // 0b11111011
			} catch (Exception e) {
			}
		} else if (key.equalsIgnoreCase("landscape_mode")) {
			try {
				OSLWEngine.OSLW_LANDSCAPE_MODE = Integer.parseInt(sharedPreferences.getString(key, String.valueOf(OSLWEngine.OSLW_LANDSCAPE_MODE)));
			} catch (Exception e) {
			}
		} else if (key.equalsIgnoreCase("lock_background")) {
			try {
				boolean bs = sharedPreferences.getBoolean(key, false);
				OSLWEngine.OSLW_LOCK_BACKGROUND = bs ? 1 : 0;
			} catch (Exception e) {
			}
		} else if (key.equalsIgnoreCase("own_background")) {
			try {
				boolean bs = sharedPreferences.getBoolean(key, false);
				OSLWEngine.OSLW_OWN_BACKGROUND = bs ? 1 : 0;
				// Turning on the own background while no image path is set opens the picker at
				// once.
				if (bs && "".equals(OSLWEngine.OSLW_OWN_BACKGROUND_IMG))
					openGallery();
			} catch (Exception e) {
			}
		}
	}

	private void openGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 0 is not checked in onActivityResult, which treats every OK result as an
		// image pick.
		startActivityForResult(Intent.createChooser(intent, "Select Image"), 0);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			try {
				Uri selectedImage = data.getData();
				// The URI's path is used directly when it names an existing file. Otherwise the
				// MediaStore DATA column is queried to get a real file path.
				String filePath = selectedImage.getPath();
				if (filePath == null || !(new File(filePath)).exists()) {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					try {
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						filePath = cursor.getString(columnIndex);
					} finally {
						cursor.close();
					}
				}
				Preference pref = findPreference("own_background_img");
				// The key own_background_img is not handled by onSharedPreferenceChanged, so the
				// static field is also set directly below.
				SharedPreferences.Editor e = pref.getEditor();
				e.putString("own_background_img", filePath);
				e.commit();
				OSLWEngine.OSLW_OWN_BACKGROUND_IMG = filePath;
			} catch (Exception e) {
			} finally {
				// If no path was stored, whether from failure or an empty result, the checkbox is
				// cleared. Through the change listener, that also sets OSLW_OWN_BACKGROUND back to
				// 0.
				if ("".equals(OSLWEngine.OSLW_OWN_BACKGROUND_IMG)) {
					CheckBoxPreference pref = (CheckBoxPreference) findPreference("own_background");
					pref.setChecked(false);
				}
			}
		} else {
			// A cancelled pick with no earlier image likewise turns the own-background option off.
			if ("".equals(OSLWEngine.OSLW_OWN_BACKGROUND_IMG)) {
				CheckBoxPreference pref = (CheckBoxPreference) findPreference("own_background");
				pref.setChecked(false);
			}
		}
	}
}
