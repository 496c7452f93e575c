/*
 * Shows the details of one live wallpaper, identified by the key passed in the "lwp" intent extra,
 * and lets the user install, open, edit, delete, rate and comment on it. Work that uses the
 * network runs on background threads. Each thread stores its result in fields and posts a Runnable
 * with runOnUiThread, and that Runnable updates the views only while the `stopped` flag is false.
 * The detail request fills `bundle`, which every later step reads, so the detail view and its
 * buttons are wired only after that request succeeds. Installing downloads a zip into the cache
 * directory, unpacks it, moves its files into the wallpaper directory and records the wallpaper as
 * installed. Comments arrive in pages as the comment list scrolls.
 */
package com.belranex.lwp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements OnScrollListener so the comment list can request the next page of comments as it
 * nears its end.
 */
public class OSLWDetail extends Activity implements OnScrollListener {

	private View loaderView, detailView;
	/**
	 * Thread for the first detail load; onPostResume creates it only while this is null, so later
	 * resumes do not fetch again.
	 */
	private Thread tload;

	/**
	 * Wallpaper key from the intent extras; it stays null when the intent carries no extras.
	 */
	private String lwp;

	/**
	 * neterr is written by both the detail load and the comment fetch, each resetting it before
	 * its request; exists records whether this wallpaper is installed locally and decides which
	 * button group is shown.
	 */
	private boolean neterr = false, exists;

	private ImageView avatar, lwppreview;
	private TextView lwpdmca, nocommentview;

	private RatingBar myrate;
	/**
	 * Parsed login reply; null means the request or its parsing failed, which loginDone reports as
	 * a network error.
	 */
	private Hashtable<String, String> loginRsp;
	/**
	 * The signed-in user's earlier rating, fetched by loadImage; it stays null when no credentials
	 * are stored.
	 */
	private Hashtable<String, String> getrateRsp;

	/**
	 * Decoded on the image thread and shown by loadimgDone; a null bitmap falls back to a bundled
	 * placeholder drawable.
	 */
	private Bitmap bmpavatar, bmppreview;
	/**
	 * Detail fields keyed by the XML element names, plus "lwpkey"; it is null until loadDetail
	 * gets a reply, and all click handlers read it.
	 */
	private Bundle bundle;

	/**
	 * Posted by loadDetail; it either offers a retry dialog or fills the detail screen.
	 */
	private Runnable loadDetailDoneThread = new Runnable() {
		@Override
		public void run() {
			// After onStop the activity may be gone from the screen, so results that arrive late
			// are dropped rather than shown.
			if (!stopped) {
				if (neterr) {
					showDialog(DLG_NETERR);
				} else {
					loadDetailDone();
				}
			}
		}
	};

	/**
	 * Posted by loadImage once both images and the user rating have been attempted, whether or not
	 * they succeeded.
	 */
	private Runnable loadimgDone = new Runnable() {
		@Override
		public void run() {
			try {
				if (!stopped) {
					// display images on uithread
					if (bmpavatar != null) {
						avatar.setImageBitmap(bmpavatar);
					} else {
						avatar.setImageResource(R.drawable.avatar);
					}

					if (bmppreview != null) {
						lwppreview.setImageBitmap(bmppreview);
					} else {
						lwppreview.setImageResource(R.drawable.loadprev);
					}

					// Setting the rating from code passes fromUser=false to the rating listener,
					// so no login or comment dialog opens here.
					if (getrateRsp != null) {
						myrate.setRating(Float
								.parseFloat(getrateRsp.get("userrate")));
					}
				}
			} catch (OutOfMemoryError ome) {
			} catch (Exception ex) {
			}
		}
	};

	/**
	 * Set by the progress dialog's cancel listener; saveContent checks it before writing each
	 * chunk.
	 */
	private boolean downloadCanceled;

	private ProgressDialog dlgConnecting = null;

	private ProgressDialog dlgDownloadProgress = null;

	/**
	 * Written by download() on its thread and read by downloadDone: dlneterr means no 200
	 * response, dlerr means storage or unpacking failed.
	 */
	private boolean dlerr = false, dlneterr = false;

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch the progress dialog even though the messages come from the download thread.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			switch (type) {
			case MSG_DOWNLOAD_PROGRESS:
				long total, current;
				int complete;

				total = msg.getData().getLong("total");
				current = msg.getData().getLong("current");
				// Multiplying before dividing keeps integer division from truncating to zero, and
				// long arithmetic avoids overflow: 512000 of 1024000 bytes gives 51200000 /
				// 1024000 = 50 percent.
				complete = (int) ((current * 100) / total);

				dlgDownloadProgress.setMessage(getString(R.string.saving) + " "
						+ current + "/" + total);
				dlgDownloadProgress.setProgress(complete);
				// Once every byte is written the zip is unpacked next, so the message switches
				// from the byte count to the installing text.
				if (complete >= 100) {
					dlgDownloadProgress.setMessage(getString(R.string.installing));
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs after download(); on success it moves the unpacked files into place, unpacks the
	 * package into working memory and switches the buttons to open/delete.
	 */
	private Runnable downloadDone = new Runnable() {
		@Override
		public void run() {
			if (!stopped) {
				String name;

				if (dlneterr) {
					OSLWUtil.showAlert(OSLWDetail.this,
							getString(R.string.warning), R.drawable.warning,
							getString(R.string.neterr));
				} else if (dlerr) {
					OSLWUtil.showAlert(OSLWDetail.this,
							getString(R.string.warning), R.drawable.warning,
							getString(R.string.downloadfail));
				} else {
					// n.txt comes from the downloaded zip and holds the display name that saveAs
					// records for this key.
					name = OSLWUtil.readLineFromFile(OSLWEngine.OSLW_PATH_CAC
							+ "/n.txt");

					if (saveAs(name)) {
						String lwpkey = bundle.getString("lwpkey");

						OSLWUtil.logd("OSLWDetail.downloadDone(): unpacking lwp "
								+ lwpkey);
						// Any working directory left from an earlier install of the same key is
						// removed, so old files do not mix with the new package.
						String tmpWorkPath = OSLWEngine.OSLW_PATH_LWP_MEM
								+ "/" + lwpkey;
						String lwpFile = OSLWEngine.OSLW_PATH_LWP + "/"
								+ lwpkey;

						File ftmp = new File(tmpWorkPath);
						if (ftmp.exists()) {
							OSLWUtil.deleteDir(ftmp, true);
						}

						// create the directory
						ftmp.mkdirs();

						// convert the download lwp as usable directory
						OSLWUtil.unpackLWP(lwpFile, tmpWorkPath);

						exists = true;
						butopendelete.setVisibility(View.VISIBLE);
						butinstall.setVisibility(View.GONE);

						// add to installed wp list
						OSLWUtil.updateInstall(lwpkey);
						Toast.makeText(OSLWDetail.this, R.string.saveok,
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(OSLWDetail.this, R.string.savefail,
								Toast.LENGTH_LONG).show();
					}
				}
				// Runs for every outcome, so the progress dialog never stays on screen after the
				// download ends.
				dismissDownloadProgress();
			}
		}
	};

	private EditText etuser, etpswd;
	/**
	 * Started from the login dialog's OK button, because login() performs a blocking HTTP POST.
	 */
	private Runnable loginer = new Runnable() {
		@Override
		public void run() {
			login();
		}
	};
	/**
	 * A "loginrsp" of "0" means success and the typed credentials are stored; any other status
	 * shows an error and reopens the same login dialog so the user can correct the fields.
	 */
	private Runnable loginDone = new Runnable() {
		@Override
		public void run() {
			if (!stopped) {
				dlgConnecting.dismiss();

				if (loginRsp == null) {
					OSLWUtil.showAlert(OSLWDetail.this,
							getString(R.string.warning), R.drawable.warning,
							getString(R.string.neterr));
				} else {
					String status = loginRsp.get("loginrsp");
					if ("0".equals(status)) {
						String user = etuser.getText().toString();
						String pswd = etpswd.getText().toString();
						OSLWUtil.setUserInfo(OSLWDetail.this, user, pswd);
					} else {
						Toast.makeText(OSLWDetail.this, R.string.loginerr,
								Toast.LENGTH_LONG).show();
						showDialog(DLG_LOGIN);
					}
				}
			}
		}
	};

	private EditText etname;
	/**
	 * Inflated once in loadDetailDone and passed to the dialogs, which read the EditText fields
	 * inside them later.
	 */
	private View saveEntryView, loginEntryView, commentEntryView,
			cloadingView, cloaderView;
	private EditText etcomment;
	/**
	 * Two button groups; on the about tab exactly one of them is visible, chosen by `exists`.
	 */
	View butopendelete, butinstall;

	/**
	 * True between onStop and the next onResume; every posted UI Runnable checks it.
	 */
	private boolean stopped;
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	private static final int DLG_NETERR = 1, DLG_LOGIN_INTRO = 2,
			DLG_LOGIN = 3, DLG_DOWNLOAD_PROGRESS = 4, DLG_SAVE_AS = 5,
			DLG_POST_COMMENT = 6;
	private static final int MSG_DOWNLOAD_PROGRESS = 1000;
	/**
	 * Holds one page of comments, built on the fetch thread and appended to the adapter by
	 * fetchCommentDone.
	 */
	private ArrayList<OSLWCommentItem> fetchList;
	/**
	 * Next page number sent to the server; it advances only after a page parses without error, so
	 * a failed page is requested again.
	 */
	private int fetchPage = 1;
	/**
	 * Guards against running two comment fetches at once; fetchCommentDone clears it.
	 */
	private boolean fetching;
	private ListView commentview;
	private RatingBar lwprating;
	private OSLWCommentAdapter cadapter;
	/**
	 * Menu ids numbered in sequence from Menu.FIRST.
	 */
	private static final int MENU_SEARCH = Menu.FIRST, MENU_HELP = MENU_SEARCH + 1,
			MENU_TUTORIAL = MENU_SEARCH + 2, MENU_SHARE = MENU_SEARCH + 3;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only looks up views and reads the key here; the network load starts in onPostResume.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);

		loaderView = findViewById(R.id.loader);
		detailView = findViewById(R.id.detail);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			lwp = b.getString("lwp");
		}

		stopped = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared so that results arriving after the activity returns to the foreground update the
		// views again.
		stopped = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopped = true;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The thread reference is kept after the thread finishes, so resuming does not reload the
		// detail; the retry dialog starts its own thread instead.
		if (tload == null) {
			tload = new Thread(null, new Runnable() {
				public void run() {
					loadDetail();
				}
			}, "MagnetoBackground");
			tload.start();
		}
	}

	/**
	 * Runs on a background thread and copies the detail reply into `bundle`; an element the server
	 * omits becomes a null string in the bundle.
	 */
	private void loadDetail() {
		// fire the request
		String url = "http://www.wallpaperhub.example/lwp_phone_getwpdetail.jsp?k="
				+ lwp;
		neterr = false;
		Hashtable<String, String> detailRsp = OSLWUtil.parseXML(OSLWUtil
				.httpGet(url));

		// A null map means the request or parsing failed; `bundle` is then left as it was and the
		// retry dialog is shown.
		if (detailRsp != null) {
			bundle = new Bundle();

			bundle.putString("lwpkey", lwp);

			bundle.putString("name", detailRsp.get("name"));
			bundle.putString("category", detailRsp.get("category"));
			bundle.putString("share", detailRsp.get("share"));
			bundle.putString("suitage", detailRsp.get("suitage"));
			bundle.putString("usecount", detailRsp.get("usecount"));
			bundle.putString("ratepoint", detailRsp.get("ratepoint"));
			bundle.putString("ratecount", detailRsp.get("ratecount"));
			bundle.putString("host", detailRsp.get("host"));
			bundle.putString("preview", detailRsp.get("preview"));
			bundle.putString("createtime", detailRsp.get("createtime"));
			bundle.putString("width", detailRsp.get("width"));
			bundle.putString("height", detailRsp.get("height"));
			bundle.putString("filesize", detailRsp.get("filesize"));
			bundle.putString("memsize", detailRsp.get("memsize"));
			bundle.putString("slcount", detailRsp.get("slcount"));
			bundle.putString("version", detailRsp.get("version"));
			bundle.putString("commentcount", detailRsp.get("commentcount"));
			bundle.putString("usesec", detailRsp.get("usesec"));
			bundle.putString("description", detailRsp.get("description"));

			bundle.putString("hostid", detailRsp.get("hostid"));
			bundle.putString("clusterid", detailRsp.get("clusterid"));

			bundle.putString("username", detailRsp.get("username"));
			bundle.putString("gender", detailRsp.get("gender"));
			bundle.putString("birthdate", detailRsp.get("birthdate"));
			bundle.putString("country", detailRsp.get("country"));
			bundle.putString("registertime", detailRsp.get("registertime"));
			bundle.putString("logintime", detailRsp.get("logintime"));
			bundle.putString("avatarbig", detailRsp.get("avatarbig"));
			bundle.putString("avatartbn", detailRsp.get("avatartbn"));

			bundle.putString("sound", detailRsp.get("sound"));
			bundle.putString("touch", detailRsp.get("touch"));
			bundle.putString("animate", detailRsp.get("animate"));
		} else {
			neterr = true;
		}
		// Posted in both cases, so the UI always either fills in the details or offers a retry.
		runOnUiThread(loadDetailDoneThread);
	}

	private TextView lwpowner, lwpdesc, lwpratecount, lwpslcount, lwpused;
	private TextView lwpsound, lwptouch, lwpanimate;
	private TextView lwpname;

	private View myreview;
	private Button lwpabout, lwpcomment, lwpfromowner;

	private Button lwpinstall, lwpopen, lwpedit, lwpdelete;

	private ScrollView detailview;

	/**
	 * Runs on the UI thread only after `bundle` is filled: it binds every view, attaches every
	 * click handler, then starts the image load and inflates the dialog views.
	 */
	private void loadDetailDone() {
		setTitle(bundle.getString("name"));
		loaderView.setVisibility(View.GONE);
		detailView.setVisibility(View.VISIBLE);

		exists = OSLWUtil.isInstalled(bundle.getString("lwpkey"));

		avatar = (ImageView) findViewById(R.id.avatar);

		lwpname = (TextView) findViewById(R.id.lwpname);

		lwpowner = (TextView) findViewById(R.id.lwpowner);

		lwpsound = (TextView) findViewById(R.id.lwpsound);
		lwptouch = (TextView) findViewById(R.id.lwptouch);
		lwpanimate = (TextView) findViewById(R.id.lwpanimate);

		lwpused = (TextView) findViewById(R.id.lwpused);

		lwpratecount = (TextView) findViewById(R.id.lwpratecount);
		lwpslcount = (TextView) findViewById(R.id.lwpslcount);

		lwprating = (RatingBar) findViewById(R.id.lwprating);

		// The average is the total points divided by the number of ratings: a ratepoint of 45 and
		// a ratecount of 10 give 4.5 stars. Missing or non-numeric values throw and leave the bar
		// at its default.
		try {
			lwprating.setRating(Float.parseFloat(bundle.getString("ratepoint"))
					/ Float.parseFloat(bundle.getString("ratecount")));
		} catch (Exception ex) {
		}

		detailview = (ScrollView) findViewById(R.id.detailview);
		commentview = (ListView) findViewById(R.id.commentview);
		nocommentview = (TextView) findViewById(R.id.nocomment);
		lwpdmca = (TextView) findViewById(R.id.lwpdmca);
		// LinkMovementMethod is needed for the anchor in this HTML text to react to taps.
		lwpdmca.setText(Html
				.fromHtml("<a href=\"http://www.wallpaperhub.example/dmca_policy.jsp\">Copyright Infringement Notification</a>"));
		lwpdmca.setMovementMethod(LinkMovementMethod.getInstance());
		commentview.setOnScrollListener(this);

		lwpabout = (Button) findViewById(R.id.lwpabout);
		lwpcomment = (Button) findViewById(R.id.lwpcomment);
		lwpfromowner = (Button) findViewById(R.id.lwpfromowner);
		// About tab: shows the detail scroll view and the install or open/delete buttons,
		// depending on whether the wallpaper is installed.
		lwpabout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				detailview.setVisibility(View.VISIBLE);
				commentview.setVisibility(View.GONE);
				nocommentview.setVisibility(View.GONE);

				if (exists) {
					butopendelete.setVisibility(View.VISIBLE);
					butinstall.setVisibility(View.GONE);
				} else {
					butopendelete.setVisibility(View.GONE);
					butinstall.setVisibility(View.VISIBLE);
				}

				lwpabout.setBackgroundColor(Color.GRAY);
				lwpcomment.setBackgroundColor(0xFF333333);
			}
		});
		lwpcomment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				detailview.setVisibility(View.GONE);

				// totalComments is -1 before the first fetch, so the list, with its loading
				// footer, is shown then; only a server total of 0 shows the empty text.
				if (totalComments != 0) {
					commentview.setVisibility(View.VISIBLE);
				} else {
					nocommentview.setVisibility(View.VISIBLE);
				}

				butopendelete.setVisibility(View.GONE);
				butinstall.setVisibility(View.GONE);
				// The first visit to the tab starts page 1; later pages are requested by the
				// scroll callbacks.
				if (totalComments < 0) {
					startFetchComment();
				}

				lwpabout.setBackgroundColor(0xFF333333);
				lwpcomment.setBackgroundColor(Color.GRAY);
			}
		});
		lwpfromowner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes this screen and opens the store search with the owner's name, using the
				// "o:" prefix in the query.
				finish();
				Intent i = new Intent();
				i.setAction(Intent.ACTION_SEARCH);
				i.setClass(OSLWDetail.this, OSLWPubStore.class);
				i.putExtra(SearchManager.QUERY, "o:" + bundle.getString("username"));
				startActivity(i);
			}
		});

		myreview = findViewById(R.id.myreview);
		myrate = (RatingBar) findViewById(R.id.myrate);
		myrate.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// fromUser is false for ratings set from code, such as the reset to 0 below or the
				// value restored in loadimgDone, so those never open dialogs.
				if (fromUser) {
					// check login store
					String[] info = OSLWUtil.getUserInfo(OSLWDetail.this);
					if (info == null) {
						// Without stored credentials the star the user just chose is cleared, and
						// the login intro dialog is shown.
						myrate.setRating(0);
						showDialog(DLG_LOGIN_INTRO);
					} else {
						showDialog(DLG_POST_COMMENT);
					}
				}
			}
		});

		lwpdesc = (TextView) findViewById(R.id.lwpdesc);

		lwppreview = (ImageView) findViewById(R.id.lwppreview);
		butopendelete = findViewById(R.id.butopendelete);
		butinstall = findViewById(R.id.butinstall);

		lwpinstall = (Button) findViewById(R.id.lwpinstall);
		lwpopen = (Button) findViewById(R.id.lwpopen);
		lwpedit = (Button) findViewById(R.id.lwpedit);
		lwpdelete = (Button) findViewById(R.id.lwpdelete);

		lwppreview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The web viewer opens only on API levels above ECLAIR_MR1; the wallpaper's size
				// and the device's size go into the query so the page can scale the preview.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					String url = "http://www.wallpaperhub.example/lwp_phone_watch.jsp?k="
							+ bundle.getString("lwpkey") + "&ww="
							+ bundle.getString("width") + "&wh="
							+ bundle.getString("height") + "&dw="
							+ OSLWEngine.OSLW_DEVICE_WIDTH + "&dh="
							+ OSLWEngine.OSLW_DEVICE_HEIGHT;
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(url)));
				}
			}
		});

		lwpinstall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] userInfo = OSLWUtil.getUserInfo(OSLWDetail.this);
				boolean registered = (userInfo != null);
				// Signed-in users get a larger limit on stored wallpapers than anonymous users.
				int iMax = registered ? OSLWMyStore.MAX_MYSTORE_ENTRY_LOGIN : OSLWMyStore.MAX_MYSTORE_ENTRY;

				if (OSLWUtil.myStoreEntries() >= iMax) {
					// An anonymous user at the limit is offered the login intro, because logging
					// in raises the limit; a signed-in user at the limit only sees a warning.
					if (!registered) {
						AlertDialog dlg = new AlertDialog.Builder(
								OSLWDetail.this)
								.setIcon(R.drawable.warning)
								.setTitle(R.string.warning)
								.setMessage(R.string.hitstoremax2)
								.setPositiveButton(
										android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												showDialog(DLG_LOGIN_INTRO);
											}
										})
								.setNegativeButton(
										android.R.string.cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).create();

						dlg.show();
					} else {
						OSLWUtil.showAlert(OSLWDetail.this,
								getString(R.string.warning),
								R.drawable.warning,
								getString(R.string.hitstoremax));
					}
				} else {
					startDownload();
				}
			}
		});

		lwpopen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OSLWUtil.setAsDefaultAndFinish(OSLWDetail.this,
						bundle.getString("lwpkey"));
			}
		});

		lwpedit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// edit button clicked, open the lwp in the preview screen
				OSLWTracker.trackEvent("LWP_USAGE", "EDIT", lwp, 0);
				Intent i = new Intent(OSLWDetail.this, OSLWPreview.class);
				i.putExtra("lwp", bundle.getString("lwpkey"));
				startActivity(i);
			}
		});

		lwpdelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion is refused when the installed list is missing or has fewer than two
				// entries, so the last installed wallpaper cannot be removed.
				Properties p = OSLWUtil
						.getProperty(OSLWEngine.OSLW_FILE_LWP_LIST);
				if (p == null || p.size() < 2) {
					OSLWUtil.showAlert(OSLWDetail.this,
							getString(R.string.warning), R.drawable.warning,
							getString(R.string.lwpinuse));
				} else {
					promptDelete();
				}
			}
		});

		// The edit button is hidden when the engine runs in static-only mode.
		if (OSLWEngine.OSLW_STATIC_ONLY) {
			lwpedit.setVisibility(View.GONE);
		}

		// fill in the values from the detail bundle
		lwpname.setText(bundle.getString("name"));

		String desc = bundle.getString("description");
		// An empty or missing description is replaced by a "no description" string.
		if (desc == null || desc.length() <= 0) {
			desc = getString(R.string.nodesc);
		}
		lwpdesc.setText(desc);

		lwpowner.setText(bundle.getString("username"));
		lwpsound.setVisibility("1".equals(bundle.getString("sound")) ? View.VISIBLE
				: View.GONE);
		lwptouch.setVisibility("1".equals(bundle.getString("touch")) ? View.VISIBLE
				: View.GONE);
		lwpanimate.setVisibility("1".equals(bundle.getString("animate")) ? View.VISIBLE
				: View.GONE);

		// Groups digits with the locale's separator, so a usecount of 1234567 is shown as
		// 1,234,567.
		NumberFormat nf = new DecimalFormat("#,###,###");
		int used = Integer.parseInt(bundle.getString("usecount"));
		lwpused.setText(nf.format(used));

		lwpratecount.setText(bundle.getString("ratecount"));
		lwpslcount.setText(bundle.getString("slcount"));

		// The user's own rating bar appears only for installed wallpapers.
		if (exists) {
			myreview.setVisibility(View.VISIBLE);

			butopendelete.setVisibility(View.VISIBLE);
			butinstall.setVisibility(View.GONE);
		} else {
			myreview.setVisibility(View.GONE);

			butopendelete.setVisibility(View.GONE);
			butinstall.setVisibility(View.VISIBLE);
		}

		// load the images
		startLoadImage();

		// save as dialog
		LayoutInflater factory = LayoutInflater.from(this);
		// Dialog content views are inflated once so that onCreateDialog can attach them and the
		// click handlers can read the same EditText instances.
		saveEntryView = factory.inflate(R.layout.savedlg, null);
		etname = (EditText) saveEntryView.findViewById(R.id.saveastext);

		// login dialog
		loginEntryView = factory.inflate(R.layout.login, null);
		etuser = (EditText) loginEntryView.findViewById(R.id.loginuser);
		etpswd = (EditText) loginEntryView.findViewById(R.id.loginpswd);

		// post comment view
		commentEntryView = factory.inflate(R.layout.postcomment, null);
		etcomment = (EditText) commentEntryView.findViewById(R.id.comment);

		cloadingView = factory.inflate(R.layout.loading, null);
		// The loading footer is added before setAdapter, because older ListView versions accept
		// footers only before an adapter is set.
		commentview.addFooterView(cloadingView);
		cloaderView = cloadingView.findViewById(R.id.loader);
		cadapter = new OSLWCommentAdapter(this, R.layout.rowcomment);
		commentview.setAdapter(cadapter);
	}

	/**
	 * Synchronized together with the `fetching` flag, so scroll callbacks and the tab click start
	 * at most one fetch thread at a time.
	 */
	private synchronized void startFetchComment() {
		if (!fetching) {
			fetching = true;
			cloaderView.setVisibility(View.VISIBLE);

			Thread thread = new Thread(null, commentFetcher, "MagnetoBackground");
			thread.start();
		}
	}

	private Runnable commentFetcher = new Runnable() {
		@Override
		public void run() {
			fetching = true;
			fetchNextComment();
		}
	};

	/**
	 * Appends the page that was just fetched, hides the footer loader and switches to the empty
	 * text when the server reports no comments; `fetching` is cleared even when stopped, so later
	 * fetches are not blocked.
	 */
	private Runnable fetchCommentDone = new Runnable() {

		@Override
		public void run() {
			if (!stopped) {
				if (fetchList != null) {
					if (fetchList.size() > 0) {
						cadapter.notifyDataSetChanged();
						for (int i = 0; i < fetchList.size(); i++)
							cadapter.add(fetchList.get(i));
					}
				}

				if (neterr) {
					OSLWUtil.showAlert(OSLWDetail.this,
							getString(R.string.warning), R.drawable.warning,
							getString(R.string.neterr));
				}

				cadapter.notifyDataSetChanged();
				cloaderView.setVisibility(View.GONE);

				if (totalComments == 0) {
					commentview.setVisibility(View.GONE);
					nocommentview.setVisibility(View.VISIBLE);
				}
			}
			fetching = false;
		}
	};
	/**
	 * A value of -1 means no page has been parsed yet; afterwards it holds the server's "total"
	 * attribute.
	 */
	private int totalComments = -1;

	private void fetchNextComment() {
		neterr = false;
		try {
			// A fresh list for each request, so fetchCommentDone appends only this page's items.
			fetchList = new ArrayList<OSLWCommentItem>();
			InputStream is = OSLWUtil.httpGet("http://www.wallpaperhub.example"
					+ "/lwp_phone_commentlist.jsp?k=" + bundle.getString("lwpkey")
					+ "&p=" + fetchPage);
			if (is == null) {
				neterr = true;
			} else {
				if (parseCommentResponse(is)) {
					fetchPage++;
				}
			}
		} catch (Exception ex) {
		} finally {
			// Posted in every case, including exceptions, so `fetching` is always cleared on the
			// UI thread.
			runOnUiThread(fetchCommentDone);
		}
	}

	/**
	 * Pull-parses a comment page: the "usercomments" start tag gives the total count, text is
	 * stored under the name of the most recent start tag, and each closing "usercomment" tag
	 * creates one item from the stored values.
	 */
	private boolean parseCommentResponse(InputStream is) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(is, null);

			Hashtable<String, String> hash = new Hashtable<String, String>();
			int type;
			String tag = "";
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				type = xpp.getEventType();
				if (type == XmlPullParser.START_TAG) {
					tag = xpp.getName();

					// total comment count
					if ("usercomments".equalsIgnoreCase(tag)) {
						totalComments = Integer.parseInt(xpp.getAttributeValue(
								null, "total"));
					}
				} else if (type == XmlPullParser.TEXT) {
					hash.put(tag.toLowerCase(), xpp.getText());
				} else if (type == XmlPullParser.END_TAG) {
					// add the comment
					if ("usercomment".equalsIgnoreCase(xpp.getName())) {
						// build the item
						fetchList.add(new OSLWCommentItem(hash.get("username"),
								hash.get("comment"), Integer.parseInt(hash
										.get("rate")), hash.get("ratetime")));
					}
				}
				xpp.next();
			}
			// Returns false on any parse error, including a non-numeric rate, which leaves
			// fetchPage unchanged; the finally block closes the stream either way.
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			try {
				is.close();
			} catch (Exception ex) {
			}
		}
	}

	private void startLoadImage() {
		Thread loadimg = new Thread(null, new Runnable() {
			public void run() {
				loadImage();
			}
		}, "MagnetoBackground");
		loadimg.start();
	}

	/**
	 * Runs on a background thread; errors leave the bitmaps null, and loadimgDone shows
	 * placeholders for them.
	 */
	private void loadImage() {
		InputStream is = null;
		try {
			// The longer screen side picks the avatar size: 480x854 gives 854, so the large avatar
			// is loaded; 320x480 gives 480, so the thumbnail is loaded.
			int s = OSLWEngine.OSLW_DEVICE_HEIGHT > OSLWEngine.OSLW_DEVICE_WIDTH ? OSLWEngine.OSLW_DEVICE_HEIGHT
					: OSLWEngine.OSLW_DEVICE_WIDTH;
			// use the thumbnail avatar on screens smaller than 800px
			is = s < 800 ? OSLWUtil.httpGetCache(bundle.getString("avatartbn"))
					: OSLWUtil.httpGetCache(bundle.getString("avatarbig"));

			Options opts;

			opts = new Options();
			// inPurgeable lets the system reclaim the decoded pixel memory when it runs low.
			opts.inPurgeable = true;
			bmpavatar = BitmapFactory.decodeStream(is, null, opts);
			is.close();

			// preview image
			is = OSLWUtil.httpGetCache(bundle.getString("preview"));
			opts = new Options();
			opts.inPurgeable = true;
			bmppreview = BitmapFactory.decodeStream(is, null, opts);

			// my review for this lwp
			String[] user = OSLWUtil.getUserInfo(this);
			// The user's earlier rating is requested only when credentials are stored.
			if (user != null) {
				String url = "http://www.wallpaperhub.example"
						+ "/lwp_phone_getuserrate.jsp?k="
						+ bundle.getString("lwpkey") + "&u=" + user[0];
				getrateRsp = OSLWUtil.parseXML(OSLWUtil.httpGet(url));
			} else {
				getrateRsp = null;
			}
		} catch (OutOfMemoryError ome) {
		} catch (Exception ex) {
		} finally {
			try {
				is.close();
			} catch (Exception ex) {
			}
		}

		// display images on uithread
		runOnUiThread(loadimgDone);
	}

	/**
	 * Starts the download thread and shows the progress dialog that onCreateDialog builds for
	 * DLG_DOWNLOAD_PROGRESS.
	 */
	private void startDownload() {
		Thread thread = new Thread(null, new Runnable() {
			public void run() {
				download();
			}
		}, "MagnetoBackground");
		thread.start();

		// display download progress dialog
		showDialog(DLG_DOWNLOAD_PROGRESS);
		downloadCanceled = false;
	}

	/**
	 * Runs on a background thread; a missing response or any status other than 200 counts as a
	 * network error, and otherwise the body is saved with its content length as the progress
	 * total.
	 */
	private void download() {
		dlneterr = false;
		dlerr = false;

		try {
			String url = "http://" + bundle.getString("host")
					+ "/lwp_phone_download.jsp?k="
					+ bundle.getString("lwpkey");

			HttpResponse rsp = OSLWUtil.httpGetResponse(url);
			if (rsp == null || rsp.getStatusLine().getStatusCode() != 200) {
				dlneterr = true;
			} else {
				// check the sdcard is available
				boolean available = OSLWUtil.hasStorage(true);
				// dlerr is true when external storage is unavailable or saveContent fails.
				dlerr = !(available && saveContent(rsp.getEntity().getContent(), rsp
						.getEntity().getContentLength()));
			}
		} catch (Exception ex) {
		} finally {
			runOnUiThread(downloadDone);
		}
	}

	/**
	 * Streams the body into tmp.part in 1 KB chunks, sending progress after each chunk, then
	 * unzips it and succeeds only if o.lwp, p.png and n.txt all appear in the cache directory.
	 */
	private boolean saveContent(InputStream fis, long total) {
		FileOutputStream fos = null;
		boolean result = true;

		try {
			// Both the wallpaper directory and the cache directory must exist, or be creatable,
			// before anything is written.
			if (!OSLWUtil.checkExists(OSLWEngine.OSLW_PATH_LWP, true)
					|| !OSLWUtil.checkExists(OSLWEngine.OSLW_PATH_CAC, true)) {
				result = false;
			} else {
				String datatmp = OSLWEngine.OSLW_PATH_CAC + "/tmp.part";

				// the download is a zip file, written to a temp file first
				File fpart = new File(datatmp);
				// Removes a partial file left by an earlier attempt before writing the new one.
				fpart.delete();
				fos = new FileOutputStream(fpart);

				byte data[] = new byte[1024];
				int count = 0;
				int current = 0;
				// read returns -1 at the end of the stream, which ends the loop; cancelling also
				// breaks out of it.
				while ((count = fis.read(data)) > 0) {
					if (!downloadCanceled) {
						fos.write(data, 0, count);
						current += count;
						updateDownloadProgress(current, total);
					} else {
						break;
					}
				}
				fos.close();
				
				// unzip the zip file into three parts (o.lwp, p.png and n.txt)
				if (!downloadCanceled) {
					// Files from earlier downloads are deleted first, so the existence check after
					// unzipping reflects only this download.
					File flwp = new File(OSLWEngine.OSLW_PATH_CAC + "/o.lwp");
					flwp.delete();
					File fpng = new File(OSLWEngine.OSLW_PATH_CAC + "/p.png");
					fpng.delete();
					File ftxt = new File(OSLWEngine.OSLW_PATH_CAC + "/n.txt");
					ftxt.delete();

					// unpack the data to cache dir
					OSLWUtil.unzip(fpart.getAbsolutePath(),
							OSLWEngine.OSLW_PATH_CAC);

					fpart.delete();
					result = (flwp.exists() && fpng.exists() && ftxt.exists());
				} else {
					// A cancelled download discards its partial file and reports failure.
					fpart.delete();
					result = false;
				}
			}
		} catch (Exception ex) {
			Log.e(OSLWEngine.OSLW, "OSLWDetail.saveContent exception:"
					+ ex.toString());
			result = false;
		} finally {
			try {
				fis.close();
			} catch (Exception ex) {
			}
			try {
				fos.close();
			} catch (Exception ex) {
			}
		}

		return result;
	}

	/**
	 * Moves the unpacked preview to <key>.p and the package to <key> in the wallpaper directory,
	 * records key to display name, and makes this key the default when no default file exists yet.
	 */
	private boolean saveAs(String lwp) {
		boolean result;
		if (lwp == null || lwp.length() == 0) {
			lwp = "no name";
		}

		String tname = bundle.getString("lwpkey");

		// the preview is stored as <key>.p
		String pname = tname + ".p";

		// move preview image first
		File fsrcpng = new File(OSLWEngine.OSLW_PATH_CAC + "/p.png");
		File fdstpng = new File(OSLWEngine.OSLW_PATH_LWP + "/" + pname);

		// If the preview cannot be moved, the package is left where it is and the save fails.
		if (!fsrcpng.renameTo(fdstpng)) {
			result = false;
		} else {
			// move lwp
			String fname = OSLWEngine.OSLW_PATH_LWP + "/" + tname;
			File fsrc = new File(OSLWEngine.OSLW_PATH_CAC + "/o.lwp");
			File fdst = new File(fname);
			if (fsrc.renameTo(fdst)) {
				// update the name list, key -> display name
				result = OSLWUtil.setProperty(OSLWEngine.OSLW_FILE_LWP_LIST,
						tname, lwp);

				// set as default lwp if not exists
				boolean exists = OSLWUtil
						.checkExists(OSLWEngine.OSLW_FILE_DEFAULT_LWP, false);
				if (!exists) {
					// When a default is written, its success replaces the result of recording the
					// name.
					result = OSLWUtil.writeLineToFile(
							OSLWEngine.OSLW_FILE_DEFAULT_LWP, tname);
				}
			} else {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Runs on the loginer thread; the reply is parsed into loginRsp and handled by loginDone on
	 * the UI thread.
	 */
	private void login() {
		String user = etuser.getText().toString();
		String pswd = etpswd.getText().toString();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("username", user));
		nameValuePairs.add(new BasicNameValuePair("password", pswd));

		loginRsp = OSLWUtil.parseXML(OSLWUtil.httpPost(
				"https://www.wallpaperhub.example/lwp_phone_login.jsp",
				nameValuePairs));

		runOnUiThread(loginDone);
	}

	/**
	 * Sends the current star rating and the comment from a background thread; an empty comment
	 * sends only the rating, and the reply is not read.
	 */
	private void postComment(final String c) {
		Thread thread = new Thread(null, new Runnable() {
			public void run() {
				String[] user = OSLWUtil.getUserInfo(OSLWDetail.this);
				if (user != null) {
					// The password and comment are URL-encoded so that spaces and symbols survive
					// in the query string.
					String qstr = "key=" + bundle.getString("lwpkey")
							+ "&username=" + user[0] + "&password="
							+ URLEncoder.encode(user[1]) + "&rate="
							+ String.valueOf(myrate.getRating()) + "&comment="
							+ URLEncoder.encode(c);
					String url = "https://www.wallpaperhub.example/lwp_phone_rate.jsp"
							+ "?" + qstr;
					OSLWUtil.httpGet(url);
				}
			}
		}, "MagnetoBackground");
		thread.start();
	}

	/**
	 * Wraps the byte counts in a Bundle with a "type" key, which handleMessage switches on.
	 */
	private void updateDownloadProgress(long current, long total) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("type", MSG_DOWNLOAD_PROGRESS);
		b.putLong("total", total);
		b.putLong("current", current);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * After confirmation, removes the unpacked working directory, the package, its preview, the
	 * module file and the name entry, then shows the install button again.
	 */
	private void promptDelete() {
		AlertDialog alertDialog;

		alertDialog = new AlertDialog.Builder(this)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								String defKey = OSLWUtil
										.readLineFromFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP);
								String delKey = bundle.getString("lwpkey");

								// delete unpacked lwp files in the work memory
								OSLWUtil.deleteDir(
										new File(OSLWEngine.OSLW_PATH_LWP_MEM + "/" + delKey), true);

								// delete lwp in the data dir
								new File(OSLWEngine.OSLW_PATH_LWP + "/"
										+ bundle.getString("lwpkey")).delete();
								// delete lwp preview in the data dir
								new File(OSLWEngine.OSLW_PATH_LWP + "/"
										+ bundle.getString("lwpkey") + ".p").delete();
								// delete the lwp file in the module dir
								new File(OSLWEngine.OSLW_PATH_MOD + "/"
										+ bundle.getString("lwpkey")).delete();

								// remove name from list prop
								OSLWUtil.removeProperty(
										OSLWEngine.OSLW_FILE_LWP_LIST, bundle
												.getString("lwpkey"));
								exists = false;
								butopendelete.setVisibility(View.GONE);
								butinstall.setVisibility(View.VISIBLE);

								OSLWUtil.updateUninstall(bundle
										.getString("lwpkey"));

								// When the deleted wallpaper was the default, the first one left
								// in the list becomes the default.
								if (delKey.equals(defKey)) {
									String k = OSLWUtil
											.getFirstProperty(OSLWEngine.OSLW_FILE_LWP_LIST);
									if (k != null) {
										OSLWUtil.setAsDefault(OSLWDetail.this,
												k);
									}
								}
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
		alertDialog.setMessage(getString(R.string.delete) + " "
				+ bundle.getString("name") + " ?");
		alertDialog.setTitle(getString(R.string.delete));
		alertDialog.setIcon(R.drawable.option);
		alertDialog.show();
	}

	/**
	 * The progress is reset because the same dialog instance is shown again for the next download.
	 */
	public void dismissDownloadProgress() {
		if (dlgDownloadProgress != null) {
			if (dlgDownloadProgress.isShowing()) {
				dlgDownloadProgress.dismiss();
			}
			dlgDownloadProgress.setProgress(0);
		}
	}

	/**
	 * The Activity calls this once per id and reuses the returned dialog, so these dialogs keep
	 * their views and listeners for the activity's lifetime.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog cdlg = null;
		AlertDialog.Builder builder;

		if (id == DLG_NETERR) {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.warning)
					.setTitle(R.string.attention)
					.setMessage(R.string.weberr)
					.setPositiveButton(R.string.retry,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// retry
									Thread tload = new Thread(null,
											new Runnable() {
												public void run() {
													loadDetail();
												}
											}, "MagnetoBackground");
									tload.start();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).create();

			cdlg = dialog;
		} else if (id == DLG_LOGIN_INTRO) {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.about)
					.setTitle(R.string.ownskin)
					.setMessage(R.string.loginintro2)
					.setPositiveButton(R.string.login,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// show login dialog
									showDialog(DLG_LOGIN);
								}
							})
					.setNeutralButton(R.string.signup,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent i = new Intent(OSLWDetail.this,
											OSLWRegister.class);
									startActivity(i);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			cdlg = dialog;
		} else if (id == DLG_LOGIN) {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.option)
					.setTitle(R.string.login)
					.setView(loginEntryView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// post request to server
									Thread thread = new Thread(null, loginer,
											"MagnetoBackground");
									thread.start();

									// show progress
									dlgConnecting = ProgressDialog.show(
											OSLWDetail.this,
											null,
											OSLWDetail.this
													.getString(R.string.accessos),
											true, true);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			cdlg = dialog;
		} else if (id == DLG_DOWNLOAD_PROGRESS) {
			// The single progress dialog is created once and kept, so handleMessage and
			// dismissDownloadProgress always act on the dialog that is shown.
			if (dlgDownloadProgress == null) {
				dlgDownloadProgress = new ProgressDialog(this);
			}

			dlgDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dlgDownloadProgress.setMessage(getString(R.string.retrieve));
			dlgDownloadProgress.setProgress(0);

			dlgDownloadProgress
					.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling only raises the flag; the download thread stops at its
							// next chunk.
							downloadCanceled = true;
						}
					});
			cdlg = dlgDownloadProgress;
		} else if (id == DLG_SAVE_AS) {
			builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.option)
					.setTitle(R.string.saveastitle)
					.setView(saveEntryView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});

			cdlg = builder.create();
		} else if (id == DLG_POST_COMMENT) {
			builder = new AlertDialog.Builder(OSLWDetail.this)
					.setIcon(R.drawable.option)
					.setTitle(R.string.postcomment)
					.setView(commentEntryView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									postComment(etcomment.getText().toString());
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// post empty comment just to update rating
									postComment("");
								}
							});

			cdlg = builder.create();
		}
		return cdlg;
	}

	/**
	 * Only while the list is scrolled to the top: totalItemCount includes the loading footer, so
	 * totalItemCount - 1 is both the number of loaded comments and the footer's position. With 5
	 * comments shown, a server total of 20 and 6 visible rows, the last visible index 5 equals 5,
	 * so the next page is fetched.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (visibleItemCount <= 0) {
			return;
		}

		int first = firstVisibleItem;
		if (first == 0) {
			int last = first + visibleItemCount - 1;
			int total = totalItemCount - 1;
			int server = totalComments;
			if (total < server) {
				// the last item is visible
				if (last == total) {
					// load more items
					startFetchComment();
				}
			}
		}
	}

	/**
	 * When scrolling stops, page 1 is fetched if nothing has been loaded yet; otherwise the next
	 * page is fetched when fewer than 10 rows remain below the last visible one. Example: 30
	 * loaded rows with the last visible at 22 leaves 8, so a fetch starts.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
		} else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
		} else if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			int first = view.getFirstVisiblePosition();
			int last = view.getLastVisiblePosition();
			int total = view.getCount() - 1;
			int server = totalComments;
			if (server < 0) {
				// not fetched yet
				startFetchComment();
			} else {
				if (total < server) {
					// close to the last loaded items
					if (total - last < 10) {
						startFetchComment();
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_HELP, 0, R.string.help).setIcon(R.drawable.help);
		menu.add(0, MENU_TUTORIAL, 0, R.string.tutorial).setIcon(R.drawable.tutorial); 
		menu.add(0, MENU_SHARE, 0, R.string.share).setIcon(R.drawable.share);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case MENU_HELP:
			OSLWUtil.showAlert(this, getString(R.string.help),
					R.drawable.help, getString(R.string.helpmsgmain) + " "
							+ OSLWEngine.OSLW_VERSION + "\n"
							+ OSLWEngine.OSLW_BUILD);
			break;
		case MENU_TUTORIAL:
			// Opens a video URI through ACTION_VIEW; which app handles it depends on what is
			// installed.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("vnd.youtube:sc-AY_TUESk")));
			break;
		case MENU_SHARE:
			// Shares fixed subject and body strings as plain text through the system chooser.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain"); 

			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.sharesubj));  
			shareIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.sharetext));  

			startActivity(Intent.createChooser(shareIntent,  
			    getText(R.string.sharetitle)));  
			break;
		default:
			// Any other item id is passed to the base class.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
